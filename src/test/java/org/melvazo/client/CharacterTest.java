/*
 * Character, abilities and profile from the program's start against the stand-in world of
 * stubs/scenario.txt: the profile, character style, the Magic book with hotkeys and named macros,
 * buff timers, the town star, resets, the statistics book and the build preview; each reached by its
 * key, button or More actions entry, with the frames it sends checked.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

/**
 * Drives the signed-in client through the character screens and checks the frames each action
 * sends and the state each reply leaves. Every test starts from start, which signs in with the
 * scenario read from stubs/scenario.txt, so the spells, hotkeys, effects, deaths and players used
 * below come from that file. Actions go through keys, GameViewTest.press, More actions or direct
 * clicks on the event thread; replies arrive as frames pushed by session.server and are awaited
 * with Session.until. The showing helper returns a window's component, or null, for use inside
 * those waits.
 */
class CharacterTest {
  @Test
  void vOnASelectedPlayerShowsHerProfileWhichEditsAboutAndShowsHerShop() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      // Waits for Mirel's portrait, then selects her with a click so that V inspects her.
      Session.until(() -> panel.portraitTargets.containsValue("player:Mirel"));
      GameViewTest.click(panel, "player:Mirel");
      GameViewTest.key(panel, KeyEvent.VK_V);
      assertEquals("\\inspect \"Mirel\"", session.received("SAY").at(0));
      // Returning null keeps Session.until polling while the profile dialog is absent or hidden.
      var dialog = Session.until(() -> panel.profileDialog != null && panel.profileDialog.isShowing() ? panel.profileDialog : null);
      var profile = Session.find(dialog, ClassicCharacterProfile.class, p -> true);
      assertTrue(profile.heading.getText().contains("Mirel") && profile.about.getText().equals("Healer of the Silver Hand."));
      assertEquals(new Color(0xFF, 0xD0, 0x80), profile.heading.getForeground());
      // Edit stays hidden until a PROFILE_DETAILS frame arrives.
      assertFalse(profile.edit.isVisible(), "only the owner edits About");
      session.server.push(Wire.of("PROFILE_DETAILS", "Hello", "", "true", "The Oathstone"));
      Session.until(profile.edit::isVisible);
      // Edit opens a modal input, so it is clicked through invokeLater, and the test waits for the
      // JOptionPane whose message is a JTextArea.
      SwingUtilities.invokeLater(profile.edit::doClick);
      var area = Session.until(() -> showing(JOptionPane.class) instanceof JOptionPane pane && pane.getMessage() instanceof JTextArea text ? text : null);
      Session.edt(() -> { area.setText("Healer of all"); session.button(w -> true, "OK").doClick(); return null; });
      // The new text goes out as profile_about226 plus its UTF-8 bytes in URL-safe Base64 without
      // padding.
      assertEquals("profile_about226 " + Base64.getUrlEncoder().withoutPadding().encodeToString("Healer of all".getBytes(StandardCharsets.UTF_8)),
          session.received("REALM_EVENT").at(0));
      GameViewTest.press(session, "View on Map");
      // View on Map selects room 1996 on the world map.
      Session.until(() -> panel.worldMap.isShowing() && panel.worldMap.selected == 1996);
    }
  }

  @Test
  void characterStyleOpensAtStyleEndAndAppliesOneChangeAtATime() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      // STYLE_END opens the Character style dialog with the trail option; PLAYER_STYLE gives Mirel
      // the Lightbringer title.
      for (var frame : List.of(Wire.of("STYLE_BEGIN"), Wire.of("STYLE_OPTION", "trail", "Amethyst trail", true, "none", "A glowing trail.", ""),
          Wire.of("STYLE_END"), Wire.of("PLAYER_STYLE", "Mirel", "Lightbringer", "#FFD080", "")))
        session.server.push(frame);
      var apply = Session.until(() -> session.button(w -> w instanceof TitanDialog d && d.getTitle().equals("Character style"), "Apply"));
      Session.edt(() -> {
        // Picks gold in the first combo box; Apply sends the option id and the choice.
        Session.find(SwingUtilities.getWindowAncestor(apply), JComboBox.class, c -> true).setSelectedItem("gold");
        apply.doClick();
        return null;
      });
      assertEquals("\\style217 trail gold", session.received("SAY").at(0));
      // Apply stays disabled while a change is pending and an ERROR reply enables it again, which
      // holds changes to one at a time.
      assertFalse(apply.isEnabled());
      session.server.push(Wire.of("ERROR", "Unlock this style first."));
      Session.until(apply::isEnabled);
      // The title shows in italics in a portrait tooltip.
      Session.until(() -> panel.portraitTips.values().stream().anyMatch(tip -> tip.contains("<i>Lightbringer</i>")));
    }
  }

  @Test
  void hotkeysAndTheMagicBookCastAndAssignSpells() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      // The scenario binds F1 to Fire Bolt.
      Session.until(() -> "Fire Bolt".equals(panel.hotkeys.get("F1")));
      GameViewTest.key(panel, KeyEvent.VK_F1);
      assertEquals("\\cast \"Fire Bolt\"", session.received("SAY").at(0));
      // F opens the magic book; list row 1 is Fire Bolt and row 0 is Heal.
      GameViewTest.key(panel, KeyEvent.VK_F);
      var magic = Session.until(() -> panel.magic != null && panel.magic.isShowing() ? panel.magic : null);
      Session.edt(() -> { magic.list.setSelectedIndex(1); magic.activate.doClick(); return null; });
      assertEquals("\\cast \"Fire Bolt\"", session.received("SAY").at(0));
      // Assigning sends the key and the spell; the detail lists 7 next to F1 only after the echoed
      // HOTKEY.
      Session.edt(() -> { magic.binding.setSelectedItem("7"); magic.assign.doClick(); return null; });
      assertEquals(List.of("7", "Fire Bolt"), session.received("HOTKEY").fields());
      session.server.push(Wire.of("HOTKEY", "7", "Fire Bolt"));
      Session.until(() -> magic.detail.getText().contains("Assigned to this spell: 7, F1") && magic.clear.isEnabled());
      // Casting needs the spell's mana and no cooldown.
      session.server.push(Wire.of("SPELL", "Fire Bolt", "8", "enemy", "30"));
      // A 30-second cooldown disables casting.
      Session.until(() -> magic.detail.getText().startsWith("Mana: 8 | Cooldown: 30s") && !magic.activate.isEnabled());
      session.server.push(Wire.of("SPELL", "Fire Bolt", "8", "enemy", "0"));
      // With the cooldown at 0 but 7 mana against Fire Bolt's cost of 8, casting stays off; Heal
      // at 5 fits within 7.
      session.server.push(Wire.of("MANA", "7", "60"));
      Session.until(() -> magic.manaLabel.getText().equals("MP: 7 / 60") && !magic.activate.isEnabled());
      Session.edt(() -> { magic.list.setSelectedIndex(0); return null; });
      assertTrue(magic.activate.isEnabled(), "Heal costs 5");
    }
  }

  @Test
  void namedMacrosRunOneSpellPerReplyAndStopOnAFailure() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      var macros = macros(session);
      var book = (MenuBook) SwingUtilities.getAncestorOfClass(MenuBook.class, macros);
      Session.edt(() -> {
        // Builds a one-spell list named Burst on F2, saves it to the account's macros file, then
        // runs it.
        macros.library.setSelectedValue("Fire Bolt", false);
        macros.addVisibleSpell.doClick();
        macros.nameField.setText("Burst");
        macros.keys.setSelectedItem("F2");
        session.button(w -> true, "Save list").doClick();
        session.button(w -> true, "Run macro").doClick();
        return null;
      });
      assertTrue(Files.readString(session.state.resolve("macros/Aldric.properties")).contains("=Burst"));
      // The first MACRO_EXECUTE field is an id the reply must echo; fields 1 and 2 are the spell
      // and an empty value.
      var cast = session.received("MACRO_EXECUTE");
      assertEquals(List.of("Fire Bolt", ""), cast.fields().subList(1, 3));
      // One OK result per cast advances the macro; with a single spell it completes.
      session.server.push(Wire.of("MACRO_RESULT", cast.at(0), "OK", ""));
      Session.until(() -> macros.status.getText().equals("Sequence complete."));
      // The book is closed so that F2 reaches the panel.
      Session.edt(() -> { SwingUtilities.getWindowAncestor(book).dispose(); return null; });
      GameViewTest.key(panel, KeyEvent.VK_F2);
      var again = session.received("MACRO_EXECUTE");
      // A FAIL result stops the macro and logs its reason.
      session.server.push(Wire.of("MACRO_RESULT", again.at(0), "FAIL", "Not enough mana"));
      Session.until(() -> panel.log.getText().contains("Stopped: Not enough mana"));
    }
  }

  @Test
  void deletingTheLastMacroLeavesNoNameToSaveItUnder() throws Exception {
    try (var session = start()) {
      var macros = macros(session);
      Session.edt(() -> {
        // Saving right after the delete must not write the deleted list back under its old name.
        session.button(w -> true, "Delete list").doClick();
        session.button(w -> true, "Save list").doClick();
        return null;
      });
      assertEquals("", Session.edt(macros.nameField::getText));
      assertFalse(Files.readString(session.state.resolve("macros/Aldric.properties")).contains("Buffs"));
    }
  }

  /** Opens Spells → Macros in the Skills book. */
  private static ClassicMacros macros(Session session) throws Exception {
    var panel = session.panel;
    // Spells opens the magic book inside a MenuBook whose Macros tab holds the macro editor.
    GameViewTest.press(session, "Spells");
    var magic = Session.until(() -> panel.magic != null && panel.magic.isShowing() ? panel.magic : null);
    var book = (MenuBook) SwingUtilities.getAncestorOfClass(MenuBook.class, magic);
    Session.edt(() -> { book.buttons.get("Macros").doClick(); return null; });
    return Session.until(() -> panel.macros != null && panel.macros.isShowing() ? panel.macros : null);
  }

  @Test
  void buffTimersListEffectsPauseAtTheStarAndLogExpiries() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      GameViewTest.moreAction(session, "Buff timers");
      var monitor = panel.buffMonitor;
      // The scenario's two effects fill the table; column 2 is the time left, paused at the star.
      Session.until(() -> monitor.isShowing() && monitor.model.getRowCount() == 2);
      assertEquals(List.of("10m 0s (paused)", "Iron Skin", "3", "Permanent", "2"), Session.edt(() -> List.of(monitor.model.getValueAt(0, 2),
          monitor.model.getValueAt(1, 0), monitor.model.getValueAt(1, 1), monitor.model.getValueAt(1, 2), monitor.model.getValueAt(1, 3))));
      // Leaving the star resumes the timers; Swiftness at 300 seconds reads 5m 0s, or 4m after a
      // second passes, hence the [45]m pattern, and after the Iron Skin EFFECT one row is left.
      session.server.push(Wire.of("ROOM", "1990", "Crownfall Adventure Board", "ADVENTURE_BOARD", "Crownfall", "0", "0"));
      session.server.push(Wire.of("EFFECT", "Swiftness", "2", "300", "0"));
      session.server.push(Wire.of("EFFECT", "Iron Skin", "3", "0", "0"));
      Session.until(() -> monitor.model.getRowCount() == 1 && String.valueOf(monitor.model.getValueAt(0, 2)).matches("[45]m \\d+s"));
      session.server.push(Wire.of("EVENT", "Your Iron Skin collapses."));
      // Expiry events go to the history with a prefix and end with the event text.
      Session.until(() -> monitor.history.getText().endsWith(" Your Iron Skin collapses.\n"));
    }
  }

  @Test
  void enterAtTheStarOpensTheBirthplaceWithTheLastDeaths() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      // Both deaths from the scenario must be loaded before Enter.
      Session.until(() -> panel.deaths.size() == 2);
      GameViewTest.key(panel, KeyEvent.VK_ENTER);
      var birth = Session.until(() -> panel.birthView != null && panel.birthView.isShowing() ? panel.birthView : null);
      assertFalse(birth.born.isEnabled(), "already born here");
      // The first death label names the room and the area.
      assertEquals("Crownfall Bank — Crownfall", birth.labels[0].getText());
      assertEquals(1997, panel.worldMap.lastDeath123.getAsInt());
      GameViewTest.press(session, "Receive small buffs");
      assertEquals("\\small_buffs", session.received("SAY").at(0));
      // A BIRTH frame for another birthplace makes being born here possible.
      session.server.push(Wire.of("BIRTH", "1964", "Crownfall", "Crownfall Stables"));
      Session.until(birth.born::isEnabled);
      // Each death row carries a remainsWalk button in its client properties; this one walks to
      // the death room 1997.
      Session.edt(() -> { birth.born.doClick(); ((javax.swing.JButton) birth.deaths[0].getClientProperty("remainsWalk")).doClick(); return null; });
      assertEquals("\\born \"1998\"", session.received("SAY").at(0));
      assertEquals("1997", session.received("WALK").at(0));
      // Elsewhere Enter is the plain command.
      session.server.push(Wire.of("ROOM", "1990", "Crownfall Adventure Board", "ADVENTURE_BOARD", "Crownfall", "0", "0"));
      // Leaving updates the location and disables birth.
      Session.until(() -> panel.room.at(0).equals("1990") && birth.location.getText().equals("Location: Crownfall") && !birth.born.isEnabled());
      GameViewTest.key(panel, KeyEvent.VK_ENTER);
      assertEquals("\\enter", session.received("SAY").at(0));
      // Clicking the second death row shows the map on room 1964.
      Session.edt(() -> { birth.deaths[1].doClick(); return null; });
      Session.until(() -> panel.worldMap.isShowing() && panel.worldMap.selected == 1964);
    }
  }

  @Test
  void theGuildResetButtonAllocatesEveryLevelBeforeApplying() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      // The scenario leaves the guild reset enabled and the religion reset disabled.
      Session.until(panel.guildResetQuick::isEnabled);
      assertFalse(panel.religionResetQuick.isEnabled());
      Session.edt(() -> { panel.guildResetQuick.doClick(); return null; });
      var reset = Session.until(() -> showing(ClassicReset.class));
      // Confirming before any level is assigned only reports the 20 remaining.
      assertEquals("Assign all 20 levels before applying. Remaining: 20", Session.edt(() -> {
        reset.confirm.doClick();
        return reset.status.getText();
      }));
      Session.edt(() -> {
        // 15 + 5 = 20 assigns every level; the sent allocation also lists g3 first, with 0.
        reset.allocation.set("g1", 15);
        reset.allocation.set("g2", 5);
        reset.confirm.doClick();
        return null;
      });
      assertEquals(List.of("guild", "Human", "Male", "12", "14", "10", "12", "g3:0,g1:15,g2:5"), session.received("RESET_APPLY").fields());
      // The RESET reply closes the dialog and disables the quick reset.
      session.server.push(Wire.of("RESET", "guild", "0", "Human", "Male", "12", "14", "10", "12", "Sun", "20"));
      Session.until(() -> !reset.isDisplayable() && !panel.guildResetQuick.isEnabled());
    }
  }

  @Test
  void theSkillsButtonOpensTheStatisticsBookWithItsSkillMenu() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      GameViewTest.press(session, "Skills");
      // The skill menu is found through its MenuBook ancestor.
      var book = Session.until(() -> panel.skillMenu == null ? null : (MenuBook) SwingUtilities.getAncestorOfClass(MenuBook.class, panel.skillMenu));
      assertEquals("TitanSwords & Sorcery — Skills", ((TitanDialog) SwingUtilities.getWindowAncestor(book)).getTitle());
      assertEquals("Backstab", Session.edt(() -> panel.skillMenu.model.size() == 1 ? panel.skillMenu.model.get(0).at(0) : ""));
      // The Schools tab shows a table of schools and levels; a SCHOOL frame adds a row.
      Session.edt(() -> { book.buttons.get("Schools").doClick(); return null; });
      var table = Session.until(() -> Session.find(book.left, JTable.class, JTable::isShowing));
      assertEquals(List.of("Fire magic", "3"), List.of(table.getValueAt(0, 0), table.getValueAt(0, 1)));
      session.server.push(Wire.of("SCHOOL", "Healing", "4"));
      Session.until(() -> table.getRowCount() == 2 && table.getValueAt(1, 1).equals("4"));
    }
  }

  @Test
  void buildPreviewSendsTheCalculatorFileAndRefusesAnOversizedOne() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      var json = "{\"race\":\"Human\",\"levels\":{\"Fire magic\":3}}";
      var file = Files.writeString(session.state.resolve("build.json"), json);
      // A file of 18003 characters: '[' plus 9000 copies of '1,' plus '1]'.
      var big = Files.writeString(session.state.resolve("big.json"), "[" + "1,".repeat(9000) + "1]");
      // Each file is chosen through More actions, the Build preview group and its entry; the
      // chooser is modal, so the entry is clicked with invokeLater.
      for (var chosen : List.of(file, big)) {
        GameViewTest.press(session, "More actions");
        var groups = Session.until(() -> Session.find(TitanDialog.find(SwingUtilities.getWindowAncestor(panel), ClientPanel.SETTINGS), javax.swing.JList.class, javax.swing.JList::isShowing));
        Session.edt(() -> { groups.setSelectedValue(ActionHub145.category("Build preview"), false); return null; });
        var entry = Session.until(() -> GameViewTest.named(session, "Build preview"));
        SwingUtilities.invokeLater(entry::doClick);
        var chooser = Session.until(() -> showing(JFileChooser.class));
        Session.edt(() -> { chooser.setSelectedFile(chosen.toFile()); chooser.approveSelection(); return null; });
      }
      // Only the small file is sent, as its exact text; the large one is refused with a log line.
      assertEquals(json, session.received("BUILD_PREVIEW").at(0));
      Session.until(() -> panel.log.getText().contains("Build file is too large"));
    }
  }

  private static Session start() throws Exception {
    // The scenario path is relative, so the tests must run with the project root as working
    // directory.
    return new Session(Files.readString(Path.of("stubs/scenario.txt"))).start().signIn();
  }

  /** The first showing component of that type in any window, or null. */
  private static <T extends java.awt.Component> T showing(Class<T> type) {
    // Unlike BuildingsTest.shown this does not wait; callers wrap it in Session.until.
    for (var window : Window.getWindows()) {
      var found = window.isShowing() ? Session.find(window, type, java.awt.Component::isShowing) : null;
      if (found != null) return found;
    }
    return null;
  }
}
