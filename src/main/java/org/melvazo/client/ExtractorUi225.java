/*
 * Gates TOOL_DROP requests behind confirmation dialogs; allow returns true to let an action go
 * ahead. Other verbs, or fewer than two arguments, always pass.
 */
package org.melvazo.client;

import java.awt.Component;

import javax.swing.JOptionPane;

final class ExtractorUi225 {
    static boolean allow(Component parent, String verb, Object[] arguments) {
        if (!verb.equals("TOOL_DROP") || arguments.length < 2) return true;
        String tool = String.valueOf(arguments[0]);
        if (tool.equals("essence_unbinding229")) return JOptionPane.showConfirmDialog(parent, "Return the essence and consume one Essence Unbinding Potion?", "Remove essence", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
        // The tool matches either as the bare id or with the tool~47640~ prefix. Cancelling or
        // closing the warning returns false.
        if (!tool.equals("47640") && !tool.startsWith("tool~47640~")) return true;
        return JOptionPane.showConfirmDialog(parent, "Use the Extractor on this item?\n\nNormal extraction rules apply. The equipment may be destroyed.", "Confirm extraction", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }
}
