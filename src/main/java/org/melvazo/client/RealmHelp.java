/*
 * Builds a searchable, two-pane player handbook panel: articles are read once from bundled
 * tab-separated resources, then shown through a category tree or a live result list beside an HTML
 * article view. All views are driven from shared state (selected topic, favorites, recent list,
 * back history, expanded tree paths, text size and sidebar width). Navigation actions such as tree
 * clicks, result picks, links, Back and Home go through show or home. Those methods update that
 * state, persist it, rebuild the tree and re-render. Preferences are read after the articles are
 * loaded, so that stored ids that no longer exist are dropped.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class RealmHelp extends JPanel {
    /**
     * One handbook article; toString returns the title, so tree nodes and pathKey segments show
     * and key on titles rather than ids.
     */
    record Topic(String id, String category, String title, String body, String art) {
        @Override public String toString() { return title; }
    }

    /**
     * Navigation placement for one article id, used for tree grouping, search text, breadcrumbs
     * and the related-articles match.
     */
    record Section(String category, String subcategory, String tags) {}

    final List<Topic> topics = new ArrayList<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final Map<String, Topic> byId = new LinkedHashMap<>();
    final LinkedHashSet<String> favorites = new LinkedHashSet<>();
    /**
     * Most recent first, capped at 10 by show and readPreferences.
     */
    final ArrayDeque<String> recent = new ArrayDeque<>();
    /**
     * Back stack of topic ids, where an empty string marks the home page; remember caps it at 50.
     */
    final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Tree path keys as built by pathKey, restored on every rebuildTree.
     */
    final Set<String> expanded = new HashSet<>();
    final JTextField search = new JTextField();
    final JTree tree = new JTree();
    final DefaultListModel<Topic> results = new DefaultListModel<>();
    final JList<Topic> resultList = new JList<>(results);
    final JEditorPane article = new JEditorPane();
    final JLabel title = new JLabel(), meta = new JLabel(), count = new JLabel(), artwork = new JLabel();
    final JButton bookmark = new JButton("Favorite"), back = new JButton("Back"), sidebar = new JButton("Hide categories");
    final JPanel nav = new JPanel(new BorderLayout(6, 8));
    final JPanel navigationCards = new JPanel(new CardLayout());
    JSplitPane split;
    final ClassicSkin skin; final HandbookPreferences prefs = new HandbookPreferences();
    final Timer searchTimer;
    /**
     * rebuilding mutes the tree listeners while the model is replaced; savedArticle and
     * savedCollapsed hold startup values from readPreferences until the constructor applies them.
     */
    Topic selected; int textSize = 18, savedWidth = 300; boolean rebuilding, restoring; String savedArticle = ""; boolean savedCollapsed;

    public RealmHelp() { this(null); }

    public RealmHelp(ClassicSkin skin) {
        super(new BorderLayout(14, 12)); this.skin = skin;
        setBorder(BorderFactory.createEmptyBorder(16, 16, 14, 16));
        setPreferredSize(new Dimension(1120, 740)); setMinimumSize(new Dimension(560, 400));
        // load must run before readPreferences, which keeps only favorite and recent ids that
        // exist in byId.
        load(); readPreferences();
        JPanel header = new JPanel(new BorderLayout(8, 10));
        JLabel intro = new JLabel("Player Handbook"); intro.setFont(new Font(Font.SERIF, Font.BOLD, 28)); header.add(intro, BorderLayout.NORTH);
        search.setName("helpSearch177"); search.getAccessibleContext().setAccessibleName("Search articles, keywords, items and locations");
        search.putClientProperty("JTextField.placeholderText", "Search articles, keywords, items, locations...");
        JPanel searchRow = new JPanel(new BorderLayout(8, 0)); searchRow.add(new JLabel("Search articles, keywords, items and locations"), BorderLayout.NORTH); searchRow.add(search); JButton clear = new JButton("Clear"); clear.addActionListener(e -> search.setText("")); searchRow.add(clear, BorderLayout.EAST); header.add(searchRow);
        add(header, BorderLayout.NORTH);
        JPanel navTop = new JPanel(new BorderLayout()); navTop.add(new JLabel("CATEGORIES")); JButton home = new JButton("Help Home"); home.addActionListener(e -> { search.setText(""); home(true); }); navTop.add(home, BorderLayout.SOUTH); nav.add(navTop, BorderLayout.NORTH);
        tree.setRootVisible(false); tree.setShowsRootHandles(true); tree.setRowHeight(30);
        tree.setCellRenderer(new DefaultTreeCellRenderer() { @Override public Component getTreeCellRendererComponent(JTree t, Object v, boolean s, boolean ex, boolean leaf, int row, boolean hasFocus) { super.getTreeCellRendererComponent(t, v, s, ex, leaf, row, hasFocus); setLeafIcon(null); setClosedIcon(null); setOpenIcon(null); setTextNonSelectionColor(TitanTheme.TEXT); setTextSelectionColor(Color.WHITE); setBackgroundNonSelectionColor(TitanTheme.BACK); setBackgroundSelectionColor(TitanTheme.SELECT); return this; } });
        // A topic leaf opens the article with history; clicking a group or category row toggles
        // its expansion instead, then unselects the row (keeping it as the keyboard's place) so the
        // next click on it toggles again.
        tree.addTreeSelectionListener(e -> { if (rebuilding) return; if (((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject() instanceof Topic t) show(t, true); else { TreePath path = e.getPath(); if (tree.isExpanded(path)) tree.collapsePath(path); else tree.expandPath(path);
            SwingUtilities.invokeLater(() -> { if (!path.equals(tree.getSelectionPath())) return; rebuilding = true; tree.clearSelection(); rebuilding = false; tree.setAnchorSelectionPath(path); tree.setLeadSelectionPath(path); }); } });
        // Expansion changes are recorded and saved only for user actions, not for the expandPath
        // calls that rebuildTree makes.
        tree.addTreeExpansionListener(new TreeExpansionListener() { public void treeExpanded(TreeExpansionEvent e) { if (!rebuilding) { expanded.add(pathKey(e.getPath())); savePreferences(); } } public void treeCollapsed(TreeExpansionEvent e) { if (!rebuilding) { String key = pathKey(e.getPath()); expanded.removeIf(k -> k.equals(key) || k.startsWith(key + " / ")); savePreferences(); } } });
        // A new three-line label is built per cell: highlighted title, breadcrumb, and a
        // highlighted snippet; the fixed 70px height fits those three lines.
        resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); resultList.setFixedCellHeight(70); resultList.setCellRenderer((list, value, index, selected, focus) -> { Section section = sections.get(value.id()); JLabel cell = new JLabel("<html><b>" + highlight(value.title()) + "</b><br><small>" + escape(section.category() + " / " + section.subcategory()) + "</small><br>" + highlight(snippet(value)) + "</html>"); cell.setOpaque(true); cell.setForeground(TitanTheme.TEXT); cell.setBackground(selected ? TitanTheme.SELECT : TitanTheme.BACK); cell.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8)); return cell; });
        resultList.addListSelectionListener(e -> { if (!e.getValueIsAdjusting() && resultList.getSelectedValue() != null) show(resultList.getSelectedValue(), true); });
        navigationCards.add(scroll(tree), "tree"); navigationCards.add(scroll(resultList), "search"); nav.add(navigationCards); nav.add(count, BorderLayout.SOUTH); nav.setMinimumSize(new Dimension(180, 100));
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10)); JPanel contentHeader = new JPanel(new BorderLayout(6, 6)); contentHeader.add(meta, BorderLayout.NORTH); contentHeader.add(title); contentHeader.add(artwork, BorderLayout.EAST); contentPanel.add(contentHeader, BorderLayout.NORTH);
        // Links use the custom schemes from link and render: "topic:" (6 characters) opens an
        // article, and "category:" (9 characters) clears the search and expands that category in
        // the tree.
        article.setContentType("text/html"); article.setEditable(false); article.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true); article.addHyperlinkListener(e -> { if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) { String target = e.getDescription(); if (target.startsWith("topic:")) { Topic next = byId.get(target.substring(6)); if (next != null) show(next, true); } else if (target.startsWith("category:")) { search.setText(""); expandCategory(target.substring(9)); } } });
        contentPanel.add(scroll(article));
        // Back pops without recording, so repeated presses walk further back. The favorite toggle
        // relies on remove returning false when the id was absent. Hiding the sidebar first stores
        // its width and sets the divider size to 0.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2)); back.addActionListener(e -> { if (!history.isEmpty()) { String id = history.pop(); if (id.isEmpty()) home(false); else show(byId.get(id), false); } }); buttons.add(back); JButton smaller = new JButton("A\u2212"), larger = new JButton("A+"); smaller.addActionListener(e -> resizeText(-1)); larger.addActionListener(e -> resizeText(1)); buttons.add(smaller); buttons.add(larger); bookmark.addActionListener(e -> { if (selected == null) return; if (!favorites.remove(selected.id())) favorites.add(selected.id()); savePreferences(); rebuildTree(); render(); }); buttons.add(bookmark); sidebar.addActionListener(e -> { boolean hide = nav.isVisible(); if (hide) savedWidth = splitLocation(); nav.setVisible(!hide); split.setDividerSize(hide ? 0 : 8); if (!hide) split.setDividerLocation(savedWidth); sidebar.setText(hide ? "Show categories" : "Hide categories"); savePreferences(); }); buttons.add(sidebar); contentPanel.add(buttons, BorderLayout.SOUTH);
        // The divider listener saves the width only while the sidebar is visible and the location
        // is positive, so collapsing it does not overwrite the stored width.
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, nav, contentPanel); split.setResizeWeight(0); split.setDividerSize(8); split.setBorder(null); split.setDividerLocation(savedWidth); contentPanel.setMinimumSize(new Dimension(240, 180)); add(split); split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> { if (nav.isVisible() && split.getDividerLocation() > 0) { savedWidth = split.getDividerLocation(); savePreferences(); } });
        // Debounces typing: each edit restarts a non-repeating 120ms timer, so filter runs once
        // after the user pauses.
        searchTimer = new Timer(120, e -> filter()); searchTimer.setRepeats(false); search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { searchTimer.restart(); } public void removeUpdate(DocumentEvent e) { searchTimer.restart(); } public void changedUpdate(DocumentEvent e) { searchTimer.restart(); } });
        // Ctrl+F anywhere inside the panel reopens a hidden sidebar before focusing and selecting
        // the search text.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "find"); getActionMap().put("find", new AbstractAction() { public void actionPerformed(ActionEvent e) { if (!nav.isVisible()) sidebar.doClick(); search.requestFocusInWindow(); search.selectAll(); } });
        // style resets every font to 15pt, so the title fonts are set again afterwards. Reapplying
        // the collapsed sidebar is deferred to a later event so the toggle runs after construction
        // is complete.
        rebuildTree(); style(this); intro.setFont(new Font(Font.SERIF, Font.BOLD, 28)); title.setFont(new Font(Font.SERIF, Font.BOLD, 25)); meta.setForeground(new Color(199, 161, 229)); search.setPreferredSize(new Dimension(300, 40)); if (byId.containsKey(savedArticle)) show(byId.get(savedArticle), false); else home(false); if (savedCollapsed) SwingUtilities.invokeLater(() -> { if (nav.isVisible()) sidebar.doClick(); });
    }

    /**
     * Never reports less than 180, the sidebar's minimum width, so the width restored later is
     * always usable.
     */
    int splitLocation() {
        return Math.max(180, split.getDividerLocation());
    }

    /**
     * Each article line must hold exactly five Base64 fields, decoded as UTF-8 into id, category,
     * title, body and art. The split limit of -1 keeps trailing empty fields, such as a blank art
     * name.
     */
    void load() {
        try (InputStream in = RealmHelp.class.getResourceAsStream("help176.tsv"); InputStream map = RealmHelp.class.getResourceAsStream("help-navigation194.tsv")) {
            // A missing main resource, a wrong field count, bad Base64 (IllegalArgumentException)
            // or a duplicate id all fall into the catch, which replaces every article with one
            // placeholder.
            if (in == null) throw new IOException("Missing handbook");
            String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R");
            for (String line : lines) {
                if (line.isBlank()) continue; String[] fields = line.split("\t", -1); if (fields.length != 5) throw new IOException("Invalid article");
                for (int i = 0; i < fields.length; i++) fields[i] = new String(Base64.getDecoder().decode(fields[i]), StandardCharsets.UTF_8);
                Topic topic = new Topic(fields[0], fields[1], fields[2], fields[3], fields[4]);
                if (byId.put(topic.id(), topic) != null) throw new IOException("Duplicate article");
                topics.add(topic);
            }
            // The navigation resource is optional and unencoded; only four-field lines are used,
            // mapping id to category, subcategory and tags.
            if (map != null) { for (String line : new String(map.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) { String[] f = line.split("\t", -1); if (f.length == 4) sections.put(f[0], new Section(f[1], f[2], f[3])); } }
            // Every article then has a section, which later code relies on when it calls
            // sections.get without a null check. Unmapped articles go under "Getting Started",
            // with their own category used as both subcategory and tags.
            for (Topic topic : topics) sections.putIfAbsent(topic.id(), new Section("Getting Started", topic.category(), topic.category()));
        } catch (IOException | IllegalArgumentException ex) {
            topics.clear(); byId.clear(); Topic error = new Topic("unavailable", "Support", "Handbook unavailable", "Check for a client update and try again.", ""); topics.add(error); byId.put(error.id(), error); sections.put(error.id(), new Section("Settings & Support", "Support", ""));
        }
    }

    void readPreferences() {
        // Stored values are clamped, so a saved font of 40 becomes 28 and a width of 100 becomes
        // 180; missing or non-numeric values use the defaults.
        savedArticle = prefs.get("last", ""); savedCollapsed = prefs.getBoolean("collapsed", false); textSize = Math.max(16, Math.min(28, prefs.getInt("font", 18))); savedWidth = Math.max(180, Math.min(600, prefs.getInt("width", 300)));
        for (String id : prefs.get("favorites", "").split(",")) if (byId.containsKey(id)) favorites.add(id);
        // Duplicates and unknown ids are skipped, and at most 10 entries are kept, matching the
        // cap in show.
        for (String id : prefs.get("recent", "").split(",")) if (byId.containsKey(id) && !recent.contains(id) && recent.size() < 10) recent.add(id);
        expanded.addAll(Arrays.asList(prefs.get("expanded", "").split("\\n")));
    }

    /**
     * Returns early while restoring is set. Every value is rewritten each time, and putBoolean is
     * called last, so the file write sees all the others.
     */
    void savePreferences() {
        if (restoring) return;
        try { prefs.putInt("font", textSize); prefs.putInt("width", savedWidth); prefs.put("favorites", String.join(",", favorites)); prefs.put("recent", String.join(",", recent)); prefs.put("expanded", String.join("\n", expanded)); prefs.put("last", selected == null ? "" : selected.id()); prefs.putBoolean("collapsed", !nav.isVisible()); }
        catch (IllegalArgumentException | SecurityException ignored) {}
    }

    /**
     * Drops the hidden root and joins the rest by title. For example, Handbook > Combat & PvP >
     * Dueling gives "Combat & PvP / Dueling".
     */
    String pathKey(TreePath path) { return Arrays.stream(path.getPath()).skip(1).map(Object::toString).reduce((a, b) -> a + " / " + b).orElse(""); }

    /**
     * The whole model is replaced each time, so tree selection is not kept; expansion is restored
     * from the saved keys, visiting nodes depth first.
     */
    void rebuildTree() {
        rebuilding = true; DefaultMutableTreeNode root = new DefaultMutableTreeNode("Handbook");
        // The Favorites and Recently viewed groups are always added, even when empty, so their
        // path keys stay stable.
        for (String name : List.of("Favorites", "Recently viewed")) { DefaultMutableTreeNode group = new DefaultMutableTreeNode(name); for (String id : (name.equals("Favorites") ? favorites : recent)) if (byId.containsKey(id)) group.add(new DefaultMutableTreeNode(byId.get(id))); root.add(group); }
        // Only these eight categories, in this order, make tree branches; an article whose section
        // names any other category has no tree node.
        for (String category : List.of("Getting Started", "Character & Progression", "Combat & PvP", "Equipment & Crafting", "World & Exploration", "Clans & Community", "Emporium & Rewards", "Settings & Support")) {
            DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(category); Map<String, DefaultMutableTreeNode> subnodes = new LinkedHashMap<>();
            // Subcategory nodes are created the first time they are met, so they follow article
            // order within each category.
            for (Topic topic : topics) if (sections.get(topic.id()).category().equals(category)) subnodes.computeIfAbsent(sections.get(topic.id()).subcategory(), subcategory -> { DefaultMutableTreeNode node = new DefaultMutableTreeNode(subcategory); categoryNode.add(node); return node; }).add(new DefaultMutableTreeNode(topic));
            if (categoryNode.getChildCount() > 0) root.add(categoryNode);
        }
        tree.setModel(new DefaultTreeModel(root)); Enumeration<TreeNode> nodes = root.depthFirstEnumeration(); while (nodes.hasMoreElements()) { DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement(); TreePath path = new TreePath(node.getPath()); if (expanded.contains(pathKey(path))) tree.expandPath(path); } rebuilding = false;
        count.setText(search.getText().isBlank() ? topics.size() + " articles" : results.size() + " matches / " + topics.size() + " articles");
    }

    /**
     * Matches only top-level nodes by their display name; an unknown name changes nothing.
     */
    void expandCategory(String category) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (int index = 0; index < root.getChildCount(); index++) { DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(index); if (node.toString().equals(category)) { TreePath path = new TreePath(node.getPath()); tree.expandPath(path); tree.scrollPathToVisible(path); } }
    }

    void filter() {
        // An empty query switches back to the tree card but leaves the old results in the list
        // model.
        String query = search.getText().strip().toLowerCase(Locale.ROOT); CardLayout cards = (CardLayout) navigationCards.getLayout(); if (query.isEmpty()) { cards.show(navigationCards, "tree"); count.setText(topics.size() + " articles"); render(); return; }
        // Every whitespace-separated term must appear as a substring somewhere in the combined
        // lowercase text. For example, "fire sword" matches only articles that contain both words.
        results.clear(); for (Topic topic : topics) { Section section = sections.get(topic.id()); String haystack = (topic.title() + " " + topic.body() + " " + section.category() + " " + section.subcategory() + " " + section.tags()).toLowerCase(Locale.ROOT); if (Arrays.stream(query.split("\\s+")).allMatch(haystack::contains)) results.addElement(topic); } cards.show(navigationCards, "search"); count.setText(results.size() + " matches / " + topics.size() + " articles"); render();
    }

    String snippet(Topic topic) {
        // Starts 15 characters before the first query term and takes up to 62 characters, adding
        // ellipses where it cuts. For a term at index 40 in a 200-character body, the snippet
        // covers 25 to 87. A missing term gives index -1, which is clamped to 0.
        String query = search.getText().strip().toLowerCase(Locale.ROOT), first = query.isBlank() ? "" : query.split("\\s+")[0]; int at = Math.max(0, topic.body().toLowerCase(Locale.ROOT).indexOf(first) - 15); int to = Math.min(topic.body().length(), at + 62); return (at > 0 ? "\u2026" : "") + topic.body().substring(at, to).replace('\n', ' ') + (to < topic.body().length() ? "\u2026" : "");
    }

    /**
     * Pushes the current article id, or "" for home; past 50 entries the oldest is dropped from
     * the bottom.
     */
    void remember() { if (selected != null) history.push(selected.id()); else history.push(""); if (history.size() > 50) history.removeLast(); }

    void show(Topic topic, boolean remember) {
        // History is recorded only when moving to a different article, so reopening the current
        // one does not add a Back step. The article then moves to the front of recent, which is
        // trimmed to 10.
        if (topic == null) return; if (remember && (selected == null || !selected.id().equals(topic.id()))) remember(); selected = topic; recent.remove(topic.id()); recent.addFirst(topic.id()); while (recent.size() > 10) recent.removeLast(); savePreferences(); rebuildTree(); render(); article.setCaretPosition(0);
    }

    void home(boolean remember) { if (remember && selected != null) remember(); selected = null; savePreferences(); render(); article.setCaretPosition(0); }

    void render() {
        // With no article selected, builds the home page from the categories in article order and
        // links to recent articles.
        renderArtwork(); back.setEnabled(!history.isEmpty()); bookmark.setEnabled(selected != null); if (selected == null) {
            title.setText("Welcome to your handbook"); meta.setText("HELP HOME"); bookmark.setText("Favorite"); StringBuilder body = new StringBuilder("<p>Search above or choose a category. Your guides, favorites and recent reading are all here.</p><h2>Explore the handbook</h2><ul>"); LinkedHashSet<String> categories = new LinkedHashSet<>(); for (Topic topic : topics) categories.add(sections.get(topic.id()).category()); for (String category : categories) body.append("<li><a href='category:").append(escape(category)).append("'>").append(escape(category)).append("</a></li>"); body.append("</ul><h2>Recently viewed</h2>"); if (recent.isEmpty()) body.append("<p>Articles you open will appear here.</p>"); else for (String id : recent) body.append(link(byId.get(id))); article.setText(html(body.toString())); return; }
        // Blank lines become paragraph breaks and single newlines become line breaks. Related
        // articles are up to five others whose Section record is equal, meaning the same category,
        // subcategory and tags.
        Section section = sections.get(selected.id()); meta.setText("<html>" + escape(section.category() + " / " + section.subcategory()) + "</html>"); title.setText("<html>" + escape(selected.title()) + "</html>"); bookmark.setText(favorites.contains(selected.id()) ? "Remove favorite" : "Add favorite"); String body = "<p>" + highlight(selected.body()).replace("\n\n", "</p><p>").replace("\n", "<br>") + "</p><h2>Related articles</h2>"; int added = 0; for (Topic related : topics) { if (!related.id().equals(selected.id()) && sections.get(related.id()).equals(section)) { body += link(related); if (++added == 5) break; } } if (added == 0) body += "<p>Browse this category for more guides.</p>"; article.setText(html(body));
    }

    void renderArtwork() {
        // The icon is cleared first, so a topic without art or an unknown image never shows the
        // previous picture.
        artwork.setIcon(null); artwork.setVisible(false); if (selected == null || skin == null || selected.art().isBlank()) return;
        BufferedImage source = skin.image(selected.art()); if (source == null) return;
        // Scales to fit a 96-pixel box while keeping the aspect ratio, enlarging small images too.
        // A 200x100 image gives a scale of 0.48 and a size of 96x48; a 48x24 image gives a scale
        // of 2 and the same size.
        double scale = Math.min(96d / source.getWidth(), 96d / source.getHeight()); int width = Math.max(1, (int) Math.round(source.getWidth() * scale)), height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); Graphics2D g = scaled.createGraphics(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); g.drawImage(source, 0, 0, width, height, null); g.dispose();
        artwork.setIcon(new ImageIcon(scaled)); artwork.getAccessibleContext().setAccessibleName(selected.title() + " artwork"); artwork.setVisible(true);
    }

    String link(Topic topic) { return "<p><a href='topic:" + escape(topic.id()) + "'>" + escape(topic.title()) + "</a></p>"; }

    /**
     * Passes this panel and a step of -1 for A− or +1 for A+ to HandbookAnchor209.resize.
     */
    void resizeText(int delta) { HandbookAnchor209.resize(this, delta); }

    /**
     * Wraps each query term in a highlight span, matching case-insensitively. Terms are sorted
     * longest first, so "fire fireball" becomes "fireball|fire" and the longer word is highlighted
     * whole. Text between matches is still escaped.
     */
    String highlight(String text) { String q = search.getText().strip(); if (q.isEmpty()) return escape(text); Matcher m = Pattern.compile(String.join("|", Arrays.stream(q.split("\\s+")).filter(s -> !s.isBlank()).distinct().sorted(Comparator.comparingInt(String::length).reversed()).map(Pattern::quote).toArray(String[]::new)), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text); StringBuilder out = new StringBuilder(); int last = 0; while (m.find()) { out.append(escape(text.substring(last, m.start()))).append("<span style='background:#563b67;color:#ffffff'>").append(escape(m.group())).append("</span>"); last = m.end(); } return out.append(escape(text.substring(last))).toString(); }

    /**
     * Headings are drawn two pixels larger than the current textSize, so resizing scales both.
     */
    String html(String body) { return "<html><head><style>body{font-family:sans-serif;font-size:" + textSize + "px;color:#eeedf3;background:#11151c;margin:16px;}p,li{margin-bottom:12px;}h2{font-size:" + (textSize + 2) + "px;color:#d4adeb;}a{color:#d5aff4;}</style></head><body>" + body + "</body></html>"; }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped twice.
     */
    static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }

    /**
     * Simple scroll mode repaints the whole view on scroll; the 24px unit increment sets the step
     * for wheel and arrow scrolling.
     */
    static JScrollPane scroll(Component c) { JScrollPane pane = new JScrollPane(c); pane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE); pane.getVerticalScrollBar().setUnitIncrement(24); return pane; }

    void restoreReadable() { style(this); render(); }

    /**
     * Recursively applies theme colors and a 15pt font to every component except editor panes,
     * whose text size comes from the HTML in html.
     */
    static void style(Component c) { c.setForeground(TitanTheme.TEXT); c.setBackground(TitanTheme.BACK); if (!(c instanceof JEditorPane) && c.getFont() != null) c.setFont(c.getFont().deriveFont(15f)); if (c instanceof Container container) for (Component inside : container.getComponents()) style(inside); }

    static final class HandbookPreferences {
        /**
         * The system property ds.userhome, when set, replaces user.home as the base folder of the
         * preferences file.
         */
        final Properties data = new Properties(); final Path file = Path.of(System.getProperty("ds.userhome", System.getProperty("user.home")), "runtime", "handbook194.properties");
        /**
         * An unreadable or missing file leaves the properties empty, so every getter falls back to
         * its default.
         */
        HandbookPreferences() { try (InputStream in = Files.newInputStream(file)) { data.load(in); } catch (IOException | IllegalArgumentException ignored) {} }
        String get(String key, String fallback) { return data.getProperty(key, fallback); }
        /**
         * A missing key parses the empty string, which throws and returns the fallback.
         */
        int getInt(String key, int fallback) { try { return Integer.parseInt(get(key, "")); } catch (NumberFormatException ex) { return fallback; } }
        boolean getBoolean(String key, boolean fallback) { return Boolean.parseBoolean(get(key, Boolean.toString(fallback))); }
        void putInt(String key, int value) { data.setProperty(key, Integer.toString(value)); }
        void put(String key, String value) { data.setProperty(key, value); }
        // Also writes all preferences to disk, via a temporary file moved into place.
        void putBoolean(String key, boolean value) { data.setProperty(key, Boolean.toString(value)); try { Files.createDirectories(file.getParent()); Path temporary = Files.createTempFile(file.getParent(), "handbook-", ".tmp"); try (OutputStream out = Files.newOutputStream(temporary)) { data.store(out, "TitanSwords handbook preferences"); } try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ex) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); } } catch (IOException | SecurityException ignored) {} }
    }
}
