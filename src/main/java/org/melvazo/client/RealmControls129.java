/*
 * Loads one compass image and supplies two painters: an Icon that draws a rotated arrow glyph, and
 * a progress bar UI that fills a gradient bar inside the component's insets. The image sits in a
 * static field shared by every caller of paintDragon, which draws nothing until a load has
 * succeeded.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/** Progress bar and direction-arrow controls, plus the dragon compass image. */
final class RealmControls129 {
    static BufferedImage dragon;

    /**
     * The home is not compared or cached. A failed read leaves any previously loaded image in
     * place, because the assignment never happens.
     */
    static void load(Path home) {
        try { dragon = AssetStore101.readNow(home.resolve("assets/ui129/dragon-compass.png")); }
        catch (Exception ignored) {}
    }

    static void paintDragon(Graphics graphics, int x, int y) {
        if (dragon == null) return;
        Graphics2D output = (Graphics2D) graphics.create();
        output.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The image is always scaled to 126 by 126, whatever its source size, using bicubic
        // interpolation on a copied context.
        output.drawImage(dragon, x, y, 126, 126, null);
        output.dispose();
    }

    static final class Arrow implements Icon {
        final String direction;
        Arrow(String direction) { this.direction = direction; }
        public int getIconWidth() { return 28; }
        public int getIconHeight() { return 28; }
        public void paintIcon(Component ignored, Graphics graphics, int x, int y) {
            Graphics2D output = (Graphics2D) graphics.create();
            // The origin moves to the icon centre, 14 of 28, so the rotation turns the glyph in
            // place.
            output.translate(x + 14, y + 14);
            output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The polygon points up, so E is a quarter turn clockwise, S and DOWN a half turn, and
            // W a quarter turn anticlockwise. N, UP and any other string stay pointing up.
            double angle = switch (direction) { case "E" -> Math.PI / 2; case "S", "DOWN" -> Math.PI; case "W" -> -Math.PI / 2; default -> 0; };
            output.rotate(angle);
            Polygon arrow = new Polygon(new int[]{0, 11, 4, 0, -4, -11}, new int[]{-12, 8, 6, 10, 6, 8}, 6);
            output.setPaint(new GradientPaint(-8, -10, new Color(239, 210, 255), 8, 9, new Color(95, 27, 156)));
            output.fill(arrow);
            output.setColor(new Color(214, 202, 228));
            output.setStroke(new BasicStroke(1.5f));
            output.draw(arrow);
            output.setColor(new Color(244, 220, 255));
            output.drawLine(0, -9, 0, 5);
            // A bar under the base marks the UP and DOWN variants, which share their angles with N
            // and S.
            if (direction.equals("UP") || direction.equals("DOWN")) {
                output.setColor(new Color(191, 137, 238));
                output.drawLine(-6, 11, 6, 11);
            }
            output.dispose();
        }
    }

    static final class ProgressUI extends BasicProgressBarUI {
        public void paint(Graphics graphics, JComponent component) {
            Graphics2D output = (Graphics2D) graphics.create();
            Insets insets = progressBar.getInsets();
            int x = insets.left, y = insets.top;
            int width = progressBar.getWidth() - insets.left - insets.right;
            int height = progressBar.getHeight() - insets.top - insets.bottom;
            output.setColor(new Color(12, 12, 19));
            output.fillRect(x, y, width, height);
            // The fill is rounded from the inner width: 150 inner pixels at 0.333 give 50. Text is
            // centred on the full component width but vertically within the insets.
            int filled = (int) Math.round(width * progressBar.getPercentComplete());
            output.setPaint(new GradientPaint(0, y, new Color(123, 65, 173), 0, y + height, new Color(57, 25, 87)));
            output.fillRect(x, y, filled, height);
            if (progressBar.isStringPainted()) {
                output.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
                output.setColor(new Color(235, 228, 245));
                FontMetrics metrics = output.getFontMetrics();
                String text = progressBar.getString();
                output.drawString(text, (component.getWidth() - metrics.stringWidth(text)) / 2, y + (height - metrics.getHeight()) / 2 + metrics.getAscent());
            }
            output.dispose();
        }
    }
}
