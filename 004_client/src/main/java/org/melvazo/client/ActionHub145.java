/*
 * Turns the top-level items of a popup menu into a searchable grid of cards, grouped into category
 * tabs. The constructor takes one snapshot of the menu's items. Both the tab buttons and the
 * search field drive refresh, which rebuilds every card. The category of each item comes only from
 * keywords in its text. A card's Open button either passes a submenu to the nested-menu callback
 * or clicks the original item, so the item's own listeners do the work.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

final class ActionHub145 extends JPanel {
    final JTextField search = new JTextField();
    final JPanel cards = ServiceUi145.panel(new GridLayout(0, 2, 12, 12));
    /**
     * Snapshot of the root menu's direct items taken at construction; items added to the menu
     * later never appear here.
     */
    private final List<JMenuItem> items = new ArrayList<>();
    private final Consumer<JMenu> nested;
    /**
     * Name of the selected tab. It must equal one of the tab labels, and "All actions" shows every
     * item.
     */
    private String category = "Events & activities";

    ActionHub145(JPopupMenu root, Consumer<JMenu> openNested) {
        super(new BorderLayout(16, 16));
        nested = openNested;
        setBackground(ServiceUi145.BG);
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        setPreferredSize(new Dimension(1080, 670));
        add(ServiceUi145.heading("More actions", "Activities, combat, travel and services in one place"), BorderLayout.NORTH);
        for (Component component : root.getComponents()) {
            // JMenu is itself a JMenuItem, so submenus are kept too. Separators and other
            // components are skipped.
            if (component instanceof JMenuItem item) {
                items.add(item);
            }
        }
        JPanel nav = ServiceUi145.panel(new GridLayout(0, 1, 0, 8));
        ButtonGroup grouped = new ButtonGroup();
        for (String label : List.of("Events & activities", "Combat & character", "Travel & mounts",
                "Crafting & discovery",
                "Clan & social", "Staff", "All actions")) {
            // Hide the Staff tab when no menu action falls into that category.
            if (label.equals("Staff")
                    && items.stream().noneMatch(entry -> category(entry.getText()).equals(label))) {
                continue;
            }
            JToggleButton button = new JToggleButton(label);
            button.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
            button.setMargin(new Insets(12, 8, 12, 8));
            // Only the tab whose label matches the starting category begins selected.
            button.setSelected(label.equals(category));
            ServiceUi145.nav(button);
            // The group keeps exactly one tab selected as the user switches.
            grouped.add(button);
            nav.add(button);
            button.addActionListener(e -> {
                category = label;
                refresh();
            });
        }
        JPanel side = ServiceUi145.panel(new BorderLayout());
        side.setPreferredSize(new Dimension(205, 0));
        side.add(nav, BorderLayout.NORTH);
        add(side, BorderLayout.WEST);
        JPanel body = ServiceUi145.panel(new BorderLayout(10, 10));
        search.setName("Find an action");
        search.setToolTipText("Search every category");
        JPanel findRow = ServiceUi145.panel(new BorderLayout(10, 0));
        findRow.add(ServiceUi145.label("Find an action", 14), BorderLayout.WEST);
        findRow.add(search);
        body.add(findRow, BorderLayout.NORTH);
        JPanel actions = ServiceUi145.panel(new BorderLayout());
        actions.add(cards, BorderLayout.NORTH);
        body.add(new JScrollPane(actions));
        add(body);
        ServiceUi145.search(search, this::refresh);
        // Fills the grid once so the starting tab shows its cards before any interaction.
        refresh();
    }

    void refresh() {
        // Each refresh discards all cards and rebuilds them, so card state never survives a change
        // of tab or query.
        cards.removeAll();
        // Lower-casing with Locale.ROOT keeps matching the same in every default locale. An empty
        // query is contained in every text, so nothing is filtered out.
        String query = search.getText().strip().toLowerCase(Locale.ROOT);
        for (JMenuItem item : items) {
            if (!item.getText().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            // A non-empty query ignores the selected tab, so search spans all categories. For
            // example, typing "mount" while on Staff still shows a "Mounts" item.
            if (!query.isEmpty() || category.equals("All actions") || category(item.getText()).equals(category)) {
                JPanel card = ServiceUi145.panel(new BorderLayout(8, 10));
                card.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(84, 66, 103)),
                        BorderFactory.createEmptyBorder(16, 16, 16, 16)));
                JTextArea label = ServiceUi145.prose(item.getText());
                label.setForeground(ServiceUi145.TEXT);
                label.setFont(new Font("Georgia", Font.PLAIN, 21));
                label.setRows(2);
                card.add(label, BorderLayout.NORTH);
                card.add(ServiceUi145.label(category(item.getText()), 13));
                JButton open = ServiceUi145.button("Open", () -> {
                    // Submenus go to the nested callback; plain items are clicked so their
                    // existing action listeners run.
                    if (item instanceof JMenu menu) {
                        nested.accept(menu);
                    } else {
                        item.doClick();
                    }
                });
                open.setName(item.getText());
                // Copies the item's enabled state at refresh time; a later change to the item
                // shows only after the next refresh.
                open.setEnabled(item.isEnabled());
                card.add(open, BorderLayout.SOUTH);
                cards.add(card);
            }
        }
        if (cards.getComponentCount() == 0) {
            cards.add(ServiceUi145.label("No matching actions.", 16));
        }
        // The grid's children changed, so it must be laid out and painted again or the old cards
        // stay visible.
        cards.revalidate();
        cards.repaint();
    }

    /**
     * Checks run in a fixed order and the first match wins, so "Clan map" is "Clan & social", not
     * travel. "Staff player tools" is "Staff" because staff and admin are checked first. Matching
     * is by substring, and anything unmatched becomes "Combat & character".
     */
    static String category(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        if (value.contains("staff") || value.contains("admin")) {
            return "Staff";
        }
        if (value.contains("event") || value.contains("shattered") || value.contains("expedition") || value.contains("adventure") || value.contains("fortress") || value.contains("competition")) {
            return "Events & activities";
        }
        if (value.contains("clan") || value.contains("player") || value.contains("chat") || value.contains("social")) {
            return "Clan & social";
        }
        if (value.contains("mount") || value.contains("road home") || value.contains("map") || value.contains("travel")) {
            return "Travel & mounts";
        }
        if (value.contains("recipe") || value.contains("bestiary") || value.contains("buyback") || value.contains("profession") || value.contains("inventory") || value.contains("loot")) {
            return "Crafting & discovery";
        }
        return "Combat & character";
    }
}
