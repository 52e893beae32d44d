/*
 * A Swing panel keeps up to 500 combat messages and shows those that pass the tag checkboxes and
 * the search box, each coloured by its category or by up to twelve user text rules kept in a
 * properties file under the home directory. append records each message and draws it only if
 * visible; redraw clears the pane and replays history whenever a checkbox or the search text
 * changes, or history is trimmed. Settings loads the file once at construction and saves through a
 * temporary file that is then moved into place. The colour dialog edits the settings in place and
 * restores a snapshot on cancel. The Pets tag matches only after pets has been given pet rows.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.melvazo.net.Wire;

final class CombatLog extends JPanel {
	/**
	 * The timestamp is drawn directly before the message with nothing between, so it must carry
	 * its own separator; the one-argument append passes an empty string.
	 */
	record Entry(String message, String timestamp) { }
	final java.util.List<Entry> history = new ArrayList<>();
	/**
	 * Holds the names of tags whose checkboxes are unticked; a message carrying any of them is
	 * hidden.
	 */
	final java.util.Set<String> disabled = new HashSet<>();
	final JTextField search = new JTextField(14);
	final java.util.Set<String> petNames = new HashSet<>();
	/**
	 * Replaces the name set using only rows with more than 11 fields, adding fields 0 and 11 in
	 * lower case.
	 */
	void pets(java.util.List<Wire.Frame> rows) {
		petNames.clear();
		for (Wire.Frame row : rows) if (row.fields().size() > 11) {
			petNames.add(row.at(0).toLowerCase(Locale.ROOT));
			petNames.add(row.at(11).toLowerCase(Locale.ROOT));
		}
	}
	/**
	 * Substring tests on the lower-cased text, so one message can get several tags or none. For
	 * example, "You miss the orc" gets only Misses. A message with no tag is never hidden by the
	 * checkboxes.
	 */
	java.util.Set<String> tags(String message) {
		String text = message.toLowerCase(Locale.ROOT);
		var result = new HashSet<String>();
		if (text.contains("miss")) result.add("Misses");
		if (text.contains("heal") || text.contains("restore") || text.contains("regenerat")) result.add("Healing");
		if (text.contains("damage") || text.contains("hit") || text.contains("strike")) result.add("Damage");
		if (text.contains("religio") || text.contains("double") || text.contains("triple")
				|| text.contains("critical") || text.contains("mental")
				|| text.contains("precognition")) result.add("Religion");
		// Blank names are skipped because every message contains the empty string, which would tag
		// everything as Pets.
		if (petNames.stream().filter(name -> !name.isBlank()).anyMatch(text::contains)) result.add("Pets");
		return result;
	}
	/**
	 * An empty search box matches every message, so only the tag filter then applies.
	 */
	boolean visible(String message) {
		return Collections.disjoint(tags(message), disabled)
				&& message.toLowerCase(Locale.ROOT).contains(search.getText().toLowerCase(Locale.ROOT));
	}
	void redraw() {
		text.setText("");
		for (Entry entry : history) if (visible(entry.message()))
			draw(entry.message(), entry.timestamp());
	}
	final JTextPane text = new JTextPane();
	final Settings prefs;
	/**
	 * Colour keys are category names and rule.color.N, rule text keys are rule.N, and colours are
	 * stored as signed ARGB integers from getRGB.
	 */
	static final class Settings {
		final Path file;
		final Properties values = new Properties();
		Settings(Path home) {
			file = home.resolve("runtime/combat-colors.properties");
			// A missing file leaves the values empty and read errors are ignored, so every lookup
			// falls back to its default.
			if (Files.isRegularFile(file)) try (var input = Files.newInputStream(file)) {
				values.load(input);
			} catch (IOException ignored) { }
		}
		String get(String key, String fallback) {
			return values.getProperty(key, fallback);
		}
		int getInt(String key, int fallback) {
			// A missing key yields "", which fails to parse and returns the fallback.
			try { return Integer.parseInt(get(key, "")); } catch (NumberFormatException ignored) { return fallback; }
		}
		void put(String key, String value) { values.setProperty(key, value); }
		void putInt(String key, int value) { put(key, Integer.toString(value)); }
		/**
		 * The temporary file is created in the target directory so the move stays on one file
		 * system. The finally block removes it when the write or the move fails; after a
		 * successful move there is nothing left to delete.
		 */
		void save() throws IOException {
			Files.createDirectories(file.getParent());
			Path temporary = Files.createTempFile(file.getParent(), "combat-colors-", ".tmp");
			try {
				try (var output = Files.newOutputStream(temporary)) { values.store(output, "Combat message colours"); }
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			} finally { Files.deleteIfExists(temporary); }
		}
	}
	/**
	 * Parallel to defaults by index, and category only returns these names, so indexOf in color
	 * always finds a bucket.
	 */
	final String[] categories = {
			"Attack", "Damage received", "Buff", "Dispel", "Sanctuary", "Experience / loot", "Other"};
	final Color[] defaults = {new Color(161, 194, 255), new Color(255, 135, 135),
			new Color(210, 170, 255), new Color(255, 155, 112), new Color(154, 235, 185),
			new Color(166, 242, 150), TitanTheme.TEXT};
	/**
	 * The home directory comes from the ds.userhome system property, defaulting to the working
	 * directory.
	 */
	CombatLog() { this(Path.of(System.getProperty("ds.userhome", "."))); }
	CombatLog(Path home) {
		super(new BorderLayout(4, 4)); prefs = new Settings(home);
		setPreferredSize(new java.awt.Dimension(580, 400)); setBackground(TitanTheme.FIELD);
		text.setEditable(false); text.setFocusable(false); text.setBackground(getBackground());
		text.setFont(new Font("Arial", Font.PLAIN, 12)); add(new JScrollPane(text));
		JButton colours = new JButton("Colours / custom rules"); JButton clear = new JButton("Clear");
		JPanel actions = new JPanel(); actions.add(colours); actions.add(clear);
		add(actions, BorderLayout.SOUTH); clear.addActionListener(event -> { history.clear(); text.setText(""); });
		JPanel filters = new JPanel(new java.awt.GridLayout(0, 3, 3, 3));
		for (String type : java.util.List.of("Pets", "Misses", "Healing", "Damage", "Religion")) {
			// All boxes start ticked, matching the empty disabled set.
			JCheckBox box = new JCheckBox(type, true);
			box.addActionListener(event -> {
				if (box.isSelected()) disabled.remove(type); else disabled.add(type);
				redraw();
			});
			filters.add(box);
		}
		filters.add(new JLabel("Search")); filters.add(search); add(filters, BorderLayout.NORTH);
		// Any edit to the search text redraws the whole history.
		search.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) { redraw(); }
			public void removeUpdate(DocumentEvent event) { redraw(); }
			public void changedUpdate(DocumentEvent event) { redraw(); }
		});
		colours.addActionListener(event -> settings());
	}
	static boolean matches(String message) {
		String text = message.toLowerCase(Locale.ROOT);
		return ClientPanel.buffMessage(message) || text.contains(" hits ") || text.startsWith("you hit ")
				|| text.contains(" strike ") || text.contains(" damage")
				|| text.startsWith("open wounds deals ")
				|| text.contains(" misses ") || text.contains(" missed ")
				|| text.contains(" absorbs ") || text.contains("sanctuary")
				|| text.contains("dispel magic") || text.startsWith("victory:") || text.startsWith("loot:");
	}
	/**
	 * The first test that matches wins, so order matters. "Loot: dispel scroll" is Experience /
	 * loot, and "Orc hits you for 5 damage" is Damage received rather than Attack because that
	 * test runs first.
	 */
	String category(String message) {
		String text = message.toLowerCase(Locale.ROOT);
		if (text.startsWith("victory:") || text.startsWith("loot:") || text.contains(" xp")) return "Experience / loot";
		if (text.contains("dispel")) return "Dispel"; if (text.contains("sanctuary")) return "Sanctuary";
		if (ClientPanel.buffMessage(message)) return "Buff";
		if (text.contains("hits you") || text.contains("hit you")) return "Damage received";
		if (text.contains(" deals ") || text.contains("hit") || text.contains("strike")
				|| text.contains("damage") || text.contains("miss")) return "Attack";
		return "Other";
	}
	/**
	 * Rules 0 to 11 are checked in order and the first non-blank rule found in the message wins,
	 * in red if it has no colour saved. Otherwise the category colour is used, or its default.
	 */
	Color color(String message) {
		for (int index = 0; index < 12; index++) {
			String needle = prefs.get("rule." + index, "");
			if (!needle.isBlank() && message.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT)))
				return new Color(prefs.getInt("rule.color." + index, Color.RED.getRGB()));
		}
		int bucket = java.util.Arrays.asList(categories).indexOf(category(message));
		return new Color(prefs.getInt(categories[bucket], defaults[bucket].getRGB()));
	}
	void append(String message) { append(message, ""); }
	/**
	 * Past 500 entries the oldest is dropped and the pane is fully redrawn so its text goes too;
	 * otherwise only this message is drawn, and only if it passes the filters.
	 */
	void append(String message, String timestamp) {
		history.add(new Entry(message, timestamp));
		if (history.size() > 500) { history.remove(0); redraw(); }
		else if (visible(message)) draw(message, timestamp);
	}
	/**
	 * When the pane passes 40,000 characters the first 10,000 are removed, so the shown text stays
	 * bounded even between redraws.
	 */
	void draw(String message, String timestamp) {
		var foreground = new SimpleAttributeSet(); StyleConstants.setForeground(foreground, color(message));
		try { var document = text.getStyledDocument();
			document.insertString(document.getLength(), timestamp + message + "\n", foreground);
			if (document.getLength() > 40_000) document.remove(0, 10_000);
		} catch (BadLocationException error) { throw new IllegalStateException(error); }
		ClientPanel.followChat(text);
	}
	/**
	 * Colour choices are written to prefs at once, while rule texts are applied only on OK,
	 * stripped, with blank meaning no rule. Cancel restores the clone taken here, and a failed
	 * save shows a message but keeps the new values in memory.
	 */
	void settings() {
		Properties before = (Properties) prefs.values.clone();
		JPanel page = new JPanel(new java.awt.GridLayout(0, 2, 5, 5));
		for (int index = 0; index < categories.length; index++) {
			String category = categories[index]; Color fallback = defaults[index];
			page.add(new JLabel(category)); JButton choice = new JButton("Choose colour");
			choice.setForeground(new Color(prefs.getInt(category, fallback.getRGB())));
			choice.addActionListener(event -> { Color selected = JColorChooser.showDialog(this, category,
					choice.getForeground()); if (selected != null) { prefs.putInt(category, selected.getRGB()); choice.setForeground(selected); } });
			page.add(choice);
		}
		JTextField[] rules = new JTextField[12];
		for (int index = 0; index < rules.length; index++) {
			int current = index; rules[index] = new JTextField(prefs.get("rule." + index, ""));
			rules[index].setToolTipText("Match message text; first matching rule wins. Clear to remove.");
			page.add(rules[index]);
			JButton colour = new JButton("Custom colour");
			colour.setForeground(new Color(prefs.getInt("rule.color." + current, Color.RED.getRGB())));
			colour.addActionListener(event -> { Color selected = JColorChooser.showDialog(this, "Custom rule",
					colour.getForeground()); if (selected != null) { prefs.putInt("rule.color." + current, selected.getRGB()); colour.setForeground(selected); } });
			page.add(colour);
		}
		if (JOptionPane.showConfirmDialog(this, new JScrollPane(page), "Combat colours",
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			for (int index = 0; index < rules.length; index++) prefs.put("rule." + index, rules[index].getText().strip());
			try { prefs.save(); } catch (IOException error) { JOptionPane.showMessageDialog(this,
					"Could not save combat colours: " + error.getMessage()); }
		} else { prefs.values.clear(); prefs.values.putAll(before); }
	}
}
