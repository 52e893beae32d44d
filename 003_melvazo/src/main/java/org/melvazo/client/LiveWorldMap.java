/*
 * Shows a Swing world map that is filled from server frames and lets the user find, inspect, mark
 * and walk to locations. accept() clears the map on MAP_BEGIN, collects one Node per MAP_CELL, and
 * on MAP_END rebuilds the scene, the floor and region boxes, the search directory and any deferred
 * selection. Selection arrives from the search list, the directory tree or canvas clicks, and
 * funnels into selected, updateSteps() and usually centre(); Walk, Show route and Stop go out
 * through send, and ROUTE frames fill route. Atlas windows are extra LiveWorldMap copies that
 * receive the same frames, positions and connection state and share the marks Properties and file.
 * Creature rosters are requested per area and assembled from REGION_CREATURE frames into a cached,
 * per-area text.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.melvazo.net.Wire;
import org.melvazo.shared.ShopKinds;

final class LiveWorldMap extends JPanel {
    /**
     * One map location. x and y are the raw MAP_CELL coordinates, while drawing, hit testing and
     * x,y search use scene.positions; z is the floor the canvas filters on.
     */
    record Node(int id, String name, String kind, int x, int y, String region, List<Integer> exits, Map<Integer,String> directions,
                int z, int wall, int mapType, boolean absolute, boolean catalogArea) {
        /**
         * Defaults match those accept() applies when a MAP_CELL frame is short: floor 0, wall -1,
         * mapType 0, not absolute, and catalogArea true unless kind is TRANSIT; kind must not be
         * null.
         */
        Node(int id, String name, String kind, int x, int y, String region, List<Integer> exits, Map<Integer,String> directions) {
            this(id, name, kind, x, y, region, exits, directions, 0, -1, 0, false, !kind.equals("TRANSIT"));
        }
        /**
         * The directory tree shows leaf rows through this text, e.g. "57 — Gatehouse".
         */
        public String toString() { return id + " — " + name; }
    }
    /**
     * Directory row for one area; selecting it chooses destination, the area's headline node
     * picked in rebuildDirectory.
     */
    record Area(String name, Node destination) { public String toString() { return name; } }

    /**
     * Root for asset files, and the fallback base for the marks file when ds.userhome is unset.
     */
    final Path home;
    /**
     * Outgoing requests as operation and argument, e.g. ("WALK", "57"), ("STOP", null) or
     * ("REGION_CREATURES", area name).
     */
    final BiConsumer<String,String> send;
    /**
     * Region name to realm name from regions.tsv; regions with no entry are grouped under "World
     * areas" in the directory.
     */
    final Map<String,String> realms = new HashMap<>();
    /**
     * Null when neither classic asset file exists; legend icons then come back null and labels
     * show text alone.
     */
    final ClassicSkin skin;
    /**
     * Per-location text from MAP_CELL field 13, "ORDER" when absent, shown in canvas tooltips.
     */
    final Map<Integer,String> laws = new HashMap<>();
    /**
     * Keeps MAP_CELL arrival order, which decides ties such as the first node of a region picked
     * by the region box.
     */
    final Map<Integer,Node> nodes = new LinkedHashMap<>();
    final WorldMapScene scene;
    /**
     * Location ids of the last ROUTE frame; position() drops each id as the player reaches it, and
     * Stop or a disconnect clears it.
     */
    final Set<Integer> route = new HashSet<>();
    /**
     * Open atlas copies; accept, position and setConnected forward to each before acting here, and
     * a copy is removed when its dialog closes.
     */
    final List<LiveWorldMap> atlases = new ArrayList<>();
    final JTree directory = new JTree();
    /**
     * Holds the "tree" and "list" cards; filter() shows the tree only for an empty query with the
     * schools filter off.
     */
    final JPanel directoryCards = new JPanel(new CardLayout());
    final JComboBox<Integer> floors = new JComboBox<>();
    final JCheckBox schoolsOnly = new JCheckBox("Schools and guilds only");
    final JComboBox<String> regions = new JComboBox<>();
    final JTextField search = new JTextField(20);
    final DefaultListModel<Node> results = new DefaultListModel<>();
    final JList<Node> list = new JList<>(results);
    final JLabel steps = new JLabel("Select a tile to show steps");
    final JLabel status = new JLabel("Requesting the loaded map…");
    final Canvas canvas = new Canvas();
    final JScrollPane scroll = new JScrollPane(canvas);
    /**
     * Zoom in percent, 2 to 200; 100 means 42 pixels per map cell (see cellSize).
     */
    final JSlider zoom = new JSlider(2, 200, 100);
    final JCheckBox follow = new JCheckBox("Follow", true);
    JButton walk; JButton preview; JButton stop;
    private final JComboBox<String> creatureAreas = new JComboBox<>();
    private final JTextArea creatureText = new JTextArea(18,55);
    /**
     * Area to suffix such as " — creature level (3–9)", appended to area names in the creature
     * box.
     */
    private final Map<String,String> creatureRanges = new HashMap<>();
    /**
     * Finished roster text per area, so selecting an area again shows the cache instead of sending
     * a new request.
     */
    private final Map<String,String> creatureDescriptions = new HashMap<>();
    /**
     * Areas still to fetch while scanningCreatures is set; finishRoster advances through them one
     * at a time.
     */
    private final ArrayDeque<String> creatureScan = new ArrayDeque<>();
    private boolean scanningCreatures;
    /**
     * Area whose roster frames are being collected; "" means none, and frames for any other area
     * are ignored.
     */
    private String rosterPending=""; private final List<String> rosterRows=new ArrayList<>();
    /**
     * rosterMin stays Integer.MAX_VALUE until a creature row arrives, which finishRoster reads as
     * an empty area; creatureDialog is reused while still displayable.
     */
    private int rosterMin=Integer.MAX_VALUE, rosterMax; private JDialog creatureDialog;
    /**
     * loaded is false from MAP_BEGIN until MAP_END; current is the player's location id and
     * selected the chosen one, both reset to 0 by session().
     */
    boolean loaded; int current; int selected;
    /**
     * Keys are "<id>" for a label and "<id>.color" for a "#rrggbb" colour; atlas copies hold this
     * same object.
     */
    Properties marks = new Properties(); Path marksFile; boolean connected;
    /**
     * 0 means nothing pending, -1 means the alchemy shop search waits for MAP_END, and any other
     * value is a location id to choose once the map has loaded.
     */
    private int pendingSupply;

    LiveWorldMap(Path home, BiConsumer<String,String> send) {
        super(new BorderLayout(6,6));
        this.home = home;
        this.send = send;
        // The classic skin is used when either of the two asset files is present.
        this.skin = Files.isRegularFile(home.resolve("assets/core.tsp"))
                || Files.isRegularFile(home.resolve("assets/classic/MainImage1L.Picture.png"))
                ? new ClassicSkin(home) : null;
        this.scene = new WorldMapScene(nodes, skin);
        setBackground(TitanMapTiles.BACK);
        setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        try {
            // Each tab-separated line maps column 1 to column 2, e.g. "7\tHarbour\tNorth" gives
            // Harbour → North; a missing file leaves realms empty without an error.
            Path path = home.resolve("assets/atlas2009/regions.tsv");
            for (String line : new String(AssetStore101.readBytes(path), java.nio.charset.StandardCharsets.UTF_8).split("\\n")) {
                String[] f = line.split("\t"); if (f.length > 2) realms.put(f[1], f[2]);
            }
        } catch (IOException ignored) { }
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 8)); top.setOpaque(false);
        floors.setPreferredSize(new Dimension(100, 32));
        floors.setRenderer(new DefaultListCellRenderer() { public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean any, boolean focus) { return super.getListCellRendererComponent(list, "Floor " + value, index, any, focus); } });
        top.add(floors); follow.setText("Follow player"); top.add(follow);
        top.add(new JLabel("Zoom"));
        // Ten-point zoom steps, clamped to the slider range; the slider listener then rescales the
        // canvas.
        button(top, "−", () -> zoom.setValue(Math.max(zoom.getMinimum(), zoom.getValue() - 10)));
        zoom.setPreferredSize(new Dimension(90, 32));
        top.add(zoom);
        button(top, "+", () -> zoom.setValue(Math.min(zoom.getMaximum(), zoom.getValue() + 10)));
        // Turns following back on and selects the player's node, which also scrolls to it.
        button(top, "Centre on player", () -> { follow.setSelected(true); Node n = nodes.get(current); if (n != null) choose(n); });
        steps.setForeground(TitanTheme.ACCENT); top.add(steps);

        JPanel side = new JPanel(new BorderLayout(4, 16)); side.setPreferredSize(new Dimension(245, 400)); side.setBorder(BorderFactory.createEmptyBorder(12,14,14,14));
        JPanel find = new JPanel(new BorderLayout(0,16));
        JLabel heading = new JLabel("Locations"); heading.setFont(new Font("Georgia", Font.PLAIN, 25)); find.add(heading, BorderLayout.NORTH);
        search.setPreferredSize(new Dimension(230, 40));
        find.add(search);
        find.add(schoolsOnly, BorderLayout.SOUTH);
        side.add(find, BorderLayout.NORTH);
        search.setToolTipText("Search towns and regions; location ID and x,y are supported");
        side.add(directoryCards);
        JPanel actions = new JPanel(new GridLayout(0,1,0,10));
        // Builds the options popup on each press. The mark colour is stored without alpha by
        // masking the RGB value, so pure red is saved as "#ff0000"; nothing happens when the
        // selection is not a loaded node.
        JButton mapTools = new JButton("Map options"); mapTools.addActionListener(event -> { JPopupMenu menu=new JPopupMenu(); JMenuItem supply=new JMenuItem("Overview"), atlasItem=new JMenuItem("Open atlas"), monsters=new JMenuItem("Creatures"); supply.addActionListener(e -> overview()); atlasItem.addActionListener(e -> openAtlas()); monsters.addActionListener(e -> showCreatures()); menu.add(supply); menu.add(atlasItem); menu.add(monsters); JMenuItem color=new JMenuItem("Mark colour…"); color.addActionListener(e -> { if (!nodes.containsKey(selected)) return; Color chosen=JColorChooser.showDialog(this, "Mark colour", markColor(selected)); if (chosen!=null) { marks.setProperty(selected + ".color", String.format("#%06x", chosen.getRGB() & 0xffffff)); saveMarks(); canvas.repaint(); } }); menu.add(color); menu.show(mapTools, 0, mapTools.getHeight()); });
        schoolsOnly.addActionListener(e -> filter());
        actions.add(mapTools);
        JLabel tagline = new JLabel("<html><center>OLD ROADS.<br>NEW LEGENDS.</center></html>", SwingConstants.CENTER); tagline.setFont(new Font("Georgia", Font.PLAIN, 12)); actions.add(tagline);
        side.add(actions, BorderLayout.SOUTH);

        // With no search and no schools filter the list names only the region; otherwise each row
        // reads "name — region (#id)".
        list.setCellRenderer(new DefaultListCellRenderer() { public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean any, boolean focus) { Object shown=value instanceof Node n?(search.getText().isBlank() && !schoolsOnly.isSelected() ? n.region : n.name + " — " + n.region + " (#" + n.id + ")"):value; return super.getListCellRendererComponent(list, shown, index, any, focus); } });
        // Selecting a leaf chooses its node, and selecting an area row chooses that area's
        // headline node.
        directoryCards.add(new JScrollPane(directory), "tree"); directoryCards.add(new JScrollPane(list), "list"); directory.setRootVisible(false); directory.setRowHeight(40); directory.setFont(new Font("Georgia", Font.PLAIN, 16)); directory.setBackground(TitanMapTiles.BACK); directory.addTreeSelectionListener(event -> { Object selected = directory.getLastSelectedPathComponent(); if (selected instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Node node) choose(node); else if (selected instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Area area) choose(area.destination()); });
        // Simple scroll mode, a repaint on every viewport change and no double buffering make each
        // scroll repaint the whole canvas rather than copy already painted pixels.
        scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE); scroll.getViewport().addChangeListener(e -> canvas.repaint()); canvas.setDoubleBuffered(false);
        // Keeps the player centred when the viewport is resized while following.
        scroll.getViewport().addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent event) { if (follow.isSelected() && nodes.containsKey(current)) centre(nodes.get(current)); } });

        JPanel work = new JPanel(new BorderLayout(0,8));
        work.add(top, BorderLayout.NORTH); work.add(scroll);
        add(side, BorderLayout.WEST); add(work);
        JPanel bottom = new JPanel(new BorderLayout()); bottom.setOpaque(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT)); buttons.setOpaque(false);
        this.preview = button(buttons, "Show route", () -> destination("ROUTE"));
        this.walk = button(buttons, "Walk", () -> destination("WALK"));
        // Clears the drawn route at once instead of waiting for a server reply.
        this.stop = button(buttons, "Stop", () -> { send.accept("STOP", null); route.clear(); canvas.repaint(); });
        // Removing a mark drops both its label and its colour key before saving.
        button(buttons, "Mark", this::markSelected); button(buttons, "Remove mark", () -> { marks.remove("" + selected); marks.remove(selected + ".color"); saveMarks(); canvas.repaint(); });
        button(buttons, "Creatures", this::showCreatures);
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 12));
        String[] labels = {"You", "Destination", "Shop", "Guild", "Dock", "Stairs"};
        String[] keys = {"", "", "SHOP", "GUILD", "PORT", "STAIRS"};
        for (int i = 0; i < labels.length; i++) {
            JLabel item = new JLabel(labels[i]); item.setFont(new Font("Georgia", Font.PLAIN, 16));
            // The first two entries use text marks for the player and the destination; the rest
            // use skin icons by the keys in the inline array, indexed by i.
            item.setIcon(i < 2 ? new TitanTheme.MarkIcon(i == 0 ? "○" : "□") : mapLegendIcon(new String[] {"", "", "gold-weapons", "warrior", "docks", "both"}[i], 28));
            item.setIconTextGap(12); legend.add(item);
        }
        legend.add(new JLabel("Player shop", mapLegendIcon("player-shop", 28), SwingConstants.LEFT));
        JButton allIcons = new JButton("All icons"); allIcons.addActionListener(event -> showIconLegend()); legend.add(allIcons);
        // Colours the "You" and "Destination" labels to match their marks on the map.
        legend.getComponent(0).setForeground(TitanTheme.ACCENT); legend.getComponent(1).setForeground(new Color(244, 197, 95));
        for (Component item : buttons.getComponents()) if (item instanceof JButton b) { b.setPreferredSize(new Dimension(130, 42)); b.setFont(new Font("Georgia", Font.PLAIN, 16)); }
        preview.putClientProperty("titan.primary", Boolean.TRUE);
        bottom.add(legend, BorderLayout.NORTH); bottom.add(buttons); bottom.add(status, BorderLayout.SOUTH); work.add(bottom, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(1512, 918));

        // Every edit to the search text rebuilds the results.
        search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { filter(); } public void removeUpdate(DocumentEvent e) { filter(); } public void changedUpdate(DocumentEvent e) { filter(); } });
        // Ignored until loaded, because MAP_END refills this box while loaded is still false and
        // sets scene.floor itself.
        floors.addActionListener(e -> { if (loaded && floors.getSelectedItem() != null) { scene.floor = (Integer) floors.getSelectedItem(); canvas.repaint(); } });
        // Jumps to the first node, in arrival order, whose region matches, and stops following so
        // the player's moves do not pull the view back.
        regions.addActionListener(e -> { if (loaded) { follow.setSelected(false); nodes.values().stream().filter(node -> node.region.equals(regions.getSelectedItem())).findFirst().ifPresent(this::centre); } });
        zoom.addChangeListener(e -> canvas.changeZoom());
        // Waits for the selection to settle so a drag across the list chooses only once.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) choose(list.getSelectedValue()); });
        // Starts disconnected so the walk, route and stop buttons stay disabled until session().
        setConnected(false);
    }

    private JButton button(JPanel panel, String text, Runnable action) { JButton b = new JButton(text); b.addActionListener(e -> action.run()); panel.add(b); return b; }
    /**
     * Resets all map, route, search and mark state for a new server. The marks file is named by a
     * name-based UUID of the host bytes, so each host keeps its own labels and reconnecting to the
     * same host reloads them; atlases are pointed at the same file.
     */
    void session(String host) {
        loaded = false; nodes.clear(); laws.clear(); scene.rebuild(); route.clear(); regions.removeAllItems(); results.clear(); marks.clear(); selected = 0; current = 0;
        String key = UUID.nameUUIDFromBytes(host.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        marksFile = Path.of(System.getProperty("ds.userhome", home.toString())).resolve("runtime/map-marks-" + key + ".properties");
        for (LiveWorldMap atlas : atlases) atlas.marksFile = marksFile;
        // A read failure leaves marks empty and only reports it in the status line.
        if (Files.isRegularFile(marksFile)) try (var in = Files.newInputStream(marksFile)) { marks.load(in); } catch (IOException ex) { status.setText("Could not load map labels."); }
        setConnected(true);
    }
    /**
     * Children are updated before this panel. Disconnecting also drops any pending roster, so
     * roster frames that arrive later are ignored.
     */
    void setConnected(boolean value) { for (LiveWorldMap atlas : atlases) atlas.setConnected(value); connected = value; walk.setEnabled(value); preview.setEnabled(value); stop.setEnabled(value); if (!value) { route.clear(); rosterPending=""; rosterRows.clear(); status.setText("Disconnected"); } updateSteps(); }
    /**
     * Returns true for map, roster and route frames; ERROR, EVENT and unknown frames return false
     * so the caller can still handle them. Atlas copies see every frame first.
     */
    boolean accept(Wire.Frame frame) {
        for (LiveWorldMap atlas : atlases) atlas.accept(frame);
        switch (frame.op()) {
            case "MAP_BEGIN" -> { loaded = false; nodes.clear(); laws.clear(); scene.rebuild(); }
            // Field layout: 0 id, 1 name, 2 kind, 3 x, 4 y, 5 region, 6 comma-separated exit ids,
            // 7 "label:id" direction pairs, then optional 8 floor, 9 wall, 10 mapType, 11
            // absolute, 12 catalogArea, 13 law text. "north:57" stores 57 → "north". A malformed
            // number throws out of accept.
            case "MAP_CELL" -> { int id = Integer.parseInt(frame.at(0)); laws.put(id, frame.fields().size() > 13 ? frame.at(13) : "ORDER"); Map<Integer,String> directions=new HashMap<>(); if (frame.fields().size()>7) for (String entry:frame.at(7).split(",")) if(!entry.isBlank()) { String[] p=entry.split(":"); directions.put(Integer.parseInt(p[1]),p[0]); } nodes.put(id, new Node(id, frame.at(1), frame.at(2), Integer.parseInt(frame.at(3)), Integer.parseInt(frame.at(4)), frame.at(5), ids(frame.at(6)), directions, frame.fields().size()>8?Integer.parseInt(frame.at(8)):0, frame.fields().size()>9?Integer.parseInt(frame.at(9)):-1, frame.fields().size()>10?Integer.parseInt(frame.at(10)):0, frame.fields().size()>11&&Boolean.parseBoolean(frame.at(11)), frame.fields().size()>12?Boolean.parseBoolean(frame.at(12)):!frame.at(2).equals("TRANSIT"))); }
            // Clears rows only for the area being awaited; the level range was already reset by
            // requestCreatures.
            case "REGION_CREATURES_BEGIN" -> { if (frame.at(0).equals(rosterPending)) rosterRows.clear(); }
            // Fields: 0 area, 1 name, 2 level, 3 aggressive, 4 unique, 5 a description, 6
            // population, 7 respawn. Each row widens the min–max level range, and its two-line
            // text is joined into the roster by finishRoster.
            case "REGION_CREATURE" -> { if (frame.at(0).equals(rosterPending)) { rosterMin=Math.min(rosterMin,Integer.parseInt(frame.at(2))); rosterMax=Math.max(rosterMax,Integer.parseInt(frame.at(2))); rosterRows.add(frame.at(1) + " — level " + frame.at(2) + (Boolean.parseBoolean(frame.at(4)) ? "; unique" : "") + "\n" + (Boolean.parseBoolean(frame.at(3)) ? "Aggressive" : "Non-aggressive") + "; " + frame.at(5) + "; population: " + frame.at(6) + "; respawn: " + frame.at(7)); } }
            case "REGION_CREATURES_END" -> { if (frame.at(0).equals(rosterPending)) finishRoster(); }
            case "MAP_END" -> {
                scene.rebuild();
                floors.removeAllItems();
                // Floors are listed in ascending order of the distinct z values present.
                nodes.values().stream().map(Node::z).distinct().sorted().forEach(floors::addItem);
                // setSelectedItem fires the floor listener while loaded is still false, so the
                // floor is also set directly.
                floors.setSelectedItem(0); scene.floor = 0;
                regions.removeAllItems();
                // Only area nodes feed the region box. After loading, the view returns to the
                // player, and a deferred supply request runs; pendingSupply is cleared first so
                // the call it makes starts from a clean state.
                nodes.values().stream().filter(WorldMapScene::isArea).map(Node::region).distinct().sorted().forEach(regions::addItem); loaded = true; updateSteps(); filter(); status.setText("Drag to explore the world. Double-click a location to walk. Only towns and regions are labelled."); canvas.revalidate(); canvas.repaint(); Node known = nodes.get(current); if (known != null) centre(known); if (pendingSupply != 0) { int p=pendingSupply; Node c=nodes.get(p); pendingSupply=0; if (p==-1) findSupplies(0); else if (c!=null) choose(c); }
            }
            // Field 1 names the destination and field 2 lists the ids, so "3,4,5" reports 3 steps.
            case "ROUTE" -> { route.clear(); route.addAll(ids(frame.at(2))); status.setText("Route: " + route.size() + " steps to " + frame.at(1)); canvas.repaint(); }
            case "ERROR" -> { status.setText(frame.at(0)); return false; }
            // Only arrival, auto-walk and stop messages reach the status line, and every event is
            // still passed on.
            case "EVENT" -> { if (frame.at(0).startsWith("Destination reached") || frame.at(0).startsWith("Automatic walking") || frame.at(0).startsWith("Walking stopped")) status.setText(frame.at(0)); return false; }
            default -> { return false; }
        }
        return true;
    }
    /**
     * An empty string gives no ids; "3,4" gives [3, 4], while an empty item such as "3,,4" throws.
     */
    static List<Integer> ids(String raw) { return raw.isEmpty() ? List.of() : Arrays.stream(raw.split(",")).map(Integer::parseInt).toList(); }

    /**
     * On a real move, the parent of the directory row for the player's area is expanded so that
     * row shows, steps are recounted and, when following, the view recentres; the reached id
     * leaves the route either way.
     */
    void position(int id) { for (LiveWorldMap atlas : atlases) atlas.position(id); boolean moved = current != id; current = id; if (moved && nodes.containsKey(id)) { var items = ((DefaultMutableTreeNode) directory.getModel().getRoot()).depthFirstEnumeration(); while (items.hasMoreElements()) { DefaultMutableTreeNode item = (DefaultMutableTreeNode) items.nextElement(); if (item.getUserObject() instanceof Area area && area.name().equals(nodes.get(id).region())) directory.expandPath(new TreePath(((DefaultMutableTreeNode) item.getParent()).getPath())); } } route.remove(id); if (moved) updateSteps(); if (moved && follow.isSelected() && nodes.containsKey(id)) centre(nodes.get(id)); canvas.repaint(); }
    /**
     * The floor switches at once, but the scroll waits for the event queue so any pending zoom or
     * layout change has resized the canvas; a node without a scene position is skipped.
     */
    void centre(Node node) {
        scene.floor = node.z(); floors.setSelectedItem(node.z());
        SwingUtilities.invokeLater(() -> { if (!scene.positions.containsKey(node.id)) return; Point p = canvas.point(node); Dimension viewSize=scroll.getViewport().getExtentSize(); canvas.scrollRectToVisible(new Rectangle(Math.max(0, p.x - viewSize.width/2),Math.max(0,p.y - viewSize.height/2),viewSize.width,viewSize.height)); });
    }
    /**
     * Fits the current floor into the viewport: zoom = 100 × min(view width / (42 × cells wide),
     * view height / (42 × cells high)), so an 840×420 view and a 40×20 floor give 50. Setting the
     * zoom queues changeZoom's scroll first, and this later one then moves to the floor's top-left
     * corner.
     */
    void overview() { follow.setSelected(false); Rectangle bounds=scene.floorBounds(); Dimension view=scroll.getViewport().getExtentSize(); zoom.setValue(Math.max(2, Math.min(200, (int) (100 * Math.min(view.width / (42.0 * bounds.width), view.height / (42.0 * bounds.height)))))); canvas.revalidate(); SwingUtilities.invokeLater(() -> canvas.setView(new Point((int) ((bounds.x - scene.bounds.x) * canvas.cellSize()), (int) ((bounds.y - scene.bounds.y) * canvas.cellSize())))); }

    /**
     * Extra words that let text search match these locations, e.g. "farming" finds the listed
     * farming suppliers; every other node adds nothing.
     */
    static String supplyKeywords(Node node) {
        if (node.id()==1990) return "adventure board daily adventures quests solo group";
        if (node.kind().equals("STABLE")) return "stable mounts horse warg wolf stag ram panther charger riding feed";
        if (node.kind().equals("SHOP") && node.mapType()==14 && !ShopKinds.goldAlchemist(node.id())) return "Titanium alchemy perfect life mana potion teleport heart fishing rod sickle mower furnace farming tools pets familiars artifact alchemist";
        if (node.id()==2136) return "water farming supplies";
        if (node.id()==795) return "sapropel farming supplies";
        if (node.region().equals("Chainbreak Docks")) return "potash farming supplies sailor lee";
        return "";
    }
    /**
     * Id 0 searches for alchemy shops and picks one in the player's region before any other, ties
     * going to arrival order. Before MAP_END the request is parked in pendingSupply, -1 for the
     * shop search or the id itself, and MAP_END replays it.
     */
    void findSupplies(int id) {
        if (id==0) { schoolsOnly.setSelected(false); search.setText("Titanium alchemy"); if (!loaded) { pendingSupply=-1; return; } Node current=nodes.get(this.current); nodes.values().stream().filter(n->n.kind().equals("SHOP") && n.mapType()==14 && !ShopKinds.goldAlchemist(n.id())).min(Comparator.comparingInt(n->current!=null&&n.region().equals(current.region())?0:1)).ifPresent(this::choose); return; }
        if (!loaded) pendingSupply = id;
        // Setting the search text refilters the list, so the list shows the requested location as
        // well as selecting it.
        schoolsOnly.setSelected(false); search.setText(Integer.toString(id)); Node node = nodes.get(id); if (node != null) choose(node);
    }

    /**
     * Rebuilds the results for the current query and schools filter, switching between the
     * directory tree and the flat list.
     */
    void filter() {
        String query = search.getText().strip().toLowerCase(Locale.ROOT);
        results.clear(); ((CardLayout) directoryCards.getLayout()).show(directoryCards, query.isEmpty()&&!schoolsOnly.isSelected()?"tree":"list");
        // With no filtering, the list gets one node per region, a STAR node replacing any earlier
        // pick, and the tree is rebuilt.
        if (query.isEmpty()&&!schoolsOnly.isSelected()) { Map<String,Node> managedAreas=new TreeMap<>(); nodes.values().stream().filter(WorldMapScene::isArea).forEach(candidate -> managedAreas.merge(candidate.region, candidate, (first, second) -> second.kind.equals("STAR") ? second : first)); managedAreas.values().forEach(results::addElement); rebuildDirectory(); return; }
        // "12, -3" is a coordinate query and is compared with spaces removed as "12,-3"; all
        // digits is an exact id query; anything else, including "-5", is matched as text.
        boolean coordinate = query.matches("-?\\d+\\s*,\\s*-?\\d+"); boolean numeric = query.matches("\\d+");
        // Text queries match name, region or supplyKeywords case-insensitively; results sort by
        // region, then name, then id.
        nodes.values().stream().filter(node -> !schoolsOnly.isSelected() || node.kind().equals("GUILD") || node.kind().equals("ACADEMY")).filter(node -> coordinate ? scene.positions.containsKey(node.id) && (scene.positions.get(node.id).x + "," + scene.positions.get(node.id).y).equals(query.replace(" ", "")) : numeric ? Integer.toString(node.id).equals(query) : node.name.toLowerCase(Locale.ROOT).contains(query) || node.region.toLowerCase(Locale.ROOT).contains(query) || supplyKeywords(node).toLowerCase(Locale.ROOT).contains(query)).sorted(Comparator.comparing(Node::region).thenComparing(Node::name).thenComparingInt(Node::id)).forEach(results::addElement);
    }
    /**
     * Builds realm → area → location rows. Three duelling-ring regions are filed under their
     * parent area. An area row's headline is the STAR node of that region, else a PORT, else any,
     * lowest id first, falling back to the current node when no node has exactly that region. A
     * node named like its region with kind HUNT, TOWN or TRANSIT gets no leaf, since the area row
     * already stands for it.
     */
    void rebuildDirectory() { DefaultMutableTreeNode root=new DefaultMutableTreeNode("World"); Map<String,DefaultMutableTreeNode> realmNodes=new TreeMap<>(); Map<String,DefaultMutableTreeNode> areaNodes=new TreeMap<>(); nodes.values().stream().sorted(Comparator.comparing(Node::region).thenComparing(Node::name).thenComparingInt(Node::id)).forEach(node -> { String areaName=switch(node.region()){ case "Blacksteel Yard — Blacksteel Duelling Rings"->"Blacksteel Yard"; case "Elderthorn — Elderthorn Duelling Ring"->"Elderthorn"; case "The Vowkeeper Grounds — Vowkeeper Duelling Rings"->"The Vowkeeper Grounds"; default->node.region(); }; String region=areaName; String realm=realms.getOrDefault(region,"World areas"); DefaultMutableTreeNode realmNode=realmNodes.computeIfAbsent(realm,name->{DefaultMutableTreeNode item=new DefaultMutableTreeNode(name);root.add(item);return item;}); DefaultMutableTreeNode areaNode=areaNodes.computeIfAbsent(realm+"/"+region,key->{Node headline=nodes.values().stream().filter(candidate->candidate.region().equals(region)).min(Comparator.comparingInt((Node candidate)->candidate.kind().equals("STAR")?0:candidate.kind().equals("PORT")?1:2).thenComparingInt(Node::id)).orElse(node);DefaultMutableTreeNode item=new DefaultMutableTreeNode(new Area(region,headline));realmNode.add(item);return item;}); if (!node.name().equals(node.region())||!Set.of("HUNT","TOWN","TRANSIT").contains(node.kind())) areaNode.add(new DefaultMutableTreeNode(node)); }); directory.setModel(new DefaultTreeModel(root)); }

    void openAtlas() {
        if (GraphicsEnvironment.isHeadless()) return;
        // The copy starts from this map's nodes and shares the marks object and file, then replays
        // MAP_END so its floors, regions, directory and view are built from the copied data.
        LiveWorldMap copy=new LiveWorldMap(home,send); copy.nodes.putAll(nodes); copy.laws.putAll(laws); copy.realms.putAll(realms); copy.current=current; copy.marks=marks; copy.marksFile=marksFile; copy.accept(Wire.of("MAP_END")); copy.setConnected(connected); atlases.add(copy);
        // Closing the dialog disposes it and stops forwarding frames to the copy.
        JDialog dialog=new TitanDialog(SwingUtilities.getWindowAncestor(this),"TitanSwords & Sorcery — World atlas",Dialog.ModalityType.MODELESS); dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); dialog.addWindowListener(new WindowAdapter(){public void windowClosed(WindowEvent event){atlases.remove(copy); canvas.repaint();}}); dialog.setContentPane(copy); dialog.setSize(1150,760); dialog.setLocationRelativeTo(this); dialog.setVisible(true);
    }

    /**
     * Falls back to the default purple when no colour is stored or the stored text does not
     * decode.
     */
    Color markColor(int id) { try { return Color.decode(marks.getProperty(id + ".color", "#8d499b")); } catch (NumberFormatException error) { return new Color(141,73,155); } }
    /**
     * Coordinates are added to the status only when the scene has a position for the node;
     * centre() also switches to the node's floor.
     */
    void choose(Node node) { selected = node.id; updateSteps(); var point = scene.positions.get(node.id); status.setText(node.name + " | " + node.region + " | Location " + node.id + (point == null ? "" : " | " + point.x + ", " + point.y)); canvas.repaint(); centre(node); }
    /**
     * Breadth-first search over exits, every step costing one, stopping once the selection is
     * dequeued; exits to unloaded ids are skipped. With exits 1→2 and 2→3, current 1 and selected
     * 3, it shows "2 steps to …", and selecting the player's own tile gives 0.
     */
    void updateSteps() { if (!connected) { steps.setText("Disconnected"); } else if (!nodes.containsKey(selected) || !nodes.containsKey(current)) { steps.setText("Select a tile to show steps"); } else { Map<Integer,Integer> distance=new HashMap<>(); ArrayDeque<Integer> pending=new ArrayDeque<>(); distance.put(current,0); pending.add(current); while(!pending.isEmpty()) { int id=pending.remove(); if(id==selected) break; Node node=nodes.get(id); if(node==null) continue; for(int neighbour:node.exits) if(nodes.containsKey(neighbour)&&!distance.containsKey(neighbour)) { distance.put(neighbour,distance.get(id)+1); pending.add(neighbour); } } Integer count=distance.get(selected); steps.setText(count==null?"No walking route to "+nodes.get(selected).name:count+" steps to "+nodes.get(selected).name); steps.setToolTipText("Distance through map exits; locked entrances may require a key."); } }
    /**
     * The location id is sent as text, e.g. ("ROUTE", "57"); the server's ROUTE frame then fills
     * the route.
     */
    void destination(String operation) { if (!connected || !nodes.containsKey(selected)) status.setText("Select a loaded location first."); else send.accept(operation, "" + selected); }

    private Icon mapLegendIcon(String key, int size){
        BufferedImage image=skin==null?null:skin.image("forged-"+key);
        // Returns null when there is no skin or no image for the key; a label given null shows its
        // text alone.
        return image==null?null:new ImageIcon(image.getScaledInstance(size,size,Image.SCALE_SMOOTH));
    }
    private void showIconLegend(){
        JPanel grid=new JPanel(new GridLayout(0,3,12,12));
        grid.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        for(String[] group:new String[][]{ForgedIcons.SERVICES,ForgedIcons.TRAVEL,new String[]{"player-shop","brewing-shop","pvp-shop","farming-shop","points-shop","stable","adventure-board"}}) for(String item:group){
            // Keys become titles by turning hyphens into spaces and capitalising the first letter,
            // e.g. "adventure-board" → "Adventure board".
            String name=item.equals("player-shop")?"Player-owned shop / exchange":item.replace('-',' ');
            name=Character.toUpperCase(name.charAt(0))+name.substring(1);
            JLabel label=new JLabel(name,mapLegendIcon(item,36),SwingConstants.LEFT);
            label.setIconTextGap(10); grid.add(label);
        }
        JScrollPane scroll=new JScrollPane(grid); scroll.setPreferredSize(new Dimension(780,520));
        JDialog dialog=new TitanDialog(SwingUtilities.getWindowAncestor(this),"Map icon legend");
        dialog.setContentPane(scroll); dialog.pack(); dialog.setLocationRelativeTo(this); dialog.setVisible(true);
    }
    /**
     * Builds the dialog once and reuses it while displayable; old combo listeners are removed
     * before adding the new one so a selection triggers one handler. The shown area is the
     * selected node's region, else the alphabetically first region. In a headless environment only
     * the request is sent, and finishRoster writes the result to the status line.
     */
    void showCreatures() { if (!connected) { status.setText("Connect to view creatures."); return; } if (!GraphicsEnvironment.isHeadless() && (creatureDialog==null || !creatureDialog.isDisplayable())) { creatureDialog=new TitanDialog(SwingUtilities.getWindowAncestor(this),"Creatures by area"); creatureAreas.removeAllItems(); nodes.values().stream().map(Node::region).distinct().sorted().forEach(creatureAreas::addItem); creatureAreas.setRenderer(new DefaultListCellRenderer(){public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean selected,boolean focus){String area=String.valueOf(value);return super.getListCellRendererComponent(list,area+creatureRanges.getOrDefault(area,""),index,selected,focus);}}); for(var listener:creatureAreas.getActionListeners()) creatureAreas.removeActionListener(listener); creatureAreas.addActionListener(event -> { String area=String.valueOf(creatureAreas.getSelectedItem()); String cached=creatureDescriptions.get(area); if(cached!=null){creatureText.setText(cached);creatureText.setCaretPosition(0);} else requestCreatures(area); }); creatureText.setEditable(false); creatureText.setLineWrap(true); creatureText.setWrapStyleWord(true); creatureText.setMargin(new Insets(12,12,12,12)); JPanel panel=new JPanel(new BorderLayout(10,10)); panel.add(creatureAreas,BorderLayout.NORTH); panel.add(new JScrollPane(creatureText)); creatureDialog.setContentPane(panel); creatureDialog.pack(); creatureDialog.setLocationRelativeTo(this); } Node selectedNode=nodes.get(selected); String requested=selectedNode==null?(String)nodes.values().stream().map(Node::region).sorted().findFirst().orElse(""):selectedNode.region(); scanningCreatures=false; creatureScan.clear(); if (!GraphicsEnvironment.isHeadless()) { creatureAreas.setSelectedItem(requested); creatureDialog.setVisible(true); creatureDialog.toFront(); } requestCreatures(requested); }
    /**
     * Resets the accumulators and marks the area as awaited, so only its REGION_CREATURE frames
     * are collected.
     */
    private void requestCreatures(String area){ rosterPending=area; rosterRows.clear(); rosterMin=Integer.MAX_VALUE; rosterMax=0; creatureText.setText("Loading creatures for "+area+"…"); send.accept("REGION_CREATURES",area); }
    /**
     * Stops when disconnected or when the queue is empty; otherwise requests the next area, and
     * finishRoster schedules the call after that.
     */
    private void scanNextCreatureArea(){ if(!connected){scanningCreatures=false;return;} if(creatureScan.isEmpty()){ scanningCreatures=false; if(creatureAreas.getItemCount()==0) creatureText.setText("No populated creature areas were found."); else if(creatureAreas.getSelectedIndex()<0) creatureAreas.setSelectedIndex(0); return; } requestCreatures(creatureScan.removeFirst()); }
    /**
     * Levels 3 and 9 give " — creature level (3–9)"; no rows give " — no creatures". The result is
     * cached, added to the box if missing and shown if its area is selected; while scanning, a
     * one-shot 180 ms timer fetches the next area.
     */
    void finishRoster() { String area=rosterPending; rosterPending=""; String range=rosterMin==Integer.MAX_VALUE?" — no creatures":" — creature level ("+rosterMin+"–"+rosterMax+")"; creatureRanges.put(area,range); String text=area+range+"\n\n"+String.join("\n\n",rosterRows); creatureDescriptions.put(area,text); if(((DefaultComboBoxModel<?>)creatureAreas.getModel()).getIndexOf(area)<0) creatureAreas.addItem(area); if(area.equals(creatureAreas.getSelectedItem())){creatureText.setText(text);creatureText.setCaretPosition(0);} status.setText("Loaded creatures for "+area); creatureAreas.repaint(); if(GraphicsEnvironment.isHeadless()) status.setText(text); if(scanningCreatures) new Timer(180,event->scanNextCreatureArea()){{setRepeats(false);}}.start(); }

    /**
     * Cancel changes nothing, a blank entry removes the label, and more than 100 characters is
     * refused without saving.
     */
    void markSelected() { if (!nodes.containsKey(selected) || GraphicsEnvironment.isHeadless()) return; String value = JOptionPane.showInputDialog(this, "Location label", marks.getProperty("" + selected, "")); if (value == null) return; if (value.length() > 100) { status.setText("Labels may have up to 100 characters."); return; } if (value.isBlank()) marks.remove("" + selected); else marks.setProperty("" + selected, value); saveMarks(); canvas.repaint(); }
    /**
     * Writes to a temporary file in the same directory and moves it over the marks file in one
     * step, so a failed write never leaves a half-written file; the finally clause removes the
     * temporary file when the move did not happen.
     */
    void saveMarks() { if (marksFile == null) return; try { Files.createDirectories(marksFile.getParent()); Path tmp = Files.createTempFile(marksFile.getParent(), "marks-", ".tmp"); try { try (var out = Files.newOutputStream(tmp)) { marks.store(out, "Personal map labels"); } Files.move(tmp, marksFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } finally { Files.deleteIfExists(tmp); } } catch (IOException error) { status.setText("Could not save map labels: " + error.getMessage()); } }

    /**
     * Draws the scene at the current zoom and turns mouse input into panning, selection and zoom.
     */
    final class Canvas extends JPanel {
        /**
         * dragOrigin is in viewport coordinates and viewOrigin is the view position at press;
         * lastZoom is the zoom the current scroll position was computed for.
         */
        Point dragOrigin; Point viewOrigin; boolean dragged; int lastZoom = 100;
        Canvas() { setBackground(new Color(205, 202, 174)); setToolTipText(""); MouseAdapter mouse = new MouseAdapter() {
            // Viewport coordinates stay fixed while the canvas moves under the mouse, which canvas
            // coordinates would not.
            public void mousePressed(MouseEvent event) { dragOrigin = SwingUtilities.convertPoint(Canvas.this, event.getPoint(), scroll.getViewport()); viewOrigin = scroll.getViewport().getViewPosition(); dragged = false; }
            // A move of more than 3 pixels counts as a drag, stops following and suppresses the
            // click that ends it.
            public void mouseDragged(MouseEvent event) { if (dragOrigin == null) return; Point now = SwingUtilities.convertPoint(Canvas.this, event.getPoint(), scroll.getViewport()); int dx = dragOrigin.x - now.x, dy = dragOrigin.y - now.y; if (Math.abs(dx) + Math.abs(dy) > 3) { dragged = true; follow.setSelected(false); } setView(new Point(viewOrigin.x + dx, viewOrigin.y + dy)); }
            // A click selects without scrolling, unlike choose(); a right click opens the label
            // prompt and a double click asks to walk there.
            public void mouseClicked(MouseEvent event) { if (dragged) return; Node node = hit(event.getPoint()); if (node == null) return; selected = node.id; updateSteps(); status.setText(node.name + " | " + node.region + " | Location " + node.id); repaint(); if (SwingUtilities.isRightMouseButton(event)) markSelected(); else if (event.getClickCount()==2) destination("WALK"); }
            // Five zoom points per wheel notch; rolling away from the user zooms in, and the
            // slider clamps the range.
            public void mouseWheelMoved(MouseWheelEvent event) { zoom.setValue(zoom.getValue() - event.getWheelRotation() * 5); event.consume(); }
        }; addMouseListener(mouse); addMouseMotionListener(mouse); addMouseWheelListener(mouse); }
        /**
         * Clamps the view so it never scrolls past the canvas edges; a canvas smaller than the
         * view pins it at 0.
         */
        void setView(Point point) { Dimension view=scroll.getViewport().getExtentSize(); Dimension size=getPreferredSize(); point.x=Math.max(0,Math.min(point.x,Math.max(0,size.width-view.width))); point.y=Math.max(0,Math.min(point.y,Math.max(0,size.height-view.height))); scroll.getViewport().setViewPosition(point); }
        /**
         * Keeps the view centre fixed: with an 800-pixel-wide view at x 400 and zoom going from
         * 100 to 200, the new x is (400 + 400) × 2 − 400 = 1200. The scroll waits until
         * revalidation has applied the new size.
         */
        void changeZoom() { Dimension view=scroll.getViewport().getExtentSize(); Point focus=scroll.getViewport().getViewPosition(); double factor=(double)zoom.getValue()/lastZoom; Point next=new Point((int)((focus.x+view.width/2.0)*factor-view.width/2.0),(int)((focus.y+view.height/2.0)*factor-view.height/2.0)); lastZoom=zoom.getValue(); revalidate(); repaint(); SwingUtilities.invokeLater(()->setView(next)); }
        List<Node> visibleNodes() { return nodes.values().stream().filter(node -> node.z() == scene.floor).toList(); }
        /**
         * Pixels per map cell: 42 at zoom 100, 21 at 50.
         */
        double cellSize() { return 42.0 * zoom.getValue() / 100.0; }
        /**
         * Centre of the node's cell relative to the scene's top-left; position x 5 with bounds x 2
         * at zoom 100 gives (5 − 2 + 0.5) × 42 = 147. A node without a position maps to (0, 0).
         */
        Point point(Node node) { Point position=scene.positions.get(node.id); if (position == null) return new Point(); return new Point((int)Math.round((position.x - scene.bounds.x + 0.5) * cellSize()),(int)Math.round((position.y - scene.bounds.y + 0.5) * cellSize())); }
        /**
         * Never smaller than 500×400, so an empty map still fills the view.
         */
        public Dimension getPreferredSize() { return new Dimension(Math.max(500, (int)Math.ceil(scene.bounds.width * cellSize())), Math.max(400, (int)Math.ceil(scene.bounds.height * cellSize()))); }
        /**
         * Inverts point(): 147 / 42 + 2 = 5.5 floors to column 5. Only nodes on the shown floor
         * are hit.
         */
        Node hit(Point point) { double size=cellSize(); int x=(int)Math.floor(point.x/size+scene.bounds.x), y=(int)Math.floor(point.y/size+scene.bounds.y); return scene.positions.entrySet().stream().filter(entry -> entry.getValue().x == x && entry.getValue().y == y).map(entry -> nodes.get(entry.getKey())).filter(node -> node.z() == scene.floor).findFirst().orElse(null); }
        /**
         * Lists region, kind, law, floor, id, the scene's crop entry and the user's label,
         * skipping parts that are absent.
         */
        public String getToolTipText(MouseEvent event) { Node node = hit(event.getPoint()); return node == null ? null : node.region + " | " + node.kind + " | " + laws.getOrDefault(node.id, "ORDER") + " | Floor " + node.z() + " | Location " + node.id + (scene.crops.containsKey(node.id)?" | "+scene.crops.get(node.id):"") + (marks.containsKey("" + node.id) ? " | " + marks.getProperty("" + node.id) : ""); }
        /**
         * Paints on a copy of the graphics context and disposes it, so scene transforms and
         * settings do not leak into Swing's context.
         */
        protected void paintComponent(Graphics graphics) { super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); scene.paint(g, new Rectangle(0,0,getWidth(),getHeight()), scene.bounds.x, scene.bounds.y, cellSize(), current, selected, route, marks, true); g.dispose(); }
    }
}
