/*
 * Adds an Auto-walk button below each death button on ClassicBirth and marks the last death on the
 * live map. attach creates one walk button per death button and stores it in the "remainsWalk"
 * client property. sync copies each death button's visibility to its walk button, so it must run
 * again after that visibility changes. mark draws a skull disc at the last death node.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Objects;

import javax.swing.JButton;

public final class RemainsUI{
    static void attach(ClassicBirth birth,LiveWorldMap map){
        for(JButton death:birth.deaths){
            JButton walk=new JButton("Auto-walk");
            walk.setToolTipText("Walk to these remains");
            // Bounds are taken once, 23 pixels below the death button's top and at the same width.
            // They do not follow later moves.
            walk.setBounds(death.getX(),death.getY()+23,death.getWidth(),22);
            // Sends WALK with the death button's action command, and only while that button is
            // visible.
            walk.addActionListener(event->{if(death.isVisible())map.send.accept("WALK",death.getActionCommand());});
            death.putClientProperty("remainsWalk",walk);
            birth.add(walk);
        }
        sync(birth);
    }

    static void sync(ClassicBirth birth){
        for(JButton death:birth.deaths)if(death.getClientProperty("remainsWalk") instanceof JButton walk)walk.setVisible(death.isVisible());
    }

    static void mark(LiveWorldMap map,Graphics graphics){
        int death=map.lastDeath123.getAsInt();
        LiveWorldMap.Node node=map.nodes.get(death);
        // Nothing is drawn when the node is unknown, has no scene position, or lies on a floor
        // other than the selected one.
        if(node==null||!map.scene.positions.containsKey(death)||!Objects.equals(map.floors.getSelectedItem(),node.z()))return;
        // Drawing uses a copy so the colors do not stay on the caller's graphics. The copy is
        // disposed in the finally block.
        Point point=map.canvas.point(node);Graphics graphicsCopy=graphics.create();
        try{
            graphicsCopy.setColor(new Color(40,22,28));graphicsCopy.fillOval(point.x-10,point.y-10,20,20);
            graphicsCopy.setColor(new Color(255,223,164));graphicsCopy.drawOval(point.x-10,point.y-10,20,20);
            graphicsCopy.drawString("☠",point.x-6,point.y+5);
        }finally{graphicsCopy.dispose();}
    }
}
