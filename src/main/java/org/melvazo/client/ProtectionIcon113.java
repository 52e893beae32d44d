/*
 * Draws a scalable shield icon with a horizontal arrow whose direction depends on `incoming`. All
 * drawing happens in a 32×32 design space scaled to `size`. The layers are a translucent glow
 * stroke, a light gradient fill, a thin outline, a darker inner shield and then the arrow.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

final class ProtectionIcon113 implements Icon {
    /**
     * `size` serves as both width and height, so the icon is always square.
     */
    final boolean incoming; final int size;
    ProtectionIcon113(boolean incoming,int size){this.incoming=incoming;this.size=size;}
    public int getIconWidth(){return size;}
    public int getIconHeight(){return size;}
    @Override public void paintIcon(Component c,Graphics gr,int x,int y){
        // Scaling by size/32 maps the 32-unit design onto the icon; size 16 halves every
        // coordinate and stroke.
        Graphics2D g=(Graphics2D)gr.create();g.translate(x,y);g.scale(size/32.0,size/32.0);g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        Path2D shield=new Path2D.Double();shield.moveTo(16,3);shield.curveTo(20,6,24,6,27,7);shield.lineTo(25,19);shield.curveTo(23,24,20,27,16,29);shield.curveTo(12,27,9,24,7,19);shield.lineTo(5,7);shield.curveTo(9,6,12,6,16,3);shield.closePath();
        // The wide translucent stroke is drawn first, so the fill covers its inner half and only
        // an outer glow remains.
        g.setColor(new Color(151,70,230,70));g.setStroke(new BasicStroke(5f));g.draw(shield);g.setPaint(new GradientPaint(5,5,new Color(234,238,246),25,26,new Color(91,101,125)));g.fill(shield);g.setColor(new Color(220,210,245));g.setStroke(new BasicStroke(.9f));g.draw(shield);
        // Scales about the centre (16,16) by 0.76 to draw a smaller, darker copy of the shield,
        // then reverses the same steps so the arrow uses full-size coordinates.
        g.translate(16,16);g.scale(.76,.76);g.translate(-16,-16);g.setPaint(new GradientPaint(8,7,new Color(82,49,122),22,24,new Color(21,17,33)));g.fill(shield);g.translate(16,16);g.scale(1/.76,1/.76);g.translate(-16,-16);
        // The two short strokes start at `tailX`, so incoming draws a head at x=13 pointing left,
        // and outgoing draws one at x=26 pointing right.
        g.setStroke(new BasicStroke(2.7f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g.setColor(new Color(231,211,255));float arrowX=incoming?26:13,tailX=incoming?13:26;g.drawLine((int)arrowX,16,(int)tailX,16);g.drawLine((int)tailX,16,(int)tailX+(incoming?5:-5),11);g.drawLine((int)tailX,16,(int)tailX+(incoming?5:-5),21);g.dispose();
    }
}
