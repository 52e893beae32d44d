/*
 * Walks a component tree depth first and raises small fonts to readable sizes: 16 for text areas,
 * 15 for tables with rows at least 24 px high, and 14 for labels, buttons, fields and combos.
 * Sizes are only ever raised, never lowered.
 */
package org.melvazo.client;

final class ReadableMenus176 {

    /**
     * Presentation-only: enlarges small text fonts in the component tree.
     */
    static void apply(java.awt.Container root) { walk(root); }

    static void walk(java.awt.Component component) {
        // RealmHelp restores its own fonts, and its children are not visited.
        if (component instanceof RealmHelp help) {
            help.restoreReadable();
            return;
        }
        // Events view fonts are set outright; since they are above every threshold, the checks
        // below leave them unchanged.
        if (component instanceof RealmEventsView97 events) {
            events.details.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 18));
            events.festivals.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 17));
            events.rewards.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 17));
            events.feedback.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 16));
        }
        if ((component instanceof javax.swing.JTextArea || component instanceof javax.swing.JEditorPane)
                && component.getFont() != null && component.getFont().getSize() < 16) {
            component.setFont(component.getFont().deriveFont(16f));
        }
        if (component instanceof javax.swing.JTable table) {
            if (table.getFont().getSize() < 15) table.setFont(table.getFont().deriveFont(15f));
            table.setRowHeight(Math.max(table.getRowHeight(), 24));
        }
        // Only for components whose parent has a layout manager.
        if (component.getParent() != null && component.getParent().getLayout() != null
                && (component instanceof javax.swing.JLabel || component instanceof javax.swing.AbstractButton
                || component instanceof javax.swing.JTextField || component instanceof javax.swing.JComboBox)
                && component.getFont() != null && component.getFont().getSize() < 14) {
            component.setFont(component.getFont().deriveFont(14f));
        }
        // Recurses into every child, so nested panels, dialogs' content panes and the events
        // view's own children are all covered.
        if (component instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) walk(child);
        }
    }
}
