/*
 * Replaces a scroll pane's button panel with a one-column container whose buttons wrap their
 * labels to the viewport width. configure moves every JButton from the old view into a Rows panel
 * and saves each button's plain text as a client property. Rows then rebuilds HTML labels from
 * that saved text whenever a resize changes the usable width. The property must be set before wrap
 * runs, because wrap reads it as the source text rather than the current label.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

/** Converts fixed buttons into uniform wrapping/scrolling action rows. */
final class ActionLayout209 {
    /** Installs the scrollable layout and stores each button's exact label. */
    static void configure(JScrollPane scroll) {
        // Does nothing when the viewport view is not a JPanel, including an empty viewport.
        if (!(scroll.getViewport().getView() instanceof JPanel old)) return;
        Rows rows = new Rows();
        rows.setBorder(old.getBorder());
        // Only JButton children are carried over; any other component of the old panel is left
        // behind.
        for (Component child : old.getComponents()) if (child instanceof JButton button) {
            button.putClientProperty("actionLabel209", button.getText());
            rows.add(button);
        }
        scroll.setViewportView(rows);
        // Rows tracks the viewport width, so labels wrap instead of scrolling sideways.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
    }

    /** Escapes action names inserted into an HTML button label. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** One-column button container that follows its viewport width. */
    static final class Rows extends JPanel implements Scrollable {
        /**
         * Starts at -1, which never equals a computed width (at least 80), so the first wrap
         * always renders.
         */
        int lastWidth = -1;

        Rows() {
            // One column and any number of rows, all of equal height, with 10 px gaps.
            super(new GridLayout(0, 1, 10, 10));
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    wrap();
                }
            });
        }

        /** Re-renders button labels only when the usable row width changes. */
        void wrap() {
            // For a 600 px panel with 10 px left and right insets: 600 - 20 - 40 = 540; a 100 px
            // panel is floored to 80.
            int width = Math.max(80, getWidth() - getInsets().left - getInsets().right - 40);
            // Height-only resizes keep the width, so every label is not rebuilt and the panel is
            // not revalidated.
            if (width == lastWidth) return;
            lastWidth = width;
            for (Component child : getComponents()) if (child instanceof JButton button) {
                String text = (String) button.getClientProperty("actionLabel209");
                // The div's pixel width makes Swing's HTML renderer wrap at that width, and the
                // stored text is escaped before insertion.
                button.setText("<html><div style='width:" + width + "px;text-align:center'>"
                        + escape(text) + "</div></html>");
                // Screen readers get the plain text instead of the HTML markup.
                button.getAccessibleContext().setAccessibleName(text);
            }
            // Lets the grid recompute row heights after the wrapped line count changes.
            revalidate();
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(680, 440); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // Pages by the visible height less a 32 px overlap, but never less than 24: a 440 px
            // view moves 408.
            return Math.max(24, visible.height - 32);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * The rows may grow taller than the viewport, which is what brings up the vertical scroll
         * bar.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
