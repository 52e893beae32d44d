/*
 * Shows one dialog per client for moving crafting materials between the main inventory and a
 * separate bag, and every change to it comes from server frames. frame expects MATERIAL_BAG, then
 * one MATERIAL_BAG_ITEM per material, then MATERIAL_BAG_END. The header clears both lists and
 * records ownership and revision, the items fill the lists, and the end frame enables the buttons
 * and shows the dialog. The Deposit, Withdraw and Refresh buttons only send commands; the lists
 * change only when the server answers with a fresh sequence.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class MaterialBagView176 extends JPanel {
    /**
     * Holds one view per ClientPanel. An entry is created lazily by computeIfAbsent in frame on
     * the first bag frame for that panel.
     */
    static final Map<ClientPanel, MaterialBagView176> ALL = new WeakHashMap<>();

    final ClientPanel clientPanel;
    final TitanDialog dialog;
    final JLabel status = new JLabel();
    final JLabel capacity = new JLabel();
    /**
     * Each element is the raw MATERIAL_BAG_ITEM frame. Field 1 is the id sent in commands, field 2
     * the display name, field 3 the available count and field 4 the icon name.
     */
    final DefaultListModel<Wire.Frame> main = new DefaultListModel<>();
    final DefaultListModel<Wire.Frame> stored = new DefaultListModel<>();
    final JList<Wire.Frame> left = new JList<>(main);
    final JList<Wire.Frame> right = new JList<>(stored);
    /**
     * The minimum of 1 rules out zero or negative moves. The upper limit is checked against the
     * selected row in move.
     */
    final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    final JButton put = new JButton("Deposit →");
    final JButton take = new JButton("← Withdraw");
    /**
     * Revision from the last MATERIAL_BAG header; it is appended as the last argument of every put
     * or take command.
     */
    long revision;
    /**
     * Set from header field 0. At MATERIAL_BAG_END it decides whether both move buttons are
     * enabled, and it also picks the status text.
     */
    boolean owned;

    MaterialBagView176(ClientPanel panel) {
        super(new BorderLayout(12, 12));
        clientPanel = panel;
        dialog = new TitanDialog(SwingUtilities.getWindowAncestor(panel), "Bag of Holding");
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        JPanel title = new JPanel(new GridLayout(0, 1, 0, 7));
        title.add(new JLabel("BAG OF HOLDING — crafting materials"));
        title.add(capacity);
        title.add(new JLabel("Separate capacity • Safe on death • Withdraw materials before crafting"));
        JPanel header = new JPanel(new BorderLayout(16, 0));
        BufferedImage art = ((ClassicSkin) ProClient176.field(panel, "skin")).image("item-pro176-material-bag.png");
        if (art != null) {
            header.add(new JLabel(new ImageIcon(art.getScaledInstance(96, 96, Image.SCALE_SMOOTH))), BorderLayout.WEST);
        }
        header.add(title);
        add(header, BorderLayout.NORTH);

        JPanel center = new JPanel(new GridLayout(1, 2, 14, 0));
        center.add(side("Main inventory — eligible materials", left));
        center.add(side("Stored materials", right));
        add(center);

        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.add(new JLabel("Quantity"));
        quantity.setPreferredSize(new Dimension(100, 34));
        actions.add(quantity);
        actions.add(put);
        actions.add(take);
        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(event -> send("materialbag"));
        actions.add(refresh);
        bottom.add(actions, BorderLayout.NORTH);
        bottom.add(status);
        add(bottom, BorderLayout.SOUTH);

        put.addActionListener(event -> move(true));
        take.addActionListener(event -> move(false));
        dialog.setContentPane(this);
        dialog.setMinimumSize(new Dimension(780, 440));
        dialog.setSize(960, 620);
        TitanTheme.apply(this);
        // readable runs after TitanTheme.apply, so its 16-point Dialog font is the last font set
        // on every descendant.
        readable(this);
    }

    /** Applies a larger font to every nested component. */
    static void readable(Container root) {
        for (Component component : root.getComponents()) {
            component.setFont(new Font("Dialog", Font.PLAIN, 16));
            if (component instanceof Container child) {
                readable(child);
            }
        }
    }

    JPanel side(String label, JList<Wire.Frame> list) {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(50);
        // The renderer builds a new label for every row and looks up the skin again each time. For
        // example, name "Iron" with count "12" renders as "Iron  ×12", and a row whose icon is
        // missing shows text only.
        list.setCellRenderer((source, frame, index, selected, focus) -> {
            JLabel row = new JLabel(frame.at(2) + "  ×" + frame.at(3));
            row.setOpaque(true);
            row.setBackground(selected ? new Color(75, 42, 102) : new Color(16, 20, 26));
            row.setForeground(Color.WHITE);
            row.setFont(new Font("Dialog", Font.PLAIN, 16));
            row.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            BufferedImage icon = ((ClassicSkin) ProClient176.field(clientPanel, "skin")).image(frame.at(4));
            if (icon != null) {
                row.setIcon(new ImageIcon(icon.getScaledInstance(38, 38, Image.SCALE_SMOOTH)));
            }
            return row;
        });
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(new JLabel(label), BorderLayout.NORTH);
        panel.add(new JScrollPane(list));
        return panel;
    }

    void send(String command) {
        ProClient176.send(clientPanel, command);
    }

    void move(boolean deposit) {
        Wire.Frame selected = (deposit ? left : right).getSelectedValue();
        if (selected == null) {
            status.setText("Select a material first.");
            return;
        }
        try {
            // commitEdit pushes typed but uncommitted text into the model; text it cannot parse
            // throws ParseException, which is reported below.
            quantity.commitEdit();
            int amount = (Integer) quantity.getValue();
            // The amount is compared with the row's count, so asking for 15 when the row shows 12
            // is refused before anything is sent.
            if (amount > Integer.parseInt(selected.at(3))) {
                status.setText("Choose no more than the available quantity.");
                return;
            }
            // Both buttons stay disabled until the next MATERIAL_BAG_END, which re-enables them
            // only for an owned bag.
            put.setEnabled(false);
            take.setEnabled(false);
            // Sends "materialbag put|take <id> <amount> <revision>", for example "materialbag take
            // 42 5 9".
            send("materialbag " + (deposit ? "put" : "take") + " " + selected.at(1)
                    + " " + amount + " " + revision);
        } catch (ParseException exception) {
            status.setText("Enter a whole quantity.");
        }
    }

    static boolean frame(ClientPanel panel, Wire.Frame value) {
        // Returns false for any op without the MATERIAL_BAG prefix. Every prefixed op returns
        // true, even ones that no case below matches.
        if (!value.op().startsWith("MATERIAL_BAG")) {
            return false;
        }
        MaterialBagView176 view = ALL.computeIfAbsent(panel, MaterialBagView176::new);
        switch (value.op()) {
            case "MATERIAL_BAG" -> {
                view.main.clear();
                view.stored.clear();
                // Header fields are: 0 ownership flag, 1 and 2 current and maximum weight, 3
                // revision, and 4 a status message that is shown only when the bag is owned.
                view.owned = Boolean.parseBoolean(value.at(0));
                view.revision = Long.parseLong(value.at(3));
                view.capacity.setText("Material weight: " + value.at(1) + " / " + value.at(2)
                        + " — main inventory capacity is separate");
                view.status.setText(view.owned ? value.at(4)
                        : "Available in the Titanium Pro Shop for 500 Purchased Titanium.");
            }
            // Routing uses field 0: exactly "main" goes to main, and any other value goes to
            // stored.
            case "MATERIAL_BAG_ITEM" -> (value.at(0).equals("main") ? view.main : view.stored)
                    .addElement(value);
            case "MATERIAL_BAG_END" -> {
                view.put.setEnabled(view.owned);
                view.take.setEnabled(view.owned);
                // The dialog appears only after the whole listing has arrived, and readable then
                // resets the font across the tree.
                view.dialog.setVisible(true);
                readable(view);
            }
            default -> { }
        }
        return true;
    }

    /**
     * Wraps the inventory grid with a button that only requests a listing; the bag view itself
     * appears once the server replies.
     */
    static JComponent inventory(ClientPanel panel, JComponent grid) {
        JPanel root = new JPanel(new BorderLayout(0, 6));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton bag = new JButton("Bag of Holding");
        bag.setToolTipText("Open separate crafting-material storage");
        bag.addActionListener(event -> ProClient176.send(panel, "materialbag"));
        actions.add(bag);
        root.add(actions, BorderLayout.NORTH);
        root.add(grid);
        return root;
    }
}
