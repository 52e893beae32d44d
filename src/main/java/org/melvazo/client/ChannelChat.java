/*
 * Shows chat as one tabbed, read-only log per channel, with an input bar that sends typed text to
 * the channel of the selected tab. The owner wires behaviour in through the public function fields
 * (name lookup, click actions, extra menu items, own name) and feeds lines in through append,
 * which routes each message by its bracketed prefix. Sender names in logged lines become styled
 * links, and linkPane's mouse listener reads those link attributes back to run the click actions.
 * Staff and Council tabs stay hidden until the matching access setter enables them.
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

/**
 * Swing component, so every method here is meant to run on the event dispatch thread.
 */
final class ChannelChat extends JPanel {
    final JTabbedPane tabs = new JTabbedPane();
    /**
     * Insertion order keeps the constructor's channel order; Staff and Council panes stay in the
     * map even while their tabs are hidden, so append and the access setters can always look them
     * up.
     */
    final Map<String, JTextPane> panes = new LinkedHashMap<>();
    final JTextField input = new JTextField();
    final JButton say = new JButton("SAY");
    /**
     * Defaults do nothing, so the panel works before the owner sets these; knownName decides which
     * non-private senders become links.
     */
    Predicate<String> knownName = name -> false;
    java.util.function.Consumer<String> privateAction = name -> {}, infoAction = name -> {};
    java.util.function.Consumer<String> publicAction = name -> {};
    BiConsumer<JPopupMenu, String> contextActions = (menu, name) -> {};
    java.util.function.Supplier<String> selfName = () -> "";
    boolean staffAccess, councilAccess;

    void linkPane(JTextPane pane) {
        TradeLinks194.install(pane);
        pane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // Maps the click point to a document offset, which is negative when no text
                // position is found there.
                int position = pane.viewToModel2D(event.getPoint());
                if (position < 0
                        || !(pane.getStyledDocument().getCharacterElement(position)
                        .getAttributes().getAttribute("player69") instanceof String player)) return;
                if (SwingUtilities.isLeftMouseButton(event)) {
                    // Private lines carry a second attribute naming the other party, so
                    // left-clicking either name in a private line answers that party instead of
                    // running the public action.
                    if (pane.getStyledDocument().getCharacterElement(position)
                            .getAttributes().getAttribute("private123") instanceof String who)
                        privateAction.accept(who);
                    else publicAction.accept(player);
                    return;
                } else if (!SwingUtilities.isRightMouseButton(event)) return;
                JPopupMenu menu = new JPopupMenu();
                JMenuItem message = new JMenuItem("Private message " + player);
                JMenuItem info = new JMenuItem("View information");
                message.addActionListener(item -> privateAction.accept(player));
                info.addActionListener(item -> infoAction.accept(player));
                // contextActions runs after the two built-in items, so anything the owner adds
                // appears below them.
                menu.add(message); menu.add(info); contextActions.accept(menu, player);
                menu.show(pane, event.getX(), event.getY());
            }
        });
    }

    ChannelChat(BiConsumer<String, String> submit) {
        super(new BorderLayout()); setBackground(TitanTheme.FIELD);
        // Every pane is built up front, including Staff and Council, so hiding a tab later never
        // loses the pane object.
        for (String channel : List.of("World", "Trade", "Private", "Party",
                "Clan", "Alliance", "Staff", "Council")) {
            JTextPane pane = new JTextPane(); pane.setEditable(false);
            pane.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 13));
            pane.setBackground(getBackground()); linkPane(pane); panes.put(channel, pane);
            tabs.addTab(channel, new JScrollPane(pane));
        }
        // Both calls run while the access flags are still false, so they only remove the Staff and
        // Council tabs and clear nothing in World.
        setStaffAccess(false); setCouncilAccess(false); add(tabs);
        JPanel bar = new JPanel(new BorderLayout()); bar.add(say, BorderLayout.WEST);
        bar.add(input); bar.add(ChatEmoji.button(input), BorderLayout.EAST); add(bar, BorderLayout.SOUTH);
        // Blank or whitespace-only input is neither sent nor cleared; the submit callback gets the
        // selected tab's title as the channel name.
        Runnable send = () -> { String text = input.getText().strip(); if (!text.isEmpty()) {
            submit.accept(tabs.getTitleAt(tabs.getSelectedIndex()), text); input.setText(""); } };
        // Right-clicking SAY offers a menu of the currently visible channels
        JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent event) {
                // The menu is rebuilt on every opening, so it always matches the tabs shown at
                // that moment, including Staff and Council once access is granted.
                menu.removeAll();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    String tab = tabs.getTitleAt(i);
                    JMenuItem item = new JMenuItem(tab); item.addActionListener(action ->
                            tabs.setSelectedIndex(tabs.indexOfTab(tab))); menu.add(item);
                } } public void popupMenuWillBecomeInvisible(
                javax.swing.event.PopupMenuEvent event) {}
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent event) {}
        }); say.setComponentPopupMenu(menu);
        // The SAY button and the Enter key in the field share one send path.
        say.addActionListener(event -> send.run()); input.addActionListener(event -> send.run());
        ChatLinks223.install(this);
    }

    /**
     * Detects the channel from the leading bracket tag, either "[Clan] ..." or "[Clan: ...", so
     * "[Private: Ann] hi" gives Private. "[Group]" maps to the Party tab, and untagged or unknown
     * tags fall back to World.
     */
    static String channel(String text) {
        for (String channel : List.of("Trade", "Private", "Clan",
                "Alliance", "Staff", "Council")) if (text.startsWith("[" + channel + "]")
                || text.startsWith("[" + channel + ": ")) return channel;
        return text.startsWith("[Group]") ? "Party" : "World";
    }

    void setStaffAccess(boolean enabled) {
        // removed is true only when access is being taken away after having been granted.
        boolean removed = staffAccess && !enabled; staffAccess = enabled;
        int index = tabs.indexOfTab("Staff");
        if (!enabled && index >= 0) tabs.removeTabAt(index);
        else if (enabled && index < 0) tabs.addTab("Staff", new JScrollPane(panes.get("Staff")));
        // World also mirrors staff lines, so losing access wipes World too; the initial call from
        // the constructor clears only the Staff pane.
        if (!enabled) { panes.get("Staff").setText(""); if (removed) panes.get("World").setText(""); }
    }

    void setCouncilAccess(boolean enabled) {
        boolean removed = councilAccess && !enabled; councilAccess = enabled;
        int index = tabs.indexOfTab("Council");
        if (!enabled && index >= 0) tabs.removeTabAt(index);
        else if (enabled && index < 0)
            tabs.addTab("Council", new JScrollPane(panes.get("Council")));
        if (!enabled) panes.get("Council").setText("");
        // removed implies enabled is false, so this clears World only on a real loss of council
        // access.
        if (removed) panes.get("World").setText("");
    }

    void clear() {
        for (JTextPane pane : panes.values()) pane.setText("");
        input.setText("");
    }

    /**
     * Appends with no prefix text before the message.
     */
    void append(String message, Color color) { append(message, color, ""); }

    void append(String message, Color color, String prefix) {
        // Staff and Council lines are dropped entirely while access is off, so they never reach
        // World either.
        if (channel(message).equals("Staff") && !staffAccess) return;
        if (channel(message).equals("Council") && !councilAccess) return;
        // Channel lines are written twice, once to their own tab and once to World; World-only
        // lines are written once.
        var targets = channel(message).equals("World")
                ? List.of("World") : List.of(channel(message), "World");
        for (String name : targets) { JTextPane pane = panes.get(name);
            StyledDocument document = pane.getStyledDocument();
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            StyleConstants.setForeground(attrs, color);
            // start records the offset where this line begins, so link ranges can be placed
            // relative to it.
            try { int start = document.getLength();
                TradeLinks194.insert(document, prefix + message + "\n", attrs);
                // Strips the first bracket tag, so "[Clan] Bob: hi" leaves "Bob: hi" and the
                // sender part is "Bob".
                String body = message.replaceFirst("^\\[[^\\]]+\\] ", "");
                int separator = body.indexOf(": ");
                // Turn sender (and recipient) names before ": " into clickable player links
                if (separator > 0) for (String player : body.substring(0,
                        separator).split(" → ")) if (channel(message)
                        .equals("Private") || knownName.test(player)) {
                    SimpleAttributeSet link = new SimpleAttributeSet(attrs);
                    link.addAttribute("player69", player);
                    if (channel(message).equals("Private")) {
                        String[] parties = body.substring(0, separator).split(" → ", 2);
                        // When the clicked name is one's own and two parties are shown, the reply
                        // target is the other one: for "Me → Ann: hi" with own name "Me", both
                        // names point to Ann.
                        String target = player.equalsIgnoreCase(selfName.get()) && parties.length == 2
                                ? parties[0].equalsIgnoreCase(player) ? parties[1] : parties[0] : player;
                        link.addAttribute("private123", target);
                    }
                    StyleConstants.setUnderline(link, true);
                    StyleConstants.setForeground(link, new Color(176, 145, 237));
                    // The link covers the first place the name occurs after the tag, shifted past
                    // the prefix and the tag.
                    document.setCharacterAttributes(start + prefix.length() + message.length() - body.length()
                            + body.indexOf(player), player.length(), link, false);
                }
                // Keep the log bounded by dropping the oldest text
                if (document.getLength() > 40_000) document.remove(0, 10_000);
            } catch (BadLocationException error) { throw new IllegalStateException(error); }
            // Runs once per target pane, so both World and the channel tab follow new text.
            ClientPanel.followChat(pane); }
    }
}
