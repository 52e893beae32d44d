/*
 * Undecorated dialogs that stay tied to a game window. A modeless dialog gets no AWT owner, so its
 * logical owner is kept in gameOwner and every family lookup walks that link. Windows are grouped
 * into families by following those links to a root; when focus moves to a different family rooted
 * at a frame, the frame and its showing dialogs are brought forward together. Locking fixes a
 * dialog's size and pins it always-on-top only while the active window is in its family, and the
 * owner closing disposes the dialog.
 */
package org.melvazo.client;

import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class TitanDialog extends JDialog{boolean fitted60;private Window gameOwner;private boolean locked100;
/**
 * activeFamily113 holds the root of the last active family; restoring113 keeps restoreFamily113
 * from re-entering while its own toFront calls change the active window.
 */
static Window activeFamily113;static boolean restoring113;
@Override public void paint(Graphics g){super.paint(TranslatedGraphics86.wrap(g,this));}
static Window parent(Window window){return window instanceof TitanDialog dialog?dialog.gameOwner:window.getOwner();}
/**
 * Matches on the logical owner rather than getOwner, so modeless dialogs are found too; disposed
 * dialogs are skipped and null means none matched.
 */
static TitanDialog find(Window parent,String title){for(Window w:Window.getWindows())if(w instanceof TitanDialog d&&d.gameOwner==parent&&d.getTitle().equals(title)&&d.isDisplayable())return d;return null;}
static boolean raise(Window parent,String title){TitanDialog d=find(parent,title);if(d==null)return false;d.setVisible(true);d.toFront();d.requestFocus();return true;}
private JToggleButton lockControl100;
// Tracks which window family is active; brings a family's dialogs forward when its frame is activated and re-pins locked dialogs.
static{KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow",e->{var active=e.getNewValue() instanceof Window w?w:null;if(active==null){Timer blur=new Timer(120,x->{if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()==null)activeFamily113=null;});blur.setRepeats(false);blur.start();}else{Window root=root100(active);boolean changed=root!=activeFamily113;activeFamily113=root;if(changed&&root instanceof JFrame)SwingUtilities.invokeLater(()->restoreFamily113(active));}SwingUtilities.invokeLater(TitanDialog::syncPins100);});}
boolean locked100(){return locked100;}
void lock100(boolean on){locked100=on;super.setResizable(!on);if(lockControl100!=null){lockControl100.setSelected(on);lockControl100.setText(on?"Unlock":"Lock");}syncPins100();}
JToggleButton lockControl100(){if(lockControl100==null){lockControl100=new JToggleButton("Lock");lockControl100.setFocusable(false);lockControl100.setToolTipText("Keep above the game and lock position/size. Unlock to move or resize.");lockControl100.addActionListener(e->lock100(lockControl100.isSelected()));}return lockControl100;}
/**
 * Returns the last window of the owner chain, or null only for a null argument.
 */
static Window root100(Window w){while(w!=null){var p=w instanceof TitanDialog d?d.gameOwner:w.getOwner();if(p==null)return w;w=p;}return null;}
/**
 * setAlwaysOnTop is called only when the wanted state differs; with no active window every dialog
 * is unpinned.
 */
static void syncPins100(){var active=KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();for(Window w:Window.getWindows()){if(!(w instanceof TitanDialog d)||!d.isDisplayable())continue;boolean want=d.locked100&&active!=null&&root100(active)==root100(d);if(d.isAlwaysOnTop()!=want)d.setAlwaysOnTop(want);}}
static void restoreFamily113(Window active){if(restoring113||!active.isShowing())return;restoring113=true;try{Window root=root100(active);root.toFront();for(Window w:Window.getWindows())if(w instanceof TitanDialog d&&d.isShowing()&&root100(d)==root)d.toFront();if(active!=root)active.toFront();syncPins100();}finally{restoring113=false;}}
private WindowAdapter ownerLifecycle;private boolean lifecycleAttached;
/**
 * Focus is read before super.dispose so it can be handed back to the owner afterwards; the owner
 * listener is removed and marked detached so a later show can reattach it.
 */
@Override public void dispose(){WindowLayout143.closed(this);var focused=isFocused();PopupInput91.closing(this);super.dispose();if(gameOwner!=null&&ownerLifecycle!=null){gameOwner.removeWindowListener(ownerLifecycle);lifecycleAttached=false;}if(focused&&gameOwner!=null&&gameOwner.isShowing())gameOwner.requestFocus();}
@Override public void setVisible(boolean visible){if(!visible)PopupInput91.closing(this);showFitted91(visible);}
TitanDialog(Window owner,String title){this(owner,title,ModalityType.MODELESS);}
/**
 * Only a modal dialog is given the owner as its AWT parent; the owner's close event disposes this
 * dialog in either case.
 */
TitanDialog(Window owner,String title,ModalityType type){super(type==ModalityType.MODELESS?null:owner,title,type);gameOwner=owner;setUndecorated(true);setDefaultCloseOperation(DISPOSE_ON_CLOSE);super.setResizable(true);if(owner!=null){setIconImages(owner.getIconImages());ownerLifecycle=new WindowAdapter(){public void windowClosed(WindowEvent e){dispose();}};owner.addWindowListener(ownerLifecycle);lifecycleAttached=true;}}
/**
 * The argument is ignored: a dialog is resizable exactly when it is not locked.
 */
@Override public void setResizable(boolean resizable){super.setResizable(!locked100);}
/**
 * Clearing fitted60 makes the next show run the screen fit again for the newly packed size.
 */
@Override public void pack(){TitanTheme.decorate(this);TitanTheme.apply(getContentPane());ReadableMenus176.apply(getContentPane());super.pack();fitted60=false;}
private void showFitted91(boolean visible){
// Reattaches the owner-close listener when an earlier dispose removed it; pins are synced after
// the real setVisible so the newly shown dialog is counted.
if(visible){if(gameOwner!=null&&ownerLifecycle!=null&&!lifecycleAttached){gameOwner.addWindowListener(ownerLifecycle);lifecycleAttached=true;}TitanTheme.decorate(this);TitanTheme.apply(getContentPane());ReadableMenus176.apply(getContentPane());if(!fitted60){ScreenFit60.fit(this,(JComponent)getContentPane(),getSize());fitted60=true;}WindowLayout143.shown(this);}super.setVisible(visible);if(visible)syncPins100();}}
