/*
 * Staff panel listing clans in a table and sending commands as three-element string arrays:
 * "create" with leader and clan name, "remove" with id and clan name, and "view" with two empty
 * fields to refresh. Rows come back as frames through accept, which clears the table on a begin
 * frame and appends each row frame's fields. Logo and portrait uploads go through the artwork
 * transfer keyed by clan id, and each finished upload triggers a refresh.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class ClanAdminView104 extends JPanel {
    final DefaultTableModel model = new DefaultTableModel(new String[]{"ID", "Clan", "Leader", "Members", "Logo", "Portrait"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    final JTable table = new JTable(model);
    final Consumer<String[]> send;
    final ArtworkTransfer artwork;

    ClanAdminView104(Consumer<String[]> send, ArtworkTransfer artwork) {
        super(new BorderLayout(12, 12));
        this.send = send;
        this.artwork = artwork;
        setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setPreferredSize(new Dimension(900, 500));
        add(new JLabel("CLAN MANAGEMENT — select a clan to change its artwork or remove it"), BorderLayout.NORTH);
        table.setRowHeight(30);
        // Sorting is on, so view rows must be converted before reading the model, as row does.
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setColumnHeaderView(table.getTableHeader());
        add(scroll);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        button(row, "Create clan & add logo…", () -> {
            JTextField leader = new JTextField(22), name = new JTextField(22);
            JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
            form.add(new JLabel("Leader character")); form.add(leader);
            form.add(new JLabel("Clan name")); form.add(name);
            // Cancelling, or leaving either field blank, sends nothing; sent values are stripped.
            if (JOptionPane.showConfirmDialog(this, form, "Create clan for player — no player fee", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION && !leader.getText().isBlank() && !name.getText().isBlank()) {
                send.accept(new String[]{"create", leader.getText().strip(), name.getText().strip()});
            }
        });
        button(row, "Upload logo…", () -> upload("clan"));
        button(row, "Upload portrait…", () -> upload("clanavatar"));
        button(row, "Remove clan…", () -> {
            int selected = row();
            if (selected < 0) return;
            String id = model.getValueAt(selected, 0).toString();
            String clan = model.getValueAt(selected, 1).toString();
            String confirmation = JOptionPane.showInputDialog(this,
                    "Remove " + clan + " and its estate? Members will lose clan membership.\n"
                            + "Clan funds, storage and estate records are archived for recovery.\n"
                            + "Type the exact clan name to confirm:", "Remove clan", JOptionPane.WARNING_MESSAGE);
            // The typed name must match exactly; cancelling yields null, which never matches, so
            // nothing is sent.
            if (clan.equals(confirmation)) send.accept(new String[]{"remove", id, clan});
        });
        button(row, "Refresh", () -> send.accept(new String[]{"view", "", ""}));
        add(row, BorderLayout.SOUTH);
    }

    /**
     * Returns the selected model row, or -1 after asking the user to select a clan.
     */
    int row() {
        int selected = table.getSelectedRow();
        if (selected < 0) {
            JOptionPane.showMessageDialog(this, "Select a clan first.");
            return -1;
        }
        return table.convertRowIndexToModel(selected);
    }

    void upload(String kind) {
        int selected = row();
        if (selected >= 0) choose(model.getValueAt(selected, 0).toString(), kind);
    }

    void choose(String id, String kind) {
        // The upload key is "stafflogo-" or "staffportrait-" plus the clan id; any kind other than
        // "clan" uses the portrait key.
        artwork.choose(this, kind, (kind.equals("clan") ? "stafflogo-" : "staffportrait-") + id, ignored -> send.accept(new String[]{"view", "", ""}));
    }

    void accept(Wire.Frame frame) {
        switch (frame.op()) {
            case "CLAN_ADMIN_BEGIN" -> model.setRowCount(0);
            // Row fields are added in order and fill the six columns by position.
            case "CLAN_ADMIN_ROW" -> model.addRow(frame.fields().toArray());
            // Deferred to the event queue so the logo chooser opens for the new clan's id after
            // this frame is handled.
            case "CLAN_ADMIN_CREATED" -> SwingUtilities.invokeLater(() -> choose(frame.at(0), "clan"));
            // Any other operation is ignored.
            default -> {}
        }
    }

    static void button(JPanel row, String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(event -> action.run());
        row.add(button);
    }
}
