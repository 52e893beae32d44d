/*
 * Shows online players as a searchable list built from presence frames. refresh keeps an immutable
 * copy of the latest frames and calls filter only when they change. filter also runs on every edit
 * of the search field, refilling the model with players whose field 0 contains the query, sorted
 * case-insensitively, and reselecting the previous name. Each cell is drawn by a panel that row
 * builds fresh from the frame's positional fields. mentorAction adds a right-click menu passing
 * the selected name to the mentor consumer or to profileAction.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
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

/** Searchable list of online players. */
final class OnlinePlayers extends JPanel {
    final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
    final JList<Wire.Frame> list = new JList<>(model);
    final JTextField search = new JTextField();
    /**
     * Last frames given to refresh; starts empty, so the list shows nothing until the first
     * refresh.
     */
    List<Wire.Frame> players = List.of();
    final ClassicSkin skin;

    /** @param skin classic artwork source */
    OnlinePlayers(ClassicSkin skin) {
        super(new BorderLayout(4, 4));
        this.skin = skin;
        setBackground(TitanTheme.BACK);
        add(new JPanel(new BorderLayout()) {{
            add(new JLabel("Search"), BorderLayout.NORTH);
            add(search);
        }}, BorderLayout.NORTH);
        list.setFixedCellHeight(48);
        list.setFont(new Font("Arial", Font.PLAIN, 15));
        search.setToolTipText("Find online players");
        add(new JScrollPane(list));
        // A new panel is built for every cell paint instead of reusing one component.
        list.setCellRenderer((table, player, row, selected, focused) -> row(player, selected));
        // Inserts, removals and attribute changes all refilter, so the list follows each
        // keystroke.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                filter();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                filter();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                filter();
            }
        });
    }

    /** @param action receives the chosen player's username */
    void mentorAction(Consumer<String> action) {
        // Each call adds another menu and mouse listener to the list.
        var menu = new JPopupMenu();
        var item = new JMenuItem("Offer to be mentor");
        item.addActionListener(event -> {
            var selected = list.getSelectedValue();
            if (selected != null) action.accept(selected.at(0));
        });
        menu.add(item);
        var detail = new JMenuItem("View info");
        detail.addActionListener(event -> {
            var selected = list.getSelectedValue();
            // profileAction is read at click time, so it may be assigned after this method runs;
            // until then the item does nothing.
            if (selected != null) profileAction.accept(selected.at(0));
        });
        menu.add(detail);
        list.addMouseListener(new MouseAdapter() {
            void show(MouseEvent event) {
                // Runs on both press and release because platforms differ on which of the two is
                // the popup trigger.
                if (!event.isPopupTrigger()) return;
                int row = list.locationToIndex(event.getPoint());
                // locationToIndex returns the nearest row even for clicks below the last one; the
                // bounds check stops those from opening the menu.
                if (row < 0 || !list.getCellBounds(row, row).contains(event.getPoint())) return;
                // Selecting first makes the menu items act on the clicked player.
                list.setSelectedIndex(row);
                menu.show(list, event.getX(), event.getY());
            }

            @Override
            public void mousePressed(MouseEvent event) {
                show(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                show(event);
            }
        });
    }

    Consumer<String> profileAction = name -> {};

    /** Returns the field at {@code index}, or empty if the frame has fewer fields. */
    static String at(Wire.Frame frame, int index) {
        // A frame with 10 fields gives "" for index 12, so trailing fields may be absent.
        return frame.fields().size() > index ? frame.at(index) : "";
    }

    /** @param players online-presence frames */
    void refresh(List<Wire.Frame> players) {
        var next = List.copyOf(players);
        // An equal list returns early, so identical updates do not clear and rebuild the model.
        if (this.players.equals(next)) return;
        this.players = next;
        filter();
    }

    /** Rebuilds the searchable list while preserving selection. */
    void filter() {
        var selected = list.getSelectedValue();
        model.clear();
        // An empty query matches every player, since every string contains "".
        String query = search.getText().toLowerCase(Locale.ROOT);
        players.stream()
                .filter(player -> player.at(0).toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(player -> player.at(0), String.CASE_INSENSITIVE_ORDER))
                .forEach(model::addElement);
        // Selection is restored by name because positions change after rebuilding; a player now
        // filtered out leaves nothing selected.
        if (selected != null) for (int row = 0; row < model.size(); row++)
            if (model.get(row).at(0).equals(selected.at(0))) {
                list.setSelectedIndex(row);
                break;
            }
    }

    /** @param panel target @param key artwork key */
    void icon(JPanel panel, String key) {
        BufferedImage image = skin.image(key);
        // Missing artwork adds nothing, so the row just has fewer icons.
        if (image != null) panel.add(new JLabel(new ImageIcon(image.getScaledInstance(40, 40, Image.SCALE_SMOOTH))));
    }

    /** @param player frame @param selected selection @return row component for the list renderer */
    JPanel row(Wire.Frame player, boolean selected) {
        var row = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        row.setBackground(selected ? TitanTheme.SELECT : TitanTheme.BACK);
        row.setForeground(TitanTheme.TEXT);
        if (Boolean.parseBoolean(at(player, 9))) icon(row, "LeaderIcon.Picture");
        if (!at(player, 6).isEmpty()) {
            // Field 12 names a clan icon directly; when blank the key comes from field 6, e.g.
            // clan-Ravens.png.
            icon(row, at(player, 12).isEmpty() ? "clan-" + at(player, 6) + ".png" : at(player, 12));
            // Officer and Advisor share one icon; any other role adds none.
            String role = switch (at(player, 7)) {
                case "Leader" -> "ClanLeader.Picture";
                case "Deputy" -> "ClanConsule2.Picture";
                case "Officer", "Advisor" -> "ClanConsule.Picture";
                case "Recruit" -> "ClanStudent.Picture";
                default -> "";
            };
            if (!role.isEmpty()) icon(row, role);
        }
        if (!at(player, 14).isEmpty()) {
            var titles = new JLabel("★");
            titles.setToolTipText(at(player, 14));
            row.add(titles);
        }
        var name = new JLabel(player.at(0) + " [" + player.at(1) + "]");
        row.add(name);
        String faction = at(player, 3);
        // Only these four factions add an icon and the field 4 label; a non-empty other value
        // still appears in the tooltip.
        if (List.of("Sun", "Moon", "Order", "Chaos").contains(faction)) {
            icon(row, "User" + faction + ".Picture");
            row.add(new JLabel(at(player, 4)));
        }
        // Field 5 holds comma-separated roles; "HEAD_ADMIN, ADMIN" shows only the HEAD_ADMIN icon,
        // since ADMIN is skipped when HEAD_ADMIN is present.
        for (String role : at(player, 5).split(",\\s*")) {
            if (role.equals("ADMIN") && at(player, 5).contains("HEAD_ADMIN")) continue;
            String path = RoleArtwork.icon(role);
            if (!path.isEmpty()) icon(row, path);
        }
        if (Boolean.parseBoolean(at(player, 10))) row.add(new JLabel("Criminal"));
        if (Boolean.parseBoolean(at(player, 11))) row.add(new JLabel("Silenced"));
        // Applies the list font, text colour and transparency to every child added above, so the
        // row background shows through.
        for (Component child : row.getComponents()) {
            child.setFont(list.getFont());
            child.setForeground(TitanTheme.TEXT);
            if (child instanceof JComponent component) component.setOpaque(false);
        }
        // Set after the loop, which would otherwise reset the name to the normal text colour.
        if (Boolean.parseBoolean(at(player, 13))) name.setForeground(new Color(255, 75, 75));
        // The clan part shows field 8 and role field 7 only when field 8 is set.
        row.setToolTipText(at(player, 5) + " — " + player.at(0) + " — " + player.at(2)
                + (at(player, 8).isEmpty() ? "" : " — " + at(player, 8) + " / " + at(player, 7))
                + (faction.isEmpty() ? "" : " — " + faction));
        if (!at(player, 14).isEmpty()) row.setToolTipText(row.getToolTipText() + " — " + at(player, 14));
        // Sizes the panel to the 48-pixel fixed cell height and lays out its children before it is
        // returned.
        row.setSize(750, 48);
        row.doLayout();
        return row;
    }
}
