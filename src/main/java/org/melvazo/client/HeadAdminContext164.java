/*
 * Adds a "Head Admin" submenu to a popup menu, with Travel, Player & items and Account & review
 * groups, but only when the role string contains HEAD_ADMIN and a non-blank target is given. Each
 * item sends a fixed action key to the travel or review consumer. The target only decides whether
 * the menu appears and is never passed along, so the callers' consumers must already know which
 * player they act on.
 */
package org.melvazo.client;

import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

final class HeadAdminContext164 {

  static void add(JPopupMenu menu, String roles, String target, Consumer<String> travel, Consumer<String> review) {
    // The roles check is a plain substring match, so any role text containing HEAD_ADMIN passes;
    // roles must not be null.
    if (!roles.contains("HEAD_ADMIN") || target == null || target.isBlank()) return;
    JMenu root = new JMenu("Head Admin");
    JMenu travelMenu = new JMenu("Travel");
    JMenu playerMenu = new JMenu("Player & items");
    JMenu accountMenu = new JMenu("Account & review");

    add(travelMenu, "Teleport to player…", () -> travel.accept("goto"));
    add(travelMenu, "Bring player to me…", () -> travel.accept("summon"));
    add(playerMenu, "Inspect player…", () -> travel.accept("player_inspect"));
    add(playerMenu, "Inspect inventory / artifacts…", () -> travel.accept("admin_items"));
    add(playerMenu, "Find and give items…", () -> travel.accept("staff_item_find"));
    add(playerMenu, "Warning history…", () -> travel.accept("warning_history"));
    add(playerMenu, "Punishment history…", () -> travel.accept("punishment_history"));

    // Each label/key pair is its own array, so each lambda captures its own entry and sends its
    // own key, for example "Login history" sends "logins".
    for (String[] entry : new String[][] {
      {"Account & characters", "account"}, {"Login history", "logins"}, {"Purchase history", "purchases"},
      {"PvP & reward review", "pvp"}, {"Economy history", "economy"},
      {"Cases & appeals", "cases"}, {"Bank exchange allowance", "bank_status"}
    }) add(accountMenu, entry[0], () -> review.accept(entry[1]));

    root.add(travelMenu);
    root.add(playerMenu);
    root.add(accountMenu);
    // The separator is added before the submenu, so it always sits between the caller's existing
    // items and this one.
    menu.addSeparator();
    menu.add(root);
  }

  /**
   * Wraps a Runnable as a menu item that runs it on every click.
   */
  static void add(JMenu menu, String label, Runnable action) {
    JMenuItem item = new JMenuItem(label);
    item.addActionListener(event -> action.run());
    menu.add(item);
  }
}
