/*
 * Opens chest items from the client's item list. selected() finds the frame for the panel's
 * selected item id. open() sends a chest command for one chest at once, or for the whole stack
 * after a confirmation dialog. use() sends one chest type to open() and reports whether it did.
 * attach() wires the popup menu's "Open all" entry.
 */
package org.melvazo.client;

import java.awt.GridLayout;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class Chest208 {
  static final java.util.Set<String> IDS=java.util.Set.of("pro176_chest","titan_lottery","lot203_pvp","lot203_pvm");
  /**
   * Field 0 of a frame holds the item id. Returns null when no listed item has the selected id.
   */
  static org.melvazo.net.Wire.Frame selected(ClientPanel panel){ String id=(String)ProClient176.field(panel,"selectedItem"); @SuppressWarnings("unchecked") java.util.List<org.melvazo.net.Wire.Frame> items=(java.util.List<org.melvazo.net.Wire.Frame>)ProClient176.field(panel,"items"); for(var item:items)if(item.at(0).equals(id))return item; return null; }
  /**
   * Field 2 holds the stack quantity and field 1 the name shown in the dialog. Each command ends
   * with a random UUID without dashes, which is 32 hex characters. Open all is disabled before
   * sending, so a second click can't send the command again.
   */
  static void open(ClientPanel panel, boolean allInPackage){ var item=selected(panel); if(item==null||!IDS.contains(item.at(0)))return; int quantity=allInPackage?Integer.parseInt(item.at(2)):1; Runnable send=()->ProClient176.send(panel,"chest208 "+(allInPackage?"all":"one")+" "+item.at(0)+" "+quantity+" "+UUID.randomUUID().toString().replace("-","")); if(!allInPackage){send.run();return;} var dialog=new TitanDialog(SwingUtilities.getWindowAncestor(panel),"Open all chests",java.awt.Dialog.ModalityType.APPLICATION_MODAL); var body=new JPanel(new GridLayout(0,1,8,8)); body.setBorder(BorderFactory.createEmptyBorder(16,16,16,16)); body.add(new JLabel("Open all "+quantity+" "+item.at(1)+" chests?")); body.add(new JLabel("Enough capacity for every possible reward is required.")); var row=new JPanel(); var open=new JButton("Open all"); var cancel=new JButton("Cancel"); row.add(open); row.add(cancel); body.add(row); open.addActionListener(e->{open.setEnabled(false); send.run(); dialog.dispose();}); cancel.addActionListener(e->dialog.dispose()); dialog.setContentPane(body); dialog.pack(); dialog.setLocationRelativeTo(panel); dialog.setVisible(true); }
  /**
   * Returns true only for the one chest type it opens singly. Other items return false.
   */
  static boolean use(ClientPanel panel){ var item=selected(panel); if(item==null||!item.at(0).equals("pro176_chest"))return false; open(panel,false); return true; }
  /**
   * Runs every time the menu opens. Old listeners are removed first so they don't pile up over
   * repeated openings. The entry shows only for items in IDS.
   */
  static void attach(ClientPanel panel,JPopupMenu menu){ menu.addPopupMenuListener(new PopupMenuListener(){public void popupMenuWillBecomeVisible(PopupMenuEvent event){ var item=selected(panel); for(var child:menu.getComponents()) if(child instanceof JMenuItem action&&action.getText().equalsIgnoreCase("Open all")){ for(var old:action.getActionListeners())action.removeActionListener(old); action.addActionListener(e->open(panel,true)); action.setVisible(item!=null&&IDS.contains(item.at(0)));}} public void popupMenuWillBecomeInvisible(PopupMenuEvent event){} public void popupMenuCanceled(PopupMenuEvent event){} }); }
}
