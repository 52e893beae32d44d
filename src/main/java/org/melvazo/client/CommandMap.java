/*
 * Turns a LiveWorldMap into a command-style map screen by rearranging the map's existing
 * BorderLayout children and adding its own panels. The search panel stays at the west, the canvas
 * panel's toolbar moves into a new header under a masthead banner, the status bar moves to the
 * map's south, and a location-details column with a recent-destinations list goes east. install
 * creates the instance, stores it as the map's "commandMap" client property and builds it. The
 * static moved and selected hooks find the instance through that property, so map code can notify
 * it without holding a reference. Zoom and mouse-wheel handling are replaced so that zooming keeps
 * the point under the cursor fixed.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

final class CommandMap {
  /**
   * Loaded during class initialisation; a read failure is rethrown as IllegalStateException, so
   * the class cannot be used at all without the texture.
   */
  static final BufferedImage terrainImage = loadTerrain();

  static BufferedImage loadTerrain() {
    try {
      return ImageIO.read(CommandMap.class.getResource("/command-map/terrain.jpg"));
    } catch (IOException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Tiles the texture across the clip region anchored at (0,0), so tiles line up between partial
   * repaints, then restores the caller's paint; without a clip nothing is drawn.
   */
  static void terrain(java.awt.Graphics2D g) {
    Rectangle bounds = g.getClipBounds();
    if (bounds == null) return;
    var paint = g.getPaint();
    g.setPaint(new TexturePaint(terrainImage, new Rectangle(0, 0,
        terrainImage.getWidth(), terrainImage.getHeight())));
    g.fill(bounds);
    g.setPaint(paint);
  }

  final LiveWorldMap map;
  final MapNavigation nav;
  final MapTools tools;
  final JLabel facts = new JLabel();
  final JLabel distance = new JLabel();
  final JLabel crossing = new JLabel();
  final JPanel details = new JPanel();
  final JLabel title = new JLabel("Select a location");
  final JLabel area = new JLabel(), exits = new JLabel();
  final JLabel artwork = new JLabel();
  final JComboBox<LiveWorldMap.Node> recent = new JComboBox<>();
  /**
   * Viewport-relative point to hold fixed during the next zoom; null means the viewport centre.
   */
  Point anchor;
  /**
   * Set while refresh reorders the recent list, so the list's action listener does not feed the
   * selection back into map.choose.
   */
  boolean refreshing;
  /**
   * Cell size seen at the last zoom, used as the denominator of the scale ratio.
   */
  double previousCell;

  CommandMap(LiveWorldMap map) {
    this.map = map;
    tools = new MapTools(map);
    nav = new MapNavigation(map);
    // The navigation object is published as the "mapNav" client property before it installs
    // itself.
    map.putClientProperty("mapNav", nav);
    nav.install();
  }

  static void install(LiveWorldMap map) {
    var commandMap = new CommandMap(map);
    map.putClientProperty("commandMap", commandMap);
    commandMap.build();
  }
  static void moved(LiveWorldMap map) {
    if (map.getClientProperty("commandMap") instanceof CommandMap commandMap
        && commandMap.nav.stopId >= 0 && commandMap.nav.observedCurrent != map.current) {
      commandMap.nav.observedCurrent = map.current;
      commandMap.nav.updateLegs();
    }
  }
  static void selected(LiveWorldMap map) {
    if (map.getClientProperty("commandMap") instanceof CommandMap commandMap) commandMap.refresh();
  }

  /**
   * Returns null for a blank name or a resource that does not exist; otherwise the image is scaled
   * to a size-by-size square.
   */
  static ImageIcon icon(String name, int size) {
    if (name == null || name.isBlank()) return null;
    var url = CommandMap.class.getResource("/command-map/" + name + ".png");
    if (url == null) return null;
    var source = new ImageIcon(url).getImage();
    return new ImageIcon(source.getScaledInstance(size, size, Image.SCALE_SMOOTH));
  }

  void refresh() {
    var node = map.nodes.get(map.selected);
    // Does nothing when the selected id has no node.
    if (node == null) return;
    // The name is escaped for HTML and wrapped at a 140-pixel body width so long names break
    // across lines.
    title.setText("<html><body style='width:140px'>" + node.name()
        .replace("&", "&amp;").replace("<", "&lt;") + "</body></html>");
    title.setToolTipText(node.name());
    area.setText(node.region() + "  ·  Floor " + node.z());
    facts.setText("Zone: " + map.laws.getOrDefault(node.id(), "Unknown") + "    Type: " + node.kind());
    distance.setText(map.steps.getText());
    distance.setToolTipText(map.steps.getText());
    exits.setText("Room " + node.id() + "  ·  " + node.exits().size() + " exits");
    String key = WorldMapScene.locationIcon(node);
    // Icon keys are resource names without the extension, e.g. "inn.png" becomes "inn", which is
    // tried as /command-map/inn.png and then as forged-inn.png.
    if (key != null && key.endsWith(".png")) key = key.substring(0, key.length() - 4);
    ImageIcon requested = icon(key, 48);
    if (requested == null) requested = icon("forged-" + key, 48);
    if (node.name().equals("The Oathstone") && node.region().equals("Crownfall"))
      requested = new ImageIcon(new ImageIcon(CommandMap.class
          .getResource("/command-map/oathstone.png")).getImage()
          .getScaledInstance(200, 88, Image.SCALE_SMOOTH));
    artwork.setIcon(requested);
    refreshing = true;
    try {
      // Removing before inserting keeps each node once, at the front; e.g. five entries plus a new
      // node make six, and index 5 is then dropped.
      recent.removeItem(node);
      recent.insertItemAt(node, 0);
      while (recent.getItemCount() > 5) recent.removeItemAt(5);
      recent.setSelectedIndex(0);
    } finally {
      refreshing = false;
    }
    nav.updateLegs();
    if (map.getClientProperty("atlas-skin") instanceof AtlasSkin skin) skin.refresh(node);
  }

  JButton button(String text, String icon, Runnable action) {
    var button = new JButton(text);
    button.addActionListener(event -> action.run());
    return button;
  }

  /**
   * Walks the component tree recursively: named toolbar buttons lose their icon and fixed size so
   * they lay out by text, and every label is handed to the navigation legend.
   */
  void setIcons(Container root) {
    var icons = Map.of("Show route", "route", "Walk", "walk", "Stop", "stop", "Mark", "mark",
        "Remove mark", "unmark", "Last death", "death", "Creatures", "creatures",
        "Map options", "options", "All icons", "layers");
    for (var component : root.getComponents()) {
      if (component instanceof JButton button && button.getText() != null && icons.containsKey(button.getText())) {
        // Toolbar buttons show their text only.
        button.setIcon(null);
        button.setPreferredSize(null);
      }
      if (component instanceof JLabel label) nav.bindLegend(label);
      if (component instanceof JButton button
          && button.getIcon() != null && icons.containsKey(Objects.toString(button.getText(), ""))) {
        button.setPreferredSize(null);
      }
      if (component instanceof Container child) setIcons(child);
    }
  }

  /**
   * Keeps the content point under the anchor still. The content coordinate under the anchor is
   * old+anchor, which is scaled by ratio and has the anchor subtracted again. For example, old.x
   * 200, anchor.x 100 and a cell size going from 10 to 20 give (300*2)-100 = 500.
   */
  void zoom() {
    JViewport viewport = map.scroll.getViewport();
    Dimension size = viewport.getExtentSize();
    Point old = viewport.getViewPosition();
    Point anchor = this.anchor == null ? new Point(size.width / 2, size.height / 2) : this.anchor;
    double next = map.canvas.cellSize();
    double ratio = next / previousCell;
    previousCell = next;
    Point location = new Point((int) Math.round((old.x + anchor.x) * ratio - anchor.x),
        (int) Math.round((old.y + anchor.y) * ratio - anchor.y));
    viewport.setViewSize(map.canvas.getPreferredSize());
    map.canvas.setView(location);
    map.canvas.repaint();
  }

  void build() {
    // Seeds previousCell before any zoom listener exists, so the first ratio is relative to the
    // starting scale.
    previousCell = map.canvas.cellSize();
    // Existing zoom and wheel listeners are removed so that only this class reacts to zoom
    // changes.
    for (var listener : map.zoom.getChangeListeners()) map.zoom.removeChangeListener(listener);
    map.zoom.addChangeListener(event -> zoom());
    for (var listener : map.canvas.getMouseWheelListeners()) map.canvas.removeMouseWheelListener(listener);
    map.canvas.addMouseWheelListener(event -> {
      // The anchor is stored in viewport coordinates, the same space zoom() measures the view
      // position in.
      anchor = SwingUtilities.convertPoint(map.canvas, event.getPoint(), map.scroll.getViewport());
      try {
        // Each wheel notch moves the zoom value by 5, and downward rotation zooms out; the change
        // listener runs inside this call while the anchor is set, and the finally clears it so
        // later slider zooms use the centre.
        map.zoom.setValue(map.zoom.getValue() - 5 * event.getWheelRotation());
      } finally {
        anchor = null;
      }
      event.consume();
    });
    map.canvas.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        // Clicks that end a drag or miss every node leave the details unchanged.
        if (!map.canvas.dragged && map.canvas.hit(event.getPoint()) != null) refresh();
      }
    });

    setIcons(map);
    // Relies on the map's fixed structure: a BorderLayout map with search west and a canvas panel
    // centre, whose own BorderLayout holds the toolbar north and the status bar south; any other
    // shape fails with a cast or null error.
    var canvas = (JPanel) ((BorderLayout) map.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    Component toolbar = ((BorderLayout) canvas.getLayout()).getLayoutComponent(BorderLayout.NORTH);
    JPanel status = (JPanel) ((BorderLayout) canvas.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
    JPanel search = (JPanel) ((BorderLayout) map.getLayout()).getLayoutComponent(BorderLayout.WEST);
    search.setPreferredSize(new Dimension(228, 360));
    search.setBorder(new EmptyBorder(8, 8, 8, 8));
    JPanel actions = new JPanel(new GridLayout(0, 2, 4, 4));
    // The search panel's existing buttons are moved into a two-column grid beside the new action
    // buttons.
    for (var component : ((JPanel) ((BorderLayout) search.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getComponents())
      if (component instanceof JButton) actions.add(component);
    actions.add(button("Services", "", () -> nav.search(false)));
    actions.add(button("Shop items", "", tools::lookup));
    actions.add(button("Marks", "", () -> nav.search(true)));
    actions.add(button("Party", "", tools::party));
    actions.add(button("Back", "", nav::back));
    JPanel panel = new JPanel(new BorderLayout(2, 4));
    panel.add(new JLabel("Recent destinations"), BorderLayout.NORTH);
    panel.add(recent);
    panel.add(actions, BorderLayout.SOUTH);
    search.add(panel, BorderLayout.SOUTH);
    BorderLayout statusLayout = (BorderLayout) status.getLayout();
    Component stepLabel = statusLayout.getLayoutComponent(BorderLayout.CENTER);
    Component statusTitle = statusLayout.getLayoutComponent(BorderLayout.NORTH);
    // The step label goes west and the status title fills the rest; the whole status bar then
    // moves from the canvas panel to the map's south edge.
    JPanel statusText = new JPanel(new BorderLayout());
    statusText.add(stepLabel, BorderLayout.WEST);
    statusText.add(statusTitle);
    status.add(statusText);
    map.add(status, BorderLayout.SOUTH);
    // The preview button sends a MAP_CHECK command carrying the selected room id as text.
    map.preview.addActionListener(event -> map.send.accept("MAP_CHECK", "" + map.selected));

    var shell = new JPanel(new BorderLayout());
    var mast = new ImageIcon(CommandMap.class.getResource("/command-map/masthead.png")).getImage();
    var banner = new JPanel() {
      @Override
      protected void paintComponent(java.awt.Graphics g) {
        super.paintComponent(g);
        g.drawImage(mast, 0, 0, getWidth(), getHeight(), this);
      }
    };
    // The banner is published as a client property so other code can reach it.
    map.putClientProperty("command-banner", banner);
    banner.setPreferredSize(new Dimension(300, 56));
    shell.add(banner);
    JPanel header = new JPanel(new BorderLayout());
    header.add(button("Locations", "search",
        () -> {search.setVisible(!search.isVisible()); map.revalidate();}), BorderLayout.WEST);
    header.add(button("Location details", "layers",
        () -> {details.setVisible(!details.isVisible()); map.revalidate();}), BorderLayout.EAST);
    header.add(toolbar, BorderLayout.CENTER);
    shell.add(header, BorderLayout.SOUTH);
    map.add(shell, BorderLayout.NORTH);

    details.setPreferredSize(new Dimension(230, 200));
    details.setBorder(new EmptyBorder(12, 10, 10, 10));
    details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
    details.setBackground(new Color(20, 17, 27));
    title.setFont(new Font("Georgia", Font.BOLD, 18));
    // BoxLayout needs matching alignments, so every item is left-aligned and followed by an
    // 8-pixel gap.
    for (var component : new javax.swing.JComponent[] {new JLabel("Location Details"), artwork,
        title, area, exits, facts, distance, crossing,
        button("Show route", "route", () -> map.preview.doClick()),
        button("Walk", "walk", () -> map.walk.doClick()),
        button("Mark location", "mark", () -> map.markSelected()),
        button("Use as intermediate stop", "midpoint", nav::planStop), nav.legInfo, nav.legs,
        nav.clearStop}) {
      component.setAlignmentX(Component.LEFT_ALIGNMENT);
      details.add(component);
      details.add(Box.createVerticalStrut(8));
    }
    recent.setMaximumSize(new Dimension(210, 32));
    recent.addActionListener(event -> {
      // Choosing a recent entry selects that node on the map, except during refresh's own
      // reordering.
      if (!refreshing && recent.getSelectedItem() instanceof LiveWorldMap.Node node) map.choose(node);
    });
    map.add(details, BorderLayout.EAST);

    new AtlasSkin(this);
    // distance follows the step label on every text change, not only when refresh runs.
    map.steps.addPropertyChangeListener("text", event -> {
      distance.setText(map.steps.getText());
      distance.setToolTipText(map.steps.getText());
    });
    map.addHierarchyListener(event -> {
      if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && map.isShowing())
        SwingUtilities.invokeLater(() -> mergeFrame(banner));
    });
  }

  /**
   * Merges a hosting dialog's header into the banner only when the dialog's content pane is a
   * BorderLayout panel with a visible BorderLayout header at the north. The header's east
   * component moves into the banner, which also gets the header's mouse listeners, and the header
   * is then hidden. Because the hidden header fails the visibility check, later showings return
   * early and the merge happens once.
   */
  void mergeFrame(JPanel banner) {
    if (!(SwingUtilities.getWindowAncestor(map) instanceof JDialog dialog)
        || dialog.getContentPane() == map
        || !(dialog.getContentPane() instanceof JPanel content)
        || !(content.getLayout() instanceof BorderLayout layout)
        || !(layout.getLayoutComponent(BorderLayout.NORTH) instanceof JPanel header)
        || header == banner || !header.isVisible()
        || !(header.getLayout() instanceof BorderLayout headerLayout)) return;
    Component title = headerLayout.getLayoutComponent(BorderLayout.EAST);
    if (title == null) return;
    banner.setLayout(new BorderLayout());
    banner.add(title, BorderLayout.EAST);
    for (var listener : header.getMouseListeners()) banner.addMouseListener(listener);
    for (var listener : header.getMouseMotionListeners()) banner.addMouseMotionListener(listener);
    header.setVisible(false);
    layout.setVgap(0);
    content.setBorder(BorderFactory.createLineBorder(new Color(113, 100, 126), 2));
    content.revalidate();
    content.repaint();
  }
}
