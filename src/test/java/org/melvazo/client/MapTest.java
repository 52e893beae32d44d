/*
 * The world map from the program's start: M opens it over the stand-in's world (stubs/scenario.txt),
 * its command-map screen sends route, walk, stop, creature, shop and party requests and shows the
 * answers; marks, atlases, the legend, stops and history, side data and overlays, shared-room
 * links and the room-number view, the offline atlas and the prison yard; and the session rules the
 * maps rest on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class MapTest {
  /**
   * Appended to the scenario file so that these three requests get scripted replies.
   */
  static final String ANSWERS = """
      when\tMAP_LISTINGS\tsword
      \tMAP_OFFER\t1996\tSword\t100\tgold\t\tBob's stall
      \tMAP_OFFER_END
      when\tMAP_TEAM
      \tMAP_MEMBER\tBob
      \tMAP_TEAM_END
      when\tMAP_MEET\tBob
      \tMAP_MEETING\t1997\t1\t2\tBob
      """;

  @Test
  void mOpensTheWorldMapThatRoutesWalksAndStops() throws Exception {
    try (var session = start()) {
      var map = open(session);
      // Sign-in leaves the player in room 1998, which the room-number view shows as 5.
      assertEquals(1998, map.current);
      assertEquals(5, NumberedMap.view(map).current);
      assertTrue(session.button(w -> true, "×") != null && session.button(w -> true, "Lock") != null);
      click(map, 1996);
      assertTrue(Session.edt(() -> ((CommandMap) map.getClientProperty("commandMap")).title.getText()).contains("Titanium Pro Shop"));
      press(session, "Show route");
      // Show route sends MAP_CHECK before ROUTE, both for the selected room.
      assertEquals("1996", session.received("MAP_CHECK").at(0));
      assertEquals("1996", session.received("ROUTE").at(0));
      Session.until(() -> map.status.getText().equals("Route: 1 steps to 1996"));
      press(session, "Walk");
      assertEquals("1996", session.received("WALK").at(0));
      Session.until(() -> map.status.getText().equals("Automatic walking started."));
      press(session, "Stop");
      // Stop carries no fields.
      assertEquals(List.of(), session.received("STOP").fields());
    }
  }

  @Test
  void creaturesListTheSelectedArea() throws Exception {
    try (var session = start()) {
      var map = open(session);
      press(session, "Creatures");
      assertEquals("Crownfall", session.received("REGION_CREATURES").at(0));
      Session.until(() -> map.status.getText().equals("Loaded creatures for Crownfall") && anyText("Sewer rat — level 2"));
    }
  }

  @Test
  void marksAreSavedPerAccount() throws Exception {
    try (var session = start()) {
      var map = open(session);
      click(map, 1996);
      SwingUtilities.invokeLater(() -> session.button(w -> true, "Mark").doClick());
      var field = Session.until(() -> dialogField());
      Session.edt(() -> { field.setText("Bob's shop"); session.button(w -> true, "OK").doClick(); return null; });
      // The marks file is named by a name-based UUID of the signed-in account, so each account
      // keeps its own marks.
      var file = session.state.resolve("runtime/map-marks-"
          + UUID.nameUUIDFromBytes("hero@example.com".getBytes(StandardCharsets.UTF_8)) + ".properties");
      // Cast to Callable because the check throws IOException.
      Session.until((java.util.concurrent.Callable<Boolean>) () -> Files.exists(file) && Files.readString(file).contains("1996=Bob's shop"));
    }
  }

  @Test
  void atlasWindowsFollowTheMapAndTheLegendListsEveryIcon() throws Exception {
    try (var session = start()) {
      var map = open(session);
      press(session, "Map Options");
      press(session, "Open atlas");
      // Open atlas adds one window that tracks the live map.
      Session.until(() -> map.atlases.size() == 1 && map.atlases.getFirst().isShowing());
      var atlas = map.atlases.getFirst();
      assertEquals(map.nodes.keySet(), atlas.nodes.keySet());
      // A route pushed by the server has to reach the atlas as well as the map.
      session.server.push(Wire.of("ROUTE", "1998", "1990", "1990"));
      Session.until(() -> atlas.route.contains(1990));
      press(session, "Legend");
      Session.until(() -> anyText("Pro Titanium shop") && anyText("Player-owned shop / exchange"));
      // Switching accounts has to move the atlas to the new account's marks file too.
      Session.edt(() -> { map.session("staff@example.com"); return null; });
      assertEquals(map.marksFile, atlas.marksFile, "the atlas saves labels to the new account's file");
    }
  }

  @Test
  void findStopsAndHistoryWalkTwoLegs() throws Exception {
    try (var session = start()) {
      var map = open(session);
      press(session, "Map Tools");
      var found = Session.until(() -> Session.find(session.button(w -> true, "Show on map").getParent(), JList.class, l -> true));
      // The find list shows five entries, the first starting with The Oathstone.
      Session.until(() -> found.getModel().getSize() == 5 && found.getModel().getElementAt(0).toString().startsWith("The Oathstone"));
      click(map, 1996);
      tab(session, "Route");
      // Room 1996 becomes the intermediate stop before 1990 is picked as the destination.
      press(session, "Use selected room as intermediate stop");
      click(map, 1990);
      tab(session, "History");
      press(session, "Previous view");
      // Previous view goes back to 1996, so 1990 is clicked again before walking.
      assertEquals(1996, map.selected);
      click(map, 1990);
      tab(session, "Route");
      press(session, "Walk to stop");
      // The first leg walks only to the stop.
      assertEquals("1996", session.received("WALK").at(0));
      // Reaching the stop enables the button that walks the second leg, to 1990.
      session.server.push(Wire.of("ROOM", "1996", "Titanium Pro Shop", "SHOP", "Crownfall", "0", "0"));
      var legs = Session.until(() -> session.button(w -> true, "Continue to destination"));
      Session.until(legs::isEnabled);
      Session.edt(() -> { legs.doClick(); return null; });
      assertEquals("1990", session.received("WALK").at(0));
    }
  }

  @Test
  void sideDataFillsTheDetailsAndBlocksAreDrawn() throws Exception {
    try (var session = start()) {
      var map = open(session);
      click(map, 1996);
      Session.until(() -> anyText("Safe area"));
      session.server.push(Wire.of("MAP_BLOCK", "1996", "The shop is closed"));
      // The status names the block's reason and the approach room that can still be reached.
      Session.until(() -> map.status.getText().equals("The shop is closed · reachable approach 1996"));
      var edge = Session.edt(() -> {
        // Paints the canvas into an off-screen image so a pixel beside the node can be read.
        var image = new BufferedImage(map.canvas.getWidth(), map.canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        map.canvas.paint(graphics);
        graphics.dispose();
        var point = map.canvas.point(map.nodes.get(1996));
        // Samples 12 px left of the node centre, where the blocked room's edge colour should be.
        return new Color(image.getRGB(point.x - 12, point.y));
      });
      assertEquals(new Color(241, 147, 88), edge);
      session.server.push(Wire.of("MAP_CLEAR", "1996"));
      session.server.push(Wire.of("MAP_NOTE", "Roads are open"));
      // Waiting for the note pushed after the clear ensures the clear has been handled before the
      // check below.
      Session.until(() -> map.status.getText().equals("Roads are open"));
      // -1 means no room is blocked.
      assertEquals(-1, ((CommandMap) map.getClientProperty("commandMap")).tools.blocked);
    }
  }

  @Test
  void playerShopSearchListsOffersWithSteps() throws Exception {
    try (var session = start()) {
      var map = open(session);
      press(session, "Map Tools");
      tab(session, "Player shops");
      var search = Session.until(() -> session.button(w -> true, "Search"));
      Session.edt(() -> {
        Session.find(search.getParent(), JTextField.class, f -> true).setText("sword");
        search.doClick();
        return null;
      });
      assertEquals("sword", session.received("MAP_LISTINGS").at(0));
      var tools = ((CommandMap) map.getClientProperty("commandMap")).tools;
      Session.until(() -> tools.shopState.getText().equals("1 matching listings"));
      // An offer line combines the listing fields with the room's area and the step count.
      assertEquals("Sword · 100 gold · Bob's stall · Crownfall · 1 steps · Update time unavailable",
          tools.offers.get(0).toString());
    }
  }

  @Test
  void partyMeetingsAndSharedRoomLinksOpenTheRoomNumberView() throws Exception {
    try (var session = start()) {
      var map = open(session);
      press(session, "Map Tools");
      tab(session, "Party");
      // Opening the Party tab asks for the team with an empty MAP_TEAM.
      assertEquals(List.of(), session.received("MAP_TEAM").fields());
      var tools = ((CommandMap) map.getClientProperty("commandMap")).tools;
      Session.until(() -> tools.members.getSize() == 1);
      press(session, "Meet halfway");
      assertEquals("Bob", session.received("MAP_MEET").at(0));
      Session.until(() -> map.status.getText().equals("Crownfall Bank · 1 steps for you, 2 for Bob"));
      session.server.push(Wire.of("MAP_PIN", "Bob", "1990", "the board"));
      var party = session.panel.channelChat.panes.get("Party");
      // A shared pin shows up in the Party chat as a line ending in a Show on map link.
      Session.until(() -> party.getText().contains("Bob shared the board · Show on map"));
      assertEquals("Bob shared the board", tools.pins.get(0).toString());
      Session.edt(() -> {
        // modelToView2D needs a laid-out pane, so a hidden pane is given a size first.
        if (!party.isShowing()) party.setSize(600, 200);
        // Three characters before the end of the text fall inside the Show on map link.
        var at = party.modelToView2D(party.getDocument().getLength() - 3).getBounds();
        party.dispatchEvent(new MouseEvent(party, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_DOWN_MASK, at.x, at.y + 2, 1, false, MouseEvent.BUTTON1));
        return null;
      });
      var numbered = NumberedMap.view(map);
      // Following the link opens the room-number view with entry 2 selected.
      Session.until(() -> numbered.isShowing() && numbered.selected == 2);
      Session.edt(() -> { numbered.walk.doClick(); return null; });
      assertEquals("2", session.received("NUMBERED_WALK").at(0));
    }
  }

  @Test
  void estateRoomsWaitForTheirNumberAndTheMapsFollowTheConnection() throws Exception {
    try (var session = start()) {
      var map = loaded(session);
      var numbered = NumberedMap.view(map);
      session.server.push(Wire.of("ROOM", "50000001", "Estate hall", "TOWN", "Estate", "0", "0"));
      Session.until(() -> map.current == 50000001);
      // A room with no number yet leaves the view on the last numbered room, 5, until
      // MAP_NUMBER_ADD gives it 6.
      assertEquals(5, numbered.current);
      session.server.push(Wire.of("MAP_NUMBER_ADD", "50000001", "6"));
      Session.until(() -> numbered.current == 6);
      // Closing the server connection has to turn both maps to disconnected and disable walking.
      session.server.close();
      Session.until(() -> !map.connected && !numbered.connected && !map.walk.isEnabled());
      assertEquals("Disconnected", Session.edt(map.steps::getText));
    }
  }

  @Test
  void aRelativeMapWithAOneWayExitBackToAnEarlierPartLoads() throws Exception {
    try (var session = start()) {
      var map = loaded(session);
      // Room 1996 sits at a separate position and leads back to 1990 by the one-way exit W, while
      // 1990 lists 1996 in its exits.
      for (var frame : List.of(Wire.of("MAP_BEGIN"), Wire.of("MAP_CELL", 1990, "Glade", "ROOM", 0, 0, "Wood", 1996, ""),
          Wire.of("MAP_CELL", 1996, "Ford", "ROOM", 5, 5, "River", 1990, "W:1990"), Wire.of("MAP_END")))
        session.server.push(frame);
      Session.until(() -> map.loaded && map.nodes.size() == 2);
      // Positions are kept in the order the cells arrived.
      assertEquals(List.of(1990, 1996), Session.edt(() -> List.copyOf(map.scene.positions.keySet())));
    }
  }

  @Test
  void theJailShowsThePrisonYardInsteadOfTheWorld() throws Exception {
    try (var session = start()) {
      var map = loaded(session);
      session.server.push(Wire.of("ROOM", "1900061", "Iron Reckoning", "TOWN", "Iron Reckoning", "0", "0"));
      Session.until(() -> map.current == 1900061);
      // Queued from the EDT because the prison view opens in a modal pane that would otherwise
      // block this call.
      Session.edt(() -> { SwingUtilities.invokeLater(session.panel::showWorldMap); return null; });
      var pane = Session.until(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).filter(Component::isShowing)
          .map(w -> Session.find(w, JOptionPane.class, p -> p.getMessage() instanceof PrisonMap130)).filter(p -> p != null).findFirst().orElse(null));
      assertTrue(!map.isShowing());
      Session.edt(() -> { SwingUtilities.getWindowAncestor(pane).dispose(); return null; });
    }
  }

  @Test
  void theOfflineAtlasReadsTheWorldFile() throws Exception {
    // Built from the world file under the working directory, with no server connection.
    var atlas = (LiveWorldMap) Session.edt(() -> HistoricalAtlas.create(Path.of("").toAbsolutePath()));
    assertEquals(5, atlas.nodes.size());
    assertEquals(1998, atlas.current);
    // Exits of room 1998 keep their order from the file.
    assertEquals(List.of(1990, 1996, 1997, 1964), atlas.nodes.get(1998).exits());
    assertTrue(atlas.loaded && !atlas.connected);
  }

  private static Session start() throws Exception {
    return new Session(Files.readString(Path.of("stubs/scenario.txt")) + ANSWERS).start().signIn();
  }

  private static LiveWorldMap loaded(Session session) throws Exception {
    // Returns the world map once it has loaded and placed the player in room 1998.
    return Session.until(() -> session.panel.worldMap != null && session.panel.worldMap.loaded
        && session.panel.worldMap.current == 1998 ? session.panel.worldMap : null);
  }

  /** Clicks the game view's log, as a player does, and presses M. */
  private static LiveWorldMap open(Session session) throws Exception {
    var map = loaded(session);
    var frame = SwingUtilities.getWindowAncestor(session.panel);
    var centre = Session.edt(() -> {
      var corner = frame.getLocationOnScreen();
      return new java.awt.Point(corner.x + frame.getWidth() / 2, corner.y + frame.getHeight() / 2);
    });
    // A real mouse click and real key presses through Robot put focus on the log the way a player
    // does, so M reaches the key handling in use.
    var robot = new java.awt.Robot();
    robot.mouseMove(centre.x, centre.y);
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    Session.until(session.panel.log::isFocusOwner);
    robot.keyPress(KeyEvent.VK_M);
    robot.keyRelease(KeyEvent.VK_M);
    Session.until(map::isShowing);
    return map;
  }

  /** Clicks the tile of a location on the map canvas. */
  private static void click(LiveWorldMap map, int id) throws Exception {
    Session.edt(() -> {
      var point = map.canvas.point(map.nodes.get(id));
      // Sends press, release and click in that order, as a real click produces, so every listener
      // on the canvas sees it.
      for (int type : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
        map.canvas.dispatchEvent(new MouseEvent(map.canvas, type, 0, 0, point.x, point.y, 1, false, MouseEvent.BUTTON1));
      return null;
    });
    // Waits until the map has selected the room.
    Session.until(() -> map.selected == id);
  }

  /** Selects a tab of the Map Tools window. */
  private static void tab(Session session, String title) throws Exception {
    var tabs = Session.until(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
        .filter(w -> w.isShowing() && w instanceof java.awt.Dialog d && "Map Tools".equals(d.getTitle()))
        .map(w -> Session.find(w, JTabbedPane.class, t -> true)).findFirst().orElse(null));
    // Selects the tab by its title.
    Session.edt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(title)); return null; });
  }

  private static void press(Session session, String text) throws Exception {
    var button = Session.until(() -> session.button(w -> true, text));
    Session.edt(() -> { button.doClick(); return null; });
  }

  private static boolean anyText(String text) {
    // Labels must match exactly, while text areas need only contain the text.
    return java.util.Arrays.stream(java.awt.Window.getWindows()).filter(Component::isShowing)
        .anyMatch(w -> Session.find(w, JLabel.class, l -> text.equals(l.getText())) != null
            || Session.find(w, javax.swing.JTextArea.class, a -> a.getText().contains(text)) != null);
  }

  private static JTextField dialogField() {
    // Returns the text field of the first showing option pane that asks for input, or null so that
    // until keeps waiting.
    return java.util.Arrays.stream(java.awt.Window.getWindows()).filter(Component::isShowing)
        .map(w -> Session.find(w, JOptionPane.class, p -> p.getWantsInput()))
        .filter(p -> p != null).map(p -> Session.find(p, JTextField.class, f -> true)).findFirst().orElse(null);
  }
}
