/*
 * Replaces the emporium's bottom row with a four-column grid and adds a gift button. After two
 * confirmations, the button sends an EMPORIUM_BUY request whose item string encodes the recipient
 * and package. The caller-supplied send callback receives the op and item.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Adds a button to the emporium for buying paid Titanium for another character. */
final class TitaniumGift207 {
  static void install(EmporiumView view,BiConsumer<String,String> send){
    // Only a BorderLayout view with a JPanel in its south slot gets the button; otherwise nothing
    // is installed.
    if(!(((BorderLayout)view.getLayout()).getLayoutComponent(BorderLayout.SOUTH) instanceof JPanel south))return;
    // The grid gives the existing buttons and the new one equal shares of a single row.
    south.setLayout(new GridLayout(1,4,10,0));
    JButton gift=new JButton("Gift Paid Titanium"); south.add(gift);
    gift.addActionListener(ignored->{
      JTextField recipient=new JTextField(22);
      JComboBox<String> amount=new JComboBox<>(new String[]{"50","100","250","500","1000"});
      JPanel form=new JPanel(new GridLayout(0,1,6,6));
      form.add(new JLabel("Buy Titanium for another character"));
      form.add(new JLabel("Recipient character name"));
      form.add(recipient);
      form.add(new JLabel("Titanium package"));
      form.add(amount);
      form.add(new JLabel("Paid Titanium is delivered after payment; no trade is involved."));
      if(JOptionPane.showConfirmDialog(view,form,"Gift Paid Titanium",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;
      String name=recipient.getText().strip();
      // After stripping, the name must be 1 to 80 characters; otherwise nothing is sent.
      if(name.isEmpty()||name.length()>80){JOptionPane.showMessageDialog(view,"Enter the recipient character name.");return;}
      // The name is sent as URL-safe Base64 of its UTF-8 bytes without padding, so colons or
      // spaces in it cannot break the colon-separated fields. A 250 package gives "gift207:" plus
      // the encoded name plus ":ti250".
      if(JOptionPane.showConfirmDialog(view,"Buy "+amount.getSelectedItem()+" Titanium for "+name+"? Review the price and recipient at checkout.","Confirm gift recipient",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)send.accept("EMPORIUM_BUY","gift207:"+Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8))+":ti"+amount.getSelectedItem());
    });
  }
}
