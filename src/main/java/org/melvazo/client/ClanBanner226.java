/*
 * A label that paints gift artwork scaled to fit its size, cropped to the artwork's visibly opaque
 * area. The content method computes that crop box once per image and shares it across all banners.
 * ClanHeraldry also uses the same box to fit its own artwork.
 */
package org.melvazo.client;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class ClanBanner226 extends javax.swing.JLabel {
  final ClassicSkin skin;
  final String art;
  /**
   * Weak keys let an image's cached box disappear once nothing else holds the image. The
   * synchronized wrapper serialises computeIfAbsent across threads.
   */
  final static Map<java.awt.image.BufferedImage, Rectangle> bounds
    = Collections.synchronizedMap(new WeakHashMap<>());

  ClanBanner226(ClassicSkin skin, String art, String tooltip) {
    super();
    this.skin = skin;
    this.art = art;
    setName("clan-banner");
    setToolTipText(tooltip);
  }

  // Bounding box of the visibly opaque pixels, or the whole image if none are.
  static Rectangle content(java.awt.image.BufferedImage image) {
    return bounds.computeIfAbsent(image, art -> {
      int x0 = art.getWidth(), y0 = art.getHeight(), x1 = -1, y1 = -1;
      for (int y = 0; y < art.getHeight(); y++) {
        for (int x = 0; x < art.getWidth(); x++) {
          // Only alpha above 8 of 255 counts, so a nearly invisible fringe does not widen the box.
          if (art.getRGB(x, y) >>> 24 > 8) {
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
          }
        }
      }
      // x1 is still -1 only when no pixel passed the alpha test.
      return x1 < 0 ? new Rectangle(0, 0, art.getWidth(), art.getHeight())
                    : new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    });
  }

  @Override
  protected void paintComponent(java.awt.Graphics graphics) {
    super.paintComponent(graphics);
    var art = GiftArt216.image(skin, this.art);
    if (art == null) return;
    var box = content(art);
    // A 100x50 box in a 200x200 label gives min(2, 4) = 2, so the art is drawn 200x100.
    double scale = Math.min(getWidth() / (double) box.width, getHeight() / (double) box.height);
    int width = Math.max(1, (int) Math.round(box.width * scale));
    int height = Math.max(1, (int) Math.round(box.height * scale));
    var g = (java.awt.Graphics2D) graphics.create();
    g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                       java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    // The crop is centred horizontally and aligned to the top edge, not centred vertically.
    g.drawImage(art, (getWidth() - width) / 2, 0, (getWidth() + width) / 2, height,
                box.x, box.y, box.x + box.width, box.y + box.height, null);
    g.dispose();
  }
}
