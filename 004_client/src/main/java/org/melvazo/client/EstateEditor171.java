/*
 * Builds the estate settings panel and turns each button press into an "ESTATE_CONFIG" command for
 * the supplied callback, with a tab-separated key and value as payload. The buttons read the
 * widgets when clicked. The creature, service and tile lists start empty, so "Save creature" and
 * "Move selected service" send nothing until update has filled them from an incoming frame.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;

final class EstateEditor171 extends JPanel {
    /**
     * toString returns only the label, so the combo boxes show the label while the handlers send
     * the id.
     */
    record Choice(String id, String label) { @Override public String toString() { return label; } }

    final JComboBox<Choice> from = new JComboBox<>(), to = new JComboBox<>(), creatures = new JComboBox<>();
    /**
     * Starts at 380 and stays between 1 and 540 in steps of 1.
     */
    final JSpinner level = new JSpinner(new SpinnerNumberModel(380, 1, 540, 1));
    final JTextField theme = new JTextField(24), art = new JTextField(24);
    final JLabel status = new JLabel("Open My estate to load your clan's settings.");

    EstateEditor171(BiConsumer<String,String> send) {
        super(new BorderLayout(12, 12)); setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        var hunting = new JPanel(new GridLayout(0, 2, 10, 10));
        hunting.add(new JLabel("Hunting level (1–540)")); hunting.add(level);
        hunting.add(new JLabel("Creature appearance")); hunting.add(creatures);
        JButton saveLevel = new JButton("Save hunting level"), saveMob = new JButton("Save creature");
        saveLevel.addActionListener(e -> send.accept("ESTATE_CONFIG", "huntLevel\t" + level.getValue()));
        // When the list is empty the selection is null, the pattern match fails and nothing is
        // sent.
        saveMob.addActionListener(e -> {
            if (creatures.getSelectedItem() instanceof Choice c) send.accept("ESTATE_CONFIG", "huntMob\t" + c.id());
        });
        hunting.add(saveLevel); hunting.add(saveMob);
        hunting.add(new JLabel("Service to relocate")); hunting.add(from);
        hunting.add(new JLabel("Empty ground-floor tile")); hunting.add(to);
        JButton move = new JButton("Move selected service");
        move.addActionListener(e -> {
            // Both lists need a selection. The payload joins the two ids with a space, for example
            // "place\t12 40".
            if (from.getSelectedItem() instanceof Choice a && to.getSelectedItem() instanceof Choice b)
                send.accept("ESTATE_CONFIG", "place\t" + a.id() + " " + b.id());
        });
        hunting.add(new JLabel("Paths and stairs stay connected.")); hunting.add(move);
        hunting.add(new JLabel("Hunting set name")); hunting.add(theme);
        hunting.add(new JLabel("Approved item artwork filename (optional)")); hunting.add(art);
        JButton gear = new JButton("Create themed hunting set");
        gear.addActionListener(e -> {
            // A blank name sends nothing. The artwork may be empty, which gives a payload ending
            // in "|", such as "gearTheme\tKeep|".
            if (!theme.getText().isBlank())
                send.accept("ESTATE_CONFIG", "gearTheme\t" + theme.getText().strip() + "|" + art.getText().strip());
        });
        hunting.add(new JLabel("Normal loot stats; drops at the saved hunting level.")); hunting.add(gear);
        add(hunting, BorderLayout.NORTH); add(status, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(850, 460));
    }

    void update(Wire.Frame frame) {
        // Field 5 is read below, so frames with fewer than six fields are ignored whole.
        if (frame.fields().size() < 6) return;
        // A seventh field equal to "append" keeps the current entries and adds to them. Any other
        // frame clears all three lists and puts back the default creature entry, whose id is
        // empty.
        if (frame.fields().size() <= 6 || !frame.at(6).equals("append")) {
            from.removeAllItems(); to.removeAllItems(); creatures.removeAllItems();
            creatures.addItem(new Choice("", "Varied estate creatures"));
        }
        for (String line : frame.at(2).split("\n")) {
            // Each row is tile, floor, kind and name. The limit of 4 keeps any tabs inside the
            // name. A label reads, for example, "Sanctuary Walk · tile 40 · floor 0". One row can
            // go into both lists.
            String[] p = line.split("\t", 4); if (p.length < 4) continue;
            Choice item = new Choice(p[0], p[3] + " · tile " + p[0] + " · floor " + p[1]);
            if (Set.of("SHOP","SCRIBE","GUILD","BANK","INN","BAR","LAB","DUMP").contains(p[2])) from.addItem(item);
            if (p[1].equals("0") && p[3].equals("Sanctuary Walk")) to.addItem(item);
        }
        for (String line : frame.at(3).split("\n")) {
            // Each row is an id and a label. The row whose id equals field 5 becomes the
            // selection.
            String[] p = line.split("\t", 2); if (p.length != 2) continue;
            var choice = new Choice(p[0], p[1]); creatures.addItem(choice);
            if (p[0].equals(frame.at(5))) creatures.setSelectedItem(choice);
        }
        // A non-numeric level leaves the spinner at its current value.
        try { level.setValue(Integer.parseInt(frame.at(4))); } catch (NumberFormatException ignored) {}
        status.setText("Leader controls. Shops and the entrance remain safe; open grounds are hunting areas.");
    }
}
