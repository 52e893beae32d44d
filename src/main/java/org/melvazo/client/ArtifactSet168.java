/*
 * Prices a full artifact set in Titanium from a level, a modifier, four allocation choices and an
 * optional shield. Every control change calls refresh, which builds the specs through specs,
 * prices each one with ArtifactFormula.playable and fills a read-only table and a total line. An
 * IllegalArgumentException raised while building or pricing empties the selection and shows the
 * exception message in place of the total.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.melvazo.shared.ArtifactFormula;

/** Titanium price quote for a full artifact set. */
final class ArtifactSet168 extends JPanel {
    final JComboBox<Integer> level = new JComboBox<>(ArtifactFormula.LEVELS);
    final JComboBox<Integer> modifier = new JComboBox<>(ArtifactFormula.GRADES);
    final JComboBox<String> baseArmor = stats(false);
    final JComboBox<String> baseAbsorption = stats(true);
    final JComboBox<String> bonusArmor = stats(false);
    final JComboBox<String> bonusAbsorption = stats(false);
    final JCheckBox shield = new JCheckBox("Include shield");
    final JLabel total = new JLabel();
    /**
     * The override makes every cell read-only, so the table only displays the computed rows.
     */
    final DefaultTableModel rows = new DefaultTableModel(new String[]{"Item", "Original Titanium"}, 0) {
        @Override public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Holds the last list built by refresh, or an empty list after a rejected combination.
     */
    List<ArtifactFormula.Spec> selected = List.of();

    /**
     * Takes the first 16 entries of LABELS, or 17 when absorption is true. Only the base
     * absorption box is built with 17, so index 16 is valid there alone.
     */
    static JComboBox<String> stats(boolean absorption) {
        return new JComboBox<>(Arrays.copyOf(ArtifactFormula.LABELS, absorption ? 17 : 16));
    }

    ArtifactSet168() {
        super(new BorderLayout(10, 10));
        setPreferredSize(new Dimension(720, 620));
        setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        level.setName("Set level");
        modifier.setName("Set modifier");
        // The defaults are set before the listeners are attached below, so they trigger no
        // refresh; the explicit refresh after wiring builds the first table.
        level.setSelectedItem(380); modifier.setSelectedItem(40);
        // Index 16 on baseAbsorption depends on that box holding 17 labels; the other boxes hold
        // only indices 0 to 15.
        baseAbsorption.setSelectedIndex(16); bonusArmor.setSelectedIndex(1); bonusAbsorption.setSelectedIndex(6);
        modifier.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                    boolean selected, boolean focused) {
                // The null check keeps an empty selection from failing the Integer cast; other
                // values are hundredths, so 40 renders as 0.40.
                return super.getListCellRendererComponent(list, value == null ? "" : String.format(Locale.ROOT, "%.2f", ((Integer) value)/100.0), index, selected, focused);
            }
        });
        JPanel top = new JPanel(new GridLayout(0, 2, 8, 8));
        top.add(new JLabel("Set level")); top.add(level);
        top.add(new JLabel("Set modifier")); top.add(modifier);
        top.add(new JLabel("Base armour allocation")); top.add(baseArmor);
        top.add(new JLabel("Base absorption allocation")); top.add(baseAbsorption);
        top.add(new JLabel("Armour bonus allocation")); top.add(bonusArmor);
        top.add(new JLabel("Absorption bonus allocation")); top.add(bonusAbsorption);
        top.add(shield); top.add(new JLabel("Weapons are added separately."));
        add(top, BorderLayout.NORTH);
        JTable table = new JTable(rows);
        table.setRowHeight(28); add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel foot = new JPanel(new GridLayout(0,1,4,4));
        foot.add(new JLabel("10 pieces: helm, necklace, cloak, armour, gloves, belt, pants, boots, two rings.")); foot.add(total);
        add(foot, BorderLayout.SOUTH);
        for (JComboBox<?> box : List.of(level, modifier, baseArmor, baseAbsorption, bonusArmor, bonusAbsorption)) {
            box.addActionListener(_event -> refresh());
        }
        shield.addActionListener(_event -> refresh());
        refresh();
        TitanTheme.apply(this); ArtifactOffersView166.readable(this);
    }

    /**
     * The allocation arguments are combo indices, not labels. The layout array lists 9 twice,
     * which gives the ten pieces named in the footer, and layout 5 is added only with the shield.
     * The result of playable is discarded here, but any IllegalArgumentException it throws escapes
     * to refresh.
     */
    static List<ArtifactFormula.Spec> specs(int level, int grade, int baseArmor, int baseAbsorption,
                                                    int bonusArmor, int bonusAbsorption, boolean withShield) {
        List<ArtifactFormula.Spec> out = new ArrayList<>();
        for (int layout : new int[]{0, 1, 2, 3, 4, 6, 7, 8, 9, 9}) {
            ArtifactFormula.Spec spec = new ArtifactFormula.Spec(layout, level, grade, baseArmor,
                    baseAbsorption, bonusArmor, bonusAbsorption);
            ArtifactFormula.playable(spec); out.add(spec);
        }
        if (withShield) {
            ArtifactFormula.Spec spec = new ArtifactFormula.Spec(5, level, grade, baseArmor,
                    baseAbsorption, bonusArmor, bonusAbsorption);
            ArtifactFormula.playable(spec); out.add(spec);
        }
        // Returns an unmodifiable list, so callers cannot alter the set held in selected.
        return List.copyOf(out);
    }

    void refresh() {
        // Rows are cleared before building, so a rejected combination leaves an empty table
        // instead of stale prices.
        rows.setRowCount(0);
        try {
            selected = specs((Integer) level.getSelectedItem(), (Integer) modifier.getSelectedItem(),
                    baseArmor.getSelectedIndex(), baseAbsorption.getSelectedIndex(),
                    bonusArmor.getSelectedIndex(), bonusAbsorption.getSelectedIndex(), shield.isSelected());
            // A long keeps the sum of up to eleven int prices from overflowing.
            long sum = 0;
            for (ArtifactFormula.Spec spec : selected) {
                // playable is called again for the price because specs kept only the specs, not
                // the results.
                int price = ArtifactFormula.playable(spec).price();
                sum += price; rows.addRow(new Object[]{spec.name(), price + " Titanium"});
            }
            total.setText("Original set total: " + sum + " Titanium — " + selected.size() + " items");
        } catch (IllegalArgumentException e) {
            // The exception message is shown in the total label, so the rejection reason is what
            // the user sees.
            selected = List.of(); total.setText(e.getMessage());
        }
    }
}
