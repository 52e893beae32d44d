package org.melvazo.client;

import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

final class TitanDialog extends JDialog {
  // Paints through the translated graphics wrapper.
  @Override
  public void paint(Graphics g) {
    super.paint(TranslatedGraphics86.wrap(g, this));
  }

  // Modeless dialogs are created without an AWT owner, so the game window is kept here;
  // parent() returns it instead of getOwner().
  private Window gameOwner;

  static Window parent(Window window) {
    return window instanceof TitanDialog dialog ? dialog.gameOwner : window.getOwner();
  }

  // Re-evaluate pinning whenever the active window changes.
  static {
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .addPropertyChangeListener(
            "activeWindow",
            _ -> SwingUtilities.invokeLater(TitanDialog::syncPins100));
  }

  static TitanDialog find(Window owner, String title) {
    for (var w : Window.getWindows()) {
      if (w instanceof TitanDialog d
          && d.gameOwner == owner
          && d.getTitle().equals(title)
          && d.isDisplayable()) {
        return d;
      }
    }
    return null;
  }

  // Shows and focuses an open dialog with this owner and title; false if there is none.
  static boolean raise(Window owner, String title) {
    var existing = find(owner, title);
    if (existing == null) return false;
    existing.setVisible(true);
    existing.toFront();
    existing.requestFocus();
    return true;
  }

  // A locked dialog is kept on top only while a window of the same game is active.
  private boolean locked;
  private JToggleButton lockControl;

  boolean locked100() {
    return locked;
  }

  // Updates the lock flag, resizability and the attached toggle button's state.
  void lock100(boolean value) {
    locked = value;
    super.setResizable(!locked);
    if (lockControl != null) {
      lockControl.setSelected(locked);
      lockControl.setText(value ? "Unlock" : "Lock");
    }
    syncPins100();
  }

  // Created once per dialog and reused by every caller.
  JToggleButton lockControl100() {
    if (lockControl == null) {
      lockControl = new JToggleButton("Lock");
      lockControl.setFocusable(false);
      lockControl.setToolTipText("Keep above the game and lock position/size. Unlock to move or resize.");
      lockControl.addActionListener(_ -> lock100(lockControl.isSelected()));
    }
    return lockControl;
  }

  // Follows gameOwner/getOwner links up to the top-most window.
  static Window root100(Window w) {
    while (w != null) {
      var parent = w instanceof TitanDialog d ? d.gameOwner : w.getOwner();
      if (parent == null) break;
      w = parent;
    }
    return w;
  }

  static void syncPins100() {
    var active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    for (var w : Window.getWindows()) {
      if (w instanceof TitanDialog d && d.isDisplayable()) {
        boolean shouldPin =
            d.locked && active != null && root100(active) == root100(d);
        if (d.isAlwaysOnTop() != shouldPin) d.setAlwaysOnTop(shouldPin);
      }
    }
  }

  private WindowAdapter ownerLifecycle;
  private boolean lifecycleAttached;

  @Override
  public void dispose() {
    boolean hadFocus = isFocused();
    PopupInput91.closing(this);
    super.dispose();
    if (gameOwner != null && ownerLifecycle != null) {
      gameOwner.removeWindowListener(ownerLifecycle);
      lifecycleAttached = false;
    }
    if (hadFocus && gameOwner != null && gameOwner.isShowing()) gameOwner.requestFocus();
  }

  @Override
  public void setVisible(boolean visible) {
    if (!visible) PopupInput91.closing(this);
    showFitted(visible);
  }

  TitanDialog(Window owner, String title) {
    this(owner, title, Dialog.ModalityType.MODELESS);
  }

  TitanDialog(Window owner, String title, Dialog.ModalityType modality) {
    // Modeless dialogs get no AWT owner; their lifecycle follows the game window
    // through the listener below instead.
    super(modality == Dialog.ModalityType.MODELESS ? null : owner, title, modality);
    gameOwner = owner;
    setUndecorated(true);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    super.setResizable(true);
    if (owner != null) {
      setIconImages(owner.getIconImages());
      ownerLifecycle = new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          dispose();
        }
      };
      owner.addWindowListener(ownerLifecycle);
      lifecycleAttached = true;
    }
  }

  @Override
  public void setResizable(boolean resizable) {
    super.setResizable(!locked);
  }

  @Override
  public void pack() {
    TitanTheme.decorate(this);
    TitanTheme.apply(getContentPane());
    super.pack();
    fitted60 = false;
  }

  private void showFitted(boolean visible) {
    if (visible) {
      if (gameOwner != null && ownerLifecycle != null && !lifecycleAttached) {
        // Re-attach the owner listener that dispose() removed.
        gameOwner.addWindowListener(ownerLifecycle);
        lifecycleAttached = true;
      }
      TitanTheme.decorate(this);
      TitanTheme.apply(getContentPane());
      if (!fitted60) {
        ScreenFit60.fit(this, (JComponent) getContentPane(), getSize());
        fitted60 = true;
      }
    }
    super.setVisible(visible);
    if (visible) syncPins100();
  }

  boolean fitted60;
}
