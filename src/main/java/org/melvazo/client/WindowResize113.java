/*
 * Edge-drag resizing for a window whose content is ScreenFit60's scaled JLayer. The layer's glass
 * pane receives every mouse event, so ScreenFit60 offers each one here before routing it into the
 * content. A 10-pixel band along the layer's bottom and right edges belongs to the resize handle,
 * as in TitanTheme.resizeBorder: moving over it shows the south-east resize cursor, and a left
 * press there starts a drag that sizes the window, never below max(320, minimum width) by
 * max(220, minimum height). Windows that are not resizable, such as a locked TitanDialog, are left
 * alone. handle returns true for the events it used; wheel, enter and exit events pass through.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.SwingUtilities;

final class WindowResize113 {
    /** Screen point and window size at the press that started a drag; start is null otherwise. */
    private Point start;
    private Dimension size;

    boolean handle(MouseEvent event, JLayer<JComponent> layer) {
        Window window = SwingUtilities.getWindowAncestor(layer);
        Component glass = layer.getGlassPane();
        if (window == null || event instanceof MouseWheelEvent) return false;
        if (start != null) {
            if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
                Point p = event.getLocationOnScreen(); Dimension minimum = window.getMinimumSize();
                window.setSize(Math.max(Math.max(320, minimum.width), size.width + p.x - start.x),
                        Math.max(Math.max(220, minimum.height), size.height + p.y - start.y));
                window.validate();
            } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                start = null; glass.setCursor(Cursor.getDefaultCursor());
            }
            return event.getID() != MouseEvent.MOUSE_ENTERED && event.getID() != MouseEvent.MOUSE_EXITED;
        }
        boolean resizable = window instanceof Dialog dialog ? dialog.isResizable() : window instanceof Frame frame && frame.isResizable();
        boolean edge = resizable && (event.getX() >= layer.getWidth() - 10 || event.getY() >= layer.getHeight() - 10);
        switch (event.getID()) {
            case MouseEvent.MOUSE_MOVED -> glass.setCursor(edge ? Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) : Cursor.getDefaultCursor());
            case MouseEvent.MOUSE_EXITED -> glass.setCursor(Cursor.getDefaultCursor());
            case MouseEvent.MOUSE_PRESSED -> { if (edge && SwingUtilities.isLeftMouseButton(event)) { start = event.getLocationOnScreen(); size = window.getSize(); } }
            default -> { }
        }
        return edge && event.getID() != MouseEvent.MOUSE_ENTERED && event.getID() != MouseEvent.MOUSE_EXITED;
    }
}
