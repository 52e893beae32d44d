/*
 * Main game view and state through Client.main and the stand-in server: the session
 * state from its frames, the Location column and the navigation buttons, movement; then the rules
 * the view rests on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class GameViewTest {
  static final String STATE = """
      when\tEMAIL_SELECT
      \tBEGIN
      \tROOM\t1\tCrownfall Square\tTOWN\t0\t0\t0
      \tSELF\tAldric\tHuman\tMale\t80\t120\t5400\t12500\t300\t12\t0\t0\t0\t0\t\tportrait-Human.png\t7
      \tMANA\t40\t60
      \tRELIGION\tSun\t12\t450\t1\t0\t0\t0\t900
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
    // Each test starts the client against its own scripted server and signs in. The try block
    // closes the session even when an assertion fails.
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      // Frames arrive after sign-in without any signal, so the test waits until the snapshot's MOB
      // entry is both listed and painted as a portrait target before it checks anything else.
      Session.until(() -> panel.mobs.size() == 1 && panel.portraitTargets.containsValue("mob:m1"));
      assertEquals("Aldric", panel.self.at(0));
      assertEquals("Aldric", panel.groupLeader);
      assertEquals(List.of("i1"), panel.items.stream().map(f -> f.at(0)).toList());
      // The navigation buttons must come out in exactly the order of ClientPanel.NAVIGATION, not
      // just contain the same labels.
      assertEquals(ClientPanel.NAVIGATION, panel.navigation.stream().map(JButton::getText).toList());
      // Showing state and icons are Swing state, so they are read on the event thread through
      // Session.edt.
      assertTrue(Session.edt(() -> panel.navigation.stream().allMatch(b -> b.isShowing() && b.getIcon() != null)));
      assertTrue(ButtonArt68.images.keySet().containsAll(ClientPanel.NAVIGATION));
      assertEquals("Religion deaths: 1 / 3", panel.religionSkulls144.getToolTipText());
      // Clicking the wolf's portrait makes it the target, so Attack then quotes its id "m1" in the
      // SAY command.
      click(panel, "mob:m1");
      press(session, "Attack");
      assertEquals("\\attack \"m1\"", session.received("SAY").at(0));
      click(panel, "player:Mirel");
      // With Mirel's portrait selected, the T key sends a trade request naming her.
      key(panel, KeyEvent.VK_T);
      assertEquals("\\trade \"Mirel\"", session.received("SAY").at(0));
      press(session, "Powerups");
      Session.until(() -> panel.buffMonitor.isShowing());
    }
  }

  @Test
  void movesOneAcknowledgedStepAtATime() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      // A compass click goes through the same path as a key, and the scripted answer to "N" moves
      // the room to North Gate.
      Session.edt(() -> { panel.compass.get("N").doClick(); return null; });
      assertEquals("N", session.received("MOVE").at(0));
      // The UP compass button is expected to show once the new room's type is STAIRS_UP.
      Session.until(() -> panel.room.at(1).equals("North Gate") && panel.compass.get("UP").isShowing());
      // Entering a different room empties the mob and player lists, even though no new snapshot
      // came with it.
      assertTrue(panel.mobs.isEmpty() && panel.players.isEmpty());
      // The step helper keeps pressing until a MOVE goes out, so the 125 ms spacing between steps
      // cannot make this flaky.
      assertEquals("W", step(session, KeyEvent.VK_LEFT).at(0));
      // A second press comes before any answer to the first step, because the script has no reply
      // for "W".
      key(panel, KeyEvent.VK_LEFT);
      // The SAY round trip acts as a barrier: once the server has it, a MOVE from the earlier key
      // press would already have arrived ahead of it.
      Session.edt(() -> { panel.send("SAY", "\\mark"); return null; });
      session.received("SAY");
      // Duration.ZERO only inspects what is already queued, so this proves the second press sent
      // nothing while the first step was unanswered.
      assertNull(session.server.await("MOVE", Duration.ZERO), "a second step before the answer");
      // An ERROR frame counts as the answer to the pending step, so the next press is expected to
      // send a MOVE again.
      session.server.push(Wire.of("ERROR", "You cannot go that way."));
      step(session, KeyEvent.VK_LEFT);
    }
  }

  /** Presses the key until a step goes out (steps are at least 125 ms apart). */
  static Wire.Frame step(Session session, int code) throws Exception {
    // Fifty tries of up to 200 ms each give the client up to about ten seconds to let a step out
    // before the test fails.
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
      // ITEM frames outside a BEGIN/END pair change one entry: i1 gets its count changed in place
      // to 4, and i2 is added after it.
      session.server.push(Wire.of("ITEM", "i1", "Small Life Elixir", 4));
      session.server.push(Wire.of("ITEM", "i2", "Rope", 1));
      Session.until(() -> panel.items.size() == 2 && panel.items.getFirst().at(2).equals("4"));
      // A BEGIN/END snapshot replaces whole lists, so items shrink to i3 alone and mobs to m9
      // alone.
      for (var frame : List.of(Wire.of("BEGIN"), Wire.of("ITEM", "i3", "Torch", 1), Wire.of("MOB", "m9", "Bat"), Wire.of("END")))
        session.server.push(frame);
      Session.until(() -> panel.items.size() == 1 && panel.items.getFirst().at(0).equals("i3"));
      assertEquals(List.of("m9"), panel.mobs.stream().map(f -> f.at(0)).toList());
      // A ROOM frame with the current id, 1, must keep the mob list.
      session.server.push(Wire.of("ROOM", "1", "Crownfall Square", "TOWN"));
      // The EVENT is a marker: once it shows in the log, the ROOM frame pushed before it has been
      // handled, so checking the mob count is meaningful.
      session.server.push(Wire.of("EVENT", "same room"));
      Session.until(() -> panel.log.getText().contains("same room"));
      assertEquals(1, panel.mobs.size());
      // A different room id, 2, clears both mobs and players.
      session.server.push(Wire.of("ROOM", "2", "North Gate", "TOWN"));
      Session.until(() -> panel.mobs.isEmpty() && panel.players.isEmpty());
    }
  }

  @Test
  void routesMessagesToTheLogAndTheCombatWindowOfMoreActions() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      session.server.push(Wire.of("EVENT", "You hit the Grey Wolf for 12 damage."));
      session.server.push(Wire.of("EVENT", "[Clan] Dinner at the hall."));
      Session.until(() -> panel.log.getText().contains("Dinner at the hall"));
      // Lines starting with "[Clan]" are coloured 255, 208, 128. The colour is read from the
      // styled document at the tag's own offset.
      assertEquals(new java.awt.Color(255, 208, 128), Session.edt(() -> javax.swing.text.StyleConstants.getForeground(
          panel.log.getStyledDocument().getCharacterElement(panel.log.getText().indexOf("[Clan]")).getAttributes())));
      press(session, "More actions");
      open(session, "Combat window");
      var combat = Session.until(() -> {
        var window = TitanDialog.find(javax.swing.SwingUtilities.getWindowAncestor(panel), "Combat window");
        return window == null ? null : Session.find(window, CombatLog.class, CombatLog::isShowing);
      });
      // The combat window holds only the hit line; the clan line pushed just after it is not
      // copied there.
      assertEquals("You hit the Grey Wolf for 12 damage.\n", combat.text.getText());
      open(session, "Combat actions");
      var flee = Session.until(() -> named(session, "Flee"));
      Session.edt(() -> { flee.doClick(); return null; });
      assertEquals("\\flee", session.received("SAY").at(0));
    }
  }

  @Test
  void paintsPortraitsItemArtAndBackgroundScenery() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      // This PLAYER frame carries a buff text and a concealed flag. Its tooltip is expected to
      // show "Veiled figure" and the buff instead of the name Odo.
      session.server.push(Wire.of("PLAYER", "Odo", "Human", "Male", "", "50", "", "", "Swiftness 2 min", "lot193:concealed"));
      Session.until(() -> panel.portraitTips.containsValue("<html><b>Veiled figure</b><br><b>Buffs</b><br>Swiftness 2 min</html>")
          && panel.portraitTips.containsValue("<html><b>Mirel</b></html>") && panel.portraitTargets.containsValue("player:Aldric"));
      // itemArtwork turns an ITEM frame whose art field names a portrait file into a 75 × 100
      // image.
      var art = Session.edt(() -> panel.itemArtwork(Wire.of("ITEM", "trade-link", "Mask", 1, "OTHER", false, "portrait-Human.png")));
      assertEquals(List.of(75, 100), List.of(art.getWidth(), art.getHeight()));
      // With an empty art field there is nothing to paint, and null is returned.
      assertNull(Session.edt(() -> panel.itemArtwork(Wire.of("ITEM", "trade-link", "Mask", 1, "OTHER", false, ""))));
      var store = AssetStore101.at(panel.home);
      // A TOWN room makes the asset store load the town scenery picture in the background, so the
      // test waits for it.
      Session.until(() -> store.images.containsKey("assets/scenery/titan45/town.jpg"));
    }
  }

  @Test
  void downloadsArtworkAndRetriesAfterReconnecting() throws Exception {
    var image = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // A pixel set from nanoTime makes the PNG bytes, and the hash in the name built from them,
    // differ from run to run.
    image.setRGB(0, 0, (int) System.nanoTime());
    var bytes = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", bytes);
    String shown = "upload-avatar-" + AssetStore101.hash(bytes.toByteArray()) + ".png", lost = "upload-pet-" + "0".repeat(64) + ".png";
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      session.server.push(Wire.of("PLAYER", "Ula", "Elf", "Female", shown));
      // An unknown artwork name on a PLAYER frame makes the client ask the server for it with
      // ART_GET.
      assertEquals(shown, session.received("ART_GET").at(0));
      // The whole PNG is sent base64-encoded in a single ART_DATA frame, after which the skin can
      // hand out the image under its name.
      session.server.push(Wire.of("ART_DATA", shown, 0, 1, java.util.Base64.getEncoder().encodeToString(bytes.toByteArray())));
      Session.until(() -> panel.skin.image(shown) != null);
      session.server.push(Wire.of("PLAYER", "Pip", "Elf", "Male", lost));
      assertEquals(lost, session.received("ART_GET").at(0));
      // ART_MISSING is recorded as a failure for that name. A second PLAYER frame with the same
      // name would not ask again.
      session.server.push(Wire.of("ART_MISSING", lost));
      Session.until(() -> panel.artworkTransfer.failures.containsKey(lost));
      // Closing the connection on the event thread drops the client offline. Signing in again is
      // expected to clear the recorded failures.
      Session.edt(() -> { panel.connection.close(); return null; });
      Session.until(() -> !panel.online);
      session.signIn();
      session.server.push(Wire.of("PLAYER", "Pip", "Elf", "Male", lost));
      assertEquals(lost, session.received("ART_GET").at(0), "requested again after the reconnect reset");
    }
  }

  @Test
  void compactLayoutBelow1250AndMonsterBadges() throws Exception {
    try (var session = new Session(STATE).start().signIn()) {
      var panel = session.panel;
      Session.until(() -> panel.portraitTargets.containsValue("mob:m1"));
      Session.edt(() -> {
        // A width of 1000 is below 1250, so the compact layout applies. The panel is painted into
        // an image so portrait pixels can be read back.
        panel.setSize(1000, 894);
        panel.doLayout();
        var picture = new java.awt.image.BufferedImage(1000, 894, java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = picture.createGraphics();
        panel.paint(g);
        g.dispose();
        var scroll = (javax.swing.JScrollPane) panel.getClientProperty("compactTabs176");
        // In compact layout the chat tabs sit inside the scroll pane stored under the
        // "compactTabs176" client property.
        assertEquals(scroll.getViewport(), panel.chatTabs.getParent());
        // Expected x of the eighth navigation button: 188 + (1000 − 542) / 6 = 188 + 458 / 6 = 188
        // + 76 = 264, using integer division.
        assertEquals(188 + (1000 - 542) / 6, panel.navigation.get(7).getX());
        assertTrue(!panel.chatDestination123.isVisible());
        var wolf = panel.portraitTargets.entrySet().stream().filter(e -> e.getValue().equals("mob:m1")).findFirst().orElseThrow().getKey();
        // The pixel 10 px in from the right edge of the 75-wide portrait and 8 px down should be
        // the grey 0x606060 of the champion badge. The mask drops the alpha byte.
        assertEquals(0x606060, picture.getRGB(wolf.x + 75 - 10, wolf.y + 8) & 0xffffff, "champion badge");
        return null;
      });
      // At width 1354 the normal layout puts the chat tabs back directly on the panel.
      assertEquals(panel, Session.edt(() -> {
        panel.setSize(1354, 894);
        panel.doLayout();
        return panel.chatTabs.getParent();
      }));
    }
  }

  @Test
  void rebindsMovementKeysOverShortcuts() throws Exception {
    // The movement-key preferences are changed before start() so the client reads the new binding
    // for N when it starts.
    var saved = MovementKeys172.prefs();
    try (var session = new Session(STATE)) {
      saved.put("N", "pressed W");
      session.start().signIn();
      key(session.panel, KeyEvent.VK_W);
      assertEquals("N", session.received("MOVE").at(0));
      // aggressive staying false shows that W went to movement rather than to another action.
      assertTrue(!session.panel.aggressive);
    } finally {
      // Removing the node in finally restores the default keys for later tests, even after a
      // failure.
      saved.removeNode();
    }
  }

  @Test
  void everySoundHasAPlayableFile() throws Exception {
    // getAudioInputStream throws on a missing or unsupported file, so each name in
    // ClassicSounds.NAMES must have a readable WAV under assets/sounds.
    for (var name : ClassicSounds.NAMES)
      javax.sound.sampled.AudioSystem.getAudioInputStream(Path.of("assets/sounds", name + ".wav").toFile()).close();
  }

  /** Clicks the portrait area painted for a "player:" or "mob:" target. */
  static void click(ClientPanel panel, String target) throws Exception {
    Session.edt(() -> {
      // orElseThrow fails the test when no portrait for that target has been painted yet. The
      // click lands 5 px inside the area's corner.
      var area = panel.portraitTargets.entrySet().stream().filter(e -> e.getValue().equals(target)).findFirst().orElseThrow().getKey();
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
          area.x + 5, area.y + 5, 1, false));
      return null;
    });
  }

  /**
   * Sends one KEY_PRESSED for the key code to the game view after giving it focus.
   */
  static void key(ClientPanel panel, int code) throws Exception {
    // requestFocus does not take effect at once, so the next line waits until the panel owns focus
    // before the key is sent.
    Session.edt(() -> { panel.requestFocus(); return null; });
    Session.until(() -> panel.isFocusOwner());
    Session.edt(() -> {
      panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
  }

  /** Opens More actions (pages of the settings book) on the category of that entry and clicks it. */
  static void moreAction(Session session, String entry) throws Exception {
    press(session, "More actions");
    var groups = Session.until(() -> {
      // The settings book is found by its title among the windows owned by the game's frame. Its
      // category list is the showing JList.
      var book = TitanDialog.find(javax.swing.SwingUtilities.getWindowAncestor(session.panel), ClientPanel.SETTINGS);
      return book == null ? null : Session.find(book, javax.swing.JList.class, javax.swing.JList::isShowing);
    });
    // Only the selected category's entries are shown as buttons, so the entry's category is
    // selected before its button is looked for.
    Session.edt(() -> { groups.setSelectedValue(ActionHub145.category(entry), false); return null; });
    open(session, entry);
  }

  /** Presses the button of that More actions entry, once it shows. */
  static void open(Session session, String entry) throws Exception {
    var button = Session.until(() -> named(session, entry));
    Session.edt(() -> { button.doClick(); return null; });
  }

  /**
   * Searches every showing window for a showing button whose name or accessible name equals the
   * text. It returns null when none matches, so Session.until keeps waiting.
   */
  static JButton named(Session session, String name) {
    for (var window : java.awt.Window.getWindows()) {
      var found = window.isShowing() ? Session.find(window, JButton.class, b -> b.isShowing()
          && (name.equals(b.getName()) || name.equals(b.getAccessibleContext().getAccessibleName()))) : null;
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Clicks a button at once, without waiting for it to appear; GroupTest.press waits first.
   */
  static void press(Session session, String text) throws Exception {
    Session.edt(() -> { session.button(w -> true, text).doClick(); return null; });
  }
}
