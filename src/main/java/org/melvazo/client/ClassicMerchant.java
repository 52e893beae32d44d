/*
 * Builds a shop panel from status frames and turns the chosen action into a backslash-prefixed
 * text command passed to the send callback. The constructor fills the action list by whether the
 * viewer owns the shop and whether it is an exchange, then lays out the form. The two refresh
 * methods can be called again later to update the status text and the item list in place. The item
 * list shows names, while the matching IDs sit in a parallel list, so commands carry the ID of the
 * selected row rather than its label.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.melvazo.net.Wire;

/** Classic shop interface with IDs retained behind readable labels. */
final class ClassicMerchant extends JPanel {
    /**
     * The title holds a multi-line HTML summary of the shop, while rates repeats the exchange ask
     * and bid inside the form; refresh(Wire.Frame) rewrites both.
     */
    private final JLabel title = new JLabel();
    private final JLabel rates = new JLabel();
    final JComboBox<String> items = new JComboBox<>();
    /**
     * Parallel lists: keys.get(i) is the ID behind the i-th label in items and names.get(i) is
     * that label, so a combo index maps straight to an ID.
     */
    private List<String> keys = List.of(), names = List.of();

    void refresh(Wire.Frame status, List<Wire.Frame> stock, List<Wire.Frame> ledger) {
        refresh(status);
        Map<String, String> values = new LinkedHashMap<>();
        // Field 0 of each frame is the item ID and field 1 its name; putIfAbsent keeps the first
        // name seen, so a stock entry wins over a ledger entry with the same ID, and the
        // LinkedHashMap keeps arrival order with stock first.
        for (Wire.Frame item : stock) values.putIfAbsent(item.at(0), item.at(1));
        for (Wire.Frame item : ledger) values.putIfAbsent(item.at(0), item.at(1));
        List<String> nextKeys = List.copyOf(values.keySet());
        List<String> nextNames = List.copyOf(values.values());
        // Leaving the combo untouched when nothing changed keeps the user's selection across
        // status updates.
        if (nextKeys.equals(keys) && nextNames.equals(names)) return;
        // The selection is remembered by ID, read from the old keys before they are replaced, so
        // it survives items being added or reordered.
        String selectedKey = items.getSelectedIndex() < 0 ? "" : keys.get(items.getSelectedIndex());
        keys = nextKeys; names = nextNames;
        items.removeAllItems(); names.forEach(items::addItem);
        // If the old ID is gone, indexOf gives -1 and no selection is forced; keys [a, b] with b
        // selected becoming [c, b] reselects index 1.
        int index = keys.indexOf(selectedKey); if (index >= 0) items.setSelectedIndex(index);
    }

    void refresh(Wire.Frame s) {
        // Status fields by position: 0 owner, 1 shop kind, 2 open flag, 3 gold, 4 Titanium, 5 ask,
        // 6 bid, 7 rent per day; only the two text fields pass through esc before going into the
        // HTML label.
        title.setText("<html>" + esc(s.at(0)) + " \u2014 " + esc(s.at(1)) + "<br>Gold: " + s.at(3)
                + " | Titanium: " + s.at(4) + "<br>Rent: " + s.at(7) + " Titanium/day | "
                + (Boolean.parseBoolean(s.at(2)) ? "Open" : "Lease expired")
                + "<br>Exchange ask / bid: " + s.at(5) + " / " + s.at(6) + "</html>");
        rates.setText(s.at(5) + " / " + s.at(6) + " gold per Titanium");
    }

    ClassicMerchant(ClassicSkin skin, Wire.Frame status, List<Wire.Frame> stock, List<Wire.Frame> ledger,
                   String user, java.util.function.Consumer<String> send) {
        super(new BorderLayout(8, 8));
        setBackground(new Color(224, 224, 201)); setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        setPreferredSize(new Dimension(560, 370)); refresh(status); add(title, BorderLayout.NORTH);
        // Ownership compares status field 0 with the user name, and only a shop kind of exactly
        // "exchange" gets the exchange actions.
        final boolean owner = status.at(0).equals(user), exchange = status.at(1).equals("exchange");
        JPanel form = new JPanel(new GridLayout(0, 2, 7, 7)); form.setOpaque(false);
        // Anyone may trade Titanium at an exchange, owners of other shops also manage stock, and
        // every owner gets funding and lease actions; a non-owner of a plain shop gets no actions.
        final JComboBox<String> action = new JComboBox<>(); if (exchange) { action.addItem("Buy Titanium"); action.addItem("Sell Titanium"); }
        if (owner) {
            if (!exchange) for (String a : new String[]{"Stock item", "Remove stock", "Set item price"}) action.addItem(a);
            for (String a : new String[]{"Deposit gold", "Deposit Titanium", "Collect gold", "Collect Titanium",
                    "Renew lease", "Cancel renewal"}) action.addItem(a); if (exchange) action.addItem("Set exchange rates");
        }
        // Fills the item list before items is placed in the form; it also re-runs the single-frame
        // refresh.
        refresh(status, stock, ledger);
        JTextField quantity = new JTextField("1"), price = new JTextField("1");
        JComboBox<String> currency = new JComboBox<>(new String[]{"GOLD"});
        form.add(new JLabel("Action")); form.add(action); form.add(new JLabel("Item")); form.add(items);
        form.add(new JLabel("Quantity / amount / exchange ask")); form.add(quantity);
        form.add(new JLabel("Gold price / exchange bid")); form.add(price);
        form.add(new JLabel("Item sales: gold only")); form.add(currency);
        form.add(new JLabel("Exchange ask / bid")); form.add(rates); add(form);
        // With no actions the button stays disabled, so the default branch below is reached only
        // by a label the switch doesn't list.
        JButton apply = new JButton("Apply"); apply.setEnabled(action.getItemCount() > 0); apply.addActionListener(e -> {
            // The key is the ID behind the selected label, or empty when nothing is selected; both
            // fields are sent as typed after stripping, with no numeric check, and for exchange
            // rates quantity carries the ask and price the bid.
            String a = String.valueOf(action.getSelectedItem()); String key = items.getSelectedIndex() < 0 ? "" : keys.get(items.getSelectedIndex());
            String amount = quantity.getText().strip(), number = price.getText().strip();
            String command = switch (a) {
                case "Buy Titanium" -> "exchange_buy " + amount;
                case "Sell Titanium" -> "exchange_sell " + amount;
                case "Stock item" -> "shop_stock " + ClientPanel.quotedArgument(key) + " " + amount + " " + number + " " + currency.getSelectedItem();
                case "Remove stock" -> "shop_remove " + ClientPanel.quotedArgument(key) + " " + amount;
                case "Set item price" -> "shop_price " + ClientPanel.quotedArgument(key) + " " + number;
                case "Deposit gold" -> "shop_fund GOLD " + amount; case "Deposit Titanium" -> "shop_fund TITANIUM " + amount;
                case "Collect gold" -> "shop_collect GOLD " + amount; case "Collect Titanium" -> "shop_collect TITANIUM " + amount;
                case "Renew lease" -> "shop_renew"; case "Cancel renewal" -> "shop_cancel";
                case "Set exchange rates" -> "exchange_rate " + amount + " " + number;
                default -> "shop_status";
            };
            // Every command gets a leading backslash, e.g. Deposit gold with 50 sends \shop_fund
            // GOLD 50.
            send.accept("\\" + command);
        }); add(apply, BorderLayout.SOUTH);
    }
    /**
     * Replaces the four HTML-special characters with entities; the ampersand goes first so the
     * entities made by later replacements are not escaped again.
     */
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
