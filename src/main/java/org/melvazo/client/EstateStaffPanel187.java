/*
 * Adds a staff section listing clan estates, with live countdowns for rentals and citadel boss
 * timers and controls to add or remove rental days. commands must run before the panel is built:
 * it moves estate-related staff actions into moved, and the constructor turns those into buttons.
 * Data arrives through receive as a batch: ESTATE_RESET starts it and sets the clock offset,
 * ESTATE_ROW buffers rows, and ESTATE_END swaps them into the table. While the panel is displayed,
 * a one-second timer redraws the countdown columns from the server-adjusted clock.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class EstateStaffPanel187 extends JPanel {
  static final String TITLE = "Clan Lands", KEY = "estateStaff187";
  /**
   * Static list shared by every instance; commands refills it and the constructor reads it.
   */
  static final List<String[]> moved = new ArrayList<>();

  /**
   * Index 1 of each section is its id. Ids starting with estate_, or equal to owner_estate_remove,
   * go to moved; the rest are returned in their original order.
   */
  static String[][] commands(String[][] sections) {
    moved.clear();
    ArrayList<String[]> kept = new ArrayList<>();
    for (String[] section : sections)
      if (section[1].startsWith("estate_") || section[1].equals("owner_estate_remove"))
        moved.add(section);
      else kept.add(section);
    return kept.toArray(String[][]::new);
  }

  static void install(StaffTools tools) {
    // The panel is only installed when SalesPanel185.head accepts tools.access130.
    if (!SalesPanel185.head(tools.access130)) return;
    EstateStaffPanel187 panel = new EstateStaffPanel187(tools);
    // Stored under KEY so receive can find the panel from the tools object alone.
    tools.putClientProperty(KEY, panel);
    tools.addSection(TITLE, panel);
  }

  /**
   * until and boss are epoch milliseconds compared against the offset clock; plan chooses which
   * timers apply.
   */
  record Estate(String id, String name, String leader, String plan, long until, String expiry, long boss) {}

  final StaffTools tools;
  final List<Estate> rows = new ArrayList<>();
  /**
   * Rows buffered between ESTATE_RESET and ESTATE_END, so the table never shows a half-received
   * list.
   */
  final List<Estate> incoming = new ArrayList<>();
  final DefaultTableModel model = new DefaultTableModel(new String[] {
      "Clan", "Leader", "Estate", "Expires (Eastern)", "Time remaining", "Boss ready in"}, 0) {
    @Override public boolean isCellEditable(int row, int column) { return false; }
  };
  final JTable table = new JTable(model);
  final JTextArea message = new JTextArea(2, 30);
  final JSpinner addDays = new JSpinner(new SpinnerNumberModel(1, 1, 365, 1));
  final JSpinner removeDays = new JSpinner(new SpinnerNumberModel(1, 1, 365, 1));
  final javax.swing.Timer timer;
  /**
   * Server time minus local time, set at ESTATE_RESET and added to the local clock wherever now is
   * computed.
   */
  long offset;

  EstateStaffPanel187(StaffTools tools) {
    super(new BorderLayout(10, 10));
    this.tools = tools;
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JPanel header = new JPanel(new BorderLayout());
    JLabel title = new JLabel("Clan Lands — ownership and rental timers");
    title.setFont(title.getFont().deriveFont(Font.BOLD, 21f));
    header.add(title, BorderLayout.CENTER);
    JButton refresh = new JButton("Refresh");
    refresh.addActionListener(e -> refresh());
    header.add(refresh, BorderLayout.EAST);
    add(header, BorderLayout.NORTH);

    table.setRowHeight(38);
    table.setFont(table.getFont().deriveFont(15f));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setAutoCreateRowSorter(true);
    table.setFillsViewportHeight(true);
    add(new JScrollPane(table), BorderLayout.CENTER);

    JPanel lower = new JPanel();
    lower.setLayout(new BoxLayout(lower, BoxLayout.Y_AXIS));
    for (boolean add : List.of(true, false)) {
      JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
      row.add(new JLabel(add ? "Days to ADD" : "Days to REMOVE"));
      JSpinner days = add ? addDays : removeDays;
      days.setPreferredSize(new Dimension(95, 34));
      row.add(days);
      JButton change = new JButton(add ? "Add days" : "Remove days");
      change.addActionListener(e -> adjust(add));
      row.add(change);
      lower.add(row);
    }
    JPanel actions = new JPanel(new GridLayout(0, 3, 8, 8));
    for (String[] section : moved)
      if (!section[1].equals("estate_rental_days")) {
        JButton action = new JButton(section[2]);
        action.addActionListener(e -> {
          Estate estate = selected();
          if (estate != null) tools.target.setText(estate.leader);
          tools.edit(section);
        });
        actions.add(action);
      }
    lower.add(actions);
    message.setEditable(false);
    message.setLineWrap(true);
    message.setWrapStyleWord(true);
    message.setText("Select an estate. Permanent ownership has no expiry. Add and Remove require separate confirmations.");
    lower.add(message);
    add(lower, BorderLayout.SOUTH);

    // Started in addNotify and stopped in removeNotify, so it only ticks while the panel sits in a
    // displayed hierarchy.
    timer = new javax.swing.Timer(1000, e -> timers());
    addComponentListener(new ComponentAdapter() {
      @Override public void componentShown(ComponentEvent e) { refresh(); }
    });
  }

  @Override public void addNotify() { super.addNotify(); timer.start(); }
  @Override public void removeNotify() { timer.stop(); super.removeNotify(); }

  void refresh() { tools.sender.accept("\\owner_estates status"); }

  Estate selected() {
    int row = table.getSelectedRow();
    // The row sorter can reorder the view, so the view row is converted back to a model index,
    // which matches the order of rows.
    return row < 0 ? null : rows.get(table.convertRowIndexToModel(row));
  }

  /**
   * Rounds up to whole seconds: 90,500 ms left gives 91 seconds, shown as 0d 0h 1m 31s.
   */
  static String remaining(long until, long now) {
    if (until <= now) return "Expired";
    long seconds = (until - now + 999) / 1000;
    return (seconds / 86400) + "d " + ((seconds / 3600) % 24) + "h "
        + ((seconds / 60) % 60) + "m " + (seconds % 60) + "s";
  }

  void timers() {
    long now = System.currentTimeMillis() + offset;
    for (int row = 0; row < rows.size(); row++) {
      Estate estate = rows.get(row);
      // Model rows match rows by index because ESTATE_END rebuilds both in the same order.
      model.setValueAt(estate.plan.equals("rent") ? remaining(estate.until, now) : "Permanent", row, 4);
      model.setValueAt(!estate.plan.equals("citadel") ? "Not applicable"
          : estate.boss <= now ? "Ready" : remaining(estate.boss, now), row, 5);
    }
  }

  void adjust(boolean add) {
    Estate estate = selected();
    if (estate == null) { message.setText("Select a clan estate first."); return; }
    // Any plan other than rent is refused before a dialog opens.
    if (!estate.plan.equals("rent")) { message.setText("Permanent estates do not expire."); return; }
    JSpinner spinner = add ? addDays : removeDays;
    // commitEdit moves typed but uncommitted text into the model first, so the value read next is
    // the one shown.
    try { spinner.commitEdit(); } catch (ParseException eof) {
      message.setText("Enter 1 to 365 whole days."); return;
    }
    int days = (Integer) spinner.getValue();
    long now = System.currentTimeMillis() + offset;
    // The long literal keeps the product out of int range: 365 days is 31,536,000,000 ms.
    long span = days * 86_400_000L;
    // Adding counts from now once the rental has lapsed, so 2 days on an expired estate ends
    // 172,800,000 ms after now. Removing never goes below 1 ms.
    long resulting = add ? Math.max(now, estate.until) + span : Math.max(1, estate.until - span);
    String preview = java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a z")
        .withZone(java.time.ZoneId.of("America/Toronto"))
        .format(java.time.Instant.ofEpochMilli(resulting));
    if (JOptionPane.showConfirmDialog(this,
        (add ? "ADD " : "REMOVE ") + days + " days for " + estate.name + "?\n"
            + "Current expiry: " + estate.expiry + "\nResulting expiry: " + preview
            + (resulting <= now ? "\nThis will expire the rental immediately." : ""),
        "Confirm rental change", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
    // The expiry the preview was computed from is sent along with the day count; nothing here
    // changes rows, which wait for the server's next batch.
    tools.sender.accept("\\owner_estates " + (add ? "add" : "remove") + " "
        + ClientPanel.quotedArgument(estate.id) + " " + days + " " + estate.until);
    message.setText("Waiting for server confirmation…");
  }

  /**
   * Returns false for ops it does not handle, so the caller can route them elsewhere. Estate ops
   * return true even when no panel is installed, which drops them.
   */
  static boolean receive(StaffTools tools, Wire.Frame frame) {
    if (!java.util.Set.of("ESTATE_RESET", "ESTATE_ROW", "ESTATE_END", "ESTATE_MESSAGE")
        .contains(frame.op()))
      return false;
    if (tools == null || !(tools.getClientProperty(KEY) instanceof EstateStaffPanel187 panel))
      return true;
    // Frames from other threads are re-posted to the event thread, so panel state and the table
    // change only there.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> receive(tools, frame));
      return true;
    }
    switch (frame.op()) {
      case "ESTATE_RESET" -> { panel.incoming.clear(); panel.offset = Long.parseLong(frame.at(0)) - System.currentTimeMillis(); }
      case "ESTATE_ROW" -> panel.incoming.add(new Estate(frame.at(0), frame.at(1), frame.at(2),
          frame.at(3), Long.parseLong(frame.at(4)), frame.at(5), Long.parseLong(frame.at(6))));
      case "ESTATE_MESSAGE" -> panel.message.setText(frame.at(0));
      // The selection is remembered before the model is cleared. After the rebuild, the same
      // estate is reselected by id at its new view position.
      case "ESTATE_END" -> {
        Estate selected = panel.selected();
        panel.rows.clear();
        panel.rows.addAll(panel.incoming);
        panel.model.setRowCount(0);
        for (Estate estate : panel.rows)
          panel.model.addRow(new Object[] { estate.name, estate.leader, estate.plan, estate.expiry, "", "" });
        panel.timers();
        if (selected != null)
          for (int row = 0; row < panel.rows.size(); row++)
            if (panel.rows.get(row).id.equals(selected.id)) {
              int viewRow = panel.table.convertRowIndexToView(row);
              panel.table.setRowSelectionInterval(viewRow, viewRow);
            }
      }
    }
    return true;
  }
}
