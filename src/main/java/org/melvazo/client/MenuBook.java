/*
 * Reskins certain game dialogs as an open book. decorate recognises a dialog by its title, builds
 * a MenuBook and restyles the existing Swing controls. It then moves those controls onto a left
 * page, a right page and a column of chapter tabs. Every child is placed in a fixed 1536 by 1024
 * design space, and doLayout and paintComponent share one uniform, centred scale, so the painted
 * background and the components line up at any size. Each menu builder takes what it needs from
 * the old panel tree before clearing it, registers tabs whose actions refill both pages through
 * page, then clicks or selects a starting tab.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/** Shared parchment/spellbook shell for the original game menus. */
final class MenuBook extends JPanel {
    /**
     * Design-space size. Every place rectangle and every painted shape uses these units, and all
     * are scaled together by scale().
     */
    private static final int VIEW_WIDTH = 1536;
    private static final int VIEW_HEIGHT = 1024;

    /**
     * Title label at the top left, starting with the book name. filters can retitle it when its
     * skills flag is true.
     */
    final JLabel heading = ClassicClan.label("", 26);
    /**
     * Tab buttons keyed by label, in insertion order. The insertion index gives each tab its
     * vertical slot in tab(), and statistics clicks the first entry. A repeated label overwrites
     * the map entry.
     */
    final Map<String, JToggleButton> buttons = new LinkedHashMap<>();
    /**
     * Design-space rectangle for each placed component. doLayout reads this on every layout pass,
     * so a child added without place() gets no bounds from this panel.
     */
    final Map<Component, Rectangle> points = new LinkedHashMap<>();
    /**
     * The two pages are emptied and refilled by page() on each tab click.
     */
    final JPanel left = new BookPage();
    final JPanel right = new BookPage();
    /**
     * Makes the tab toggles mutually exclusive, so selecting one tab deselects the previous one.
     */
    final ButtonGroup chapters = new ButtonGroup();
    /**
     * Helper tied to this book. It is cleared on every tab click and when the dialog stops being
     * displayable.
     */
    final BookTools tools = new BookTools(this);
    /**
     * True only for the "Group" book. decorate then caps the dialog width at 850 instead of 1180.
     */
    final boolean compact;
    /**
     * Set only by abilities when building skills (magic false). statistics binds it to tools and
     * stacks it on the Familiars page; it stays null in every other book.
     */
    FamiliarControls120 familiarCommands;

    MenuBook(String title) {
        // Null layout: child bounds come only from doLayout and the points map.
        super(null);
        compact = title.equals("Group");
        setBackground(ClassicClan.INK);
        // Clear the book's tools once the dialog is no longer displayable.
        addHierarchyListener(e -> {
            // Hierarchy events fire for many changes. Testing the flag together with isDisplayable
            // limits clearing to the moment the window is disposed or the book is detached.
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
                    && !isDisplayable()) {
                tools.clear();
            }
        });
        heading.setText(title);
        // Offsets are written as differences. They give the heading at (43,20), the left page at
        // (87,183) and the right page at (800,183), all in design units.
        place(heading, 173 - 130, 115 - 95, 460, 56);
        place(left, 217 - 130, 908 - 725, 660, 729);
        place(right, 930 - 130, 908 - 725, 516, 729);
    }

    /**
     * Records the design rectangle and adds the component. Swing's add first removes a component
     * from any previous parent, so controls taken from the old dialog move here rather than being
     * copied.
     */
    void place(JComponent c, int x, int y, int w, int h) {
        points.put(c, new Rectangle(x, y, w, h));
        add(c);
    }

    /**
     * Takes the smaller ratio so the whole design fits. Example: a 1000 by 1000 panel gives
     * min(0.651, 0.977) = 0.651, so the book is about 666 units tall and letterboxed vertically.
     */
    double scale() {
        return Math.min(getWidth() / (double) VIEW_WIDTH, getHeight() / (double) VIEW_HEIGHT);
    }

    @Override
    public void doLayout() {
        double scale = scale();
        // Centres the leftover space. In the 1000 by 1000 example, ox = (1000 - 1000)/2 = 0 and oy
        // = (1000 - 666)/2 = 167.
        int ox = (getWidth() - (int) (VIEW_WIDTH * scale)) / 2;
        int oy = (getHeight() - (int) (VIEW_HEIGHT * scale)) / 2;
        // Each rectangle is scaled with int truncation, so a child edge can sit up to a pixel off
        // the shapes painted with double precision.
        points.forEach((component, r) -> component.setBounds(ox + (int) (r.x * scale),
                oy + (int) (r.y * scale), (int) (r.width * scale), (int) (r.height * scale)));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Paints on a copy so translate and scale don't leak into later painting; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        double scale = scale();
        // The painting uses the same centred, scaled transform as doLayout().
        g2.translate((getWidth() - VIEW_WIDTH * scale) / 2.0,
                (getHeight() - VIEW_HEIGHT * scale) / 2.0);
        g2.scale(scale, scale);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(ClassicClan.BOOK, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, null);
        // Solid ink under the title, both pages, the tab column and the window controls.
        g2.setColor(ClassicClan.INK);
        // Each ink rectangle sits a few units outside a placed region: heading (43,20), left page
        // (87,183), right page (800,183), tabs starting at (1358,186) and window controls at
        // (1374,25).
        g2.fillRoundRect(32, 20, 407, 52, 9, 9);
        g2.fillRoundRect(85, 181, 665, 733, 9, 9);
        g2.fillRoundRect(798, 181, 521, 733, 9, 9);
        g2.fillRoundRect(1355, 180, 174, 487, 9, 9);
        g2.fillRoundRect(1370, 20, 142, 49, 9, 9);
        g2.dispose();
    }

    /**
     * Depth-first, pre-order search. It returns root itself when root matches, otherwise the first
     * match in child order, and null when there is none. decorate relies on that null to tell
     * whether a book is already installed.
     */
    static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof Container c) for (Component child : c.getComponents()) {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }

    /** Panels own their labels, rows, buttons, and forms; only the folio surround is painted. */
    static class Folio extends JPanel {
        /**
         * The insets keep the content clear of the 28-pixel frame drawn in paintComponent.
         */
        Folio(Component content) {
            super(new BorderLayout());
            setBorder(new EmptyBorder(26, 26, 28, 26));
            add(content);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int width = getWidth(), height = getHeight();
            int m = 28;
            // Nine-slice drawing. sx and sy are column and row edges in the book image; dx and dy
            // are destination edges with fixed 28-pixel corners and stretched sides.
            int[] sx = {36, 92, 92, 36}, sy = {153, 209, 922, 978};
            int[] dx = {0, m, width - m, width}, dy = {0, m, height - m, height};
            Graphics2D g2 = (Graphics2D) g.create();
            // Paper fill comes first because the loop skips the centre cell, which is left showing
            // this colour.
            g2.setColor(BookPage.PAPER); g2.fillRect(0, 0, width, height);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Eight cells are drawn: every (row, col) pair except (1,1). Each maps one source cell
            // to one destination cell.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) if (col != 1 || row != 1)
                g2.drawImage(ClassicClan.BOOK, dx[col], dy[row], dx[col + 1], dy[row + 1],
                        sx[col], sy[row], sx[col + 1], sy[row + 1], null);
            g2.dispose();
        }
    }

    /** Shows one real interface card; never tiles a solid source rectangle. */
    void tab(String text, Runnable action) {
        // Anonymous toggle that paints itself completely and never calls super.paintComponent, so
        // the look-and-feel UI draws nothing for it.
        JToggleButton b = new JToggleButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                int width = getWidth(), height = getHeight();
                // The selected state picks a different 59-unit-tall source strip from the book
                // image.
                int y = isSelected() ? 248 : 184;
                g2.drawImage(ClassicClan.BOOK, 0, 0, width, height, 1356, y, 1530, y + 59, null);
                g2.setPaint(new GradientPaint(0, 0, isSelected()
                        ? new Color(95, 43, 118) : new Color(48, 40, 50),
                        0, height, isSelected()
                        ? new Color(53, 19, 68) : new Color(20, 16, 23)));
                // Inner plate: starts 10% in from the left and a sixth down from the top, spanning
                // 81% of the width and 68% of the height.
                g2.fillRect(width / 10, height / 6, width * 81 / 100, height * 68 / 100);
                g2.setColor(ClassicClan.IVORY);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // Starts at half the height (at least 12) and shrinks one point at a time while
                // the text is wider than 86% of the button. It stops at 10 even if the text still
                // overflows. Example: height 40 starts at size 20.
                int size = Math.max(12, height / 2);
                Font chapterFont = new Font(Font.SERIF, Font.BOLD, size);
                while (size > 10 && g2.getFontMetrics(chapterFont).stringWidth(text)
                        > width * .86) chapterFont = chapterFont.deriveFont(--size * 1f);
                g2.setFont(chapterFont);
                FontMetrics m = g2.getFontMetrics();
                // Centres horizontally by string width. The baseline (height + ascent - descent)/2
                // centres the glyph box vertically.
                g2.drawString(text, (width - m.stringWidth(text)) / 2,
                        (height + m.getAscent() - m.getDescent()) / 2);
                g2.dispose();
            }
        };
        // The tooltip still shows the full label when the fitted font is small. Border and fill
        // are off because paintComponent draws the whole tab.
        b.setToolTipText(text); b.setBorderPainted(false); b.setContentAreaFilled(false);
        chapters.add(b);
        // Order matters. Tools are cleared first and the tab is forced selected. The action then
        // refills the pages, and revalidate/repaint lay out and show the new content.
        b.addActionListener(e -> { tools.clear(); b.setSelected(true); action.run();
                                   revalidate(); repaint(); });
        // Slot from insertion index: y = 186 + index*61, 52 tall. Index 2 sits at y 308; index 7
        // ends at 665, just inside the ink column painted down to 667.
        int index = buttons.size();
        buttons.put(text, b); place(b, 1358, 186 + index * 61, 169, 52);
    }

    /** A book-chapter tag with a pointed end and a small emblem. */
    static class ChapterTab extends JToggleButton {
        /**
         * Plain toggle drawn as a right-pointing tag. Fill and border are off so the polygon shows
         * behind the text.
         */
        ChapterTab(String text) { super(text); setContentAreaFilled(false); setBorderPainted(false); }
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            int width = getWidth(), height = getHeight();
            boolean selected = isSelected();
            g2.setPaint(new GradientPaint(0, 0, selected ? new Color(108, 57, 132)
                    : new Color(61, 49, 64), 0, height, selected ? new Color(48, 24, 64) : BookPage.DEEP));
            // Five points: top left, start of the point, tip at mid-height, bottom of the point,
            // bottom left.
            int[] x = {1, width - 13, width - 1, width - 13, 1};
            int[] y = {1, 1, height / 2, height - 2, height - 2};
            g2.fillPolygon(x, y, 5);
            g2.setColor(selected ? new Color(223, 175, 249) : BookPage.EDGE);
            g2.drawPolygon(x, y, 5);
            // Draws a 16-unit emblem from the image's top-left corner at the left edge, vertically
            // centred.
            g2.drawImage(ClassicClan.BOOK, 4, height / 2 - 8, 20, height / 2 + 8, 2, 2, 32, 32, null);
            g2.dispose();
            // super is called last so the label text is drawn over the tag shape.
            super.paintComponent(g);
        }
    }

    /**
     * Transparent BorderLayout holder with 5 horizontal and 6 vertical gaps. It is used for page
     * bodies, sides and bars throughout.
     */
    static JPanel panel() {
        JPanel p = new JPanel(new BorderLayout(5, 6));
        p.setOpaque(false); return p;
    }

    /** A scrollable column cannot impose its width on the book measure. */
    static final class Column extends JPanel implements javax.swing.Scrollable {
        Column() { super(new BorderLayout()); setOpaque(false); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            // One viewport minus a 24-unit overlap, never below 24. Example: a 300-tall viewport
            // scrolls 276 per block.
            return Math.max(24, r.height - 24);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Null items are skipped; abilities relies on this to leave out magic-only controls. Left
     * alignment keeps BoxLayout from offsetting children with differing alignments.
     */
    static JPanel stack(Component... items) {
        JPanel p = panel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (Component c : items) if (c != null) {
            if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(c); }
        return p;
    }

    /**
     * Two columns with rows added as needed. An odd item count leaves the last cell empty.
     */
    static JPanel grid(Component... items) {
        JPanel p = new JPanel(new GridLayout(0, 2, 4, 4)); p.setOpaque(false);
        for (Component c : items) p.add(c); return p;
    }

    /**
     * The horizontal bar is never shown, so content must wrap or shrink to the width.
     */
    static JScrollPane scroll(Component c) {
        JScrollPane s = new JScrollPane(c, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        s.setBorder(null); s.setOpaque(false); s.getViewport().setOpaque(false);
        s.getVerticalScrollBar().setUnitIncrement(18); return s;
    }

    /**
     * Replaces everything on the page: header north, body centre, and actions south only when
     * non-null. Adding reparents components, so one control can appear on only one page at a time.
     */
    static void page(JPanel page, String title, Component body, Component actions) {
        page.removeAll(); page.add(BookPage.header(title), BorderLayout.NORTH);
        page.add(body, BorderLayout.CENTER); if (actions != null) page.add(actions, BorderLayout.SOUTH);
        page.revalidate(); page.repaint();
    }

    /**
     * Returns null when the container isn't using BorderLayout or the named region is empty.
     * Callers use that null to pick fallbacks.
     */
    static Component region(Container c, String name) {
        return c.getLayout() instanceof BorderLayout b ? b.getLayoutComponent(name) : null;
    }

    /** Retheme freshly built Swing controls without discarding their real behavior. */
    static void style(Component root) {
        if (root instanceof JPanel panel) panel.setOpaque(false);
        if (root instanceof JLabel || root instanceof AbstractButton ||
                root instanceof JList || root instanceof JTextArea) {
            root.setForeground(ClassicClan.IVORY); root.setFont(new Font(Font.SERIF,
                    root instanceof JButton ? Font.BOLD : Font.PLAIN, 15)); }
        // The arrow of a JComboBox is a JButton child of the combo, so the parent check leaves it
        // alone; buttons with blank text are skipped too.
        if (root instanceof JButton button && button.getText() != null &&
                !button.getText().isBlank() && !(button.getParent() instanceof JComboBox<?>)) {
            // Only labelled ink plates are ornate; icon/arrow buttons stay plain.
            button.setOpaque(false); button.setContentAreaFilled(false);
            button.setBorderPainted(false); button.setBorder(new EmptyBorder(5, 8, 5, 8));
            button.setUI(new BasicButtonUI() {
                // Draws the text at the top of the text rectangle plus the ascent, in ivory or a
                // muted grey when disabled.
                @Override protected void paintText(Graphics g, AbstractButton b, Rectangle r, String txt) {
                    g.setColor(b.isEnabled() ? ClassicClan.IVORY : new Color(183, 175, 188));
                    g.setFont(b.getFont());
                    g.drawString(txt, r.x, r.y + g.getFontMetrics().getAscent()); }
                // Paints the gradient plate and border first. super.paint then draws the icon and
                // text on top; rollover switches the top colour.
                @Override public void paint(Graphics g, JComponent c) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    int w = c.getWidth(), h = c.getHeight();
                    g2.setPaint(new GradientPaint(0, 0, button.getModel().isRollover()
                            ? BookPage.AMETHYST : new Color(66, 52, 72), 0, h, new Color(24, 19, 28)));
                    g2.fillRect(1, 1, w - 2, h - 2);
                    BookPage.border(g2, 1, 1, w - 3, h - 3); g2.dispose();
                    super.paint(g, c); }
            }); }
        if (root instanceof JTextField || root instanceof JPasswordField ||
                root instanceof JComboBox<?>) { root.setForeground(ClassicClan.IVORY); root.setBackground(new Color(38, 32, 44)); }
        if (root instanceof JComboBox<?> combo && combo.getRenderer() != null) {
            // Wraps the combo's existing renderer so its text and icon logic is kept; only the
            // colours are overridden on the returned component.
            javax.swing.ListCellRenderer<Object> base = (javax.swing.ListCellRenderer<Object>) combo.getRenderer();
            ((JComboBox<Object>) combo).setRenderer((list, value, index, selected, focus) -> {
                Component c = base.getListCellRendererComponent(list, value, index, selected, focus);
                c.setForeground(ClassicClan.IVORY); c.setBackground(selected ? new Color(78, 45, 94) : ClassicClan.INK); return c;
            }); }
        if (root instanceof JList<?> list) { list.setSelectionBackground(new Color(78, 45, 94));
                                             list.setBackground(ClassicClan.INK); }
        // Text areas wrap at word boundaries, which suits the no-horizontal-scroll panes.
        if (root instanceof JTextArea area) { area.setLineWrap(true); area.setWrapStyleWord(true);
                                              area.setOpaque(false); }
        if (root instanceof JScrollPane sp) { sp.setOpaque(false); sp.getViewport().setOpaque(false); }
        if (root instanceof Container c) for (Component child : c.getComponents()) style(child);
    }

    /**
     * Takes both sides of the quest split pane before removeAll clears q. The local left shadows
     * the page field, so the field is written this.left below.
     */
    void quests(ClassicQuests q) {
        JSplitPane split = find(q, JSplitPane.class);
        Component left = split.getLeftComponent(), detail = split.getRightComponent();
        q.removeAll(); q.setLayout(new BorderLayout(4, 4));
        // q itself becomes the left page body, with its search, nearby and count controls stacked
        // above the list.
        q.add(stack(q.search, q.nearby, q.count), BorderLayout.NORTH);
        q.add(left, BorderLayout.CENTER);
        page(this.left, "Quest journal", q, null);
        page(right, "Quest details", detail, grid(q.accept, q.complete, q.abandon));
        filters(q.filter, false);
    }

    /**
     * Adds one tab per combo item, showing "Spells" as "Magic". A tab click selects the item; the
     * combo's listener then runs sync, which re-marks the tab. sync also runs once to show the
     * current filter.
     */
    void filters(JComboBox<String> source, boolean skills) {
        for (int i = 0; i < source.getItemCount(); i++) {
            String value = source.getItemAt(i);
            tab(value.equals("Spells") ? "Magic" : value, () -> source.setSelectedItem(value));
        }
        Runnable sync = () -> { String value = String.valueOf(source.getSelectedItem());
            String key = value.equals("Spells") ? "Magic" : value;
            if (buttons.containsKey(key)) buttons.get(key).setSelected(true);
            if (skills) heading.setText(value.equals("Spells") ? "Magic" : "Skills"); };
        source.addActionListener(e -> sync.run()); sync.run();
    }

    void abilities(ClassicAbilities a, boolean magic) {
        // The ability panel's south region is expected to hold a container whose own south region
        // is the button clicked for Effects & Timers.
        Container bottom = (Container) region(a, BorderLayout.SOUTH);
        Component macrosButton = region(bottom, BorderLayout.SOUTH);
        if (!magic) familiarCommands = find(bottom, FamiliarControls120.class);
        // The list and detail scroll panes are looked up before removeAll, while list and detail
        // are still inside them.
        JScrollPane list = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, a.list);
        JScrollPane detail = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, a.detail);
        a.removeAll(); a.setLayout(new BorderLayout(4, 5));
        a.add(a.search, BorderLayout.NORTH); a.add(list, BorderLayout.CENTER);
        a.search.setToolTipText(magic ? "Search spells" : "Search skills");
        // For skills only activate survives the nulls. For magic, mana, target, hotkey and assign
        // controls are stacked under it.
        JPanel casting = stack(magic ? a.manaLabel : null,
                magic ? grid(ClassicClan.label("Target", 14), a.target) : null,
                a.activate,
                magic ? grid(ClassicClan.label("Hotkey", 14), a.binding) : null,
                magic ? SpellPages.hotkeys(a) : null,
                magic ? grid(a.assign, a.clear) : null);
        for (String label : magic ? List.of("Spells") : List.of("Active skills", "Passive skills"))
            tab(label, () -> { a.filter.setSelectedItem(label); a.filterSkills();
                page(left, label, a, null); page(right, magic ? "Spell details" : "Skill details", detail, casting); });
        if (magic) {
            // These two tabs only pass work to tools.run and do not refill the pages, so the
            // previous pages stay visible.
            tab("Macros", () -> tools.run("Macros", a.openMacros));
            tab("Effects & Timers", () -> tools.run("Effects", () -> ((JButton) macrosButton).doClick()));
        }
        // doClick fires the tab's action, which builds the first pair of pages.
        buttons.get(magic ? "Spells" : "Active skills").doClick();
    }

    /**
     * Collects every JButton below root without looking inside a button's own children.
     */
    static List<JButton> allButtons(Component root) {
        ArrayList<JButton> found = new ArrayList<>();
        if (root instanceof JButton b) found.add(b);
        else if (root instanceof Container c) for (Component child : c.getComponents())
            found.addAll(allButtons(child));
        return found;
    }

    void help(RealmHelp help) {
        Component titlePanel = region((Container) region(help, BorderLayout.NORTH), BorderLayout.CENTER);
        // Fallback when the north region has no centre component.
        if (titlePanel == null) titlePanel = help.search.getParent();
        Component nav = region(help, BorderLayout.SOUTH);
        Component article = help.split.getRightComponent();
        help.removeAll(); help.setLayout(new BorderLayout(5, 5));
        help.add(titlePanel, BorderLayout.NORTH); help.add(help.nav, BorderLayout.CENTER);
        // The index column shows the navigation instead of the sidebar.
        help.sidebar.setVisible(false); help.nav.setVisible(true);
        // The navigation's children are moved into a two-column grid that serves as the left
        // page's actions.
        page(left, "Handbook index", help, nav == null ? null : grid(((Container) nav).getComponents()));
        page(right, "Handbook article", article, null);
        // Each tab clears the search first. Handbook then goes home; the other two refilter and
        // expand the category named by the tab label.
        tab("Handbook", () -> { help.search.setText(""); help.home(true); });
        for (String label : List.of("Favorites", "Recently viewed")) tab(label, () -> {
            help.search.setText(""); help.filter(); help.expandCategory(label); });
        // Only selects the tab without running its action; the pages were already filled above.
        buttons.get("Handbook").setSelected(true);
    }

    void settings(JTabbedPane tabs, ClientPanel game) {
        Container root = tabs.getParent();
        Container actions = (Container) region(root, BorderLayout.SOUTH);
        // Each old settings tab is moved, with its live controls, onto the book pages.
        new SettingsPages(this, game).buttons(root);
        JPanel save = actions == null ? null : grid(actions.getComponents());
        // Read before the loop, which removes every tab.
        String selectedTitle = tabs.getTitleAt(tabs.getSelectedIndex());
        // Always taking tab 0 moves the tabs over in their original order.
        while (tabs.getTabCount() > 0) {
            String title = tabs.getTitleAt(0);
            Container tab = (Container) tabs.getComponentAt(0);
            tabs.removeTabAt(0);
            Component content = tab, extra = null;
            // An Appearance tab with exactly two children is split: the first goes left, the
            // second right under "Key bindings".
            if (title.equals("Appearance") && tab.getComponentCount() == 2) {
                content = tab.getComponent(0); extra = tab.getComponent(1); }
            // A GridLayout Controls tab is split: JButtons to the side stack, everything else into
            // a two-column body.
            if (title.equals("Controls") && tab.getLayout() instanceof GridLayout) {
                // Buttons go to the side page; the other controls form two columns.
                JPanel body = panel(); body.setLayout(new GridLayout(0, 2, 5, 5));
                JPanel side = stack();
                for (Component child : tab.getComponents())
                    if (child instanceof JButton) side.add(child); else body.add(child);
                content = body; extra = side; }
            final Component bodyContent = content, sideContent = extra;
            tab(title, () -> {
                // Placing content north in a fresh panel keeps its preferred height at the top of
                // the scroll area.
                JPanel body = panel(); body.add(bodyContent, BorderLayout.NORTH);
                page(left, title, scroll(body), null);
                JPanel sideColumn = panel();
                // With side content, the side shows it and the save controls go into the actions
                // row. Without it, the save grid itself fills the side column.
                if (sideContent != null) sideColumn.add(sideContent, BorderLayout.NORTH);
                else if (save != null) sideColumn.add(save, BorderLayout.NORTH);
                page(right, title.equals("Appearance") ? "Key bindings"
                        : title.equals("Controls") ? "Configure controls" : "Settings actions",
                        scroll(sideColumn), sideContent == null ? null : save);
            });
        }
        // Clicks the book tab matching the previously selected tab, using its title as the map
        // key.
        buttons.get(selectedTitle).doClick();
    }

    void statistics(ClassicStatistics stats) {
        // The skill menu stored on the stats panel becomes part of this book.
        ClassicAbilities skills = (ClassicAbilities) stats.getClientProperty("skillMenu");
        // abilities registers the Active and Passive skill tabs first and sets familiarCommands,
        // so the first entry later clicked below is "Active skills".
        style(skills); abilities(skills, false); tools.bind(familiarCommands);
        Component bottom = region(stats, BorderLayout.SOUTH); tools.bind((Container) bottom);
        // Hides the button whose label matches, ignoring case, because its menu is now part of
        // this book.
        for (JButton b : allButtons(bottom)) if ("Skills and spells".equalsIgnoreCase(b.getText()))
            b.setVisible(false);
        // Each stats tab with at least one table becomes a book tab. The first table found is the
        // main list; a second becomes the right page.
        for (int index = 0; index < stats.tabs.getTabCount(); index++) {
            int selectedIndex = index;
            String title = stats.tabs.getTitleAt(index);
            Component content = stats.tabs.getComponentAt(index);
            List<JTable> tables = new ArrayList<>();
            collectTables(content, tables);
            if (tables.isEmpty()) continue;
            JTable table = tables.get(0);
            JTextArea detail = new JTextArea(); detail.setEditable(false); style(detail);
            // Ignores adjusting events. Each column becomes "name   value", joined with blank
            // lines. Example: columns Name, Level on row Fire, 3 give "Name   Fire", a blank line,
            // then "Level   3". No row gives empty text.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (e.getValueIsAdjusting()) return;
                int row = table.getSelectedRow(); ArrayList<String> parts = new ArrayList<>();
                if (row >= 0) for (int c = 0; c < table.getColumnCount(); c++)
                    parts.add(table.getColumnName(c) + "   " + table.getValueAt(row, c));
                detail.setText(String.join("\n\n", parts)); });
            JScrollPane rows = tablePage(table);
            // Schools and proficiencies are browsed one record at a time.
            boolean browse = title.equals("Schools") || title.equals("Proficiencies");
            JPanel browser = browse ? browseRows(table) : null;
            if (browse) rows.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // When the tab's component is the scroll pane itself, the tabbed pane gets a
            // placeholder instead of keeping the pane that moves to the book page.
            if (rows == content) stats.tabs.setComponentAt(index, panel());
            JScrollPane bonuses = tables.size() > 1 ? tablePage(tables.get(1)) : scroll(detail);
            tab(title, () -> {
                // Keeps the stats tabbed pane on the same index. Selecting row 0 when nothing is
                // selected gives the detail page something to show.
                stats.tabs.setSelectedIndex(selectedIndex);
                if (table.getSelectedRow() < 0 && table.getRowCount() > 0)
                    table.setRowSelectionInterval(0, 0);
                page(left, title, rows, browser);
                left.validate();
                // Familiars stacks familiarCommands above the bonuses, in a column as wide as the
                // page. The stats bottom controls become the right page's actions.
                Component body = bonuses;
                if (title.equals("Familiars")) { Column column = new Column(); column.add(stack(familiarCommands, bonuses)); body = scroll(column); }
                page(right, tables.size() > 1 ? "Combat statistics" : "Selected entry", body, bottom); }); }
        buttons.values().iterator().next().doClick();
    }

    /** Previous/next record navigation for a table. */
    private static JPanel browseRows(JTable table) {
        JPanel bar = panel();
        JLabel position = ClassicClan.label("", 14);
        BookPage.Command previous = new BookPage.Command("Previous");
        BookPage.Command next = new BookPage.Command("Next");
        Runnable update = () -> {
            int row = table.getSelectedRow(), total = table.getRowCount();
            // Shows a 1-based position and 0 when nothing is selected. Example: 5 rows with row 0
            // gives "1 / 5" with Previous disabled; row 4 gives "5 / 5" with Next disabled.
            position.setText((row < 0 ? 0 : row + 1) + " / " + total);
            previous.setEnabled(row > 0); next.setEnabled(row + 1 < total); };
        for (BookPage.Command command : List.of(previous, next)) command.addActionListener(e -> {
            int row = table.getSelectedRow() + (command == next ? 1 : -1);
            // Moves the selection by one and ignores steps past either end.
            if (row < 0 || row >= table.getRowCount()) return;
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true)); });
        table.getSelectionModel().addListSelectionListener(e -> update.run());
        // Deferred until after the model event is handled, so the row count and selection have
        // settled before the label is recomputed.
        table.getModel().addTableModelListener(e -> javax.swing.SwingUtilities.invokeLater(update));
        bar.add(previous, BorderLayout.WEST); bar.add(position); bar.add(next, BorderLayout.EAST);
        update.run(); return bar;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs after Swing's own addNotify, whenever the book becomes displayable.
        BookGeometry233.attach(this);
    }

    /** Returns the scroll pane holding the table and sets taller rows. */
    static JScrollPane tablePage(JTable table) {
        JScrollPane pane = (JScrollPane) javax.swing.SwingUtilities
                .getAncestorOfClass(JScrollPane.class, table);
        // Taller rows are set even when no enclosing scroll pane exists and null is returned.
        table.setRowHeight(25);
        return pane;
    }

    /**
     * Depth-first, without descending into a JTable. The order found decides which table
     * statistics treats as main and which as bonuses.
     */
    static void collectTables(Component root, List<JTable> tables) {
        if (root instanceof JTable t) tables.add(t);
        else if (root instanceof Container c) for (Component child : c.getComponents())
            collectTables(child, tables);
    }

    void group(Container root) {
        GroupWindow209.Body body = find(root, GroupWindow209.Body.class);
        Component table = region(body, BorderLayout.CENTER);
        Component invites = region(body, BorderLayout.NORTH);
        Container groupTable = (Container) table;
        JTable memberTable = find(table, JTable.class);
        // The member table's scroll pane is detached first, so the remaining children of the group
        // table are the command rows.
        Container rows = memberTable == null ? null : SwingUtilities.getAncestorOfClass(JScrollPane.class, memberTable);
        if (rows != null) rows.getParent().remove(rows);
        Column orders = new Column(); JPanel stack = stack();
        for (Component child : groupTable.getComponents()) {
            // GridLayout rows are flattened into a vertical stack with 3-unit gaps. Other children
            // are added whole only if they contain some button, and the rest are dropped.
            if (child instanceof JPanel row && row.getLayout() instanceof GridLayout)
                for (Component command : row.getComponents()) {
                    // Drop GridLayout's equal row heights before the commands
                    // enter a vertical stack.
                    if (command instanceof JComponent commandComponent) {
                        // Width 32000 lets commands stretch across. Height is at least 30: a
                        // preferred height of 22 gives 30, and 36 stays 36.
                        commandComponent.setMaximumSize(new Dimension(32000,
                                Math.max(30, commandComponent.getPreferredSize().height)));
                        commandComponent.setAlignmentX(LEFT_ALIGNMENT);
                    }
                    stack.add(command); stack.add(Box.createVerticalStrut(3)); }
            else if (find(child, AbstractButton.class) != null) stack.add(child);
        }
        orders.add(stack, BorderLayout.NORTH);
        // The member list moves between the left page (Party) and the right page (Invitations),
        // since it can have only one parent. An empty panel stands in when no table was found.
        tab("Party", () -> { page(left, "Party members", rows == null ? panel() : rows, null);
            page(right, "Party actions", scroll(orders), null); });
        tab("Invitations", () -> { JPanel inviteRows = panel(); inviteRows.add(invites, BorderLayout.NORTH);
            page(left, "Invitations", scroll(inviteRows), null);
            page(right, "Party members", rows == null ? panel() : rows, null); });
        buttons.get("Party").doClick();
    }

    static void decorate(TitanDialog dialog, boolean enabled) {
        // Does nothing when disabled or when the content pane already holds a book, so repeated
        // calls don't nest books.
        if (!enabled || find(dialog.getContentPane(), MenuBook.class) != null) return;
        Container root = dialog.getContentPane(); String title = dialog.getTitle();
        if (title == null) return;
        // Picks the book by title suffix. An unrecognised title leaves the dialog unchanged.
        String name = title.endsWith("Settings & chat") ? "Settings"
                : title.endsWith("Quest journal") ? "Quest Journal"
                : title.endsWith("Help") ? "Help" : title.endsWith(" — Stats") ? "Skills"
                : title.equals("Magic and skills") ? "Magic"
                : title.endsWith(" — Group") ? "Group" : null;
        if (name == null) return;
        // The old title bar's docking toggle and close button are moved into the window-control
        // area of the book.
        MenuBook book = new MenuBook(name); Component top = region(root, BorderLayout.NORTH);
        if (top != null) { JToggleButton docking = find(top, JToggleButton.class);
                           JButton close = find(top, JButton.class);
                           if (docking != null) book.place(docking, 1374, 25, 82, 40);
                           if (close != null) book.place(close, 1464, 25, 43, 40); }
        // Styling runs before the builders, so the controls they move keep the new look.
        style(root);
        switch (name) {
            case "Settings" -> book.settings(find(root, JTabbedPane.class),
                    (ClientPanel) dialog.getRootPane().getClientProperty("menu.game"));
            case "Skills" -> book.statistics(find(root, ClassicStatistics.class));
            case "Help" -> book.help(find(root, RealmHelp.class));
            case "Magic" -> book.abilities(find(root, ClassicAbilities.class), true);
            case "Quest Journal" -> book.quests(find(root, ClassicQuests.class));
            case "Group" -> book.group(root);
        }
        // Only the Magic and Skills dialogs are retitled, with a fixed prefix before the book
        // name.
        if (name.equals("Magic") || name.equals("Skills")) dialog.setTitle("TitanSwords & Sorcery — " + name);
        dialog.setContentPane(book);
        Rectangle visible = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Keep a 3:2 book proportion within the usable screen area.
        int bookWidth = Math.min(book.compact ? 850 : 1180,
                Math.min(visible.width - 24, (visible.height - 36) * 3 / 2));
        // Width is the smallest of the cap, the screen width minus 24, and (screen height minus
        // 36) times 3/2. Example: a 1366 by 728 usable area gives min(1180, 1342, 1038) = 1038, so
        // the dialog is 1038 by 692.
        dialog.setSize(bookWidth, bookWidth * 2 / 3);
        dialog.setLocationRelativeTo(dialog.getOwner());
    }
}
