/*
 * Shows a strip for picking, summoning and dismissing familiars. refresh stores the latest rows
 * and the combat flag, rebuilds the combo box only when the names changed, then calls update.
 * update enables the buttons and sets the status text from the selected row. Commands go to the
 * callback as "summon_pet" with the name, or "hide_pet" with an empty payload.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class FamiliarControls120 extends JPanel {
    final JComboBox<String> pets = new JComboBox<>();
    final JButton summon = new JButton("Summon familiar"), dismiss = new JButton("Unsummon familiar");
    final JLabel status = new JLabel("Use a familiar summoning potion to acquire a pet.");
    /**
     * refresh writes this state and update reads it. Before the first refresh, rows is empty and
     * both buttons are disabled.
     */
    List<Wire.Frame> rows = List.of(); boolean fighting;

    FamiliarControls120(BiConsumer<String,String> send) {
        super(new BorderLayout(4, 4)); setOpaque(false);
        // One control a row, so the strip fits a narrow book page.
        JPanel commands = new JPanel(new GridLayout(0, 1, 0, 4)); commands.setOpaque(false);
        commands.add(new JLabel("Familiars")); commands.add(pets); commands.add(summon); commands.add(dismiss);
        add(commands, BorderLayout.NORTH); add(status, BorderLayout.SOUTH);
        // Every change of selection recomputes the buttons and the status.
        pets.addActionListener(e -> update());
        summon.addActionListener(e -> { if (pets.getSelectedItem() != null) send.accept("summon_pet", pets.getSelectedItem().toString()); });
        dismiss.addActionListener(e -> send.accept("hide_pet", ""));
    }

    void refresh(List<Wire.Frame> familiars, boolean combat) {
        rows = List.copyOf(familiars); fighting = combat;
        List<String> names = rows.stream().map(r -> r.at(0)).toList();
        String selected = Objects.toString(pets.getSelectedItem(), "");
        List<String> existing = new ArrayList<>();
        for (int i = 0; i < pets.getItemCount(); i++) existing.add(pets.getItemAt(i));
        // The model is replaced only when the names differ, so an unchanged list keeps its
        // selection. After a replacement, the old choice is selected again if it still exists.
        if (!existing.equals(names)) {
            pets.setModel(new DefaultComboBoxModel<>(names.toArray(String[]::new)));
            if (names.contains(selected)) pets.setSelectedItem(selected);
        }
        update();
    }

    void update() {
        // Column 0 is the name, 1 the level and 6 the active flag. Column 9 is shown as text.
        var row = rows.stream().filter(r -> r.at(0).equals(pets.getSelectedItem())).findFirst().orElse(null);
        // Boolean.parseBoolean is true only for "true" in any case. Summon needs the selected
        // familiar to be inactive, while dismiss needs any familiar to be active.
        summon.setEnabled(!fighting && row != null && !Boolean.parseBoolean(row.at(6)));
        dismiss.setEnabled(!fighting && rows.stream().anyMatch(r -> Boolean.parseBoolean(r.at(6))));
        status.setText(fighting ? "Finish combat before changing familiars." :
                row == null ? "Use a familiar summoning potion to acquire a pet." :
                row.at(0) + " · Level " + row.at(1) + " · " + row.at(9) + " · One familiar active at a time");
    }
}
