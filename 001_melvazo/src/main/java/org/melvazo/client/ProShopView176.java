/*
 * Swing panel for the Titanium Pro Shop, fed by server frames through frame() and sending commands
 * through the send consumer. A PRO_BEGIN frame resets wallet and counters, PRO_OFFER frames
 * collect offers in incoming, and PRO_END copies them into catalogue, rebuilds the filtered list
 * and updates the sale line. filter() rebuilds the list model and keeps the selection, which
 * drives select() for the details and art. request() asks the user to confirm, tags the command
 * with a random token and blocks further requests until a PRO_BEGIN echoes that token.
 * refreshButtons() then enables only the actions that the state allows.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;

final class ProShopView176 extends JPanel {
    record Offer(String id, String name, String category, String price, String art,
            String description, boolean owned, int carried) {
        /**
         * The default JList renderer shows this text, so each row reads as name, price and a tick
         * when owned.
         */
        @Override public String toString() {
            return name + " — " + price + " Titanium" + (owned ? "  ✓" : "");
        }
    }

    /** Pro-purchase confirmation prompt; replaceable. */
    java.util.function.Predicate<String> confirmation = text -> JOptionPane.showConfirmDialog(this,
            text, "Confirm Pro Shop purchase", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

    /**
     * Stays null until classic() runs; close() only forwards to it.
     */
    ProShopShelf176 shelf;
    /**
     * Raw text of PRO_BEGIN fields 0 and 2; it reads "0" until the first frame arrives.
     */
    String paidBalance = "0";
    String creditBalance = "0";

    /**
     * Discards everything the constructor laid out and shows the shelf instead, so the panel takes
     * the shelf's preferred size; the fields and buttons still exist but are no longer displayed.
     */
    void classic(ClassicSkin skin, java.util.function.Supplier<Wire.Frame> snapshot,
            java.util.function.Supplier<java.util.List<Wire.Frame>> profile) {
        removeAll();
        setBorder(null);
        shelf = new ProShopShelf176(this, skin, snapshot, profile);
        add(shelf, BorderLayout.CENTER);
        setPreferredSize(shelf.getPreferredSize());
    }

    void close() {
        if (shelf != null) shelf.close();
    }

    final JLabel wallet = new JLabel();
    final JLabel sale = new JLabel();
    final JLabel art = new JLabel();
    final JLabel notice = new JLabel("Choose a product to view its full description.");
    final javax.swing.JComboBox<String> categories = new javax.swing.JComboBox<>(new String[]
            {"All products", "Familiars", "Mounts", "Supplies", "Appearance", "Clan"});
    final javax.swing.JComboBox<String> currency = new javax.swing.JComboBox<>(new String[]
            {"Purchased Titanium", "Pro Credits"});
    final DefaultListModel<Offer> model = new DefaultListModel<>();
    final JList<Offer> offers = new JList<>(model);
    final java.util.List<Offer> incoming = new java.util.ArrayList<>();
    final java.util.List<Offer> catalogue = new java.util.ArrayList<>();
    final JTextArea description = new JTextArea();
    final JTextArea odds = new JTextArea();
    final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
    final JButton buy;
    final JButton buyOne;
    final JButton buyTen;
    final JButton claim;
    final JButton openOne;
    final JButton openTen;
    /**
     * Token of the request in flight; empty means idle, and every action button checks this.
     */
    String pending = "";
    /**
     * Full text of the last request, resent unchanged by Refresh / retry.
     */
    String command = "";
    /**
     * Id of the last offer shown, kept so filter() can restore it after the list is rebuilt.
     */
    String selected = "";
    /**
     * here, pets, mounts, chests and until all come from PRO_BEGIN; until is compared with
     * System.currentTimeMillis(), so it holds epoch milliseconds.
     */
    boolean here;
    int pets;
    int mounts;
    int chests;
    long until;
    final java.util.function.Consumer<String> send;

    ProShopView176(java.util.function.Consumer<String> send) {
        super(new BorderLayout(12, 12));
        this.send = send;
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        JPanel head = new JPanel(new GridLayout(0, 1, 4, 4));
        head.add(new JLabel("TITANIUM PRO SHOP · CROWNFALL"));
        wallet.setFont(new Font("Segoe UI", Font.BOLD, 17));
        head.add(wallet);
        head.add(sale);
        add(head, BorderLayout.NORTH);

        JPanel left = new JPanel(new BorderLayout(8, 8));
        left.add(categories, BorderLayout.NORTH);
        offers.setFont(new Font("Segoe UI", Font.PLAIN, 17));
        offers.setFixedCellHeight(42);
        offers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        left.add(new JScrollPane(offers), BorderLayout.CENTER);
        JPanel right = new JPanel(new BorderLayout(8, 8));
        right.add(art, BorderLayout.NORTH);
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setFont(new Font("Segoe UI", Font.PLAIN, 18));
        description.setMargin(new Insets(10, 10, 10, 10));
        right.add(new JScrollPane(description), BorderLayout.CENTER);
        JPanel purchase = new JPanel(new GridLayout(0, 2, 8, 8));
        purchase.add(currency);
        purchase.add(quantity);
        // The prompt total is price times quantity, for example price "250" and quantity 3 gives
        // 750; combo index 0 sends "paid" and anything else sends "credits".
        buy = button("Buy selected item", () -> {
            Offer offer = offers.getSelectedValue();
            if (offer != null) {
                request("buy " + offer.id() + " " + quantity.getValue() + " "
                        + (currency.getSelectedIndex() == 0 ? "paid" : "credits"),
                        "Buy " + quantity.getValue() + " x " + offer.name() + " for "
                                + (Integer.parseInt(offer.price()) * ((Integer) quantity.getValue())) + " "
                                + currency.getSelectedItem() + "?");
            }
        });
        purchase.add(buy);
        claim = button("Use selection certificate", () -> {
            Offer offer = offers.getSelectedValue();
            if (offer != null) {
                // Any category other than Familiars is sent as "mount"; refreshButtons only
                // enables this button for Familiars or Mounts.
                String kind = offer.category().equals("Familiars") ? "pet" : "mount";
                request("claim " + kind + " " + offer.id(),
                        "Use a selection certificate for " + offer.name() + "?");
            }
        });
        purchase.add(claim);
        right.add(purchase, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setDividerLocation(430);
        split.setResizeWeight(.43);
        add(split, BorderLayout.CENTER);

        JPanel lower = new JPanel(new BorderLayout(8, 8));
        JPanel chestRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Chest purchases always send "paid", whatever the currency combo shows.
        buyOne = button("1 chest · 100 Titanium", () -> request("buy chest 1 paid",
                "Buy one Pro Chest for 100 Purchased Titanium?"));
        buyTen = button("10 chests · 800 Titanium", () -> request("buy chest 10 paid",
                "Buy ten Pro Chests for 800 Purchased Titanium?"));
        openOne = button("Open 1", () -> request("open 1", "Open one owned Pro Chest?"));
        openTen = button("Open 10", () -> request("open 10", "Open ten owned Pro Chests?"));
        chestRow.add(buyOne);
        chestRow.add(buyTen);
        chestRow.add(openOne);
        chestRow.add(openTen);
        chestRow.add(button("Contents & odds", () -> {
            JScrollPane oddsPane = new JScrollPane(odds);
            oddsPane.setPreferredSize(new Dimension(650, 330));
            JOptionPane.showMessageDialog(this,
                    oddsPane, "Pro Chest contents and odds", JOptionPane.INFORMATION_MESSAGE);
        }));
        // While a request is pending this resends the same command with its original token, so a
        // late PRO_BEGIN can still match pending; when idle it sends a plain "pro".
        chestRow.add(button("Refresh / retry", () -> send.accept(pending.isEmpty() ? "pro" : command)));
        lower.add(chestRow, BorderLayout.NORTH);
        notice.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        lower.add(notice, BorderLayout.SOUTH);
        add(lower, BorderLayout.SOUTH);

        odds.setFont(new Font("Segoe UI", Font.PLAIN, 17));
        odds.setEditable(false);
        odds.setLineWrap(true);
        odds.setWrapStyleWord(true);
        categories.addActionListener(e -> filter());
        // Adjusting events are skipped so select() runs once per settled selection.
        offers.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) select(); });
        setPreferredSize(new Dimension(1100, 690));
    }

    JButton button(String label, Runnable action) {
        JButton button = new JButton(label);
        button.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        button.setMargin(new Insets(8, 10, 8, 10));
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Does nothing while another request is pending or when the user declines. The token is a
     * random UUID without dashes, added as the last word, and it is set before refreshButtons so
     * every action button is disabled before the command goes out.
     */
    void request(String action, String text) {
        if (!pending.isEmpty()) return;
        if (!confirmation.test(text)) return;
        pending = UUID.randomUUID().toString().replace("-", "");
        command = "pro " + action + " " + pending;
        notice.setText("Processing… Use Refresh / retry if confirmation is delayed.");
        refreshButtons();
        send.accept(command);
    }

    /**
     * Frames are expected in the order PRO_BEGIN, PRO_OFFER..., PRO_ODDS, PRO_END; unknown ops are
     * ignored.
     */
    void frame(Wire.Frame frame) {
        switch (frame.op()) {
            case "PRO_BEGIN" -> {
                paidBalance = frame.at(0);
                creditBalance = frame.at(2);
                // Cleared here so a new catalogue never adds to the offers of the previous one.
                incoming.clear();
                wallet.setText("Purchased Titanium: " + frame.at(0)
                        + "    Earned Titanium: " + frame.at(1)
                        + "    Pro Credits: " + frame.at(2));
                until = Long.parseLong(frame.at(3));
                here = Boolean.parseBoolean(frame.at(4));
                chests = Integer.parseInt(frame.at(5));
                pets = Integer.parseInt(frame.at(6));
                mounts = Integer.parseInt(frame.at(7));
                // Only the frame that echoes the current token ends the request; a frame with
                // another token or an empty one leaves the buttons locked.
                if (frame.at(8).equals(pending) && !pending.isEmpty()) {
                    pending = "";
                    command = "";
                }
                // An empty message leaves the previous notice on screen.
                if (!frame.at(9).isEmpty()) notice.setText(frame.at(9));
            }
            case "PRO_OFFER" -> incoming.add(new Offer(frame.at(0), frame.at(1), frame.at(2),
                    frame.at(3), frame.at(4), frame.at(5), Boolean.parseBoolean(frame.at(6)),
                    Integer.parseInt(frame.at(7))));
            case "PRO_ODDS" -> odds.setText(frame.at(0));
            case "PRO_END" -> {
                // The catalogue is swapped only when the stream is complete, so filter() never
                // shows a half-received list.
                catalogue.clear();
                catalogue.addAll(incoming);
                filter();
                // Sale status is judged at PRO_END time and is not re-evaluated as the clock
                // passes until the next refresh.
                sale.setText((until > System.currentTimeMillis() ? "Chest sale open" : "Chest sales closed")
                        + " · Owned chests: " + chests
                        + " · Familiar certificates: " + pets
                        + " · Mount certificates: " + mounts
                        + (here ? "" : " · Visit Crownfall tile 1996 to buy."));
                refreshButtons();
            }
            default -> { }
        }
    }

    void filter() {
        // Uses the live selection if there is one, otherwise the last id shown, for example after
        // the list was emptied by a category with no offers.
        String remembered = offers.getSelectedValue() == null ? selected : offers.getSelectedValue().id();
        model.clear();
        for (Offer offer : catalogue) {
            if (categories.getSelectedIndex() == 0 || offer.category().equals(categories.getSelectedItem())) {
                model.addElement(offer);
            }
        }
        // Falls back to the first row when the remembered id is absent; if an id appears twice,
        // the last matching row wins.
        int select = 0;
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).id().equals(remembered)) select = i;
        }
        // Setting the index fires the selection listener, so select() refreshes the details;
        // clearing the model above passes null, which select() ignores.
        if (!model.isEmpty()) offers.setSelectedIndex(select);
    }

    void select() {
        Offer offer = offers.getSelectedValue();
        if (offer == null) return;
        selected = offer.id();
        description.setText(offer.name() + "\n\n" + offer.price() + " Purchased Titanium\n\n"
                + offer.description() + "\n\n" + (offer.owned() ? "Owned"
                : "Activation items in inventory: " + offer.carried()));
        description.setCaretPosition(0);
        art.setIcon(null);
        // Art comes from the first registered store while holding the AssetStore101 class lock.
        // When a pending image finishes loading, the callback re-runs select() on the event
        // thread, but only if the same offer is still chosen, so a late image never replaces newer
        // art.
        synchronized (AssetStore101.class) {
            if (!AssetStore101.STORES.isEmpty()) {
                java.awt.image.BufferedImage image = AssetStore101.STORES.values().iterator().next().image(
                        "assets/classic/" + offer.art(), () -> javax.swing.SwingUtilities.invokeLater(
                                () -> { if (selected.equals(offer.id())) select(); }));
                if (image != null) art.setIcon(new javax.swing.ImageIcon(
                        image.getScaledInstance(170, 170, java.awt.Image.SCALE_SMOOTH)));
            }
        }
        refreshButtons();
    }

    /**
     * Buy needs idle, being on the shop tile and an unowned selection. Claim needs a certificate
     * of the matching kind. Chest purchases need an open sale window, and Open 10 needs at least
     * ten owned chests.
     */
    void refreshButtons() {
        boolean idle = pending.isEmpty();
        Offer selection = offers.getSelectedValue();
        buy.setEnabled(idle && here && selection != null && !selection.owned());
        claim.setEnabled(idle && selection != null && !selection.owned()
                && (selection.category().equals("Familiars") && pets > 0
                || selection.category().equals("Mounts") && mounts > 0));
        buyOne.setEnabled(idle && here && until > System.currentTimeMillis());
        buyTen.setEnabled(buyOne.isEnabled());
        openOne.setEnabled(idle && chests > 0);
        openTen.setEnabled(idle && chests >= 10);
    }
}
