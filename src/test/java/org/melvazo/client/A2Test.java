/*
 * Main game view and state (area A2) through Client.main and the stand-in server: the session
 * state from its frames, the Location column and the navigation buttons, movement; then the rules
 * the view rests on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class A2Test {
  static final String STATE = """
      when\tEMAIL_SELECT
      \tBEGIN
      \tROOM\t1\tCrownfall Square\tTOWN\t0\t0\t0
      \tSELF\tAldric\tHuman\tMale\t80\t120\t5400\t12500\t300\t12\t0\t0\t0\t0\t\tportrait-Human.png\t7
      \tMANA\t40\t60
      \tGROUP_STATE\tAldric\t\t\t\tShared\tSun,Moon
      \tITEM\ti1\tSmall Life Elixir\t5\tPOTION\tfalse\t\t\t\t0\ttrue
      \tPLAYER\tMirel\tHuman\tFemale\t\t90\t
      \tMOB\tm1\tGrey Wolf\t\t100\tplayer:Aldric\t\t\t\ttrue\t\t\t\t\tchampion
      \tEND
      when\tMOVE\tN
      \tROOM\t2\tNorth Gate\tSTAIRS_UP\t0\t0\t0
      """;

  @Test
  void keepsStateAndSendsButtonActions() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      Session.until(() -> panel.mobs.size() == 1 && panel.portraitTargets.containsValue("mob:m1"));
      assertEquals("Aldric", panel.self.at(0));
      assertEquals("Aldric", panel.groupLeader);
      assertEquals(List.of("i1"), panel.items.stream().map(f -> f.at(0)).toList());
      assertEquals(ClientPanel.NAVIGATION, panel.navigation.stream().map(JButton::getText).toList());
      assertTrue(Session.edt(() -> panel.navigation.stream().allMatch(JButton::isShowing)));
      click(panel, "mob:m1");
      press(session, "Attack");
      assertEquals("\\attack \"m1\"", session.received("SAY").at(0));
      click(panel, "player:Mirel");
      key(panel, KeyEvent.VK_T);
      assertEquals("\\trade \"Mirel\"", session.received("SAY").at(0));
    }
  }

  @Test
  void movesOneAcknowledgedStepAtATime() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      key(panel, KeyEvent.VK_UP);
      assertEquals("N", session.received("MOVE").at(0));
      Session.until(() -> panel.room.at(1).equals("North Gate") && panel.compass.get("UP").isShowing());
      assertTrue(panel.mobs.isEmpty() && panel.players.isEmpty());
      assertEquals("W", step(session, KeyEvent.VK_LEFT).at(0));
      key(panel, KeyEvent.VK_LEFT);
      Session.edt(() -> { panel.send("SAY", "\\mark"); return null; });
      session.received("SAY");
      assertNull(session.server.await("MOVE", Duration.ZERO), "a second step before the answer");
      session.server.push(Wire.of("ERROR", "You cannot go that way."));
      step(session, KeyEvent.VK_LEFT);
    }
  }

  /** Presses the key until a step goes out (steps are at least 125 ms apart). */
  static Wire.Frame step(Session session, int code) throws Exception {
    for (int tries = 0; tries < 50; tries++) {
      key(session.panel, code);
      var frame = session.server.await("MOVE", Duration.ofMillis(200));
      if (frame != null) return frame;
    }
    throw new AssertionError("no step went out");
  }

  @Test
  void snapshotsReplaceListsAndSingleFramesUpdateOneEntry() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      Session.until(() -> panel.mobs.size() == 1);
      session.server.push(Wire.of("ITEM", "i1", "Small Life Elixir", 4));
      session.server.push(Wire.of("ITEM", "i2", "Rope", 1));
      Session.until(() -> panel.items.size() == 2 && panel.items.getFirst().at(2).equals("4"));
      for (var frame : List.of(Wire.of("BEGIN"), Wire.of("ITEM", "i3", "Torch", 1), Wire.of("MOB", "m9", "Bat"), Wire.of("END")))
        session.server.push(frame);
      Session.until(() -> panel.items.size() == 1 && panel.items.getFirst().at(0).equals("i3"));
      assertEquals(List.of("m9"), panel.mobs.stream().map(f -> f.at(0)).toList());
      session.server.push(Wire.of("ROOM", "1", "Crownfall Square", "TOWN"));
      session.server.push(Wire.of("EVENT", "same room"));
      Session.until(() -> panel.log.getText().contains("same room"));
      assertEquals(1, panel.mobs.size());
      session.server.push(Wire.of("ROOM", "2", "North Gate", "TOWN"));
      Session.until(() -> panel.mobs.isEmpty() && panel.players.isEmpty());
    }
  }

  /** Clicks the portrait area painted for a "player:" or "mob:" target. */
  static void click(ClientPanel panel, String target) throws Exception {
    Session.edt(() -> {
      var area = panel.portraitTargets.entrySet().stream().filter(e -> e.getValue().equals(target)).findFirst().orElseThrow().getKey();
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
          area.x + 5, area.y + 5, 1, false));
      return null;
    });
  }

  static void key(ClientPanel panel, int code) throws Exception {
    Session.edt(() -> {
      panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
  }

  static void press(Session session, String text) throws Exception {
    Session.edt(() -> { session.button(w -> true, text).doClick(); return null; });
  }
}
