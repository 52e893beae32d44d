/*
 * Decides whether a login frame calls for an admin-protection reminder, and builds the Swing panel
 * that shows that reminder. needed checks the frame first, and the constructor then reads the same
 * three fields to show each protection's state. The two buttons only run the callbacks the caller
 * passes in.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class AdminLoginReminder105 extends JPanel {
    /**
     * True only when the frame has at least three fields, field 0 is a comma list holding the
     * exact entry "ADMIN", and field 1 or field 2 parses as true. For example, fields
     * "PLAYER,ADMIN", "false", "true" give true.
     */
    static boolean needed(Wire.Frame login) {
        return login != null && login.fields().size() > 2
            && java.util.Arrays.asList(login.at(0).split(",")).contains("ADMIN")
            && (Boolean.parseBoolean(login.at(1)) || Boolean.parseBoolean(login.at(2)));
    }
    AdminLoginReminder105(Wire.Frame login, Runnable normal, Runnable keep) {
        super(new BorderLayout(12,16));
        setBorder(BorderFactory.createEmptyBorder(20,22,20,22));
        // Assumes at least three fields, as needed requires; field 1 is the hidden-from-lists flag
        // and field 2 the invulnerable flag.
        boolean privacy=Boolean.parseBoolean(login.at(1));
        boolean invulnerable=Boolean.parseBoolean(login.at(2));
        add(new JLabel("<html><h2>Ready to play?</h2>Your admin login protections are enabled.<br><br>"
            + "Invulnerable: " + (invulnerable?"On":"Off") + "<br>"
            + "Hidden from player lists: " + (privacy?"On":"Off") + "<br><br>"
            + "Turn both off for normal play, or keep them for staff work.</html>"));
        JPanel actions=new JPanel(new FlowLayout(FlowLayout.RIGHT,8,0));
        JButton no=new JButton("Play normally"), yes=new JButton("Keep admin protections");
        no.addActionListener(e->normal.run()); yes.addActionListener(e->keep.run());
        actions.add(no); actions.add(yes); add(actions,BorderLayout.SOUTH);
    }
}
