/*
 * Adds navigation aids beside a LiveWorldMap: a bounded back-history of views, breadth-first step
 * counts over node exits, a search of services or named marks sorted by distance, a two-leg walk
 * plan through a stop, and painted overlays for the legend filter, the blocked node, the last
 * death and an off-screen current-location crest. Instances are found through the map's "mapNav"
 * client property, so the static hooks beforeSelect and paint do nothing until one is stored
 * there. beforeSelect pushes views before selection changes, and back pops them while the
 * restoring flag keeps them from being pushed again. install must run once to wire the plan
 * buttons, the view restore on show and hide, and the crest click. The click handler tests the
 * rectangle that indicators records while painting.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Non-destructive navigation assistance layered beside LiveWorldMap's renderer. */
final class MapNavigation {
    final LiveWorldMap m;
    /**
     * The newest view sits at the head, and beforeSelect caps the deque at 40 entries by dropping
     * the oldest from the tail.
     */
    final ArrayDeque<View> history = new ArrayDeque<>();

    /** Complete user view, except the currently-hovered overlay. */
    record View(int floor, int zoom, Point scroll, int selected, boolean follow) {}

    /**
     * The search list shows each row through toString as description, region, floor and then step
     * count.
     */
    record Result(LiveWorldMap.Node node, int steps, String description) {
        @Override
        public String toString() { return description + " | " + node.region() + " | Floor " + node.z() + " | " + steps + " steps"; }
    }

    /**
     * Legend type whose matching nodes get rings in paint. The empty string means no filter, and
     * clicking the active legend label again resets to it.
     */
    String filter = "";
    /**
     * Node ids of the planned stop and final destination, with -1 meaning unset.
     */
    int stopId = -1, finalId = -1;
    /**
     * started is set once the walk to the stop is issued, and atStop once the current location has
     * equalled the stop after that.
     */
    boolean started, atStop;
    final JButton legs = new JButton("Walk to stop");
    final JButton clearStop = new JButton("Clear stop");
    final JLabel legInfo = new JLabel();
    /**
     * beforeSelect ignores calls while this is set, so selection changes made by back() are not
     * recorded as new history.
     */
    boolean restoring;
    /**
     * Captured when the map is hidden and reapplied when it is shown again.
     */
    View lastView;

    /** Screen-space click area for the off-map current-location crest. */
    Rectangle crest;
    int observedCurrent = -1;
    LiveWorldMap.Node hover;

    MapNavigation(LiveWorldMap map) { m = map; }

    /**
     * Returns null when no instance is stored under "mapNav", and every static hook checks for
     * that.
     */
    static MapNavigation from(LiveWorldMap map) {
        return (MapNavigation) map.getClientProperty("mapNav");
    }

    /**
     * Records the view before a selection changes. It is skipped while restoring or when the map
     * is not showing, and a view equal to the head is not pushed twice.
     */
    static void beforeSelect(LiveWorldMap map) {
        MapNavigation nav = from(map);
        if (nav == null || nav.restoring || !map.isShowing()) return;
        View current = nav.view();
        if (!current.equals(nav.history.peek())) nav.history.push(current);
        while (nav.history.size() > 40) nav.history.removeLast();
    }

    View view() {
        return new View(m.scene.floor, m.zoom.getValue(),
                m.scroll.getViewport().getViewPosition(), m.selected, m.follow.isSelected());
    }

    /**
     * Restores follow, floor, zoom and selection in that order. The scroll position is deferred
     * with invokeLater so it is applied after events queued by those changes have run.
     */
    void back() {
        if (history.isEmpty()) return;
        View v = history.pop();
        restoring = true;
        try {
            m.follow.setSelected(v.follow);
            m.floors.setSelectedItem(v.floor);
            m.zoom.setValue(v.zoom);
            m.selected = v.selected;
            m.updateSteps();
            CommandMap.selected(m);
            SwingUtilities.invokeLater(() -> m.canvas.setView(new Point(v.scroll)));
        } finally {
            restoring = false;
        }
    }

    /**
     * Breadth-first search over node exits gives each reachable node its fewest steps from source,
     * and unreachable nodes are absent. With A exiting to B and C, and B to D, the result is A=0,
     * B=1, C=1, D=2. An unknown source gives an empty map.
     */
    Map<Integer, Integer> distances(int source) {
        Map<Integer, Integer> d = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        if (!m.nodes.containsKey(source)) return d;
        d.put(source, 0); queue.add(source);
        while (!queue.isEmpty()) {
            int id = queue.remove();
            for (int exit : m.nodes.get(id).exits()) {
                // putIfAbsent returns non-null for an already visited node, so each node is queued
                // once and keeps its first, shortest distance. Exits to unknown ids are skipped.
                if (!m.nodes.containsKey(exit) || d.putIfAbsent(exit, d.get(id) + 1) != null) continue;
                queue.add(exit);
            }
        }
        return d;
    }

    /**
     * Services mode matches the query against name, icon key and kind, and it skips nodes without
     * an icon. Marks mode matches only the mark text stored for the node id. Blank names and nodes
     * unreachable from the current location never match, and an empty query matches everything
     * else.
     */
    List<Result> matching(boolean marksOnly, String query) {
        Map<Integer, Integer> d = distances(m.current);
        List<Result> rows = new ArrayList<>();
        for (LiveWorldMap.Node n : m.nodes.values()) {
            String named = marksOnly ? m.marks.getProperty("" + n.id(), "") : n.name();
            String icon = WorldMapScene.locationIcon(n);
            if (!marksOnly && (icon == null || icon.isBlank())) continue;
            String haystack = marksOnly ? named : named + " " + icon + " " + n.kind();
            if (!named.isBlank() && haystack.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    && d.containsKey(n.id())) rows.add(new Result(n, d.get(n.id()), named));
        }
        // Nearest results come first, and ties are broken by node id so the order is stable.
        rows.sort(Comparator.comparingInt(Result::steps).thenComparing(r -> r.node().id()));
        return rows;
    }

    void search(boolean marksOnly) {
        JOptionPane.showMessageDialog(m, searchPane(marksOnly), "Find a location", JOptionPane.PLAIN_MESSAGE);
    }

    JPanel searchPane(boolean marksOnly) {
        JComboBox<String> type = new JComboBox<>(new String[] {"Services", "Named marks"});
        type.setSelectedIndex(marksOnly ? 1 : 0);
        JTextField query = new JTextField(18);
        DefaultListModel<Result> list = new DefaultListModel<>();
        JList<Result> ui = new JList<>(list);
        // Rebuilds the list for the chosen mode and query and preselects the nearest row, so Show
        // on map works without a click.
        Runnable refresh = () -> {
            list.clear();
            for (Result result : matching(type.getSelectedIndex()==1, query.getText()))
                list.addElement(result);
            if (!list.isEmpty()) ui.setSelectedIndex(0);
        };
        // Each edit restarts a one-shot 180 ms timer, so the list refreshes once after typing
        // pauses instead of on every keystroke.
        Timer debounce = new Timer(180, e -> refresh.run());
        debounce.setRepeats(false);
        query.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { debounce.restart(); }
            public void insertUpdate(DocumentEvent e) { debounce.restart(); }
            public void removeUpdate(DocumentEvent e) { debounce.restart(); }
        });
        type.addActionListener(e -> refresh.run());
        JPanel criteria = new JPanel(new BorderLayout(6, 0));
        criteria.add(type, BorderLayout.WEST); criteria.add(query);
        JButton go = new JButton("Show on map");
        go.addActionListener(e -> { Result r = ui.getSelectedValue(); if (r != null) m.choose(r.node()); });
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.add(criteria, BorderLayout.NORTH); root.add(new JScrollPane(ui));
        root.add(go, BorderLayout.SOUTH);
        // Fills the list whenever the panel becomes visible and stops any pending refresh when it
        // is hidden.
        root.addHierarchyListener(e -> { if ((e.getChangeFlags()&HierarchyEvent.SHOWING_CHANGED)!=0) {
            if (root.isShowing()) refresh.run(); else debounce.stop(); }});
        return root;
    }

    /**
     * Makes the current selection the stop and resets the rest of the plan. It does nothing unless
     * the selected id is a known node.
     */
    void planStop() {
        if (!m.nodes.containsKey(m.selected)) return;
        stopId = m.selected; finalId = -1; started = atStop = false;
        m.status.setText("Select your final destination, then walk to the stop.");
        updateLegs();
    }

    /**
     * Before walking starts, any selection other than the stop becomes the final destination.
     * After starting, reaching the stop sets atStop. The button is enabled only when both legs are
     * reachable and walking has not begun or the stop is reached, so it stays disabled on the way
     * to the stop.
     */
    void updateLegs() {
        if (stopId < 0) { legs.setVisible(false); clearStop.setVisible(false); legInfo.setText(""); return; }
        legs.setVisible(true); clearStop.setVisible(true);
        if (started && m.current == stopId) atStop = true;
        if (!started && m.selected != stopId) finalId = m.selected;
        legs.setText(atStop ? "Continue to destination" : "Walk to stop");
        if (finalId < 0) { legInfo.setText("Choose a final destination"); legs.setEnabled(false); return; }
        // These are two separate searches, current to stop and stop to destination, and null means
        // no path.
        Integer first = distances(m.current).get(stopId), second = distances(stopId).get(finalId);
        legInfo.setText("To stop: " + (first == null ? "unreachable" : first + " steps") + " / onward: "
                + (second == null ? "unreachable" : second + " steps"));
        legs.setEnabled(first != null && second != null && (!started || atStop));
    }

    /** Walks the next leg of the planned route: first to the stop, then on to the destination. */
    void walkLeg() {
        if (!legs.isEnabled()) return;
        if (atStop) {
            // The destination is copied first because clear() resets finalId to -1.
            int end = finalId;
            clear();
            m.choose(m.nodes.get(end));
            m.destination("WALK");
        } else {
            // Setting started keeps the button disabled until updateLegs sees the current location
            // equal the stop.
            started = true;
            m.choose(m.nodes.get(stopId));
            m.destination("WALK");
            updateLegs();
        }
    }

    void clear() { finalId = stopId = -1; atStop = started = false; updateLegs(); }

    /**
     * Must be called once. The initial clear() hides the plan controls until a stop is planned.
     */
    void install() {
        legs.addActionListener(e -> walkLeg());
        clearStop.addActionListener(e -> clear());
        m.canvas.addMouseListener(new HoverClearListener(this));
        clear();
        m.addHierarchyListener(e -> {
            // Reacts only to real show or hide changes, and only after the map has loaded.
            if ((e.getChangeFlags()&HierarchyEvent.SHOWING_CHANGED)==0 || !m.loaded) return;
            if (!m.isShowing()) { lastView = view(); return; }
            if (lastView == null) return;
            View v = lastView;
            SwingUtilities.invokeLater(() -> {
                m.zoom.setValue(v.zoom);
                // While following, it recentres on the current location instead of restoring the
                // saved floor, selection and scroll.
                if (m.follow.isSelected() && m.nodes.containsKey(m.current)) m.centre(m.nodes.get(m.current));
                else { m.floors.setSelectedItem(v.floor); m.selected = v.selected; CommandMap.selected(m);
                    m.canvas.setView(new Point(v.scroll)); }
            });
        });
        m.canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // crest is null whenever the last paint drew no crest, so clicks then do nothing.
                if (crest == null || !crest.contains(e.getPoint()) || !m.nodes.containsKey(m.current)) return;
                m.centre(m.nodes.get(m.current));
            }
        });
    }


    /**
     * Draws on a copy of the Graphics so colour and transform changes never reach the caller. It
     * does nothing without an instance or before the map has loaded.
     */
    static void paint(LiveWorldMap m, Graphics g) {
        MapNavigation nav = from(m);
        if (nav == null || !m.loaded) return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (!nav.filter.isEmpty()) {
                Rectangle view = g2.getClipBounds();
                g2.setColor(new Color(240, 187, 87, 190));
                for (LiveWorldMap.Node n : m.nodes.values()) {
                    if (n.z() != m.scene.floor || !nav.matches(n)) continue;
                    Point p = m.canvas.point(n);
                    // Rings whose centre falls outside the clip are skipped.
                    if (view != null && !view.contains(p)) continue;
                    g2.drawOval(p.x - 12, p.y - 12, 24, 24);
                }
            }

            CommandMap commands = (CommandMap) m.getClientProperty("commandMap");
            LiveWorldMap.Node blocked = m.nodes.get(commands.tools.blocked);
            if (blocked != null && blocked.z() == m.scene.floor) {
                Point p = m.canvas.point(blocked);
                g2.setColor(new Color(241, 147, 88));
                g2.drawRect(p.x - 12, p.y - 12, 24, 24);
            }
            nav.indicators(g2);

            nav.paintLastDeath(g2);
        } finally { g2.dispose(); }
    }

    /**
     * Loaded once at class initialisation, and requireNonNull makes a missing resource fail at
     * that point.
     */
    static final Image skull = new ImageIcon(
            Objects.requireNonNull(MapNavigation.class.getResource("/command-map/silver-death.png"))).getImage();

    /** Marks only the most recent death. */
    void paintLastDeath(Graphics2D g2) {
        int id = m.lastDeath123.getAsInt();
        LiveWorldMap.Node n = m.nodes.get(id);
        // Ids of zero or below mean no recorded death.
        if (id <= 0 || n == null || n.z() != m.scene.floor) return;
        Point p = m.canvas.point(n);
        // The icon is 83% of the cell size clamped to 14–34 px. A 20 px cell gives round(16.6)=17,
        // and a 50 px cell gives 34.
        int size = Math.max(14, Math.min(34, (int) Math.round(m.canvas.cellSize() * 0.83)));
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(skull, p.x - size / 2, p.y - size / 2, size, size, m.canvas); }

    void indicators(Graphics2D g2) {
        // crest is reset first, so a stale rectangle is never clickable.
        LiveWorldMap.Node current = m.nodes.get(m.current); crest = null; if (current == null) return;
        Point screen = m.canvas.point(current);
        Rectangle view = m.scroll.getViewport().getViewRect();
        // When the current location is off-screen on this floor, a crest at the view edge points toward it.
        if (current.z() != m.scene.floor || view.contains(screen) || view.width <= 50 || view.height <= 50) return;
        double dx = screen.x - view.getCenterX(), dy = screen.y - view.getCenterY();
        // Scales the centre-to-target vector to end 19 px inside the nearer edge. For an 800x600
        // view and a target 1000 px right and 100 px down, scale is min(381/1000, 281/100)=0.381,
        // so the crest sits 381 px right and 38 px down from the centre. Math.max(1, …) avoids
        // dividing by zero when the target is level with the centre.
        double scale = Math.min((view.width / 2.0 - 19) / Math.max(1, Math.abs(dx)),
                (view.height / 2.0 - 19) / Math.max(1, Math.abs(dy)));
        int x = (int) (view.getCenterX() + dx * scale), y = (int) (view.getCenterY() + dy * scale);
        crest = new Rectangle(x - 14, y - 14, 28, 28);
        g2.setColor(new Color(35, 19, 51)); g2.fillOval(x - 14, y - 14, 28, 28);
        g2.setColor(new Color(211, 140, 250)); g2.drawOval(x - 14, y - 14, 28, 28);
        double a = Math.atan2(dy, dx);
        // The arrow is rotated toward the target about the crest centre, and the saved transform
        // is restored so later drawing is unaffected.
        AffineTransform t = g2.getTransform(); g2.translate(x, y); g2.rotate(a);
        g2.fillPolygon(new int[]{9, -6, -2, -6}, new int[]{0, -6, 0, 6}, 4); g2.setTransform(t); }

    /**
     * Stairs are nodes with a U or D exit direction, and You and Destination compare against the
     * current and selected ids. Unknown filters match nothing.
     */
    boolean matches(LiveWorldMap.Node n) {
        String icon = Objects.toString(WorldMapScene.locationIcon(n), "");
        return switch (filter) {
            case "Stairs" -> n.directions().containsValue("U") || n.directions().containsValue("D");
            case "Dock" -> icon.contains("docks") || n.kind().equals("PORT");
            case "Shop" -> n.kind().contains("SHOP");
            case "Player shop" -> icon.contains("player-shop");
            case "Guild" -> n.kind().contains("GUILD");
            case "You" -> n.id() == m.current;
            case "Destination" -> n.id() == m.selected;
            default -> false;
        };
    }

    /** Makes the legend functional without replacing the existing layout. */
    void bindLegend(JLabel label) {
        // Only labels whose text is one of these filter types become clickable.
        if (!List.of("You","Destination","Player shop","Dock","Guild","Stairs","Shop")
                .contains(Objects.toString(label.getText(), ""))) return;
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                String type = label.getText().isEmpty() ? label.getToolTipText() : label.getText();
                // Clicking the active type again turns the filter off.
                filter = filter.equals(type) ? "" : type;
                m.canvas.repaint();
            }
        });
    }
}
