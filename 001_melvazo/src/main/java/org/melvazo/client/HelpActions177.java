/*
 * Adds a left-aligned row of buttons along the south edge of a RealmHelp component; each button
 * sends its command word, "craftguide" or "marks", through ProClient176.send. Other components are
 * ignored.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

final class HelpActions177 {
    static void install(Component component, ClientPanel panel) {
        if (!(component instanceof RealmHelp help)) return;
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (String[] action : new String[][] {{"Crafting guide", "craftguide"},
                {"Adventure contracts", "marks"}}) {
            JButton button = new JButton(action[0]);
            button.addActionListener(event -> ProClient176.send(panel, action[1]));
            actions.add(button);
        }
        help.add(actions, BorderLayout.SOUTH);
    }
}
