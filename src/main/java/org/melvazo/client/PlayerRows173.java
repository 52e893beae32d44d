/*
 * Builds one fixed-size Swing row for an online player from the indexed fields of a Wire.Frame.
 * The row holds an emblem, role icons, a name label, an optional team icon and status markers.
 * After all parts are added, every child is restyled and the row is laid out. Rows flagged
 * sameMapAndGuild get the selection background.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class PlayerRows173 {
    static JPanel row(OnlinePlayers players, Wire.Frame c, boolean sameMapAndGuild) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 1)); row.setBackground(sameMapAndGuild ? TitanTheme.SELECT : TitanTheme.BACK);
        // Guild emblem and role icons lead the row.
        if (!OnlinePlayers.at(c, 6).isEmpty()) players.icon(row, OnlinePlayers.at(c, 12).isEmpty() ? "clan-" + OnlinePlayers.at(c, 6) + ".png" : OnlinePlayers.at(c, 12), OnlinePlayers.at(c, 7).equalsIgnoreCase("Recruit") ? 5 : 20);
        // ADMIN is skipped when the list also holds HEAD_ADMIN, so "ADMIN, HEAD_ADMIN" shows only
        // the HEAD_ADMIN icon. Roles with no artwork name are dropped.
        for (String role : OnlinePlayers.at(c, 5).split(",\\s*")) { String icon; if (role.equals("ADMIN") && OnlinePlayers.at(c, 5).contains("HEAD_ADMIN")) continue; if (!(icon = RoleArtwork.icon(role)).isEmpty()) players.icon(row, icon, 20); }
        String team = OnlinePlayers.at(c, 3); boolean royal = List.of("Sun", "Moon", "Order", "Chaos").contains(team);
        // Only the four listed teams append field 4, giving for example "name [x/y]" instead of
        // "name [x]".
        JLabel label = new JLabel(c.at(0) + " [" + c.at(1) + (royal ? "/" + OnlinePlayers.at(c, 4) : "") + "]"); row.add(label); if (royal) players.icon(row, "User" + team + ".Picture", 18);
        if (Boolean.parseBoolean(OnlinePlayers.at(c, 10))) { JLabel skull=new JLabel("\u2694"); skull.getAccessibleContext().setAccessibleName("Criminal"); row.add(skull); }
        if (Boolean.parseBoolean(OnlinePlayers.at(c, 11))) { JLabel muted=new JLabel(new MutedIcon193()); muted.getAccessibleContext().setAccessibleName("Muted"); row.add(muted); }
        // This must follow every add, since it only touches children that already exist. It also
        // resets their foreground colour.
        for (Component child : row.getComponents()) { child.setFont(new Font("Dialog", Font.PLAIN, 14)); child.setForeground(TitanTheme.TEXT); if (child instanceof JComponent jc) jc.setOpaque(false); }
        // This runs after the restyle loop, which would otherwise overwrite the red.
        if (Boolean.parseBoolean(OnlinePlayers.at(c, 13))) label.setForeground(new Color(255, 75, 75));
        // The size is fixed and doLayout runs now, so the children are positioned before any
        // parent lays the row out.
        row.setSize(750, 26); row.doLayout(); return row;
    }
}
