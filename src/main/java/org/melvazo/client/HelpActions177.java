/*
 * Adds a row of action buttons along the bottom of a help window, but only when the window is a
 * RealmHelp.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

final class HelpActions177 {
    static void install(Component window, final ClientPanel panel) {
        if (!(window instanceof RealmHelp help)) return;
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Each pair is a button label and the command it sends through ProClient176.
        for (String[] action : new String[][] {{"Crafting guide", "craftguide"}, {"Adventure contracts", "marks"}}) {
            JButton button = new JButton(action[0]);
            button.addActionListener(event -> ProClient176.send(panel, action[1]));
            actions.add(button);
        }
        JButton cooking = new JButton("Cooking hearth");
        // This button sends "view" through CookingPanel198.send instead.
        cooking.addActionListener(event -> CookingPanel198.send(panel, "view"));
        actions.add(cooking);
        help.add(actions, BorderLayout.SOUTH);
    }
}
