/*
 * Builds the panel one online-player list cell shows, from the frame's positional fields: an
 * optional clan emblem, role icons, the name with bracketed figures, a faction picture, two status
 * marks and a red name when flagged. Trailing fields that are missing read as empty through
 * OnlinePlayers.at.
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

/** Renders one row of the online-player list. */
final class PlayerRows173 {
    static JPanel row(OnlinePlayers source,Wire.Frame frame,boolean selected){
            JPanel row=new JPanel(new FlowLayout(FlowLayout.LEFT,3,1));row.setBackground(selected?TitanTheme.SELECT:TitanTheme.BACK);
            // Field 12, when present, replaces the "clan-<field 6>.png" emblem key; a Recruit in
            // field 7 gets a 5-pixel emblem, others 20.
            if(!OnlinePlayers.at(frame,6).isEmpty())source.icon(row,OnlinePlayers.at(frame,12).isEmpty()?"clan-"+OnlinePlayers.at(frame,6)+".png":OnlinePlayers.at(frame,12),OnlinePlayers.at(frame,7).equalsIgnoreCase("Recruit")?5:20);
            // The ADMIN icon is skipped when HEAD_ADMIN is also present.
            for(String role:OnlinePlayers.at(frame,5).split(",\\s*"))if(!role.equals("ADMIN")||!OnlinePlayers.at(frame,5).contains("HEAD_ADMIN")){
                String icon=RoleArtwork.icon(role);if(!icon.isEmpty())source.icon(row,icon,20);
            }
            // Faction members also show their rank after the level.
            String faction=OnlinePlayers.at(frame,3);boolean member=List.of("Sun","Moon","Order","Chaos").contains(faction);
            // For name Ann, field 1 = 12, faction Sun and field 4 = 3, the label reads "Ann
            // [12/3]"; a non-member shows just "Ann [12]".
            JLabel label=new JLabel(frame.at(0)+" ["+frame.at(1)+(member?"/"+OnlinePlayers.at(frame,4):"")+"]");row.add(label);
            if(member)source.icon(row,"User"+faction+".Picture",18);
            if(Boolean.parseBoolean(OnlinePlayers.at(frame,10)))row.add(new JLabel("\u00e2\u0161\u201d"));
            if(Boolean.parseBoolean(OnlinePlayers.at(frame,11)))row.add(new JLabel("\u00c3\u2014"));
            // Font, colour and transparency are set after every child is added, so icons and
            // labels match; a true field 13 turns the name red. Sizing the row to 750 by 26 and
            // laying it out lets the renderer paint it without a parent.
            for(Component child:row.getComponents()){child.setFont(new Font("Dialog",Font.PLAIN,14));child.setForeground(TitanTheme.TEXT);if(child instanceof JComponent component)component.setOpaque(false);}if(Boolean.parseBoolean(OnlinePlayers.at(frame,13)))((JLabel)label).setForeground(new Color(255,75,75));row.setSize(750,26);row.doLayout();return row;
    }
}
