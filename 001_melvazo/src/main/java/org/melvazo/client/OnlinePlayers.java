/*
 * Shows online players as a searchable list in which each entry is a raw player frame, drawn by
 * PlayerRows173. refresh stores a new snapshot only when it differs, and filter rebuilds the
 * visible model from that snapshot whenever the search text changes, keeping the selection by
 * name. mentorAction wires the right-click menu, combining fixed items with per-player items
 * supplied through the action fields.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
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

/** Searchable online-player list with skin icons and context-menu actions. */
final class OnlinePlayers extends JPanel {
    final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
    final JList<Wire.Frame> list = new JList<>(model);
    final JTextField search = new JTextField();
    final ClassicSkin skin;
    /**
     * The full unfiltered snapshot; the list model holds only the matching subset, in sorted
     * order.
     */
    List<Wire.Frame> players = List.of();
    OnlinePlayers(ClassicSkin skin) {
        super(new BorderLayout(4, 4)); this.skin = skin; setBackground(TitanTheme.BACK);
        JPanel top = new JPanel(new BorderLayout()); top.add(new JLabel("Search"), BorderLayout.NORTH); top.add(search); add(top, BorderLayout.NORTH);
        list.setFixedCellHeight(26);
        list.setFont(new Font("Arial", Font.PLAIN, 15));
        search.setToolTipText("Find online players"); add(new JScrollPane(list));
        // Every cell paint builds a fresh row panel from the frame.
        list.setCellRenderer((q, value, i, selected, focus) -> row(value, selected));
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filter(); }
            public void removeUpdate(DocumentEvent e) { filter(); }
            public void changedUpdate(DocumentEvent e) { filter(); }
        });
    }

    // Field at the given index, or empty when the frame is shorter.
    static String at(Wire.Frame frame, int index) { return frame.fields().size() > index ? frame.at(index) : ""; }
    /**
     * No-op defaults, so the menu works before callers set real handlers.
     */
    Consumer<String> profileAction = user -> {}, privateAction = user -> {};
    BiConsumer<JPopupMenu, String> contextActions = (menu, user) -> {};
    /**
     * Builds the popup menu. Its two fixed items act on whatever row is selected when they are
     * clicked.
     */
    void mentorAction(Consumer<String> action) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem offer = new JMenuItem("Offer to be mentor");
        offer.addActionListener(event -> { Wire.Frame selected = list.getSelectedValue(); if (selected != null) action.accept(selected.at(0)); });
        menu.add(offer);
        JMenuItem profile = new JMenuItem("View info");
        profile.addActionListener(event -> { Wire.Frame selected = list.getSelectedValue(); if (selected != null) this.profileAction.accept(selected.at(0)); });
        menu.add(profile);
        list.addMouseListener(new MouseAdapter() {
            void show(MouseEvent event) {
                // Both press and release call this because platforms differ in which event is the
                // popup trigger.
                if (!event.isPopupTrigger()) return;int row = list.locationToIndex(event.getPoint());
                // locationToIndex returns the nearest row even below the last one, so the bounds
                // check ignores clicks on empty space.
                if (row < 0 || !list.getCellBounds(row, row).contains(event.getPoint())) return;
                // Keep the two fixed items and rebuild the player-specific ones.
                list.setSelectedIndex(row); while (menu.getComponentCount() > 2) menu.remove(2);
                String name = list.getSelectedValue().at(0);
                JMenuItem message = new JMenuItem("Private message");
                // contextActions may append further items for this player after Private message.
                message.addActionListener(e -> privateAction.accept(name)); menu.add(message); contextActions.accept(menu, name);
                menu.show(list, event.getX(), event.getY());
            }
            public void mousePressed(MouseEvent event) { show(event); } public void mouseReleased(MouseEvent event) { show(event); }
        });
    }

    void refresh(List<Wire.Frame> update) {
        // An equal list skips the rebuild, so a repeated update does not clear and refill the
        // model; the copy keeps later changes to the caller's list out.
        if (players.equals(update)) return; players = List.copyOf(update); filter();
    }

    /**
     * Sorts players with a non-blank field 5 first, then by field 1 as an integer from high to
     * low, then by name ignoring case. For example, a player with field 5 set and field 1 of 3
     * comes before one with field 5 blank and 50, and among equals 50 comes before 10. Field 1
     * must parse as an integer.
     */
    void filter() {
        Wire.Frame selected = list.getSelectedValue(); model.clear();
        // An empty search text matches every player.
        String needle = search.getText().toLowerCase(Locale.ROOT);
        players.stream()
            .filter(frame -> frame.at(0).toLowerCase(Locale.ROOT).contains(needle))
            .sorted(Comparator
                .comparingInt((Wire.Frame frame) -> at(frame, 5).isBlank() ? 1 : 0)
                .thenComparing(Comparator.comparingInt((Wire.Frame frame) -> Integer.parseInt(frame.at(1))).reversed())
                .thenComparing(frame -> frame.at(0), String.CASE_INSENSITIVE_ORDER))
            .forEach(model::addElement);
        // Frames are replaced on refresh, so the old selection is found again by name; if that
        // player is now filtered out, nothing stays selected.
        if (selected != null) for (int index = 0; index < model.size(); index++) if (model.get(index).at(0).equals(selected.at(0))) { list.setSelectedIndex(index); return; }
    }

    void icon(JPanel row, String key) { icon(row, key, 40); }
    /**
     * Nothing is added when the skin has no image for the key.
     */
    void icon(JPanel row, String key, int size) {
        BufferedImage art = skin.image(key);
        if (art != null) row.add(new JLabel(new ImageIcon(art.getScaledInstance(size, size, Image.SCALE_SMOOTH))));
    }

    JPanel row(Wire.Frame frame, boolean selected) { return PlayerRows173.row(this, frame, selected); }
}
