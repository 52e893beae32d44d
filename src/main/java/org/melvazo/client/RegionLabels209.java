/*
 * Paints region names over the map. Each region rectangle is converted to screen coordinates with
 * (value - min) * scale plus the mapBounds offset. Labels larger than the visible area, or whose
 * region falls outside it, are skipped. Each remaining label is clamped horizontally into the view
 * and drawn in the first of three vertical slots that fits and that MapLabels202.visible accepts.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

final class RegionLabels209 {
    static void paint(Graphics2D g,Rectangle mapBounds,Rectangle visible,Map<String,Rectangle> labels,double minX,double minY,double scale){
        // Scales below 10 use 12-point text, and larger scales use 16.
        g.setFont(new Font("Georgia",Font.PLAIN,scale<10?12:16));FontMetrics metrics=g.getFontMetrics();
        for(var entry:labels.entrySet()){
            Rectangle area=entry.getValue();
            int centreX=mapBounds.x+(int)Math.round((area.getCenterX()-minX)*scale);
            // top sits 6 pixels above the region's screen top. With no offset, the label box ends
            // there.
            int top=mapBounds.y+(int)Math.round((area.y-minY)*scale)-6;
            int width=metrics.stringWidth(entry.getKey())+8,height=metrics.getHeight()+4;
            if(width>visible.width||height>visible.height)continue;
            Rectangle painted=new Rectangle(mapBounds.x+(int)((area.x-minX)*scale),mapBounds.y+(int)((area.y-minY)*scale),Math.max(1,(int)Math.ceil(area.width*scale)),Math.max(1,(int)Math.ceil(area.height*scale)));
            if(!visible.intersects(painted))continue;
            // Example: visible x 0, width 200, label width 60, centre 190. min(160, 140) gives
            // 140, so the label stays inside the view.
            int x=Math.max(visible.x,Math.min(centreX-width/2,visible.x+visible.width-width));
            // Try above the region first, then lower, then higher, taking the first free spot.
            for(int dy:new int[]{0,height+4,-height-4}){
                Rectangle box=new Rectangle(x,top-height+dy,width,height);
                if(!visible.contains(box)||!MapLabels202.visible(visible,box))continue;
                g.setColor(new Color(39,44,49,235));g.fill(box);g.setColor(new Color(227,221,235));
                g.drawString(entry.getKey(),box.x+4,box.y+2+metrics.getAscent());
                break;
            }
        }
    }
}
