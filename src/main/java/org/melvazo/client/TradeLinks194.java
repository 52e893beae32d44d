/*
 * Adds an "Add to Trade chat…" entry to the inventory item popup and turns encoded item tokens in
 * Trade chat lines into underlined links with optional thumbnails, which open a details dialog on
 * left click. attach must run first: it stores the panel in host, and insert later uses that panel
 * to render artwork. Both attach and the artwork lookup reach ClientPanel's private members by
 * reflection. insert puts a String[] attribute on each link, and the mouse listener from install
 * reads it back on click.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.melvazo.net.Wire;

/**
 * Lets a player reference an inventory item in Trade chat and renders such
 * references as clickable links.
 */
final class TradeLinks194 {
  /** Base64URL of four NUL-separated fields, the first being the item name. */
  static final Pattern TOKEN = Pattern.compile("\\[item194:([A-Za-z0-9_-]{1,12000})\\]");
  /**
   * Weak, so the static renderer does not keep the panel alive; it is empty until attach runs, and
   * insert then skips artwork.
   */
  static WeakReference<ClientPanel> host = new WeakReference<>(null);

  /**
   * Reads a declared ClientPanel field by name, bypassing access checks; a missing or renamed
   * field throws NoSuchFieldException, which callers handle as a reflective failure.
   */
  static Object field(ClientPanel panel, String name)
      throws ReflectiveOperationException {
    final var field = ClientPanel.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(panel);
  }

  /** Adds the item listing action to the item context menu. */
  @SuppressWarnings("unchecked")
  static void attach(ClientPanel panel, JPopupMenu itemMenu) {
    host = new WeakReference<>(panel);
    final var add = new JMenuItem("Add to Trade chat…");
    itemMenu.add(add);
    itemMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // The entry stays hidden unless an item frame whose field 0 equals the selected name has
        // at least ten fields and field 9 is "true"; any reflective failure also leaves it hidden.
        boolean visible = false;
        try {
          final var selected = (String) field(panel, "selectedItem");
          final var items = (List<Wire.Frame>) field(panel, "items");
          for (final var item : items) {
            // Checking the size first means at(9) is never read on shorter frames.
            if (item.at(0).equals(selected) && item.fields().size() > 9
                && item.at(9).equals("true")) {
              visible = true;
              break;
            }
          }
        } catch (ReflectiveOperationException ignored) {
        }
        add.setVisible(visible);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

      @Override
      public void popupMenuCanceled(PopupMenuEvent event) {}
    });
    add.addActionListener(event -> {
      try {
        final var selected = (String) field(panel, "selectedItem");
        // Nothing is appended when the selection is blank.
        if (selected.isBlank()) return;
        final var chat = (ChannelChat) field(panel, "channelChat");
        chat.tabs.setSelectedIndex(chat.tabs.indexOfTab("Trade"));
        final var current = chat.input.getText();
        // A space separates existing text from the reference and another follows it, so "hi" with
        // selection "Sword" becomes "hi [item:Sword] ".
        final var value = (current.isBlank() ? "" : current + " ") + "[item:" + selected + "] ";
        chat.input.setText(value);
        chat.input.setCaretPosition(value.length());
        chat.input.requestFocusInWindow();
      } catch (ReflectiveOperationException cause) {
        throw new IllegalStateException("Cannot prepare item listing", cause);
      }
    });
  }

  /**
   * Returns the four decoded fields, or null when the token is not valid Base64URL, does not split
   * into exactly four parts, the first part exceeds 300 characters or the fourth exceeds 1500. The
   * -1 limit keeps trailing empty fields, so "a\0b\0c\0" still yields four parts.
   */
  static String[] decode(String token) {
    try {
      final var parts = new String(
        Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8)
        .split("\0", -1);
      return parts.length == 4 && parts[0].length() <= 300 && parts[3].length() <= 1500
        ? parts : null;
    } catch (IllegalArgumentException cause) {
      return null;
    }
  }

  static void insert(StyledDocument document, String line,
      AttributeSet normal) throws BadLocationException {
    // Only lines starting with "[Trade] " are scanned for tokens; every other line goes straight
    // to emoji rendering.
    if (!line.startsWith("[Trade] ")) {
      ChatEmoji.insert(document, line, normal);
      return;
    }
    final var matcher = TOKEN.matcher(line);
    // written marks how much of line has already been emitted; the text between tokens is flushed
    // just before each link.
    int written = 0;
    while (matcher.find()) {
      final var item = decode(matcher.group(1));
      // A token that fails to decode is skipped without advancing written, so its raw text comes
      // out with the next flushed span.
      if (item == null) continue;
      ChatEmoji.insert(document, line.substring(written, matcher.start()), normal);
      final var link = new SimpleAttributeSet(normal);
      // The decoded fields travel on the link's attributes so the click handler from install can
      // recover them.
      link.addAttribute("tradeItem194", item);
      StyleConstants.setUnderline(link, true);
      final var client = host.get();
      BufferedImage artwork = null;
      if (client != null) {
        try {
          final var itemArtwork = ClientPanel.class.getDeclaredMethod(
            "itemArtwork", Wire.Frame.class);
          itemArtwork.setAccessible(true);
          // Builds an ITEM frame from fields 0, 2 and 1 and asks the panel's private itemArtwork
          // method for an image.
          artwork = (BufferedImage) itemArtwork.invoke(client, Wire.of("ITEM", "trade-link",
            item[0], 1, item[2], false, item[1]));
        } catch (ReflectiveOperationException ignored) {
          // Artwork is optional; the link is inserted without it.
        }
      }
      if (artwork != null) {
        final var icon = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        final var g = icon.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Fits the artwork inside 24×24, keeps its aspect ratio and centres it: a 48×32 image
        // gives scale 0.5 and is drawn 24×16 at (0, 4).
        final var scale = Math.min(24d / artwork.getWidth(),
          24d / artwork.getHeight());
        final int width = (int) (artwork.getWidth() * scale);
        final int height = (int) (artwork.getHeight() * scale);
        g.drawImage(artwork, (24 - width) / 2, (24 - height) / 2, width, height, null);
        g.dispose();
        var artworkStyle = new SimpleAttributeSet(link);
        StyleConstants.setIcon(artworkStyle, new ImageIcon(icon));
        // The icon sits on a single space that also carries the link attributes, so clicking the
        // thumbnail opens the same item.
        document.insertString(document.getLength(), " ", artworkStyle);
      }
      document.insertString(document.getLength(), "[" + item[0] + "]", link);
      written = matcher.end();
    }
    // Flushes everything after the last decoded token, or the whole line if no token decoded.
    ChatEmoji.insert(document, line.substring(written), normal);
  }

  static void install(JTextPane chat) {
    chat.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        if (!SwingUtilities.isLeftMouseButton(event)) return;
        // viewToModel2D returns -1 when the point maps to no text position.
        final int offset = chat.viewToModel2D(event.getPoint());
        if (offset < 0) return;
        final var attributes = chat.getStyledDocument()
          .getCharacterElement(offset).getAttributes();
        // Only text written by insert carries a String[] under this key; other clicks are ignored.
        if (!(attributes.getAttribute("tradeItem194") instanceof String[] item)) return;

        // Shows field 0, a blank line, field 2, then field 3, or a default notice when field 3 is
        // blank.
        final var view = new JTextArea(item[0] + "\n\n" + item[2] + "\n"
          + (item[3].isBlank()
            ? "Item listed in Trade chat. Confirm the item in the trade window before accepting."
            : item[3]));
        view.setEditable(false);
        view.setLineWrap(true);
        view.setWrapStyleWord(true);
        view.setBackground(TitanTheme.FIELD);
        view.setForeground(TitanTheme.TEXT);
        final var scroll = new JScrollPane(view);
        scroll.setPreferredSize(new Dimension(440, 300));
        JOptionPane.showMessageDialog(chat, scroll, "Listed item", JOptionPane.PLAIN_MESSAGE);
      }
    });
  }
}
