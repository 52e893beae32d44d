/*
 * Fills the given rectangle with the graphics context's current paint.
 */
package org.melvazo.client;

import java.awt.Graphics2D;

final class HealthPaint201 {
    static void bar(Graphics2D g, int x, int y, int width, int height,
            boolean stunned, boolean bleeding) {
        g.fillRect(x, y, width, height);
    }
}
