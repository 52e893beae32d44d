/*
 * Makes a book page's window draggable and resizable while keeping the 3:2 width-to-height ratio
 * of the page art, and stores its bounds in per-book user preferences. attach registers one
 * instance as the mouse listener on the page and its heading. It also hooks resizing to rescale
 * the type and reshape the outline, and restores the saved bounds each time the window is shown.
 * restore fits the saved or default bounds onto the monitor they overlap most. The mouse handlers
 * work out an edge resize or a move from the press point and save the result on release.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/** Remembers each book window's bounds and moves or resizes it at a fixed 3:2 ratio. */
final class BookGeometry233 extends MouseInputAdapter {
    final JPanel page; final Window window; final Preferences prefs;
    final BookTypeScale type = new BookTypeScale();
    /**
     * initial and press are set together when a press starts a drag. Otherwise press stays null,
     * which makes dragging and releasing do nothing. edges holds bit 1 for left, 2 for right, 4
     * for top and 8 for bottom.
     */
    Rectangle initial; Point press; int edges;

    BookGeometry233(JPanel page, Window window, String key) {
        this.page = page; this.window = window;
        // Any character other than a letter, digit, underscore or hyphen becomes an underscore, so
        // any heading text forms a valid preferences node name.
        prefs = Preferences.userNodeForPackage(BookGeometry233.class).node("bookGeometry233/" + key.replaceAll("[^a-zA-Z0-9_-]", "_"));
    }

    static void attach(JPanel page) {
        // The client property makes repeated calls harmless.
        if (page.getClientProperty("geometry233") != null) return;
        // This must be called once the page is inside a window. Otherwise nothing is attached, and
        // a later call can try again.
        Window window = SwingUtilities.getWindowAncestor(page); if (window == null) return;
        // A page that is not a MenuBook must be a ClassicClan, or the cast fails.
        JLabel heading = page instanceof MenuBook book ? book.heading : ((ClassicClan) page).heading;
        String key = page instanceof ClassicClan ? "Clan" : heading.getText();
        BookGeometry233 geometry = new BookGeometry233(page, window, key); page.putClientProperty("geometry233", geometry);
        for (Component component : new Component[] { page, heading }) { component.addMouseListener(geometry); component.addMouseMotionListener(geometry); }
        geometry.type.watch(page);
        page.addComponentListener(new ComponentAdapter() { public void componentResized(ComponentEvent event) { geometry.type.resize(page); BookOutline.fit(page, window); } });
        window.addComponentListener(new ComponentAdapter() { public void componentShown(ComponentEvent event) { geometry.restore(); } });
    }

    void restore() {
        // Integer.MIN_VALUE marks that no bounds have been saved yet.
        int saved = prefs.getInt("x", Integer.MIN_VALUE); boolean remembered = saved != Integer.MIN_VALUE;
        Rectangle bounds = remembered
                ? new Rectangle(saved, prefs.getInt("y", window.getY()), prefs.getInt("w", window.getWidth()), prefs.getInt("h", window.getHeight()))
                : window.getBounds();
        // Chooses the screen with the largest overlap area, or keeps the window's current screen
        // when none overlaps. The areas are computed as long so the multiplication cannot overflow
        // an int.
        GraphicsConfiguration best = window.getGraphicsConfiguration(); long bestOverlap = 0;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration config = device.getDefaultConfiguration();
            Rectangle overlap = bounds.intersection(config.getBounds());
            if (!overlap.isEmpty() && (long) overlap.width * overlap.height > bestOverlap) { bestOverlap = (long) overlap.width * overlap.height; best = config; }
        }
        Rectangle area = new Rectangle(best.getBounds());
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(best);
        area.setBounds(area.x + insets.left, area.y + insets.top, area.width - insets.left - insets.right, area.height - insets.top - insets.bottom);
        int max = Math.max(1, Math.min(area.width, area.height * 3 / 2));
        // The readable width is the smallest of 1536, 94% of the usable width, and 3:2 of 92% of
        // the usable height. For a 1920 by 1040 usable area, max is 1560 and readable is min(1536,
        // 1804, 956*3/2 = 1434) = 1434, giving a 1434 by 956 window.
        int readable = Math.min(1536, Math.min((int) (area.width * 0.94), (int) (area.height * 0.92) * 3 / 2));
        // A saved width is capped at 3:2 of the saved height, rounded to the nearest pixel.
        int preferredWidth = remembered ? Math.min(bounds.width, (bounds.height * 3 + 2) / 2) : readable;
        // Until readableSize is set, which happens at the end of the first restore, saved widths
        // are raised to the readable size. After that, smaller saved sizes are kept.
        if (!prefs.getBoolean("readableSize", false)) preferredWidth = Math.max(preferredWidth, readable);
        bounds.width = Math.min(max, Math.max(360, preferredWidth)); bounds.height = Math.max(1, bounds.width * 2 / 3);
        if (!remembered) { bounds.x = area.x + (area.width - bounds.width) / 2; bounds.y = area.y + (area.height - bounds.height) / 2; }
        // Clamps the position so the window lies wholly within the usable area.
        bounds.x = Math.max(area.x, Math.min(bounds.x, area.x + area.width - bounds.width));
        bounds.y = Math.max(area.y, Math.min(bounds.y, area.y + area.height - bounds.height));
        window.setBounds(bounds); remember(bounds); prefs.putBoolean("readableSize", true); type.resize(page); BookOutline.fit(page, window);
    }
    void remember(Rectangle bounds) { prefs.putInt("x", bounds.x); prefs.putInt("y", bounds.y); prefs.putInt("w", bounds.width); prefs.putInt("h", bounds.height); }
    boolean locked() { return window instanceof TitanDialog dialog && dialog.locked100() || page instanceof ClassicClan clan && clan.locked; }

    public void mousePressed(MouseEvent event) { press = null; if (locked() || !SwingUtilities.isLeftMouseButton(event)) return;
        Point point = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), page);
        double scale = Math.min(page.getWidth() / 1536.0, page.getHeight() / 1024.0);
        // The page art is 1536 by 1024, scaled uniformly and centred. left and top are the empty
        // margins around it, and the 12-pixel bands just inside the art's edges act as resize
        // handles.
        int left = (int) ((page.getWidth() - 1536 * scale) / 2), top = (int) ((page.getHeight() - 1024 * scale) / 2);
        edges = (point.x < left + 12 ? 1 : point.x >= page.getWidth() - left - 12 ? 2 : 0)
                | (point.y < top + 12 ? 4 : point.y >= page.getHeight() - top - 12 ? 8 : 0);
        // A press on the page body below its top seventh does not start a drag; presses on the
        // heading or in the top band move the window.
        if (edges == 0 && event.getComponent() == page && point.y > page.getHeight() / 7) return;
        initial = window.getBounds(); press = event.getLocationOnScreen();
    }
    public void mouseDragged(MouseEvent event) {
        if (press == null || locked()) return;
        int dx = event.getXOnScreen() - press.x, dy = event.getYOnScreen() - press.y; Rectangle bounds = new Rectangle(initial);
        if (edges == 0) bounds.translate(dx, dy);
        else {
            int changeX = (edges & 1) != 0 ? -dx : dx, changeY = (edges & 4) != 0 ? -dy : dy;
            // A pure top or bottom edge resizes from vertical motion. A corner follows vertical
            // motion only when that motion, multiplied by 1.5, outweighs the horizontal motion.
            // For example, dragging the bottom-right corner by dx 30 and dy 40 compares 60 with
            // 30, so the width grows by 60.
            boolean vertical = (edges & 3) == 0 || (edges & 0xC) != 0 && Math.abs(changeY) * 1.5 > Math.abs(changeX);
            int width = Math.max(360, initial.width + (vertical ? (int) Math.round(changeY * 1.5) : changeX));
            Rectangle monitor = window.getGraphicsConfiguration().getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(window.getGraphicsConfiguration());
            // The width never exceeds the monitor's usable width or 3:2 of its usable height. It
            // never drops below 360 unless that limit is smaller.
            width = Math.min(width, Math.min(monitor.width - insets.left - insets.right, (monitor.height - insets.top - insets.bottom) * 3 / 2));
            bounds.width = width; bounds.height = width * 2 / 3;
            // Dragging a left or top edge keeps the opposite edge fixed.
            if ((edges & 1) != 0) bounds.x = initial.x + initial.width - bounds.width;
            if ((edges & 4) != 0) bounds.y = initial.y + initial.height - bounds.height;
        }
        window.setBounds(bounds);
    }
    /**
     * Bounds are saved only when the drag actually changed them.
     */
    public void mouseReleased(MouseEvent event) { if (press != null && !locked() && !window.getBounds().equals(initial)) remember(window.getBounds()); press = null; }
}
