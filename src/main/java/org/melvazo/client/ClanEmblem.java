/*
 * Draws clan action icons cut from a single atlas image that is loaded once, when the class
 * initialises. draw maps an exact action label to an icon index. It then scales that icon
 * uniformly into the given box, keeping a one-pixel margin on each side, and centres it there.
 */
package org.melvazo.client;

final class ClanEmblem {
  /**
   * Loaded during static initialisation, so a missing or unreadable atlas makes the whole class
   * fail on first use.
   */
  private static final java.awt.image.BufferedImage[] ICONS = loadIcons();

  // Splits the 4x4 regalia atlas into its first fourteen icons.
  private static java.awt.image.BufferedImage[] loadIcons() {
    try (var input = ClanEmblem.class.getResourceAsStream("/codex/regalia.png")) {
      if (input == null) throw new java.io.IOException("Clan regalia atlas is missing");
      var atlas = javax.imageio.ImageIO.read(input);
      var icons = new java.awt.image.BufferedImage[14];
      for (int i = 0; i < icons.length; i++) {
        int column = i % 4, row = i / 4;
        // Cell edges are computed as multiples of width/4 and then subtracted, so rounding is
        // spread across cells: a 130-pixel-wide atlas gives columns at 0, 32, 65 and 97 with
        // widths 32, 33, 32 and 33.
        int x = column * atlas.getWidth() / 4, y = row * atlas.getHeight() / 4;
        icons[i] = atlas.getSubimage(x, y, (column + 1) * atlas.getWidth() / 4 - x,
                                     (row + 1) * atlas.getHeight() / 4 - y);
      }
      return icons;
    } catch (java.io.IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static void draw(java.awt.Graphics2D g, String emblem, int x, int y, int width, int height) {
    // Labels must match exactly, including the single ellipsis character; any other label throws
    // instead of drawing nothing.
    int index = switch (emblem) {
      case "Crown" -> 0;
      case "Invite player" -> 1;
      case "Make full member" -> 2;
      case "Make Advisor" -> 3;
      case "Make Private" -> 4;
      case "Make Deputy" -> 5;
      case "Demote deputy" -> 6;
      case "Make Recruit" -> 7;
      case "Withdrawal limits\u2026" -> 8;
      case "Storage limit" -> 9;
      case "Silence (5 min)" -> 10;
      case "Kick" -> 11;
      case "Leave clan" -> 12;
      case "Transfer crown" -> 13;
      default -> throw new IllegalArgumentException("Missing clan emblem for " + emblem);
    };
    var icon = ICONS[index];
    // A 64x64 icon in a 34x50 box gives min(32/64, 48/64) = 0.5, so it is drawn 32x32 and centred.
    double scale = Math.min((width - 2D) / icon.getWidth(), (height - 2D) / icon.getHeight());
    // A box of 2 pixels or less in either direction leaves no room, so nothing is drawn.
    if (scale <= 0) return;
    int w = (int) Math.round(icon.getWidth() * scale);
    int h = (int) Math.round(icon.getHeight() * scale);
    // Drawing goes through a copy so the interpolation hint does not leak into the caller's
    // graphics.
    var art = (java.awt.Graphics2D) g.create();
    try {
      art.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                           java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      art.drawImage(icon, x + (width - w) / 2, y + (height - h) / 2, w, h, null);
    } finally {
      art.dispose();
    }
  }
}
