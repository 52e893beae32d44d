/*
 * Shows a live, zoomable world map built from server frames, with a side directory of areas and
 * locations, search, floor selection, route and walk commands, creature rosters and per-account
 * location labels. Frames arrive through accept. MAP_BEGIN clears the node table, each MAP_CELL
 * adds one Node, and MAP_END rebuilds the scene, the floor and region lists and the directory,
 * then sets loaded. Requests made before loading are kept in pending or shopping and applied at
 * MAP_END. current is the player's location and selected is the chosen tile; together they drive
 * the step count, the drawing and route requests, which go out through the send callback. Atlas
 * windows are further instances that receive every forwarded frame, position and connection
 * change, and they share the marks Properties object.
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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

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
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.melvazo.net.Wire;
import org.melvazo.shared.ShopKinds;

final class LiveWorldMap extends JPanel {
  /** Location cell received from the server's map stream. */
  record Node(int id, String name, String kind, int x, int y, String region, List<Integer> exits,
      Map<Integer, String> directions, int z, int wall, int mapType, boolean absolute,
      boolean catalogArea) {
    /**
     * Short form used where only the basic fields are known: floor 0, wall -1, map type 0, not
     * absolute, and catalogArea true unless the kind is TRANSIT. These are the same defaults
     * MAP_CELL applies when trailing fields are missing. A null kind throws NullPointerException
     * here.
     */
    Node(int id, String name, String kind, int x, int y, String region, List<Integer> exits,
        Map<Integer, String> directions) {
      this(id, name, kind, x, y, region, exits, directions, 0, -1, 0, false,
          !kind.equals("TRANSIT"));
    }

    @Override
    public String toString() {
      // Renders as id, a dash and the name, for example "12 — Harbour", wherever a Node is shown
      // without a custom renderer.
      return id + " — " + name;
    }
  }

  /** Region entry in the location directory, pointing at a representative location. */
  record Area(String name, Node destination) {
    /**
     * Tree rows display only the area name. The destination node is used when the row is selected.
     */
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Area name to realm name, read from columns 1 and 2 of regions.tsv. It stays empty if that file
   * cannot be read, and then every area falls under "World areas".
   */
  final Map<String, String> realms = new HashMap<>();
  /**
   * Location id to law text from MAP_CELL field 13. Readers fall back to "ORDER" for ids that have
   * no entry.
   */
  final Map<Integer, String> laws = new HashMap<>();
  /**
   * Keyed by location id and kept in arrival order. The same map is handed to the WorldMapScene,
   * so clearing or filling it changes what the scene draws after a rebuild.
   */
  final Map<Integer, Node> nodes = new LinkedHashMap<>();
  /**
   * Ids of the route the server last sent. position removes each id as the player reaches it, and
   * Stop or a disconnect clears the set.
   */
  final Set<Integer> route = new HashSet<>();
  final List<LiveWorldMap> atlases = new ArrayList<>();
  final JTree directory = new JTree();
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
  final JSlider zoom = new JSlider(2, 200, 100);
  final JCheckBox follow = new JCheckBox("Follow", true);

  Properties marks = new Properties();
  final Path home;
  final BiConsumer<String, String> send;
  final ClassicSkin skin;
  final WorldMapScene scene;
  boolean loaded;
  Path marksFile;
  int current, selected;
  boolean connected;
  JButton walk, preview, stop;
  /**
   * Objective location id requested before the map was loaded; 0 means none.
   */
  private int pending;
  /**
   * Whether the last loaded map held ids in the private range. MAP_END resets the view only when
   * this changes from false to true.
   */
  private boolean privateMap;
  /**
   * Deferred supply search: 0 means none, -1 means the general supply search, and any other value
   * is a location id to choose once the map loads.
   */
  private int shopping;

  LiveWorldMap(Path home, BiConsumer<String, String> send) {
    super(new BorderLayout(6, 6));
    this.home = home;
    this.send = send;
    // The skin is created only when one of the two asset files exists. Otherwise it stays null and
    // mapLegendIcon returns no icons.
    skin = Files.isRegularFile(home.resolve("assets/core.tsp"))
        || Files.isRegularFile(home.resolve("assets/classic/MainImage1L.Picture.png"))
        ? new ClassicSkin(home) : null;
    scene = new WorldMapScene(nodes, skin);
    setBackground(TitanMapTiles.BACK);
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    try {
      // Each line is split on tabs, and lines with fewer than three columns are skipped. A read
      // failure is ignored, so the directory still builds, with every area under the default
      // realm.
      var data = AssetStore101.readBytes(home.resolve("assets/atlas2009/regions.tsv"));
      for (String line : new String(data,
          StandardCharsets.UTF_8).split("\\n")) {
        var parts = line.split("\t");
        if (parts.length > 2) realms.put(parts[1], parts[2]);
      }
    } catch (IOException ignored) {
    }
    var controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 8));
    controls.setOpaque(false);
    floors.setPreferredSize(new Dimension(100, 32));
    // Prefixes each floor number with "Floor " in the combo box, so 2 is shown as "Floor 2".
    floors.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s,
          boolean f) {
        return super.getListCellRendererComponent(l, "Floor " + v, i, s, f);
      }
    });
    controls.add(floors);
    follow.setText("Follow player");
    controls.add(follow);
    controls.add(new JLabel("Zoom"));
    // The zoom buttons step by 10 percent and are clamped to the slider's range of 2 to 200.
    button(controls, "−",
        () -> zoom.setValue(Math.max(zoom.getMinimum(), zoom.getValue() - 10)));
    zoom.setPreferredSize(new Dimension(90, 32));
    controls.add(zoom);
    button(controls, "+",
        () -> zoom.setValue(Math.min(zoom.getMaximum(), zoom.getValue() + 10)));
    // Turns following back on and then chooses the player's node, which also makes it the selected
    // tile.
    button(controls, "Centre on player", () -> {
      follow.setSelected(true);
      var node = nodes.get(current);
      if (node != null) choose(node);
    });
    steps.setForeground(TitanTheme.ACCENT);
    controls.add(steps);

    var side = new JPanel(new BorderLayout(4, 16));
    side.setPreferredSize(new Dimension(245, 400));
    side.setBorder(BorderFactory.createEmptyBorder(12, 14, 14, 14));
    var title = new JPanel(new BorderLayout(0, 16));
    var caption = new JLabel("Locations");
    caption.setFont(new Font("Georgia", Font.PLAIN, 25));
    title.add(caption, BorderLayout.NORTH);
    search.setPreferredSize(new Dimension(230, 40));
    title.add(search);
    title.add(schoolsOnly, BorderLayout.SOUTH);
    side.add(title, BorderLayout.NORTH);
    search.setToolTipText(
        "Search towns and regions; location ID and x,y are supported");
    side.add(directoryCards);
    var footer = new JPanel(new GridLayout(0, 1, 0, 10));
    var mapOptions = new JButton("Map options");
    // The popup menu is built fresh on each click, so the colour item always acts on whatever is
    // selected at that moment.
    mapOptions.addActionListener(event -> {
      var menu = new JPopupMenu();
      var overview = new JMenuItem("Overview");
      var atlas = new JMenuItem("Open atlas");
      var creatureList = new JMenuItem("Creatures");
      overview.addActionListener(e -> overview());
      atlas.addActionListener(e -> openAtlas());
      creatureList.addActionListener(e -> showCreatures());
      menu.add(overview);
      menu.add(atlas);
      menu.add(creatureList);
      var colour = new JMenuItem("Mark colour…");
      colour.addActionListener(e -> {
        if (!nodes.containsKey(selected)) return;
        var chosen = JColorChooser.showDialog(this, "Mark colour", markColor(selected));
        if (chosen != null) {
          // The colour is stored under "<id>.color" as #rrggbb, and the mask drops the alpha byte.
          // For example, opaque red gives getRGB 0xffff0000, which becomes "#ff0000".
          marks.setProperty(selected + ".color",
              String.format("#%06x", chosen.getRGB() & 0xffffff));
          saveMarks();
          canvas.repaint();
        }
      });
      menu.add(colour);
      menu.show(mapOptions, 0, mapOptions.getHeight());
    });
    schoolsOnly.addActionListener(event -> filter());
    footer.add(mapOptions);
    var credit = new JLabel(
        "<html><center>OLD ROADS.<br>NEW LEGENDS.</center></html>", JLabel.CENTER);
    credit.setFont(new Font("Georgia", Font.PLAIN, 12));
    footer.add(credit);
    side.add(footer, BorderLayout.SOUTH);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s,
          boolean f) {
        // In tree mode, with no query and no schools filter, the list holds one node per area and
        // shows only its region. Otherwise each row reads name — region (#id).
        var text = v instanceof Node n
            ? search.getText().isBlank() && !schoolsOnly.isSelected()
            ? n.region
                : n.name + " — " + n.region + " (#" + n.id + ")"
            : v;
        return super.getListCellRendererComponent(l, text, i, s, f);
      }
    });
    directoryCards.add(new JScrollPane(directory), "tree");
    directoryCards.add(new JScrollPane(list), "list");
    directory.setRootVisible(false);
    directory.setRowHeight(40);
    directory.setFont(new Font("Georgia", Font.PLAIN, 16));
    directory.setBackground(TitanMapTiles.BACK);
    // Leaf rows carry a Node and area rows carry an Area, whose representative destination is
    // chosen. Realm rows hold plain strings and are ignored.
    directory.addTreeSelectionListener(event -> {
      var item = directory.getLastSelectedPathComponent();
      if (item instanceof DefaultMutableTreeNode details
          && details.getUserObject() instanceof Node n) {
        choose(n);
      } else if (item instanceof DefaultMutableTreeNode area
          && area.getUserObject() instanceof Area n) {
        choose(n.destination());
      }
    });
    // With simple scroll mode the viewport repaints its whole contents on every scroll instead of
    // copying pixels. The change listener also repaints the canvas on each view move.
    scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    scroll.getViewport().addChangeListener(event -> canvas.repaint());
    canvas.setDoubleBuffered(false);
    // When the viewport is resized while following, the view is re-centred on the player so the
    // marker stays in the middle.
    scroll.getViewport().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        if (follow.isSelected() && nodes.containsKey(current))
          centre(nodes.get(current));
      }
    });

    var center = new JPanel(new BorderLayout(0, 8));
    center.add(controls, BorderLayout.NORTH);
    center.add(scroll);
    add(side, BorderLayout.WEST);
    add(center);
    var action = new JPanel(new BorderLayout());
    action.setOpaque(false);
    var actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
    actionRow.setOpaque(false);
    // The references are kept because setConnected enables and disables these three buttons. It
    // runs at the end of the constructor and needs them assigned before then.
    preview = button(actionRow, "Show route", () -> destination("ROUTE"));
    walk = button(actionRow, "Walk", () -> destination("WALK"));
    stop = button(actionRow, "Stop", () -> {
      send.accept("STOP", null);
      route.clear();
      canvas.repaint();
    });
    button(actionRow, "Mark", this::markSelected);
    button(actionRow, "Remove mark", () -> {
      marks.remove("" + selected);
      marks.remove(selected + ".color");
      saveMarks();
      canvas.repaint();
    });
    button(actionRow, "Creatures", this::showCreatures);
    button(actionRow, "Last death", this::showLastDeath);
    var legend = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 12));
    var markerNames = new String[]{ "You", "Destination", "Shop", "Guild", "Dock", "Stairs" };
    var markerText = new String[]{ "", "", "SHOP", "GUILD", "PORT", "STAIRS" };
    for (int i = 0; i < markerNames.length; i++) {
      var entry = new JLabel(markerNames[i]);
      entry.setFont(new Font("Georgia", Font.PLAIN, 16));
      // The first two entries, You and Destination, use text markers. The rest load skin icons by
      // the type names in the inline array; its entries 0 and 1 are never read.
      entry.setIcon(
          i < 2 ? new TitanTheme.MarkIcon(i == 0 ? "○" : "□")
              : mapLegendIcon((new String[]{ "", "", "gold-weapons", "warrior", "docks", "both" })[i],
                  28));
      entry.setIconTextGap(12);
      legend.add(entry);
    }
    var ownedShop = new JLabel("Player shop", mapLegendIcon("player-shop", 28), JLabel.LEFT);
    legend.add(ownedShop);
    var allIcons = new JButton("All icons");
    allIcons.addActionListener(event -> showIconLegend());
    legend.add(allIcons);
    // Colours the labels of the first two legend entries to match their markers on the map.
    legend.getComponent(0).setForeground(TitanTheme.ACCENT);
    legend.getComponent(1).setForeground(new Color(244, 197, 95));
    // Gives every button in the action row the same size and font.
    for (var added : actionRow.getComponents()) if (added instanceof JButton navigationButton) {
      navigationButton.setPreferredSize(new Dimension(130, 42));
      navigationButton.setFont(new Font("Georgia", Font.PLAIN, 16));
    }
    preview.putClientProperty("titan.primary", true);
    action.add(legend, BorderLayout.NORTH);
    action.add(actionRow);
    action.add(status, BorderLayout.SOUTH);
    center.add(action, BorderLayout.SOUTH);
    setPreferredSize(new Dimension(1512, 918));
    // Every edit restarts the debounce timer, so the list is filtered once typing pauses rather
    // than on each keystroke.
    search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override
      public void insertUpdate(javax.swing.event.DocumentEvent e) {
        scheduleFilter();
      }

      @Override
      public void removeUpdate(javax.swing.event.DocumentEvent e) {
        scheduleFilter();
      }

      @Override
      public void changedUpdate(javax.swing.event.DocumentEvent e) {
        scheduleFilter();
      }
    });
    // The loaded guard ignores the action events fired while MAP_END empties and refills the combo
    // box. At that point loaded is still false, and scene.floor is set directly there.
    floors.addActionListener(event -> {
      if (loaded && floors.getSelectedItem() != null) {
        scene.floor = (Integer) floors.getSelectedItem();
        canvas.repaint();
      }
    });
    // Picking a region turns following off and centres on the first node of that region in arrival
    // order. Events fired while the list is rebuilt are ignored until loaded.
    regions.addActionListener(event -> {
      if (loaded) {
        follow.setSelected(false);
        nodes.values().stream()
            .filter(node -> node.region()
                .equals(regions.getSelectedItem()))
            .findFirst().ifPresent(this::centre);
      }
    });
    // Every slider change, whether from the buttons, the wheel or overview, goes through
    // changeZoom so that the view centre is kept.
    zoom.addChangeListener(event -> canvas.changeZoom());
    list.addListSelectionListener(event -> {
      if (!event.getValueIsAdjusting() && list.getSelectedValue()
          != null) {
        choose(list.getSelectedValue());
      }
    });
    setConnected(false);
  }

  private JButton button(JPanel panel, String text, Runnable action) {
    var button = new JButton(text);
    button.addActionListener(event -> action.run());
    panel.add(button);
    return button;
  }

  /**
   * Resets all map state for a newly logged-in account and loads that account's labels. The file
   * name comes from a name-based UUID of the account's UTF-8 bytes, so each account has its own
   * file and the raw name never appears in the path. The base directory is the ds.userhome system
   * property, or home when that is unset. A load failure leaves marks empty and reports it in the
   * status line.
   */
  void session(String account) {
    loaded = false;
    directoryDirty = true;
    nodes.clear();
    laws.clear();
    scene.rebuild();
    route.clear();
    regions.removeAllItems();
    results.clear();
    marks.clear();
    selected = 0;
    current = 0;
    var identifier = java.util.UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8))
        .toString();
    marksFile = Path
        .of(System.getProperty("ds.userhome", home.toString()))
        .resolve("runtime/map-marks-" + identifier + ".properties");
    atlases.forEach(atlas -> atlas.marksFile = marksFile);
    if (Files.isRegularFile(marksFile)) try (var input = Files.newInputStream(marksFile)) {
      marks.load(input);
    } catch (IOException e) {
      status.setText("Could not load map labels.");
    }
    setConnected(true);
  }

  /**
   * The state is forwarded to atlases first. Disconnecting drops the route and any roster in
   * progress, and resetting rosterPending makes later roster frames for that region be ignored.
   */
  void setConnected(boolean connected) {
    atlases.forEach(atlas -> atlas.setConnected(connected));
    this.connected = connected;
    walk.setEnabled(connected);
    preview.setEnabled(connected);
    stop.setEnabled(connected);
    if (!connected) {
      route.clear();
      rosterPending = "";
      rosterRows.clear();
      status.setText("Disconnected");
    }
    updateSteps();
  }

  /**
   * When the map is not loaded yet, or lacks the id, the id waits in pending until MAP_END chooses
   * it.
   */
  void objective108(int id) {
    pending = id;
    if (loaded && nodes.containsKey(id)) {
      choose(nodes.get(id));
      pending = 0;
    }
  }

  /**
   * Returns true for frames consumed as map or roster data. ERROR and EVENT only update the status
   * and return false, as do unknown operations. Each frame is forwarded to open atlases before it
   * is handled here.
   */
  boolean accept(Wire.Frame frame) {
    atlases.forEach(atlas -> atlas.accept(frame));
    return switch (frame.op()) {
      case "REGION_CREATURES_BEGIN" -> {
        // Rows are cleared only when the frame concerns the region last requested. Frames for any
        // other region are dropped throughout the roster sequence.
        if (frame.at(0)
            .equals(rosterPending)) rosterRows.clear();
        yield true;
      }
      case "REGION_CREATURE" -> {
        if (frame.at(0)
            .equals(rosterPending)) {
          // Fields: 0 region, 1 creature name, 2 level, 3 aggressive flag, 4 unique flag, 5 free
          // text, 6 population, 7 respawn. The level feeds the min and max range and must be an
          // integer, or NumberFormatException leaves accept.
          var levelText = frame.at(2);
          rosterMin = Math.min(rosterMin, Integer.parseInt(levelText));
          rosterMax = Math.max(rosterMax, Integer.parseInt(levelText));
          rosterRows.add(frame.at(1) + " — level " + frame.at(2)
              + (Boolean.parseBoolean(frame.at(4)) ? "; unique" : "") + "\n"
              + (Boolean.parseBoolean(frame.at(3)) ? "Aggressive" : "Non-aggressive") + "; "
              + frame.at(5) + "; population: " + frame.at(6) + "; respawn: " + frame.at(7));
        }
        yield true;
      }
      case "REGION_CREATURES_END" -> {
        if (frame.at(0)
            .equals(rosterPending)) finishRoster();
        yield true;
      }
      case "MAP_BEGIN" -> {
        // Clearing the map state and marking the directory dirty means that any filter or tree
        // work before MAP_END sees an empty map.
        loaded = false;
        directoryDirty = true;
        nodes.clear();
        laws.clear();
        scene.rebuild();
        yield Boolean.TRUE;
      }
      case "MAP_CELL" -> {
        // Fields 0 to 6 are required: id, name, kind, x, y, region and the exit list. Optional
        // fields follow: 7 directions, 8 floor, 9 wall, 10 map type, 11 absolute, 12 catalogArea
        // and 13 law. A missing tail gets the same defaults as the short Node constructor.
        int id = Integer.parseInt(frame.at(0));
        laws.put(id, frame.fields()
            .size() > 13 ? frame.at(13) : "ORDER");
        Map<Integer, String> directions = new HashMap<>();
        if (frame.fields()
            .size() > 7) for (String direction : frame.at(7)
            .split(","))
          if (!direction.isBlank()) {
            var parts = direction.split(":");
            directions.put(Integer.parseInt(parts[1]), parts[0]);
          }
        // A repeated id replaces the earlier Node, but LinkedHashMap keeps that id's original
        // position in the iteration order.
        nodes.put(id, new Node(id, frame.at(1), frame.at(2),
            Integer.parseInt(frame.at(3)), Integer.parseInt(frame.at(4)), frame.at(5),
            ids(frame.at(6)), directions, frame.fields()
            .size() > 8 ? Integer.parseInt(frame.at(8)) : 0,
            frame.fields()
                .size() > 9 ? Integer.parseInt(frame.at(9)) : -1,
            frame.fields()
                .size() > 10 ? Integer.parseInt(frame.at(10)) : 0,
            frame.fields()
                .size() > 11
                && Boolean.parseBoolean(frame.at(11)),
            frame.fields()
                .size() > 12 ? Boolean.parseBoolean(frame.at(12))
                    : !frame.at(2)
                        .equals("TRANSIT")));
        yield true;
      }
      case "MAP_END" -> {
        // Location ids in this range mark a private map
        var hidden = nodes.keySet()
            .stream()
            .anyMatch(id -> id >= 1500000000
                && id <= 1599999999);
        // The view, search and schools filter are reset only when entering a private map, so
        // reloading the same private map keeps the user's zoom and search.
        if (hidden && !privateMap) {
          zoom.setValue(100);
          follow.setSelected(true);
          search.setText("");
          schoolsOnly.setSelected(false);
        }
        privateMap = hidden;
        scene.rebuild();
        floors.removeAllItems();
        // The floor list holds each distinct floor value in ascending order. Floor 0 is then
        // forced as the drawn floor, whatever the player's floor is.
        nodes.values()
            .stream()
            .map(Node::z)
            .distinct()
            .sorted()
            .forEach(floors::addItem);
        floors.setSelectedItem(0);
        scene.floor = 0;
        regions.removeAllItems();
        nodes.values()
            .stream()
            .filter(WorldMapScene::isArea)
            .map(Node::region)
            .distinct()
            .sorted()
            .forEach(regions::addItem);
        // loaded is set only after the lists are rebuilt, so the combo box listeners stayed quiet
        // while they were refilled.
        loaded = true;
        updateSteps();
        filter();
        status.setText("Drag to explore the world. Double-click a location to walk. Hover a tile for its school or service name. Enable Schools and guilds only for a searchable list.");
        canvas.revalidate();
        canvas.repaint();
        var focused = nodes.get(current);
        if (focused != null) centre(focused);
        // Deferred requests run after loading: the pending objective first, then any stored supply
        // search.
        if (pending != 0 && nodes.containsKey(pending)) {
          choose(nodes.get(pending));
          pending = 0;
        }
        if (shopping != 0) {
          // shopping is cleared before acting, so the deferred request runs once. A value of -1
          // runs the general supply search and any other value chooses that location id.
          int searchKind = shopping;
          var shop = nodes.get(searchKind);
          shopping = 0;
          if (searchKind == -1)
            findSupplies(0);
          else if (shop != null) choose(shop);
        }
        yield true;
      }
      case "ROUTE" -> {
        // Field 1 names the destination and field 2 lists the step ids. The step count shown is
        // the number of distinct ids.
        route.clear();
        route.addAll(ids(frame.at(2)));
        status.setText("Route: " + route.size() + " steps to " + frame.at(1));
        canvas.repaint();
        yield true;
      }
      case "ERROR" -> {
        status.setText(frame.at(0));
        yield false;
      }
      case "EVENT" -> {
        var event = frame.at(0);
        if (event.startsWith("Destination reached") || event.startsWith("Automatic walking")
            || event.startsWith("Walking stopped"))
          status.setText(event);
        yield false;
      }
      default -> false;
    };
  }

  /**
   * Parses a comma-separated id list: "" gives an empty list and "3,7,9" gives [3, 7, 9]. split
   * drops trailing empty pieces, so "3,7," gives [3, 7], but "3,,9" throws NumberFormatException.
   * The returned list is unmodifiable.
   */
  static List<Integer> ids(String value) {
    return value.isEmpty() ? List.of() :
        Arrays.stream(value.split(","))
            .map(Integer::parseInt)
            .toList();
  }

  void position(int id) {
    atlases.forEach(atlas -> atlas.position(id));
    boolean moved = current != id;
    current = id;
    // On a real move the tree is expanded down to the realm that holds the player's area, so the
    // area row becomes visible.
    if (moved && nodes.containsKey(id)) {
      var roots = (DefaultMutableTreeNode) directory.getModel()
          .getRoot();
      var items = roots.depthFirstEnumeration();
      while (items.hasMoreElements()) {
        var item = (DefaultMutableTreeNode) items.nextElement();
        if (item.getUserObject() instanceof Area area &&
            area.name().equals(nodes.get(id).region())) {
          directory.expandPath(new TreePath(((DefaultMutableTreeNode) item.getParent()).getPath()));
        }
      }
    }
    // The reached location is dropped from the route every time, moved or not, so the drawn route
    // shrinks as the player walks.
    route.remove(id);
    if (moved) updateSteps();
    if (moved && follow.isSelected() && nodes.containsKey(id))
      centre(nodes.get(id));
    CommandMap.moved(this);
    canvas.repaint();
  }

  void centre(Node node) {
    // The floor is switched first so the node is drawn. The scroll is deferred until pending
    // layout has run, and nodes without a scene position are skipped. The pixel minus half the
    // viewport size centres it, and setView clamps the result.
    scene.floor = node.z();
    if (!Objects.equals(floors.getSelectedItem(), node.z()))
      floors.setSelectedItem(node.z());
    SwingUtilities.invokeLater(() -> {
      if (!scene.positions.containsKey(node.id)) return;
      var pixel = canvas.point(node);
      var visible = scroll.getViewport()
          .getExtentSize();
      canvas.setView(new Point(pixel.x - visible.width / 2, pixel.y - visible.height / 2));
    });
  }

  void overview() {
    follow.setSelected(false);
    var map = scene.floorBounds();
    var view = scroll.getViewport()
        .getExtentSize();
    // Cells are 42 pixels at 100 percent, so this is the largest zoom that fits the floor's
    // bounds. For example, an 840x420 viewport and a 40x20-cell floor give min(0.5, 0.5), which is
    // 50 percent. The result is clamped to the slider's range of 2 to 200.
    int percent = (int) (100 * Math.min(view.width / (42.0 * map.width),
        view.height / (42.0 * map.height)));
    zoom.setValue(Math.max(2, Math.min(200, percent)));
    canvas.revalidate();
    // Scrolls to the floor's top-left corner, measured from the scene origin. This is deferred
    // until revalidate has resized the canvas for the new zoom.
    SwingUtilities.invokeLater(() -> canvas.setView(new Point(
        (int) ((map.x - scene.bounds.x) * canvas.cellSize()),
        (int) ((map.y - scene.bounds.y) * canvas.cellSize()))));
  }

  /**
   * Extra search words per location, which filter matches alongside name and region, so "potion"
   * can find a shop whose name lacks it. Fixed ids, kinds and one region get fixed strings, and
   * everything else gets "".
   */
  static String supplyKeywords(Node node) {
    if (node.id() == 1990) return "adventure board daily adventures quests solo group";
    if (node.kind()
        .equals("STABLE")) return "stable mounts horse warg wolf stag ram panther charger riding feed";
    if (node.kind()
        .equals("SHOP")
        && node.mapType() == 14
        && !ShopKinds.goldAlchemist(node.id()))
      return "Titanium alchemy perfect life mana potion teleport heart fishing rod sickle mower furnace farming tools pets familiars artifact alchemist";
    if (node.id() == 2136) return "water farming supplies";
    if (node.id() == 795) return "sapropel farming supplies";
    if (node.region()
        .equals("Chainbreak Docks"))
      return "potash farming supplies sailor lee";
    return "";
  }

  void findSupplies(int store) {
    // Zero means the general supply search: it targets shops with map type 14 that are not gold
    // alchemists. Before loading it only stores -1 for MAP_END.
    if (store == 0) {
      schoolsOnly.setSelected(false);
      search.setText("Titanium alchemy");
      if (!loaded) {
        shopping = -1;
        return;
      }
      var current = nodes.get(this.current);
      nodes.values().stream()
          .filter(node -> node.kind()
              .equals("SHOP")
              && node.mapType() == 14
              && !ShopKinds.goldAlchemist(node.id()))
          .min(Comparator.comparingInt((Node node) -> current != null && node.region()
              .equals(current.region()) ? 0
                  : 1))
          .ifPresent(this::choose);
      return;
    }
    // For a specific id, the id is remembered when the map is not loaded. The search text is set
    // to the bare id, which filter treats as an exact id match.
    if (!loaded) shopping = store;
    schoolsOnly.setSelected(false);
    search.setText(Integer.toString(store));
    var node = nodes.get(store);
    if (node != null) choose(node);
  }

  /**
   * A 150 ms debounce for search typing; scheduleFilter makes it fire once.
   */
  final javax.swing.Timer searchDelay = new javax.swing.Timer(150, e -> filter());
  /**
   * Set whenever the map changes. The tree is rebuilt lazily, only when tree mode is next shown.
   */
  boolean directoryDirty = true;

  void scheduleFilter() {
    searchDelay.setRepeats(false);
    searchDelay.restart();
  }

  void filter() {
    var query = search.getText()
        .strip()
        .toLowerCase(Locale.ROOT);
    results.clear();
    ((CardLayout) directoryCards.getLayout()).show(directoryCards,
        query.isEmpty() && !schoolsOnly.isSelected() ? "tree" : "list");
    if (query.isEmpty() && !schoolsOnly.isSelected()) {
      Map<String, Node> areas = new TreeMap<>();
      // One node per area, sorted by region through the TreeMap. A STAR-kind node replaces the
      // stored one; otherwise the first one seen is kept.
      nodes.values().stream().filter(WorldMapScene::isArea)
          .forEach(node -> areas.merge(node.region, node,
              (left, right) -> right.kind.equals("STAR") ? right : left));
      results.addAll(areas.values());
      if (directoryDirty) {
        rebuildDirectory();
        directoryDirty = false;
      }
      return;
    }
    // "x,y" matches a scene position exactly after spaces are removed, so "12, -3" becomes
    // "12,-3". An all-digit query matches the id exactly. Anything else, including "-5", is a
    // lowercase substring match on name, region or supply keywords.
    boolean coordinates = query.matches("-?\\d+\\s*,\\s*-?\\d+");
    boolean pureNumber = query.matches("\\d+");
    results.addAll(nodes.values().stream()
        .filter(n -> !schoolsOnly.isSelected() || n.kind()
            .equals("GUILD")
            || n.kind()
                .equals("ACADEMY"))
        .filter(n -> coordinates ? scene.positions.containsKey(n.id) && (scene.positions.get(n.id).x + "," +
            scene.positions.get(n.id).y).equals(query.replace(" ", ""))
            : pureNumber ? Integer.toString(n.id)
                .equals(query)
                : n.name
                    .toLowerCase(Locale.ROOT)
                    .contains(query) || n.region
                        .toLowerCase(Locale.ROOT)
                        .contains(query)
                        || supplyKeywords(n).toLowerCase(Locale.ROOT)
                            .contains(query))
        .sorted(Comparator.comparing(Node::region)
            .thenComparing(Node::name)
            .thenComparingInt(Node::id))
        .toList());
  }

  /**
   * Builds the tree World, then realm, then area, then location. Realms come from the realms map
   * or default to "World areas". Nodes are visited in region, name and id order, and children are
   * appended in the order first met.
   */
  void rebuildDirectory() {
    Map<String, Node> bestByRegion = new HashMap<>();
    // An area's representative prefers a STAR node, then a PORT, then any other kind, and the
    // lowest id breaks ties.
    Comparator<Node> best = Comparator.comparingInt((Node n) -> n.kind()
        .equals("STAR") ? 0
            : n.kind()
                .equals("PORT") ? 1 : 2)
        .thenComparingInt(Node::id);
    for (var node : nodes.values())
      bestByRegion.merge(node.region(), node,
          (left, right) -> best.compare(left, right) <= 0 ? left : right);
    var root = new DefaultMutableTreeNode("World");
    Map<String, DefaultMutableTreeNode> realmNodes = new TreeMap<>();
    Map<String, DefaultMutableTreeNode> areaNodes = new TreeMap<>();
    nodes.values().stream()
        .sorted(Comparator.comparing(Node::region)
            .thenComparing(Node::name)
            .thenComparingInt(Node::id))
        .forEach(node -> {
          // Three duelling-ring regions are folded into their parent area's row. That row's
          // destination is the parent region's best node when one exists, or else the first node
          // that created the row.
          String areaName = switch (node.region()) {
            case "Blacksteel Yard — Blacksteel Duelling Rings" -> "Blacksteel Yard";
            case "Elderthorn — Elderthorn Duelling Ring" -> "Elderthorn";
            case "The Vowkeeper Grounds — Vowkeeper Duelling Rings" -> "The Vowkeeper Grounds";
            default -> node.region();
          };
          String realm = realms.getOrDefault(areaName, "World areas");
          var realmItem = realmNodes.computeIfAbsent(realm, key -> {
            var created = new DefaultMutableTreeNode(key);
            root.add(created);
            return created;
          });
          var areaItem = areaNodes.computeIfAbsent(realm + "/" + areaName, key -> {
            var destination = bestByRegion.getOrDefault(areaName, node);
            var created = new DefaultMutableTreeNode(new Area(areaName, destination));
            realmItem.add(created);
            return created;
          });
          // A HUNT, TOWN or TRANSIT node named after its own region gets no leaf, because the area
          // row already stands for it.
          if (!node.name()
              .equals(node.region()) || !Set.of("HUNT", "TOWN", "TRANSIT")
                  .contains(node.kind()))
            areaItem.add(new DefaultMutableTreeNode(node));
        });
    directory.setModel(new DefaultTreeModel(root));
  }

  /**
   * Copies the loaded data into a new panel and replays MAP_END, so the atlas builds its view
   * without asking the server again. marks is shared by reference, so labels edited in either
   * window appear in both once repainted. The atlas is removed from atlases when its window
   * closes.
   */
  void openAtlas() {
    if (GraphicsEnvironment.isHeadless()) return;
    var atlas = new LiveWorldMap(home, send);
    atlas.nodes.putAll(nodes);
    atlas.laws.putAll(laws);
    atlas.realms.putAll(realms);
    atlas.current = current;
    atlas.lastDeath123 = lastDeath123;
    atlas.marks = marks;
    atlas.marksFile = marksFile;
    atlas.accept(Wire.of("MAP_END"));
    atlas.setConnected(connected);
    atlases.add(atlas);
    var window = new TitanDialog(SwingUtilities.getWindowAncestor(this),
        "TitanSwords & Sorcery — World atlas", Dialog.ModalityType.MODELESS);
    window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    window.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent event) {
        atlases.remove(atlas);
        canvas.repaint();
      }
    });
    window.setContentPane(atlas);
    window.setSize(1150, 760);
    window.setLocationRelativeTo(this);
    window.setVisible(true);
  }

  /**
   * Falls back to the default purple when the id has no colour or the stored text cannot be
   * decoded. The fallback RGB is the same colour as the default hex.
   */
  java.awt.Color markColor(int id) {
    try {
      return java.awt.Color.decode(marks.getProperty(id + ".color", "#8d499b"));
    } catch (NumberFormatException ignored) {
      return new java.awt.Color(141, 73, 155);
    }
  }

  /**
   * Supplies the last death's location id and is set from outside; 0 means none is recorded.
   */
  IntSupplier lastDeath123 = () -> 0;

  /**
   * Chooses the death location and requests a route preview to it. Ids missing from this map and
   * the value 0 get different status messages.
   */
  void showLastDeath() {
    int deathLocation = lastDeath123.getAsInt();
    var location = nodes.get(deathLocation);
    if (location == null) {
      status.setText(deathLocation == 0 ? "No recent death location is recorded."
          : "Your last death was in an area not available on this map.");
      return;
    }
    follow.setSelected(false);
    choose(location);
    destination("ROUTE");
  }

  void choose(Node node) {
    // Unlike a canvas click, choosing also centres the view, which can switch the drawn floor. The
    // status shows grid coordinates only when the scene has a position for the node.
    MapNavigation.beforeSelect(this);
    selected = node.id;
    updateSteps();
    var storedLocation = scene.positions.get(node.id);
    status.setText(node.name() + " | " + node.region() + " | Location " + node.id()
        + (storedLocation == null ? "" : " | " + storedLocation.x + ", " + storedLocation.y));
    CommandMap.selected(this);
    canvas.repaint();
    centre(node);
  }

  /**
   * Counts walking steps with a breadth-first search over exits, following only exits that lead to
   * loaded nodes, so one-way exits are respected. The search stops once the target is dequeued.
   * Example: with 1 exiting to 2 and 3, and 2 exiting to 4, choosing 4 from 1 gives distances 1:0,
   * 2:1, 3:1, 4:2, so it reports 2 steps. The player's own tile gives 0.
   */
  void updateSteps() {
    if (!connected) {
      steps.setText("Disconnected");
      return;
    }
    if (!nodes.containsKey(selected) || !nodes.containsKey(current)) {
      steps.setText("Select a tile to show steps");
      return;
    }
    // Breadth-first search over exits from the current location
    Map<Integer, Integer> distances = new HashMap<>();
    var waiting = new ArrayDeque<Integer>();
    distances.put(current, 0);
    waiting.add(current);
    while (!waiting.isEmpty()) {
      int id = waiting.remove();
      if (id == selected) break;
      var node = nodes.get(id);
      if (node == null) continue;
      for (int neighbor : node.exits) if (nodes.containsKey(neighbor) && !distances.containsKey(neighbor)) {
        distances.put(neighbor, distances.get(id) + 1);
        waiting.add(neighbor);
      }
    }
    var distance = distances.get(selected);
    steps.setText(distance == null ? "No walking route to " + nodes.get(selected).name()
        : distance + " steps to " + nodes.get(selected).name());
    steps.setToolTipText("Distance through map exits; locked entrances may require a key.");
  }

  /**
   * Sends ROUTE or WALK with the selected id as text. WALK also turns following on and re-centres
   * on the player.
   */
  void destination(String operation) {
    if (!connected || !nodes.containsKey(selected)) {
      status.setText("Select a loaded location first.");
      return;
    }
    if (operation.equals("WALK")) {
      follow.setSelected(true);
      var focused = nodes.get(current);
      if (focused != null) centre(focused);
    }
    send.accept(operation, "" + selected);
  }

  /**
   * Region whose roster frames are currently collected; "" means none, and frames for other
   * regions are ignored.
   */
  private String rosterPending = "";
  private final List<String> rosterRows = new ArrayList<>();
  private JDialog creatureDialog;
  private final JComboBox<String> creatureAreas = new JComboBox<>();
  private final JTextArea creatureText = new JTextArea(18, 55);
  /**
   * Per-region caches filled by finishRoster: the level range suffix shown in the combo box, and
   * the full text shown in the dialog.
   */
  private final Map<String, String> creatureRanges = new HashMap<>();
  private final Map<String, String> creatureDescriptions = new HashMap<>();
  /**
   * Regions still to fetch, one at a time; finishRoster moves to the next one only while
   * scanningCreatures is set.
   */
  private final ArrayDeque<String> creatureScan = new ArrayDeque<>();
  private boolean scanningCreatures;
  /**
   * MAX_VALUE is the sentinel for a roster with no creatures; finishRoster checks it to print "no
   * creatures".
   */
  private int rosterMin = Integer.MAX_VALUE, rosterMax;

  /**
   * Returns null when there is no skin or the image is missing, and then labels show text only.
   * Otherwise the image is scaled to a square of the given size.
   */
  private Icon mapLegendIcon(String type, int size) {
    var icon = skin == null ? null : skin.image("forged-" + type);
    return icon == null ? null
        : new ImageIcon(icon.getScaledInstance(size, size, Image.SCALE_SMOOTH));
  }

  private void showIconLegend() {
    var panel = new JPanel(new GridLayout(0, 3, 12, 12));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    for (var group : new String[][]{ ForgedIcons.SERVICES, ForgedIcons.TRAVEL,
        { "player-shop", "brewing-shop", "pvp-shop", "farming-shop", "points-shop", "stable",
            "adventure-board" } }) for (var name : group) {
              // Labels come from the icon name with hyphens turned into spaces and the first
              // letter capitalised, so "adventure-board" becomes "Adventure board". player-shop
              // gets a fixed label.
              String label = name.equals("player-shop") ? "Player-owned shop / exchange"
                  : name.replace('-', ' ');
              var entry = new JLabel(Character.toUpperCase(label.charAt(0)) + label.substring(1),
                  mapLegendIcon(name, 36), JLabel.LEFT);
              entry.setIconTextGap(10);
              panel.add(entry);
            }
    MapServices194.legend(panel);
    var scroll = new JScrollPane(panel);
    scroll.setPreferredSize(new Dimension(780, 520));
    var dialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), "Map icon legend");
    dialog.setContentPane(scroll);
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }

  void showCreatures() {
    if (!connected) {
      status.setText("Connect to view creatures.");
      return;
    }
    // The dialog is rebuilt only when it does not exist or has been disposed. The combo box and
    // text area are fields that get reused, so old action listeners are removed first to avoid
    // requesting twice per selection.
    if (!GraphicsEnvironment.isHeadless() && (creatureDialog == null || !creatureDialog.isDisplayable())) {
      creatureDialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), "Creatures by area");
      creatureAreas.removeAllItems();
      nodes.values().stream()
          .map(Node::region)
          .distinct()
          .sorted()
          .forEach(creatureAreas::addItem);
      creatureAreas.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
          var name = String.valueOf(v);
          return super.getListCellRendererComponent(l, name + creatureRanges.getOrDefault(name, ""), i, s, f);
        }
      });
      for (var existing : creatureAreas.getActionListeners()) {
        creatureAreas.removeActionListener(existing);
      }
      // Regions already in the cache are shown at once; others trigger a server request.
      creatureAreas.addActionListener(event -> {
        var regionName = String.valueOf(creatureAreas.getSelectedItem());
        var cached = creatureDescriptions.get(regionName);
        if (cached != null) {
          creatureText.setText(cached);
          creatureText.setCaretPosition(0);
        } else {
          requestCreatures(regionName);
        }
      });
      creatureText.setEditable(false);
      creatureText.setLineWrap(true);
      creatureText.setWrapStyleWord(true);
      creatureText.setMargin(new Insets(12, 12, 12, 12));
      var wrapper = new JPanel(new BorderLayout(10, 10));
      wrapper.add(creatureAreas, BorderLayout.NORTH);
      wrapper.add(new JScrollPane(creatureText));
      creatureDialog.setContentPane(wrapper);
      creatureDialog.pack();
      creatureDialog.setLocationRelativeTo(this);
    }
    var selectedNode = nodes.get(selected);
    // Defaults to the selected node's region, or to the alphabetically first region when nothing
    // is selected.
    String regionName = selectedNode == null
        ? nodes.values().stream()
            .map(Node::region)
            .sorted()
            .findFirst()
            .orElse("")
        : selectedNode.region();
    // Opening the dialog cancels any scan in progress. When headless there is no dialog, but the
    // request is still sent and finishRoster shows the text in the status line.
    scanningCreatures = false;
    creatureScan.clear();
    if (!GraphicsEnvironment.isHeadless()) {
      creatureAreas.setSelectedItem(regionName);
      creatureDialog.setVisible(true);
      creatureDialog.toFront();
    }
    requestCreatures(regionName);
  }

  /**
   * Resets the row list and level range before asking, so the rows of an earlier unfinished
   * request cannot mix in.
   */
  private void requestCreatures(String regionName) {
    rosterPending = regionName;
    rosterRows.clear();
    rosterMin = Integer.MAX_VALUE;
    rosterMax = 0;
    creatureText.setText("Loading creatures for " + regionName + "…");
    send.accept("REGION_CREATURES", regionName);
  }

  /**
   * Stops the chain on disconnect or once the queue is empty. It then selects the first area if
   * none is selected, which shows or requests its roster.
   */
  private void scanNextCreatureArea() {
    if (!connected) {
      scanningCreatures = false;
      return;
    }
    if (creatureScan.isEmpty()) {
      scanningCreatures = false;
      if (creatureAreas.getItemCount() == 0) {
        creatureText.setText("No populated creature areas were found.");
      } else if (creatureAreas.getSelectedIndex() < 0) {
        creatureAreas.setSelectedIndex(0);
      }
      return;
    }
    requestCreatures(creatureScan.removeFirst());
  }

  void finishRoster() {
    String regionName = rosterPending;
    rosterPending = "";
    // Example: levels 3, 9 and 5 give " — creature level (3–9)". A roster without rows keeps the
    // sentinel and reads " — no creatures".
    String range = rosterMin == Integer.MAX_VALUE
        ? " — no creatures"
        : " — creature level (" + rosterMin + "–" + rosterMax + ")";
    creatureRanges.put(regionName, range);
    var rosterText = regionName + range + "\n\n" + String.join("\n\n", rosterRows);
    creatureDescriptions.put(regionName, rosterText);
    var rosterModel = (DefaultComboBoxModel<String>) creatureAreas.getModel();
    // A region reported by the server that is not in the combo box yet is appended, so it can be
    // picked later.
    if (rosterModel.getIndexOf(regionName) < 0) {
      creatureAreas.addItem(regionName);
    }
    if (regionName.equals(creatureAreas.getSelectedItem())) {
      creatureText.setText(rosterText);
      creatureText.setCaretPosition(0);
    }
    status.setText("Loaded creatures for " + regionName);
    creatureAreas.repaint();
    if (GraphicsEnvironment.isHeadless()) {
      status.setText(rosterText);
    }
    // A scan fetches the next area after a 180 ms pause rather than at once.
    if (scanningCreatures) {
      var pause = new javax.swing.Timer(180, event -> scanNextCreatureArea());
      pause.setRepeats(false);
      pause.start();
    }
  }

  /**
   * Labels are stored under the bare id key. Cancel leaves the label unchanged, blank text removes
   * it, and more than 100 characters is rejected without saving.
   */
  void markSelected() {
    if (!nodes.containsKey(selected)) return;
    if (GraphicsEnvironment.isHeadless()) return;
    var label = JOptionPane.showInputDialog(this, "Location label",
        marks.getProperty("" + selected, ""));
    if (label == null) return;
    if (label.length() > 100) {
      status.setText("Labels may have up to 100 characters.");
      return;
    }
    if (label.isBlank()) marks.remove("" + selected);
    else marks.setProperty("" + selected, label);
    saveMarks();
    canvas.repaint();
  }

  void saveMarks() {
    if (marksFile == null) return;
    try {
      Files.createDirectories(marksFile.getParent());
      // The properties are written to a temporary file in the same directory and then moved over
      // the target, so a failed write never leaves a half-written label file. After a successful
      // move deleteIfExists does nothing; after a failure it removes the leftover. If the file
      // system rejects the atomic move, the IOException is shown in the status line.
      var temporary = Files.createTempFile(marksFile.getParent(), "marks-", ".tmp");
      try {
        try (var output = Files.newOutputStream(temporary)) {
          marks.store(output, "Personal map labels");
        }
        Files.move(temporary, marksFile, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } finally {
        Files.deleteIfExists(temporary);
      }
    } catch (IOException e) {
      status.setText("Could not save map labels: " + e.getMessage());
    }
  }

  /**
   * The scrollable drawing surface. Its size, hit testing and painting all use the same cell size
   * and the same scene bounds origin.
   */
  final class Canvas extends JPanel {
    /**
     * The drag origin is stored in viewport coordinates, because the canvas itself moves during a
     * drag and its own coordinates would drift.
     */
    java.awt.Point dragStart, viewStart;
    boolean dragged;
    int zoomPercent = 100;

    Canvas() {
      setBackground(new java.awt.Color(205, 202, 174));
      setToolTipText("");
      var interaction = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          dragStart = SwingUtilities.convertPoint(Canvas.this, e.getPoint(),
              scroll.getViewport());
          viewStart = scroll.getViewport()
              .getViewPosition();
          dragged = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
          if (dragStart == null) return;
          var point = SwingUtilities.convertPoint(Canvas.this, e.getPoint(),
              scroll.getViewport());
          int moveX = dragStart.x - point.x, moveY = dragStart.y - point.y;
          // A move of more than 3 pixels in total counts as a drag: it stops following and makes
          // the release not count as a click.
          if (Math.abs(moveX) + Math.abs(moveY) > 3) {
            dragged = true;
            follow.setSelected(false);
          }
          setView(new java.awt.Point(viewStart.x + moveX, viewStart.y + moveY));
        }

        @Override
        public void mouseClicked(MouseEvent e) {
          // Clicking selects and updates the status without centring. Right-click opens the label
          // prompt and a double-click sends WALK.
          if (dragged) return;
          var node = hit(e.getPoint());
          if (node == null) return;
          MapNavigation.beforeSelect(LiveWorldMap.this);
          selected = node.id;
          updateSteps();
          status.setText(node.name + " | " + node.region + " | Location " + node.id);
          repaint();
          if (SwingUtilities.isRightMouseButton(e)) markSelected();
          else if (e.getClickCount() == 2) destination("WALK");
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
          // Each wheel notch changes the zoom by 5 percent, and rolling away from the user zooms
          // in. The slider's model keeps the value within 2 to 200.
          zoom.setValue(zoom.getValue() - e.getWheelRotation() * 5);
          e.consume();
        }
      };
      addMouseListener(interaction);
      addMouseMotionListener(interaction);
      addMouseWheelListener(interaction);
    }

    /**
     * Clamps the origin to between 0 and the canvas size minus the viewport size, so the view
     * never scrolls past an edge. A canvas smaller than the viewport stays at 0.
     */
    void setView(java.awt.Point requested) {
      var visible = scroll.getViewport()
          .getExtentSize();
      var size = getPreferredSize();
      requested.x = Math.max(0,
          Math.min(requested.x, Math.max(0, size.width - visible.width)));
      requested.y = Math.max(0,
          Math.min(requested.y, Math.max(0, size.height - visible.height)));
      scroll.getViewport().setViewPosition(requested);
    }

    void changeZoom() {
      var visible = scroll.getViewport()
          .getExtentSize();
      var old = scroll.getViewport()
          .getViewPosition();
      // zoomPercent holds the previous zoom, so scale is new over old. Example: view (100,50) with
      // a 400x200 viewport, zooming from 100 to 200: the centre (300,150) becomes (600,300), so
      // the new origin is (400,200).
      double scale = zoom.getValue() / (double) zoomPercent;
      // Keep the view centre fixed while zooming
      var next = new java.awt.Point(
          (int) ((old.x + visible.width / 2.0) * scale - visible.width / 2.0),
          (int) ((old.y + visible.height / 2.0) * scale - visible.height / 2.0));
      zoomPercent = zoom.getValue();
      revalidate();
      repaint();
      // Deferred so that revalidate has resized the canvas first; otherwise setView would clamp
      // against the old size.
      SwingUtilities.invokeLater(() -> setView(next));
    }

    List<Node> visibleNodes() {
      return nodes.values()
          .stream()
          .filter(node -> node.z() == scene.floor)
          .toList();
    }

    /**
     * Cells are 42 pixels at 100 percent, so 2 percent gives 0.84 pixels.
     */
    double cellSize() {
      return 42.0 * zoom.getValue() / 100.0;
    }

    /**
     * Gives the pixel at the cell's centre, measured from the scene bounds origin. A node with no
     * scene position maps to (0,0).
     */
    java.awt.Point point(Node node) {
      var cell = scene.positions.get(node.id);
      return cell == null ? new java.awt.Point() : new java.awt.Point(
          (int) Math.round((cell.x - scene.bounds.x + .5) * cellSize()),
          (int) Math.round((cell.y - scene.bounds.y + .5) * cellSize()));
    }

    @Override
    public Dimension getPreferredSize() {
      // Never smaller than 500x400, so a tiny map still fills a usable area.
      return new Dimension(
          Math.max(500, (int) Math.ceil(scene.bounds.width * cellSize())),
          Math.max(400, (int) Math.ceil(scene.bounds.height * cellSize())));
    }

    /**
     * Inverse of point: the pixel over the cell size, plus the origin, floored. Example: size 42,
     * origin x -10, pixel 85 gives 2.02 - 10 = -7.98, which floors to -8. The scan takes the first
     * node on that cell on the drawn floor.
     */
    Node hit(java.awt.Point pixel) {
      double size = cellSize();
      int x = (int) Math.floor(pixel.x / size + scene.bounds.x);
      int y = (int) Math.floor(pixel.y / size + scene.bounds.y);
      return scene.positions.entrySet()
          .stream()
          .filter(entry -> entry.getValue().x == x && entry.getValue().y == y)
          .map(entry -> nodes.get(entry.getKey()))
          .filter(node -> node.z() == scene.floor)
          .findFirst()
          .orElse(null);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
      // Empty cells return null, so no tooltip appears. The constructor's setToolTipText("") is
      // what registers the canvas for tooltips at all.
      var node = hit(event.getPoint());
      return node == null ? null
          : node.name + " | " + node.region + " | " + node.kind + " | "
              + laws.getOrDefault(node.id, "ORDER") + " | Floor " + node.z() + " | Location "
              + node.id + (scene.crops.containsKey(node.id) ? " | " + scene.crops.get(node.id) : "")
              + (marks.containsKey("" + node.id) ? " | " + marks.getProperty("" + node.id) : "");
    }

    @Override
    protected void paintComponent(java.awt.Graphics graphics) {
      super.paintComponent(graphics);
      // Paints on a copy of the Graphics object and disposes it, so changes the scene makes to the
      // graphics state do not leak into later painting.
      var g = (java.awt.Graphics2D) graphics.create();
      scene.paint(g, new Rectangle(0, 0, getWidth(), getHeight()), scene.bounds.x,
          scene.bounds.y, cellSize(), current, selected, route, marks, true);
      RemainsUI.mark(LiveWorldMap.this, g);
      MapNavigation.paint(LiveWorldMap.this, g);
      g.dispose();
    }
  }
}
