/*
 * Builds the gifts shop: a store card that links to a gift picker, and the picker dialog itself. A
 * quote frame from the server opens the picker. The picker shows twenty designs, a stat, a bonus
 * percentage and a duration, and displays a live price. On confirmation it sends a buy request
 * through the panel's private sender. One picker is kept per panel, and opening a new one disposes
 * the old.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class GiftsView203 {
    static final String[] NAMES = {"Crimson Rose", "Moonlit Orchid", "Frost Lotus", "Golden Bouquet", "Ruby Heart", "Sapphire Star", "Emerald Dragon", "Amethyst Moon", "Phoenix Feather", "Celestial Wings", "Royal Crown", "Silver Chalice", "Dragon Egg", "Enchanted Hourglass", "Guardian Shield", "Runed Spellbook", "Crystal Butterfly", "Golden Horseshoe", "Twilight Lantern", "Jeweled Treasure Chest"};
    /**
     * Parallel to the stat combo box labels, so the selected index maps directly to the key that
     * is sent.
     */
    static final String[] STATS = {"hp", "mp", "strength", "constitution", "dexterity", "intelligence"};
    static final Map<ClientPanel, JDialog> OPEN = new WeakHashMap<>();

    /**
     * Rounds to the nearest whole price using long arithmetic. For example, bonus 5 for 5 days
     * gives (1777050 + 15000) / 30000 = 59. The maximum, 100 for 30 days, gives 7108.
     */
    static int price(int bonus, int days) { return (int) ((71082L * bonus * days + 15000L) / 30000L); }

    static void send(ClientPanel client, String op, Object... fields) {
        // Reaches the panel's private send method by reflection. Any reflective failure becomes a
        // message box instead of an exception.
        try { var m = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class); m.setAccessible(true); m.invoke(client, op, fields); }
        catch (ReflectiveOperationException failed) { JOptionPane.showMessageDialog(client, "Unable to send gift request. Reconnect and try again."); }
    }

    static JPanel card(JPanel content, Emporium178 emporium) {
        JPanel out = new EmporiumExact178.DesignPanel(1360);
        for (Component c : content.getComponents()) {
            // Only components tagged with design bounds at y ≥ 99 and height 396 are treated as
            // grid tiles. Everything else is re-added unchanged. The loop uses the array returned
            // by getComponents, so moving components into the new panel does not disturb the
            // iteration.
            Rectangle b; if (c instanceof JComponent j && (b = (Rectangle) j.getClientProperty("design178Bounds")) != null && b.y >= 99 && b.height == 396) {
                // Moves each tile one slot forward in reading order. A tile at x 0, y 99 becomes
                // item 1, which is column 1 of row 0. A tile at x 750, y 99 becomes item 3, which
                // is column 0 of row 1.
                int item = ((b.y - 99) / 416) * 3 + b.x / 375 + 1; int col = item % 3, row = item / 3;
                EmporiumExact178.add(out, c, col * 375, 99 + row * 416, 358, 396);
            } else out.add(c);
        }
        EmporiumServices178.offer(out, 0, "Gifts & Blessings", "Choose your bonus", "gift203-01.png", "20 designs. Five active gifts.<br>1-100%; 1, 5, 15 or 30 days.", EmporiumExact178.action("Choose a gift", () -> emporium.personal.buyFlower.run()));
        return out;
    }

    static boolean receive(ClientPanel client, Wire.Frame fr) {
        if (!fr.op().equals("FLOWER_QUOTE")) return false;
        // The quote is shown only when it has at least six fields and field 3 is gifts203. The
        // dialog is built on the event thread.
        if (fr.fields().size() >= 6 && fr.at(3).equals("gifts203")) SwingUtilities.invokeLater(() -> show(client, fr));
        else JOptionPane.showMessageDialog(client, "The server must be updated before using Gifts & Blessings.");
        return true;
    }

    static void show(ClientPanel client, Wire.Frame fr) {
        // Disposes any picker already open for this panel, so each panel has at most one.
        JDialog old = OPEN.remove(client); if (old != null) old.dispose();
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(client), "Gifts & Blessings", Dialog.ModalityType.MODELESS); OPEN.put(client, dialog); dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(12, 12)); root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16)); root.setBackground(EmporiumArt178.BG);
        // Field 4 is the count of gifts already active, shown against the limit of five.
        root.add(EmporiumArt178.text("Choose a gift - active " + fr.at(4) + " / 5", 23), BorderLayout.NORTH);
        // The one-element array lets the button listeners update the chosen design. It holds a
        // number from 1 to 20, and 1 matches the button that is preselected below.
        JPanel grid = new JPanel(new GridLayout(0, 4, 10, 10)); grid.setBackground(EmporiumArt178.BG); ButtonGroup group = new ButtonGroup(); int[] selected = {1};
        for (int i = 0; i < 20; i++) { int design = i + 1; JToggleButton b = new JToggleButton(NAMES[i]); b.setLayout(new BorderLayout());
            b.add(EmporiumArt178.art(String.format(Locale.ROOT, "gift203-%02d.png", design), 100, 90), BorderLayout.CENTER); JLabel label = new JLabel(NAMES[i], SwingConstants.CENTER); label.setForeground(EmporiumArt178.TEXT); b.add(label, BorderLayout.SOUTH); b.setText(""); b.setPreferredSize(new Dimension(170, 130)); b.setContentAreaFilled(false); b.setOpaque(true); b.setBackground(new Color(31, 20, 43));
            // Restyles the tile on every selection change. The button group deselects the previous
            // tile, which swaps that tile back to the idle colours.
            b.addItemListener(e -> { b.setBackground(b.isSelected() ? new Color(83, 39, 110) : new Color(31, 20, 43)); b.setBorder(BorderFactory.createLineBorder(b.isSelected() ? new Color(220, 168, 255) : new Color(108, 86, 127), 2)); });
            b.setForeground(EmporiumArt178.TEXT); b.getAccessibleContext().setAccessibleName(NAMES[i]); b.addActionListener(e -> selected[0] = design); group.add(b); grid.add(b); if (i == 0) b.setSelected(true); }
        JScrollPane scroll = new JScrollPane(grid); scroll.getVerticalScrollBar().setUnitIncrement(24); scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); root.add(scroll, BorderLayout.CENTER);
        JPanel bottom = new JPanel(); bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS)); bottom.setBackground(EmporiumArt178.BG);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6)); controls.setOpaque(false);
        JComboBox<String> stat = new JComboBox<>(new String[]{"Maximum HP", "Maximum MP", "Strength", "Constitution", "Dexterity", "Intelligence"});
        JSpinner bonus = new JSpinner(new SpinnerNumberModel(5, 1, 100, 1)); JComboBox<Integer> days = new JComboBox<>(new Integer[]{1, 5, 15, 30}); days.setSelectedItem(5); JLabel priceLabel = EmporiumArt178.text("", 19);
        controls.add(stat); controls.add(EmporiumArt178.text("Bonus %", 16)); controls.add(bonus); controls.add(EmporiumArt178.text("Days", 16)); controls.add(days); controls.add(priceLabel); bottom.add(controls);
        // Runs once right away so the label shows the price for the defaults, 5% for 5 days,
        // before any change.
        Runnable update = () -> priceLabel.setText(price((Integer) bonus.getValue(), (Integer) days.getSelectedItem()) + " Titanium"); bonus.addChangeListener(e -> update.run()); days.addActionListener(e -> update.run()); update.run();
        // Commits any text typed into the spinner first. An unparseable value cancels the purchase
        // instead of using the stale number. The total is recomputed from the committed values.
        JButton buy = EmporiumExact178.action("Review purchase", () -> { try { bonus.commitEdit(); } catch (ParseException invalid) { return; } int value = (Integer) bonus.getValue(), duration = (Integer) days.getSelectedItem(), total = price(value, duration);
            int choice = JOptionPane.showConfirmDialog(dialog, NAMES[selected[0] - 1] + "\n+" + value + "% " + stat.getSelectedItem() + " for " + duration + " days\n" + total + " Titanium\nStarts immediately; calendar time includes offline time.", "Confirm gift purchase", JOptionPane.OK_CANCEL_OPTION);
            // Sends the total, bonus, duration, stat key, design and a new random id for each
            // confirmed purchase. The picker closes only after a send attempt.
            if (choice == JOptionPane.OK_OPTION) { send(client, "FLOWER_BUY", total, value, duration, STATS[stat.getSelectedIndex()], selected[0], UUID.randomUUID().toString()); dialog.dispose(); } });
        // Purchases are disabled once five gifts are active.
        buy.setEnabled(Integer.parseInt(fr.at(4)) < 5); bottom.add(buy); bottom.add(EmporiumArt178.text("Artwork is cosmetic. Same-stat bonuses add; each gift expires separately.", 14));
        // Any fields after the sixth are shown as extra note lines beneath the button.
        for (int i = 6; i < fr.fields().size(); i++) bottom.add(EmporiumArt178.text(fr.at(i), 13));
        // The dialog is capped at 900 by 800 but kept 80 by 100 pixels smaller than the screen.
        root.add(bottom, BorderLayout.SOUTH); dialog.setContentPane(root); Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); dialog.setSize(Math.min(900, screen.width - 80), Math.min(800, screen.height - 100)); dialog.setLocationRelativeTo(client); dialog.setVisible(true);
    }
}
