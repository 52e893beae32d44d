/*
 * Adds expedition and fishing entries to the client's "More actions" popup and builds a scrollable
 * expedition window whose buttons send slash-style chat commands. Every command goes through
 * command, which reflectively calls the panel's declared send method with the verb "SAY" and the
 * command text as its single argument. add installs the menu items, and show opens the window
 * built by panel. show also sends "\frontier" once the window is visible, so the server can report
 * current progress.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

final class ExpeditionControls182 {
    /**
     * Resolved once at class load; if ClientPanel has no send(String, Object[]), the initializer
     * throws and the class cannot be used at all, rather than failing on the first click.
     */
    static final Method SEND;

    static {
        try {
            SEND = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class);
            SEND.setAccessible(true);
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * Any reflective failure, including an exception thrown inside send itself, is rethrown as an
     * IllegalStateException on the thread that triggered the action.
     */
    static void command(ClientPanel panel, String text) {
        try {
            SEND.invoke(panel, "SAY", new Object[] { text });
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Unable to send expedition action", error);
        }
    }

    /**
     * Runs for every group's popup but only acts on "More actions". The text check keeps repeated
     * calls on the same menu from adding duplicates; because it looks only for the fishing item,
     * finding that item also skips adding the expeditions item.
     */
    static void add(ClientPanel panel, String group, JPopupMenu menu) {
        if (!group.equals("More actions")) return;
        for (Component item : menu.getComponents()) {
            if (item instanceof JMenuItem menuItem
                    && menuItem.getText().equals("Fishing \u2014 cast again / stop")) return;
        }
        JMenuItem fishing = new JMenuItem("Fishing \u2014 cast again / stop");
        fishing.setToolTipText("Public fishing stops after a catch. Clan estates and travelling ships keep automatic fishing.");
        fishing.addActionListener(event -> command(panel, "\\fish"));
        menu.add(fishing);
        JMenuItem frontier = new JMenuItem("High-level expeditions \u2014 progress and rewards");
        frontier.addActionListener(event -> show(panel));
        menu.add(frontier);
    }

    /**
     * Stacks the guidance text, a progress button and one bordered box per tier in a vertical
     * BoxLayout. The guidance text gets a fixed 130-pixel height and each tier box a 900 by 120
     * maximum, so BoxLayout does not stretch them to fill the window.
     */
    static JPanel panel(ClientPanel panel) {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        JTextArea guidance = new JTextArea("Enter through Titan Haven in the Chainbound Depths. Defeat ten level 12,000+ guardians at character level 380+ to unlock the first expedition. Groups recommended.\n\nBoss victories unlock the next area and a return shortcut. Each eligible victory awards one bound token, with a 20-minute reward cooldown per area.");
        guidance.setEditable(false);
        guidance.setLineWrap(true);
        guidance.setWrapStyleWord(true);
        guidance.setOpaque(false);
        guidance.setFont(new Font("SansSerif", Font.PLAIN, 16));
        guidance.setMinimumSize(new Dimension(100, 130));
        guidance.setPreferredSize(new Dimension(680, 130));
        guidance.setMaximumSize(new Dimension(900, 130));
        content.add(guidance);
        JButton status = new JButton("Show my progress and tokens");
        status.addActionListener(event -> command(panel, "\\frontier"));
        content.add(status);

        String[] tiers = { "Blackglass Frontier  -  level 380 gear", "Sunken Crucible  -  level 460 gear", "Throne of Ruin  -  level 540 gear" };
        String[] itemTypes = { "HEAD", "NECK", "BACK", "BODY", "HANDS", "LEFT", "WAIST", "LEGS", "FEET", "RING", "Blade",
                "Axe", "Dagger", "Polearm", "Maul", "Staff" };
        for (int tier = 0; tier < tiers.length; tier++) {
            // Copies the loop index into an effectively final local so the button lambdas can
            // capture it; the tier number sent to the server is the position in tiers, 0 to 2.
            int selected = tier;
            JPanel tierPanel = new JPanel(new BorderLayout(8, 8));
            tierPanel.setBorder(BorderFactory.createTitledBorder(tiers[tier]));
            JComboBox<String> equipment = new JComboBox<>(itemTypes);
            tierPanel.add(equipment, BorderLayout.NORTH);
            JPanel actions = new JPanel(new GridLayout(1, 2, 8, 0));
            JButton redeem = new JButton("Redeem 10 bound tokens");
            JButton travel = new JButton("Return to cleared camp");
            redeem.addActionListener(event -> {
                // Nothing is sent unless the player confirms; for the second tier with "RING"
                // selected, the command is "\frontier redeem 1 RING".
                if (JOptionPane.showConfirmDialog(content, "Spend 10 tokens on " + equipment.getSelectedItem() + "?", "Expedition reward", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    command(panel, "\\frontier redeem " + selected + " " + equipment.getSelectedItem());
                }
            });
            travel.addActionListener(event -> command(panel, "\\frontier travel " + selected));
            actions.add(redeem);
            actions.add(travel);
            tierPanel.add(actions, BorderLayout.CENTER);
            tierPanel.setMaximumSize(new Dimension(900, 120));
            content.add(Box.createVerticalStrut(12));
            content.add(tierPanel);
        }
        JTextArea crafting = new JTextArea("Crafting: bring an expedition recipe scroll and 20 matching tempering shards to a laboratory. Prepare, then Brew. Gear follows normal equipment repair and death rules.\n\nReturn shortcuts work from Crownfall Star, Titan Haven and expedition camps after you defeat that area's boss.");
        crafting.setEditable(false);
        crafting.setLineWrap(true);
        crafting.setWrapStyleWord(true);
        crafting.setOpaque(false);
        crafting.setFont(new Font("SansSerif", Font.PLAIN, 15));
        content.add(Box.createVerticalStrut(15));
        content.add(crafting);
        return content;
    }

    static void show(ClientPanel panel) {
        // Modeless, so the player can keep using the main window while it is open; the owner is
        // whatever window currently holds the panel.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(panel), "High-level expeditions", Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(new JScrollPane(panel(panel)));
        dialog.setSize(740, 680);
        dialog.setMinimumSize(new Dimension(600, 520));
        TitanTheme.apply(dialog);
        // Centred only after the size and theme are applied, so the centring uses the final
        // dimensions.
        dialog.setLocationRelativeTo(panel);
        dialog.setVisible(true);
        // Requests progress and tokens at once, so the status appears without pressing the button.
        command(panel, "\\frontier");
    }
}
