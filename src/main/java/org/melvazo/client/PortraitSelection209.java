/*
 * Separates the free standard racial portraits from the paid choices in a store's portrait combo
 * box. A listener on the box enables the request buttons only for paid picks. The same listener
 * swaps the price labels and a note to preview wording when a standard item is chosen.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Keeps Standard portraits separate from payable customisation choices. */
final class PortraitSelection209 {
    /**
     * Only eight exact names match: four races by two genders, each ending "-1.png", such as
     * "portrait-Elf-Male-1.png". Non-String values never match.
     */
    static boolean standard(Object value) { return value instanceof String s && s.matches("portrait-(Human|Elf|Drow|Dwarf)-(Female|Male)-1\\.png"); }
    static void select(JComboBox<?> choices, Object value) {
        // JComboBox.setSelectedItem ignores values that have no current item. Directly
        // setting the underlying selected object keeps a Standard value selected.
        if (standard(value)) choices.getModel().setSelectedItem(value); else choices.setSelectedItem(value);
    }
    /**
     * Walks the whole component tree and records each label whose text is one of the three price
     * texts, keyed to that original text.
     */
    static void labels(Container root, Map<JLabel, String> labels) {
        for (Component child : root.getComponents()) {
            if (child instanceof JLabel label && label.getText() != null &&
                    Set.of("Personal portrait", "650 Titanium", "Charged when artwork is approved.").contains(label.getText()))
                labels.put(label, label.getText());
            if (child instanceof Container nested) labels(nested, labels);
        }
    }
    static JPanel install(JPanel panel, Emporium178 store) {
        // Without the stored combo box, the panel is returned unchanged. Either button may be
        // missing, which is why later steps check for null.
        JComboBox<?> choices = (JComboBox<?>) store.getClientProperty("portraitChoices178"); if (choices == null) return panel;
        JButton request = EmporiumServices178.find(store.servicePages[1], "Request selected"), use = EmporiumServices178.find(store.servicePages[1], "Use purchased");
        JLabel note = new JLabel(); note.setForeground(EmporiumArt178.TEXT); note.setBounds(0, 900, 1108, 55); panel.add(note);
        // The original texts must be captured before refresh runs, because refresh rewrites those
        // labels.
        Map<JLabel, String> originalLabels = new LinkedHashMap<>(); labels(panel, originalLabels);
        ActionListener refresh = event -> {
            // A selection counts as paid only when it is non-null, not standard, and the box has
            // items.
            boolean standardSelected = standard(choices.getSelectedItem()); boolean paid = !standardSelected && choices.getSelectedItem() != null && choices.getItemCount() > 0;
            if (request != null) request.setEnabled(paid); if (use != null) use.setEnabled(paid);
            // Each label is restored from its saved text or mapped by it; the default branch
            // covers "Charged when artwork is approved.".
            for (Map.Entry<JLabel, String> entry : originalLabels.entrySet()) entry.getKey().setText(!standardSelected ? entry.getValue() :
                    switch (entry.getValue()) { case "Personal portrait" -> "Standard artwork"; case "650 Titanium" -> "Preview only"; default -> "No paid portrait requested."; });
            note.setText(standardSelected ? "<html>Standard artwork preview only. Standard racial portrait restores your own character's race and gender.<br>These preview cards do not request a paid custom portrait.</html>" : "Choose custom artwork to request approval or use a portrait you already own.");
        };
        // The listener is unregistered through the store's cleanup list. The direct call with a
        // null event syncs the buttons and labels with the initial selection.
        choices.addActionListener(refresh); store.cleanup178.add((Runnable) () -> choices.removeActionListener(refresh)); refresh.actionPerformed(null); return panel;
    }
}
