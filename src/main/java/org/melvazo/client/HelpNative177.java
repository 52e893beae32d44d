/*
 * fit returns false and leaves the window unchanged when the tree holds no RealmHelp; contains
 * searches depth-first and stops at the first match.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;

/** Sizes and centres a window holding the help book within the usable screen area. */
final class HelpNative177 {
    static boolean contains(Component component) {
        if (component instanceof RealmHelp) return true;
        if (component instanceof Container container) for (Component child : container.getComponents())
            if (contains(child)) return true;
        return false;
    }

    static boolean fit(Window window, JComponent root, Dimension desired) {
        if (!contains(root)) return false;
        Rectangle screen = window.getGraphicsConfiguration().getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(window.getGraphicsConfiguration());
        Rectangle usable = new Rectangle(screen.x + insets.left, screen.y + insets.top,
                screen.width - insets.left - insets.right, screen.height - insets.top - insets.bottom);
        // The minimum is set before the size, because Window.setSize enlarges to the minimum. Both
        // stay 12 pixels inside the usable area.
        window.setMinimumSize(new Dimension(Math.min(760, usable.width - 12),
                Math.min(480, usable.height - 12)));
        window.setSize(Math.min(desired.width, usable.width - 12),
                Math.min(desired.height, usable.height - 12));
        // Centres on the size actually applied rather than on desired. With a usable area of 1366
        // by 728 and a desired size of 1400 by 900, the window becomes 1354 by 716, placed 6
        // pixels in from the usable area's left and top edges.
        window.setLocation(usable.x + (usable.width - window.getWidth()) / 2,
                usable.y + (usable.height - window.getHeight()) / 2);
        return true;
    }
}
