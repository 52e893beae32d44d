/*
 * Builds a Swing panel for editing named spell sequences ("macros") and running them one spell at
 * a time against a server. The editor state is one sequence model, and a LinkedHashMap of Saved
 * records is written to a properties file beside the given path. A run is driven by a 100 ms Timer
 * that sends one request per spell, then waits for result() to acknowledge it before pacing the
 * next. Hotkeys map to saved macros through hotkey(), and releaseKey() clears a key that has been
 * reassigned. Every method touches Swing models, so calls are expected on the event dispatch
 * thread.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Multi-cast editor and paced runner. */
final class ClassicMacros extends JPanel {
    /**
     * Casting order being edited; both the ADD handler and the legacy-file loader refuse to grow
     * it past 50 entries.
     */
    final DefaultListModel<String> sequence = new DefaultListModel<>();
    final JList<String> list = new JList<>(sequence);
    final JLabel status = new JLabel("Choose spells, then save or run.");
    final Timer timer;
    /**
     * Index into running of the spell to send next; only an OK result advances it.
     */
    int cursor;
    /**
     * Immutable snapshot of the sequence taken at start, so editing the list during a run does not
     * change what is cast.
     */
    List<String> running = List.of();
    /**
     * Id of the request awaiting a reply, formatted "runId:cursor"; empty means nothing is
     * outstanding, and the timer sends only then.
     */
    String request = "";
    String runId = "";
    long sentAt;
    /**
     * Earliest time in milliseconds the next spell may be sent; zero lets the first tick send at
     * once.
     */
    long readyAt;
    record Saved(List<String> spells, String key, String target) {}
    /**
     * Insertion order decides the order of the name combo, the saved list and the ids written by
     * persist().
     */
    final Map<String, Saved> saved = new LinkedHashMap<>();
    final JComboBox<String> names = new JComboBox<>();
    final JComboBox<String> keys = new JComboBox<>();
    Consumer<String> notifyStatus = message -> {};
    /**
     * Checked by start() before any run; returning false aborts the run with a player-selection
     * message.
     */
    BooleanSupplier beforeRun = () -> true;
    final Path storage;
    final DefaultListModel<String> macroNames = new DefaultListModel<>();
    final JList<String> macroList = new JList<>(macroNames);
    final JComboBox<String> target = new JComboBox<>(new String[]{"Self", "Selected player"});
    final DefaultListModel<String> libraryModel = new DefaultListModel<>();
    final JList<String> library = new JList<>(libraryModel);
    final JTextField spellSearch = new JTextField();
    /**
     * Holds every known spell; the searchable library list is a filtered view of its items, and
     * ADD appends its selection.
     */
    final JComboBox<String> choice = new JComboBox<>();

    ClassicMacros(ClassicSkin skin, Path storagePath, List<String> available, BiConsumer<String, String> sender,
                  BooleanSupplier connected) {
        // The properties file sits next to the given path with ".properties" appended, e.g.
        // "macros" becomes "macros.properties"; the given path itself is only read as a plain
        // legacy list.
        storage = storagePath.resolveSibling(storagePath.getFileName() + ".properties");
        setLayout(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setBackground(new Color(224, 224, 201));
        setPreferredSize(new Dimension(450, 410));
        available(available);
        JPanel add = new JPanel(new BorderLayout());
        add.setOpaque(false);
        add.add(choice);
        JButton append = new JButton("ADD");
        add.add(append, BorderLayout.EAST);
        add(add, BorderLayout.NORTH);
        add(new JScrollPane(list));
        JPanel lower = new JPanel(new GridLayout(3, 1, 3, 3));
        lower.setOpaque(false);
        JPanel edit = new JPanel(); edit.setOpaque(false);
        JButton remove = new JButton("REMOVE"), up = new JButton("UP"), save = new JButton("SAVE");
        edit.add(remove); edit.add(up); edit.add(save); lower.add(edit);
        JPanel play = new JPanel(); play.setOpaque(false);
        JButton run = new JButton("RUN"), stop = new JButton("STOP");
        play.add(run); play.add(stop); lower.add(play); lower.add(status); add(lower, BorderLayout.SOUTH);
        // Each tick passes through gates in order: disconnection stops, a pending reply waits or
        // times out, the readyAt delay waits, an exhausted list completes, and only then is one
        // spell sent.
        timer = new Timer(100, tick -> { if (!connected.getAsBoolean()) { stop(); status.setText("Stopped: disconnected."); return; }
            long now = System.currentTimeMillis();
            // After 15000 ms without a reply the run stops; cursor was never advanced, so the
            // spell that timed out is reported as not skipped.
            if (!request.isEmpty()) { if (now - sentAt > 15000) { stop(); status.setText("Stopped: no server reply. No spells skipped."); notifyStatus.accept(status.getText()); } return; }
            if (now < readyAt) return;
            if (cursor >= running.size()) { stop(); status.setText("Sequence complete."); return; }
            // The request id pairs the run with the position, e.g. the third spell of run "abc" is
            // "abc:2", so result() can reject replies from earlier runs or positions.
            String spell = running.get(cursor); request = runId + ":" + cursor; sentAt = now; sender.accept(request, spell); status.setText("Waiting for " + (cursor + 1) + " / " + running.size() + ": " + spell); });
        append.addActionListener(event -> { if (choice.getSelectedItem() != null && sequence.size() < 50) sequence.addElement((String) choice.getSelectedItem()); });
        remove.addActionListener(event -> { int selected = list.getSelectedIndex(); if (selected >= 0) sequence.remove(selected); });
        // Index 0 is excluded because it cannot move higher; the moved item stays selected so
        // repeated clicks keep climbing.
        up.addActionListener(event -> { int selected = list.getSelectedIndex(); if (selected > 0) { String item = sequence.remove(selected); sequence.add(selected - 1, item); list.setSelectedIndex(selected - 1);} });
        save.addActionListener(event -> saveSelected());
        run.addActionListener(event -> start(Collections.list(sequence.elements())));
        stop.addActionListener(event -> { stop(); status.setText("Stopped."); });
        if (Files.exists(storagePath)) {
            try {
                // Legacy lines that are not currently available spells are dropped, and reading
                // stops adding at 50 entries.
                for (String name : Files.readAllLines(storagePath)) if (available.contains(name) && sequence.size() < 50) sequence.addElement(name);
            } catch (Exception failure) { status.setText("Saved sequence could not be read."); }
        }
        // The name combo is editable so typing a new name and saving creates a new macro.
        names.setEditable(true); keys.addItem("None");
        for (int key = 1; key <= 9; ++key) keys.addItem(String.valueOf(key));
        for (int key = 1; key <= 12; ++key) keys.addItem("F" + key);
        JPanel namePanel = new JPanel(new GridLayout(3, 1, 4, 4)); namePanel.setOpaque(false);
        JPanel namePair = new JPanel(new BorderLayout(5, 0)); namePair.setOpaque(false); namePair.add(names); namePair.add(keys, BorderLayout.EAST);
        JButton deleteList = new JButton("DELETE LIST"); namePair.add(deleteList, BorderLayout.WEST);
        namePanel.add(namePair); namePanel.add(target); namePanel.add(add); add(namePanel, BorderLayout.NORTH);
        try {
            if (Files.exists(storage)) {
                Properties saved = new Properties();
                try (InputStream input = Files.newInputStream(storage)) { saved.load(input); }
                // Each macro is stored under a "macro.N" prefix; finding a ".name" key and cutting
                // its five characters gives the prefix for the matching .spells, .key and .target
                // entries.
                for (String propertyKey : saved.stringPropertyNames()) if (propertyKey.endsWith(".name")) {
                    String base = propertyKey.substring(0, propertyKey.length() - 5);
                    // Spells are newline-joined in one property; blank pieces are discarded, at
                    // most 50 are kept, and missing key or target fall back to "None" and "Self".
                    this.saved.put(saved.getProperty(propertyKey), new Saved(Arrays.stream(saved.getProperty(base + ".spells", "").split("\n")).filter(value -> !value.isBlank()).limit(50).toList(), saved.getProperty(base + ".key", "None"), saved.getProperty(base + ".target", "Self")));
                }
            }
        } catch (Exception failure) { status.setText("Saved macros could not be read."); }
        // With no stored macros, a single "Buffs" macro is seeded from the legacy sequence so the
        // editor always has an entry to show.
        if (this.saved.isEmpty()) this.saved.put("Buffs", new Saved(Collections.list(sequence.elements()), "None", "Self"));
        this.saved.keySet().forEach(names::addItem); names.addActionListener(event -> { select(); macroList.setSelectedValue(names.getSelectedItem(), true); });
        // Deleting clears the editor, and if no names remain, the name, hotkey and target fields
        // are reset so the next save starts fresh; the map is then written without the entry.
        deleteList.addActionListener(event -> { Object current = names.getSelectedItem(); if (current != null) { saved.remove(current.toString()); names.removeItem(current); sequence.clear(); select(); if (names.getItemCount() == 0) { names.getEditor().setItem(""); keys.setSelectedItem("None"); target.setSelectedItem("Self"); } refreshMacroNames(); try { persist(); } catch (Exception failure) { status.setText("Could not save deletion."); } } }); select();
        // organize() discards the provisional layout built above and lays out the same buttons
        // again, keeping the listeners already attached to them.
        organize(append, remove, up, save, run, stop, deleteList);
    }


    /**
     * Rebuilds the visible library from choice using a case-insensitive substring match, so an
     * empty search shows every spell.
     */
    private void filterLibrary() {
        String selected = library.getSelectedValue();
        libraryModel.clear();
        String search = spellSearch.getText().strip().toLowerCase(java.util.Locale.ROOT);
        for (int index = 0; index < choice.getItemCount(); ++index) {
            String spell = choice.getItemAt(index);
            if (spell.toLowerCase(java.util.Locale.ROOT).contains(search)) libraryModel.addElement(spell);
        }
        // The previous selection is restored if it survived the filter; otherwise the first match
        // is selected, which also updates choice via the library listener.
        library.setSelectedValue(selected, true);
        if (library.getSelectedIndex() < 0 && !libraryModel.isEmpty()) library.setSelectedIndex(0);
    }

    private void organize(JButton append, JButton remove, JButton up, JButton save, JButton run, JButton stop,
                          JButton deleteList) {
        // removeAll drops every child added by the constructor before the final three-region
        // layout is built.
        removeAll();
        setPreferredSize(new Dimension(840, 570));
        setLayout(new BorderLayout(12, 12));
        JPanel header = new JPanel(new GridLayout(2, 3, 8, 5));
        header.add(new JLabel("Macro name — type to save a new list")); header.add(new JLabel("Hotkey"));
        header.add(new JLabel("Target")); header.add(names.getEditor().getEditorComponent());
        header.add(keys); header.add(target); add(header, BorderLayout.NORTH);

        JPanel catalog = new JPanel(new BorderLayout(6, 6));
        JPanel spellHeader = new JPanel(new BorderLayout(4, 4));
        spellHeader.add(new JLabel("Available buffs"), BorderLayout.NORTH); spellHeader.add(spellSearch);
        spellSearch.setToolTipText("Search spells; double-click one to add it");
        catalog.add(spellHeader, BorderLayout.NORTH); library.setFixedCellHeight(28);
        catalog.add(new JScrollPane(library)); append.setText("Add selected spell →"); catalog.add(append, BorderLayout.SOUTH);
        library.addListSelectionListener(event -> { if (library.getSelectedValue() != null) choice.setSelectedItem(library.getSelectedValue()); });
        // A double-click on a row first selects it, which copies the spell into choice, then
        // clicking append adds that spell to the sequence.
        library.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent event) { if (event.getClickCount() == 2 && library.locationToIndex(event.getPoint()) >= 0) append.doClick(); } });
        spellSearch.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent event) { filterLibrary(); }
            public void removeUpdate(DocumentEvent event) { filterLibrary(); }
            public void changedUpdate(DocumentEvent event) { filterLibrary(); }
        });

        JPanel castList = new JPanel(new BorderLayout(6, 6));
        castList.add(new JLabel("Casting order"), BorderLayout.NORTH); list.setFixedCellHeight(28);
        // Rows are drawn with a 1-based position prefix, e.g. index 0 "Haste" shows as "1. Haste";
        // the model keeps the bare spell name.
        list.setCellRenderer(new DefaultListCellRenderer() { public Component getListCellRendererComponent(JList<?> source, Object value, int index, boolean selected, boolean focus) { return super.getListCellRendererComponent(source, (index + 1) + ". " + value, index, selected, focus); } });
        castList.add(new JScrollPane(list)); JPanel order = new JPanel(new GridLayout(1, 3, 6, 0));
        // The last row cannot move down; the moved item stays selected.
        up.setText("Move up"); JButton down = new JButton("Move down"); down.addActionListener(action -> { int index = list.getSelectedIndex(); if (index >= 0 && index < sequence.size() - 1) { String item = sequence.remove(index); sequence.add(index + 1, item); list.setSelectedIndex(index + 1); } });
        remove.setText("Remove"); order.add(up); order.add(down); order.add(remove); castList.add(order, BorderLayout.SOUTH);

        JPanel editor = new JPanel(new GridLayout(1, 2, 14, 0));
        editor.add(catalog); editor.add(castList); JPanel saveRail = new JPanel(new BorderLayout(6, 6));
        saveRail.add(new JLabel("Saved macros"), BorderLayout.NORTH); macroList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        macroList.setFixedCellHeight(30); macroList.setVisibleRowCount(10); saveRail.add(new JScrollPane(macroList));
        saveRail.setPreferredSize(new Dimension(185, 0));
        // The equality check stops a feedback loop, since selecting a name in the combo also sets
        // the macro list selection.
        macroList.addListSelectionListener(event -> { if (!event.getValueIsAdjusting() && macroList.getSelectedValue() != null && !Objects.equals(names.getSelectedItem(), macroList.getSelectedValue())) names.setSelectedItem(macroList.getSelectedValue()); });
        JPanel center = new JPanel(new BorderLayout(12, 0)); center.add(saveRail, BorderLayout.WEST); center.add(editor); add(center);
        refreshMacroNames();
        JPanel footer = new JPanel(new BorderLayout(8, 8));
        JPanel buttons = new JPanel(new GridLayout(1, 6, 6, 0));
        JButton freshList = new JButton("New list");
        // Clearing the name and list prepares an unsaved macro; nothing is removed from the saved
        // map until Save or Delete.
        freshList.addActionListener(event -> { macroList.clearSelection(); names.setSelectedItem(""); sequence.clear(); keys.setSelectedItem("None"); target.setSelectedItem("Self"); status.setText("Enter a name, add spells, choose a hotkey, then Save."); });
        save.setText("Save list"); deleteList.setText("Delete list"); run.setText("Run macro"); stop.setText("Stop");
        buttons.add(freshList); buttons.add(save); buttons.add(deleteList); buttons.add(run); buttons.add(stop);
        footer.add(buttons); footer.add(status, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH);
        filterLibrary();
    }

    /**
     * Items are deduplicated and sorted; the old selection is kept only if it is still in the new
     * list, and the library filter is rerun to match.
     */
    void available(List<String> spells) { Object current = choice.getSelectedItem(); choice.removeAllItems(); spells.stream().distinct().sorted().forEach(choice::addItem); if (current != null && spells.contains(current)) choice.setSelectedItem(current); filterLibrary(); }
    /**
     * Rebuilds the saved-macro list from the map keys, then reselects whichever name the combo
     * currently holds.
     */
    void refreshMacroNames() { Object current = names.getSelectedItem(); macroNames.clear(); saved.keySet().forEach(macroNames::addElement); macroList.setSelectedValue(current, true); }
    /**
     * Names not in the map, such as a newly typed one, leave the editor contents untouched.
     */
    void select() { Saved entry = saved.get(String.valueOf(names.getSelectedItem())); if (entry != null) { sequence.clear(); entry.spells.forEach(sequence::addElement); keys.setSelectedItem(entry.key); target.setSelectedItem(entry.target); } }
    /**
     * The name comes from the combo's editor text, so an unsaved typed name is used rather than
     * the last selected item.
     */
    void saveSelected() { String macroName = Objects.toString(names.getEditor().getItem(), "").trim(); String key = String.valueOf(keys.getSelectedItem());
        if (macroName.isEmpty() || macroName.length() > 80) { status.setText("Enter a name, up to 80 characters."); return; }
        // A hotkey may belong to only one macro; resaving the same macro with its own key is
        // allowed.
        if (!key.equals("None") && saved.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(macroName) && entry.getValue().key.equals(key))) { status.setText("That hotkey belongs to another macro."); return; }
        // The sequence is copied so later edits do not alter the stored macro until the next save.
        saved.put(macroName, new Saved(List.copyOf(Collections.list(sequence.elements())), key, String.valueOf(target.getSelectedItem())));
        // The name is added to the combo only when no existing item matches, preventing duplicates
        // when overwriting.
        try { persist(); boolean exists = false; for (int i = 0; i < names.getItemCount(); ++i) exists |= names.getItemAt(i).equals(macroName); if (!exists) names.addItem(macroName); names.setSelectedItem(macroName); refreshMacroNames(); status.setText("Saved: " + macroName + (key.equals("None") ? "" : " — " + key + " overrides its normal action")); }
        catch (Exception failure) { status.setText("Could not save: " + failure.getMessage()); } }
    /**
     * Every macro bound to the given key loses it; the file is written and the editor refreshed
     * only if at least one changed.
     */
    void releaseKey(String hotkey) { boolean changed = false; for (Map.Entry<String, Saved> entry : saved.entrySet()) if (entry.getValue().key.equals(hotkey)) { Saved saved = entry.getValue(); entry.setValue(new Saved(saved.spells, "None", saved.target)); changed = true; }
        if (changed) { try { persist(); select(); notifyStatus.accept("Previous macro shortcut cleared for spell key " + hotkey + "."); } catch (Exception failure) { notifyStatus.accept("Could not save macro shortcut change."); } } }
    /**
     * Macros are renumbered from 0 on each write, so prefixes in the file follow the map order,
     * not earlier ids.
     */
    void persist() throws Exception { Files.createDirectories(storage.getParent()); Properties saved = new Properties(); int id = 0;
        for (Map.Entry<String, Saved> entry : this.saved.entrySet()) { String prefix = "macro." + id++; saved.setProperty(prefix + ".name", entry.getKey()); saved.setProperty(prefix + ".key", entry.getValue().key); saved.setProperty(prefix + ".target", entry.getValue().target); saved.setProperty(prefix + ".spells", String.join("\n", entry.getValue().spells)); }
        // Writing to a ".tmp" sibling and then moving it over the real file replaces it in one
        // step, so a failed write leaves the previous file in place.
        Path temporary = storage.resolveSibling(storage.getFileName() + ".tmp"); try (OutputStream output = Files.newOutputStream(temporary)) { saved.store(output, "Named character macros"); }
        Files.move(temporary, storage, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }

    /**
     * Stopping first clears any pending request, and a fresh random runId makes replies to the old
     * run fail the id check in result().
     */
    void start(List<String> spells) { stop(); if (!beforeRun.getAsBoolean()) { status.setText("Select a player before running this macro."); return; } running = List.copyOf(spells); cursor = 0;
        // An empty list never starts the timer and leaves the status unchanged.
        runId = UUID.randomUUID().toString(); readyAt = 0; if (!running.isEmpty()) { timer.start(); status.setText("Running. STOP cancels remaining spells."); } }
    /**
     * Returns true when the key belongs to a macro that is running or was launched; "None" never
     * matches, and only the first matching macro is considered.
     */
    boolean hotkey(String pressed) { for (Saved candidate : saved.values()) if (!pressed.equals("None") && candidate.key.equals(pressed)) {
            if (candidate.spells.isEmpty()) return false;
            // Pressing the key of the macro already running is consumed without restarting it.
            if (timer.isRunning() && running.equals(candidate.spells)) return true;
            // The target is applied before start() so the run uses the macro's saved target; if
            // the run did not start, the status message is forwarded.
            target.setSelectedItem(candidate.target); start(candidate.spells); if (!timer.isRunning()) notifyStatus.accept(status.getText()); return true; } return false; }
    /**
     * Only the reply to the outstanding request is accepted; clearing request lets the next tick
     * proceed.
     */
    void result(String id, String code, String message) { if (request.isEmpty() || !request.equals(id)) return; request = "";
        // OK advances to the next spell and waits 2050 ms; RETRY waits the server-given
        // milliseconds but at least 50, e.g. "30" waits 50 and "800" waits 800.
        if (code.equals("OK")) { ++cursor; readyAt = System.currentTimeMillis() + 2_050; }
        else if (code.equals("RETRY")) try { readyAt = System.currentTimeMillis() + Math.max(50, Long.parseLong(message)); } catch (NumberFormatException failure) { stop(); status.setText("Invalid server timing response."); }
        else { stop(); status.setText("Stopped: " + message); notifyStatus.accept(status.getText()); } }
    /**
     * Clearing request and running makes any late reply ignored and leaves nothing for a restarted
     * timer to send.
     */
    void stop() { timer.stop(); running = List.of(); request = ""; }
}
