/*
 * Dismisses the whole open menu path in two cases: when a window holding a popup's invoker closes,
 * or when a mouse or key press finds a popup whose invoker or menu is no longer showing. event
 * routes raw AWT events to those two checks.
 */
package org.melvazo.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/** Closes popup menus in response to global input events. */
final class PopupInput {
  /** Dismiss menus whose invoker lives in the closing window or in a window it owns. */
  static void closing(Window closing) {
    for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
      if (!(element instanceof JPopupMenu popup)) continue;
      Component invoker = popup.getInvoker(); Window popupWindow =
          invoker == null ? null : SwingUtilities.getWindowAncestor(invoker);
      // Walking the owner chain also dismisses a popup in a dialog owned by the closing frame. A
      // null invoker gives no window, so that popup is skipped.
      for (Window w = popupWindow; w != null; w = w.getOwner())
        if (w == closing) { clear(); return; }
    }
  }

  /** Dismiss popups whose invoker or menu is no longer showing. */
  static void stale() {
    for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath())
      if (element instanceof JPopupMenu menu) {
        Component invoker = menu.getInvoker();
        boolean valid = invoker != null && invoker.isShowing() && menu.isShowing();
        // Clearing drops every menu in the path, so the scan stops at the first stale popup.
        if (!valid) { clear(); return; } }
  }

  static void clear() {
    MenuSelectionManager.defaultManager().clearSelectedPath();
  }

  static void event(AWTEvent event) {
    if (event instanceof WindowEvent window && (window.getID() == WindowEvent.WINDOW_CLOSING
        || window.getID() == WindowEvent.WINDOW_CLOSED)) closing(window.getWindow());
    else if ((event instanceof MouseEvent mouse && mouse.getID() == MouseEvent.MOUSE_PRESSED)
        || (event instanceof KeyEvent key && key.getID() == KeyEvent.KEY_PRESSED)) stale();
  }
}
