/*
 * Rearranges existing macro, buff-monitor and ability panels across a MenuBook's left and right
 * pages. The first call for a source rebuilds its layout and caches the right-hand page in a
 * client property, and later calls reuse that page. hotkeys and keyStatus keep a status label
 * matched to the selected ability binding.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

final class SpellPages {
  /**
   * Throws IllegalStateException, naming the label, when no button has that exact text.
   */
  private static JButton button(List<JButton> buttons, String label) { return buttons.stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow(() -> new IllegalStateException(label)); }
  static void macros(MenuBook book, ClassicMacros source) {
    var page = (JPanel) source.getClientProperty("sequence.page");
    // Buttons are collected before removeAll, so the original controls are found and then reused
    // on the new page.
    if (page == null) { var b = MenuBook.allButtons(source); var buffs = MenuBook.scroll(source.library); var macros = MenuBook.panel(); macros.add(BookPage.header("Saved macros"), BorderLayout.NORTH); macros.add(MenuBook.scroll(source.macroList)); var buff = MenuBook.panel(); buff.add(source.spellSearch, BorderLayout.NORTH); buff.add(buffs); buff.add(source.addVisibleSpell, BorderLayout.SOUTH);
      source.removeAll(); source.setLayout(new GridLayout(2, 1, 0, 8)); source.add(buff); source.add(macros);
      page = MenuBook.panel(); var fields = MenuBook.panel(); fields.setLayout(new GridLayout(0, 2, 4, 4)); fields.add(ClassicClan.label("Macro name", 15)); fields.add(source.nameField); fields.add(ClassicClan.label("Hotkey", 15)); fields.add(source.keys); fields.add(ClassicClan.label("Target", 15)); fields.add(source.target); page.add(fields, BorderLayout.NORTH); page.add(MenuBook.scroll(source.list)); page.add(MenuBook.stack(MenuBook.grid(button(b, "Move up"), button(b, "Move down"), button(b, "Remove"), button(b, "New list"), button(b, "Save list"), button(b, "Delete list"), button(b, "Run macro"), button(b, "Stop")), source.status), BorderLayout.SOUTH);
      MenuBook.style(source); MenuBook.style(page); source.putClientProperty("sequence.page", page); }
    MenuBook.page(book.left, "Buff library", source, null); MenuBook.page(book.right, "Casting order", page, null);
  }

  static void effects(MenuBook book, BuffMonitor73 source) {
    var page = (JScrollPane) source.getClientProperty("history.page");
    // The table is found before removeAll and wrapped in a fresh scroll pane; the history goes on
    // the right page.
    if (page == null) { var table = MenuBook.find(source, JTable.class); source.removeAll(); source.setLayout(new BorderLayout(4, 6)); source.add(source.clock, BorderLayout.NORTH); source.add(new JScrollPane(table)); table.setRowHeight(27); page = MenuBook.scroll(source.history); MenuBook.style(source); MenuBook.style(page); source.putClientProperty("history.page", page); }
    MenuBook.page(book.left, "Active effects", source, null); MenuBook.page(book.right, "Dispels and expirations", page, null);
  }

  /**
   * Preselects the first binding other than AUTO that has no entry in bindings. If every one has
   * an entry, the selection is left alone.
   */
  static JLabel hotkeys(ClassicAbilities source) { var status = ClassicClan.label("", 14); source.putClientProperty("key.status", status); for (int i=0;i<source.binding.getItemCount();i++){ var s=source.binding.getItemAt(i); if(!s.equals("AUTO")&&!source.bindings.containsKey(s)){source.binding.setSelectedItem(s);break;} } source.binding.addActionListener(e->keyStatus(source)); keyStatus(source); return status; }
  /**
   * Does nothing unless hotkeys has registered a status label. Clear is enabled only when the
   * selected binding has a non-blank key.
   */
  static void keyStatus(ClassicAbilities source) { if (source==null||!(source.getClientProperty("key.status") instanceof JLabel status)) return; var selected=(String)source.binding.getSelectedItem(); var key=source.bindings.get(selected); boolean assigned=key!=null&&!key.isBlank(); source.clear.setEnabled(assigned); status.setText(selected + "  ·  " + (assigned?key:"Unassigned")); }
}
