/*
 * Shrinks a whole window's content to fit the screen and routes mouse input back to the unscaled
 * view. fit measures the usable screen area, picks a factor with scale, installs a JLayer from
 * layer as the content pane, then sizes and centres the window. Inside the layer, the painter and
 * the mouse forwarder share one mutable factor: the view is laid out at logical (design) size,
 * painted into an offscreen image, and stretched onto the layer. Mouse events land on the layer's
 * glass pane, are divided by the same factor, and are re-dispatched to the view component under
 * the pointer.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayer;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

/** Proportional whole-screen scaling with mouse hit mapping onto the unscaled view. */
final class ScreenFit60 {
    /**
     * Keeps a 12-pixel margin on each axis and never enlarges past 1. Example: design 1600x900 on
     * a usable 1280x1000 area gives 1268/1600 = 0.7925 and 988/900 ≈ 1.098, so the result is
     * 0.7925.
     */
    static double scale(Dimension source, Rectangle usable) {
        double horizontal = (usable.width - 12d) / source.width;
        double vertical = (usable.height - 12d) / source.height;
        return Math.min(1d, Math.min(horizontal, vertical));
    }

    static void fit(Window window, JComponent source, Dimension design) {
        Rectangle usable = window.getGraphicsConfiguration().getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(window.getGraphicsConfiguration());
        // Removes the screen insets reported by the toolkit, such as a taskbar, so the window is
        // scaled and centred within the area that is left.
        usable = new Rectangle(usable.x + insets.left, usable.y + insets.top,
                usable.width - insets.left - insets.right, usable.height - insets.top - insets.bottom);
        double factor = scale(design, usable);
        // Clears the minimum size so the window can be made smaller than the design size.
        window.setMinimumSize(new Dimension(0, 0));
        if (window instanceof JFrame frame) WindowMode87.install(frame, source, design);
        // Only dialogs get an adaptive layer, which recomputes its factor whenever it is resized;
        // other windows keep the factor computed here.
        JLayer<JComponent> layer = layer(source, design, factor, window instanceof JDialog);
        if (window instanceof JFrame frame) frame.setContentPane(layer);
        else if (window instanceof JDialog dialog) dialog.setContentPane(layer);
        // Floors to whole pixels: with factor 0.7925 a 1600x900 design becomes 1268x713.
        window.setSize((int) Math.floor(design.width * factor), (int) Math.floor(design.height * factor));
        window.setLocation(usable.x + (usable.width - window.getWidth()) / 2,
                usable.y + (usable.height - window.getHeight()) / 2);
    }

    static JLayer<JComponent> layer(JComponent view, Dimension design, double initialFactor) {
        return layer(view, design, initialFactor, false);
    }

    static JLayer<JComponent> layer(JComponent view, Dimension design, double initialFactor, boolean adaptive) {
        // A one-element array, so the painter and the mouse forwarder read and write the same
        // factor from their anonymous classes.
        double[] factor = {initialFactor};
        LayerUI<JComponent> ui = new LayerUI<>() {
            private BufferedImage buffer;

            @Override
            public void doLayout(JLayer<? extends JComponent> layer) {
                // The adaptive factor follows the layer's current size, but it is clamped between
                // 0.01 and the initial factor, so a larger layer never pushes it above that
                // starting value.
                if (adaptive) {
                    factor[0] = Math.max(0.01, Math.min(initialFactor,
                            Math.min((double) layer.getWidth() / Math.max(1, design.width),
                                    (double) layer.getHeight() / Math.max(1, design.height))));
                }
                double current = factor[0];
                // Lays out the view at layer size divided by the factor, rounded up. With factor
                // 0.7925 a 1268x713 layer gives 1600x900 (713/0.7925 ≈ 899.7 rounds up to 900).
                view.setBounds(0, 0, Math.max(1, (int) Math.ceil(layer.getWidth() / current)),
                        Math.max(1, (int) Math.ceil(layer.getHeight() / current)));
                // The glass pane must cover the whole layer so every mouse event over the layer
                // reaches the forwarder.
                layer.getGlassPane().setBounds(0, 0, layer.getWidth(), layer.getHeight());
            }

            @Override
            public void paint(Graphics graphics, JComponent component) {
                double current = factor[0];
                int width = Math.max(1, view.getWidth());
                int height = Math.max(1, view.getHeight());
                // The buffer matches the view's logical size and is reallocated only when that
                // size changes.
                boolean replaced = buffer == null || buffer.getWidth() != width || buffer.getHeight() != height;
                if (replaced) {
                    if (buffer != null) buffer.flush();
                    buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D raw = buffer.createGraphics();
                Rectangle clip = graphics.getClipBounds();
                // A new buffer is blank, so it is painted in full. Otherwise the screen clip is
                // mapped into logical coordinates and padded by 2 pixels on each side, which
                // covers rounding and the neighbouring pixels that bilinear scaling samples.
                if (!replaced && clip != null) {
                    raw.setClip((int) Math.floor(clip.x / current) - 2, (int) Math.floor(clip.y / current) - 2,
                            (int) Math.ceil(clip.width / current) + 4, (int) Math.ceil(clip.height / current) + 4);
                }
                RepaintManager repaintManager = RepaintManager.currentManager(view);
                boolean doubleBuffered = repaintManager.isDoubleBufferingEnabled();
                try {
                    // Turns double buffering off while the view paints into the image and restores
                    // the earlier setting in finally, even if painting throws.
                    repaintManager.setDoubleBufferingEnabled(false);
                    raw.setColor(Color.BLACK);
                    raw.fillRect(0, 0, width, height);
                    view.paint(raw);
                } finally {
                    repaintManager.setDoubleBufferingEnabled(doubleBuffered);
                    raw.dispose();
                }
                Graphics2D scaled = (Graphics2D) graphics.create();
                try {
                    scaled.setColor(Color.BLACK);
                    // Fills the whole layer black first, then stretches the logical-size buffer
                    // onto the layer with bilinear interpolation.
                    scaled.fillRect(0, 0, component.getWidth(), component.getHeight());
                    scaled.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    scaled.drawImage(buffer, 0, 0, component.getWidth(), component.getHeight(), null);
                } finally {
                    scaled.dispose();
                }
            }
        };
        JLayer<JComponent> layer = new JLayer<>(view, ui);
        // Uses the starting factor; the int cast truncates, as the floor in fit does for positive
        // sizes.
        layer.setPreferredSize(new Dimension((int) (design.width * initialFactor), (int) (design.height * initialFactor)));
        MouseAdapter forwarder = new MouseAdapter() {
            private Component pressed;

            // Maps a glass-pane event into view coordinates and sends a copy to the real
            // component. Example: a press at (317,178) with factor 0.7925 maps to (400,224), and
            // the deepest component there receives it.
            private void route(MouseEvent ev) {
                double current = factor[0];
                Point scaled = new Point((int) Math.floor(ev.getX() / current), (int) Math.floor(ev.getY() / current));
                Component candidate = SwingUtilities.getDeepestComponentAt(view, scaled.x, scaled.y);
                // Climb to the nearest component that actually listens for this kind of event.
                while (candidate != null && candidate != view && (ev instanceof MouseWheelEvent
                        ? candidate.getMouseWheelListeners().length == 0
                        : candidate.getMouseListeners().length == 0
                        && candidate.getMouseMotionListeners().length == 0)) {
                    candidate = candidate.getParent();
                }
                // Drops a remembered press target that is no longer showing or has left the view,
                // so later drags and releases do not go to it.
                if (pressed != null && (!pressed.isShowing()
                        || !SwingUtilities.isDescendingFrom(pressed, view))) pressed = null;
                Component target = candidate;
                // A press fixes the target. Drags and the release then go to that component even
                // when the pointer has moved off it, and the release clears it. If the point falls
                // outside the view, there is no target and nothing is dispatched.
                if (ev.getID() == MouseEvent.MOUSE_PRESSED) pressed = target;
                if ((ev.getID() == MouseEvent.MOUSE_DRAGGED || ev.getID() == MouseEvent.MOUSE_RELEASED)
                        && pressed != null) target = pressed;
                if (ev.getID() == MouseEvent.MOUSE_RELEASED) pressed = null;
                if (target == null) return;
                Point converted = SwingUtilities.convertPoint(view, scaled, target);
                // Builds a new event with the target as source and coordinates relative to it;
                // wheel events keep their scroll type, amount and rotation.
                MouseEvent event = ev instanceof MouseWheelEvent wheel
                        ? new MouseWheelEvent(target, ev.getID(), ev.getWhen(), ev.getModifiersEx(), converted.x, converted.y,
                                ev.getXOnScreen(), ev.getYOnScreen(), ev.getClickCount(), ev.isPopupTrigger(),
                                wheel.getScrollType(), wheel.getScrollAmount(), wheel.getWheelRotation(),
                                wheel.getPreciseWheelRotation())
                        : new MouseEvent(target, ev.getID(), ev.getWhen(), ev.getModifiersEx(), converted.x, converted.y,
                                ev.getXOnScreen(), ev.getYOnScreen(), ev.getClickCount(), ev.isPopupTrigger(), ev.getButton());
                try {
                    target.dispatchEvent(event);
                    // The glass pane sits over the view, so its cursor is what the user sees;
                    // copying the target's cursor keeps hover cursors working.
                    layer.getGlassPane().setCursor(target.getCursor());
                } finally {
                    // The original glass-pane event is consumed even if dispatch throws.
                    ev.consume();
                }
            }

            // Every mouse, motion and wheel callback goes through route.
            @Override
            public void mousePressed(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseClicked(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseEntered(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseExited(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseDragged(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseMoved(MouseEvent ev) {
                route(ev);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent ev) {
                route(ev);
            }
        };
        layer.getGlassPane().addMouseListener(forwarder);
        layer.getGlassPane().addMouseMotionListener(forwarder);
        layer.getGlassPane().addMouseWheelListener(forwarder);
        // The glass pane only receives events while visible, so it is shown once its listeners are
        // attached.
        layer.getGlassPane().setVisible(true);
        return layer;
    }

}
