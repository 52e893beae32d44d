/*
 * Builds a reforge screen for the shop artifacts in the bag, keeping only the frames whose first
 * field Reforge141.spec recognises. The retarget step resets the level and grade pickers to the
 * chosen artifact's own values whenever the item changes. The refresh step then rebuilds the quote
 * text and enables the button only when a target differs. Confirming sends a quoted
 * artifact_reforge SAY command through the callback and closes the hosting window.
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

/** Reforge purchase screen for shop artifacts in the bag. */
final class ArtifactReforgeView141 extends JPanel {
    ArtifactReforgeView141(List<Wire.Frame> shop, BiConsumer<String, String> send) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setPreferredSize(new Dimension(680, 490));
        // Frames for which spec returns null are dropped, so every later spec lookup by index
        // finds a known artifact.
        java.util.List<Wire.Frame> artifacts = shop.stream().filter(frame -> Reforge141.spec(frame.at(0)) != null).toList();
        // The box shows field 1 of each frame while the lookups use field 0; box index i always
        // refers to artifacts.get(i).
        JComboBox<String> item = new JComboBox<>(artifacts.stream().map(frame -> frame.at(1)).toArray(String[]::new));
        JComboBox<Integer> level = new JComboBox<>(ArtifactFormula.LEVELS);
        JComboBox<Integer> grade = new JComboBox<>(ArtifactFormula.GRADES);
        grade.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected, boolean focused) {
                // Grades are integer hundredths, shown with two decimals under Locale.ROOT, so 40
                // displays as 0.40 in any locale.
                Object display = value instanceof Integer number
                        ? String.format(Locale.ROOT, "%.2f", number / 100.0) : value;
                return super.getListCellRendererComponent(list, display, index, selected, focused);
            }
        });
        JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));
        form.add(new JLabel("Owned shop artifact")); form.add(item);
        form.add(new JLabel("Target level")); form.add(level);
        form.add(new JLabel("Target modifier")); form.add(grade);
        add(form, BorderLayout.NORTH);
        JTextArea review = new JTextArea();
        review.setEditable(false); review.setLineWrap(true); review.setWrapStyleWord(true);
        add(new JScrollPane(review), BorderLayout.CENTER);
        JButton purchase = new JButton("Confirm reforging");
        add(purchase, BorderLayout.SOUTH);
        Runnable refresh = () -> {
            // With no artifacts the item box is empty and getSelectedIndex would return -1, so
            // this returns before indexing and leaves the button off for good.
            if (artifacts.isEmpty()) {
                review.setText("No shop artifacts in your bag.");
                purchase.setEnabled(false);
                return;
            }
            String name = artifacts.get(item.getSelectedIndex()).at(0);
            ArtifactFormula.Spec current = Reforge141.spec(name);
            int targetLevel = (Integer) level.getSelectedItem(), targetGrade = (Integer) grade.getSelectedItem();
            ArtifactFormula.Spec target = Reforge141.target(current, targetLevel, targetGrade);
            // The charge and remaining credit come from Reforge141.quote, not from the two specs,
            // so the review only displays them.
            Reforge141.Quote quote = Reforge141.quote(name, targetLevel, targetGrade);
            review.setText("CURRENT: " + current.name() + " — value " + quote.oldPrice() + " Titanium\n"
                    + ArtifactFormula.description(ArtifactFormula.playable(current))
                    + "\n\nNEW: " + target.name() + " — value " + quote.newPrice() + " Titanium\n"
                    + ArtifactFormula.description(ArtifactFormula.playable(target))
                    + "\n\nPay now: " + quote.charge() + " Titanium\nRemaining item credit: "
                    + quote.credit() + " Titanium\n\nUnequip first. Existing runes, essence and durability are retained. "
                    + "Credit stays on this artifact, including when traded; it is not a cash refund.");
            // Choosing the artifact's current level and grade again would change nothing, so the
            // button stays disabled until at least one of them differs.
            purchase.setEnabled(current.level() != targetLevel || current.grade() != targetGrade);
        };
        // Selecting items on the level and grade boxes fires their listeners, which already run
        // refresh; the trailing refresh still covers the empty-bag case, where nothing is
        // selected.
        Runnable retarget = () -> { if (!artifacts.isEmpty()) {
            ArtifactFormula.Spec current = Reforge141.spec(artifacts.get(item.getSelectedIndex()).at(0));
            level.setSelectedItem(current.level());
            grade.setSelectedItem(current.grade());
        } refresh.run(); };
        item.addActionListener(event -> retarget.run());
        level.addActionListener(event -> refresh.run()); grade.addActionListener(event -> refresh.run());
        purchase.addActionListener(event -> {
            // The button is only enabled when artifacts exist, so the selected index here is never
            // -1.
            String name = artifacts.get(item.getSelectedIndex()).at(0);
            int targetLevel = (Integer) level.getSelectedItem(), targetGrade = (Integer) grade.getSelectedItem();
            // The quote is recomputed at click time from the live selection, so the charge sent
            // always matches the current pickers.
            Reforge141.Quote quote = Reforge141.quote(name, targetLevel, targetGrade);
            if (JOptionPane.showConfirmDialog(this, "Reforge for "
                    + quote.charge() + " Titanium? Remaining item credit: "
                    + quote.credit(), "Confirm artifact change",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // The name goes through ClientPanel.quotedArgument, followed by the level, grade
                // and charge separated by single spaces.
                send.accept("SAY", "\\artifact_reforge "
                        + ClientPanel.quotedArgument(name) + " " + targetLevel + " "
                        + targetGrade + " " + quote.charge());
                // The window closes only after YES; NO or closing the dialog leaves the screen as
                // it was.
                SwingUtilities.getWindowAncestor(this).dispose();
            }
        });
        // Runs once at construction so the first artifact's own values and its review appear
        // before any user input.
        retarget.run();
    }
}
