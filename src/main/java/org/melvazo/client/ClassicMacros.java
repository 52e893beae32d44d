/*
 * Swing panel for building, saving and replaying named spell sequences. The user picks spells from
 * a searchable library into an ordered casting list, then saves that list under a name with an
 * optional hotkey and target into a properties file. The names combo holds the current selection,
 * and select() copies the chosen entry into the editing list, name field, hotkey and target. A run
 * hands one spell at a time to the execute callback, tagged with a request id. A 100 ms timer then
 * waits until result() acknowledges that id before it moves on, so at most one spell is ever
 * waiting for a reply.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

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

final class ClassicMacros extends JPanel {
    /**
     * The editable casting order. Adding from the library and loading from storage both cap it at
     * 50 entries.
     */
    final DefaultListModel<String> sequence = new DefaultListModel<>(); final JList<String> list = new JList<>(sequence);
    final JLabel status = new JLabel("Choose spells, then save or run.");
    /**
     * cursor indexes the next spell in running. request holds the id of the unanswered call and is
     * empty when none is pending. runId is fresh for each run, so a late reply from an earlier run
     * never matches. sentAt starts the 15 s reply timeout, and readyAt is the earliest time the
     * next spell may be sent.
     */
    final Timer timer; int cursor; List<String> running = List.of(); String request = "", runId = ""; long sentAt, readyAt;
    final JTextField nameField = new JTextField();
    final Map<String, Saved> saved = new LinkedHashMap<>(); final JComboBox<String> names = new JComboBox<>(), keys = new JComboBox<>(); final java.nio.file.Path storage;
    /**
     * Hooks set by the owner. notifyStatus receives messages meant for outside this panel, and
     * beforeRun can veto start(); both default to a no-op and to always allowing a run.
     */
    java.util.function.Consumer<String> notifyStatus = s -> {}; java.util.function.BooleanSupplier beforeRun = () -> true;
    final DefaultListModel<String> macroNames = new DefaultListModel<>(); final JList<String> macroList = new JList<>(macroNames); final JComboBox<String> target = new JComboBox<>(new String[]{"Self", "Selected player"});
    final DefaultListModel<String> libraryModel = new DefaultListModel<>(); final JList<String> library = new JList<>(libraryModel); final JTextField spellSearch = new JTextField();
    final JComboBox<String> choice = new JComboBox<>(); JButton addVisibleSpell;

    ClassicMacros(ClassicSkin skin, java.nio.file.Path storage, List<String> available, BiConsumer<String, String> execute, BooleanSupplier stillOnline) {
        this.storage = storage.resolveSibling(storage.getFileName() + ".properties");
        setLayout(new BorderLayout(8, 8)); setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18)); setBackground(new Color(224, 224, 201));
        setPreferredSize(new Dimension(450, 410)); available(available); JPanel add = new JPanel(new BorderLayout()); add.setOpaque(false); add.add(choice); JButton addButton = new JButton("ADD"); add.add(addButton, BorderLayout.EAST); add(add, BorderLayout.NORTH);
        add(new JScrollPane(list)); JPanel bottom = new JPanel(new GridLayout(3,1,3,3)); bottom.setOpaque(false); JPanel controls = new JPanel(); controls.setOpaque(false);
        JButton remove = new JButton("REMOVE"), up = new JButton("UP"), save = new JButton("SAVE"), run = new JButton("RUN"), stop = new JButton("STOP");
        controls.add(remove); controls.add(up); controls.add(save); bottom.add(controls); JPanel endcontrols = new JPanel(); endcontrols.setOpaque(false); endcontrols.add(run); endcontrols.add(stop); bottom.add(endcontrols); bottom.add(status); add(bottom, BorderLayout.SOUTH);
        // Per tick, in order: a lost connection stops the run. A pending request blocks sending
        // until 15000 ms pass, then stops without moving the cursor. Otherwise sending waits for
        // readyAt.
        timer = new Timer(100, event -> { if (!stillOnline.getAsBoolean()) { stop(); status.setText("Stopped: disconnected."); return; } long now = System.currentTimeMillis(); if (!request.isEmpty()) { if (now - sentAt > 15000) { stop(); status.setText("Stopped: no server reply. No spells skipped."); notifyStatus.accept(status.getText()); } return; }
            // Builds the id as runId plus ":" plus the cursor, for example "abc:2" for the third
            // spell, and records the send time. The cursor only advances when result() reports OK.
            if (now < readyAt) return; if (cursor >= running.size()) { stop(); status.setText("Sequence complete."); return; } String spell = running.get(cursor); request = runId + ":" + cursor; sentAt = now; execute.accept(request, spell); status.setText("Waiting for " + (cursor + 1) + " / " + running.size() + ": " + spell); });
        addButton.addActionListener(event -> { if (library.getSelectedValue() != null && sequence.size() < 50) sequence.addElement(library.getSelectedValue()); });
        remove.addActionListener(event -> { int i = list.getSelectedIndex(); if (i >= 0) sequence.remove(i); });
        up.addActionListener(event -> { int i = list.getSelectedIndex(); if (i > 0) { String s = sequence.remove(i); sequence.add(i - 1, s); list.setSelectedIndex(i - 1); } });
        save.addActionListener(event -> saveSelected());
        run.addActionListener(event -> start(Collections.list(sequence.elements()))); stop.addActionListener(event -> { stop(); status.setText("Stopped."); });
        // Fills the sequence from the plain list file. Lines not in the available spell list are
        // dropped, and only the first 50 kept spells are loaded.
        if (Files.exists(storage)) try { for (String s : Files.readAllLines(storage)) if (available.contains(s) && sequence.size() < 50) sequence.addElement(s); } catch (Exception e) { status.setText("Saved sequence could not be read."); }
        names.setEditable(true); keys.addItem("None"); for (int i = 1; i <= 9; i++) keys.addItem(String.valueOf(i)); for (int i = 1; i <= 12; i++) keys.addItem("F" + i);
        JPanel quickOptions = new JPanel(new GridLayout(3,1,4,4)); quickOptions.setOpaque(false); JPanel saveRow = new JPanel(new BorderLayout(5,0)); saveRow.setOpaque(false); saveRow.add(names); saveRow.add(keys, BorderLayout.EAST);
        JButton deleteList = new JButton("DELETE LIST"); saveRow.add(deleteList, BorderLayout.WEST); quickOptions.add(saveRow); quickOptions.add(target); quickOptions.add(add); add(quickOptions, BorderLayout.NORTH);
        // Each "<prefix>.name" key yields one macro; its spells, key and target are read under the
        // same prefix. Spells are split on newlines with blank lines dropped, key defaults to
        // "None" and target to "Self". If two entries share a name, the later one read overwrites
        // the earlier one in the map.
        try { if (Files.exists(this.storage)) { Properties p = new Properties(); try (InputStream in = Files.newInputStream(this.storage)) { p.load(in); } for (String key : p.stringPropertyNames()) if (key.endsWith(".name")) { String prefix = key.substring(0, key.length() - 5); saved.put(p.getProperty(key), new Saved(Arrays.stream(p.getProperty(prefix + ".spells", "").split("\n")).filter(s -> !s.isBlank()).limit(50).toList(), p.getProperty(prefix + ".key", "None"), p.getProperty(prefix + ".target", "Self"))); } } } catch (Exception e) { status.setText("Saved macros could not be read."); }
        // With no stored macros, the plain list becomes a "Buffs" macro. Choosing a name loads it
        // and mirrors the choice in macroList. Delete removes the entry, clears the editing list
        // and reloads whatever the combo now selects; when no names are left it resets the fields,
        // then writes the remaining macros to disk.
        if (saved.isEmpty()) saved.put("Buffs", new Saved(Collections.list(sequence.elements()), "None", "Self")); saved.keySet().forEach(names::addItem); names.addActionListener(event -> { select(); macroList.setSelectedValue(names.getSelectedItem(), true); }); deleteList.addActionListener(event -> { Object name = names.getSelectedItem(); if (name != null) { saved.remove(name.toString()); names.removeItem(name); sequence.clear(); select(); if (names.getItemCount() == 0) { names.getEditor().setItem(""); nameField.setText(""); keys.setSelectedItem("None"); target.setSelectedItem("Self"); } refreshMacroNames(); try { persist(); } catch (Exception e) { status.setText("Could not save deletion."); } } }); select(); organize(addButton, remove, up, save, run, stop, deleteList);
    }

    /**
     * Rebuilds the visible library from choice by case-insensitive substring match; an empty query
     * keeps every spell. The previous selection is kept if it still matches, else the first match
     * is selected.
     */
    private void filterLibrary() { Object previous = library.getSelectedValue(); libraryModel.clear(); String query = spellSearch.getText().strip().toLowerCase(java.util.Locale.ROOT); for (int i = 0; i < choice.getItemCount(); i++) { String spell = choice.getItemAt(i); if (spell.toLowerCase(java.util.Locale.ROOT).contains(query)) libraryModel.addElement(spell); } library.setSelectedValue(previous, true);
        // addVisibleSpell is null until organize() runs, because available() calls this from the
        // constructor first. An empty result clears choice so that no hidden spell stays selected.
        if (library.getSelectedIndex() < 0 && !libraryModel.isEmpty()) library.setSelectedIndex(0); if (addVisibleSpell != null) addVisibleSpell.setEnabled(library.getSelectedValue() != null); if (library.getSelectedValue() == null) choice.setSelectedIndex(-1); }

    // Replaces the compact layout built by the constructor with the full macro editor.
    private void organize(JButton addButton, JButton remove, JButton up, JButton save, JButton run, JButton stop, JButton deleteList) { removeAll(); setPreferredSize(new Dimension(840, 570)); setLayout(new BorderLayout(12, 12)); JPanel header = new JPanel(new GridLayout(2,3,8,5)); header.add(new JLabel("Macro name — type to save a new list")); header.add(new JLabel("Hotkey")); header.add(new JLabel("Target")); header.add(nameField); header.add(keys); header.add(target); add(header, BorderLayout.NORTH);
        JPanel leftPanel = new JPanel(new BorderLayout(6,6)); JPanel picker = new JPanel(new BorderLayout(4,4)); picker.add(new JLabel("Available buffs"), BorderLayout.NORTH); picker.add(spellSearch); spellSearch.setToolTipText("Search spells; double-click one to add it"); leftPanel.add(picker, BorderLayout.NORTH); library.setFixedCellHeight(28); leftPanel.add(new JScrollPane(library)); addButton.setText("Add selected spell →"); leftPanel.add(addButton, BorderLayout.SOUTH); addVisibleSpell = addButton;
        // Keeps choice in step with the library row and enables Add only while a spell is
        // selected.
        library.addListSelectionListener(event -> { choice.setSelectedItem(library.getSelectedValue()); addVisibleSpell.setEnabled(library.getSelectedValue() != null); });
        // Requires the double-click to land inside a row's bounds, not just in the empty space
        // below the last row, before it reuses the Add button's action.
        library.addMouseListener(new java.awt.event.MouseAdapter() { @Override public void mouseClicked(java.awt.event.MouseEvent event) { if (event.getClickCount() == 2 && library.locationToIndex(event.getPoint()) >= 0 && library.getCellBounds(library.locationToIndex(event.getPoint()), library.locationToIndex(event.getPoint())).contains(event.getPoint())) addButton.doClick(); } });
        spellSearch.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() { public void insertUpdate(javax.swing.event.DocumentEvent event) { filterLibrary(); } public void removeUpdate(javax.swing.event.DocumentEvent event) { filterLibrary(); } public void changedUpdate(javax.swing.event.DocumentEvent event) { filterLibrary(); } });
        JPanel rightPanel = new JPanel(new BorderLayout(6,6)); rightPanel.add(new JLabel("Casting order"), BorderLayout.NORTH); list.setFixedCellHeight(28);
        list.setCellRenderer(new DefaultListCellRenderer() { @Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) { return super.getListCellRendererComponent(list, (index + 1) + ". " + value, index, selected, focus); } });
        // Move down mirrors UP: the last row or no selection does nothing, and selection follows
        // the moved spell.
        rightPanel.add(new JScrollPane(list)); JPanel sequenceControls = new JPanel(new GridLayout(1,3,6,0)); up.setText("Move up"); JButton down = new JButton("Move down"); down.addActionListener(event -> { int i = list.getSelectedIndex(); if (i >= 0 && i < sequence.size() - 1) { String spell = sequence.remove(i); sequence.add(i + 1, spell); list.setSelectedIndex(i + 1); } }); remove.setText("Remove"); sequenceControls.add(up); sequenceControls.add(down); sequenceControls.add(remove); rightPanel.add(sequenceControls, BorderLayout.SOUTH);
        JPanel candidates = new JPanel(new GridLayout(1,2,14,0)); candidates.add(leftPanel); candidates.add(rightPanel); JPanel macrosPanel = new JPanel(new BorderLayout(6,6)); macrosPanel.add(new JLabel("Saved macros"), BorderLayout.NORTH); macroList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); macroList.setFixedCellHeight(30); macroList.setVisibleRowCount(10); macrosPanel.add(new JScrollPane(macroList)); macrosPanel.setPreferredSize(new Dimension(185, 0));
        // The equality check breaks the loop with the names listener, which sets macroList's
        // selection in turn. Adjusting events are ignored so a drag does not load every macro it
        // passes over.
        macroList.addListSelectionListener(event -> { if (!event.getValueIsAdjusting() && macroList.getSelectedValue() != null && !java.util.Objects.equals(names.getSelectedItem(), macroList.getSelectedValue())) names.setSelectedItem(macroList.getSelectedValue()); }); JPanel center = new JPanel(new BorderLayout(12,0)); center.add(macrosPanel, BorderLayout.WEST); center.add(candidates); add(center); refreshMacroNames();
        // New list only clears the editor; nothing is stored until Save list runs with a typed
        // name.
        JPanel footer = new JPanel(new BorderLayout(8,8)); JPanel actions = new JPanel(new GridLayout(1,6,6,0)); JButton newList = new JButton("New list"); newList.addActionListener(event -> { macroList.clearSelection(); names.setSelectedItem(""); nameField.setText(""); sequence.clear(); keys.setSelectedItem("None"); target.setSelectedItem("Self"); status.setText("Enter a name, add spells, choose a hotkey, then Save."); }); save.setText("Save list"); deleteList.setText("Delete list"); run.setText("Run macro"); stop.setText("Stop"); actions.add(newList); actions.add(save); actions.add(deleteList); actions.add(run); actions.add(stop); footer.add(actions); footer.add(status, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH); filterLibrary(); }
    /**
     * Removes duplicates and sorts the spell names, and restores the prior choice only if that
     * spell is still offered.
     */
    void available(List<String> spells) { Object previous = choice.getSelectedItem(); choice.removeAllItems(); spells.stream().distinct().sorted().forEach(choice::addItem); if (previous != null && spells.contains(previous)) choice.setSelectedItem(previous); filterLibrary(); }
    /**
     * Rebuilds the sidebar from saved in insertion order, keeping the combo's current name
     * selected.
     */
    void refreshMacroNames() { Object previous = names.getSelectedItem(); macroNames.clear(); saved.keySet().forEach(macroNames::addElement); macroList.setSelectedValue(previous, true); }

    /**
     * String.valueOf turns a null selection into "null", which normally has no entry, so the
     * editor is left unchanged.
     */
    void select() { Saved selected = saved.get(String.valueOf(names.getSelectedItem())); if (selected != null) { nameField.setText(String.valueOf(names.getSelectedItem())); sequence.clear(); selected.spells.forEach(sequence::addElement); keys.setSelectedItem(selected.key); target.setSelectedItem(selected.target); } }
    /**
     * The name must be 1 to 80 characters after stripping. A hotkey other than "None" must not
     * belong to a different name, while re-saving the same name with its own key is allowed. The
     * map entry is replaced before persist(), so if the write fails the change stays in memory and
     * the error message is shown.
     */
    void saveSelected() { String name = nameField.getText().strip(); String key = String.valueOf(keys.getSelectedItem()); if (name.isEmpty() || name.length() > 80) { status.setText("Enter a name, up to 80 characters."); return; } if (!key.equals("None") && saved.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(name) && entry.getValue().key.equals(key))) { status.setText("That hotkey belongs to another macro."); return; } saved.put(name, new Saved(List.copyOf(Collections.list(sequence.elements())), key, String.valueOf(target.getSelectedItem()))); try { persist(); boolean exists = false; for (int i = 0; i < names.getItemCount(); i++) exists |= names.getItemAt(i).equals(name); if (!exists) names.addItem(name); names.setSelectedItem(name); refreshMacroNames(); status.setText("Saved: " + name + (key.equals("None") ? "" : " — " + key + " overrides its normal action")); } catch (Exception e) { status.setText("Could not save: " + e.getMessage()); } }
    /**
     * Resets every macro bound to key to "None", writes to disk only if something changed, and
     * calls select() so the editor shows the cleared hotkey.
     */
    void releaseKey(String key) { boolean changed = false; for (Map.Entry<String, Saved> entry : saved.entrySet()) if (entry.getValue().key.equals(key)) { entry.setValue(new Saved(entry.getValue().spells, "None", entry.getValue().target)); changed = true; } if (changed) try { persist(); select(); notifyStatus.accept("Previous macro shortcut cleared for spell key " + key + "."); } catch (Exception e) { notifyStatus.accept("Could not save macro shortcut change."); } }
    /**
     * Entries are numbered macro.0, macro.1, and so on in map order, so gaps left by earlier
     * deletions are closed on each write. Spells are joined with newlines, matching the split used
     * when loading.
     */
    void persist() throws Exception { Files.createDirectories(storage.getParent()); Properties p = new Properties(); int i = 0; for (Map.Entry<String, Saved> entry : saved.entrySet()) { String prefix = "macro." + i++; p.setProperty(prefix + ".name", entry.getKey()); p.setProperty(prefix + ".key", entry.getValue().key); p.setProperty(prefix + ".target", entry.getValue().target); p.setProperty(prefix + ".spells", String.join("\n", entry.getValue().spells)); }
        // The data is written to a ".tmp" sibling first and then moved over the target, so a
        // failed write leaves the previous file in place.
        java.nio.file.Path output = storage.resolveSibling(storage.getFileName() + ".tmp"); try (java.io.OutputStream out = Files.newOutputStream(output)) { p.store(out, "Named character macros"); } Files.move(output, storage, StandardCopyOption.REPLACE_EXISTING); }
    /**
     * Stops any current run first. readyAt of 0 lets the next tick send the first spell
     * immediately, and an empty list never starts the timer.
     */
    void start(List<String> spells) { stop(); if (!beforeRun.getAsBoolean()) { status.setText("Select a player before running this macro."); return; } running = List.copyOf(spells); cursor = 0; runId = java.util.UUID.randomUUID().toString(); readyAt = 0; if (!running.isEmpty()) { timer.start(); status.setText("Running. STOP cancels remaining spells."); } }
    /**
     * Returns true when a macro owns the key, even if beforeRun blocked the run, which is then
     * reported through notifyStatus. A key whose macro is empty returns false. Pressing the key
     * again while that same spell list is running does not restart it.
     */
    boolean hotkey(String key) { for (Saved macro : saved.values()) if (!key.equals("None") && macro.key.equals(key)) { if (macro.spells.isEmpty()) return false; if (timer.isRunning() && running.equals(macro.spells)) return true; target.setSelectedItem(macro.target); start(macro.spells); if (!timer.isRunning()) notifyStatus.accept(status.getText()); return true; } return false; }
    /**
     * Only a reply whose id matches the pending request counts. OK advances and waits 2050 ms.
     * RETRY keeps the cursor and waits the number of milliseconds in detail, at least 50, so "0"
     * becomes 50. Any other status stops the run. The status parameter hides the label field, so
     * the label is reached as this.status.
     */
    void result(String id, String status, String detail) { if (request.isEmpty() || !request.equals(id)) return; request = ""; if (status.equals("OK")) { cursor++; readyAt = System.currentTimeMillis() + 2050; } else if (status.equals("RETRY")) try { readyAt = System.currentTimeMillis() + Math.max(50, Long.parseLong(detail)); } catch (NumberFormatException e) { stop(); this.status.setText("Invalid server timing response."); } else { stop(); this.status.setText("Stopped: " + detail); notifyStatus.accept(this.status.getText()); } }
    /**
     * Clearing request makes result() ignore any reply still in flight.
     */
    void stop() { timer.stop(); running = List.of(); request = ""; }
    /**
     * Immutable saved macro: ordered spells, hotkey or "None", and target label.
     */
    record Saved(List<String> spells, String key, String target) {}
}
