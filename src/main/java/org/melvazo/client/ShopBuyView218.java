/*
 * Gathers a shop's buy-order frames for each client and shows them in a scrolling dialog, with
 * editing controls for the shop's owner. receive drives the state: SHOP_BUY_BEGIN resets the lists
 * and records the current room, ORDER and ITEM frames add to the lists, and SHOP_BUY_END draws.
 * Every button goes through send, which refuses once the player has left the room recorded at
 * BEGIN. WELCOME throws the view and its dialog away, and ERROR re-enables the save button that
 * was waiting for a reply.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class ShopBuyView218 {
  /**
   * Tracking the viewport width makes wrapped text areas reflow to the dialog width, while the
   * height is left free so the column scrolls. A block step is one viewport less 24 pixels of
   * overlap, but never below 24.
   */
  static class Column extends JPanel implements Scrollable { @Override public Dimension getPreferredScrollableViewportSize(){return getPreferredSize();} @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction){return 24;} @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction){return Math.max(24, visible.height - 24);} @Override public boolean getScrollableTracksViewportWidth(){return true;} @Override public boolean getScrollableTracksViewportHeight(){return false;} }
  /**
   * Entries are removed on WELCOME or when the dialog closes, so the next SHOP_BUY frame starts a
   * new view.
   */
  static final Map<ClientPanel, ShopBuyView218> views = new WeakHashMap<>();
  final ClientPanel client;
  /**
   * Fields used: 0 id, 1 item name, 2 quantity, 3 unit price, 4 "true" when active.
   */
  final List<Wire.Frame> orders = new ArrayList<>();
  /**
   * Search results; field 0 is the item id and field 1 its name.
   */
  final List<Wire.Frame> items = new ArrayList<>();
  /**
   * Fields: 0 "true" for the viewer's own shop, 1 owner, 2 shop gold, 3 "true" while trading is
   * active.
   */
  Wire.Frame header;
  TitanDialog dialog;
  JScrollPane scroll;
  /**
   * The save button that is waiting for a reply. It is disabled before sending and re-enabled by
   * ERROR or by a refused send; SHOP_BUY_END drops the reference when it redraws.
   */
  JButton pending;
  /**
   * Set at creation and at each SHOP_BUY_BEGIN; send compares it with the current room.
   */
  String location;
  ShopBuyView218(ClientPanel client) { this.client = client; location = room(client);
  }

  // Reads ClientPanel's private room frame by reflection; its first field names the room.
  static String room(ClientPanel client) { try {
      // With no room frame this yields an empty string, so that room never matches a named one.
      var f = ClientPanel.class.getDeclaredField("room"); f.setAccessible(true); var r = (Wire.Frame) f.get(client); return r == null ? "" : r.at(0);
    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  /**
   * Applies only to rooms whose field 1 is "shop". Any existing south component is moved into a
   * one-column grid above the new button, so both stay in the south slot. The title's preferred
   * size is then fixed at 640 by 440.
   */
  static void install(JPanel title, Wire.Frame room, Consumer<String> send) { if (!room.at(1).equals("shop")) return; title.setBackground(new Color(15, 20, 24)); var b = new JButton("Shop buying orders"); b.addActionListener(e -> send.accept("\\shop_orders")); var south = ((BorderLayout) title.getLayout()).getLayoutComponent(BorderLayout.SOUTH); var box = new JPanel(new GridLayout(0, 1, 6, 6)); box.setOpaque(false); if (south != null) { title.remove(south); box.add(south); } box.add(b); title.add(box, BorderLayout.SOUTH); title.setPreferredSize(new Dimension(640, 440)); }
  /**
   * WELCOME and ERROR return false so other handlers still see them. Every SHOP_BUY_ frame is
   * consumed, and the first one creates the view. An unknown SHOP_BUY_ op is swallowed without
   * effect.
   */
  static boolean receive(ClientPanel client, Wire.Frame frame) { var view = views.get(client); if (frame.op().equals("WELCOME")) { if (view != null && view.dialog != null) view.dialog.dispose(); views.remove(client); return false; } if (frame.op().equals("ERROR")) { if (view != null && view.pending != null) view.pending.setEnabled(true); return false; } if (!frame.op().startsWith("SHOP_BUY_")) return false; if (view == null) { view = new ShopBuyView218(client); views.put(client, view); } switch (frame.op()) { case "SHOP_BUY_BEGIN" -> { view.location = room(client); view.header = frame; view.orders.clear(); view.items.clear(); } case "SHOP_BUY_ORDER" -> view.orders.add(frame); case "SHOP_BUY_ITEM" -> view.items.add(frame); case "SHOP_BUY_END" -> { view.pending = null; view.draw(); } default -> {} }
    return true; }

  void send(String command) {
    // The caller may already have disabled the save button, so it is turned back on when the
    // command is refused.
    if (!location.equals(room(client))) { JOptionPane.showMessageDialog(dialog, "Return to this shop before changing orders."); if (pending != null) pending.setEnabled(true);
      return; }
    GroupWindow209.send(client, command);
  }

  /**
   * The row count estimates wrapping at 56 characters per line, with at least one row for each
   * line. Splitting with limit -1 keeps trailing empty lines. For example, a 120-character line
   * gives (120+55)/56 = 3 rows. The maximum height is capped so BoxLayout does not stretch the
   * area.
   */
  static JTextArea text(String value) { var text = PetEquipmentView217.text(value); text.setLineWrap(true); text.setWrapStyleWord(true); text.setColumns(48); int rows = 0; for (var line : value.split("\n", -1)) rows += Math.max(1, (line.length() + 55) / 56); text.setRows(rows); text.setAlignmentX(Component.LEFT_ALIGNMENT); text.setMaximumSize(new Dimension(Integer.MAX_VALUE, text.getPreferredSize().height + 12)); return text; }
  void show(JPanel content) {
    // The dialog and scroll pane are reused while displayable. After a close disposes them they
    // are rebuilt on the next draw, and that close has also removed the view from the map.
    if (dialog == null || !dialog.isDisplayable()) { dialog = new TitanDialog(SwingUtilities.getWindowAncestor(client), "Shop buying orders"); dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); dialog.setSize(660, 580); dialog.setLocationRelativeTo(client); scroll = new JScrollPane(); scroll.getVerticalScrollBar().setUnitIncrement(24); dialog.setContentPane(scroll); dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { views.remove(client); } }); }
    // Left alignment keeps BoxLayout children flush. Panels are capped at their preferred height
    // so button rows don't grow to fill spare space.
    content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16)); for (var component : content.getComponents()) if (component instanceof JComponent j) { j.setAlignmentX(Component.LEFT_ALIGNMENT); if (component instanceof JPanel) j.setMaximumSize(new Dimension(Integer.MAX_VALUE, j.getPreferredSize().height)); }
    scroll.setViewportView(content); dialog.setVisible(true);
  }

  /**
   * Uses Column, so pages scroll vertically and wrap to the dialog width.
   */
  static JPanel column() { var p = new Column(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS)); return p; }
  JButton button(String label, Runnable action) { var b = new JButton(label); b.addActionListener(e -> action.run()); return b; }
  void draw() {
    // Only called from SHOP_BUY_END, so header comes from the latest BEGIN. Each order's buttons
    // capture that order's frame. A search sends the stripped, quoted text, and its results arrive
    // as ITEM frames in the next BEGIN to END cycle. Item buttons open the editor with quantity 1
    // and price 1.
    var p = column(); var ownShop = header.at(0).equals("true"); p.add(text("Owner: " + header.at(1) + "\nShop gold: " + header.at(2))); if (!header.at(3).equals("true")) p.add(text("Trading is paused until the shop is renewed.")); if (orders.isEmpty()) p.add(text("No buy orders have been set.")); for (var order : orders) { p.add(text(order.at(1) + " — " + order.at(2) + " wanted at " + order.at(3) + " gold each" + (order.at(4).equals("true") ? "" : " (not funded or active)"))); if (ownShop) { var row = new JPanel(new FlowLayout(FlowLayout.LEFT)); row.add(button("Edit order", () -> edit(order.at(0), order.at(1), order.at(2), order.at(3)))); row.add(button("Cancel order", () -> send("\\shop_buycancel " + ClientPanel.quotedArgument(order.at(0))))); p.add(row); } } if (ownShop) { p.add(text("Find an item to buy. Orders use the shop's deposited gold. Purchased items remain in stock until you list them for sale or withdraw them.")); var search = new JTextField(22); search.getAccessibleContext().setAccessibleName("Find an item to buy"); var find = new JPanel(new FlowLayout(FlowLayout.LEFT)); find.add(search); find.add(button("Search items", () -> send("\\shop_orders " + ClientPanel.quotedArgument(search.getText().strip())))); p.add(find); for (var item : items) p.add(button(item.at(1), () -> edit(item.at(0), item.at(1), "1", "1"))); p.add(text("Use the merchant controls to deposit gold, withdraw stock or set its selling price. Modified equipment requires a direct trade.")); }
    else p.add(text("Sell matching carried items through the shop. Sales cannot exceed the order's remaining quantity or available shop gold.")); p.add(button("Refresh orders", () -> send("\\shop_orders"))); show(p);
  }

  void edit(String id, String name, String amount, String price) {
    // The quantity must be 1 to 1,000,000 and the price at least 1. Text such as "0", "1500000" or
    // a value past int range throws and shows the same message. The button stays disabled until
    // the redraw at SHOP_BUY_END or an ERROR. Back redraws from the stored frames without a new
    // request.
    var p = column(); p.add(text(name)); var quantity = new JTextField(amount, 14); var gold = new JTextField(price, 14); quantity.getAccessibleContext().setAccessibleName("Quantity to buy"); gold.getAccessibleContext().setAccessibleName("Gold per item"); var fields = new JPanel(new GridLayout(0, 2, 8, 8)); fields.add(new JLabel("Quantity to buy")); fields.add(quantity); fields.add(new JLabel("Gold per item")); fields.add(gold); p.add(fields); p.add(text("Your shop pays from deposited gold. New stock is held until you set a selling price or withdraw it.")); pending = button("Save buy order", () -> { try { int count = Integer.parseInt(quantity.getText().strip()); int unit = Integer.parseInt(gold.getText().strip()); if (count < 1 || count > 1000000 || unit < 1) throw new NumberFormatException(); pending.setEnabled(false); send("\\shop_buyorder " + ClientPanel.quotedArgument(id) + " " + count + " " + unit); } catch (NumberFormatException e) { JOptionPane.showMessageDialog(dialog, "Enter a quantity from 1 to 1,000,000 and a positive whole gold price (maximum 2,147,483,647)."); } }); p.add(pending); p.add(button("Back", this::draw)); show(p);
  }

}
