/*
 * Presents two side-by-side cards, health first and mana second, where the player picks a recovery
 * potion from the inventory, switches automatic use on or off and sets a threshold from 1 to 35
 * percent. The outer panel keeps the cards in a map keyed by kind. It passes every inventory
 * refresh to all cards and sends each status frame to the card named in that frame's first field.
 * A card cannot be saved until its first status arrives. It tracks unsaved edits and, on save,
 * sends one command string through the consumer given at construction.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;

/** Two clean columns of existing recovery potions; each applies independently. */
final class AutomaticPotions145 extends JPanel {
    /**
     * Insertion order keeps health before mana, matching the grid columns. The keys are the kind
     * strings that status frames carry in field 0.
     */
    final Map<String, Row> rows = new LinkedHashMap<>();
    /**
     * Receives each outgoing command string; rows call it only from save.
     */
    final Consumer<String> send;

    AutomaticPotions145(List<Wire.Frame> inventory, Consumer<String> send) {
        super(new BorderLayout(16, 16)); this.send = send;
        setPreferredSize(new Dimension(920, 740)); setBackground(ServiceUi145.BG);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        add(ServiceUi145.heading("Automatic potions", "Choose restorative potions and the health or mana threshold for each"), BorderLayout.NORTH);
        JPanel grid = ServiceUi145.panel(new GridLayout(1, 2, 16, 0));
        for (String kind : List.of("health", "mana")) { Row row = new Row(kind, inventory); rows.put(kind, row); grid.add(row); }
        JScrollPane scroll = new JScrollPane(grid); scroll.setBorder(BorderFactory.createEmptyBorder()); scroll.getViewport().setBackground(ServiceUi145.BG); scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);
        var note = ServiceUi145.prose("Only the selected restorative potion is consumed. Normal item and event restrictions apply. Automatic use stops when that potion runs out or the server rejects its use. Each card saves independently.");
        note.setRows(3); note.setPreferredSize(new Dimension(850, 76)); add(note, BorderLayout.SOUTH);
    }

    void inventory(List<Wire.Frame> inventory) { for (Row row : rows.values()) row.inventory(inventory); }
    /**
     * A frame whose first field is neither "health" nor "mana" has no row and is dropped without
     * any message.
     */
    void accept(Wire.Frame status) { Row row = rows.get(status.at(0)); if (row != null) row.accept(status); }

    final class Row extends JPanel {
        /**
         * choices holds the filtered inventory frames in the same order as the combo box items, so
         * a combo index is also a choices index. loaded means a status has arrived, dirty means
         * the user has edited since, and loading stops change handling while the code itself
         * updates the controls.
         */
        final String kind; List<Wire.Frame> choices; final JComboBox<String> potion; final JCheckBox enabled = new JCheckBox("Enable automatic use");
        /**
         * The default of 30 is also the value restored when a saved status reports zero; the model
         * refuses values outside 1 to 35.
         */
        final JSpinner percent = new JSpinner(new SpinnerNumberModel(30, 1, 35, 1));
        final JLabel supply = ServiceUi145.label("", 14); final JTextArea status = ServiceUi145.prose("Loading saved settings…"); final JButton save; boolean loaded, dirty, loading;

        Row(String kind, List<Wire.Frame> inventory) {
            super(new BorderLayout(10, 10)); this.kind = kind; setBackground(ServiceUi145.PANEL); setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(92, 70, 109)), BorderFactory.createEmptyBorder(18, 18, 18, 18)));
            add(ServiceUi145.label(kind.equals("mana") ? "MP recovery" : "HP recovery", 25), BorderLayout.NORTH);
            boolean mana = kind.equals("mana");
            // Keeps only frames whose ID equals the fixed kind-specific reward ID or numeric ID,
            // or matches the elixir size pattern, with "mana" or "life" chosen by kind. The same
            // filter is repeated in inventory(), so both must change together. Frame field 0 is
            // the ID, field 1 the display name and field 2 the count.
            choices = inventory.stream().filter(frame -> frame.at(0).equals("reward~b~daily97_" + (mana ? "mana" : "life")) || frame.at(0).equals(mana ? "11632" : "11631") || frame.at(0).matches("elixir_(small|medium|large|great|gods|creators|guardian|ancient)_" + (mana ? "mana" : "life"))).toList();
            potion = new JComboBox<>(choices.stream().map(frame -> frame.at(1)).toArray(String[]::new)); potion.setFont(new Font(Font.DIALOG, Font.PLAIN, 16)); enabled.setForeground(ServiceUi145.TEXT); enabled.setBackground(ServiceUi145.PANEL);
            JPanel controls = ServiceUi145.panel(new GridLayout(0, 1, 0, 8)); controls.add(enabled); controls.add(ServiceUi145.label("Use at or below (%)", 14)); controls.add(percent); controls.add(ServiceUi145.label("Selected potion", 14)); controls.add(potion); controls.add(supply); percent.setPreferredSize(new Dimension(160, 36)); potion.setPreferredSize(new Dimension(300, 36)); controls.setPreferredSize(new Dimension(300, 256)); add(controls);
            // Save starts disabled and only accept switches it on, so nothing can be saved before
            // the stored settings have loaded.
            JPanel bottom = ServiceUi145.panel(new BorderLayout(6, 6)); status.setRows(2); status.setPreferredSize(new Dimension(300, 52)); bottom.add(status); save = ServiceUi145.button("Save " + kind + " settings", this::save); save.putClientProperty("titan.primary", true); save.setEnabled(false); bottom.add(save, BorderLayout.SOUTH); add(bottom, BorderLayout.SOUTH);
            // Every control change goes through changed(), which marks the card dirty only once it
            // has loaded and only outside a programmatic update.
            enabled.addActionListener(event -> changed()); percent.addChangeListener(event -> changed()); potion.addActionListener(event -> changed()); updateSupply(); setPreferredSize(new Dimension(400, 460));
        }
        void inventory(List<Wire.Frame> inventory) {
            // The selection is remembered by item ID, not by index, because the rebuilt list may
            // reorder or drop entries.
            String selected = potion.getSelectedIndex() < 0 ? "" : choices.get(potion.getSelectedIndex()).at(0);
            List<Wire.Frame> update = inventory.stream().filter(frame -> frame.at(0).equals("reward~b~daily97_" + (kind.equals("mana") ? "mana" : "life")) || frame.at(0).equals(kind.equals("mana") ? "11632" : "11631") || frame.at(0).matches("elixir_(small|medium|large|great|gods|creators|guardian|ancient)_" + (kind.equals("mana") ? "mana" : "life"))).toList();
            // Rebuilding the items fires combo action events, and loading stays true throughout so
            // they do not mark the card dirty. The selection is cleared first, then set back to
            // the old ID if it is still present. Otherwise it stays empty and the supply label
            // reports no suitable potions.
            if (update.equals(choices)) return; loading = true; choices = update; potion.removeAllItems(); for (var frame : update) potion.addItem(frame.at(1)); potion.setSelectedIndex(-1); for (int i = 0; i < update.size(); i++) if (update.get(i).at(0).equals(selected)) potion.setSelectedIndex(i); loading = false; updateSupply();
        }
        void changed() { updateSupply(); if (!loading && loaded) { dirty = true; status.setText("Unsaved changes."); } }
        /**
         * Shows field 2 of the selected frame as the carried count.
         */
        void updateSupply() { int i = potion.getSelectedIndex(); supply.setText(i >= 0 ? choices.get(i).at(2) + " available in inventory" : "No suitable potions in inventory"); }
        void accept(Wire.Frame status) {
            // While the user has unsaved edits, incoming status is ignored so a server echo cannot
            // overwrite them. Status fields are kind, potion ID and threshold, and a threshold of
            // 0 means disabled. For example, "mana", id, "20" ticks the box, sets 20 and selects
            // the matching potion. The loop does not stop early, so with duplicate IDs the last
            // match wins.
            if (dirty) return; loading = true; int amount = Integer.parseInt(status.at(2)); enabled.setSelected(amount > 0); percent.setValue(amount > 0 ? amount : 30); int found = 0; for (int i = 0; i < choices.size(); i++) if (choices.get(i).at(0).equals(status.at(1))) { potion.setSelectedIndex(i); found = 1; }
            // If the setting is enabled but its potion is no longer carried, the selection is left
            // empty, so the player must choose a new potion or disable before saving again.
            if (amount > 0 && found == 0) potion.setSelectedIndex(-1);
            this.status.setText(amount == 0 ? "Saved: disabled." : found != 0 ? "Saved: uses at " + amount + "% or below." : "Saved potion is missing. Choose another potion or disable."); loading = false; loaded = true; save.setEnabled(true); updateSupply();
        }
        /**
         * commitEdit moves typed spinner text into the model and throws if the text cannot be
         * parsed. dirty is cleared before sending so that accept applies the server's reply. The
         * command is the kind followed either by the quoted potion ID and the percent, e.g. health
         * "id" 25, or by none 0 when disabled.
         */
        void save() { try { percent.commitEdit(); } catch (ParseException ignored) { status.setText("Enter a percentage from 1 to 35."); return; } int i = potion.getSelectedIndex(); if (enabled.isSelected() && i < 0) { status.setText("Choose a potion you carry before enabling."); return; } dirty = false; status.setText("Saving…"); send.accept("\\autopotion " + kind + " " + (enabled.isSelected() ? "\"" + choices.get(i).at(0) + "\" " + percent.getValue() : "none 0")); }
    }
}
