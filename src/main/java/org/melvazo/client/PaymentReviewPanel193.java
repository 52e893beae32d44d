/*
 * Shows a character's receipts, balance history or audit records to Head Admin staff, one server
 * page at a time. fetch disables the controls, records a request tag, starts a 12-second timeout
 * and sends the query. accept then handles a BEGIN frame for column names, ROW frames for data,
 * and an END or ERROR frame that re-enables the controls. Only replies whose first field equals
 * the current tag are applied, and a category change or timeout clears the tag so that late
 * replies are dropped.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class PaymentReviewPanel193 extends JPanel {
    static void install(StaffTools tools) {
        // Only accounts whose access130 contains the HEAD_ADMIN token get this section.
        if (!tools.access130.contains("HEAD_ADMIN")) {
            return;
        }
        var panel = new PaymentReviewPanel193(tools);
        tools.putClientProperty("payment193", panel);
        tools.addSection("Payment history", panel);
    }

    final StaffTools tools;
    final JTextField account = new JTextField(22);
    final JComboBox<String> category = new JComboBox<>(new String[]{
            "Receipts", "Balance history", "Audit"});
    final DefaultTableModel model = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int r, int c) {
            return false;
        }
    };
    final JTable table = new JTable(model);
    final JLabel status = new JLabel("Enter an exact character name, then load history.");
    final JButton load = new JButton("Load history");
    final JButton previous = new JButton("Previous");
    final JButton next = new JButton("Next");
    int page;
    /**
     * Holds the tag of the outstanding request as op|login, or is empty when no reply is expected;
     * accept compares each incoming first field to it.
     */
    String request = "";
    boolean hasNext;
    final javax.swing.Timer timeout;

    PaymentReviewPanel193(StaffTools tools) {
        super(new BorderLayout(10, 10));
        this.tools = tools;
        // Fires once if no END or ERROR arrives within 12 seconds, clearing the tag so any late
        // reply is ignored and unlocking the controls.
        timeout = new javax.swing.Timer(12000, ignored -> {
            request = "";
            load.setEnabled(true);
            category.setEnabled(true);
            status.setText("No response received. Check your connection and try again.");
        });
        timeout.setRepeats(false);
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        var top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Character"));
        // Sharing the document makes this field and tools.target one text, so editing either
        // changes both.
        account.setDocument(tools.target.getDocument());
        top.add(account);
        top.add(category);
        top.add(load);
        add(top, BorderLayout.NORTH);
        table.setRowHeight(28);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(table), BorderLayout.CENTER);
        var bottom = new JPanel(new BorderLayout(8, 8));
        var controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        previous.setEnabled(false);
        next.setEnabled(false);
        controls.add(previous);
        controls.add(next);
        controls.add(status);
        bottom.add(controls, BorderLayout.NORTH);
        var detail = new JTextArea(4, 60);
        detail.setEditable(false);
        detail.setLineWrap(true);
        detail.setWrapStyleWord(true);
        detail.setText("Private Head Admin records. Receipts show recorded entitlements; balance changes reflect committed saves, not necessarily individual purchases. Imported balances are not new earnings. These records alone do not prove payer identity.");
        bottom.add(new JScrollPane(detail), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        table.getSelectionModel().addListSelectionListener(ignored -> {
            // No row sorter is set, so the view row can index the model directly.
            int row = table.getSelectedRow();
            if (row < 0) return;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < model.getColumnCount(); i++) {
                out.append(model.getColumnName(i)).append(": ")
                        .append(model.getValueAt(row, i)).append('\n');
            }
            detail.setText(out.toString());
            detail.setCaretPosition(0);
        });
        load.addActionListener(ignored -> {
            page = 0;
            fetch();
        });
        previous.addActionListener(ignored -> {
            if (page > 0) {
                page--;
                fetch();
            }
        });
        next.addActionListener(ignored -> {
            if (hasNext) {
                page++;
                fetch();
            }
        });
        // Switching category drops the outstanding tag and clears the table, so a reply for the
        // old category can no longer land.
        category.addActionListener(ignored -> {
            page = 0;
            request = "";
            model.setRowCount(0);
            previous.setEnabled(false);
            next.setEnabled(false);
            status.setText("Select Load history to view this category.");
        });
    }

    void fetch() {
        String login = account.getText().strip();
        if (login.isEmpty()) {
            status.setText("Enter an exact character name.");
            return;
        }
        // Combo indexes 0 and 1 map to receipts and balances; any other index falls to audit.
        String requestType = switch (category.getSelectedIndex()) {
            case 0 -> "receipts";
            case 1 -> "balances";
            default -> "audit";
        };
        load.setEnabled(false);
        category.setEnabled(false);
        timeout.restart();
        // For example, Balance history at page index 2 gives the op payment193_balances_2 and the
        // tag payment193_balances_2|login, and the status shows page 3.
        String op = "payment193_" + requestType + "_" + page;
        request = op + "|" + login;
        model.setRowCount(0);
        previous.setEnabled(false);
        next.setEnabled(false);
        status.setText("Loading page " + (page + 1) + "...");
        tools.query.accept(op, login);
    }

    static boolean accept(StaffTools tools, Wire.Frame frame) {
        // Returning false leaves other frame types to other handlers, while every DESK_PAYMENT193_
        // frame is consumed, including stale ones.
        if (!frame.op().startsWith("DESK_PAYMENT193_")) {
            return false;
        }
        Object value = tools.getClientProperty("payment193");
        if (!(value instanceof PaymentReviewPanel193 panel) || frame.fields().isEmpty()
                || !frame.at(0).equals(panel.request)) {
            return true;
        }
        switch (frame.op()) {
            case "DESK_PAYMENT193_BEGIN" -> {
                // Fields after the tag become the column names; the first column is given a width
                // of 210 and the rest 190.
                panel.model.setColumnIdentifiers(frame.fields().subList(1, frame.fields().size()).toArray());
                for (int i = 0; i < panel.table.getColumnCount(); i++) {
                    panel.table.getColumnModel().getColumn(i).setPreferredWidth(i == 0 ? 210 : 190);
                }
            }
            case "DESK_PAYMENT193_ROW" -> panel.model.addRow(
                    frame.fields().subList(1, frame.fields().size()).toArray());
            case "DESK_PAYMENT193_END" -> {
                panel.timeout.stop();
                panel.load.setEnabled(true);
                panel.category.setEnabled(true);
                // Field 2 is the record count and field 3 the has-next flag, which
                // Boolean.parseBoolean reads as true only for "true", ignoring case. Next is also
                // capped, so paging stops at page index 1,000.
                panel.hasNext = Boolean.parseBoolean(frame.at(3));
                panel.previous.setEnabled(panel.page > 0);
                panel.next.setEnabled(panel.hasNext && panel.page < 1_000);
                panel.status.setText("Page " + (panel.page + 1) + " — " + frame.at(2) + " records");
            }
            // Field 1 is the message shown. Next stays disabled from fetch while Previous is
            // restored, and the tag is left set.
            case "DESK_PAYMENT193_ERROR" -> {
                panel.timeout.stop();
                panel.load.setEnabled(true);
                panel.category.setEnabled(true);
                panel.status.setText(frame.at(1));
                panel.previous.setEnabled(panel.page > 0);
            }
            default -> {
            }
        }
        return true;
    }
}
