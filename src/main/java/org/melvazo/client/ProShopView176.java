/*
 * Builds a Swing shop panel that sends text commands through the send consumer and rebuilds its
 * contents from server frames. Every purchase, claim or chest action goes through request, which
 * asks for confirmation, tags the command with a random token and blocks further actions until a
 * PRO_BEGIN frame echoes that token. Frames arrive as PRO_BEGIN, then PRO_OFFER and PRO_ODDS rows,
 * then PRO_END. Offers are gathered in incoming and become the visible catalogue only at PRO_END.
 * filter narrows the catalogue into the list model, select shows the chosen offer, and
 * refreshButtons enables controls from the pending token, sale deadline, location flag and owned
 * counts.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class ProShopView176 extends JPanel {
/**
 * One catalogue row from a PRO_OFFER frame; price stays text and is parsed only when a buy prompt
 * is built, and carried is shown only for offers not owned.
 */
record Offer(String id, String name, String category, String price, String art,
String description, boolean owned, int carried){
	/**
	 * This is what the JList renders, e.g. name "Owl", price "250", owned true gives "Owl — 250
	 * Titanium  ✓".
	 */
	@Override public String toString(){ return name + " — " + price + " Titanium" + (owned ? "  ✓" : ""); }
}
/**
 * Kept as a field so the yes/no dialog can be swapped; request continues only when it returns
 * true.
 */
Predicate<String> confirmation = message -> JOptionPane.showConfirmDialog(this, message,
	"Confirm Pro Shop purchase", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
ProShopShelf176 shelf;
/**
 * Copied as text from PRO_BEGIN fields 0 and 2.
 */
String paidBalance = "0", creditBalance = "0";
final Consumer<String> send;
/** Replaces the shop contents with the classic-skin shelf. */
void classic(ClassicSkin skin, Supplier<Wire.Frame> room, Supplier<java.util.List<Wire.Frame>> party){
	// removeAll drops every widget the constructor built, and the border, so the shelf fills the
	// panel alone; the fields still hold those components, but they are no longer shown.
	removeAll(); setBorder(null);
	shelf = new ProShopShelf176(this, skin, room, party);
	// The preferred size follows the shelf instead of the constructor's 1100×690.
	add(shelf, BorderLayout.CENTER); setPreferredSize(shelf.getPreferredSize());
}
/**
 * Forwarded only after classic has created a shelf; otherwise this does nothing.
 */
void close(){ if(shelf != null) shelf.close(); }
final JLabel wallet = new JLabel(), sale = new JLabel(), art = new JLabel();
final JLabel notice = new JLabel("Choose a product to view its full description.");
final JComboBox<String> categories = new JComboBox<>(new String[]{"All products",
	"Familiars", "Mounts", "Supplies", "Appearance", "Clan"});
final JComboBox<String> currency = new JComboBox<>(new String[]{
	"Purchased Titanium", "Pro Credits"});
final DefaultListModel<Offer> model = new DefaultListModel<>();
final JList<Offer> offers = new JList<>(model);
/**
 * incoming fills during a frame sequence while catalogue keeps the last complete one, so the list
 * never shows a half-received set.
 */
final java.util.List<Offer> incoming = new ArrayList<>(),
	catalogue = new ArrayList<>();
final JTextArea description = new JTextArea(), odds = new JTextArea();
final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
final JButton buy, buyOne, buyTen, claim, openOne, openTen;
/**
 * pending is the token of the request awaiting confirmation and is empty when idle; command is the
 * full line sent with it, kept for resending; selected remembers the last chosen offer id across
 * list rebuilds.
 */
String pending = "", command = "", selected = "";
/**
 * All set from PRO_BEGIN; until is a millisecond time compared with currentTimeMillis to decide
 * whether the chest sale is open.
 */
boolean here; int pets, mounts, chests; long until;
ProShopView176(Consumer<String> send){
	super(new BorderLayout(12, 12)); this.send = send;
	setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
	JPanel top = new JPanel(new GridLayout(0, 1, 4, 4));
	top.add(new JLabel("TITANIUM PRO SHOP · CROWNFALL"));
	wallet.setFont(new Font("Segoe UI", Font.BOLD, 17)); top.add(wallet);
	top.add(sale); add(top, BorderLayout.NORTH);
	JPanel browse = new JPanel(new BorderLayout(8, 8)); browse.add(categories, BorderLayout.NORTH);
	offers.setFont(new Font("Segoe UI", Font.PLAIN, 17)); offers.setFixedCellHeight(42);
	offers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	browse.add(new JScrollPane(offers), BorderLayout.CENTER);
	JPanel view = new JPanel(new BorderLayout(8, 8)); view.add(art, BorderLayout.NORTH);
	description.setEditable(false); description.setLineWrap(true); description.setWrapStyleWord(true);
	description.setFont(new Font("Segoe UI", Font.PLAIN, 18)); description.setMargin(new Insets(10, 10, 10, 10));
	view.add(new JScrollPane(description), BorderLayout.CENTER);
	JPanel purchase = new JPanel(new GridLayout(0, 2, 8, 8));
	purchase.add(currency); purchase.add(quantity);
	// Sends "buy <id> <quantity> paid" or "... credits" by currency index 0 or 1; the prompt
	// multiplies price by quantity, e.g. price "250" and quantity 3 shows 750.
	buy = button("Buy selected item", () -> { Offer o=offers.getSelectedValue(); if(o!=null) request("buy "+o.id()+" "+quantity.getValue()+" "+(currency.getSelectedIndex()==0?"paid":"credits"),"Buy "+quantity.getValue()+" x "+o.name()+" for "+(Integer.parseInt(o.price())*(Integer)quantity.getValue())+" "+currency.getSelectedItem()+"?"); });
	purchase.add(buy);
	// Familiars claim a pet certificate; any other category claims a mount.
	claim = button("Use selection certificate", () -> { Offer o=offers.getSelectedValue(); if(o!=null) request("claim "+(o.category().equals("Familiars")?"pet":"mount")+" "+o.id(),"Use a selection certificate for "+o.name()+"?"); });
	purchase.add(claim); view.add(purchase, BorderLayout.SOUTH);
	JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, browse, view);
	split.setDividerLocation(430); split.setResizeWeight(.43); add(split, BorderLayout.CENTER);
	JPanel bottom = new JPanel(new BorderLayout(8, 8)); JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
	// Chest purchases always use the paid currency with fixed counts of 1 or 10.
	buyOne = button("1 chest · 100 Titanium", () -> request("buy chest 1 paid", "Buy one Pro Chest for 100 Purchased Titanium?"));
	buyTen = button("10 chests · 800 Titanium", () -> request("buy chest 10 paid", "Buy ten Pro Chests for 800 Purchased Titanium?"));
	openOne = button("Open 1", () -> request("open 1", "Open one owned Pro Chest?"));
	openTen = button("Open 10", () -> request("open 10", "Open ten owned Pro Chests?"));
	controls.add(buyOne); controls.add(buyTen); controls.add(openOne); controls.add(openTen);
	controls.add(button("Contents & odds", () -> { JScrollPane oddsPane = new JScrollPane(odds); oddsPane.setPreferredSize(new Dimension(650, 330)); JOptionPane.showMessageDialog(this, oddsPane, "Pro Chest contents and odds", JOptionPane.INFORMATION_MESSAGE); }));
	// When idle this reloads with "pro"; while a request is pending it resends the identical
	// command and token, and the lock stays until PRO_BEGIN echoes that token.
	controls.add(button("Refresh / retry", () -> send.accept(pending.isEmpty() ? "pro" : command)));
	bottom.add(controls, BorderLayout.NORTH); notice.setFont(new Font("Segoe UI", Font.PLAIN, 16)); bottom.add(notice, BorderLayout.SOUTH);
	add(bottom, BorderLayout.SOUTH); odds.setFont(new Font("Segoe UI", Font.PLAIN, 17)); odds.setEditable(false); odds.setLineWrap(true); odds.setWrapStyleWord(true);
	// Adjusting selection events are skipped so select runs once per final choice.
	categories.addActionListener(e -> filter()); offers.addListSelectionListener(e -> { if(!e.getValueIsAdjusting()) select(); });
	setPreferredSize(new Dimension(1100, 690));
	ProGift208.install(this);
}
JButton button(String label, Runnable behaviour){ JButton b = new JButton(label); b.setFont(new Font("Segoe UI", Font.PLAIN, 15)); b.setMargin(new Insets(8, 10, 8, 10)); b.addActionListener(e -> behaviour.run()); return b; }
/**
 * Returns silently while another request is pending, so at most one tagged command is outstanding
 * at a time.
 */
void request(String body, String prompt){
	if(!pending.isEmpty()) return;
	if(!confirmation.test(prompt)) return;
	// A 32-character hex token with the dashes removed, sent as the last word of the command.
	pending = UUID.randomUUID().toString().replace("-", "");
	// Buttons are disabled before sending so nothing can be clicked while waiting.
	command = "pro " + body + " " + pending; notice.setText("Processing… Use Refresh / retry if confirmation is delayed."); refreshButtons(); send.accept(command);
}
/** Renders the Pro Shop frame sequence sent by the server. */
void frame(Wire.Frame r){
	switch(r.op()){
		// Fields: 0 paid, 1 earned, 2 credits, 3 sale end, 4 here, 5 chests, 6 pets, 7 mounts, 8
		// echoed token, 9 notice. The lock clears only when field 8 equals the non-empty pending
		// token; the notice changes only when field 9 is non-empty. A non-numeric count throws
		// NumberFormatException.
		case "PRO_BEGIN" -> { paidBalance=r.at(0); creditBalance=r.at(2); incoming.clear(); wallet.setText("Purchased Titanium: "+r.at(0)+"    Earned Titanium: "+r.at(1)+"    Pro Credits: "+r.at(2)); until=Long.parseLong(r.at(3)); here=Boolean.parseBoolean(r.at(4)); chests=Integer.parseInt(r.at(5)); pets=Integer.parseInt(r.at(6)); mounts=Integer.parseInt(r.at(7)); if(r.at(8).equals(pending)&&!pending.isEmpty()){pending="";command="";} if(!r.at(9).isEmpty()) notice.setText(r.at(9)); }
		case "PRO_OFFER" -> incoming.add(new Offer(r.at(0),r.at(1),r.at(2),r.at(3),r.at(4),r.at(5),Boolean.parseBoolean(r.at(6)),Integer.parseInt(r.at(7))));
		case "PRO_ODDS" -> odds.setText(r.at(0));
		// Swaps in the gathered offers, refilters and builds the status line; sale open or closed
		// is judged against the clock at this moment and is only re-evaluated at the next PRO_END.
		case "PRO_END" -> { catalogue.clear(); catalogue.addAll(incoming); filter(); sale.setText((until>System.currentTimeMillis()?"Chest sale open":"Chest sales closed")+" · Owned chests: "+chests+" · Familiar certificates: "+pets+" · Mount certificates: "+mounts+(here?"":" · Visit Crownfall tile 1996 to buy.")); refreshButtons(); }
		// Unknown operations are ignored.
		default -> { }
	}
}
void filter(){
	// Keeps the current selection's id, or falls back to selected when nothing is selected, so the
	// same offer is reselected after the model is rebuilt.
	String previous=offers.getSelectedValue()==null?selected:offers.getSelectedValue().id(); model.clear();
	// Index 0 shows everything; otherwise the offer's category must equal the chosen label
	// exactly.
	for(Offer offer:catalogue) if(categories.getSelectedIndex()==0||offer.category().equals(categories.getSelectedItem())) model.addElement(offer);
	// Falls back to index 0 when the previous id is gone; with duplicate ids the last match wins.
	int selectedIndex=0; for(int i=0;i<model.size();i++) if(model.get(i).id().equals(previous)) selectedIndex=i;
	// Setting the index fires the selection listener, which calls select.
	if(!model.isEmpty()) offers.setSelectedIndex(selectedIndex);
}
void select(){
	// A null selection leaves the previous description on screen.
	Offer offer=offers.getSelectedValue(); if(offer==null) return; selected=offer.id();
	description.setText(offer.name()+"\n\n"+offer.price()+" Purchased Titanium\n\n"+offer.description()+"\n\n"+(offer.owned()?"Owned":"Activation items in inventory: "+offer.carried()));
	// Scrolls the text to the top and clears old art so it does not linger while new art loads.
	description.setCaretPosition(0); art.setIcon(null);
	// Uses the first registered AssetStore101 under its class lock. The load callback reruns
	// select on the event thread only if the same offer is still selected, so a late image never
	// replaces a newer choice. Art is scaled to 170×170.
	synchronized(AssetStore101.class){ if(!AssetStore101.STORES.isEmpty()){ BufferedImage image=AssetStore101.STORES.values().iterator().next().image("assets/classic/"+offer.art(),()->SwingUtilities.invokeLater(()->{if(selected.equals(offer.id())) select();})); if(image!=null) art.setIcon(new ImageIcon(image.getScaledInstance(170,170,Image.SCALE_SMOOTH)));}}
	refreshButtons();
}
void refreshButtons(){
	boolean ready=pending.isEmpty(),open=until>System.currentTimeMillis(); Offer offer=offers.getSelectedValue();
	// Buying needs the here flag and an unowned offer; claiming does not need here, but needs a
	// certificate matching the category, pets for Familiars and mounts for Mounts.
	buy.setEnabled(ready&&here&&offer!=null&&!offer.owned()); claim.setEnabled(ready&&offer!=null&&!offer.owned()&&((offer.category().equals("Familiars")&&pets>0)||(offer.category().equals("Mounts")&&mounts>0)));
	// Chest buying needs an open sale and the here flag; Open 10 needs at least 10 chests.
	buyOne.setEnabled(ready&&here&&open); buyTen.setEnabled(buyOne.isEnabled()); openOne.setEnabled(ready&&chests>0); openTen.setEnabled(ready&&chests>=10);
}
}
