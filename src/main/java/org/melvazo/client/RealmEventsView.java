/*
 * Lays out a realm-event panel: a read-only, word-wrapped text area for event details, and a row
 * of buttons that pass fixed action words to the action consumer or run the map callback. update
 * replaces the text while keeping the caret, and staffStop adds one more button to the same row.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Window for the current realm event. */
final class RealmEventsView extends JPanel {
  final JTextArea details = new JTextArea();
  RealmEventsView(Consumer<String> action, Runnable map) {
    super(new BorderLayout(12, 12)); setPreferredSize(new Dimension(690, 460));
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JLabel title = new JLabel("Answer the realm’s call"); title.setFont(new Font("Georgia", Font.BOLD, 25));
    add(title, BorderLayout.NORTH);
    details.setEditable(false); details.setLineWrap(true); details.setWrapStyleWord(true);
    details.setFont(new Font(Font.DIALOG, Font.PLAIN, 15)); add(new JScrollPane(details));
    JPanel actions = new JPanel(new FlowLayout());
    for (String[] a : new String[][] {{"Join event", "join"}, {"Gather / interact", "interact"},
        {"Refresh", "view"}, {"Leave", "leave"}}) {
      // Only leave asks first, and it proceeds only on YES (option 0). Every other button sends
      // its word, such as join or view, at once.
      JButton b = new JButton(a[0]); b.addActionListener(e -> {
        if (!a[1].equals("leave") ||
            JOptionPane.showConfirmDialog(this, "Leave this event? You cannot re-enter this window.",
                "Leave event", JOptionPane.YES_NO_OPTION) == 0) action.accept(a[1]); });
      actions.add(b);
    }
    JButton mapButton = new JButton("Event map"); mapButton.addActionListener(e -> map.run());
    actions.add(mapButton); add(actions, BorderLayout.SOUTH);
    details.setText("Loading the next event and your progress…");
  }
  /** Adds a staff button that stops all entries in the current event window. */
  void staffStop(Consumer<String> action) {
    // The button goes into the panel already placed at SOUTH, which is the action row the
    // constructor built. It sends stop only after YES, and each call to this method adds another
    // button.
    JButton b = new JButton("Stop current event window");
    b.addActionListener(e -> { if (JOptionPane.showConfirmDialog(this,
      "Stop all entries in this event window without rewards?", "Head Admin event control",
      JOptionPane.YES_NO_OPTION) == 0) action.accept("stop"); });
    ((JPanel) ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.SOUTH)).add(b);
  }
  void update(String text) {
    // Restoring the caret keeps a refresh from jumping back to the start. The clamp is needed
    // because setCaretPosition rejects positions past the end, so a caret at 500 in new
    // 320-character text lands at 320.
    int caret = details.getCaretPosition(); details.setText(text);
    details.setCaretPosition(Math.min(caret, text.length())); }
}
