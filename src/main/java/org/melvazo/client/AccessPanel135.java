/*
 * Builds the staff screens for restricting accounts, IPs and devices from server frames, and sends
 * the staff choices back as backslash commands through host.sender. ACCESS_PREVIEW produces a
 * detail panel with scope, duration and reason controls. A list arrives as ACCESS_LIST_BEGIN, then
 * any number of ACCESS_ENTRY frames, then ACCESS_LIST_END. Rows collect in a table model keyed by
 * host, so BEGIN must come first: entries or an END with no model for that host are dropped. END
 * shows the finished table with a removal button.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

/** Staff UI for account, IP and device restriction workflows. */
final class AccessPanel135 {
    /**
     * Holds one row model per StaffTools host. A new BEGIN replaces that host's model. Because the
     * keys are weak, a host that is no longer referenced elsewhere does not keep its table alive.
     */
    static final Map<StaffTools, DefaultTableModel> lists = new WeakHashMap<>();

    static String q(String value) {
        // Every free-text or identifier argument in the outgoing commands passes through here
        // before it is joined into the command string.
        return ClientPanel.quotedArgument(value);
    }

    static void accept(StaffTools host, Wire.Frame frame) {
        switch (frame.op()) {
            case "ACCESS_PREVIEW" -> host.inline("Account, IP and device restrictions",
                    preview(host, frame));
            // The header order must match the field order of ACCESS_ENTRY frames, because each
            // entry becomes a row verbatim; column 0 holds the restriction ID.
            case "ACCESS_LIST_BEGIN" -> lists.put(host, new DefaultTableModel(new String[]{"ID", "Scope", "Character", "Address", "Website", "Until", "Reason"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            });
            case "ACCESS_ENTRY" -> {
                DefaultTableModel model = lists.get(host);
                if (model != null) {
                    // An entry frame's fields fill one row in order, so with seven fields, field 0
                    // lands under "ID" and field 6 under "Reason".
                    model.addRow(frame.fields().toArray());
                }
            }
            case "ACCESS_LIST_END" -> {
                DefaultTableModel model = lists.get(host);
                if (model == null) {
                    return;
                }
                JPanel p = new JPanel(new BorderLayout(8, 8));
                JTable table = new JTable(model);
                // Hides the ID only in the view; the model still keeps it at index 0, where the
                // remove action reads it.
                table.removeColumn(table.getColumnModel().getColumn(0));
                table.setRowHeight(30);
                p.add(new JScrollPane(table));
                p.add(StaffStyle130.button("Remove selected restriction", () -> {
                    int row = table.getSelectedRow();
                    if (row < 0) {
                        return;
                    }
                    String reason = JOptionPane.showInputDialog(host, "Reason for removing this restriction:");
                    if (reason == null || reason.isBlank()) {
                        return;
                    }
                    // The view row is converted to a model row before reading the hidden ID, so
                    // the right restriction is named even if the view order differs from the
                    // model. A cancelled or blank reason returns earlier, so nothing is sent.
                    host.sender.accept("\\access_remove " + q(model.getValueAt(table.convertRowIndexToModel(row), 0).toString()) + " " + q(reason));
                }), BorderLayout.SOUTH);
                host.inline("Active account, IP and device bans", p);
                StaffStyle130.tone(p);
            }
            default -> {
            }
        }
    }

    /**
     * Expects frame fields in this order: 0 is the target sent back on apply, 1 to 5 are shown as
     * text, 6 says whether IP scopes are allowed, 7 is extra text, and 8 and 9 are device details
     * read only when there are at least ten fields. An empty field 4 is shown as "Not recorded".
     */
    static JPanel preview(StaffTools host, Wire.Frame frame) {
        JPanel p = new JPanel(new BorderLayout(12, 12));
        JTextArea details = new JTextArea("Selected: " + frame.at(1)
                + "\nAccount scope: " + frame.at(2)
                + "\nCharacters linked to this account:\n" + frame.at(3)
                + "\n\nLast recorded IP: " + (frame.at(4).isEmpty() ? "Not recorded" : frame.at(4))
                + "\nCharacters last seen on this IP (may be different people):\n" + frame.at(5)
                + "\n\n" + frame.at(7)
                + (frame.fields().size() > 9
                ? "\n\nDevice: " + frame.at(8) + "\nCharacters last seen using these identifiers:\n" + frame.at(9)
                : ""));
        details.setEditable(false);
        details.setLineWrap(true);
        details.setWrapStyleWord(true);
        details.setMargin(new Insets(12, 12, 12, 12));
        p.add(new JScrollPane(details));
        JPanel controls = new JPanel(new GridLayout(0, 2, 10, 10));
        // IP scopes are offered only when field 6 parses as true (case-insensitive); any other
        // text, including empty, leaves just the account scope.
        JComboBox<String> scope = new JComboBox<>(Boolean.parseBoolean(frame.at(6))
                ? new String[]{"Linked account / character", "IP — game only", "IP — game and website"}
                : new String[]{"Linked account / character"});
        // Device scope is offered only when the frame carries device identifiers.
        if (frame.fields().size() > 9 && !frame.at(9).isEmpty()) {
            scope.addItem("Device — desktop game access");
        }
        // Starts at 7 days and accepts whole days from 0 to 3650.
        JSpinner days = new JSpinner(new SpinnerNumberModel(7, 0, 3650, 1));
        JTextField reason = new JTextField();
        controls.add(new JLabel("Restriction scope"));
        controls.add(scope);
        controls.add(new JLabel("Days (0 = permanent)"));
        controls.add(days);
        controls.add(new JLabel("Reason"));
        controls.add(reason);
        controls.add(StaffStyle130.button("Review and apply restriction", () -> {
            try {
                // Pushes any typed but uncommitted text into the spinner model so getValue below
                // sees it; text that will not parse aborts the apply without a message.
                days.commitEdit();
            } catch (ParseException ignored) {
                // Spinner formatter rejected invalid text.
                return;
            }
            if (reason.getText().isBlank()) {
                host.result.setText("Enter a reason.");
                return;
            }
            String selected = String.valueOf(scope.getSelectedItem());
            // Maps the visible label to a command token: "Device — desktop game access" gives
            // device, "Linked account / character" gives account, "IP — game and website" gives
            // ip-web because it contains "website", and "IP — game only" falls through to ip.
            String kind = selected.startsWith("Device")
                    ? "device"
                    : selected.startsWith("Linked")
                    ? "account"
                    : selected.contains("website") ? "ip-web" : "ip";
            if (JOptionPane.showConfirmDialog(host, "Apply " + scope.getSelectedItem()
                    + " restriction?\nThis can disconnect every affected character listed above.", "Confirm restriction", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            // The kind and the day count are sent unquoted because they are a fixed token and an
            // integer; only the target and the reason go through q.
            host.sender.accept("\\access_apply " + q(frame.at(0)) + " " + kind + " " + days.getValue() + " " + q(reason.getText()));
        }));
        controls.add(StaffStyle130.button("Manage existing restrictions", () -> host.sender.accept("\\access_list")));
        p.add(controls, BorderLayout.SOUTH);
        StaffStyle130.tone(p);
        return p;
    }
}
