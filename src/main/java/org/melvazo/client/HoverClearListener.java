/*
 * Clears the MapNavigation hover node and repaints the canvas whenever the pointer leaves the
 * component this listener is attached to.
 */
package org.melvazo.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Clears navigation hover feedback as soon as the pointer leaves the map. */
class HoverClearListener extends MouseAdapter {
    final MapNavigation m;

    HoverClearListener(MapNavigation map) { m = map; }

    @Override
    public void mouseExited(MouseEvent e) {
        m.hover = null;
        m.m.canvas.repaint();
    }
}
