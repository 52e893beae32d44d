/*
 * Group, pets and mounts through Client.main and the stand-in server: the group window
 * (U) and its loot mode, fishing, expeditions and NPC buyback in More actions, the familiar strip
 * (Skills) with its pet equipment, and the stables; then the rules they rest on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class GroupTest {
  /**
   * Title of the group window, used to find it among the dialogs owned by the game frame.
   */
  static final String GROUP = "TitanSwords & Sorcery — Group";
  /**
   * World script: two linked map cells, one of them a STABLE (1964), and a snapshot with a group
   * state and one familiar. It also holds scripted answers for group invites, expeditions,
   * buyback, pet equipment and the mount view.
   */
  static final String WORLD = """
      when\tEMAIL_SELECT
      \tMAP_BEGIN
      \tMAP_CELL\t1964\tCrownfall Stables\tSTABLE\t9\t10\tCrownfall\t1998\tE:1998\t0\t-1\t0\ttrue\ttrue\tORDER
      \tMAP_CELL\t1998\tThe Oathstone\tSTAR\t10\t10\tCrownfall\t1964\tW:1964\t0\t-1\t4\ttrue\ttrue\tORDER
      \tMAP_END
      \tBEGIN
      \tROOM\t1998\tThe Oathstone\tSTAR
      \tSELF\tAldric\tHuman\tMale\t80\t120\t0\t0\t0\t1\t0\t0\t0\t0\t\t\t0
      \tMANA\t40\t60
      \tGROUP_STATE\t\t\t\t\tLeader\tSun,Moon
      \tFAMILIAR\tEmber\t12\t\t\t\t\tfalse\t\t\tFire school\t\tEmber
      \tEND
      when\tSAY\t\\group_invite "Mirel"
      \tGROUP_STATE\tAldric\t\t\t\tShared\tSun,Moon
      \tGROUP_MEMBER\tAldric\ttrue\t\t\t\t\t\t\t\t\t\t\t
      \tGROUP_MEMBER\tMirel\ttrue\t\t\t\t\t\t\t\t\t\t\t75
      when\tSAY\t\\frontier
      \tEVENT\tYou feel rested.
      \tEVENT\tBlackglass Frontier: 3 / 10 guardians.
      when\tBUYBACK_LIST
      \tERROR\tVisit an NPC shop to buy back items.
      when\tSAY\t\\pet_equipment
      \tPET_EQUIPMENT_BEGIN
      \tPET_EQUIPMENT\tEmber\t40\t50\t\t\t
      \tPET_EQUIPMENT_OPTION\tc1\tIron collar\tcollar\t+5 armour\t1\t
      \tPET_EQUIPMENT_END
      when\tMOUNT\tview
      \tMOUNT_BEGIN
      \tMOUNT_STATE\thorse\tChestnut horse\t\ttrue\t0\t\tfalse
      \tMOUNT_OFFER\thorse\tChestnut horse\t\ttrue
      \tMOUNT_OFFER\tstag\tWhite stag\t\ttrue
      \tMOUNT_OFFER\twarg\tGrey warg\t\tfalse
      """;

  @Test
  void groupWindowAnswersInvitationsAndReopensWithTheMembersForTheNewRole() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var window = groupWindow(session);
      press(session, "Invitations");
      // The second field is the expiry time in milliseconds, set a minute ahead so the invitation
      // is still open.
      session.server.push(Wire.of("GROUP_INVITE", "Mirel", System.currentTimeMillis() + 60_000));
      var accept = Session.until(() -> enabled(session, "Accept invitation"));
      assertTrue(Session.edt(() -> Session.find(window, javax.swing.JLabel.class,
          l -> l.getText().startsWith("Pending invitation from Mirel")) != null));
      Session.edt(() -> { accept.doClick(); return null; });
      assertEquals("\\group_accept", session.received("SAY").at(0));
      Session.edt(() -> {
        // The name is typed with spaces around it. The command sent quotes it trimmed.
        Session.find(window, JTextField.class, f -> f.getAccessibleContext().getAccessibleName().equals("Player to invite")).setText(" Mirel ");
        session.button(w -> true, "Invite player").doClick();
        return null;
      });
      assertEquals("\\group_invite \"Mirel\"", session.received("SAY").at(0));
      // The scripted answer to the invite changes the group, and the window is rebuilt as a new
      // dialog. A table of two member rows is expected only in a dialog other than the first one.
      var table = Session.until(() -> {
        var rebuilt = TitanDialog.find(owner(session), GROUP);
        return rebuilt == null || rebuilt == window ? null : Session.find(rebuilt, JTable.class, t -> t.getRowCount() == 2);
      });
      assertEquals(List.of("Aldric", "40 / 60", "Mirel", "75 / 100"), Session.edt(() -> List.of(table.getValueAt(0, 0),
          table.getValueAt(0, 1), table.getValueAt(1, 0), table.getValueAt(1, 1))));
    }
  }

  @Test
  void invitationsExpireAndAnAllyWhoLeavesIsUnselected() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      Session.until(() -> panel.groupState != null);
      // An expiry 1 ms in the past makes the invitation already expired, so Accept must stay
      // disabled.
      session.server.push(Wire.of("GROUP_INVITE", "Mirel", System.currentTimeMillis() - 1));
      session.server.push(Wire.of("GROUP_MEMBER", "Mirel", "true"));
      var window = groupWindow(session);
      // The ally box holds one entry per other group member, so Mirel's GROUP_MEMBER frame fills
      // it with one item.
      JComboBox<?> ally = Session.until(() -> Session.find(window, JComboBox.class, c -> c.getItemCount() == 1));
      press(session, "Invitations");
      assertFalse(Session.edt(() -> session.button(w -> true, "Accept invitation").isEnabled()));
      // Choosing an ally in the window also sets the panel's selected player.
      Session.edt(() -> { ally.setSelectedItem("Mirel"); return null; });
      assertEquals("Mirel", panel.selectedPlayer);
      // An empty BEGIN/END snapshot has no GROUP_MEMBER lines. Mirel leaves, and both the ally box
      // and the selection are expected to empty.
      session.server.push(Wire.of("BEGIN"));
      session.server.push(Wire.of("END"));
      Session.until(() -> ally.getItemCount() == 0 && panel.selectedPlayer.isEmpty());
    }
  }

  @Test
  void lootModeSendsTheGroupStateGatesOrAllGates() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var window = groupWindow(session);
      // The loot-mode box is the one whose first item is "Killer". It starts at the mode from
      // GROUP_STATE, Leader, out of four modes.
      JComboBox<?> mode = Session.edt(() -> Session.find(window, JComboBox.class, c -> "Killer".equals(c.getItemAt(0))));
      assertEquals(List.of("Leader", 4), Session.edt(() -> List.of(mode.getSelectedItem(), mode.getItemCount())));
      Session.edt(() -> { mode.setSelectedItem("Shared"); return null; });
      // The options command carries the chosen mode and the gates taken from the group state's
      // last field.
      assertEquals("\\group_options Shared Sun,Moon", session.received("SAY").at(0));
      // This GROUP_STATE has only five fields and no gates field. The test waits until the panel
      // holds it before changing the mode.
      session.server.push(Wire.of("GROUP_STATE", "", "", "", "", "Killer"));
      Session.until(() -> session.panel.groupState.fields().size() == 5);
      Session.edt(() -> { mode.setSelectedItem("Random"); return null; });
      // With no gates in the state, all five gates are sent.
      assertEquals("\\group_options Random Sun,Moon,Order,Chaos,None", session.received("SAY").at(0));
    }
  }

  @Test
  void fishingAndExpeditionsFromMoreActionsLogTheExpeditionReplies() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      action(session, "Fishing — cast again / stop");
      assertEquals("\\fish", session.received("SAY").at(0));
      action(session, "High-level expeditions — progress and rewards");
      assertEquals("\\frontier", session.received("SAY").at(0));
      // The expedition reply opens its own dialog. Only the guardian line is shown, not "You feel
      // rested." from the same answer.
      var response = Session.until(() -> Arrays.stream(Window.getWindows())
          .filter(w -> w instanceof Dialog d && d.getTitle().equals("High-level expeditions") && w.isShowing())
          .map(w -> Session.find(w, JTextArea.class, a -> a.getText().startsWith("Blackglass"))).filter(a -> a != null).findFirst().orElse(null));
      assertEquals("Blackglass Frontier: 3 / 10 guardians.", response.getText());
      session.server.push(Wire.of("ERROR", "You are not at a camp."));
      session.server.push(Wire.of("EVENT", "Arrived at the camp."));
      // The marker proves the ERROR and EVENT before it were handled. Only the ERROR is expected
      // to join the dialog's text.
      session.server.push(Wire.of("EVENT", "marker"));
      Session.until(() -> session.panel.log.getText().contains("marker"));
      assertEquals("Blackglass Frontier: 3 / 10 guardians.\nYou are not at a camp.", response.getText());
    }
  }

  @Test
  void npcBuybackShowsTheShopHintOnceAfterItsRequest() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      // The same error text arriving before any buyback request goes only to the log and opens no
      // notice.
      session.server.push(Wire.of("ERROR", "Visit an NPC shop to buy back items."));
      Session.until(() -> session.panel.log.getText().contains("Visit an NPC shop"));
      assertNull(Session.edt(GroupTest::buybackNotice));
      action(session, "NPC buyback");
      // The request is waited for so the scripted ERROR that answers it is the one expected to
      // open the notice.
      session.received("BUYBACK_LIST");
      var notice = Session.until(GroupTest::buybackNotice);
      Session.edt(() -> { notice.dispose(); return null; });
      // After the notice is closed, a repeat of the error with no new request must not open it
      // again. The marker shows the error was handled.
      session.server.push(Wire.of("ERROR", "Visit an NPC shop to buy back items."));
      session.server.push(Wire.of("EVENT", "marker"));
      Session.until(() -> session.panel.log.getText().contains("marker"));
      assertNull(Session.edt(GroupTest::buybackNotice));
    }
  }

  @Test
  void familiarStripSummonsDismissesAndWaitsOutCombat() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      GameViewTest.press(session, "Skills");
      press(session, "Familiars");
      var strip = Session.until(() -> session.panel.familiarControls120.isShowing() ? session.panel.familiarControls120 : null);
      Session.until(() -> strip.status.getText().equals("Ember · Level 12 · Fire school · One familiar active at a time"));
      var page = Session.edt(() -> (javax.swing.JViewport) SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, strip));
      // Every button of the familiar strip must lie inside the visible part of its scrolling page,
      // so none is cut off.
      for (var button : MenuBook.allButtons(strip))
        assertTrue(Session.edt(() -> page.getViewRect().contains(SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), page.getView()))),
            button.getText() + " on the page");
      Session.edt(() -> { strip.summon.doClick(); return null; });
      assertEquals("\\summon_pet \"Ember\"", session.received("SAY").at(0));
      // The "true" field marks the familiar as summoned, which enables Dismiss and disables
      // Summon.
      session.server.push(Wire.of("FAMILIAR", "Ember", "12", "", "", "", "", "true", "", "", "Fire school"));
      Session.until(() -> strip.dismiss.isEnabled() && !strip.summon.isEnabled());
      Session.edt(() -> { strip.dismiss.doClick(); return null; });
      assertEquals("\\hide_pet", session.received("SAY").at(0));
      // A SELF frame with "m1" in its combat field puts Aldric in combat. Dismiss is then disabled
      // and the strip asks to finish combat first.
      session.server.push(Wire.of("SELF", "Aldric", "Human", "Male", "80", "120", "0", "0", "0", "1", "0", "0", "0", "0", "m1"));
      Session.until(() -> strip.status.getText().equals("Finish combat before changing familiars.") && !strip.dismiss.isEnabled());
    }
  }

  @Test
  void petEquipmentOpensFromTheFamiliarStripAndAnErrorEndsItsRequest() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      GameViewTest.press(session, "Skills");
      press(session, "Familiars");
      press(session, "Pet equipment");
      assertEquals("\\pet_equipment", session.received("SAY").at(0));
      // With the Skills book open, BookTools shows the Pet Equipment window as a sheet of the book.
      var canvas = Session.until(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
          .map(w -> Session.find(w, PetEquipmentCanvas226.class, c -> c.isShowing())).filter(c -> c != null)
          .findFirst().orElse(null));
      assertEquals("Iron collar", canvas.selectedName.getText());
      // Equip stays disabled after sending until an answer comes. Here an ERROR is that answer and
      // enables it again.
      Session.edt(() -> { canvas.equip.doClick(); return null; });
      assertEquals("\\pet_equip \"Ember\" \"c1\"", session.received("SAY").at(0));
      assertFalse(canvas.equip.isEnabled());
      session.server.push(Wire.of("ERROR", "Finish combat first."));
      Session.until(canvas.equip::isEnabled);
      // The answer to a request refills the sheet; no window of its own opens over the book.
      for (var frame : List.of(Wire.of("PET_EQUIPMENT_BEGIN"), Wire.of("PET_EQUIPMENT", "Ember", "40", "50", "c1", "", ""),
          Wire.of("PET_EQUIPMENT_OPTION", "c1", "Iron collar", "collar", "+5 armour", "1", ""), Wire.of("PET_EQUIPMENT_END")))
        session.server.push(frame);
      // The refilled sheet is a new canvas in the same window as the familiar strip, not the old
      // one.
      Session.until(() -> Session.find(SwingUtilities.getWindowAncestor(session.panel.familiarControls120), PetEquipmentCanvas226.class, c -> c != canvas && c.isShowing()));
      assertNull(Session.edt(() -> EmporiumTest.window("Pet Equipment")));
      press(session, "Back");
      // A summoned FAMILIAR frame after going Back makes Dismiss usable on the strip again.
      session.server.push(Wire.of("FAMILIAR", "Ember", "12", "", "", "", "", "true", "", "", "Fire school"));
      var strip = session.panel.familiarControls120;
      Session.until(() -> strip.isShowing() && strip.dismiss.isEnabled());
      Session.edt(() -> { strip.dismiss.doClick(); return null; });
      assertEquals("\\hide_pet", session.received("SAY").at(0));
    }
  }

  @Test
  void mountsAndStableListsMountsSendsChoicesAndFindsTheStable() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      action(session, "Mounts and stable");
      // The view request is a MOUNT frame whose second field is empty.
      assertEquals(List.of("view", ""), session.received("MOUNT").fields());
      // One card is expected per MOUNT_OFFER, which gives three.
      var view = Session.until(() -> session.panel.mountView.cards.getComponentCount() == 3 ? session.panel.mountView : null);
      assertTrue(Session.edt(() -> view.summary.getText().contains("Chestnut horse · Riding enabled<br>Basic travel")));
      // The Buy button is expected to stay disabled in this state.
      assertFalse(Session.edt(() -> session.button(w -> true, "Buy — 1,000,000 gold").isEnabled()));
      Session.edt(() -> { session.button(w -> true, "Select mount").doClick(); return null; });
      // Selecting sends the mount id, here stag, rather than its display name.
      assertEquals(List.of("select", "stag"), session.received("MOUNT").fields());
      Session.edt(() -> { session.button(w -> true, "Find stable on map").doClick(); return null; });
      // Find stable opens the world map with the STABLE cell 1964 selected.
      Session.until(() -> session.panel.worldMap.isShowing() && session.panel.worldMap.selected == 1964);
    }
  }

  static Window owner(Session session) {
    return SwingUtilities.getWindowAncestor(session.panel);
  }

  /** Presses U on the game view, once the state snapshot is in, and returns the group window. */
  static TitanDialog groupWindow(Session session) throws Exception {
    // U is only pressed once the group state has arrived, so the window opens with the snapshot's
    // group in it.
    Session.until(() -> session.panel.groupState != null);
    GameViewTest.key(session.panel, KeyEvent.VK_U);
    return Session.until(() -> {
      var dialog = TitanDialog.find(owner(session), GROUP);
      // The dialog may exist before it is shown, so it counts only once it is showing.
      return dialog != null && dialog.isShowing() ? dialog : null;
    });
  }

  /** Opens More actions and presses that entry. */
  static void action(Session session, String entry) throws Exception {
    GameViewTest.moreAction(session, entry);
  }

  /**
   * Waits until a button with that text exists anywhere, then clicks it on the event thread.
   */
  static void press(Session session, String text) throws Exception {
    var button = Session.until(() -> session.button(w -> true, text));
    Session.edt(() -> { button.doClick(); return null; });
  }

  /**
   * Returns null while the button is missing or disabled, so Session.until waits until it can be
   * pressed.
   */
  static AbstractButton enabled(Session session, String text) {
    var button = session.button(w -> true, text);
    return button != null && button.isEnabled() ? button : null;
  }

  /**
   * Finds the showing dialog titled "NPC buyback", or null when none is open.
   */
  static Dialog buybackNotice() {
    return Arrays.stream(Window.getWindows()).filter(w -> w instanceof Dialog d && d.getTitle().equals("NPC buyback") && w.isShowing())
        .map(w -> (Dialog) w).findFirst().orElse(null);
  }
}
