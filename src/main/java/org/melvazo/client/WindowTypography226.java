/*
 * Enlarges the title text inside a dialog by restyling every label, at any depth, whose text
 * equals the dialog's title. It then validates and repaints the window.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

final class WindowTypography226 {
    static void apply(JDialog window) {
        if (window == null) return;
        // Only the content pane is searched, starting from the dialog's current title.
        visit(window.getContentPane(), window.getTitle());
        // Validation lays the dialog out again so the restyled labels get room.
        window.validate();
        window.repaint();
    }

    // Enlarges every label whose text repeats the dialog title.
    static void visit(Container container, String title) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel label && title.equals(label.getText())) {
                PremiumControls226.text(label, 38.0F);
                // The 24-pixel left inset moves each title label away from the dialog edge.
                label.setBorder(BorderFactory.createEmptyBorder(2, 24, 8, 0));
            }
            // Nested containers, labels included, are searched recursively.
            if (child instanceof Container nested) visit(nested, title);
        }
    }
}
