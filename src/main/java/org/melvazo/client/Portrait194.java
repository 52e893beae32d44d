/*
 * Draws a portrait cropped to fill a target rectangle and trims the buffs section from tooltips.
 */
package org.melvazo.client;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.melvazo.net.Wire;

final class Portrait194 {
    static void draw(Graphics graphics, BufferedImage image, int x, int y, int width, int height) {
        if (image == null || width<=0 || height<=0) return;
        // The larger ratio is taken so the image covers the target rather than fitting inside it.
        double zoom=Math.max((double)width/image.getWidth(), (double)height/image.getHeight());
        // Example: a 200x100 image into 50x50 gives zoom 0.5 and a 100x100 source. That makes sx
        // 50 and sy 0, while a taller image would crop mostly from the bottom.
        int sw=Math.min(image.getWidth(), (int)Math.round(width/zoom)), sh=Math.min(image.getHeight(), (int)Math.round(height/zoom));
        // Keep the character's face near the top when cropping.
        int sx=(image.getWidth()-sw)/2, sy=(image.getHeight()-sh)/4;
        // A copy of the context takes the rendering hint, so the caller's Graphics is left
        // unchanged; the copy is disposed in finally.
        Graphics2D drawing=(Graphics2D)graphics.create();
        try {
            drawing.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            drawing.drawImage(image,x,y,x+width,y+height,sx,sy,sx+sw,sy+sh,null);
        } finally {drawing.dispose();}
    }

    /** Drops the buffs section from a tooltip for pets or when it lists no active buffs. */
    static String cleanTip(String tip, Wire.Frame c) {
        int buffs=tip.indexOf("<br><b>Buffs</b><br>");
        // The cut keeps everything before the marker and re-closes the html. When the marker is
        // absent, the tip is returned untouched.
        if (buffs >= 0 && (c.at(0).startsWith("pet:") || tip.substring(buffs).contains("No visible active buffs") || tip.substring(buffs).equals("<br><b>Buffs</b><br></html>"))) return tip.substring(0, buffs) + "</html>";
        return tip;
    }
}
