/*
 * Hosts the Titanium Pro Shop inside the classic shop panel and turns its buy clicks into Pro Shop
 * requests. It feeds that panel room, player and offer frames built from the owning view. The
 * panel's selling buttons, status label and own transaction queue are suppressed through
 * reflection on its private members, so those field and method names must stay in step with
 * ClassicServices. A 500 ms Swing timer rebuilds the state from the suppliers and the view's
 * balances, and close stops that timer before closing the panel.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

final class ProShopShelf176 extends JPanel implements AutoCloseable{
 /**
  * self and bag are called afresh on every state() build, so each refresh uses the current player
  * frame and inventory.
  */
 final ProShopView176 owner;final ClassicServices shop;final Supplier<Wire.Frame> self;final Supplier<List<Wire.Frame>> bag;final JLabel balance=new JLabel();final Timer timer;
 /**
  * The sell buttons are matched by their label text, so a renamed label would stay visible. The
  * balance label is raised to z-order 0 so it draws above the classic panel's children. Retry
  * sends a plain "pro" when nothing is pending; otherwise it resends the exact stored command with
  * its pending id. The gift button is added last, after the first refresh.
  */
 ProShopShelf176(ProShopView176 owner,ClassicSkin skin,Supplier<Wire.Frame> self,Supplier<List<Wire.Frame>> bag){super(new BorderLayout());this.owner=owner;this.self=self;this.bag=bag;shop=new ClassicServices(skin,state(),this::command);add(shop);setPreferredSize(new Dimension(852,548));for(Component c:shop.getComponents())if(c instanceof JButton b&&Set.of("SELL","SELL STACK","SELL ALL","CANCEL REMAINING").contains(b.getText()))b.setVisible(false);try{Field statusField=ClassicServices.class.getDeclaredField("status");statusField.setAccessible(true);((JLabel)statusField.get(shop)).setVisible(false);}catch(ReflectiveOperationException e){throw new IllegalStateException(e);}balance.setBounds(10,484,415,24);balance.setOpaque(true);balance.setBackground(shop.getBackground());balance.setFont(new Font("Arial",Font.PLAIN,12));shop.add(balance);shop.setComponentZOrder(balance,0);addButton("Contents & odds",512,448,130,()->JOptionPane.showMessageDialog(this,new JScrollPane(owner.odds),"Pro Chest contents and odds",JOptionPane.INFORMATION_MESSAGE));addButton("Open owned chest",650,448,188,()->owner.request("open 1","Open one owned Pro Chest?"));owner.currency.setBounds(434,484,180,24);shop.add(owner.currency);addButton("Use certificate",650,484,188,this::certificate);balance.setToolTipText("Only Titanium from eligible new purchases is accepted. Pro Credits can buy eligible listed products, not chests.");owner.notice.setBounds(12,512,725,20);owner.notice.setFont(new Font("Arial",Font.PLAIN,12));shop.add(owner.notice);addButton("Retry",750,512,88,()->owner.send.accept(owner.pending.isEmpty()?"pro":owner.command));timer=new Timer(500,e->refresh());timer.start();refresh();ProGift208.classic(this);}
 /**
  * Every extra control is 24 pixels high and is added straight to the classic panel at absolute
  * coordinates.
  */
 void addButton(String text,int x,int y,int width,Runnable action){JButton b=new JButton(text);b.setBounds(x,y,width,24);b.addActionListener(e->action.run());shop.add(b);}
 // Field 15 of the player frame is shown by the classic shop as the spendable balance.
 ClassicServices.State state(){List<Wire.Frame> offers=new ArrayList<>();for(var o:owner.catalogue)offers.add(Wire.of("OFFER",o.id(),o.name(),o.price(),0,"OTHER",o.art(),"PLATINUM",o.description()+(o.owned()?" Already owned.":""),!o.owned(),0));if(owner.until>System.currentTimeMillis()){offers.add(Wire.of("OFFER","chest","Titanium Pro Chest",100,0,"OTHER","item-pro176-chest.png","PLATINUM","One random reward. Contents and odds available before purchase.",true,0));offers.add(Wire.of("OFFER","chest_bundle","Ten Titanium Pro Chests",800,0,"OTHER","item-pro176-chest.png","PLATINUM","Ten chests for 800 Purchased Titanium.",true,0));}Wire.Frame selfFrame=self.get();List fields=new ArrayList<>(selfFrame.fields());while(fields.size()<16)fields.add("0");fields.set(15,owner.currency.getSelectedIndex()==0?owner.paidBalance:owner.creditBalance);return new ClassicServices.State(Wire.of("ROOM",1996,"Titanium Pro Shop","SHOP",0,0,39),new Wire.Frame(selfFrame.op(),fields),bag.get(),offers,List.of());}
 /**
  * Runs on each timer tick and once at construction. The background is copied each time so the
  * label keeps matching the panel.
  */
 void refresh(){shop.refresh(state());balance.setText("Purchased Titanium: "+owner.paidBalance+"   |   Pro Credits: "+owner.creditBalance);balance.setBackground(shop.getBackground());shop.repaint();}
 /**
  * The classic queue is cleared first for every action, even ones that are then ignored. A bundle
  * must be bought one at a time and becomes chest x10 for 800, and chests need Purchased Titanium.
  * Any other item must be in the catalogue, and an unknown id is dropped silently; its quantity
  * must be 1 to 100. multiplyExact throws ArithmeticException rather than wrapping on overflow;
  * for example, price 25 x 4 gives 100. The request names the currency as paid or credits, based
  * on the selector index.
  */
 void command(String action,String args){clearOrdinaryQueue();if(!Set.of("BUY","BUY_STACK").contains(action)||!owner.pending.isEmpty())return;String[] p=args.split("\\t");String id=p[0];int quantity=p.length>1?Integer.parseInt(p[1]):1;if(id.equals("chest_bundle")){if(quantity!=1){owner.notice.setText("Choose one ten-chest bundle per purchase.");return;}id="chest";quantity=10;}String name;int total;if(id.equals("chest")){if(owner.currency.getSelectedIndex()!=0){owner.notice.setText("Pro Chests require Purchased Titanium.");return;}if(quantity!=1&&quantity!=10){owner.notice.setText("Choose one chest or a ten-chest bundle.");return;}name="Titanium Pro Chest";total=quantity==10?800:100;}else{final String selected=id;var offer=owner.catalogue.stream().filter(o->o.id().equals(selected)).findFirst().orElse(null);if(offer==null)return;name=offer.name();if(quantity<1||quantity>100){owner.notice.setText("Choose between 1 and 100 items.");return;}total=Math.multiplyExact(Integer.parseInt(offer.price()),quantity);}String currency=owner.currency.getSelectedIndex()==0?"paid":"credits";owner.request("buy "+id+" "+quantity+" "+currency,"Buy "+quantity+" x "+name+" for "+total+" "+owner.currency.getSelectedItem()+"?");}
 // Drops the classic shop's own queued transaction so that only Pro Shop requests are sent.
 void clearOrdinaryQueue(){try{Field pendingField=ClassicServices.class.getDeclaredField("pending");pendingField.setAccessible(true);pendingField.set(shop,null);Field queueField=ClassicServices.class.getDeclaredField("queue");queueField.setAccessible(true);((Queue<?>)queueField.get(shop)).clear();Field timerField=ClassicServices.class.getDeclaredField("timer");timerField.setAccessible(true);((Timer)timerField.get(shop)).stop();}catch(ReflectiveOperationException e){throw new IllegalStateException(e);}}
 /**
  * Reads the classic panel's private selected index and offers list. An index outside the list, an
  * id missing from the catalogue, or a category other than Familiars or Mounts does nothing.
  * Familiars are claimed as pet and Mounts as mount.
  */
 void certificate(){try{Field selectedShelfField=ClassicServices.class.getDeclaredField("selectedShelf");selectedShelfField.setAccessible(true);int index=selectedShelfField.getInt(shop);Method offersMethod=ClassicServices.class.getDeclaredMethod("offers");offersMethod.setAccessible(true);List<?> offerList=(List<?>)offersMethod.invoke(shop);if(index<0||index>=offerList.size())return;String id=((Wire.Frame)offerList.get(index)).at(0);var offer=owner.catalogue.stream().filter(o->o.id().equals(id)).findFirst().orElse(null);if(offer==null||!Set.of("Familiars","Mounts").contains(offer.category()))return;owner.request("claim "+(offer.category().equals("Familiars")?"pet":"mount")+" "+id,"Use a selection certificate for "+offer.name()+"?");}catch(ReflectiveOperationException e){throw new IllegalStateException(e);}}
 /**
  * Stops the refresh timer before closing the classic panel, so no further refresh reaches it.
  */
 @Override public void close(){timer.stop();shop.close();}
}
