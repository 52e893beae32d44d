/*
 * Wraps a ClassicServices shop panel to sell Pro catalogue offers and chests. It feeds the panel a
 * synthetic room, player and offer list built from ProShopView176 state, and reroutes its purchase
 * commands to owner.request for confirmation. A 500 ms Swing timer rebuilds that state, so
 * balances, the currency choice and the chest time window stay current. Reflection reaches the
 * private ClassicServices members status, pending, queue, timer, selectedShelf and offers(). If
 * any of them is absent, an IllegalStateException is thrown.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.melvazo.net.Wire;

final class ProShopShelf176 extends JPanel implements AutoCloseable {
    final ProShopView176 owner; final ClassicServices shop; final Supplier<Wire.Frame> self; final Supplier<List<Wire.Frame>> bag;
    final JLabel balance = new JLabel(); final Timer timer;
    ProShopShelf176(ProShopView176 owner, ClassicSkin skin, Supplier<Wire.Frame> self, Supplier<List<Wire.Frame>> bag) {
        super(new BorderLayout()); this.owner = owner; this.self = self; this.bag = bag;
        // Passing this::command makes the embedded shop's buy actions arrive in command instead of
        // its own handling.
        shop = new ClassicServices(skin, state(), this::command); add(shop); setPreferredSize(new Dimension(852, 548));
        // Only direct children whose text matches exactly are hidden, so sell controls are never
        // offered here.
        for (Component component : shop.getComponents()) if (component instanceof JButton b && Set.of("SELL", "SELL STACK", "SELL ALL", "CANCEL REMAINING").contains(b.getText())) b.setVisible(false);
        // The shop's own status label is hidden, and owner.notice carries messages instead.
        try { Field statusField = ClassicServices.class.getDeclaredField("status"); statusField.setAccessible(true); ((JLabel)statusField.get(shop)).setVisible(false); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
        // setComponentZOrder(balance, 0) puts the balance label in front of the shop's other
        // children.
        balance.setBounds(10, 484, 415, 24); balance.setOpaque(true); balance.setBackground(shop.getBackground()); balance.setFont(new Font("Arial", Font.PLAIN, 12)); shop.add(balance); shop.setComponentZOrder(balance, 0);
        addButton("Contents & odds", 512, 448, 130, () -> JOptionPane.showMessageDialog(this, new JScrollPane(owner.odds), "Pro Chest contents and odds", JOptionPane.INFORMATION_MESSAGE));
        addButton("Open owned chest", 650, 448, 188, () -> owner.request("open 1", "Open one owned Pro Chest?"));
        owner.currency.setBounds(434, 484, 180, 24); shop.add(owner.currency); addButton("Use certificate", 650, 484, 188, this::certificate);
        // Retry resends owner.command while a request is pending, and otherwise sends "pro".
        balance.setToolTipText("Only Titanium from eligible new purchases is accepted. Pro Credits can buy eligible listed products, not chests."); owner.notice.setBounds(12, 512, 725, 20); owner.notice.setFont(new Font("Arial", Font.PLAIN, 12)); shop.add(owner.notice); addButton("Retry", 750, 512, 88, () -> owner.send.accept(owner.pending.isEmpty() ? "pro" : owner.command));
        // Calling refresh here fills the shop immediately instead of after the first 500 ms tick.
        timer = new Timer(500, event -> refresh()); timer.start(); refresh();
    }
    void addButton(String label, int x, int y, int width, Runnable action) { JButton button = new JButton(label); button.setBounds(x, y, width, 24); button.addActionListener(event -> action.run()); shop.add(button); }
    ClassicServices.State state() {
        List<Wire.Frame> offers = new ArrayList<>();
        // Owned offers get " Already owned." appended to their description and pass !owned into
        // the boolean field.
        for (ProShopView176.Offer offer : owner.catalogue) offers.add(Wire.of("OFFER", offer.id(), offer.name(), offer.price(), 0, "OTHER", offer.art(), "PLATINUM", offer.description() + (offer.owned() ? " Already owned." : ""), !offer.owned(), 0));
        // The two chest offers are listed only while owner.until, in epoch milliseconds, is still
        // in the future.
        if (owner.until > System.currentTimeMillis()) {
            offers.add(Wire.of("OFFER", "chest", "Titanium Pro Chest", 100, 0, "OTHER", "item-pro176-chest.png", "PLATINUM", "One random reward. Contents and odds available before purchase.", true, 0));
            offers.add(Wire.of("OFFER", "chest_bundle", "Ten Titanium Pro Chests", 800, 0, "OTHER", "item-pro176-chest.png", "PLATINUM", "Ten chests for 800 Purchased Titanium.", true, 0));
        }
        // The player frame is padded with "0" up to 16 fields so that index 15 exists. Index 15 is
        // then replaced with the paid balance when currency index 0 is selected, and with the
        // credit balance otherwise.
        Wire.Frame self = this.self.get(); List<String> fields = new ArrayList<>(self.fields()); while (fields.size() < 16) fields.add("0"); fields.set(15, owner.currency.getSelectedIndex() == 0 ? owner.paidBalance : owner.creditBalance); self = new Wire.Frame(self.op(), fields);
        return new ClassicServices.State(Wire.of("ROOM", 1996, "Titanium Pro Shop", "SHOP", 0, 0, 39), self, bag.get(), offers, List.of());
    }
    void refresh() { shop.refresh(state()); balance.setText("Purchased Titanium: " + owner.paidBalance + "   |   Pro Credits: " + owner.creditBalance); balance.setBackground(shop.getBackground()); shop.repaint(); }
    void command(String kind, String value) {
        // The shop's own pending entry, queue and timer are cleared on every command, so only the
        // confirmation path below can act.
        clearOrdinaryQueue();
        // Only BUY and BUY_STACK are handled, and only while no owner request is pending. Every
        // other kind is dropped.
        if (Set.of("BUY", "BUY_STACK").contains(kind) && owner.pending.isEmpty()) {
            // The value is "id" or "id\tamount". For example, "chest\t10" gives id chest and
            // amount 10.
            String[] values = value.split("\\t"); String id = values[0]; int amount = values.length > 1 ? Integer.parseInt(values[1]) : 1;
            // The bundle is rewritten as ten single chests, so the pricing below charges 800.
            if (id.equals("chest_bundle")) { if (amount != 1) { owner.notice.setText("Choose one ten-chest bundle per purchase."); return; } id = "chest"; amount = 10; }
            int total; String name;
            // Chests need paid currency and an amount of exactly 1 (100) or 10 (800). Other offers
            // need 1 to 100 items, with price × amount computed by multiplyExact, which throws on
            // overflow. For example, price 25 × 4 gives 100.
            if (id.equals("chest")) { if (owner.currency.getSelectedIndex() != 0) { owner.notice.setText("Pro Chests require Purchased Titanium."); return; } if (amount != 1 && amount != 10) { owner.notice.setText("Choose one chest or a ten-chest bundle."); return; } total = amount == 10 ? 800 : 100; name = "Titanium Pro Chest"; }
            else { String wanted = id; ProShopView176.Offer offer = owner.catalogue.stream().filter(candidate -> candidate.id().equals(wanted)).findFirst().orElse(null); if (offer == null) return; if (amount < 1 || amount > 100) { owner.notice.setText("Choose between 1 and 100 items."); return; } total = Math.multiplyExact(Integer.parseInt(offer.price()), amount); name = offer.name(); }
            // For example, this sends "buy chest 10 paid" after a prompt like "Buy 10 x Titanium
            // Pro Chest for 800 …?".
            String currency = owner.currency.getSelectedIndex() == 0 ? "paid" : "credits"; owner.request("buy " + id + " " + amount + " " + currency, "Buy " + amount + " x " + name + " for " + total + " " + owner.currency.getSelectedItem() + "?"); return;
        }
    }
    void clearOrdinaryQueue() { try { var pending = ClassicServices.class.getDeclaredField("pending"); pending.setAccessible(true); pending.set(shop, null); var queue = ClassicServices.class.getDeclaredField("queue"); queue.setAccessible(true); ((Queue<?>)queue.get(shop)).clear(); var timer = ClassicServices.class.getDeclaredField("timer"); timer.setAccessible(true); ((Timer)timer.get(shop)).stop(); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); } }
    /**
     * The selected shelf index is mapped to an offer id through the shop's private offers() list.
     * An out-of-range index returns silently. Only Familiars or Mounts offers lead to a "claim pet
     * <id>" or "claim mount <id>" request.
     */
    void certificate() { try { var field = ClassicServices.class.getDeclaredField("selectedShelf"); field.setAccessible(true); int index = field.getInt(shop); var method = ClassicServices.class.getDeclaredMethod("offers"); method.setAccessible(true); List<Wire.Frame> offers = (List<Wire.Frame>)method.invoke(shop); if (index < 0 || index >= offers.size()) return; String id = offers.get(index).at(0); ProShopView176.Offer offer = owner.catalogue.stream().filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null); if (offer != null && Set.of("Familiars", "Mounts").contains(offer.category())) owner.request("claim " + (offer.category().equals("Familiars") ? "pet" : "mount") + " " + id, "Use a selection certificate for " + offer.name() + "?"); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); } }
    /**
     * The refresh timer is stopped first so that no tick rebuilds state for a shop that is
     * closing.
     */
    @Override public void close() { timer.stop(); shop.close(); }
}
