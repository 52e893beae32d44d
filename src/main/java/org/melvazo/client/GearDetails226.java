/*
 * Paints a read-only text area's lines as framed, translucent cells in two columns instead of
 * ordinary text, filling the left column top to bottom before the right. paintComponent never
 * calls the superclass, so only these cells appear.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextArea;

final class GearDetails226 extends JTextArea {
    GearDetails226() { setEditable(false); setOpaque(false); }
    /** Draws the text lines as boxed cells laid out in two columns. */
    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy of the graphics context, so the hint and font changes do not leak, and
        // disposes it at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String[] lines = getText().split("\\n");
        int rows = Math.max(1, (lines.length + 1) / 2),
                w = getWidth(), h = Math.min(44, Math.max(18, getHeight() / rows));
        // Font size is row height minus 8, clamped to 12–20, so a 40-pixel row uses 20.
        g.setFont(new Font("Georgia", Font.PLAIN, Math.max(12, Math.min(20, h - 8))));
        for (int i = 0; i < lines.length; i++) {
            int column = i / rows, row = i % rows, x = column * w / 2, y = row * h;
            g.setColor(new Color(0, 0, 0, 130));
            g.fillRect(x, y, w / 2, h);
            g.setColor(new Color(100, 80, 45));
            g.drawRect(x, y, w / 2, h);
            g.setColor(PremiumControls226.INK);
            // Text is trimmed to the cell width minus 20 to leave a 10-pixel margin each side, and
            // its baseline is centred vertically and raised by 3 pixels.
            g.drawString(ProfileFacts226.fit(lines[i], g.getFontMetrics(), w / 2 - 20), x + 10,
                    y + (h + g.getFontMetrics().getAscent()) / 2 - 3);
        }
        g.dispose();
    }
}
