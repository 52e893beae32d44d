/*
 * Builds modal dialogs for browsing and editing content tables and for reviewing payment records,
 * and turns the user's choices into Wire frames for the supplied sender. search asks for a table
 * and search text and sends CONTENT_LIST. content shows the rows returned for one table and lets a
 * row be edited or created, then sends CONTENT_SAVE; it can also loop back to search. payments
 * lists payment rows and sends PAYMENT_REVIEW actions. Cancelling any dialog sends nothing.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.melvazo.net.Wire;

/** Head Admin editor and PayPal review panels. */
final class EditorWindow73 {
  static void search(Component parent, Consumer<Wire.Frame> send) {
    Object selectedTable = JOptionPane.showInputDialog(parent, "Content table", "Head Admin content editor", JOptionPane.QUESTION_MESSAGE, null, new String[]{"Items","NPCs","Quests","Map rooms and exits","Guild lessons","Combat formulas"},"Items");
    if (selectedTable == null) return;
    String search = JOptionPane.showInputDialog(parent, "Search ID or name (up to 100 rows)", "");
    if (search != null) send.accept(Wire.of("CONTENT_LIST", selectedTable, search));
  }

  static void content(Component parent, Wire.Frame meta, List<Wire.Frame> rows, Consumer<Wire.Frame> send) {
    // Field 1 of meta holds tab-separated column names; the -1 limit keeps trailing empty names,
    // so the form has one field per column.
    String[] columns = meta.at(1).split("\t", -1);
    // Each row carries its key in field 0 and tab-separated cells in field 1; the list shows the
    // first two cells.
    JList<String> list = new JList<>(rows.stream().map(row -> { String[] cells = row.at(1).split("\t", -1); return cells[0] + " — " + (cells.length > 1 ? cells[1] : ""); }).toArray(String[]::new));
    JScrollPane listPane = new JScrollPane(list);
    listPane.setPreferredSize(new Dimension(660, 380));
    String[] choices = {"Edit selected", "New record", "Search", "Close"};
    int selected = JOptionPane.showOptionDialog(parent, listPane, "Head Admin — " + meta.at(0), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
    if (selected == 2) { search(parent, send); return; }
    // Index 3 is Close, and -1 means the dialog window was closed.
    if (selected != 0 && selected != 1) return;
    if (selected == 0 && list.getSelectedIndex() < 0) return;
    // A new record is sent with key -1 and a blank value for every column, since the null entries
    // become empty text fields.
    String key = selected == 1 ? "-1" : rows.get(list.getSelectedIndex()).at(0);
    String[] values = selected == 1 ? new String[columns.length] : rows.get(list.getSelectedIndex()).at(1).split("\t", -1);
    JPanel form = new JPanel(new GridLayout(0, 2, 8, 6));
    List<JTextField> fields = new ArrayList<>();
    for (int i=0;i<columns.length;i++) { form.add(new JLabel(columns[i])); JTextField field = new JTextField(i < values.length && values[i] != null ? values[i] : "", 32); fields.add(field); form.add(field); }
    JScrollPane formPane = new JScrollPane(form);
    // The form grows 35 pixels per column and is capped at 650, so ten columns give 400.
    formPane.setPreferredSize(new Dimension(760, Math.min(650, 50 + columns.length * 35)));
    formPane.getVerticalScrollBar().setUnitIncrement(24);
    int result = JOptionPane.showConfirmDialog(parent, formPane, "Edit " + meta.at(0) + " — changes validate and refresh server content", JOptionPane.OK_CANCEL_OPTION);
    // Values go back in column order, joined by tabs, with meta field 2 passed along unchanged.
    if (result == JOptionPane.OK_OPTION) send.accept(Wire.of("CONTENT_SAVE", meta.at(0), key, meta.at(2), String.join("\t", fields.stream().map(JTextComponent::getText).toList())));
  }

  static void payments(Component parent, List<Wire.Frame> rows, Consumer<Wire.Frame> send) {
    // Rows show fields 1 to 3 and then field 0, which is also the ID sent back with an action.
    JList<String> list = new JList<>(rows.stream().map(row -> row.at(1) + " — " + row.at(2) + " — " + row.at(3) + " — " + row.at(0)).toArray(String[]::new));
    JTextArea details = new JTextArea(10, 70); details.setEditable(false); details.setLineWrap(true); details.setWrapStyleWord(true);
    list.addListSelectionListener(e -> { if (list.getSelectedIndex() >= 0) { Wire.Frame row = rows.get(list.getSelectedIndex()); details.setText("Order: " + row.at(4) + "\nReview: " + row.at(5) + "\nNext automatic check (epoch ms): " + row.at(6) + "\nStaff note: " + row.at(7) + "\nRetry still requires PayPal verification. This screen never grants unverified purchases."); } });
    JPanel panel = new JPanel(new BorderLayout(8, 8)); JScrollPane listPane = new JScrollPane(list); listPane.setPreferredSize(new Dimension(760, 250)); panel.add(listPane, BorderLayout.NORTH); panel.add(new JScrollPane(details), BorderLayout.CENTER);
    String[] choices = {"Queue verified retry", "Pause checks", "Add review note", "Refresh", "Close"};
    // Close is the default button.
    int selected = JOptionPane.showOptionDialog(parent, panel, "Head Admin payment reconciliation", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, choices[4]);
    if (selected == 3) { send.accept(Wire.of("PAYMENT_REVIEW", "view", "", "")); return; }
    // Only the first three choices act on a row, and they need a selected row; closing the dialog
    // returns -1 and stops here.
    if (selected < 0 || selected > 2 || list.getSelectedIndex() < 0) return;
    String note = JOptionPane.showInputDialog(parent, "Review note / reason (no passwords or payment-card details)");
    // The choice index picks the action word, so the order of the first three buttons must match
    // this array.
    if (note != null) send.accept(Wire.of("PAYMENT_REVIEW", new String[]{"retry","pause","note"}[selected], rows.get(list.getSelectedIndex()).at(0), note));
  }
}
