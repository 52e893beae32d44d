/*
 * Scales the fonts of a component tree with its host's size, keeping each component's first font
 * in a client property so repeated scaling never compounds. watch scales a subtree and registers
 * this listener on every container in it, so components added later are scaled and removed ones
 * are released; resize recomputes the shared factor and rescales the host tree.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;

final class BookTypeScale extends ContainerAdapter {
    private static final String BASE = "bookOriginalFont"; private float factor = 1f;
    void resize(JPanel host) {
        // The factor is the smaller of width/1050 and height/700, clamped to 1 through 1.55; a
        // 1575 by 900 host gives min(1.5, 1.286) = 1.286.
        float next = Math.max(1f, Math.min(1.55f, Math.min(host.getWidth() / 1050f, host.getHeight() / 700f)));
        // Changes below .015 are ignored to avoid relayout on tiny resizes; a non-recursive apply
        // rescales without adding listeners again.
        if (Math.abs(next - factor) < .015f) return; factor = next; apply(host, false); host.revalidate(); host.repaint();
    }
    void watch(Component component) { apply(component, true); }
    @Override public void componentAdded(ContainerEvent event) { watch(event.getChild()); }
    @Override public void componentRemoved(ContainerEvent event) { unwatch(event.getChild()); }
    private void unwatch(Component component) { if (component instanceof Container container) { container.removeContainerListener(this); for (Component child : container.getComponents()) unwatch(child); } }

    private void apply(Component component, boolean recursive) {
        if (component instanceof JComponent node && !(component instanceof CellRendererPane)) {
            Font current = node.getFont();
            if (current != null) {
                Font base = (Font)node.getClientProperty(BASE); if (base == null) node.putClientProperty(BASE, base = current);
                // Fonts never drop below 16 points, so at factor 1 a 12-point base still becomes
                // 16; a 14-point base at factor 1.286 gives 18.
                float scaled = Math.max(16f, base.getSize2D() * factor); if (Math.abs(current.getSize2D() - scaled) > .1f) node.setFont(base.deriveFont(scaled));
                // Row heights follow the new font so scaled text is not clipped.
                if (node instanceof JTable table) table.setRowHeight(Math.max(table.getFontMetrics(table.getFont()).getHeight() + 5, 22));
                if (node instanceof JList<?> list && list.getFixedCellHeight() > 0) list.setFixedCellHeight(list.getFontMetrics(list.getFont()).getHeight() + 5);
            }
        }
        // Renderer panes are skipped because the renderers painted through them are not part of
        // the visible tree.
        if (component instanceof Container container && !(component instanceof CellRendererPane)) {
            if (recursive) container.addContainerListener(this);
            for (Component child : container.getComponents()) apply(child, recursive);
        }
    }
}
