/*
 * Gives an undecorated book dialog a rounded window shape traced around the scaled page art, so
 * corners outside the art are not drawn. fit does nothing for other windows or on devices without
 * per-pixel transparency.
 */
package org.melvazo.client;

import java.awt.Dialog;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Clips an undecorated book dialog to the page's rounded outline. */
final class BookOutline {
    static void fit(JPanel page, Window window) {
        if (!(window instanceof Dialog dialog) || !dialog.isUndecorated()
                || !window.getGraphicsConfiguration().getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) return;
        // Before layout the page has zero size, which gives scale 0 and leaves the shape
        // unchanged.
        double scale = Math.min(page.getWidth() / 1536.0, page.getHeight() / 1024.0); if (scale <= 0) return;
        Point origin = SwingUtilities.convertPoint(page, 0, 0, window);
        double left = origin.x + (page.getWidth() - 1536 * scale) / 2, top = origin.y + (page.getHeight() - 1024 * scale) / 2;
        // The outline sits 2 art pixels in from the left and right, 1 from the top and 2 from the
        // bottom, with 23-pixel corner arcs, all scaled with the page.
        window.setShape(new RoundRectangle2D.Double(
                left + 2 * scale, top + scale, (1536 - 4) * scale, (1024 - 3) * scale, 23 * scale, 23 * scale));
    }
}
