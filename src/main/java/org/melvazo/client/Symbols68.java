/*
 * Loads one icon atlas once, splits it into three equal-width vertical strips, and crops each
 * strip to the bounding box of pixels whose alpha exceeds 50. image and icon read only the cropped
 * array, so load must succeed before either is used; icon scales the chosen crop into a square of
 * the given size with bicubic interpolation.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.Icon;

final class Symbols68 {
  static BufferedImage atlas;
  static final BufferedImage[] images = new BufferedImage[3];

  static synchronized void load(Path resources) {
    // Calls after a successful load return at once; synchronized keeps two threads from loading
    // together.
    if (atlas != null) return;
    try {
      atlas = AssetStore101.readNow(resources.resolve("assets/classic/icons68.png"));
      for (int index = 0; index < 3; index++) {
        // Integer division splits uneven widths: a width of 301 gives strips 0–100, 100–200 and
        // 200–301, end exclusive.
        int startX = index * atlas.getWidth() / 3;
        int endX = (index + 1) * atlas.getWidth() / 3;
        // Bounds start inverted, so a strip with no pixel above the threshold yields a
        // non-positive size and getSubimage throws, which the catch wraps.
        int left = endX;
        int right = startX;
        int top = atlas.getHeight();
        int bottom = 0;
        for (int y = 0; y < atlas.getHeight(); y++)
          for (int x = startX; x < endX; x++)
            if ((atlas.getRGB(x, y) >>> 24) > 50) {
              left = Math.min(left, x);
              right = Math.max(right, x);
              top = Math.min(top, y);
              bottom = Math.max(bottom, y);
            }
        // Crop each third of the atlas to the bounds of its visible pixels.
        images[index] =
            atlas.getSubimage(left, top, right - left + 1, bottom - top + 1);
      }
    } catch (Exception exception) {
      // Any read or crop failure surfaces as an unchecked exception carrying the cause.
      throw new IllegalStateException("TitanSwords symbols missing", exception);
    }
  }

  static BufferedImage image(int index) {
    return images[index];
  }

  static Icon icon(int index, int size) {
    return new Icon() {
      @Override
      public int getIconWidth() {
        return size;
      }

      @Override
      public int getIconHeight() {
        return size;
      }

      @Override
      public void paintIcon(Component component, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(Symbols68.images[index], x, y, size, size, null);
        g2.dispose();
      }
    };
  }
}
