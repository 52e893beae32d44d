/*
 * Takes a joined flag and a death count from a wire frame, clamps the count, and paints three
 * skulls centred in the component. Nothing is painted while no religion is joined.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import org.melvazo.net.Wire;

/** Three skulls showing the religion death count out of three; light skulls mark deaths taken. */
final class ReligionSkulls144 extends JComponent {
    int deaths;
    boolean joined;

    ReligionSkulls144() {
        setOpaque(false);
        setToolTipText("Religion deaths: 0 / 3");
    }

    void update(Wire.Frame join) {
        joined = !join.at(0).isBlank();
        // Field 3 is parsed and clamped to 0 through 3, so a count of 5 shows three light skulls.
        // A non-numeric field throws NumberFormatException after joined has already been assigned.
        deaths = Math.max(0, Math.min(3, Integer.parseInt(join.at(3))));
        setToolTipText(!joined ? "No religion"
            : "Religion deaths: " + deaths + " / 3"
                + (deaths == 3 ? " — inactive. Restore with your religion's heart, a Platinum Heart or Indulgence." : ""));
        repaint();
    }

    protected void paintComponent(Graphics graphics) {
        if (!joined) return;
        Graphics2D output = (Graphics2D) graphics.create();
        output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Three 16-pixel skulls spaced 20 apart span 56 pixels, which left centres. Each skull
        // stands 18 pixels from cranium top to jaw lines, which y centres.
        int left = (getWidth() - 56) / 2, y = (getHeight() - 18) / 2;
        for (int index = 0; index < 3; index++) {
            int x = left + index * 20;
            output.setColor(index < deaths ? new Color(219, 205, 230) : new Color(61, 54, 69));
            output.fillRoundRect(x, y, 16, 13, 8, 8);
            output.fillRoundRect(x + 4, y + 9, 8, 9, 3, 3);
            output.setColor(new Color(15, 13, 20));
            output.fillOval(x + 3, y + 5, 4, 4);
            output.fillOval(x + 9, y + 5, 4, 4);
            output.fillPolygon(new int[]{x + 8, x + 6, x + 10}, new int[]{y + 9, y + 12, y + 12}, 3);
            output.drawLine(x + 7, y + 14, x + 7, y + 17);
            output.drawLine(x + 10, y + 14, x + 10, y + 17);
        }
        output.dispose();
    }
}
