/*
 * Borderless dialogs grouped into families rooted at a top-level game window, found by following
 * gameOwner or AWT owner links. A global focus listener tracks the active family. When focus moves
 * to a different family rooted in a JFrame, it brings that whole family forward. After every focus
 * change it re-runs syncPins100, so only locked dialogs of the focused family stay always-on-top.
 * Each dialog disposes itself when its game owner closes. Showing re-themes the content and fits
 * it to the screen once per pack.
 */
package org.melvazo.client;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Borderless tool dialog that can be locked above its game window. */
final class TitanDialog extends JDialog {
  private JToggleButton lockControl100;
  private boolean locked100;
  /**
   * Kept even for modeless dialogs, which have no AWT owner, so that family lookup, find and focus
   * return still know the game window.
   */
  private Window gameOwner;
  private WindowAdapter ownerLifecycle;
  /**
   * Tracks whether ownerLifecycle is registered on the owner, so that showing after a dispose
   * re-adds it exactly once.
   */
  private boolean lifecycleAttached;
  /** Root window of the most recently focused dialog family. */
  static Window activeFamily113; static boolean restoring113;
  static {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow",e->{
      Window w=e.getNewValue() instanceof Window next?next:null;
      // A null active window can be momentary while focus passes between windows. The family is
      // cleared only if nothing is still active 120 ms later. A real change of family triggers
      // restoreFamily113 later, and only when the root is a JFrame.
      if(w==null){Timer game=new Timer(120,ignored->{if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()==null)activeFamily113=null;}); game.setRepeats(false); game.start();}
      else{Window family=root100(w); boolean changed=family!=activeFamily113; activeFamily113=family; if(changed&&family instanceof JFrame)SwingUtilities.invokeLater(()->restoreFamily113(w));}
      // Runs after every change, including to null, so pins drop as soon as no window of the
      // family is focused.
      SwingUtilities.invokeLater(TitanDialog::syncPins100); });
  }
  @Override public void paint(Graphics graphics){ super.paint(TranslatedGraphics86.wrap(graphics,this)); }

  /** Modeless dialogs have no AWT owner, so their game owner is kept separately. */
  static Window parent(Window window){return window instanceof TitanDialog d?d.gameOwner:window.getOwner();}
  /** Finds an open dialog with the given game owner and title. */
  static TitanDialog find(Window parent,String title){for(Window a:Window.getWindows()) if(a instanceof TitanDialog d&&d.gameOwner==parent&&d.getTitle().equals(title)&&d.isDisplayable()) return d; return null;}
  /** Shows and raises an existing dialog; false if none is open. */
  static boolean raise(Window parent,String title){TitanDialog d=find(parent,title); if(d==null)return false; d.setVisible(true); d.toFront(); d.requestFocus(); return true;}
  boolean locked100(){return locked100;}
  /** Locks or unlocks resizing, updates the lock button and re-pins dialogs. */
  void lock100(boolean value){locked100=value; super.setResizable(!value); if(lockControl100!=null){lockControl100.setSelected(value); lockControl100.setText(value?"Unlock":"Lock");} syncPins100();}
  /** Lazily creates the lock toggle button. */
  JToggleButton lockControl100(){if(lockControl100==null){lockControl100=new JToggleButton("Lock"); lockControl100.setFocusable(false); lockControl100.setToolTipText("Keep above the game and lock position/size. Unlock to move or resize."); lockControl100.addActionListener(e->lock100(lockControl100.isSelected()));} return lockControl100;}

  /** Follows owners up to the top-level window of the family. */
  static Window root100(Window window){while(window!=null){Window parent=window instanceof TitanDialog d?d.gameOwner:window.getOwner(); if(parent==null)return window; window=parent;} return null;}
  /** Keeps locked dialogs always on top only while their family is active. */
  static void syncPins100(){Window focused=KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); for(Window window:Window.getWindows())if(window instanceof TitanDialog d&&d.isDisplayable()){boolean pin=d.locked100&&focused!=null&&root100(focused)==root100(d); if(d.isAlwaysOnTop()!=pin)d.setAlwaysOnTop(pin);}}
  /** Brings the family root and every shown dialog of its family to the front. */
  static void restoreFamily113(Window changed){if(restoring113||!changed.isShowing())return; restoring113=true; try{Window root=root100(changed); root.toFront(); for(Window window:Window.getWindows())if(window instanceof TitanDialog d&&d.isShowing()&&root100(d)==root)d.toFront(); if(changed!=root)changed.toFront(); syncPins100();}finally{restoring113=false;}}
  /**
   * Focus is read before super.dispose, which removes it, so focus returns to a showing game owner
   * only if this dialog held it. Removing the owner listener keeps the owner from holding the
   * dialog or disposing it a second time.
   */
  @Override public void dispose(){WindowLayout143.closed(this);boolean active=isFocused(); PopupInput.closing(this);super.dispose(); if(gameOwner!=null&&ownerLifecycle!=null){gameOwner.removeWindowListener(ownerLifecycle);lifecycleAttached=false;} if(active&&gameOwner!=null&&gameOwner.isShowing())gameOwner.requestFocus();}

  /**
   * If BookTools.show returns true it has handled the call, and none of the steps below run.
   * Hiding tells PopupInput the dialog is closing before the window goes away.
   */
  @Override public void setVisible(boolean shown){if(BookTools.show(this,shown))return; MenuBook.decorate(this,shown); if(!shown)PopupInput.closing(this); showFitted91(shown);}

  TitanDialog(Window owner,String title){ this(owner,title,Dialog.ModalityType.MODELESS); }

  TitanDialog(Window owner,String title,Dialog.ModalityType modality){
    // A modeless dialog is given a null AWT owner and keeps the game window only in gameOwner,
    // while modal dialogs get the real owner. Undecorated means any move or close controls come
    // from the content itself.
    super(modality==Dialog.ModalityType.MODELESS?(Window)null:owner,title,modality); gameOwner=owner; setUndecorated(true); setDefaultCloseOperation(DISPOSE_ON_CLOSE); super.setResizable(true);
    // The listener closes this dialog along with its game window; dispose removes it again.
    if(owner!=null){setIconImages(owner.getIconImages()); ownerLifecycle=new WindowAdapter(){@Override public void windowClosed(WindowEvent event){dispose();}}; owner.addWindowListener(ownerLifecycle); lifecycleAttached=true;}
  }

  /**
   * Ignores its argument: resizability always follows the lock, so a locked dialog cannot be made
   * resizable from outside.
   */
  @Override public void setResizable(boolean resizable){super.setResizable(!locked100);} 

  /** Content set on a framed dialog goes into its frame at once, so it is laid out at the frame's width. */
  @Override public void setContentPane(Container content){super.setContentPane(content); if(getRootPane().getClientProperty("titan.framed") instanceof JPanel)TitanTheme.decorate(this);}

  /**
   * Theme and menu styling are applied before measuring, so the packed size reflects themed fonts.
   * Clearing fitted60 makes the next show re-fit that new size to the screen.
   */
  @Override public void pack(){ TitanTheme.decorate(this); TitanTheme.apply(getContentPane()); ReadableMenus176.apply(getContentPane()); super.pack(); fitted60=false; }
  /** Whether the dialog has been fitted to the screen since the last pack. */
  boolean fitted60;
  /**
   * Re-adds the owner listener if an earlier dispose removed it. Screen fitting runs only once per
   * pack. Pins are synced after the window is actually shown, so it counts in the focus check.
   */
  private void showFitted91(boolean shown){if(shown){if(gameOwner!=null&&ownerLifecycle!=null&&!lifecycleAttached){gameOwner.addWindowListener(ownerLifecycle);lifecycleAttached=true;} TitanTheme.decorate(this); TitanTheme.apply(getContentPane()); ReadableMenus176.apply(getContentPane()); if(!fitted60){ScreenFit60.fit(this,(JComponent)getContentPane(),getSize()); fitted60=true;} WindowLayout143.shown(this);} super.setVisible(shown); if(shown)syncPins100();}
}
