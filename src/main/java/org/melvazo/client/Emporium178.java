/*
 * Builds a storefront panel with a fifteen-page navigation column, a balance card and one content
 * area that shows one page at a time. The constructor takes components out of the host view and
 * the personal-services tabs, leaving empty panels behind, and reuses the host's sender for every
 * outgoing request. show(int) runs and clears the cleanup hooks, records the selection, highlights
 * its button and builds that page, often drawing a loading state before sending a request.
 * Incoming frames go through the static frame method, which fills the shared lists and redraws
 * only when the matching page is selected or a reply is still pending.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.HierarchyEvent;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class Emporium178 extends JPanel {
	/**
	 * Order matters: show() switches on these positions, personalPage maps tab indexes onto them
	 * and navIcon picks a sprite row from the same index.
	 */
	static final String[] NAMES = {"Featured", "Buy Titanium", "Monthly Pass", "Pro Collection", "Artifacts",
			"Clan Estates", "Portrait & Appearance", "Clan Artwork", "Personal Services", "Marriage", "Inn Storage",
			"Carrying Capacity", "Earn Titanium", "Purchase History", "Current Offers"};
	/**
	 * Holds the first six personal-services tab components, moved here by the constructor so
	 * service(i) can mount them without them also sitting inside the tab pane.
	 */
	final Component[] servicePages = new Component[6];
	final EmporiumView host;
	final ClassicPersonalServices personal;
	final BiConsumer<String, String> send;
	final JPanel content = EmporiumArt178.panel(new BorderLayout(12, 12));
	final JPanel nav = EmporiumArt178.vertical();
	final JLabel balance = EmporiumArt178.text("Titanium: loading\u2026", 23);
	final List<JButton> buttons = new ArrayList<>();
	final Component estates;
	final Component carrying;
	final JButton offerwall;
	final JButton support;
	final JButton gift207;
	final ArtifactOffersView166 artifactOffers;
	/**
	 * These lists are filled only by frame(): products by the catalog frames, offers by offer
	 * rows, history by history rows, and owned and wardrobe by collection batches.
	 */
	final List<Wire.Frame> products = new ArrayList<>();
	final List<Wire.Frame> offers = new ArrayList<>();
	final List<Wire.Frame> history = new ArrayList<>();
	final List<Wire.Frame> owned = new ArrayList<>();
	final List<Wire.Frame> wardrobe = new ArrayList<>();
	/**
	 * Preset names keyed by slot 1 to 5; a new collection batch does not clear this map, so names
	 * stay until a preset frame overwrites them.
	 */
	final Map<Integer, String> presetNames = new HashMap<>();
	/**
	 * Index into NAMES of the current page; frame() checks 2, 3, 13 and 14 before redrawing.
	 */
	int selected = 0;
	String collectionTab = "Collection";
	String offerTab = "All offers";
	String message = "";
	String selectedOffer180 = "";
	/**
	 * The pending flags are set by request() so a reply is still consumed after the user has moved
	 * to another page. They are cleared by MONTHLY_PASS and COLLECTION_END.
	 */
	boolean passReady;
	boolean passPending;
	boolean collectionPending;
	String passText = "Loading pass details\u2026";
	/**
	 * -1 can never equal a count, so until a real count is stored the expiry tick treats the
	 * expired total as changed.
	 */
	long expiredCount = -1L;
	ClientPanel client;
	EmporiumArtifacts178 artifactEditor178;
	final Timer expiry;
	/**
	 * Hooks registered by a page; show() runs and empties the list first, so each hook lives only
	 * until the next page switch.
	 */
	final List<Runnable> cleanup178 = new ArrayList<>();

	Emporium178(EmporiumView host, ClassicPersonalServices personal) {
		super(new BorderLayout(14, 10));
		this.host = host;
		this.personal = personal;
		// Each of the six tabs is swapped for a blank panel, so the real page is parented only
		// once, by whatever mounts it here.
		for (int i = 0; i < 6; i++) {
			servicePages[i] = personal.tabs.getComponentAt(i);
			personal.tabs.setComponentAt(i, new JPanel());
		}
		// The skin is replaced only when the reflective read returns a ClassicSkin; a missing
		// field yields null and leaves it as is.
		if (field178(personal, "skin") instanceof ClassicSkin skin)
			EmporiumArt178.SKIN = skin;
		// The host must already hold a BiConsumer under this property, because every request,
		// refresh and artifact-offer call goes through send.
		send = (BiConsumer<String, String>) host.getClientProperty("sender176");
		estates = host.tabs130.getComponentAt(1);
		carrying = host.tabs130.getComponentAt(3);
		// Tabs 1 to 3 are blanked, and only the first and third components are kept for the
		// estates and carrying pages.
		host.tabs130.setComponentAt(1, new JPanel());
		host.tabs130.setComponentAt(2, new JPanel());
		host.tabs130.setComponentAt(3, new JPanel());
		// Either lookup may return null; the footer falls back to a new button when support is
		// missing.
		offerwall = EmporiumNavigation176.find(host, "xsollaOfferwall");
		support = EmporiumNavigation176.find(host, "Discord / support");
		gift207 = EmporiumNavigation176.find(host, "Gift Paid Titanium");
		// The lambda reads send at call time, so the offers view always reaches the sender held by
		// this panel.
		artifactOffers = new ArtifactOffersView166((key, value) -> send.accept(key, value));
		host.putClientProperty("offers177", artifactOffers);
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(14, 24, 18, 24));
		setPreferredSize(new Dimension(1480, 960));

		JPanel balanceRow = EmporiumArt178.panel(new BorderLayout());
		balanceRow.setOpaque(false);
		balanceRow.setPreferredSize(new Dimension(100, 159));
		JPanel balanceCard = EmporiumArt178.panel(new BorderLayout(8, 8));
		balanceCard.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(143, 99, 165), 2),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		balanceCard.add(EmporiumArt178.text("YOUR TITANIUM", 16), BorderLayout.NORTH);
		balanceCard.add(balance);
		// The plus button jumps to page 1, the titanium purchase page.
		balanceCard.add(EmporiumArt178.button("+", () -> show(1)), BorderLayout.EAST);
		JPanel balanceWrap = new JPanel(new GridBagLayout());
		balanceWrap.setOpaque(false);
		balanceWrap.add(balanceCard);
		balanceRow.add(balanceWrap, BorderLayout.EAST);
		add(balanceRow, BorderLayout.NORTH);

		nav.setPreferredSize(new Dimension(250, 650));
		// index is copied into a final local so each button's lambda opens its own page, and the
		// component name carries the same index.
		for (int i = 0; i < NAMES.length; i++) {
			final int index = i;
			JButton button = EmporiumArt178.button(NAMES[i], () -> show(index));
			button.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(new Color(169, 117, 195)),
					BorderFactory.createEmptyBorder(4, 10, 4, 10)));
			button.setName("emp178-nav-" + i);
			button.setHorizontalAlignment(SwingConstants.LEFT);
			button.setIcon(navIcon(i));
			button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
			button.setAlignmentX(Component.LEFT_ALIGNMENT);
			buttons.add(button);
			nav.add(button);
			nav.add(Box.createVerticalStrut(3));
		}
		JScrollPane navScroll = EmporiumArt178.scroll(nav);
		navScroll.setPreferredSize(new Dimension(255, 650));
		add(navScroll, BorderLayout.WEST);
		content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(135, 96, 153), 2),
				BorderFactory.createEmptyBorder(18, 18, 18, 18)));
		add(content);

		JPanel footer = EmporiumArt178.panel(new GridLayout(1, 2, 16, 0));
		footer.add(support == null ? EmporiumArt178.button("Discord / support", () -> {
		}) : support);
		// Refresh asks the server to reopen the store and then rebuilds the current page, which
		// sends that page's own requests again.
		footer.add(EmporiumArt178.button("Refresh", () -> {
			send.accept("EMPORIUM_OPEN", "");
			show(selected);
		}));
		add(footer, BorderLayout.SOUTH);

		// Mirror the balance shown in the host status text ("... Balance: <n> Titanium ...").
		host.status.addPropertyChangeListener("text", event -> {
			// Example: for "Online. Balance: 1,250 Titanium left", the label starts after the
			// nine-character "Balance: ", the tail runs up to " Titanium" and the card shows
			// "1,250". The lowercase label is tried only when the capitalised one is absent, and
			// without " Titanium" the card keeps its old text.
			String text = host.status.getText();
			int index = text.indexOf("Balance: ");
			if (index < 0)
				index = text.indexOf("balance: ");
			if (index >= 0) {
				String tail = text.substring(index + 9);
				int end = tail.indexOf(" Titanium");
				if (end >= 0)
					balance.setText(tail.substring(0, end));
			}
		});
		// Redraw the offers page when the number of expired offers changes.
		expiry = new Timer(15000, event -> {
			// Each 15-second tick counts offers whose field 4, read as epoch milliseconds, is at
			// or before now. It redraws only on page 14 while visible, when that count differs
			// from expiredCount and the artifact offer view is not inside content.
			if (selected == 14 && isShowing() && offers.stream()
					.filter(frame -> Long.parseLong(frame.at(4)) <= System.currentTimeMillis())
					.count() != expiredCount && !SwingUtilities.isDescendingFrom(artifactOffers, content))
				drawOffers();
		});
		// The timer runs only while the panel is on screen, so ticks stop when the store is
		// hidden.
		addHierarchyListener(event -> {
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing())
					expiry.start();
				else
					expiry.stop();
			}
		});
		EmporiumExact178.install(this);
		// Showing page 0 last gives the panel its first content once everything above exists.
		show(0);
	}

	/**
	 * Reads a field declared on the object's runtime class itself, not on a superclass, and
	 * returns null on any reflective failure.
	 */
	static Object field178(Object o, String s) {
		try {
			Field f = o.getClass().getDeclaredField(s);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * Crops a 30 by 32 cell from the shared frame image at column 59, with rows stepping 49.8
	 * pixels per index. For index 2, sy is (int) 286.6, so 286, and rows 286 to 318 are drawn;
	 * nothing is painted while the image is null.
	 */
	static Icon navIcon(final int index) {
		return new Icon() {
			@Override
			public int getIconWidth() {
				return 30;
			}

			@Override
			public int getIconHeight() {
				return 32;
			}

			@Override
			public void paintIcon(Component component, Graphics graphics, int x, int y) {
				if (EmporiumArt178.FRAME != null) {
					int sy = (int) (187 + index * 49.8);
					graphics.drawImage(EmporiumArt178.FRAME, x, y, x + 30, y + 32, 59, sy, 91, sy + 32, null);
				}
			}
		};
	}

	@Override
	public void doLayout() {
		EmporiumExact178.layout(this);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// The frame image is stretched to the whole panel, with a flat fill as fallback, and the
		// navigation is drawn over either one.
		if (EmporiumArt178.FRAME != null)
			graphics.drawImage(EmporiumArt178.FRAME, 0, 0, getWidth(), getHeight(), null);
		else {
			graphics.setColor(EmporiumArt178.BG);
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
		EmporiumExact178.drawNav(this, graphics);
	}

	/**
	 * Prefix checks only: "collection rename 1 x" sets collectionPending, but "emporium178
	 * collection" does not, because it starts with another word.
	 */
	void request(String s) {
		if (s.startsWith("pass"))
			passPending = true;
		if (s.startsWith("collection"))
			collectionPending = true;
		send.accept("REALM_EVENT", s);
	}

	/**
	 * The heading and the two-row paragraph get capped maximum heights, so they keep their size
	 * inside the vertical panel that callers keep adding to.
	 */
	JPanel page(String title, String body) {
		JPanel panel = EmporiumArt178.vertical();
		JLabel label = EmporiumArt178.text(title, 32);
		label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
		panel.add(label);
		JTextArea area = EmporiumArt178.paragraph(body);
		area.setRows(2);
		area.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		panel.add(area);
		panel.add(Box.createVerticalStrut(14));
		return panel;
	}

	/**
	 * setVisible(true) runs before adding, so a reused component shows even if it was hidden where
	 * it came from.
	 */
	void mount(Component component) {
		component.setVisible(true);
		content.removeAll();
		content.add(component);
		content.revalidate();
		revalidate();
		repaint();
	}

	/**
	 * buttons.get throws for an index outside 0 to 14 before any page is built. Pages with server
	 * data draw a placeholder first and then request it, so the user sees a loading state until
	 * frame() redraws.
	 */
	void show(int selected) {
		cleanup178.forEach(Runnable::run);
		cleanup178.clear();
		this.selected = selected;
		buttons.forEach(button -> button.setBackground(EmporiumArt178.BG));
		buttons.get(selected).setBackground(EmporiumArt178.PURPLE);
		switch (selected) {
		case 0 -> featured();
		case 1 -> titanium();
		case 2 -> {
			drawPass();
			request("pass");
		}
		case 3 -> {
			drawCollection();
			request("emporium178 collection");
			request("collection");
		}
		case 4 -> {
			if (artifactEditor178 == null)
				artifactEditor178 = new EmporiumArtifacts178(this);
			mount(EmporiumArt178.scroll(artifactEditor178.show("Create an artifact")));
		}
		case 5 -> mount(EmporiumArt178.scroll(EmporiumServices178.estates(this)));
		case 6 -> mount(EmporiumArt178.scroll(PortraitSelection209.install(EmporiumServices178.portraits(this), this)));
		case 7 -> mount(EmporiumArt178.scroll(EmporiumServices178.clanArtwork(this)));
		case 8 -> mount(EmporiumArt178.scroll(GiftsView203.card(EmporiumServices178.personal(this), this)));
		case 9 -> mount(EmporiumArt178.scroll(EmporiumServices178.marriage(this)));
		case 10 -> mount(EmporiumArt178.scroll(EmporiumServices178.inn(this)));
		case 11 -> mount(EmporiumArt178.scroll(EmporiumServices178.carrying(this)));
		case 12 -> mount(EmporiumArt178.scroll(EmporiumServices178.earn(this)));
		case 13 -> {
			message = "Loading purchase history\u2026";
			drawHistory();
			request("emporium178 history");
		}
		case 14 -> {
			// Offers and the chosen offer are cleared before both lists are requested, so rows
			// from the last visit cannot mix with the new reply.
			selectedOffer180 = "";
			offers.clear();
			message = "Loading active offers\u2026";
			drawOffers();
			request("emporium178 offers");
			send.accept("ART_OFFER", "list");
		}
		default -> {
		}
		}
	}

	void service(int i) {
		// Keeps the host's tab selections in step with the mounted page. i must be 0 to 5, the
		// range of servicePages.
		host.tabs130.setSelectedIndex(2);
		personal.tabs.setSelectedIndex(i);
		EmporiumArt178.style(servicePages[i]);
		mount(EmporiumArt178.scroll(servicePages[i]));
	}

	void featured() {
		mount(EmporiumExact178.featured(this));
	}

	void titanium() {
		mount(EmporiumArt178.scroll(EmporiumExact178.titanium(this)));
	}

	void drawPass() {
		mount(EmporiumScroll195.pass(this, MembershipView194.pass(this)));
	}

	/**
	 * Rebuilt from scratch on every tab click, with the chosen tab kept in collectionTab. Presets
	 * are unlocked only when owned holds an item whose id is "presets"; otherwise their buttons
	 * are disabled.
	 */
	void drawCollection() {
		JPanel body = page("Pro Collection",
				"Your premium collection. Buying new items requires visiting the Titanium Pro Shop in Crownfall.");
		JPanel tabs = EmporiumArt178.panel(new GridLayout(0, 3, 6, 6));
		for (String tab : List.of("Collection", "Familiars", "Mounts", "Appearances", "Presets")) {
			JButton button = EmporiumArt178.button(tab, () -> {
				collectionTab = tab;
				drawCollection();
			});
			if (tab.equals(collectionTab))
				button.setBackground(EmporiumArt178.PURPLE);
			tabs.add(button);
		}
		body.add(tabs);
		JPanel rows = EmporiumArt178.vertical();
		if (collectionTab.equals("Presets")) {
			boolean active = owned.stream().anyMatch(item -> item.at(0).equals("presets"));
			body.add(EmporiumArt178.paragraph(active ? "Save and apply five cosmetic presets. Stats do not change."
					: "Activate Appearance Presets to unlock five saved looks."));
			for (int slot = 1; slot <= 5; slot++) {
				int presetSlot = slot;
				JPanel row = EmporiumArt178.panel(new FlowLayout(FlowLayout.LEFT));
				JTextField field = new JTextField(
						presetNames.getOrDefault(slot, "Preset " + slot), 18);
				row.add(field);
				for (String action : List.of("Rename", "Save", "Apply")) {
					JButton button = EmporiumArt178.button(action, () -> {
						if (action.equals("Rename")) {
							String name = field.getText().strip();
							// Length is counted in chars after strip. The name is then sent as
							// unpadded URL-safe Base64 of its UTF-8 bytes, so spaces cannot split
							// the request into extra words.
							if (name.isEmpty() || name.length() > 32) {
								JOptionPane.showMessageDialog(this, "Enter 1\u201332 characters.");
								return;
							}
							request("collection rename " + presetSlot + " " + Base64.getUrlEncoder()
									.withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
						} else
							request("collection preset " + (action.equals("Save") ? "save" : "load") + " "
									+ presetSlot);
					});
					button.setEnabled(active);
					row.add(button);
				}
				body.add(row);
			}
		} else {
			for (Wire.Frame frame : products) {
				String section = frame.at(2);
				// Appearance items show under both the default Collection tab, with Supplies, and
				// the Appearances tab, with Clan.
				boolean matches = switch (collectionTab) {
				case "Familiars" -> section.equals("Familiars");
				case "Mounts" -> section.equals("Mounts");
				case "Appearances" -> section.equals("Appearance") || section.equals("Clan");
				default -> section.equals("Supplies") || section.equals("Appearance");
				};
				if (!matches)
					continue;
				String id = frame.at(0);
				JPanel row = EmporiumArt178.panel(new FlowLayout(FlowLayout.LEFT));
				// Apply and Remove need an owned id containing an underscore and a known prefix.
				// Example: "frame_gold" splits into "frame" and "gold" and sends "collection apply
				// frame gold", while Remove sends "none". The limit of 2 keeps any later
				// underscores in the second part.
				if (owned.stream().anyMatch(item -> item.at(0).equals(id)) && id.contains("_")) {
					String[] parts = id.split("_", 2);
					if (List.of("frame", "arrival", "weapons", "theme", "familiar", "estate", "banner", "celebration")
							.contains(parts[0])) {
						row.add(EmporiumArt178.button("Apply",
								() -> request("collection apply " + parts[0] + " " + parts[1])));
						row.add(EmporiumArt178.button("Remove",
								() -> request("collection apply " + parts[0] + " none")));
					}
				}
				row.add(EmporiumArt178.button("Inspect",
						() -> EmporiumPanels180.inspect(this, frame.at(1), frame.at(5))));
				// Field 6 true shows Owned; otherwise a positive count in field 7 means an
				// activation item is waiting; otherwise field 3 is shown as the price.
				row.add(EmporiumArt178.text(Boolean.parseBoolean(frame.at(6)) ? "Owned"
						: Integer.parseInt(frame.at(7)) > 0 ? "Activation item in bag"
								: frame.at(3) + " Purchased Titanium",
						16));
				rows.add(EmporiumPanels180.collectionRow(frame.at(1), frame.at(4), frame.at(5), row));
			}
			if (collectionTab.equals("Appearances")) {
				for (Wire.Frame frame : wardrobe) {
					JPanel row = EmporiumArt178.panel(new FlowLayout(FlowLayout.LEFT));
					row.add(EmporiumArt178.button("Save current art",
							() -> request("collection wardrobe " + frame.at(0) + " remember")));
					row.add(EmporiumArt178.button("Use saved art",
							() -> request("collection wardrobe " + frame.at(0) + " " + frame.at(2))));
					row.add(EmporiumArt178.button("Original",
							() -> request("collection wardrobe " + frame.at(0) + " none")));
					rows.add(EmporiumPanels180.collectionRow(frame.at(1), frame.at(2), "Artifact Wardrobe", row));
				}
				body.add(EmporiumArt178.button("Play selected celebration",
						() -> request("collection celebrate")));
				if (client != null) {
					// The box starts checked unless the property is explicitly FALSE, so a missing
					// property counts as on. client is available only after frame() has run once.
					JCheckBox box = new JCheckBox("Show arrival and estate effects",
							!Boolean.FALSE.equals(client.getClientProperty("proEffects176")));
					box.addActionListener(event -> {
						client.putClientProperty("proEffects176", box.isSelected());
						client.repaint();
					});
					body.add(box);
					body.add(EmporiumArt178.button("Character style", () -> CharacterStyle217.open(client)));
				}
			}
			// The empty-section text tells apart a catalog that has not loaded from a tab whose
			// filter matched nothing.
			if (rows.getComponentCount() == 0)
				body.add(EmporiumArt178.paragraph(products.isEmpty() ? "Loading your collection\u2026"
						: "No unlocked items in this section. Activate purchased items from inventory."));
			body.add(rows);
		}
		mount(EmporiumScroll195.collection(this, body));
	}

	void drawHistory() {
		JPanel panel = page("Purchase History",
				"Your linked account\u2019s latest 100 checkout records. No payment credentials are displayed.");
		// The overridden model makes every cell read-only. The table is rebuilt from history on
		// each call, with the status message above it.
		DefaultTableModel model = new DefaultTableModel(new String[] {"Date", "Character", "Package", "Status",
				"Provider", "Titanium"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (Wire.Frame frame : history)
			model.addRow(new Object[] {date(frame.at(0)), frame.at(1), frame.at(2), frame.at(3), frame.at(4),
					frame.at(5)});
		JTable table = new JTable(model);
		table.setRowHeight(32);
		EmporiumArt178.style(table);
		panel.add(EmporiumArt178.text(message, 17));
		panel.add(EmporiumArt178.scroll(table));
		mount(panel);
	}

	static String date(String value) {
		// Turns an epoch-millisecond string into text in one fixed zone; any parse or format
		// failure yields an empty string.
		try {
			return Instant.ofEpochMilli(Long.parseLong(value)).atZone(ZoneId.of("America/Toronto"))
					.format(DateTimeFormatter.ofPattern("MMM d, h:mm a z"));
		} catch (Exception e) {
			return "";
		}
	}

	void drawOffers() {
		ChristmasEmporium.offers(this);
	}

	// Maps a personal-services tab index to the matching emporium page.
	static boolean personalPage(EmporiumView view, int index) {
		// Tabs 0 to 5 open pages 8, 6, 7, 4, 9 and 10. It returns false for other indexes or when
		// the view holds no Emporium178 under "emporium178".
		if (index < 0 || index >= 6 || !(view.getClientProperty("emporium178") instanceof Emporium178 emporium))
			return false;
		emporium.show(new int[] {8, 6, 7, 4, 9, 10}[index]);
		return true;
	}

	static Emporium178 of(ClientPanel panel) {
		return ProClient176.field(panel, "emporiumView") instanceof EmporiumView view
				&& view.getClientProperty("emporium178") instanceof Emporium178 emporium ? emporium : null;
	}

	/**
	 * Returns true when the frame was consumed here and false when the store is hidden or the
	 * frame does not apply. Collection batches clear owned and wardrobe at BEGIN and redraw once
	 * at END, and EMP178 frames are stored whatever page is shown. Offers are deduplicated by
	 * field 0, and history is cleared only by a BEGIN for "history".
	 */
	static boolean frame(ClientPanel client, Wire.Frame frame) {
		Emporium178 emporium = of(client);
		if (emporium == null || !emporium.host.isShowing())
			return false;
		emporium.client = client;
		String op = frame.op();
		if (op.equals("MONTHLY_PASS") && (emporium.selected == 2 || emporium.passPending)) {
			emporium.passPending = false;
			emporium.passText = frame.at(0);
			emporium.passReady = Boolean.parseBoolean(frame.at(1));
			if (emporium.selected == 2)
				emporium.drawPass();
			return true;
		}
		if (op.startsWith("COLLECTION_") && (emporium.selected == 3 || emporium.collectionPending)) {
			switch (op) {
			case "COLLECTION_BEGIN" -> {
				emporium.owned.clear();
				emporium.wardrobe.clear();
			}
			case "COLLECTION_ITEM" -> emporium.owned.add(frame);
			case "COLLECTION_ART" -> emporium.wardrobe.add(frame);
			case "COLLECTION_PRESET" -> emporium.presetNames.put(Integer.parseInt(frame.at(0)), frame.at(1));
			case "COLLECTION_END" -> {
				emporium.collectionPending = false;
				if (emporium.selected == 3)
					emporium.drawCollection();
			}
			default -> {
			}
			}
			return true;
		}
		if (op.startsWith("EMP178_")) {
			switch (op) {
			case "EMP178_PRODUCT" -> emporium.products.add(frame);
			case "EMP178_CATALOG_BEGIN" -> emporium.products.clear();
			case "EMP178_CATALOG_END" -> {
				if (emporium.selected == 3)
					emporium.drawCollection();
			}
			case "EMP178_BEGIN" -> {
				if (frame.at(0).equals("history"))
					emporium.history.clear();
			}
			case "EMP178_OFFER" -> {
				emporium.offers.removeIf(existing -> existing.at(0).equals(frame.at(0)));
				emporium.offers.add(frame);
			}
			case "EMP178_HISTORY" -> emporium.history.add(frame);
			case "EMP178_END" -> {
				emporium.message = "";
				if (emporium.selected == 14)
					emporium.drawOffers();
				if (emporium.selected == 13)
					emporium.drawHistory();
			}
			case "EMP178_ERROR" -> {
				emporium.message = frame.at(1);
				if (emporium.selected == 14)
					emporium.drawOffers();
				if (emporium.selected == 13)
					emporium.drawHistory();
			}
			default -> {
			}
			}
			return true;
		}
		// Artifact offer frames are taken only on page 14; elsewhere they return false for other
		// handlers. A LIVE row is mirrored into offers as an "Artifact packages" entry, with field
		// 2 read as cents, so "1999" becomes 19.99. Rows that are not LIVE only remove an older
		// copy, and RESET drops every mirrored package.
		if (op.startsWith("ART_OFFER_") && emporium.selected == 14) {
			switch (op) {
			case "ART_OFFER_RESET" -> {
				emporium.artifactOffers.admin = Boolean.parseBoolean(frame.at(0));
				emporium.artifactOffers.offers.removeAllItems();
				emporium.artifactOffers.editor.setVisible(emporium.artifactOffers.admin);
				emporium.offers.removeIf(existing -> existing.at(1).equals("Artifact packages"));
			}
			case "ART_OFFER_ROW" -> {
				ArtifactOffersView166.Offer offer = new ArtifactOffersView166.Offer(frame.at(0), frame.at(1),
						frame.at(2), frame.at(3), Long.parseLong(frame.at(4)), Long.parseLong(frame.at(5)),
						frame.at(6));
				emporium.artifactOffers.offers.addItem(offer);
				emporium.offers.removeIf(existing -> existing.at(0).equals(frame.at(0)));
				if (frame.at(6).equals("LIVE"))
					emporium.offers.add(Wire.of("EMP178_OFFER", frame.at(0), "Artifact packages", frame.at(1),
							"Qualifying Titanium purchases: $" + new BigDecimal(frame.at(2)).movePointLeft(2)
									+ " USD. Keep your purchased Titanium and claim the configured artifact package. View package for included items and choices.",
							frame.at(5)));
				emporium.drawOffers();
			}
			case "ART_OFFER_RESULT" -> {
				emporium.artifactOffers.result.setText(frame.at(0));
				if (frame.at(0).startsWith("Package delivered:"))
					emporium.artifactOffers.requestId = UUID.randomUUID().toString().replace("-", "");
				emporium.drawOffers();
			}
			default -> {
			}
			}
			return true;
		}
		return false;
	}
}
