/*
 * Lets a player buy a Pro Shop item for another character, from either the modern view or the
 * classic shelf; both get a "Buy as gift" button that opens the same modal order dialog. The
 * dialog reads the view's catalogue, selection, pending id and chest deadline, then checks the
 * form. Before sending, it stores a new pending id and the full command on the view, so the
 * shelf's Retry button can resend the identical order. Only one order may be in flight: opening
 * the dialog and placing an order are both refused while view.pending is non-empty.
 */
package org.melvazo.client;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

final class ProGift208 {
 /**
  * Dialog combo entry whose toString supplies the visible label, for example "Cape - 50 Titanium".
  */
 record Product(String id,String name,int price){public String toString(){return name+" - "+price+" Titanium";}}
 /**
  * Puts the gift button next to the view's buy button; if that button has no parent yet, nothing
  * is added.
  */
 static void install(ProShopView176 view){Container p=view.buy.getParent();if(p==null)return;JButton gift=new JButton("Buy as gift");gift.addActionListener(e->open(view));p.add(gift);}
 /**
  * Places the gift button at fixed coordinates in the classic layout and reapplies the shelf's
  * preferred size.
  */
 static void classic(ProShopShelf176 shelf){shelf.addButton("Buy as gift",322,448,106,()->open(shelf.owner));shelf.setPreferredSize(new Dimension(852,548));}
 /**
  * The recipient is stripped and URL-safe Base64 encoded without padding, so a name with spaces
  * stays a single token in the space-separated command, for example "gift chest 10 <encoded
  * name>".
  */
 static String action(String id,int q,String to){return "gift "+id+" "+q+" "+Base64.getUrlEncoder().withoutPadding().encodeToString(to.strip().getBytes(StandardCharsets.UTF_8));}
 /**
  * A non-numeric catalogue price throws NumberFormatException while the list is built, and the
  * chest is offered only before view.until. The shown total prices ten chests at 800 instead of
  * 1000; for anything else it is price times quantity. Placing an order rejects a blank name, a
  * name over 80 characters or with control characters, a chest count other than 1 or 10, and a
  * message over 160 code points. The message is sent only when a wrap is chosen, encoded like the
  * name, or as "-" when empty. A fresh 32-hex-character pending id follows it.
  */
 static void open(ProShopView176 view){if(!view.pending.isEmpty()){JOptionPane.showMessageDialog(view,"Wait for the pending purchase, or use Retry.");return;}if(!view.here){JOptionPane.showMessageDialog(view,"Visit the Titanium Pro Shop in Crownfall to buy a gift.");return;}JComboBox<Product> item=new JComboBox<>();for(var offer:view.catalogue)item.addItem(new Product(offer.id(),offer.name(),Integer.parseInt(offer.price())));if(view.until>System.currentTimeMillis())item.addItem(new Product("chest","Titanium Pro Chest",100));if(item.getItemCount()==0)return;for(int i=0;i<item.getItemCount();i++)if(item.getItemAt(i).id().equals(view.selected))item.setSelectedIndex(i);JTextField to=new JTextField(24);JSpinner quantity=new JSpinner(new SpinnerNumberModel(1,1,100,1));JLabel total=new JLabel();Runnable priceUpdate=()->{Product p=(Product)item.getSelectedItem();int q=(Integer)quantity.getValue();total.setText("Total: "+(p.id().equals("chest")&&q==10?800:p.price()*q)+" Purchased Titanium");};item.addActionListener(e->priceUpdate.run());quantity.addChangeListener(e->priceUpdate.run());priceUpdate.run();JPanel content=new JPanel(new GridLayout(0,1,6,6));content.add(new JLabel("Item to gift"));content.add(item);content.add(new JLabel("Recipient character name"));content.add(to);content.add(new JLabel("Quantity (permanent unlocks: 1; chests: 1 or 10)"));content.add(quantity);content.add(total);content.add(new JLabel("Uses your Purchased Titanium. Delivery works while the recipient is offline."));JComboBox<String> wrap=new JComboBox<>(new String[]{"none","amethyst","sapphire","emerald","gold"});boolean ownsWrap=view.catalogue.stream().anyMatch(o->o.id().equals("style217_wrap")&&o.owned());wrap.setEnabled(ownsWrap);JTextField message=new JTextField(32);message.setEnabled(false);wrap.addActionListener(e->message.setEnabled(!wrap.getSelectedItem().equals("none")));content.add(new JLabel(ownsWrap?"Gift wrapping and message (optional, up to 160 characters)":"Unlock Keepsake Gift Stationery for wrapping and messages"));content.add(wrap);content.add(message);TitanDialog dialog=new TitanDialog(SwingUtilities.getWindowAncestor(view),"Buy a Pro Shop gift",Dialog.ModalityType.APPLICATION_MODAL);JLabel error=new JLabel("Review the item, recipient and total before placing your order.");content.add(error);JPanel buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT,10,4));JButton place=new JButton("Place order");JButton cancel=new JButton("Cancel");buttons.add(place);buttons.add(cancel);content.add(buttons);place.addActionListener(e->{String recipient=to.getText().strip();Product product=(Product)item.getSelectedItem();int q=(Integer)quantity.getValue();if(recipient.isEmpty()||recipient.length()>80||recipient.chars().anyMatch(Character::isISOControl)){error.setText("Enter a valid recipient character name.");to.requestFocusInWindow();return;}if(product.id().equals("chest")&&q!=1&&q!=10){error.setText("Choose 1 or 10 chests.");return;}String giftMessage=message.isEnabled()?message.getText().strip():"";if(giftMessage.codePointCount(0,giftMessage.length())>160||giftMessage.chars().anyMatch(Character::isISOControl)){error.setText("Use a personal message of at most 160 characters.");return;}if(!view.pending.isEmpty())return;view.pending=UUID.randomUUID().toString().replace("-","");view.command="pro "+action(product.id(),q,recipient)+" "+wrap.getSelectedItem()+" "+(giftMessage.isEmpty()?"-":Base64.getUrlEncoder().withoutPadding().encodeToString(giftMessage.getBytes(StandardCharsets.UTF_8)))+" "+view.pending;view.notice.setText("Processing gift order. Use Retry if confirmation is delayed.");view.refreshButtons();view.send.accept(view.command);dialog.dispose();});cancel.addActionListener(e->dialog.dispose());content.setBorder(BorderFactory.createEmptyBorder(12,14,12,14));dialog.setContentPane(content);dialog.pack();dialog.setLocationRelativeTo(view);dialog.setVisible(true);}
}
