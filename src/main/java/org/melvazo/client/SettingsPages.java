/*
 * Turns a two-page MenuBook into account and "More actions" screens for one ClientPanel. A static
 * weak map keeps one instance per panel, so frame handlers can find the book. Clicking one of the
 * two account buttons calls account, which fills the left page with a form tab and the right page
 * with a status label. receive then sends email frames to that form, but only while the account
 * field is set. back, the "More actions" path and closing the window all clear that field, which
 * stops the routing.
 */
package org.melvazo.client;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class SettingsPages {
  /**
   * The keys are weak, so an entry can also go away once its ClientPanel is no longer reachable,
   * even if the window-close listener never ran.
   */
  private static final Map<ClientPanel, SettingsPages> open = new WeakHashMap<>();
  final MenuBook book; final ClientPanel game; AccountPanel57 account; boolean creating;
  /**
   * The window lookup waits until later on the event thread so the book can be placed in its
   * window first; if it still has no window, no listener is added. The two-argument remove drops
   * the entry only while it still maps to this instance, so a newer SettingsPages for the same
   * panel survives.
   */
  SettingsPages(MenuBook b, ClientPanel g) { book = b; game = g; open.put(g, this); SwingUtilities.invokeLater(() -> { var w = SwingUtilities.getWindowAncestor(book); if (w != null) w.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { open.remove(g, SettingsPages.this); account = null; } }); }); }
  /**
   * A null dialog is ignored; otherwise the panel is stored on the dialog's root pane under
   * "menu.game".
   */
  static void owner(JDialog d, ClientPanel g) { if (d != null) d.getRootPane().putClientProperty("menu.game", g); }
  static SettingsPages current(ClientPanel g) { return open.get(g); }
  // Reads a private field of the given object by reflection.
  static Object field(Object o, String n) { try { var f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); } }
  /**
   * Buttons are matched by their exact text, and all of their existing listeners are removed so
   * only the book page reacts to a click.
   */
  void buttons(Container panel) { for (var b : MenuBook.allButtons(panel)) { var t = b.getText(); if (("Link email account".equals(t) || "Create a new character".equals(t))) { for (var l : b.getActionListeners()) b.removeActionListener(l); b.addActionListener(e -> account(t.equals("Create a new character"))); } } }
  /**
   * The connection and skin are read once here; the send callback checks that captured connection,
   * so a null one drops frames silently. Tab index 2 (create) or 0 (link) is taken out of the
   * AccountPanel57 tabs and placed on the left page. Adding it to body moves it, because a Swing
   * component has only one parent.
   */
  void account(boolean create) { creating = create; var wire = (Connection) field(game, "connection"); account = new AccountPanel57((ClassicSkin) field(game, "skin"), !create, f -> { if (wire != null) wire.send(f); }); var tab = account.tabs.getComponentAt(create ? 2 : 0); if (!create) account.purpose.setSelectedItem("LINK"); String title = create ? "Create a new character" : "Link email"; var body = MenuBook.panel(); body.add(tab, "North"); MenuBook.style(body); MenuBook.page(book.left, title, MenuBook.scroll(body), null); account.status.setText(create ? "Create a character on your verified email account. Your current character stays in the world." : "Use your account email and follow the verification prompts."); MenuBook.style(account.status); MenuBook.page(book.right, "Account status", MenuBook.scroll(account.status), back()); }
  /**
   * Clears account before switching pages so later email frames are no longer consumed here. It
   * then returns to settings by clicking the book's "Appearance" button.
   */
  JButton back() { var b = new BookPage.Command("Back to Settings"); b.addActionListener(e -> { account=null; book.buttons.get("Appearance").doClick(); }); return b; }
  /**
   * Returns true only when the frame was handled. That needs a registered book, an active account
   * form and a status label on screen. EMAIL_CHARACTER_CREATED writes the name from field 0; the
   * three EMAIL_ ops go to AccountPanel57.accept. Anything else returns false so the caller keeps
   * processing it.
   */
  static boolean receive(ClientPanel g, Wire.Frame f) { var p=open.get(g); if(p==null||p.account==null||!p.account.status.isShowing())return false; if(f.op().equals("EMAIL_CHARACTER_CREATED")){p.account.status.setText("Created "+f.at(0)+". Your current character is still online.");return true;} if(Set.of("EMAIL_SENT","EMAIL_LINKED","EMAIL_ERROR").contains(f.op())){p.account.accept(f);return true;} return false; }
  // Opens the settings window through ClientPanel's private method when no book is showing, then groups the menu items by category.
  static boolean actions(ClientPanel g, String category, JPopupMenu menu) { if(BookTools.actions(category,menu))return true; if(!"More actions".equals(category))return false; if(open.get(g)==null||!open.get(g).book.isShowing()){try{var m=ClientPanel.class.getDeclaredMethod("settingsWindow");m.setAccessible(true);m.invoke(g);}catch(ReflectiveOperationException e){throw new IllegalStateException(e);} } var p=open.get(g); ExpeditionControls182.add(g,category,menu); p.account=null; var groups=new LinkedHashMap<String,List<JMenuItem>>(); for(var c:menu.getComponents()) if(c instanceof JMenuItem item) groups.computeIfAbsent(ActionHub145.category(item.getText()),k->new ArrayList<>()).add(item); var list=new JList<>(groups.keySet().toArray(String[]::new)); MenuBook.style(list); list.setFixedCellHeight(32); list.addListSelectionListener(e->{if(!e.getValueIsAdjusting()&&list.getSelectedValue()!=null)p.list(list.getSelectedValue(),groups.get(list.getSelectedValue()));}); MenuBook.page(p.book.left,"More actions",MenuBook.scroll(list),null); if(!groups.isEmpty())list.setSelectedIndex(0); return true; }
  /**
   * Each command copies its menu item's enabled state. A JMenu recurses with its own item children
   * and replaces the right page, so submenus are browsed in place. Any other item is clicked so
   * its own listeners run.
   */
  void list(String title,List<JMenuItem> items) { var rows=MenuBook.stack(); for(var menuItem:items){var b=new BookPage.Command(menuItem.getText());b.setEnabled(menuItem.isEnabled());b.addActionListener(e->{if(menuItem instanceof JMenu m){var children=new ArrayList<JMenuItem>();for(var c:m.getMenuComponents())if(c instanceof JMenuItem i)children.add(i);list(m.getText(),children);}else menuItem.doClick();});rows.add(b);} var body=MenuBook.panel(); body.add(rows,"North"); MenuBook.page(book.right,title,MenuBook.scroll(body),back()); }
}
