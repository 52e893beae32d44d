/*
 * Shows a staff roster and lets the user ask for role changes. Button actions hand a three-string
 * array of operation, character and role to the send callback passed to the constructor. Incoming
 * frames are applied through accept: a roster-begin frame empties the table, and each roster frame
 * appends one row.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

/** Table of staff characters with their current roles and editable grants, plus controls to add or remove a role. */
final class StaffRolesView100 extends JPanel {
    /**
     * Rows are read-only; they change only through accept.
     */
    final DefaultTableModel model = new DefaultTableModel(
            new String[]{"Character", "Current roles", "Editable grants", "Status"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) { return false; }
    };
    final JTable table = new JTable(model);
    final JTextField name = new JTextField(18);
    final JComboBox<String> role = new JComboBox<>(new String[]{
            "ADMIN", "HEAD_MODERATOR", "MODERATOR", "DEALER", "PASTOR"});

    StaffRolesView100(Consumer<String[]> send) {
        super(new BorderLayout(12, 12));
        setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setPreferredSize(new Dimension(920, 530));
        JLabel title = new JLabel("STAFF ROLES — all staff characters, online and offline");
        title.setForeground(new Color(226, 199, 145));
        add(title, BorderLayout.NORTH);
        table.setRowHeight(30);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The table sorts its rows, so the selected view row is converted to a model row before
        // the character name in column 0 is copied into the text field.
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) name.setText(model.getValueAt(table.convertRowIndexToModel(row), 0).toString());
        });
        JScrollPane scrollPane = new JScrollPane(table);
        // Installs the table header as the scroll pane's column header.
        scrollPane.setColumnHeaderView(table.getTableHeader());
        add(scrollPane, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Character")); controls.add(name); controls.add(role);
        for (String op : new String[]{"add", "remove"}) {
            JButton button = new JButton(op.equals("add") ? "Add role" : "Remove role");
            // Each button captures its own op. A blank name does nothing. Otherwise a confirmation
            // such as "Add DEALER for " plus the name plus "?" is shown, and only Yes sends
            // {"add", name, "DEALER"}.
            button.addActionListener(e -> {
                String character = name.getText().strip();
                if (character.isEmpty()) return;
                int confirmed = JOptionPane.showConfirmDialog(this,
                        (op.equals("add") ? "Add " : "Remove ") + role.getSelectedItem() + " "
                                + (op.equals("add") ? "for " : "from ") + character + "?",
                        "Confirm staff change", JOptionPane.YES_NO_OPTION);
                if (confirmed == JOptionPane.YES_OPTION) {
                    send.accept(new String[]{op, character, role.getSelectedItem().toString()});
                }
            });
            controls.add(button);
        }
        JButton refresh = new JButton("Refresh");
        // Refresh sends the "view" op with empty character and role strings.
        refresh.addActionListener(e -> send.accept(new String[]{"view", "", ""}));
        controls.add(refresh);
        bottom.add(controls);
        bottom.add(new JLabel("Select a staff member, or enter another character to add a role. "
                + "Owner/configuration roles are protected."), BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Expects a STAFF_ROSTER_BEGIN frame before each batch of STAFF_ROSTER rows; without it, rows
     * are appended after the old ones. Any other op is ignored, and values 0 to 3 of a roster
     * frame fill the four columns in order.
     */
    void accept(Wire.Frame frame) {
        if (frame.op().equals("STAFF_ROSTER_BEGIN")) model.setRowCount(0);
        if (frame.op().equals("STAFF_ROSTER")) model.addRow(new Object[]{frame.at(0), frame.at(1), frame.at(2), frame.at(3)});
    }
}
