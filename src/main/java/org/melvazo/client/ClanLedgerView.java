/*
 * A read-only styled mirror of a plain text area. It listens to the source document and rebuilds
 * the whole styled view on every insertion or removal. Attribute-only changes are ignored because
 * plain text has none that matter here.
 */
package org.melvazo.client;

final class ClanLedgerView extends javax.swing.JTextPane {
  ClanLedgerView(javax.swing.JTextArea source) {
    super();
    setEditable(false);
    setOpaque(false);
    setMargin(new java.awt.Insets(5, 6, 8, 6));
    source.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override
      public void insertUpdate(javax.swing.event.DocumentEvent event) {
        display(source.getText());
      }

      @Override
      public void removeUpdate(javax.swing.event.DocumentEvent event) {
        display(source.getText());
      }

      @Override
      public void changedUpdate(javax.swing.event.DocumentEvent event) {}
    });
    // Renders the current text once, since the listener only fires on later edits.
    display(source.getText());
  }

  // Indented lines are entries, lines starting with a digit are timestamps, others are headings.
  void display(String text) {
    // A fresh document is built on each call and swapped in whole, instead of editing the
    // displayed one.
    var style = new javax.swing.text.DefaultStyledDocument();
    for (var line : text.split("\\R")) {
      // Skipping blank lines also guarantees charAt(0) below has a character to read.
      if (line.isBlank()) continue;
      // An entry begins with a space, so it can never also be a timestamp; the checks are mutually
      // exclusive.
      boolean entry = line.startsWith(" ");
      boolean timestamp = Character.isDigit(line.charAt(0));
      var attributes = new javax.swing.text.SimpleAttributeSet();
      javax.swing.text.StyleConstants.setFontFamily(attributes, "Serif");
      javax.swing.text.StyleConstants.setFontSize(attributes,
                                                  entry ? 16 : timestamp ? 13 : 20);
      javax.swing.text.StyleConstants.setBold(attributes, !entry && !timestamp);
      javax.swing.text.StyleConstants.setForeground(attributes,
        entry ? ClassicClan.IVORY : timestamp ? new java.awt.Color(201, 185, 203)
                                              : new java.awt.Color(235, 212, 251));
      try {
        int offset = style.getLength();
        // Leading spaces are stripped from the text itself; the visible indentation comes only
        // from the paragraph's left indent.
        style.insertString(offset, line.strip() + "\n", attributes);
        // Paragraph attributes are applied after insertion, to the paragraph containing offset.
        // Entries get a 12-point indent and 3 above, and headings get 10 above.
        javax.swing.text.StyleConstants.setLeftIndent(attributes, entry ? 12 : 0);
        javax.swing.text.StyleConstants.setSpaceAbove(attributes,
                                                      entry ? 3 : timestamp ? 0 : 10);
        style.setParagraphAttributes(offset, 1, attributes, false);
      } catch (javax.swing.text.BadLocationException impossible) {
        // Offsets always come from getLength, so a bad location cannot occur here.
        throw new IllegalStateException(impossible);
      }
    }
    setDocument(style);
    setCaretPosition(0);
  }
}
