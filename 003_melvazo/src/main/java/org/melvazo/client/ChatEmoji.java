/*
 * Turns a fixed set of symbols into icons cut from one atlas image and offers them in chat input.
 * SYMBOLS and NAMES are parallel arrays: a symbol's index picks both its atlas cell, in an 8-by-7
 * grid read row by row, and its name. icon builds and caches a 28-pixel image per symbol; insert
 * writes text into a styled document with those icons attached; button and show add a picker and
 * shortcuts to a text field; expand replaces :name: codes and a few text smileys with symbols.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** Emoji icons, picker and keyboard shortcuts for chat input. */
final class ChatEmoji {
    static final String[] SYMBOLS = {
            "☺", "😀", "😁", "😂", "😉", "😍", "😎", "😢", "😡", "😮", "😴", "😈", "❤", "👍", "👎", "👏",
            "🎉", "⚔", "🔥", "❄", "⚡", "☀", "☾", "💀", "☯", "✝", "☥", "🔱", "🛡", "👑", "🏹", "🪓",
            "🔨", "🗡", "🐉", "🐺", "🦊", "🐾", "🌹", "🍀", "💎", "🪙", "🎣", "🌱", "🧪", "📜", "🔑", "🏰",
            "🚢", "🧙", "👻", "🙏", "💪", "🍻", "🤝", "💔"
    };
    static final String[] NAMES = {"smile", "grin", "beam", "laugh", "wink", "love", "cool", "sad", "angry", "surprise", "sleep", "devil", "heart", "yes", "no", "clap", "party", "swords", "fire", "ice", "lightning", "sun", "moon", "skull", "order", "chaos", "ankh", "trident", "shield", "crown", "bow", "axe", "hammer", "dagger", "dragon", "wolf", "fox", "pet", "rose", "luck", "titanium", "gold", "fish", "seed", "potion", "scroll", "key", "castle", "ship", "mage", "ghost", "pray", "strong", "cheers", "handshake", "brokenheart"};
    static final Map<String, ImageIcon> ICONS = new HashMap<>();
    /**
     * Read at most once and shared by load and icon, which both synchronize on the class.
     */
    static BufferedImage atlas;

    /**
     * Explicit load from a home directory; a read failure leaves atlas null, so a later call tries
     * again.
     */
    static synchronized void load(Path home) {
        if (atlas != null) {
            return;
        }
        try {
            atlas = AssetStore101.readNow(home.resolve("assets/classic/emojis68.png"));
        } catch (IOException e) {
            throw new IllegalStateException("Missing TitanSwords emojis", e);
        }
    }

    static synchronized ImageIcon icon(String symbol) {
        return ICONS.computeIfAbsent(symbol, ignored -> {
            try {
                // If load was never called, the atlas is read relative to the "ds.home" system
                // property, or the current directory when it is unset.
                if (atlas == null) {
                    atlas = AssetStore101.readNow(Path.of(System.getProperty("ds.home", "."),
                            "assets/classic/emojis68.png"));
                }
                int index = Arrays.asList(SYMBOLS).indexOf(symbol);
                if (index < 0) {
                    // Only symbols in SYMBOLS have cells; when this throws, nothing is stored in
                    // the cache.
                    throw new IllegalArgumentException("Unknown emoji");
                }
                // Each cell edge comes from the next cell's start, so rounding leaves no gaps.
                // Example: index 10 is column 2, row 1; with a 400-pixel-wide atlas, x is 100 and
                // the width 50.
                int sourceX = index % 8 * atlas.getWidth() / 8;
                int sourceY = index / 8 * atlas.getHeight() / 7;
                int sourceWidth = (index % 8 + 1) * atlas.getWidth() / 8 - sourceX;
                int sourceHeight = (index / 8 + 1) * atlas.getHeight() / 7 - sourceY;
                BufferedImage scaled = new BufferedImage(28, 28, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(atlas, 0, 0, 28, 28, sourceX, sourceY, sourceX + sourceWidth, sourceY + sourceHeight, null);
                g.dispose();
                return new ImageIcon(scaled, NAMES[index]);
            } catch (IOException e) {
                throw new IllegalStateException("Missing TitanSwords emoji artwork", e);
            }
        });
    }

    static void insert(StyledDocument document, String text, AttributeSet base) throws BadLocationException {
        int plainStart = 0;
        // Walks by code point so emoji outside the basic plane are read whole. Each plain run
        // between known symbols is inserted in one call, and each symbol is inserted as its own
        // text carrying an icon attribute, so the document text still holds the symbol.
        for (int i = 0; i < text.length();) {
            String symbol = new String(Character.toChars(text.codePointAt(i)));
            var icon = Arrays.asList(SYMBOLS).contains(symbol) ? icon(symbol) : null;
            if (icon == null) {
                i += symbol.length();
                continue;
            }

            if (i > plainStart) {
                document.insertString(document.getLength(), text.substring(plainStart, i), base);
            }
            SimpleAttributeSet emoji = new SimpleAttributeSet(base);
            StyleConstants.setIcon(emoji, icon);
            document.insertString(document.getLength(), symbol, emoji);
            i += symbol.length();
            // A variation selector right after an emoji is dropped instead of being inserted as
            // plain text.
            if (i < text.length() && text.charAt(i) == '\uFE0F') {
                i++;
            }
            plainStart = i;
        }
        if (plainStart < text.length()) {
            document.insertString(document.getLength(), text.substring(plainStart), base);
        }
    }

    static JButton button(JTextField field) {
        JButton button = new JButton(icon("💀"));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setToolTipText("Emojis (Ctrl+E)");
        button.setName("Emoji picker");
        button.addActionListener(event -> show(button, field));
        // Ctrl+E opens the picker from the field itself.
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "emoji-picker");
        field.getActionMap().put("emoji-picker", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                show(button, field);
            }
        });
        // Ctrl+Alt+1 through 9 insert the first nine symbols at the caret, replacing any
        // selection.
        for (int i = 0; i < 9; i++) {
            int index = i;
            String key = "emoji-" + i;
            field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), key);
            field.getActionMap().put(key, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    field.replaceSelection(SYMBOLS[index]);
                }
            });
        }
        return button;
    }

    static void show(JComponent anchor, JTextField field) {
        JPopupMenu menu = new JPopupMenu();
        // Zero rows with 8 columns lets the grid add as many rows as the symbols need.
        menu.setLayout(new GridLayout(0, 8, 3, 3));
        for (int i = 0; i < SYMBOLS.length; i++) {
            String symbol = SYMBOLS[i];
            JMenuItem item = new JMenuItem(icon(symbol));
            item.setPreferredSize(new Dimension(40, 38));
            // The tooltip shows the :name: code that expand understands.
            item.setToolTipText(NAMES[i] + "  :" + NAMES[i] + ":");
            item.getAccessibleContext().setAccessibleName(NAMES[i]);
            item.addActionListener(event -> {
                field.replaceSelection(symbol);
                field.requestFocusInWindow();
            });
            menu.add(item);
        }
        // The negative y offset opens the menu above the anchor.
        menu.show(anchor, 0, -menu.getPreferredSize().height);
    }

    /**
     * Named codes are replaced first, then the ASCII smileys; every match is case-sensitive and is
     * replaced anywhere in the text.
     */
    static String expand(String text) {
        for (int i = 0; i < NAMES.length; i++) {
            text = text.replace(":" + NAMES[i] + ":", SYMBOLS[i]);
        }
        return text.replace(":-)", "☺").replace(":)", "☺").replace(";)", "😉")
                .replace(":D", "😁").replace(":(", "😢");
    }
}
