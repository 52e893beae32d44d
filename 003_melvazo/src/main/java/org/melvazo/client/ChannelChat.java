/*
 * Chat panel with one read-only styled tab per channel and a shared input row. Incoming lines are
 * routed to a tab by their bracketed prefix, with emoji inserted as icons, and a sender name
 * becomes a clickable link when the knownName test accepts it; clicks on such links run the
 * public, private or info callbacks. Outgoing text goes to the sender callback with the selected
 * tab's title. The Staff tab exists only while staff access is granted, and staff lines are
 * dropped otherwise.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class ChannelChat extends JPanel {
    /**
     * Callbacks default to doing nothing and no name counts as known, so links appear only after
     * the owner replaces knownName.
     */
    Predicate<String> knownName = name -> false;
    Consumer<String> privateAction = name -> {};
    Consumer<String> infoAction = name -> {};
    Consumer<String> publicAction = name -> {};

    void linkPane(JTextPane pane) {
        pane.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                // Maps the click to a document offset and reads the "player69" attribute that
                // append puts on linked names; text without it is ignored.
                int position = pane.viewToModel2D(event.getPoint());
                if (position < 0) {
                    return;
                }
                Object player = pane.getStyledDocument().getCharacterElement(position)
                        .getAttributes().getAttribute("player69");
                if (!(player instanceof String name)) {
                    return;
                }
                // Left click runs publicAction; right click offers a menu for a private message or
                // player information; any other button does nothing.
                if (SwingUtilities.isLeftMouseButton(event)) {
                    publicAction.accept(name);
                    return;
                }
                if (!SwingUtilities.isRightMouseButton(event)) {
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                JMenuItem message = new JMenuItem("Private message " + name);
                JMenuItem info = new JMenuItem("View information");
                message.addActionListener(action -> privateAction.accept(name));
                info.addActionListener(action -> infoAction.accept(name));
                menu.add(message);
                menu.add(info);
                menu.show(pane, event.getX(), event.getY());
            }
        });
    }
    final JTabbedPane tabs = new JTabbedPane();
    /**
     * Insertion-ordered map from channel title to pane; it keeps the Staff pane even while its tab
     * is removed.
     */
    final Map<String, JTextPane> panes = new LinkedHashMap<>();
    final JTextField input = new JTextField();

    ChannelChat(BiConsumer<String, String> sender) {
        super(new BorderLayout());
        setBackground(TitanTheme.FIELD);
        for (String name : List.of("World", "Trade", "Private", "Party", "Clan", "Alliance", "Staff")) {
            JTextPane pane = new JTextPane();
            pane.setEditable(false);
            pane.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 13));
            pane.setBackground(getBackground());
            linkPane(pane);
            panes.put(name, pane);
            tabs.addTab(name, new JScrollPane(pane));
        }
        // All seven tabs are added above, so this removes Staff until access is granted.
        setStaffAccess(false);
        add(tabs);
        JButton me = new JButton("SAY");
        JPanel row = new JPanel(new BorderLayout());
        row.add(me, BorderLayout.WEST);
        row.add(input);
        row.add(ChatEmoji.button(input), BorderLayout.EAST);
        add(row, BorderLayout.SOUTH);
        // Sends the stripped text with the selected tab's title; blank input never reaches the
        // callback, and the field is cleared only after a send.
        Runnable send = () -> {
            String text = input.getText().strip();
            if (!text.isEmpty()) {
                sender.accept(tabs.getTitleAt(tabs.getSelectedIndex()), text);
                input.setText("");
            }
        };
        me.addActionListener(event -> send.run());
        input.addActionListener(event -> send.run());
    }

    /**
     * Checks prefixes such as "[Trade]" in order; "[Group]" maps to Party, and anything unmatched,
     * including unknown prefixes, goes to World.
     */
    static String channel(String line) {
        for (String name : List.of("Trade", "Private", "Clan", "Alliance", "Staff")) {
            if (line.startsWith("[" + name + "]")) {
                return name;
            }
        }
        return line.startsWith("[Group]") ? "Party" : "World";
    }

    boolean staffAccess;

    void setStaffAccess(boolean allowed) {
        staffAccess = allowed;
        int index = tabs.indexOfTab("Staff");
        if (!allowed && index >= 0) {
            tabs.removeTabAt(index);
        } else if (allowed && index < 0) {
            // Granting access again appends the tab at the end, after the others.
            tabs.addTab("Staff", new JScrollPane(panes.get("Staff")));
        }
        // Revoking also wipes the staff history so it does not reappear on a later grant.
        if (!allowed) {
            panes.get("Staff").setText("");
        }
    }

    void clear() {
        for (JTextPane pane : panes.values()) {
            pane.setText("");
        }
        input.setText("");
    }

    void append(String line, Color color) {
        append(line, color, "");
    }

    void append(String line, Color color, String timestamp) {
        // Staff lines are dropped entirely while access is off.
        if (channel(line).equals("Staff") && !staffAccess) {
            return;
        }
        // Private lines are written to both the Private and World panes; every other line goes
        // only to its own pane.
        for (String channel : channel(line).equals("Private") ? List.of("Private", "World") : List.of(channel(line))) {
            JTextPane pane = panes.get(channel);
            StyledDocument document = pane.getStyledDocument();
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, color);
            try {
                int start = document.getLength();
                ChatEmoji.insert(document, timestamp + line + "\n", style);
                // Strips one leading bracket prefix and its space to find "name: text". Example:
                // line "[Trade] Bob: hi" with timestamp "12:00 " gives body "Bob: hi" and a prefix
                // of 8, so the link covers 3 characters from start+6+8.
                String body = line.replaceFirst("^\\[[^\\]]+\\] ", "");
                int separator = body.indexOf(": ");
                // A separator above zero requires a non-empty name before the first ": ".
                if (separator > 0) {
                    String name = body.substring(0, separator);
                    if (knownName.test(name)) {
                        SimpleAttributeSet link = new SimpleAttributeSet(style);
                        link.addAttribute("player69", name);
                        StyleConstants.setUnderline(link, true);
                        StyleConstants.setForeground(link, new Color(0xb0, 0x91, 0xed));
                        document.setCharacterAttributes(start + timestamp.length() + (line.length() - body.length()), name.length(), link, false);
                    }
                }
                // Once a pane exceeds 40,000 characters, its oldest 10,000 are removed.
                if (document.getLength() > 40_000) {
                    document.remove(0, 10_000);
                }
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            ClientPanel.followChat(pane);
        }
    }
}
