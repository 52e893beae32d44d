/*
 * Filters navigation buttons as the search text changes: any document edit reruns update. A button
 * stays visible only if its link's title and group, joined by a space, contain the query. links
 * and buttons are parallel, so index i in each belongs to the same entry.
 */
package org.melvazo.client;

import java.util.List;

import javax.swing.JTextField;

class LinkSearchListener implements javax.swing.event.DocumentListener {
    final JTextField search;
    final List<EmporiumNavigation176.Link> links;
    final List<javax.swing.JButton> buttons;
    final EmporiumView view;

    LinkSearchListener(JTextField search, List<EmporiumNavigation176.Link> links, List<javax.swing.JButton> buttons, EmporiumView view) {
        this.search = search; this.links = links; this.buttons = buttons; this.view = view;
    }

    void update() {
        // Matching is case-insensitive, and an empty query keeps every button visible, since every
        // string contains "".
        String query = search.getText().strip().toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < links.size(); i++) {
            EmporiumNavigation176.Link link = links.get(i);
            buttons.get(i).setVisible((link.title() + " " + link.group()).toLowerCase(java.util.Locale.ROOT).contains(query));
        }
        // Revalidation is needed so the layout closes the gaps left by buttons that were just
        // hidden.
        view.nav130.revalidate();
        view.nav130.repaint();
    }

    @Override public void insertUpdate(javax.swing.event.DocumentEvent event) { update(); }
    @Override public void removeUpdate(javax.swing.event.DocumentEvent event) { update(); }
    @Override public void changedUpdate(javax.swing.event.DocumentEvent event) { update(); }
}
