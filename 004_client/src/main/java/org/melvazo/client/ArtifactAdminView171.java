/*
 * Adds two head-admin actions to a staff command list and builds the inline form for whichever one
 * is opened: granting a new personal artifact, or moving an existing one between characters. Both
 * forms share recipient and audit-reason fields. Each form checks its fields, asks for
 * confirmation and then passes one backslash command with quoted arguments to panel.sender. The
 * grant form reuses an ArtifactShop as its item configurator.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.melvazo.shared.ArtifactFormula;

/** Owner tools for personal artifacts and confirmed ownership transfers. */
final class ArtifactAdminView171 {
  /**
   * Returns a new array with the base rows first and the two owner rows appended; each row is
   * {group, op, label}, and open reads the op from index 1 and the title from index 2.
   */
  static String[][] commands(String[][] base) {
    var actions = new ArrayList<>(Arrays.asList(base));
    actions.add(new String[]{"Head Admin", "owner_art_grant", "Grant personal artifact"});
    actions.add(new String[]{"Head Admin", "owner_art_transfer", "Transfer personal artifact"});
    return actions.toArray(String[][]::new);
  }

  /**
   * Returns false, building nothing, for any op other than the two added by commands, and true
   * once the form is shown.
   */
  static boolean open(StaffTools panel, String[] action) {
    var op = action[1];
    if (!op.equals("owner_art_grant") && !op.equals("owner_art_transfer")) {
      return false;
    }
    var content = new JPanel(new BorderLayout(10, 10));
    var form = new JPanel(new GridLayout(0, 2, 8, 8));
    var target = new JTextField(panel.target.getText());
    var reason = new JTextField();
    var name = new JTextField("Granted artifact");
    form.add(new JLabel("Recipient character"));
    form.add(target);
    form.add(new JLabel("Audit reason"));
    form.add(reason);
    content.add(form, BorderLayout.NORTH);
    if (op.equals("owner_art_grant")) {
      form.add(new JLabel("Artifact name"));
      form.add(name);
      var shop = new ArtifactShop(540, spec -> {
        // The reason must have at least three characters after stripping, so " ok " is rejected
        // and "bad" passes.
        if (target.getText().isBlank() || reason.getText().strip().length() < 3) {
          panel.result.setText("Enter a recipient and audit reason.");
          return;
        }
        var artifact = ArtifactFormula.parse(spec);
        // A spec that does not parse is dropped without any message.
        if (artifact == null) {
          return;
        }
        if (JOptionPane.showConfirmDialog(panel, artifact.name() + "\n"
              + ArtifactFormula.description(ArtifactFormula.calculate(artifact))
              + "\nPermanent personal artifact for " + target.getText() + ". No Titanium charged.",
            "Confirm artifact grant", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          // Sends target, spec, name and reason in that order; the spec is quoted as given, while
          // the text fields go through q and are stripped first.
          panel.sender.accept("\\owner_art_grant " + q(target) + " "
            + ClientPanel.quotedArgument(spec) + " " + q(name) + " " + q(reason));
        }
      });
      // The type list is refilled with every ArtifactFormula type before the level and defaults
      // are set.
      shop.type.removeAllItems();
      for (var type : ArtifactFormula.TYPES) {
        shop.type.addItem(type);
      }
      shop.level.setSelectedItem(380);
      shop.defaults();
      // Replaces the shop's bottom region with a bar holding only its buy button; the cast assumes
      // the shop is laid out with BorderLayout.
      shop.remove(((BorderLayout) shop.getLayout()).getLayoutComponent(BorderLayout.SOUTH));
      var buttons = new JPanel();
      buttons.add(shop.buy);
      shop.add(buttons, BorderLayout.SOUTH);
      shop.buy.setText("Grant artifact...");
      for (var box : List.of(shop.type, shop.level, shop.grade, shop.stat[0], shop.stat[1],
        shop.stat[2], shop.stat[3])) {
        // invokeLater defers preview until the current event has finished, so it reads
        // shop.selected after every other listener on that box has run.
        box.addActionListener(event -> SwingUtilities.invokeLater(() -> preview(shop)));
      }
      preview(shop);
      content.add(shop, BorderLayout.CENTER);
    } else {
      // Current owner starts with the same prefilled character as the recipient.
      var fromOwner = new JTextField(panel.target.getText());
      var identifier = new JTextField();
      form.add(new JLabel("Current owner"));
      form.add(fromOwner);
      form.add(new JLabel("Artifact serial or exact item ID"));
      form.add(identifier);
      var instruction = new JTextArea("Use Inspect inventory / artifacts to find the artifact's serial.\n"
        + "The artifact must be in its owner's bag (equipped is allowed).\n"
        + "Level, modifier, essence, runes, artwork and condition are retained.\n"
        + "Both characters must be out of combat.");
      instruction.setEditable(false);
      content.add(instruction, BorderLayout.CENTER);
      var transfer = new JButton("Transfer ownership...");
      transfer.addActionListener(event -> {
        if (fromOwner.getText().isBlank() || target.getText().isBlank()
          || identifier.getText().isBlank() || reason.getText().strip().length() < 3) {
          panel.result.setText("Complete all fields.");
          return;
        }
        if (JOptionPane.showConfirmDialog(panel, "Transfer " + identifier.getText()
            + " from " + fromOwner.getText() + " to " + target.getText() + "?",
          "Confirm ownership transfer", JOptionPane.OK_CANCEL_OPTION)
          == JOptionPane.OK_OPTION) {
          panel.sender.accept("\\owner_art_transfer " + q(fromOwner) + " "
            + q(target) + " " + q(identifier) + " " + q(reason));
        }
      });
      content.add(transfer, BorderLayout.SOUTH);
    }
    panel.inline(action[2], content);
    StaffStyle130.tone(content);
    return true;
  }

  /**
   * Does nothing until the shop has a selection; the description's "; " separators become line
   * breaks.
   */
  static void preview(ArtifactShop shop) {
    if (shop.selected != null) {
      shop.preview.setText(shop.selected.name() + "\n\n"
        + ArtifactFormula.description(ArtifactFormula.calculate(shop.selected))
          .replace("; ", "\n")
        + "\n\nPermanent personal artifact. No Titanium charged.");
    }
  }

  static String q(JTextField field) {
    return ClientPanel.quotedArgument(field.getText().strip());
  }
}
