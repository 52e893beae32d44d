/*
 * Draws a named artwork image scaled into a fixed square as an `Icon`, and into a label's full
 * current bounds. The image is looked up again on every paint, so nothing is drawn while the
 * lookup returns null.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;

final class Artwork226 implements Icon {
    final ClassicSkin skin; final String name; final int size;
    Artwork226(ClassicSkin skin, String name, int size) { this.skin = skin; this.name = name; this.size = size; }
    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }
    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // When the lookup returns null, the icon still reserves its square of `size` pixels but
        // leaves it empty.
        BufferedImage image = GiftArt216.image(skin, name); if (image == null) return;
        // A copy of the graphics context is used so that any changes made while drawing do not
        // leak back to the caller.
        Graphics2D g2 = (Graphics2D) g.create(); SharpImages100.draw(g2, image, x, y, size, size); g2.dispose();
    }
    static JLabel picture(ClassicSkin skin, String name, int w, int h) { return new JLabel() {
            @Override public Dimension getPreferredSize() { return new Dimension(w, h); }
            // Scales to the label's actual width and height, which may differ from the preferred
            // `w` by `h`.
            @Override protected void paintComponent(Graphics g) { super.paintComponent(g); BufferedImage i = GiftArt216.image(skin, name); if (i != null) { Graphics2D g2 = (Graphics2D) g.create(); SharpImages100.draw(g2, i, 0, 0, getWidth(), getHeight()); g2.dispose(); } }
        };
    }
}
