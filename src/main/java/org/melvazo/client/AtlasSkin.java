/*
 * Replaces the contents of the live world map with one fixed-layout panel that draws a framed
 * artwork background and places real Swing controls over its painted regions. The constructor
 * first finds the map's existing buttons and legend labels by their text, then clears the map,
 * installs this panel and records every control with a rectangle in a 1774×887 template. doLayout
 * scales those rectangles to the current size and widens the map view when a side column is
 * hidden. The left and right flags, set by clicking title regions, drive both layoutSides and the
 * extra icons painted in paintComponent. Tool and option dialogs are built lazily and disposed
 * when the map stops showing.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

final class AtlasSkin extends JPanel {
	private static final Image frame = new ImageIcon(AtlasSkin.class.getResource(
			"/command-map/atlas-frame.png")).getImage();
	/**
	 * Template-space rectangle for every placed component; insertion order matches the order of
	 * add calls, and doLayout walks it to size each child.
	 */
	private final Map<Component, Rectangle> bounds = new LinkedHashMap<>();
	/**
	 * Flags for whether the left (search and directory) and right (location details) columns are
	 * shown; doLayout and paintComponent both read them.
	 */
	private final LiveWorldMap map;
	private final CommandMap ui;
	private boolean left = true, right = true;
	private final List<Component> leftSide = new ArrayList<>(), rightSide = new ArrayList<>();
	private final JLabel zone = new JLabel(), kind = new JLabel(), links = new JLabel(), level = new JLabel();
	/**
	 * Slots for the seven bottom-bar buttons; entries stay null when find did not locate a button.
	 */
	private final JButton[] bottomActions = new JButton[7];
	private final JButton icons;
	private final List<JLabel> legends = new ArrayList<>();
	JDialog optionsDialog, toolsDialog;
	private final JPanel banner = new JPanel();
	private final JLabel grip = new JLabel();
	private final JPanel footer = new JPanel(new BorderLayout());

	AtlasSkin(CommandMap ui) {
		this.ui = ui;
		this.map = ui.map;
		// These lookups must run before map.removeAll below, because find and collectLegend search
		// the map's current children.
		icons = find(map, "All icons");
		JButton mark = find(map, "Mark"), remove = find(map, "Remove mark");
		JButton creatures = find(map, "Creatures"), death = find(map, "Last death");
		collectLegend(map, legends);
		map.removeAll();
		map.setBorder(null);
		map.setLayout(new BorderLayout());
		map.add(this);
		setLayout(null);
		setBackground(new Color(16, 17, 20));
		/* Place actual live controls over generated UI elements. */
		banner.setOpaque(false); place(banner, 10, 4, 1753, 84); map.putClientProperty("command-banner", banner);
		// Both this title region and the Locations region below toggle the left column.
		hit("World Map", 22, 96, 245, 59, () -> {
			left = !left;
			layoutSides();
		});
		place(map.floors, 282, 103, 136, 43);
		place(map.follow, 435, 108, 156, 35);
		map.follow.setOpaque(false);
		label("Zoom", 605, 109, 55, 33);
		tool("−", 662, 104, 41, 41, () -> zoom(-5));
		place(map.zoom, 706, 107, 129, 35);
		map.zoom.setOpaque(false);
		tool("+", 843, 104, 40, 41, () -> zoom(5));
		tool("Centre on player", 898, 103, 178, 44, this::centre);
		place(map.steps, 1095, 108, 420, 34);
		hit("Map help", 1702, 103, 48, 46, () -> JOptionPane.showMessageDialog(map,
				"Select a room or search by name or room number. Show route previews the path. "
				+ "Walk starts travel and Stop ends it. Scroll over the map to zoom at the pointer.",
				"World Map", JOptionPane.INFORMATION_MESSAGE));
		hit("Locations", 20, 172, 269, 44, () -> {
			left = !left;
			layoutSides();
		});
		// Z-order 0 puts this region in front so it paints above, and gets mouse events before,
		// any component it overlaps.
		setComponentZOrder(hit("Location details", 1462, 172, 288, 44, () -> {
			right = !right;
			layoutSides();
		}), 0);
		left(map.search, 33, 229, 245, 42);
		left(map.schoolsOnly, 32, 284, 250, 35);
		map.schoolsOnly.setOpaque(false);
		left(map.directoryCards, 30, 331, 251, 264);
		JButton mapTools = hit("Map Tools", 31, 606, 250, 44, this::openTools);
		leftSide.add(mapTools);
		JButton mapOptions = hit("Map Options", 31, 655, 250, 45, this::openOptions);
		leftSide.add(mapOptions);
		JButton legendTool = hit("Legend", 31, 704, 250, 43, icons::doClick);
		leftSide.add(legendTool);
		// Template bounds for the map view when both columns show; doLayout widens it when either
		// is hidden.
		place(map.scroll, 310, 181, 1131, 560);
		for (Object[] spec : new Object[][] {
				{ "+", "Zoom in", (Runnable) () -> zoom(5) },
				{ "−", "Zoom out", (Runnable) () -> zoom(-5) },
				{ "◎", "Centre on player", (Runnable) this::centre },
				{ "⛶", "Map overview", (Runnable) map::overview }
		}) {
			// Each control sits 51 template pixels below the previous one, giving y values 197,
			// 248, 299 and 350. The floating list is a field initialiser, so it already exists
			// here.
			int y = 197 + floating.size() * 51;
			JButton control = tool((String) spec[0], 327, y, 42, 44, (Runnable) spec[2]);
			control.setToolTipText((String) spec[1]);
			control.getAccessibleContext().setAccessibleName((String) spec[1]);
			// Floating controls draw only their image, so the glyph text is hidden; the tooltip
			// and accessible name carry the meaning.
			imageButton(control, "control-" + floating.size(), false);
			floating.add(control);
			setComponentZOrder(control, 0);
		}
		ui.artwork.setHorizontalAlignment(SwingConstants.CENTER);
		right(ui.artwork, 1474, 221, 270, 120);
		right(ui.title, 1479, 346, 266, 36);
		right(ui.area, 1479, 382, 269, 27);
		// Each row is a caption on the left and a right-aligned value label at x 1611, sharing the
		// row's y.
		for (Object[] spec : new Object[][] {
				{ zone, 412, "Zone" }, { level, 446, "Recommended level" }, { kind, 480, "Type" },
				{ links, 515, "Connected to" }
		}) {
			JLabel caption = new JLabel((String) spec[2]);
			caption.setFont(new Font("Georgia", Font.PLAIN, 16));
			JLabel value = (JLabel) spec[0];
			value.setHorizontalAlignment(SwingConstants.RIGHT);
			right(caption, 1480, (int) spec[1], 166, 31);
			right(value, 1611, (int) spec[1], 130, 31);
		}
		for (Object[] spec : new Object[][] {
				{ "Show route", 557, (Runnable) () -> map.preview.doClick() },
				{ "Mark location", 613, (Runnable) map::markSelected },
				{ "Set as destination", 670, (Runnable) () -> {
					// Follow is turned off first, so centring on the chosen node is not overridden
					// by player tracking.
					map.follow.setSelected(false);
					LiveWorldMap.Node selectedNode = map.nodes.get(map.selected);
					if (selectedNode != null) {
						map.choose(selectedNode);
						map.centre(selectedNode);
						map.preview.doClick();
					}
				} }
		}) {
			rightSide.add(hit((String) spec[0], 1471, (int) spec[1], 276, 49, (Runnable) spec[2]));
		}
		JButton[] actions = new JButton[] { map.preview, map.walk, map.stop, mark, remove, creatures, death };
		// The copy keeps the same order as actions, so bottomActions[i] matches the icon name
		// icons[i] below.
		System.arraycopy(actions, 0, bottomActions, 0, 7);
		{
			// Column edges across the bottom bar; each button spans from its edge to the next edge
			// minus a 9-pixel gap. For example, the first is 281 − 34 − 9 = 238 wide.
			int[] boundaries = { 34, 281, 527, 772, 1018, 1263, 1508, 1750 };
			// Inside this block, icons is the local array of icon names, not the field.
			String[] icons = { "route", "walk", "stop", "mark", "unmark", "creatures", "death" };
			for (int i = 0; i < actions.length; i++) {
				JButton button = actions[i];
				// A button that find did not locate is skipped, leaving its column empty.
				if (button == null) {
					continue;
				}
				style(button);
				plate(button, i == 0 ? "accent" : "normal");
				button.setIcon(CommandMap.icon("silver-" + icons[i], 34));
				place(button, boundaries[i], 779, boundaries[i + 1] - boundaries[i] - 9, 52);
			}
		}
		footer.setOpaque(false);
		footer.add(map.status);
		place(footer, 38, 841, 1688, 27);
		place(grip, 1745, 852, 27, 32);
		map.putClientProperty("atlas-grip", grip);
		map.putClientProperty("atlas-skin", this);
		// When the map stops showing, both modeless dialogs are disposed so they do not outlive
		// it.
		map.addHierarchyListener(event -> {
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
					&& !map.isShowing()) {
				if (toolsDialog != null) {
					toolsDialog.dispose();
				}
				if (optionsDialog != null) {
					optionsDialog.dispose();
				}
			}
		});
		/* Typography: one display face with tiered sizes. */
		for (JComponent component : new JComponent[] { map.search, map.follow, map.schoolsOnly, map.steps, map.floors,
				ui.area, zone, kind, links, level }) {
			component.setFont(new Font("Georgia", Font.PLAIN, 17));
		}
		ui.title.setFont(new Font("Georgia", Font.BOLD, 23));
		ui.area.setForeground(new Color(216, 138, 248));
		map.steps.setForeground(new Color(224, 142, 250));
		for (JLabel value : new JLabel[] { zone, kind, level, links }) {
			value.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(73, 69, 79)));
		}
		// Only the toolbar button made by tool() has this exact text; the floating ◎ control does
		// not, so it keeps its own image.
		for (Component hidden : bounds.keySet()) {
			if (hidden instanceof JButton hiddenButton && "Centre on player".equals(hiddenButton.getText())) {
				plate(hiddenButton, "normal");
			}
		}
	}

	/**
	 * The grid sits at the NORTH edge of a BorderLayout wrapper so rows keep their preferred
	 * height instead of stretching over the tab. The body panel is returned so callers can add
	 * more rows.
	 */
	private JPanel tab(JTabbedPane tabs, String title, JComponent... components) {
		JPanel body = new JPanel(new GridLayout(0, 1, 0, 8));
		body.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
		for (JComponent component : components) {
			body.add(component);
		}
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(body, BorderLayout.NORTH);
		tabs.addTab(title, new JScrollPane(wrapper));
		return body;
	}

	/**
	 * A modeless dialog owned by the map's window, shown at once. Because it disposes on close,
	 * isDisplayable later reports false and a fresh one is built.
	 */
	private JDialog popup(String title, JTabbedPane tabs) {
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(map), title,
				Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.add(tabs);
		dialog.setSize(490, 360);
		dialog.setLocationRelativeTo(map);
		dialog.setVisible(true);
		return dialog;
	}

	private void openTools() {
		// A still-displayable dialog is shown and raised instead of building a second copy.
		if (toolsDialog != null && toolsDialog.isDisplayable()) {
			toolsDialog.setVisible(true);
			toolsDialog.toFront();
			return;
		}
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Find", ui.nav.searchPane(false));
		tabs.addTab("Player shops", ui.tools.shopPane());
		tab(tabs, "Route", action("Use selected room as intermediate stop", ui.nav::planStop),
				ui.nav.legs,
				ui.nav.legInfo, ui.nav.clearStop);
		tabs.addTab("Party", ui.tools.partyPane());
		tab(tabs, "History", new JLabel("Recent destinations"), ui.recent,
				action("Previous view", ui.nav::back));
		toolsDialog = popup("Map Tools", tabs);
	}

	private void openOptions() {
		if (optionsDialog != null && optionsDialog.isDisplayable()) {
			optionsDialog.setVisible(true);
			optionsDialog.toFront();
			return;
		}
		JTabbedPane tabs = new JTabbedPane();
		JCheckBox follow = new JCheckBox("Follow player");
		// The check box shares the model of map.follow, so toggling either one updates both.
		follow.setModel(map.follow.getModel());
		tab(tabs, "View", follow, action("Centre on player", this::centre), action("Overview", map::overview),
				action("Open atlas", map::openAtlas), action("Creatures", map::showCreatures));
		JComboBox<String> category = new JComboBox<>();
		category.addItem("All locations");
		for (JLabel legend : legends) {
			category.addItem(legend.getText());
		}
		// The initial selection is made before the listener is attached, so it does not write the
		// filter back or repaint.
		category.setSelectedItem(ui.nav.filter.isEmpty() ? "All locations" : ui.nav.filter);
		category.addActionListener(event -> {
			// Index 0 ("All locations") stores an empty filter; any other entry stores the legend
			// text itself.
			ui.nav.filter = category.getSelectedIndex() == 0 ? "" : (String) category.getSelectedItem();
			map.canvas.repaint();
		});
		tab(tabs, "Layers", new JLabel("Highlight on map"), category, action("Open legend", icons::doClick));
		tab(tabs, "Marks", action("Mark selected location", map::markSelected),
				action("Change mark colour", () -> {
					int id = map.selected;
					// Does nothing when no known room is selected.
					if (!map.nodes.containsKey(id)) {
						return;
					}
					Color colour = JColorChooser.showDialog(optionsDialog, "Mark colour", map.markColor(id));
					if (colour != null) {
						// Stores the colour as six hex digits under "<id>.color"; for example,
						// pure red gives "#ff0000". The mask drops the alpha byte.
						map.marks.setProperty(id + ".color", "#%06x".formatted(colour.getRGB() & 0xffffff));
						map.saveMarks();
						map.canvas.repaint();
					}
				}));
		optionsDialog = popup("Map Options", tabs);
	}

	final List<JButton> floating = new ArrayList<>();

	/**
	 * Depth-first walk that appends every JLabel whose text is one of the fixed legend names; null
	 * text counts as empty and never matches. Labels are also containers, so the walk descends
	 * into them as well.
	 */
	static void collectLegend(Container legend, List<JLabel> labels) {
		for (Component component : legend.getComponents()) {
			if (component instanceof JLabel label
					&& Set.of("You", "Destination", "Shop", "Guild", "Dock", "Stairs", "Player shop")
							.contains(Objects.toString(label.getText(), ""))) {
				labels.add(label);
			}
			if (component instanceof Container child) {
				collectLegend(child, labels);
			}
		}
	}

	/**
	 * Depth-first search for the first JButton whose text matches, ignoring case. It returns null
	 * when none is found, and the constructor then tolerates that.
	 */
	static JButton find(Container parent, String text) {
		for (Component component : parent.getComponents()) {
			if (component instanceof JButton button && text.equalsIgnoreCase(button.getText())) {
				return button;
			}
			if (component instanceof Container child) {
				JButton found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the details column from a node. The artwork changes only when an image is found;
	 * otherwise the previous artwork stays.
	 */
	void refresh(LiveWorldMap.Node node) {
		ui.title.setText(node.name());
		ui.area.setText(node.region() + " (#" + node.id() + ")");
		zone.setText(map.laws.getOrDefault(node.id(), "—"));
		refreshLevel();
		kind.setText(node.kind());
		links.setText(node.exits().size() + " locations");
		if ("The Oathstone".equals(node.name())) {
			// Scaled to the label's current size; each dimension is held at least 1 so a label not
			// yet laid out does not request a zero-sized image.
			ui.artwork.setIcon(new ImageIcon(new ImageIcon(getClass()
					.getResource("/command-map/oathstone.png")).getImage()
					.getScaledInstance(Math.max(1, ui.artwork.getWidth()), Math.max(1, ui.artwork.getHeight()),
							Image.SCALE_SMOOTH)));
			return;
		}
		String name = WorldMapScene.locationIcon(node);
		if (name == null) {
			return;
		}
		Image image = MapArt177.image(map.skin, name);
		if (image != null) {
			// Other location icons use a fixed 64×64 size rather than the label size.
			ui.artwork.setIcon(new ImageIcon(image.getScaledInstance(64, 64, Image.SCALE_SMOOTH)));
		}
	}

	void refreshLevel() {
		// Keyed by the selected room id, not by a node argument, so it can be refreshed on its own
		// when ratings change.
		String rating = ui.tools.levelRatings.getOrDefault(map.selected, "Unrated");
		level.setText(rating);
		level.setToolTipText(switch (rating) {
				case "Safe area" -> "Combat is disabled in this room.";
				case "Unrated" -> "No creature level data for this area and floor.";
				default -> "Based on creature spawn levels in this area and floor.";
			});
	}

	void centre() {
		LiveWorldMap.Node node = map.nodes.get(map.current);
		if (node != null) {
			map.centre(node);
		}
	}

	void zoom(int delta) {
		// Steps of 5 in either direction come from the − and + controls; any range limit belongs
		// to the zoom component.
		map.zoom.setValue(map.zoom.getValue() + delta);
	}

	/**
	 * Hides or shows each column's components; revalidate leads to doLayout, which reads the same
	 * flags to resize the map view.
	 */
	void layoutSides() {
		for (Component component : leftSide) {
			component.setVisible(left);
		}
		for (Component component : rightSide) {
			component.setVisible(right);
		}
		revalidate();
		repaint();
	}

	void left(Component component, int x, int y, int width, int height) {
		leftSide.add(component);
		place(component, x, y, width, height);
	}

	void right(Component component, int x, int y, int width, int height) {
		rightSide.add(component);
		place(component, x, y, width, height);
	}

	void place(Component component, int x, int y, int width, int height) {
		bounds.put(component, new Rectangle(x, y, width, height));
		add(component);
	}

	void label(String text, int x, int y, int width, int height) {
		place(new JLabel(text), x, y, width, height);
	}

	/**
	 * Picks a "plate-<style>" background image and keeps the button's caption.
	 */
	static void plate(JButton button, String style) {
		imageButton(button, "plate-" + style, true);
	}

	/**
	 * The image is loaded on each call, and the custom UI stretches it over the whole button. A
	 * translucent violet overlay marks press, hover or focus. The normal text and icon are painted
	 * on top only when caption is true.
	 */
	static void imageButton(JButton button, String image, boolean caption) {
		final Image background = new ImageIcon(AtlasSkin.class.getResource(
				"/command-map/" + image + ".png")).getImage();
		button.setUI(new BasicButtonUI() {
			@Override
			public void paint(Graphics graphics, JComponent component) {
				graphics.drawImage(background, 0, 0, component.getWidth(), component.getHeight(),
						component);
				if (button.getModel().isPressed()
						|| button.getModel().isRollover()
						|| button.hasFocus()) {
					graphics.setColor(new Color(160, 105, 217, 45));
					graphics.fillRoundRect(2, 2, component.getWidth() - 4,
							component.getHeight() - 4, 8, 8);
				}
				if (caption) {
					super.paint(graphics, component);
				}
			}
		});
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFont(new Font("Georgia", Font.PLAIN, 17));
		button.setForeground(Color.WHITE);
		button.setMargin(new Insets(2, 4, 2, 4));
	}

	/**
	 * Smaller margins and font for compact buttons; the bottom bar's font is later overridden in
	 * doLayout.
	 */
	static void style(JButton button) {
		button.setMargin(new Insets(1, 2, 1, 2));
		button.setFont(new Font("Georgia", Font.PLAIN, 15));
	}

	JButton action(String text, Runnable command) {
		JButton button = new JButton(text);
		style(button);
		button.addActionListener(e -> command.run());
		return button;
	}

	JButton tool(String text, int x, int y, int width, int height, Runnable command) {
		JButton button = action(text, command);
		place(button, x, y, width, height);
		return button;
	}

	/* Invisible, click-anywhere regions over the panels of the generated artwork. */
	static void ghost(JButton button, String label) {
		button.setToolTipText(label);
		button.getAccessibleContext().setAccessibleName(label);
		button.setUI(new BasicButtonUI() {
			@Override
			public void paint(Graphics g, JComponent c) {
				if (button.getModel().isRollover() || button.hasFocus()) {
					g.setColor(new Color(174, 105, 218, 42));
					g.fillRoundRect(1, 1, c.getWidth() - 2, c.getHeight() - 2, 8, 8);
				}
			}
		});
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setOpaque(false);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Creates an invisible clickable region: a styled button, ghosted, then placed at template
	 * coordinates.
	 */
	JButton hit(String label, int x, int y, int width, int height, Runnable command) {
		JButton button = action(label, command);
		ghost(button, label);
		place(button, x, y, width, height);
		return button;
	}

	@Override
	public void doLayout() {
		/* Below 1400px of width the bottom actions get a smaller font and icon gap;
		 * every placed component is then scaled from the 1774x887 template. */
		for (JButton button : bottomActions) {
			if (button == null) {
				continue;
			}
			// A tooltip is filled from the text once, so labels cut short at small widths can
			// still be read.
			if (button.getToolTipText() == null) {
				button.setToolTipText(button.getText());
			}
			button.setHorizontalTextPosition(SwingConstants.RIGHT);
			button.setIconTextGap(getWidth() < 1400 ? 2 : 5);
			button.setFont(button.getFont().deriveFont(getWidth() < 1400 ? 12f : 17f));
		}
		// Scale factors from the 1774×887 template. Each edge is rounded separately and the size
		// is taken as the difference, so neighbouring regions meet without gaps. For example, at a
		// width of 887 (sx 0.5) the map view at x 310 and width 1131 gets x 155 and width 721 −
		// 155 = 566.
		double sx = getWidth() / 1774d;
		double sy = getHeight() / 887d;
		for (Map.Entry<Component, Rectangle> entry : bounds.entrySet()) {
			Component view = entry.getKey();
			Rectangle source = entry.getValue();
			int x = source.x, width = source.width;
			if (view == map.scroll) {
				// With the left column hidden, the view starts at 22 (310 − 288) and grows by the
				// same 288. A hidden right column adds 306 more on the right.
				if (!left) {
					x = 22;
					width += 288;
				}
				if (!right) {
					width += 306;
				}
			}
			else if (floating.contains(view) && !left) {
				// Floating controls move left by the same 288, keeping them at the view's left
				// edge; for example, x 327 becomes 39.
				x -= 288;
			}
			view.setBounds((int) Math.round(x * sx),
					(int) Math.round(source.y * sy),
					(int) Math.round((x + width) * sx) - (int) Math.round(x * sx),
					(int) Math.round((source.y + source.height) * sy)
							- (int) Math.round(source.y * sy));
		}
	}

	private final Image routeIcon = CommandMap.icon("silver-route", 40).getImage();
	private final Image markIcon = CommandMap.icon("silver-mark", 40).getImage();
	private final Image toolsIcon = new ImageIcon(
			AtlasSkin.class.getResource("/command-map/silver-tools.png")).getImage();

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		graphics.drawImage(frame, 0, 0, getWidth(), getHeight(), this);
		// A copy of the graphics context keeps the scale and hints from leaking to later painting,
		// and it is disposed in finally.
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			/* HUD icons and caption, drawn in template coordinates. */
			g.scale(getWidth() / 1774d, getHeight() / 887d);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.drawImage(toolsIcon, 43, 610, 32, 32, this);
			if (right) {
				// These icons sit beside the right-column Show route and Mark location regions, so
				// they are drawn only while that column is visible.
				g.drawImage(routeIcon, 1498, 564, 32, 32, this);
				g.drawImage(markIcon, 1498, 620, 32, 32, this);
			}
			g.setFont(new Font("Georgia", Font.BOLD, 18));
			g.setColor(Color.WHITE);
			// The Map Tools region is a ghost button that paints no text, so its caption is drawn
			// here beside the tools icon.
			g.drawString("Map Tools", 77, 636);
		}
		finally {
			g.dispose();
		}
	}
}
