/*
 * Builds the staff reminder shown at startup from a login frame. needed decides whether to show
 * it. The constructor reads the same frame to report both protections and wires its two buttons to
 * actions supplied by the caller. Field 0 holds comma-separated roles, field 1 the hidden flag and
 * field 2 the invulnerable flag.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

/** Startup reminder showing staff their current invulnerability and visibility settings. */
final class AdminLoginReminder105 extends JPanel {
    /** True when the login frame lists an admin or head admin role. */
    static boolean needed(Wire.Frame loginInput) {
        // Requiring more than two fields means at(1) and at(2) exist for the constructor. Roles
        // are trimmed, so "PLAYER, ADMIN" matches, but the comparison is case-sensitive.
        return loginInput != null && loginInput.fields().size() > 2 && Arrays.stream(loginInput.at(0).split(",")).map(String::trim)
                .anyMatch(role -> role.equals("ADMIN") || role.equals("HEAD_ADMIN"));
    }

    AdminLoginReminder105(Wire.Frame loginInput, Runnable returnToNormal, Runnable keepEnabled) {
        super(new BorderLayout(12, 16));
        setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        // Only "true" (in any case) shows On; any other value shows Off.
        add(new JLabel("<html><h2>Ready to play?</h2>Review your current staff protections."
                + "<br><br>Invulnerable: " + (Boolean.parseBoolean(loginInput.at(2)) ? "On" : "Off")
                + "<br>Hidden from player lists: " + (Boolean.parseBoolean(loginInput.at(1)) ? "On" : "Off")
                + "<br><br>Turn both off for normal play, or keep them for staff work.</html>"), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton normal = new JButton("Play normally"), retain = new JButton("Keep current settings");
        normal.addActionListener(event -> returnToNormal.run());
        retain.addActionListener(event -> keepEnabled.run());
        buttons.add(normal); buttons.add(retain);
        add(buttons, BorderLayout.SOUTH);
    }
}
