/*
 * Shows a panel where the player splits exactly 200 herbs across herb types listed in a
 * Wire.Frame, then reports the split as a string. Field 1 of the frame is a token, and from field
 * 3 onward the fields come in key/label pairs, one 0–200 spinner per pair. Every spinner change,
 * including typing, calls refresh, which rewrites the total text and enables Collect only at
 * exactly 200. Collect commits all typed text, checks the sum again, hands "token:key=qty,..." to
 * onCollect and then closes.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.StringJoiner;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

final class HerbSelection151 extends JPanel {
  /**
   * Insertion order keeps the rows and the selection string in frame order; a repeated key
   * replaces the earlier spinner here, so only the last one counts toward the sum.
   */
  final LinkedHashMap<String, JSpinner> quantities = new LinkedHashMap<>();
  final JLabel total = new JLabel();
  final JButton collect = new JButton("Collect 200 herbs");
  final JButton cancel = new JButton("Cancel");
  final String token;

  HerbSelection151(Wire.Frame frame, Consumer<String> onCollect, Runnable onClose) {
    super(new BorderLayout(12, 12));
    this.token = frame.at(1);
    setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    JPanel header = new JPanel(new GridLayout(0, 1, 4, 4));
    header.add(new JLabel("Herb Selection Sack"));
    header.add(new JLabel("Choose any mix totaling 200 herbs."));
    add(header, BorderLayout.NORTH);
    JPanel entries = new JPanel(new GridLayout(0, 2, 16, 12));
    // Stops unless both key and label exist: with 8 fields the pairs are 3–4 and 5–6, and a lone
    // field 7 is skipped.
    for (int index = 3; index + 1 < frame.fields().size(); index += 2) {
      JSpinner quantity = new JSpinner(new SpinnerNumberModel(0, 0, 200, 1));
      quantities.put(frame.at(index), quantity);
      JLabel label = new JLabel(frame.at(index + 1));
      label.setLabelFor(quantity);
      quantity.setName(frame.at(index));
      entries.add(label);
      entries.add(quantity);
      quantity.addChangeListener(event -> refresh());
      ((JSpinner.DefaultEditor) quantity.getEditor()).getTextField().getDocument().addDocumentListener(new DocumentListener() {
        @Override public void insertUpdate(DocumentEvent event) { update(); }
        @Override public void removeUpdate(DocumentEvent event) { update(); }
        @Override public void changedUpdate(DocumentEvent event) { update(); }
        // Typed text only becomes the spinner value on commitEdit. The commit is deferred so it
        // runs after the current document change finishes. Unparsable text is ignored and the last
        // valid value stays in the sum. The commit rewrites the text, so the caret is put back.
        private void update() {
          SwingUtilities.invokeLater(() -> {
            JTextField field = ((JSpinner.DefaultEditor) quantity.getEditor()).getTextField();
            int caret = field.getCaretPosition();
            try { quantity.commitEdit(); } catch (ParseException ignored) {}
            field.setCaretPosition(Math.min(caret, field.getDocument().getLength()));
            refresh();
          });
        }
      });
    }
    add(entries, BorderLayout.CENTER);
    JPanel actions = new JPanel(new BorderLayout(8, 8));
    actions.add(total, BorderLayout.NORTH);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(cancel); buttons.add(collect);
    actions.add(buttons, BorderLayout.SOUTH);
    add(actions, BorderLayout.SOUTH);
    cancel.addActionListener(event -> onClose.run());
    collect.addActionListener(event -> {
      // Commits text that was typed but not yet committed, so the sum below sees what is on
      // screen.
      try { for (JSpinner spinner : quantities.values()) spinner.commitEdit(); }
      catch (ParseException ex) { total.setText("Enter whole quantities between 0 and 200."); return; }
      // A sum other than 200 only refreshes the label and the disabled button, and nothing is
      // sent.
      if (sum() != 200) { refresh(); return; }
      // The button is disabled before the callback, so a second click cannot send the selection
      // twice.
      collect.setEnabled(false); onCollect.accept(selection()); onClose.run();
    });
    setPreferredSize(new Dimension(520, 420));
    fonts(this); refresh();
  }

  /**
   * Sets every component in the tree to 16 point, recursing into nested containers.
   */
  static void fonts(Container container) {
    for (Component component : container.getComponents()) {
      component.setFont(component.getFont().deriveFont(16f));
      if (component instanceof Container child) fonts(child);
    }
  }
  int sum() { return quantities.values().stream().mapToInt(spinner -> (Integer) spinner.getValue()).sum(); }
  void refresh() {
    int selected = sum();
    // For example, 150 gives "Selected: 150 / 200 · Remaining: 50", and 230 gives the reduce
    // warning; a sum of 200 shows Remaining: 0.
    total.setText("Selected: " + selected + " / 200" + (selected > 200 ? " — reduce quantities" : " · Remaining: " + (200 - selected)));
    collect.setEnabled(selected == 200);
  }
  String selection() {
    StringJoiner joiner = new StringJoiner(",");
    // Zero quantities are left out, so token "t1" with sage 120 and mint 80 gives
    // "t1:sage=120,mint=80".
    quantities.forEach((name, spinner) -> { if ((Integer) spinner.getValue() > 0) joiner.add(name + "=" + spinner.getValue()); });
    return token + ":" + joiner;
  }
  /**
   * Opens a modeless dialog whose close action, passed as onClose, is dispose, so Cancel and a
   * successful Collect both remove the window.
   */
  static void show(Component owner, Wire.Frame frame, Consumer<String> onCollect) {
    JDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(owner), "Choose your herbs", Dialog.ModalityType.MODELESS);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setContentPane(new HerbSelection151(frame, onCollect, dialog::dispose));
    dialog.pack(); dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
  }
}
