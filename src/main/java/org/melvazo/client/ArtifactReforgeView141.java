/*
 * Lets the player choose a shop artifact from their bag plus a target level and modifier, shows
 * the reforge quote, and sends a reforge command. Items are kept only when Reforge141.spec parses
 * their first field; the second field is the display name. Two runnables link the controls:
 * selected resets level and modifier to the item's current values, then update recomputes the text
 * and whether confirming is allowed. Confirming sends a SAY command and closes the enclosing
 * window. ArtifactTypeView217 receives the panel, the full item list and the sender last.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactFormula;
import org.melvazo.shared.Reforge141;

/** In-dialog view of the dealer modifier/level selector. */
final class ArtifactReforgeView141 extends JPanel {
    ArtifactReforgeView141(List<Wire.Frame> items, BiConsumer<String, String> send) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setPreferredSize(new Dimension(680, 490));
        // Indices in the owned combo line up with this filtered list, which every later lookup
        // relies on.
        List<Wire.Frame> shopItems = items.stream().filter(item -> Reforge141.spec(item.at(0)) != null).toList();
        JComboBox<String> owned = new JComboBox<>(shopItems.stream().map(item -> item.at(1)).toArray(String[]::new));
        JComboBox<Integer> level = new JComboBox<>(ArtifactFormula.LEVELS);
        JComboBox<Integer> grade = new JComboBox<>(ArtifactFormula.GRADES);
        grade.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // Grades are hundredths, shown with two decimals. Locale.ROOT always uses a dot,
                // so 40 shows "0.40".
                return super.getListCellRendererComponent(list, value instanceof Integer g ? String.format(Locale.ROOT, "%.2f", g / 100.0) : value, index, selected, focus);
            }
        });
        JPanel controls = new JPanel(new GridLayout(0, 2, 10, 10));
        controls.add(new JLabel("Owned shop artifact")); controls.add(owned);
        controls.add(new JLabel("Target level")); controls.add(level);
        controls.add(new JLabel("Target modifier")); controls.add(grade);
        add(controls, BorderLayout.NORTH);
        JTextArea description = new JTextArea();
        description.setEditable(false); description.setLineWrap(true); description.setWrapStyleWord(true);
        add(new JScrollPane(description), BorderLayout.CENTER);
        JButton accept = new JButton("Confirm reforging");
        add(accept, BorderLayout.SOUTH);
        Runnable update = () -> {
            // An empty bag would give a selected index of -1, so the lookup is skipped and
            // confirming is disabled.
            if (shopItems.isEmpty()) {
                description.setText("No shop artifacts in your bag.");
                accept.setEnabled(false);
                return;
            }
            Wire.Frame item = shopItems.get(owned.getSelectedIndex());
            ArtifactFormula.Spec current = Reforge141.spec(item.at(0));
            int selectedLevel = (Integer) level.getSelectedItem();
            int selectedGrade = (Integer) grade.getSelectedItem();
            // The target spec and the quote are built from the same selections. The quote supplies
            // the old and new prices, the charge and the remaining credit.
            ArtifactFormula.Spec target = Reforge141.target(current, selectedLevel, selectedGrade);
            Reforge141.Quote quote = Reforge141.quote(item.at(0), selectedLevel, selectedGrade);
            description.setText("CURRENT: " + current.name() + " — value " + quote.oldPrice() + " Titanium\n"
                    + ArtifactFormula.description(ArtifactFormula.playable(current)) + "\n\nNEW: "
                    + target.name() + " — value " + quote.newPrice() + " Titanium\n"
                    + ArtifactFormula.description(ArtifactFormula.playable(target))
                    + "\n\nPay now: " + quote.charge() + " Titanium\nRemaining item credit: "
                    + quote.credit() + " Titanium\n\nUnequip first. Existing runes, essence and durability are retained. Credit stays on this artifact, including when traded; it is not a cash refund.");
            // Confirming is allowed only when the level or modifier differs from the item's
            // current values.
            accept.setEnabled(current.level() != selectedLevel || current.grade() != selectedGrade);
        };
        Runnable selected = () -> {
            if (!shopItems.isEmpty()) {
                Wire.Frame item = shopItems.get(owned.getSelectedIndex());
                ArtifactFormula.Spec current = Reforge141.spec(item.at(0));
                // Resets the targets to the item's own values, so a fresh pick starts with nothing
                // to pay.
                level.setSelectedItem(current.level());
                grade.setSelectedItem(current.grade());
            }
            // Refreshes the quote for the new item whatever the combo listeners already did.
            update.run();
        };
        owned.addActionListener(e -> selected.run());
        level.addActionListener(e -> update.run());
        grade.addActionListener(e -> update.run());
        accept.addActionListener(e -> {
            // The quote is recomputed at click time, so the charge sent matches the one in the
            // confirmation prompt.
            Wire.Frame item = shopItems.get(owned.getSelectedIndex());
            int selectedLevel = (Integer) level.getSelectedItem();
            int selectedGrade = (Integer) grade.getSelectedItem();
            Reforge141.Quote quote = Reforge141.quote(item.at(0), selectedLevel, selectedGrade);
            if (JOptionPane.showConfirmDialog(this, "Reforge for " + quote.charge() + " Titanium? Remaining item credit: " + quote.credit(), "Confirm artifact change", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Command format: the quoted item id, then level, modifier and charge, separated
                // by spaces.
                send.accept("SAY", "\\artifact_reforge " + ClientPanel.quotedArgument(item.at(0)) + " " + selectedLevel + " " + selectedGrade + " " + quote.charge());
                // The window closes only after YES; NO leaves the dialog open for further changes.
                SwingUtilities.getWindowAncestor(this).dispose();
            }
        });
        // Fills the description and button state before the panel is shown.
        selected.run();
        ArtifactTypeView217.install(this, items, send);
    }
}
