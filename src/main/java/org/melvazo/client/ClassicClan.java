/*
 * Shows the clan book, a fixed 1536×1024 BOOK image scaled to fit, with every child placed at book
 * coordinates kept in spots and rescaled in doLayout. open(tab) clears both pages and rebuilds
 * them from the current info, members and rank. Actions go out through send as backslash commands.
 * Replies come back through the static receive, which offers each frame to pagesUI first and then
 * fills the log, portrait and land text. refresh pushes new server state in and decides how much
 * to rebuild, and a timer re-requests lands while Sieges is showing.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.melvazo.net.Wire;

/** Clan book panel with one index tab per page. */
final class ClassicClan extends JPanel {
	/**
	 * The position in this array sets each index tab's height on the panel (186 + i × 61) and the
	 * BOOK strip its icon is cut from in IndexTab, so reordering moves both.
	 */
	static final String[] TABS = {"Overview", "Members", "Recruits", "Treasury", "Bar Log", "Wars", "Clan Estate", "Sieges"};
	static final Color INK = new Color(22, 20, 26);
	static final Color IVORY = new Color(238, 229, 214);
	static final Color EDGE = new Color(112, 94, 122);
	/**
	 * Read once when the class initialises, and any read failure becomes
	 * ExceptionInInitializerError, so nothing here works without the image.
	 */
	static final BufferedImage BOOK = loadBook();
	static BufferedImage loadBook() {
		try { return ImageIO.read(ClassicClan.class.getResource("/codex/book.png")); }
		catch (Exception ex) { throw new ExceptionInInitializerError(ex); }
	}

	final ClassicSkin skin;
	final Consumer<String> send;
	final JPanel left = paper(), right = paper();
	/**
	 * Maps each placed component to its rectangle in 1536×1024 book space; only components added
	 * through place are rescaled by doLayout.
	 */
	final Map<Component, Rectangle> spots = new LinkedHashMap<>();
	final Map<String, JButton> index = new LinkedHashMap<>();
	final JLabel heading = label("", 26), detailName = label("", 23), detailText = label("", 15);
	final Portrait portrait = new Portrait();
	final JTextArea log = text(), territory = text(), message = text();
	final ClanLedgerView ledgerView = new ClanLedgerView(log);
	final DefaultListModel<String> rosterModel = new DefaultListModel<>();
	final JList<String> roster = new JList<>(rosterModel);
	/**
	 * Kept row-for-row with rosterModel, so a list index maps straight back to its member frame.
	 */
	final List<Wire.Frame> visibleMembers = new ArrayList<>();
	final List<Wire.Frame> lands = new ArrayList<>();
	List<Wire.Frame> members = List.of();
	List<Wire.Frame> warRows = List.of();
	Wire.Frame info;
	/**
	 * who holds the selected member's id (field 0) and requested holds the last id whose details
	 * were asked for, so reselecting the same member sends nothing.
	 */
	String tab = "Overview", who = "", rank = "", self = "", lastMessage = null, requested = "";
	int page = 1, pages = 1;
	/**
	 * Set while fillRoster rebuilds the list, so the selection listener does not fire showMember
	 * for each intermediate change.
	 */
	boolean replacing;
	final JButton prev = new BookPage.Command("Previous"), next = new BookPage.Command("Next");
	/**
	 * Fires every 15 seconds but sends only while the panel is showing and on Sieges; addNotify
	 * starts it and removeNotify stops it.
	 */
	final Timer polling = new Timer(15_000, event -> { if (isShowing() && tab.equals("Sieges")) sendLands(); });
	final ClanPages pagesUI;
	final MemberSpread spread;

	/**
	 * Collects log lines between CODEX_LOG_BEGIN and CODEX_LOG_END before they are shown in one
	 * go.
	 */
	final StringBuilder ledger = new StringBuilder();
	final JLabel logPage = label("", 14);
	boolean locked;

	/**
	 * pagesUI and spread take this panel before it is complete, and open("Overview") runs last
	 * because it needs index, spread, left and right to exist.
	 */
	ClassicClan(ClassicSkin skin, Consumer<String> send) {
		this.skin = skin; this.send = send;
		pagesUI = new ClanPages(this);
		setLayout(null); setPreferredSize(new Dimension(1125, 750)); setBackground(INK);
		this.spread = new MemberSpread(this);
		place(this.spread, 82, 184, 1237, 715);
		JButton lock = new JButton("Lock"); lock.addActionListener(event -> {
			locked = !locked; lock.setText(locked ? "Unlock" : "Lock");
			// Resizability is only toggled when the owning window is a JDialog; locked also makes
			// the close button do nothing.
			if (SwingUtilities.getWindowAncestor(this) instanceof JDialog owner) owner.setResizable(!locked);
		}); place(lock, 1376, 25, 78, 38);
		JButton closeButton = new JButton("×"); closeButton.addActionListener(event -> {
			final Window owner = SwingUtilities.getWindowAncestor(this);
			if (owner != null && !locked) owner.dispose();
		}); place(closeButton, 1464, 25, 41, 38);
		place(heading, 43, 20, 440, 56); place(left, 99, 193, 643, 685); place(right, 808, 203, 496, 676);
		// Tab i sits at book y = 186 + i × 61, so Sieges (i = 7) starts at 613.
		for (int i = 0; i < TABS.length; i++) {
			String name = TABS[i]; JButton button = new IndexTab(name);
			button.addActionListener(event -> open(name)); index.put(name, button);
			place(button, 1367, 186 + i * 61, 152, 49);
		}
		roster.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); roster.setFixedCellHeight(38);
		roster.addListSelectionListener(event -> { if (!replacing && !event.getValueIsAdjusting()) showMember(); });
		// getLog ignores page 0, so Previous on page 1 sends nothing; receive also disables the
		// buttons at either end.
		prev.addActionListener(event -> getLog(page - 1)); next.addActionListener(event -> getLog(page + 1));
		open("Overview");
	}

	/** Index tab drawn from the book image with a tinted label plate. */
	final class IndexTab extends JButton {
		IndexTab(String text) { super(text); setContentAreaFilled(false); setBorderPainted(false); setFocusPainted(false); }
		/**
		 * The plate fills 25–94% of the width and 20–82% of the height over a background cut from
		 * BOOK rows 248–307 for the open tab, or 184–243 otherwise.
		 */
		@Override protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			int w = getWidth(), h = getHeight();
			boolean open = getText().equals(tab);
			int y = open ? 248 : 184;
			g.drawImage(BOOK, 0, 0, w, h, 1356, y, 1530, y + 59, null);
			g.setPaint(new GradientPaint(0, 0, open ? new Color(89, 39, 113) : new Color(41, 34, 45),
					0, h, open ? new Color(54, 20, 69) : new Color(16, 13, 20)));
			g.fillRect(w * 25 / 100, h * 20 / 100, w * 69 / 100, h * 62 / 100);
			// slot is the tab's row in BOOK: Treasury (index 3) gives 184 + 1 + 183 = 368, so its
			// icon comes from rows 376–415.
			int source = Arrays.asList(TABS).indexOf(getText());
			int slot = 184 + 1 + source * 61;
			if (source == 0) {
				// Crown shield is painted, not picked from a separate face image.
				g.setColor(open ? new Color(67, 34, 84) : new Color(36, 29, 42));
				g.fillRect(5, h / 5, w / 4 - 5, h * 3 / 5);
				ClanEmblem.draw(g, "Crown", 5, h / 7, w / 4 - 4, h * 5 / 7);
			} else g.drawImage(BOOK, 6, h / 5, w / 4, h * 4 / 5, 1371, slot + 8, 1415, slot + 47, null);
			g.setColor(IVORY);
			// Font size is a ninth of the width, never under 11, so a 152-pixel tab uses 16.
			g.setFont(new Font("Serif", Font.BOLD, Math.max(11, w / 9)));
			FontMetrics fm = g.getFontMetrics();
			// Centres the text in the 70% of the width to the right of the icon, and vertically by
			// ascent minus descent.
			g.drawString(getText(), (w / 4) + (w * 70 / 100 - fm.stringWidth(getText())) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
			if (hasFocus()) { g.setColor(EDGE); g.drawRect(1, 1, w - 3, h - 3); }
			g.dispose();
		}
	}

	@Override public void addNotify() { super.addNotify(); polling.start(); BookGeometry233.attach(this); }
	@Override public void removeNotify() { polling.stop(); super.removeNotify(); }
	static JPanel paper() { return new BookPage(); }
	static JLabel label(String text, int size) { JLabel item = new JLabel(text); item.setForeground(IVORY); item.setFont(new Font("Serif", Font.BOLD, size)); return item; }
	static JTextArea text() { JTextArea area = new JTextArea(); area.setEditable(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setFont(new Font("Serif", Font.PLAIN, 16)); return area; }
	static JPanel stack() { JPanel panel = new JPanel(); panel.setOpaque(false); panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS)); return panel; }

	static JButton act(JPanel panel, String text, Runnable action) {
		JButton button = new BookPage.Command(text); button.setAlignmentX(LEFT_ALIGNMENT);
		button.addActionListener(event -> action.run()); panel.add(button); return button;
	}
	/**
	 * Blank arguments send nothing; otherwise the stripped argument is quoted by
	 * ClientPanel.quotedArgument after the backslash command.
	 */
	void command(String command, String argument) {
		if (!argument.isBlank()) send.accept("\\" + command + " " + ClientPanel.quotedArgument(argument.strip()));
	}
	void place(JComponent component, int x, int y, int width, int height) {
		spots.put(component, new Rectangle(x, y, width, height)); add(component);
	}

	/**
	 * With a 768×768 panel, scale is min(0.5, 0.75) = 0.5, offX 0 and offY 128, so a spot at (99,
	 * 193) lands at (49, 224).
	 */
	@Override public void doLayout() {
		double s = scale(); int x = offX(), y = offY();
		spots.forEach((item, r) -> item.setBounds(x + (int) (r.x * s), y + (int) (r.y * s), (int) (r.width * s), (int) (r.height * s)));
	}
	double scale() { return Math.min(getWidth() / 1536.0, getHeight() / 1024.0); }
	int offX() { return (int) ((getWidth() - 1536.0 * scale()) / 2); }
	int offY() { return (int) ((getHeight() - 1024.0 * scale()) / 2); }

	/**
	 * Uses the same offset and scale as doLayout so the drawn book lines up with the placed
	 * components.
	 */
	@Override protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create();
		g.translate(offX(), offY()); g.scale(scale(), scale());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.drawImage(BOOK, 0, 0, 1536, 1024, null); g.setColor(INK);
		for (Rectangle r : new Rectangle[] {new Rectangle(32, 20, 405, 52), new Rectangle(90, 186, 657, 714),
				new Rectangle(801, 191, 508, 705), new Rectangle(1360, 180, 162, 488),
				new Rectangle(1370, 20, 142, 49)}) {
			// On member pages only the heading and index backgrounds are filled.
			if (!memberPage() || r.y < 90 || r.x > 1350)
				g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
		}
		g.dispose();
	}

	boolean memberPage() {
		return tab.equals("Members") || tab.equals("Recruits");
	}
	/**
	 * Content is built from current fields, so changes to info, members or rank only appear after
	 * another open; it always ends with finish, revalidate and repaint.
	 */
	void open(final String tab) {
		this.tab = tab; spread.setVisible(memberPage()); left.setVisible(!memberPage()); right.setVisible(!memberPage()); left.removeAll(); right.removeAll();
		left.add(tab.equals("Overview") ? BookPage.header(tab) : BookPage.chapter(tab), BorderLayout.NORTH);
		index.forEach((name, button) -> { button.setBackground(name.equals(tab) ? new Color(86, 49, 101) : INK); button.setForeground(IVORY); });
		switch (tab) {
			// fillRoster must run first so showMember reads the rebuilt selection.
			case "Members", "Recruits" -> { fillRoster(); showMember(); spread.sync(false); }
			case "Overview" -> {
				JPanel clanIntro = new JPanel(new BorderLayout(0, 9));
				clanIntro.setOpaque(false);
				JPanel heading = new JPanel(new BorderLayout(0, 8));
				heading.setOpaque(false);
				heading.add(BookPage.banner(info == null ? "Clan" : info.at(1),
						members.size() + " on the roster"), BorderLayout.NORTH);
				heading.add(BookPage.header("Clan notice"), BorderLayout.SOUTH);
				clanIntro.add(heading, BorderLayout.NORTH);
				clanIntro.add(new JScrollPane(message)); left.add(clanIntro);
				// Only a Leader may edit the notice, and only a Leader gets the button that sends
				// it.
				message.setEditable(allowed("Leader")); JPanel actions = stack();
				if (allowed("Leader")) act(actions, "Set clan message", () -> command("clan_set_motd", message.getText()));
				JPanel navigation = new JPanel(new GridLayout(1, 2, 6, 0));
				navigation.setOpaque(false);
				act(navigation, "Members", () -> open("Members"));
				act(navigation, "Clan Estate", () -> open("Clan Estate"));
				actions.add(navigation);
				left.add(actions, BorderLayout.SOUTH); pagesUI.overview();
			}
			// Ranks outside Leader, Deputy and Advisor get a notice and no request; permitted
			// ranks always start at page 1.
			case "Bar Log" -> { left.add(new JScrollPane(ledgerView));
				right.add(BookPage.header("Clan bar and estate vault"), BorderLayout.NORTH); JPanel legend = stack();
				if (allowed("Leader", "Deputy", "Advisor")) { legend.add(logPage); legend.add(prev); legend.add(next);
					act(legend, "Refresh history", () -> getLog(page)); getLog(1); }
				else log.setText("Only the clan leader, deputy and advisor can read this history.");
				right.add(legend);
			}
			case "Treasury" -> { JPanel controls = stack();
				// info fields 4 and 5 hold gold and titanium, and field 10 holds the storage text.
				if (info != null) controls.add(label("Gold " + info.at(4) + "   ·   Titanium " + info.at(5), 16));
				amount(controls, "Gold", "cb_deposit", "cb_draw"); amount(controls, "Titanium", "cb_titanium_deposit", "cb_titanium_draw");
				left.add(controls); JPanel storage = stack(); right.add(BookPage.header("Clan storage"), BorderLayout.NORTH);
				if (info != null) storage.add(new JScrollPane(read(info.at(10))));
				// These storage commands take no argument, so they skip command() and are sent
				// bare.
				if (allowed("Leader")) for (String[] item : new String[][] {{"Extend storage (30 Titanium)", "cb_inncheck"}, {"Upgrade storage", "cb_innup"}, {"Cancel renewal", "cb_inncancel"}})
					act(storage, item[0], () -> send.accept("\\" + item[1]));
				right.add(storage); }
			case "Wars" -> pagesUI.diplomacy();
				case "Clan Estate" -> pagesUI.estate();
			// The lands request goes out at once instead of waiting up to 15 seconds for the
			// timer.
			case "Sieges" -> { left.add(new JScrollPane(territory)); JPanel refresh = stack();
				act(refresh, "Refresh territories", this::sendLands); left.add(refresh, BorderLayout.SOUTH);
				right.add(BookPage.header("Siege actions"), BorderLayout.NORTH); pagesUI.sieges(); sendLands(); }
			default -> { }
		}
		BookPage.finish(left); BookPage.finish(right); revalidate(); repaint();
	}
	static JTextArea read(String content) { JTextArea area = text(); area.setText(content); return area; }
	/**
	 * Both buttons read the shared field when clicked, so an empty field sends nothing.
	 */
	void amount(JPanel panel, String title, String deposit, String draw) {
		panel.add(label(title + " amount", 16)); JTextField field = new JTextField(); panel.add(field);
		act(panel, "Deposit " + title, () -> command(deposit, field.getText()));
		act(panel, "Withdraw " + title, () -> command(draw, field.getText()));
	}
	/**
	 * Exact match against rank; with no info rank is empty and no rank matches.
	 */
	boolean allowed(String... ranks) { return Arrays.asList(ranks).contains(rank); }
	/**
	 * The paging buttons stay disabled until CODEX_LOG_END or a storage-log SCROLL_TEXT sets them
	 * from page and pages.
	 */
	void getLog(int wanted) {
		if (wanted < 1 || !allowed("Leader", "Deputy", "Advisor")) return;
		log.setText("Loading clan history…"); prev.setEnabled(false); next.setEnabled(false);
		send.accept("\\clan_codex_log " + wanted);
	}
	void sendLands() { send.accept("\\clan_codex_lands"); }

	/**
	 * Recruits shows only rows ranked Recruit and Members shows all others. The previous selection
	 * is kept by id or falls back to row 0; with who = "b" and rows a (Recruit), b, c on Members,
	 * visible is [b, c] and row 0 is selected.
	 */
	void fillRoster() {
		String wanted = who; replacing = true; visibleMembers.clear(); rosterModel.clear();
		int select = 0;
		for (Wire.Frame row : members) {
			if (tab.equals("Recruits") != row.at(2).equals("Recruit")) continue;
			if (row.at(0).equals(wanted)) select = visibleMembers.size();
			visibleMembers.add(row);
			rosterModel.addElement(row.at(1) + "    ·    " + row.at(2) + "    ·    " +
					(Boolean.parseBoolean(row.at(3)) ? "Online" : "Offline"));
		}
		if (!visibleMembers.isEmpty()) roster.setSelectedIndex(select);
		replacing = false;
	}
	/**
	 * Rebuilds the right page for the current selection and requests details only when the member
	 * changed, clearing loadedMember so the limit controls wait for the portrait reply.
	 */
	void showMember() {
		right.removeAll(); int row = roster.getSelectedIndex();
		if (row < 0 || row >= visibleMembers.size()) { who = ""; requested = ""; portrait.image = null; right.add(label("No member selected", 18)); spread.selected(new JPanel()); }
		else { Wire.Frame selected = visibleMembers.get(row); who = selected.at(0); detailName.setText(selected.at(1));
			JPanel text = stack(); text.add(detailName);
			text.add(label(selected.at(2) + (Boolean.parseBoolean(selected.at(3)) ? "  ·  Online" : "  ·  Offline"), 15));
			text.add(detailText); right.add(text, BorderLayout.NORTH); right.add(portrait);
			if (!who.equals(requested)) { requested = who; pagesUI.loadedMember = ""; detailText.setText(" ");
				portrait.image = null; command("clan_codex_member", who); }
			JPanel actions = new JPanel(new GridLayout(0, 2, 3, 3)); actions.setOpaque(false);
			// A member can be managed if not oneself and not the Leader; a Deputy can be managed
			// only when the viewer is Leader.
			String role = selected.at(2); boolean self = who.equals(this.self); boolean manageable =
					!self && !role.equals("Leader") && (allowed("Leader") || !role.equals("Deputy"));
			if (manageable && allowed("Leader", "Deputy")) { if (role.equals("Recruit")) memberAction(actions, new String[] {"Make full member", "clan_set_ordinary"});
				else { if (!role.equals("Advisor")) memberAction(actions, new String[] {"Make Advisor", "clan_set_chief"});
					if (!role.equals("Private")) memberAction(actions, role.equals("Deputy") ? new String[] {"Demote deputy", "clan_demote"} : new String[] {"Make Private", "clan_set_ordinary"});
					memberAction(actions, new String[] {"Make Recruit", "clan_dismiss"});
					if (allowed("Leader")) { if (!role.equals("Deputy")) memberAction(actions, new String[] {"Make Deputy", "clan_promote"});
						memberAction(actions, new String[] {"Transfer crown", "clan_set_leader"});
						pagesUI.limits(actions);
						pagesUI.storageLimit(actions); } }
				memberAction(actions, new String[] {"Kick", "clan_kick"}); }
			if (manageable && allowed("Leader", "Deputy", "Advisor")) memberAction(actions, new String[] {"Silence (5 min)", "clan_ban"});
			// Leaving sends clan_kick on oneself; a Leader never gets this button.
			if (self && !allowed("Leader")) memberAction(actions, new String[] {"Leave clan", "clan_kick"});
			right.add(actions, BorderLayout.SOUTH); spread.selected(actions); }
		right.revalidate(); right.repaint(); }
	/**
	 * Asks for confirmation and sends with who as it stands at click time.
	 */
	void memberAction(JPanel panel, String[] item) {
		act(panel, item[0], () -> { if (JOptionPane.showConfirmDialog(this,
				item[0] + " · " + who + "?", item[0], JOptionPane.OK_CANCEL_OPTION)
				== JOptionPane.OK_OPTION) command(item[1], who); }); }

	/** Draws the member portrait scaled to fit the frame. */
	static class Portrait extends JComponent {
		BufferedImage image;
		/**
		 * The frame is inset 28 wide and 32 high and the aspect ratio is kept: a 300×400 frame
		 * with a 600×600 image scales by 0.5 to 300×300, centred.
		 */
		@Override protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			int frameW = getWidth() - 28, frameH = getHeight() - 32;
			g.setColor(INK); g.fillRect(0, 0, getWidth(), getHeight());
			if (image != null && frameW > 0 && frameH > 0) {
				double scale = Math.min((double) frameW / image.getWidth(), (double) frameH / image.getHeight());
				int width = (int) (image.getWidth() * scale), height = (int) (image.getHeight() * scale);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
			}
			g.dispose();
		}
	}

	/**
	 * byContent and access compare against the old state before it is overwritten. A rank change
	 * reopens the tab. New members on a roster page only refresh the roster. New info reopens
	 * Treasury only when keyboard focus is outside this panel, so typing in an amount field is not
	 * wiped; no focus owner counts as outside.
	 */
	void refresh(Wire.Frame newInfo, List<Wire.Frame> newMembers, String newSelf) {
		boolean byContent = !Objects.equals(info, newInfo), access = !members.equals(newMembers);
		self = newSelf; info = newInfo; members = List.copyOf(newMembers);
		String newRank = newInfo == null ? "" : newInfo.at(2);
		boolean roleChanged = !rank.equals(newRank); rank = newRank;
		heading.setText(newInfo == null ? "Clan" : "Clan — " + newInfo.at(1));
		// The notice is overwritten only when the server text changes, so a Leader's unsaved edit
		// survives unrelated refreshes.
		if (newInfo != null && !Objects.equals(lastMessage, newInfo.at(3))) {
			lastMessage = newInfo.at(3); message.setText(lastMessage); }
		if (roleChanged) open(tab);
		else if (access && (tab.equals("Members") || tab.equals("Recruits"))) {
			fillRoster(); showMember(); spread.sync(false); }
		else if (byContent && tab.equals("Treasury") && !isAncestorOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null ? new JPanel() : KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())) open(tab); ClanHeraldry.update(this);
	}
	/**
	 * Identical war lists are ignored; a new list is copied and redrawn only when Wars is open.
	 */
	void wars(List<Wire.Frame> frames) { if (warRows.equals(frames)) return; warRows = List.copyOf(frames); if (tab.equals("Wars")) pagesUI.listWars(); }

	/**
	 * Returns true when the frame was consumed; a null panel consumes nothing, and pagesUI gets
	 * the first chance at every frame.
	 */
	static boolean receive(ClassicClan panel, Wire.Frame f) {
		if (panel == null) return false; if (panel.pagesUI.receive(f)) return true;
		switch (f.op()) {
			// Starts a fresh page: clears ledger and records page and pages from fields 0 and 1.
			case "CODEX_LOG_BEGIN" -> { panel.ledger.setLength(0); panel.page = Integer.parseInt(f.at(0)); panel.pages = Integer.parseInt(f.at(1)); return true; }
			case "CODEX_LOG_LINE" -> { panel.ledger.append(LogText.line(f.at(0))); return true; }
			case "CODEX_LOG_BREAK" -> { panel.ledger.append("\n"); return true; }
			// An empty ledger shows a placeholder; the caret goes to the top and the paging
			// buttons follow page against pages.
			case "CODEX_LOG_END" -> { panel.log.setText(panel.ledger.isEmpty() ? "No transactions recorded." : panel.ledger.toString().strip());
				panel.log.setCaretPosition(0); panel.logPage.setText("Page " + panel.page + " of " + panel.pages + "   ·   Eastern time");
				panel.prev.setEnabled(panel.page > 1); panel.next.setEnabled(panel.page < panel.pages); return true; }
			// spread always gets the frame, but the detail page is updated only when field 0
			// matches who, so a late reply for an earlier selection is skipped. If field 1 gives
			// no image, portrait-<field 2>.png is tried. Storage comes from field 8 only when
			// present.
			case "CLAN_CODEX_PORTRAIT" -> { panel.spread.got(f); if (panel.who.equals(f.at(0))) { panel.portrait.image = panel.skin.image(f.at(1)); if (panel.portrait.image == null) panel.portrait.image = panel.skin.image("portrait-" + f.at(2) + ".png"); panel.pagesUI.loadedMember = panel.who; if (panel.pagesUI.limitButton != null) panel.pagesUI.limitButton.setEnabled(true); panel.pagesUI.storage = f.fields().size() > 8 ? f.at(8) : ""; panel.pagesUI.gold = f.at(4); panel.pagesUI.titanium = f.at(5); panel.detailText.setText(f.at(2) + "   ·   Level " + f.at(3)); panel.portrait.repaint(); } return true; }
			// Consumed only on Bar Log with at least 5 fields and field 4 equal to
			// clan_storage_log; otherwise false lets other handlers take it.
			case "SCROLL_TEXT" -> { if (!panel.tab.equals("Bar Log") || f.fields().size() < 5 || !f.at(4).equals("clan_storage_log")) return false; StringBuilder text = new StringBuilder();
				for (String line : f.at(1).split("\\R")) text.append(LogText.line(line));
				panel.log.setText(text.toString().strip()); panel.log.setCaretPosition(0); panel.page = Integer.parseInt(f.at(2));
				panel.pages = Integer.parseInt(f.at(3)); panel.prev.setEnabled(panel.page > 1); panel.next.setEnabled(panel.page < panel.pages); return true; }
			// Lands are gathered between BEGIN and END, and END formats the whole list.
			case "CODEX_LANDS_BEGIN" -> { panel.lands.clear(); return true; }
			case "CODEX_LAND" -> { panel.lands.add(f); return true; }
			case "CODEX_LANDS_END" -> { StringBuilder out = new StringBuilder();
				for (Wire.Frame land : panel.lands) { out.append(land.at(0)).append(" — ").append(land.at(1)).append("\nOwner: ")
					.append(land.at(2)).append("    Attacker: ").append(land.at(3)).append("\nFlag square: ").append(land.at(4)).append("\n");
					// Times are printed only when the attacker is not "—"; fields 5 and 6 are
					// epoch milliseconds shown in Instant's ISO-8601 UTC form.
					if (!land.at(3).equals("—")) out.append("Start: ").append(Instant.ofEpochMilli(Long.parseLong(land.at(5)))).append("\nEnd: ").append(Instant.ofEpochMilli(Long.parseLong(land.at(6)))).append("\n");
					out.append("\n"); }
				panel.territory.setText(out.length() == 0 ? "Your clan has no owned or contested lands." : out.toString());
				panel.territory.setCaretPosition(0); return true; }
			default -> { return false; }
		}
	}

}
