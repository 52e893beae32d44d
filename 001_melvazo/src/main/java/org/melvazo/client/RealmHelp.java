/*
 * Builds a searchable in-game handbook panel: topics are read once from a bundled tab-separated,
 * Base64-encoded resource into `topics`, and `filter` copies the ones matching the category box
 * and search words into the list model. Selecting a row calls `show`, which fills the title,
 * category line, optional portrait from the skin and the HTML article. `show` also pushes the
 * previously shown topic onto a bounded back-history that `previous` pops. The `navigating` flag
 * stops the selection events caused by that reset from adding new history entries. Text size
 * changes re-render the current topic through the same `show` path.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class RealmHelp extends JPanel {
    /**
     * Records compare all five fields, so `model.contains`, `setSelectedValue` and the history
     * check in `show` treat two topics as equal only when every field matches; `toString` returns
     * only the title.
     */
    record Topic(String id, String category, String title, String body, String art) {
        @Override
        public String toString() {
            return title;
        }
    }
    // Rows track the viewport width so the renderer can wrap long titles.
    final List<Topic> topics = new ArrayList<>();
    final DefaultListModel<Topic> model = new DefaultListModel<>();
    final JList<Topic> list = new JList<>(model) {
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }
    };
    final JTextField search = new JTextField();
    final JComboBox<String> category = new JComboBox<>();
    final JEditorPane article = new JEditorPane();
    final JLabel title = new JLabel();
    final JLabel meta = new JLabel();
    final JLabel count = new JLabel();
    final JLabel portrait = new JLabel();

    /**
     * May be null when the no-argument constructor is used, in which case `show` never sets a
     * portrait.
     */
    final ClassicSkin skin;
    /**
     * Used as a stack: `push` adds the most recently left topic at the head, `pop` in `previous`
     * takes it back, and `show` drops the oldest entry from the tail once it exceeds 100.
     */
    final ArrayDeque<Topic> history = new ArrayDeque<>();
    final JButton back = new JButton("Back");
    final JButton smaller = new JButton("A−");
    final JButton larger = new JButton("A+");
    /**
     * Article font size in CSS pixels, applied by `html` and kept between 16 and 26 by
     * `resizeText`.
     */
    int textSize = 18;
    /**
     * The topic currently on screen; `resizeText` and `restoreReadable` re-render it, and `show`
     * compares against it before pushing history.
     */
    Topic selected;
    /**
     * True only while `previous` runs, so the selection events triggered by clearing the search
     * and category do not push history.
     */
    boolean navigating;

    public RealmHelp() {
        this(null);
    }

    public RealmHelp(ClassicSkin skin) {
        super(new BorderLayout(18, 14));
        this.skin = skin;
        setBorder(BorderFactory.createEmptyBorder(20, 20, 18, 20));
        setPreferredSize(new Dimension(1100, 740));
        setMinimumSize(new Dimension(760, 480));
        // Must run before the category box is filled, because its entries are the distinct
        // categories of the loaded topics.
        load();

        JPanel header = new JPanel(new BorderLayout(12, 8));
        JLabel heading = new JLabel("Player Handbook");
        heading.setFont(new Font("Serif", Font.BOLD, 28));
        header.add(heading, BorderLayout.NORTH);
        JPanel searchRow = new JPanel(new BorderLayout(10, 0));
        search.setToolTipText("Search names, abilities, ingredients and rules (Ctrl+F)");
        search.putClientProperty("JTextField.placeholderText", "Search the handbook");
        search.setName("helpSearch177");
        searchRow.add(search, BorderLayout.CENTER);
        JButton clearSearch = new JButton("Clear search");
        clearSearch.addActionListener(e -> search.setText(""));
        searchRow.add(clearSearch, BorderLayout.EAST);
        header.add(searchRow);
        add(header, BorderLayout.NORTH);

        category.addItem("All topics");
        // These items are added before the action listener is attached, so the automatic selection
        // of the first item does not call `filter` while the list is still being built.
        topics.stream().map(Topic::category).distinct().sorted().forEach(category::addItem);
        JPanel listPanel = new JPanel(new BorderLayout(6, 10));
        listPanel.add(category, BorderLayout.NORTH);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(60);
        list.setFixedCellWidth(235);
        // Wraps each title in an HTML div whose width follows the list. For a 300 px wide list the
        // div is 272 px, and it never drops below 140 px, so long titles wrap within the fixed 60
        // px row.
        list.setCellRenderer((jl, topic, index, selectedCell, focus) -> {
            JLabel cell = new JLabel("<html><div style=\"width:"
                    + Math.max(140, jl.getWidth() - 28) + "px\">"
                    + escape(topic.title()) + "</div></html>");
            cell.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 8));
            cell.setOpaque(true);
            cell.setFont(new Font("Dialog", Font.PLAIN, 15));
            cell.setForeground(selectedCell ? Color.WHITE : new Color(226, 224, 233));
            cell.setBackground(selectedCell ? new Color(78, 41, 105) : new Color(17, 21, 28));
            cell.setToolTipText(topic.title());
            return cell;
        });
        listPanel.add(scroll(list), BorderLayout.CENTER);
        listPanel.add(count, BorderLayout.SOUTH);
        listPanel.setMinimumSize(new Dimension(235, 200));

        JPanel articlePanel = new JPanel(new BorderLayout(12, 12));
        JPanel articleHeader = new JPanel(new BorderLayout(12, 8));
        JPanel details = new JPanel(new GridLayout(0, 1, 0, 4));
        details.add(meta);
        details.add(title);
        articleHeader.add(details, BorderLayout.CENTER);
        articleHeader.add(portrait, BorderLayout.EAST);
        articlePanel.add(articleHeader, BorderLayout.NORTH);
        article.setEditable(false);
        article.setContentType("text/html");
        // Makes the editor pane use the component's own font and colours for any text the HTML
        // style sheet does not cover.
        article.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        articlePanel.add(scroll(article), BorderLayout.CENTER);
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        back.addActionListener(e -> previous());
        smaller.addActionListener(e -> resizeText(-1));
        larger.addActionListener(e -> resizeText(1));
        toolbar.add(back);
        toolbar.add(smaller);
        toolbar.add(larger);
        toolbar.add(new JLabel("Text size • Select text to copy"));
        articlePanel.add(toolbar, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, articlePanel);
        split.setResizeWeight(.29);
        split.setDividerLocation(310);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);

        // Both the category box and every insert, remove or attribute change in the search field
        // re-run `filter`, so results update while typing.
        category.addActionListener(e -> filter());
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                filter();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                filter();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                filter();
            }
        });
        // `model.clear()` in `filter` clears the selection and fires an event with a null value.
        // That event and intermediate drag events are skipped here, so `show` always receives a
        // real topic.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) {
                show(list.getSelectedValue(), true);
            }
        });
        // Bound on the panel's ancestor map, so Ctrl+F works whenever focus is anywhere inside the
        // handbook.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "find");
        getActionMap().put("find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                search.requestFocusInWindow();
                search.selectAll();
            }
        });
        // `filter` fills the list and selects the first row, which reaches `show` through the
        // selection listener. `restoreReadable` comes last because it styles only components that
        // have already been added.
        filter();
        restoreReadable();
    }

    static JScrollPane scroll(Component component) {
        JScrollPane pane = new JScrollPane(component);
        // Repaint the whole view on scroll instead of blitting.
        pane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        // Scrolls 24 pixels per arrow click or wheel notch instead of the default small step.
        pane.getVerticalScrollBar().setUnitIncrement(24);
        return pane;
    }

    /**
     * Any missing resource or malformed line throws an IOException, which discards everything
     * loaded so far and leaves exactly one fallback topic, so the rest of the panel always has at
     * least one entry.
     */
    void load() {
        try (InputStream stream = RealmHelp.class.getResourceAsStream("help176.tsv")) {
            if (stream == null) {
                throw new IOException("Handbook resource missing");
            }
            // `split` with the default limit drops trailing empty strings, so a final line break
            // does not produce an empty, invalid entry.
            String[] lines = new String(stream.readAllBytes(), StandardCharsets.UTF_8)
                    .split("\\R");
            for (String line : lines) {
                // The -1 limit keeps trailing empty fields. A line whose last column is empty
                // still yields five fields, whereas the default split would return four and reject
                // it.
                String[] fields = line.split("\\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Invalid handbook entry");
                }
                for (int i = 0; i < 5; i++) {
                    // Each of the five columns is decoded separately from Base64 into UTF-8 text,
                    // in the order id, category, title, body, art.
                    fields[i] = new String(Base64.getDecoder().decode(fields[i]),
                            StandardCharsets.UTF_8);
                }
                topics.add(new Topic(fields[0], fields[1], fields[2], fields[3], fields[4]));
            }
        } catch (IOException broken) {
            topics.clear();
            topics.add(new Topic("unavailable", "Help",
                    "Handbook unavailable",
                    "The handbook could not be loaded. Check for a client update and try again.",
                    ""));
        }
    }

    void filter() {
        Topic selectedValue = list.getSelectedValue();
        // An empty query splits into a single empty word, and every string contains the empty
        // string, so a blank search matches all topics in the chosen category.
        String query = search.getText().strip().toLowerCase(Locale.ROOT);
        String cat = String.valueOf(category.getSelectedItem());
        model.clear();
        for (Topic topic : topics) {
            // Every whitespace-separated word must occur somewhere in the lower-cased title plus
            // body. For example, "fire staff" matches only topics containing both "fire" and
            // "staff", in any order.
            if ((cat.equals("All topics") || cat.equals(topic.category()))
                    && Arrays.stream(query.split("\\s+")).allMatch(word ->
                    (topic.title() + " " + topic.body()).toLowerCase(Locale.ROOT)
                            .contains(word))) {
                model.addElement(topic);
            }
        }
        count.setText(model.size() + " of " + topics.size() + " topics");
        // Keeps the earlier selection when it survives the new filter. Otherwise the first row is
        // selected, which shows it through the listener, and when nothing matches the article area
        // is replaced by a hint because no selection event will arrive.
        if (model.contains(selectedValue)) {
            list.setSelectedValue(selectedValue, true);
        } else if (!model.isEmpty()) {
            list.setSelectedIndex(0);
        } else {
            title.setText("No matching topics");
            meta.setText("Try another search or category");
            portrait.setIcon(null);
            article.setText(html("Try fewer words, or choose All topics. Search includes"
                    + " abilities and article text."));
        }
    }
    void show(Topic topic, boolean push) {
        // History grows only on user-driven selections (`push` true, not inside `previous`) and
        // only when moving to a different topic, so re-showing the same topic or re-rendering for
        // font size adds nothing.
        if (push && !navigating && selected != null && !selected.equals(topic)) {
            history.push(selected);
            if (history.size() > 100) {
                history.removeLast();
            }
        }
        selected = topic;
        title.setText("<html>" + escape(topic.title()) + "</html>");
        meta.setText(topic.category().toUpperCase(Locale.ROOT));
        // Cleared first so a portrait from the previous topic does not remain when the new topic
        // has no art, no skin is set or the skin returns no image.
        portrait.setIcon(null);
        if (skin != null && !topic.art().isBlank()) {
            BufferedImage image = skin.image(topic.art());
            if (image != null) {
                portrait.setIcon(new ImageIcon(image.getScaledInstance(70, 70, Image.SCALE_SMOOTH)));
            }
        }
        article.setText(html(topic.body()));
        // Moves the caret to the start so a newly shown article opens scrolled to the top rather
        // than keeping the old position.
        article.setCaretPosition(0);
        back.setEnabled(!history.isEmpty());
    }

    /**
     * Returns to the most recently left topic. The category and search are reset so that topic is
     * back in the model for `setSelectedValue`, and every intermediate selection event is
     * prevented from pushing history while `navigating` is true.
     */
    void previous() {
        if (history.isEmpty()) {
            return;
        }
        Topic topic = history.pop();
        navigating = true;
        category.setSelectedItem("All topics");
        search.setText("");
        list.setSelectedValue(topic, true);
        // Called explicitly because `setSelectedValue` fires no event when `filter` has already
        // selected this same topic.
        show(topic, false);
        navigating = false;
    }

    void resizeText(int delta) {
        // Clamps the size to 16–26. At 26 a further +1 stays 26, and from the starting 18 one −1
        // gives 17.
        textSize = Math.max(16, Math.min(26, textSize + delta));
        if (selected != null) {
            show(selected, false);
        }
    }

    String html(String text) {
        return "<html><head><style>body{font-family:sans-serif;font-size:"
                + textSize + "px;color:#eeedf3;background:#11151c;margin:14px;}"
                + "p{margin-bottom:18px;}li{margin-bottom:8px;}</style></head><body><p>"
                + escape(text).replace("\n\n", "</p><p>").replace("\n", "<br>")
                + "</p></body></html>";
    }

    static String escape(String text) {
        // The ampersand is replaced first; doing it later would turn the `&lt;` and `&gt;` just
        // produced into `&amp;lt;` and `&amp;gt;`.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Applies the dark colour scheme to the whole component tree, then sets the heading fonts and
     * field sizes afterwards so the recursive pass cannot override them. The current topic is then
     * re-rendered.
     */
    void restoreReadable() {
        style(this);
        title.setFont(new Font("Serif", Font.BOLD, 25));
        meta.setFont(new Font("Dialog", Font.BOLD, 13));
        meta.setForeground(new Color(194, 154, 233));
        search.setPreferredSize(new Dimension(300, 38));
        category.setPreferredSize(new Dimension(250, 38));
        if (selected != null) {
            show(selected, false);
        }
    }

    /**
     * Recursively recolours every component and raises fonts smaller than 15 points to 15. The
     * editor pane is skipped for fonts because its article size comes from the CSS in `html`.
     */
    static void style(Component component) {
        component.setForeground(new Color(233, 230, 239));
        component.setBackground(new Color(17, 21, 28));
        if (!(component instanceof JEditorPane) && component.getFont() != null
                && component.getFont().getSize() < 15) {
            component.setFont(component.getFont().deriveFont(15f));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                style(child);
            }
        }
    }
}
