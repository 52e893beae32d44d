/*
 * Staff form behind "Add / remove currency": a player's login (filled from the staff target
 * player), whether to add or remove, and whole amounts of gold and Titanium. Once the entry is
 * valid it sends \currency_adjust <login> <gold> <titanium> with quoted arguments. A removal
 * sends the amounts negated and a blank amount counts as 0, so removing 500 gold and no Titanium
 * sends "-500" and "0". An invalid entry shows a warning and the form again.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class CurrencyAdjustment {
  private CurrencyAdjustment() {}

  static void open(Component parent, String login, Consumer<String> send) {
    var player = new JTextField(login.strip(), 20);
    var direction = new JComboBox<>(new String[] {"Add", "Remove"});
    var gold = new JTextField(20);
    var titanium = new JTextField(20);
    var form = new JPanel(new GridLayout(0, 2, 12, 12));
    form.add(new JLabel("Login"));
    form.add(player);
    form.add(new JLabel("Change"));
    form.add(direction);
    form.add(new JLabel("Gold"));
    form.add(gold);
    form.add(new JLabel("Titanium"));
    form.add(titanium);
    while (JOptionPane.showConfirmDialog(parent, form, "Add / remove currency",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      long goldAmount, titaniumAmount;
      try {
        goldAmount = amount(gold.getText());
        titaniumAmount = amount(titanium.getText());
      } catch (NumberFormatException invalid) {
        JOptionPane.showMessageDialog(parent, "Enter whole amounts of 0 or more.",
            "Add / remove currency", JOptionPane.WARNING_MESSAGE);
        continue;
      }
      if (player.getText().isBlank() || goldAmount == 0 && titaniumAmount == 0) {
        JOptionPane.showMessageDialog(parent, "Enter a login and an amount of gold or Titanium.",
            "Add / remove currency", JOptionPane.WARNING_MESSAGE);
        continue;
      }
      long sign = direction.getSelectedIndex() == 1 ? -1 : 1;
      send.accept("\\currency_adjust " + ClientPanel.quotedArgument(player.getText().strip()) + " "
          + ClientPanel.quotedArgument(Long.toString(sign * goldAmount)) + " "
          + ClientPanel.quotedArgument(Long.toString(sign * titaniumAmount)));
      return;
    }
  }

  /** A blank field is 0; anything else must be a whole number of 0 or more. */
  private static long amount(String text) {
    if (text.isBlank()) return 0;
    long value = Long.parseLong(text.strip());
    if (value < 0) throw new NumberFormatException(text);
    return value;
  }
}
