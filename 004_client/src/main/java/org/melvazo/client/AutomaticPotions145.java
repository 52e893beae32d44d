/*
 * Configures automatic health and mana potions as two independent cards, kept in insertion order
 * under their kind. Each card filters the inventory frames to the restorative potions of its kind.
 * The user can enable automatic use, set a threshold and pick a potion, and saving sends an
 * autopotion command. Settings frames are routed through accept by their first field, and
 * inventory updates rebuild each card's choices while keeping the chosen token. A card's Save
 * button stays disabled until that card has loaded its first settings frame.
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
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;

final class AutomaticPotions145 extends JPanel {
    /**
     * Keyed by "health" and "mana"; the insertion order puts the health card on the left.
     */
    final Map<String, Row> rows = new LinkedHashMap<>();
    final Consumer<String> send;

    AutomaticPotions145(List<Wire.Frame> inventory, Consumer<String> send) {
        super(new BorderLayout(16, 16));
        this.send = send;
        setPreferredSize(new Dimension(920, 550)); setBackground(ServiceUi145.BG);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        add(ServiceUi145.heading("Automatic potions",
                "Choose restorative potions and the health or mana threshold for each"), BorderLayout.NORTH);
        JPanel columns = ServiceUi145.panel(new GridLayout(1, 2, 16, 0));
        for (String kind : List.of("health", "mana")) {
            Row row = new Row(kind, inventory); rows.put(kind, row); columns.add(row);
        }
        add(columns, BorderLayout.CENTER);
        JTextArea note = ServiceUi145.prose("Only the selected restorative potion is consumed. "
                + "Normal item and event restrictions apply. Automatic use stops when that potion "
                + "runs out or the server rejects its use. Each card saves independently.");
        note.setRows(3); note.setPreferredSize(new Dimension(850, 76)); add(note, BorderLayout.SOUTH);
    }

    void inventory(List<Wire.Frame> frames) { for (Row row : rows.values()) row.inventory(frames); }
    /**
     * Frames whose first field names any other kind are silently ignored.
     */
    void accept(Wire.Frame frame) { Row row = rows.get(frame.at(0)); if (row != null) row.accept(frame); }

    final class Row extends JPanel {
        /**
         * choices runs parallel to the box items, so box index i always refers to choices.get(i).
         */
        final String kind; List<Wire.Frame> choices; final JComboBox<String> choice;
        final JCheckBox enabled = new JCheckBox("Enable automatic use");
        /**
         * Defaults to 30 and accepts 1 to 90 in steps of 5.
         */
        final JSpinner threshold = new JSpinner(new SpinnerNumberModel(30, 1, 90, 5));
        final JLabel supply = ServiceUi145.label("", 14);
        final JTextArea status = ServiceUi145.prose("Loading saved settings…"); final JButton save;
        /**
         * loaded turns true after the first settings frame, dirty marks user edits made after
         * that, and loading suppresses change handling while code rewrites the controls.
         */
        boolean loaded, dirty, loading;

        Row(String potionKind, List<Wire.Frame> frames) {
            super(new BorderLayout(10, 10)); kind = potionKind;
            setBackground(ServiceUi145.PANEL);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(92, 70, 109)),
                    BorderFactory.createEmptyBorder(18, 18, 18, 18)));
            add(ServiceUi145.label(kind.equals("mana") ? "MP recovery" : "HP recovery", 25), BorderLayout.NORTH);
            boolean mana = kind.equals("mana");
            // Keeps a frame when its first field is the daily reward token, the fixed numeric
            // token or an elixir of one of the listed sizes, each with the suffix for this kind.
            // The same test is repeated in inventory and must stay identical to it.
            choices = frames.stream().filter(frame -> frame.at(0).equals("reward~b~daily97_" + (mana ? "mana" : "life"))
                            || frame.at(0).equals(mana ? "11632" : "11631")
                            || frame.at(0).matches("elixir_(small|medium|large|great|gods|creators|guardian|ancient)_"
                            + (mana ? "mana" : "life"))).toList();
            choice = new JComboBox<>(choices.stream().map(frame -> frame.at(1)).toArray(String[]::new));
            choice.setFont(new Font("Dialog", Font.PLAIN, 16));
            enabled.setForeground(ServiceUi145.TEXT); enabled.setBackground(ServiceUi145.PANEL);
            JPanel form = ServiceUi145.panel(new GridLayout(0, 1, 0, 8));
            form.add(enabled); form.add(ServiceUi145.label("Use at or below (%)", 14));
            form.add(threshold); form.add(ServiceUi145.label("Selected potion", 14)); form.add(choice);
            form.add(supply); add(form, BorderLayout.CENTER);
            JPanel footer = ServiceUi145.panel(new BorderLayout(6, 6));
            status.setRows(2); status.setPreferredSize(new Dimension(300, 52)); footer.add(status);
            // Save starts disabled and is first enabled in accept, so nothing is saved before the
            // stored settings arrive.
            save = ServiceUi145.button("Save " + kind + " settings", this::save); save.putClientProperty("titan.primary", Boolean.TRUE);
            save.setEnabled(false); footer.add(save, BorderLayout.SOUTH); add(footer, BorderLayout.SOUTH);
            enabled.addActionListener(_event -> changed());
            threshold.addChangeListener(_event -> changed());
            // A non-empty box starts with its first item selected, so the supply line shows that
            // potion's count immediately.
            choice.addActionListener(_event -> changed()); updateSupply();
        }
        void inventory(List<Wire.Frame> frames) {
            // Remembers the selected frame's first field so the same potion can be reselected
            // after a rebuild; it is empty when nothing is selected.
            String token = choice.getSelectedIndex() < 0 ? "" : choices.get(choice.getSelectedIndex()).at(0);
            var next = frames.stream().filter(frame -> frame.at(0).equals("reward~b~daily97_" + (kind.equals("mana") ? "mana" : "life"))
                    || frame.at(0).equals(kind.equals("mana") ? "11632" : "11631")
                    || frame.at(0).matches("elixir_(small|medium|large|great|gods|creators|guardian|ancient)_"
                    + (kind.equals("mana") ? "mana" : "life"))).toList();
            // An unchanged list returns early, so a repeated inventory update leaves the selection
            // and the dirty state alone.
            if (next.equals(choices)) return;
            // removeAllItems and addItem fire action events; with loading set, changed only
            // updates the supply line and does not mark the card dirty.
            loading = true; choices = next; choice.removeAllItems();
            for (Wire.Frame frame : next) choice.addItem(frame.at(1));
            choice.setSelectedIndex(-1);
            // For example, with B selected from [A, B] and a new list [B, C], B is reselected at
            // index 0; if the token is gone the box stays at -1.
            for (int i = 0; i < next.size(); i++) if (next.get(i).at(0).equals(token)) choice.setSelectedIndex(i);
            loading = false; updateSupply();
        }
        /**
         * Only user edits after the first load count as unsaved, so programmatic updates never
         * flag the card.
         */
        void changed() { updateSupply(); if (!loading && loaded) { dirty = true; status.setText("Unsaved changes."); } }
        void updateSupply() { int index = choice.getSelectedIndex();
            supply.setText(index >= 0 ? choices.get(index).at(2) + " available in inventory" : "No suitable potions in inventory"); }
        /**
         * Field 1 is the potion token and field 2 the threshold, where 0 means disabled. While the
         * user has unsaved edits, incoming frames are dropped so those edits are not overwritten.
         * A frame with 0 turns the box off and resets the spinner to 30.
         */
        void accept(Wire.Frame frame) { if (dirty) return; loading = true;
            int value = Integer.parseInt(frame.at(2)); enabled.setSelected(value > 0);
            threshold.setValue(value > 0 ? value : 30); boolean present = false;
            for (int i = 0; i < choices.size(); i++) if (choices.get(i).at(0).equals(frame.at(1))) { choice.setSelectedIndex(i); present = true; }
            // If the saved potion is no longer carried, the selection is cleared so the user must
            // choose again before saving an enabled setting.
            if (value > 0 && !present) choice.setSelectedIndex(-1);
            status.setText(value == 0 ? "Saved: disabled." : present
                    ? "Saved: uses at " + value + "% or below." : "Saved potion is missing. Choose another potion or disable.");
            loading = false; loaded = true; save.setEnabled(true); updateSupply();
        }
        void save() {
            // commitEdit moves the typed spinner text into the model; text it cannot parse aborts
            // the save with a message.
            try { threshold.commitEdit(); } catch (ParseException ex) {
                status.setText("Enter a percentage from 1 to 90."); return;
            }
            int index = choice.getSelectedIndex();
            // An enabled setting needs a carried potion, because the command must name its token.
            if (enabled.isSelected() && index < 0) { status.setText("Choose a potion you carry before enabling."); return; }
            // dirty is cleared before sending, so the next settings frame for this card is applied
            // rather than dropped.
            dirty = false; status.setText("Saving…");
            // Sends either the quoted token and the threshold, as in health "token" 40, or none 0
            // to disable.
            send.accept("\\autopotion " + kind + " " + (enabled.isSelected()
                    ? "\"" + choices.get(index).at(0) + "\" " + threshold.getValue() : "none 0"));
        }
    }
}
