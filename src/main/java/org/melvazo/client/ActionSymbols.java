/*
 * Returns icons for action names, kept per action and size in a static map. Each lookup tries
 * ButtonArt68 first, then a trimmed column of the replacements sheet for four names, then a fixed
 * 66-pixel cell of the sprites sheet, and last a vector drawing. The value passed as color goes to
 * every crop call and is also the vector icon's width, height and scale basis.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

final class ActionSymbols {
    /**
     * Keys join the action key and color, so "Map" with 32 becomes "Map32". Once an icon is
     * cached, later changes to replacements or sprites do not affect it.
     */
    private static final Map<String, Icon> cache = new HashMap<>();
    static BufferedImage replacements;
    static Icon icon(BufferedImage sprites, String action, int color) {
        // Every action beginning with "1-click" shares one icon.
        String key = action.startsWith("1-click") ? "1-click" : action;
        return cache.computeIfAbsent(key + color, k -> create(sprites, key, color));
    }
    private static Icon create(BufferedImage sprites, String key, int color) {
        Icon n = ButtonArt68.icon(key, color); if (n != null) return n;
        // Settings, Grab, Clan and Exchange each own one of four equal-width columns of
        // replacements, in that order.
        int ord = List.of("Settings","Grab","Clan","Exchange").indexOf(key);
        if (ord >= 0 && replacements != null) {
            // For a 400-pixel-wide sheet, ord 2 scans x from 200 to 299. The bounds start inverted
            // so the first opaque pixel sets them.
            int a = replacements.getWidth()*ord/4, b = replacements.getWidth()*(ord+1)/4, left=b,right=a,top=replacements.getHeight(),bottom=0;
            // Pixels with alpha above 40 count as content; their bounding box becomes the trimmed
            // crop.
            for(int y=0;y<replacements.getHeight();y++) for(int x=a;x<b;x++) if(replacements.getRGB(x,y)>>>24>40){left=Math.min(left,x);right=Math.max(right,x);top=Math.min(top,y);bottom=Math.max(bottom,y);}
            // A column with no such pixel leaves the bounds inverted and falls through to the
            // sprite lookup.
            if(right>=left && bottom>=top) return TitanTheme.crop(replacements,left,top,right-left+1,bottom-top+1,color,color);
        }
        // Values are the horizontal centres of 66-pixel cells in the row at y 868. Inventory 451
        // crops from x 418.
        int x = switch(key){
            case "Inventory" -> 451; case "Spells" -> 534; case "Skills" -> 618; case "Quests" -> 701;
            case "Players" -> 784; case "Protect" -> 867; case "Help" -> 1035; default -> -1; };
        if (x >= 0 && sprites != null) return TitanTheme.crop(sprites, x - 33, 868, 66, 66, color, color);
        // The vector fallback draws in a 64-unit space scaled by color/64, so 32 halves every
        // coordinate.
        return new Icon(){public int getIconWidth(){return color;}public int getIconHeight(){return color;}
            public void paintIcon(Component c, Graphics gg, int sx, int sy){Graphics2D g=(Graphics2D)gg.create();
                double s=color/64.0; g.translate(sx,sy); g.scale(s,s); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(168,147,191)); g.fillOval(1,1,62,62); g.setColor(new Color(23,17,31)); g.fillOval(3,3,58,58);
                g.setPaint(new RadialGradientPaint(30,24,27,new float[]{0,1},new Color[]{new Color(61,34,86),new Color(9,8,16)}));
                g.fillOval(10,10,44,44); g.setPaint(new GradientPaint(16,13,new Color(240,220,255),44,49,new Color(164,119,219)));
                g.setStroke(new BasicStroke(2.5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
                switch(key){
                    case "Attack" -> {g.drawLine(17,47,46,18);g.drawLine(24,47,17,40);g.drawLine(15,49,20,44);g.drawPolygon(new int[]{28,44,49,33},new int[]{31,14,19,36},4);}
                    case "Group" -> {g.drawOval(17,17,10,10);g.drawOval(37,17,10,10);g.drawArc(11,30,23,24,0,180);g.drawArc(31,30,23,24,0,180);g.drawLine(24,48,40,48);}
                    case "Trade" -> {g.drawLine(13,24,49,24);g.drawLine(49,24,41,16);g.drawLine(49,24,41,32);g.drawLine(51,42,15,42);g.drawLine(15,42,23,34);g.drawLine(15,42,23,50);}
                    case "Enter" -> {g.drawRect(27,14,21,38);g.drawLine(11,33,37,33);g.drawLine(37,33,30,26);g.drawLine(37,33,30,40);}
                    case "Inspect" -> {g.drawOval(15,13,25,25);g.drawLine(37,37,49,49);}
                    // Six 60-degree turns make a full circle, so the transform is back where it
                    // started before the ring is drawn.
                    case "Powerups" -> {for(int i=0;i<6;i++){g.drawLine(32,12,32,52);g.rotate(Math.toRadians(60),32,32);}g.drawOval(19,19,26,26);}
                    case "Stealth" -> {g.drawArc(15,14,34,40,0,180);g.drawLine(15,34,12,48);g.drawLine(49,34,52,48);g.drawLine(12,48,52,48);g.drawLine(24,30,29,33);g.drawLine(35,33,40,30);}
                    case "Remains" -> {g.drawOval(17,14,30,29);g.fillOval(22,25,7,8);g.fillOval(35,25,7,8);g.drawRect(24,41,16,10);for(int i=28;i<40;i+=4)g.drawLine(i,43,i,51);}
                    case "Map" -> {g.drawOval(17,17,30,30);g.fillPolygon(new int[]{32,37,32,27},new int[]{12,32,52,32},4);g.drawLine(12,32,52,32);g.drawLine(21,21,43,43);g.drawLine(43,21,21,43);}
                    case "Clan" -> {g.drawLine(18,14,18,51);g.fillPolygon(new int[]{21,46,46,34,21},new int[]{16,16,40,34,40},5);g.setColor(new Color(60,30,89));g.drawLine(29,23,38,30);g.drawLine(38,23,29,30);}
                    case "Grab" -> {g.drawRoundRect(21,30,22,21,8,8);g.drawLine(21,36,15,28);g.drawLine(15,28,13,31);g.drawLine(13,31,23,47);for(int i=0;i<4;i++)g.drawLine(22+i*6,34,22+i*6,18+(i==0||i==3?5:0));g.drawLine(47,15,47,25);g.drawLine(43,20,51,20);}
                    // Any other key, such as "Settings" when no replacement column matched, gets
                    // this cog: eight 45-degree turns, each with a tooth, then a hub.
                    default -> {for(int i=0;i<8;i++){g.rotate(Math.PI/4,32,32);g.fillRect(29,13,6,10);}g.fillOval(20,20,24,24);g.setColor(new Color(35,20,52));g.fillOval(27,27,10,10);}
                } g.dispose(); } };
    }
}
