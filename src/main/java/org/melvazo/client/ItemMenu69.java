/*
 * Provides an operator panel for searching the item catalogue by category and text, paging through
 * the results, and granting a chosen quantity of the selected item to a named character. Each
 * search control resets the page to 0 and calls request(), which sends an "\owner_items" command
 * through the send consumer. Results arrive separately through accept(): a begin frame clears the
 * table and sets the page from the reply, and each item frame after it appends one row. A grant
 * needs a selected row, a non-blank recipient, a quantity that parses and a confirmation before
 * the "\owner_item_give" command is sent.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class ItemMenu69 extends JPanel {

    final Consumer<String> send;
    final JTextField search = new JTextField(), player = new JTextField();
    final JComboBox<String> category = new JComboBox<>(new String[] {"All", "Equipment", "Consumables", "Materials", "Essences", "Blueprints", "Scrolls", "Quest"});
    /**
     * Cells are read-only, so a double-click selects a row instead of editing it, and the table
     * only shows what the replies supplied.
     */
    final DefaultTableModel model = new DefaultTableModel(new String[] {"Item ID", "Name", "Type"}, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
    final JTable table = new JTable(model);
    final JLabel status = new JLabel();
    /**
     * The quantity is limited to whole numbers from 1 to 1,000,000.
     */
    final JSpinner count = new JSpinner(new SpinnerNumberModel(1, 1, 1000000, 1));
    /**
     * The page is zero-based and is overwritten by each begin frame, so Previous and Next step
     * from the page the reply reported.
     */
    int page;

    ItemMenu69(Consumer<String> send) {
        super(new BorderLayout(8, 8)); this.send = send;
        JPanel top = new JPanel(new BorderLayout(8, 8));
        top.add(category, BorderLayout.WEST); top.add(search);
        var query = new JButton("Search items / ID"); top.add(query, BorderLayout.EAST); add(top, BorderLayout.NORTH);
        table.setRowHeight(26); table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); add(new JScrollPane(table));
        var bottom = new JPanel(new GridLayout(0, 2, 8, 8));
        var prev = new JButton("Previous page"); var next = new JButton("Next page"); var give = new JButton("Give selected item");
        bottom.add(prev); bottom.add(next); bottom.add(new JLabel("Recipient character name")); bottom.add(player);
        bottom.add(new JLabel("Quantity to add")); bottom.add(count); bottom.add(status); bottom.add(give); add(bottom, BorderLayout.SOUTH);
        query.addActionListener(event -> { page = 0; request(); });
        search.addActionListener(event -> { page = 0; request(); });
        category.addActionListener(event -> { page = 0; request(); });
        // Previous stops at page 0; Next has no upper bound here, so the reply decides which page
        // is shown.
        prev.addActionListener(event -> { page = Math.max(0, page - 1); request(); });
        next.addActionListener(event -> { page++; request(); });
        give.addActionListener(event -> {
            // The grant silently does nothing until a row is selected and a recipient is typed.
            int row = table.getSelectedRow(); if (row < 0 || player.getText().isBlank()) return;
            // commitEdit moves any typed spinner text into the model; if that text does not parse,
            // the grant is abandoned instead of sending the previous value.
            try { count.commitEdit(); } catch (ParseException ignored) { return; }
            // No row sorter is installed, so the selected view row is also the model row, and
            // column 0 holds the item ID that is sent.
            String item = model.getValueAt(row, 0).toString();
            if (JOptionPane.showConfirmDialog(this, "Give " + count.getValue() + " × " + model.getValueAt(row, 1) + " to " + player.getText() + "?", "Confirm item grant", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                send.accept("\\owner_item_give " + ClientPanel.quotedArgument(player.getText().strip()) + " " + ClientPanel.quotedArgument(item) + " " + count.getValue());
        });
        setPreferredSize(new Dimension(880, 620));
    }
    void request() { send.accept("\\owner_items " + ClientPanel.quotedArgument(category.getSelectedItem().toString()) + " " + ClientPanel.quotedArgument(search.getText().strip()) + " " + page); }
    void accept(Wire.Frame frame) {
        // The page is shown one-based, so a begin frame with "2" displays "Page 3"; a non-numeric
        // first argument makes parseInt throw before the table is cleared.
        if (frame.op().equals("OWNER_ITEMS_BEGIN")) { page = Integer.parseInt(frame.at(0)); model.setRowCount(0); status.setText("Page " + (page + 1) + " · " + frame.at(1) + " items"); }
        else if (frame.op().equals("OWNER_ITEM")) model.addRow(new Object[] {frame.at(0), frame.at(1), frame.at(2)});
    }
}
