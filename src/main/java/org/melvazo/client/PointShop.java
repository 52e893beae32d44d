/*
 * Builds a two-tab reward shop, one tab per currency, each holding a searchable read-only table, a
 * details label and a redeem button. Each model keeps seven columns but shows only icon, reward,
 * cost and ownership; the key, artwork and details columns feed the icon renderer, the details
 * label and the redeem command. refresh rebuilds both models from a batch of server frames and
 * reapplies each table's earlier selection. Redeeming passes a command string to the send consumer
 * once the user confirms.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.melvazo.net.Wire;

/** Rewards bought with Quest Points or Tournament Points. */
final class PointShop extends JPanel {
  final JLabel balance = new JLabel("Saved Quest Points and earned Tournament Points.");
  final JTabbedPane tabs = new JTabbedPane();
  /**
   * Index 0 holds the Quest Points model and table, and index 1 the Tournament Points ones,
   * following the tab order of the constructor loop; refresh depends on that order.
   */
  final List<DefaultTableModel> models = new ArrayList<>();
  final List<JTable> tables = new ArrayList<>();
  final ClassicSkin skin;
  final Consumer<String> send;

  PointShop(ClassicSkin s, Consumer<String> send) {
    super(new BorderLayout(10, 10)); this.skin = s; this.send = send;
    setOpaque(false); setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
    setPreferredSize(new Dimension(800, 520));
    JPanel head = new JPanel(new GridLayout(0, 1, 0, 5)); head.setOpaque(false);
    head.add(balance);
    head.add(new JLabel("Saved Quest Points remain spendable. Tournament Points: participation, kills and wins."));
    head.add(new JLabel("Unspent points carry over. All rewards are personal and non-tradable."));
    add(head, BorderLayout.NORTH); add(tabs);
    for (String currency : List.of("Quest Points", "Tournament Points")) {
      DefaultTableModel m = new DefaultTableModel(new String[] {"", "Reward", "Cost",
        "Ownership", "Key", "Artwork", "Details"}, 0) {
          @Override public boolean isCellEditable(int row, int column) { return false; } };
      models.add(m); JTable t = new JTable(m); tables.add(t);
      t.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
      t.getTableHeader().setFont(new Font(Font.DIALOG, Font.BOLD, 13));
      t.setRowHeight(62); t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      t.setAutoCreateRowSorter(true); t.getColumnModel().getColumn(0).setMaxWidth(60);
      t.getColumnModel().getColumn(2).setMaxWidth(65);
      // Column 0 holds only an empty placeholder. The renderer converts the view row to a model
      // row, because sorting and filtering reorder rows, then reads the artwork name from model
      // column 5. It scales that image to 52×52 to fit the 62-pixel row, and shows nothing when
      // skin.image returns null.
      t.getColumnModel().getColumn(0).setCellRenderer((table, value, selected, focused, row, col) -> {
        JLabel icon = new JLabel();
        BufferedImage image = skin.image(m.getValueAt(table.convertRowIndexToModel(row), 5).toString());
        if (image != null) icon.setIcon(new ImageIcon(image.getScaledInstance(52, 52, java.awt.Image.SCALE_SMOOTH)));
        return icon; });
      // Key, Artwork and Details stay in the model but are not shown as columns
      for (int hidden = 6; hidden >= 4; hidden--)
        t.removeColumn(t.getColumnModel().getColumn(hidden));
      JPanel panel = new JPanel(new BorderLayout(8, 8)); panel.setOpaque(false);
      JTextField filter = new JTextField(); filter.setToolTipText("Search rewards by name");
      @SuppressWarnings("unchecked") TableRowSorter<DefaultTableModel> sorter =
          (TableRowSorter<DefaultTableModel>) t.getRowSorter();
      // Each text change filters on model column 1, the reward name, ignoring case. Pattern.quote
      // makes the typed text literal, so "(rare)" matches real parentheses, and an empty field
      // matches every row.
      filter.getDocument().addDocumentListener(new DocumentListener() {
        void run() { sorter.setRowFilter(RowFilter.regexFilter("(?i)" +
            Pattern.quote(filter.getText()), 1)); }
        @Override public void insertUpdate(DocumentEvent e) { run(); }
        @Override public void removeUpdate(DocumentEvent e) { run(); }
        @Override public void changedUpdate(DocumentEvent e) { run(); } });
      JPanel row = new JPanel(new BorderLayout(8, 0)); row.setOpaque(false);
      row.add(new JLabel("Search rewards"), BorderLayout.WEST); row.add(filter);
      panel.add(row, BorderLayout.NORTH);
      JScrollPane c = new JScrollPane(t); c.setColumnHeaderView(t.getTableHeader());
      c.getVerticalScrollBar().setUnitIncrement(28); panel.add(c);
      JLabel detail = new JLabel("Select a reward to see its effect and ownership rules.");
      detail.setPreferredSize(new Dimension(700, 70));
      JButton buy = new JButton("Redeem with " + currency);
      buy.putClientProperty("titan.primary", true);
      // With no selection, such as after refresh clears the rows, the label keeps its last text.
      // Otherwise it shows reward, details and ownership, each escaped because the label renders
      // HTML.
      t.getSelectionModel().addListSelectionListener(e -> { int row2 = t.getSelectedRow();
        if (row2 < 0) return; int modelRow = t.convertRowIndexToModel(row2);
        detail.setText("<html>" + escape(m.getValueAt(modelRow, 1).toString()) +
            "<br>" + escape(m.getValueAt(modelRow, 6).toString()) + "<br>" +
            escape(m.getValueAt(modelRow, 3).toString()) + "</html>"); });
      // Does nothing without a selection. The prompt shows the cost from column 2. Only OK sends a
      // command, built from the column 4 key quoted by ClientPanel.quotedArgument: the Quest
      // Points tab sends \quest_reward and the other tab sends \tournament_buy.
      buy.addActionListener(e -> { int r = t.getSelectedRow(); if (r < 0) return;
        int modelRow = t.convertRowIndexToModel(r);
        String name = m.getValueAt(modelRow, 1).toString();
        String key = m.getValueAt(modelRow, 4).toString();
        if (JOptionPane.showConfirmDialog(this, "Redeem " + m.getValueAt(modelRow, 2) +
              " " + currency + " for " + name + "?", "Confirm reward",
              JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
          send.accept((currency.equals("Quest Points") ? "\\quest_reward " :
            "\\tournament_buy ") + ClientPanel.quotedArgument(key)); });
      JPanel foot = new JPanel(new BorderLayout(8, 8)); foot.setOpaque(false);
      foot.add(detail); foot.add(buy, BorderLayout.SOUTH);
      panel.add(foot, BorderLayout.SOUTH); tabs.addTab(currency, panel); }
  }
  /**
   * Replaces & first so the ampersands added for &lt; and &gt; are not escaped a second time; for
   * example a<b&c becomes a&lt;b&amp;c.
   */
  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  void refresh(List<Wire.Frame> frames) {
    // A batch with no POINT_BALANCE frame is ignored entirely, leaving both tables and the balance
    // label as they were.
    if (frames.stream().noneMatch(frame -> frame.op().equals("POINT_BALANCE"))) return;
    // For each table, the value ClassicTournaments.selected returns for the key column (model
    // column 4) is kept before clearing. It is passed back to restore after the rows are rebuilt,
    // keyed on the reward key instead of row position.
    List<Object> selectedKeys = new ArrayList<>();
    for (int i = 0; i < 2; i++) {
      selectedKeys.add(ClassicTournaments.selected(tables.get(i), models.get(i), 4));
      models.get(i).setRowCount(0); }
    for (Wire.Frame frame : frames) {
      // POINT_REWARD fields 0 to 6 are currency, key, name, cost, artwork, details and ownership.
      // Only a currency of exactly Quest Points goes to model 0; any other value goes to model 1.
      // The cost is parsed into an Integer.
      if (frame.op().equals("POINT_BALANCE"))
        balance.setText("Quest Points: " + frame.at(0) + "     |     Tournament Points: " + frame.at(1));
      else if (frame.op().equals("POINT_REWARD"))
        models.get(frame.at(0).equals("Quest Points") ? 0 : 1)
          .addRow(new Object[] {"", frame.at(2), Integer.valueOf(Integer.parseInt(frame.at(3))),
              frame.at(6), frame.at(1), frame.at(4), frame.at(5)}); }
    for (int i = 0; i < 2; i++)
      ClassicTournaments.restore(tables.get(i), models.get(i), 4, selectedKeys.get(i));
  }
}
