/*
 * Shows the online players as a searchable, sorted list with one rendered panel per row and a
 * right-click menu. `refresh` stores a full snapshot in `players`. `filter` rebuilds the list
 * model from that snapshot using the search text. The cell renderer calls `row`, which builds a
 * fresh panel from a frame's numbered fields. `mentorAction` must be called once to enable the
 * right-click menu; the `profileAction`, `privateAction` and `contextActions` callbacks are read
 * only at click time, so callers may assign them before or after that call.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

/** Online-player list with clan and role icons, status labels and search. */
final class OnlinePlayers extends JPanel {
    /**
     * Holds only the filtered, sorted view; the full set lives in `players`, and `filter` is the
     * only place that repopulates this model.
     */
    final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
    final JList<Wire.Frame> list = new JList<>(model);
    final JTextField search = new JTextField();
    /**
     * Starts as an empty immutable list, so a first `refresh` with an empty list returns early
     * without touching the model.
     */
    List<Wire.Frame> players = List.of();
    final ClassicSkin skin;
    OnlinePlayers(ClassicSkin skin) {
        super(new BorderLayout(4, 4));
        this.skin = skin;
        setBackground(TitanTheme.BACK);
        JPanel find = new JPanel(new BorderLayout());
        find.add(new JLabel("Search"), BorderLayout.NORTH); find.add(search); add(find, BorderLayout.NORTH);
        // The fixed 48-pixel height matches the 750×48 size that `row` gives each panel, so the
        // list never measures renderers itself.
        list.setFixedCellHeight(48);
        list.setFont(new Font("Arial", Font.PLAIN, 15));
        search.setToolTipText("Find online players");
        add(new JScrollPane(list));
        // The renderer ignores index and focus; only the selection flag changes the panel, which
        // `row` turns into its background colour.
        list.setCellRenderer((items, frame, index, selected, focus) -> row(frame, selected));
        // All three document events re-run `filter`, so every keystroke, deletion or paste narrows
        // or widens the list at once.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) { filter(); }
            public void removeUpdate(DocumentEvent event) { filter(); }
            public void changedUpdate(DocumentEvent event) { filter(); }
        });
    }
    /**
     * Builds one popup whose first two items, mentor offer and view info, are fixed; both act on
     * field 0 of the selected frame and do nothing when nothing is selected.
     */
    void mentorAction(Consumer<String> action) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem offer = new JMenuItem("Offer to be mentor");
        offer.addActionListener(event -> {
            Wire.Frame frame = list.getSelectedValue(); if (frame != null) action.accept(frame.at(0));
        });
        menu.add(offer);
        JMenuItem profile = new JMenuItem("View info");
        // `profileAction` is looked up when the item fires, not when it is built, so a later
        // assignment to the field still takes effect.
        profile.addActionListener(event -> { Wire.Frame frame = list.getSelectedValue(); if (frame != null) profileAction.accept(frame.at(0)); });
        menu.add(profile);
        list.addMouseListener(new MouseAdapter() {
            // Called from both press and release because the popup trigger arrives on different
            // events on different platforms; non-trigger events return at once.
            void show(MouseEvent event) {
                if (!event.isPopupTrigger()) return;
                int row = list.locationToIndex(event.getPoint());
                // `locationToIndex` returns the nearest row even for a click in the empty space
                // below the last row, so the bounds check rejects clicks that miss every cell.
                if (row < 0 || !list.getCellBounds(row, row).contains(event.getPoint())) return;
                list.setSelectedIndex(row);
                while (menu.getComponentCount() > 2) menu.remove(2);
                // The name is captured now, so the private-message item still targets this player
                // even if the selection changes before it is clicked.
                String name = list.getSelectedValue().at(0);
                JMenuItem privateMessage = new JMenuItem("Private message");
                privateMessage.addActionListener(ignored -> privateAction.accept(name));
                menu.add(privateMessage);
                // Callers may append further items for this name; they are removed again on the
                // next right-click by the trimming above.
                contextActions.accept(menu, name);
                menu.show(list, event.getX(), event.getY());
            }
            @Override public void mousePressed(MouseEvent e) { show(e); } @Override public void mouseReleased(MouseEvent e) { show(e); }
        });
    }
    /**
     * No-op defaults let the menu items fire safely before any caller assigns real handlers.
     */
    Consumer<String> profileAction = name -> { }, privateAction = name -> { };
    BiConsumer<JPopupMenu, String> contextActions = (menu, name) -> { };
    /**
     * Bounds-checked field access that returns "" for missing fields: for a frame with 7 fields,
     * index 12 gives "", so `row` falls back to the generated clan icon name.
     */
    static String at(Wire.Frame frame, int index) { return frame.fields().size() > index ? frame.at(index) : ""; }
    void refresh(List<Wire.Frame> next) {
        // The equality check skips the rebuild when the same list arrives again, keeping scroll
        // position and selection; `List.copyOf` gives an unmodifiable snapshot, so later changes
        // to the caller's list do not leak in.
        if (players.equals(next)) return; players = List.copyOf(next); filter();
    }
    /**
     * Sort example: a player with roles in field 5 and field 1 "9" ranks above one with no roles
     * and "12"; among players with roles, "12" precedes "9", and ties fall back to the name,
     * ignoring case.
     */
    void filter() {
        // The selection is read before `clear`, because clearing the model discards it.
        Wire.Frame selected = list.getSelectedValue(); model.clear();
        // An empty search matches everyone, since every name contains ""; `Locale.ROOT` keeps case
        // folding independent of the user's locale.
        String needle = search.getText().toLowerCase(Locale.ROOT);
        // Players with roles first, then by descending field 1, then by name.
        players.stream().filter(player -> player.at(0).toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparingInt((Wire.Frame p) -> at(p, 5).isBlank() ? 1 : 0)
                        .thenComparing(Comparator.comparingInt((Wire.Frame p) -> Integer.parseInt(p.at(1))).reversed())
                        .thenComparing(p -> p.at(0), String.CASE_INSENSITIVE_ORDER))
                .forEach(model::addElement);
        // Keep the selected player selected across refreshes.
        if (selected != null) for (int i = 0; i < model.size(); i++)
            if (model.get(i).at(0).equals(selected.at(0))) { list.setSelectedIndex(i); break; }
    }
    /**
     * Role icons use the default 40-pixel size.
     */
    void icon(JPanel row, String key) { icon(row, key, 40); }
    void icon(JPanel row, String key, int size) {
        // When the skin has no image for the key, nothing is added and the row simply shows one
        // icon fewer.
        var image = skin.image(key); if (image != null) row.add(new JLabel(new ImageIcon(image.getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH))));
    }

    /**
     * Clan icon: shown only if field 6 is set; it uses field 12 as the image key, or else
     * "clan-<field 6>.png", and shrinks to 10 pixels when field 7 equals "Recruit" in any case.
     */
    JPanel row(Wire.Frame frame, boolean selected) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        panel.setBackground(selected ? TitanTheme.SELECT : TitanTheme.BACK); panel.setForeground(TitanTheme.TEXT);
        if (!at(frame, 6).isEmpty()) icon(panel, at(frame, 12).isEmpty() ? "clan-" + at(frame, 6) + ".png" : at(frame, 12), at(frame, 7).equalsIgnoreCase("Recruit") ? 10 : 40);
        // Field 5 is split on commas with optional spaces, so "HEAD_ADMIN, ADMIN" yields two
        // roles, and ADMIN is then skipped so only the head-admin icon appears.
        for (String role : at(frame, 5).split(",\\s*")) {
            if (role.equals("ADMIN") && at(frame, 5).contains("HEAD_ADMIN")) continue;
            String key = RoleArtwork.icon(role); if (!key.isEmpty()) icon(panel, key);
        }
        // Field 14 becomes a star whose tooltip carries its text.
        if (!at(frame, 14).isEmpty()) { JLabel title = new JLabel("★"); title.setToolTipText(at(frame, 14)); panel.add(title); }
        // Label reads as field 0 followed by field 1 in brackets, for example "Ann [12]".
        JLabel name = new JLabel(frame.at(0) + " [" + frame.at(1) + "]"); panel.add(name);
        // The icon and the field 4 label appear only for these four values of field 3; any other
        // value adds neither.
        String order = at(frame, 3); if (List.of("Sun", "Moon", "Order", "Chaos").contains(order)) { icon(panel, "User" + order + ".Picture"); panel.add(new JLabel(at(frame, 4))); }
        // `parseBoolean` is true only for "true" in any case, so missing fields, which read as "",
        // never add the labels.
        if (Boolean.parseBoolean(at(frame, 10))) panel.add(new JLabel("Criminal")); if (Boolean.parseBoolean(at(frame,11))) panel.add(new JLabel("Silenced"));
        // Applied after all children exist so every label shares the list font; non-opaque
        // children let the panel's selection background show through.
        for (var child : panel.getComponents()) { child.setFont(list.getFont()); child.setForeground(TitanTheme.TEXT); if (child instanceof JComponent component) component.setOpaque(false); }
        // Must follow the loop above, which resets every child's foreground and would otherwise
        // overwrite this red.
        if (Boolean.parseBoolean(at(frame, 13))) name.setForeground(new Color(255, 75, 75));
        panel.setToolTipText("Right-click " + frame.at(0) + " for info and actions.");
        // Gives the panel a concrete size and lays out its children immediately; the height
        // matches the list's fixed cell height.
        panel.setSize(750, 48); panel.doLayout(); return panel;
    }
}
