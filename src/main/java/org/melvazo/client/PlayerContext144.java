/*
 * Adds a player context menu to labels, tables and lists across the application by listening to
 * every mouse event through the AWT toolkit. The listener starts in the constructor and stays
 * until `close`, so the owner must close it, for example with try-with-resources. On a popup
 * trigger inside `root`'s window, or a window it owns, the clicked text goes to `resolve`, which
 * returns a player name or "". A non-empty name gets a fresh menu that `actions` fills. Rows of
 * the online players panel are left to that panel's own menu.
 */
package org.melvazo.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** Global right-click player actions for labels, tables and lists. */
final class PlayerContext144 implements AutoCloseable, AWTEventListener {
    /**
     * `resolve` maps displayed text to a player name, with "" meaning no player; `actions` adds
     * items for that name to the given menu.
     */
    final Component root; final Function<String,String> resolve; final BiConsumer<JPopupMenu,String> actions;
    PlayerContext144(Component root, Function<String,String> resolve, BiConsumer<JPopupMenu,String> actions) { this.root = root; this.resolve = resolve; this.actions = actions; Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK); }
    @Override public void close() { Toolkit.getDefaultToolkit().removeAWTEventListener(this); }
    @Override public void eventDispatched(AWTEvent raw) {
        if (!(raw instanceof MouseEvent event) || !event.isPopupTrigger() || !(event.getSource() instanceof Component component)) return;
        // While `root` is not yet inside a window there is nothing to match against, so every
        // event is ignored.
        Window owner = SwingUtilities.getWindowAncestor(root), source = SwingUtilities.getWindowAncestor(component); if (owner == null) return;
        // Walks the owner chain (a modeless TitanDialog's game owner included) so clicks in dialogs
        // owned by the main window count as the main window; a dialog owned by it resolves to `owner`.
        for (Window w = source; w != null; w = TitanDialog.parent(w)) if (w == owner) { source = owner; break; }
        // Events from unrelated windows, and from components with no window, stop here.
        if (source != owner) return;
        // Let the Online Players panel's own context menu handle its rows.
        for (Container p = component.getParent(); p != null; p = p.getParent()) if (p instanceof OnlinePlayers) return;
        String target = "";
        // Tries each column left to right until one resolves; for a row ["Guard", "Ann"], column 0
        // gives "" and column 1 gives "Ann". The row is selected only when a name was found.
        if (component instanceof JTable table) { int row = table.rowAtPoint(event.getPoint()); if (row < 0) return; for (int c = 0; c < table.getColumnCount() && target.isEmpty(); c++) target = resolve.apply(String.valueOf(table.getValueAt(row, c))); if (!target.isEmpty()) table.setRowSelectionInterval(row, row); }
        else if (component instanceof JList<?> list) { int row = list.locationToIndex(event.getPoint()); if (row < 0 || !list.getCellBounds(row, row).contains(event.getPoint())) return; Object item = list.getModel().getElementAt(row); target = resolve.apply(item instanceof Wire.Frame frame ? frame.at(0) : String.valueOf(item)); if (!target.isEmpty()) list.setSelectedIndex(row); }
        else if (component instanceof JLabel label) target = resolve.apply(label.getText());
        // Clicks on other component types, or on text naming no player, show no menu.
        if (target.isEmpty()) return;
        // The menu is shown only if `actions` added at least one item, so empty popups never
        // appear.
        JPopupMenu menu = new JPopupMenu(); actions.accept(menu, target); if (menu.getComponentCount() > 0) menu.show(component, event.getX(), event.getY());
    }
}
