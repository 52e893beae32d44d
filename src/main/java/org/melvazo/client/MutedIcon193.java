/*
 * Paints a fixed 20 by 20 pixel icon: a dark rounded square with a purple border, a
 * gradient-filled speaker-shaped polygon and a diagonal slash across it. All drawing happens on a
 * copy of the supplied Graphics, moved to (x, y).
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class MutedIcon193 implements Icon {
  @Override public int getIconWidth() { return 20; }
  @Override public int getIconHeight() { return 20; }

  @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
    // Working on a copy keeps the translate, hints, paint and strokes from leaking into the
    // caller's Graphics; finally disposes it even if drawing throws.
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      g.translate(x, y);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(new Color(15, 12, 23));
      g.fillRoundRect(0, 0, 19, 19, 5, 5);
      g.setColor(new Color(142, 95, 174));
      g.drawRoundRect(0, 0, 19, 19, 5, 5);
      Polygon cone = new Polygon(new int[]{4, 7, 12, 12, 7, 4}, new int[]{7, 7, 3, 16, 12, 12}, 6);
      // The gradient runs from light at the cone's top-left corner to grey at its bottom-right
      // corner.
      g.setPaint(new GradientPaint(4, 3, new Color(245, 237, 253), 12, 16, new Color(139, 144, 164)));
      g.fill(cone);
      // slash drawn twice: dark outline, then bright stroke on top
      g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.setColor(new Color(15, 12, 23));
      g.drawLine(4, 16, 16, 4);
      g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.setColor(new Color(221, 126, 255));
      g.drawLine(4, 16, 16, 4);
    } finally { g.dispose(); }
  }
}
