/*
 * Decides whether a key event that reaches the main board should be left to the focused component
 * instead of being handled as a board shortcut.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

final class DialogKeys209 {
    static boolean defer(ClientPanel board,java.awt.event.KeyEvent event){
        KeyboardFocusManager keyboard=KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window main=SwingUtilities.getWindowAncestor(board);
        Window focused=keyboard.getFocusedWindow();
        if(main==null||focused==null||focused instanceof Dialog dialog&&dialog.isModal())return true;
        // Walks TitanDialog.parent upward until it reaches main or null, so only the main window
        // or windows descending from it let the board take the key.
        Window parent=focused;
        while(parent!=null&&parent!=main)parent=TitanDialog.parent(parent);
        if(parent!=main)return true;
        // A non-empty menu selection path means a menu is open, so the key is left to it.
        if(javax.swing.MenuSelectionManager.defaultManager().getSelectedPath().length!=0)return true;
        Component owner=keyboard.getFocusOwner();
        if(owner instanceof JTextComponent text&&text.isEditable())return true;
        return ownsNavigation(owner,event);
    }
    /**
     * With no event the check assumes VK_DOWN, so it reports whether the owner is editable text or
     * a component that consumes arrow keys.
     */
    static boolean ownsNavigation(Component owner){return ownsNavigation(owner,null);}
    static boolean ownsNavigation(Component owner,java.awt.event.KeyEvent event){
        if(owner instanceof JTextComponent text&&text.isEditable())return true;
        int key=event==null?KeyEvent.VK_DOWN:event.getKeyCode();
        // Only the arrow, Home, End and Page keys count, and only when the owner is a combo box,
        // list, table, tree, spinner, slider or tabbed pane.
        boolean navigation=key==KeyEvent.VK_UP||key==KeyEvent.VK_DOWN||key==KeyEvent.VK_LEFT||key==KeyEvent.VK_RIGHT||key==KeyEvent.VK_HOME||key==KeyEvent.VK_END||key==KeyEvent.VK_PAGE_UP||key==KeyEvent.VK_PAGE_DOWN;
        return navigation&&(owner instanceof JComboBox||owner instanceof JList||owner instanceof JTable||owner instanceof JTree||owner instanceof JSpinner||owner instanceof JSlider||owner instanceof JTabbedPane);
    }
}
