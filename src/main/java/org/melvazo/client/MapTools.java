/*
 * Holds the map's shop-search results, party pins and meeting points, dock lists and per-floor
 * level ratings, and builds the two dialogs that show them. The dialogs only send requests through
 * map.send. Replies come back as frames to the static accept method, which fills the shared list
 * and combo models, so an open dialog updates in place. search clears the old results and records
 * walking distances before it asks for listings, so that each MAP_OFFER reply can be labelled with
 * a step count. accept finds this instance through the map's "commandMap" client property and
 * returns false when that property is missing or the op is not handled here.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.melvazo.net.Wire;

/** Map tools: player shop search, party pins and meeting points, dock and level data. */
final class MapTools {
  final LiveWorldMap map;
  /**
   * A room id paired with display text; toString returns only the text, so JLists show the text
   * and keep the room for open.
   */
  record Pin(int room, String text) {
    @Override public String toString() { return text; }
  }
  /**
   * Floor number to rating string, filled by MAP_LEVELS and emptied on MAP_BEGIN.
   */
  final Map<Integer, String> levelRatings = new HashMap<>();
  final DefaultListModel<Pin> offers = new DefaultListModel<>();
  final DefaultListModel<Pin> pins = new DefaultListModel<>();
  final DefaultComboBoxModel<String> members = new DefaultComboBoxModel<>();
  final JLabel shopState = new JLabel("Enter an item name.");
  /**
   * Steps from the room that was current when search ran; a room missing here is shown as having
   * no walking route.
   */
  final Map<Integer, Integer> distance = new HashMap<>();
  /**
   * Keyed by the first MAP_DOCK field; each list keeps its pins in arrival order until MAP_BEGIN
   * clears the map.
   */
  final Map<Integer, List<Pin>> docks = new HashMap<>();
  /**
   * Room from the last MAP_BLOCK, or -1 when there is none; MAP_CLEAR resets it.
   */
  int blocked = -1;

  MapTools(LiveWorldMap map) { this.map = map; }

  /**
   * Both collections are cleared before the request, so new listings never mix with old rows or
   * old distances; step counts are fixed at request time even if the player moves later.
   */
  void search(String query) {
    offers.clear();
    distance.clear();
    distance.putAll(MapNavigation.from(map).distances(map.current));
    map.send.accept("MAP_LISTINGS", query);
  }

  void lookup() {
    JOptionPane.showMessageDialog(map, shopPane(),
        "Player shops", JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Pressing Enter in the query field clicks Search. Adding shopState to footer takes it out of
   * result, and footer then fills SOUTH, so the label ends up beside the open button.
   */
  JPanel shopPane() {
    JTextField query = new JTextField(22);
    JButton find = new JButton("Search");
    find.addActionListener(event -> search(query.getText()));
    query.addActionListener(event -> find.doClick());
    JPanel top = new JPanel(new BorderLayout()); top.add(query); top.add(find, BorderLayout.EAST);
    JList<Pin> list = new JList<>(offers);
    JPanel result = new JPanel(new BorderLayout(5, 5));
    result.add(top, BorderLayout.NORTH); result.add(new JScrollPane(list));
    result.add(shopState, BorderLayout.SOUTH); result.setPreferredSize(new Dimension(580, 320));
    JButton open = new JButton("Show shop on map");
    open.addActionListener(event -> open(list.getSelectedValue()));
    JPanel footer = new JPanel(new BorderLayout()); footer.add(shopState);
    footer.add(open, BorderLayout.EAST); result.add(footer, BorderLayout.SOUTH);
    return result;
  }

  /**
   * Does nothing for a null selection or a room that is not in map.nodes, and clears follow before
   * selecting the room.
   */
  void open(Pin pin) {
    if (pin != null && map.nodes.containsKey(pin.room)) {
      map.follow.setSelected(false); map.choose(map.nodes.get(pin.room));
    }
  }

  void party() {
    JOptionPane.showMessageDialog(map, partyPane(),
        "Party locations", JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * The members model is shared, so every time this panel becomes visible it is emptied and
   * refilled by the MAP_MEMBER replies to MAP_TEAM. Share sends map.selected as a decimal string.
   */
  JPanel partyPane() {
    JComboBox<String> target = new JComboBox<>(members);
    JButton meet = new JButton("Meet halfway");
    meet.addActionListener(event -> { if (target.getSelectedItem() != null)
      map.send.accept("MAP_MEET", target.getSelectedItem().toString()); });
    JButton share = new JButton("Share selected room");
    share.addActionListener(event -> map.send.accept("MAP_SHARE", String.valueOf(map.selected)));
    JPanel controls = new JPanel(); controls.add(target); controls.add(meet); controls.add(share);
    JList<Pin> list = new JList<>(pins);
    JPanel result = new JPanel(new BorderLayout()); result.add(controls, BorderLayout.NORTH);
    result.add(new JScrollPane(list)); result.setPreferredSize(new Dimension(560, 270));
    JButton open = new JButton("Show on map"); open.addActionListener(event -> open(list.getSelectedValue()));
    result.add(open, BorderLayout.SOUTH);
    result.addHierarchyListener(event -> {
      // SHOWING_CHANGED fires on both show and hide; isShowing limits the refresh to showing.
      if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && result.isShowing()) {
        members.removeAllElements(); map.send.accept("MAP_TEAM", null);
      }
    });
    return result;
  }

  static boolean accept(LiveWorldMap map, Wire.Frame frame) {
    // The numbered map always sees the frame first, whether or not it is handled below.
    NumberedMap.accept(map, frame);
    if (!(map.getClientProperty("commandMap") instanceof CommandMap commands)) return false;
    MapTools tools = commands.tools;
    return switch (frame.op()) {
      // MAP_BEGIN resets dock and level data but yields false, so the frame still counts as
      // unhandled.
      case "MAP_BEGIN" -> { tools.docks.clear(); tools.levelRatings.clear(); yield false; } case "MAP_LEVELS" -> {
        // Field 1 is a comma-separated list of floors that all get the rating in field 0; for
        // example "3" with "2,5" rates floors 2 and 5 as "3". A floor that is not a number throws
        // NumberFormatException.
        for (String floor : frame.at(1).split(","))
          tools.levelRatings.put(Integer.parseInt(floor), frame.at(0));
        if (map.getClientProperty("atlas-skin") instanceof AtlasSkin atlas) atlas.refreshLevel(); yield true; }
      case "MAP_DOCK" -> { tools.docks.computeIfAbsent(Integer.parseInt(frame.at(0)), ignored -> new ArrayList<>())
        .add(new Pin(Integer.parseInt(frame.at(1)), frame.at(2))); yield true; }
      case "MAP_MEMBER" -> { if (tools.members.getIndexOf(frame.at(0)) < 0)
        tools.members.addElement(frame.at(0)); yield true; }
      case "MAP_TEAM_END" -> true;
      case "MAP_PIN", "MAP_MEETING" -> {
        // A meeting carries its room in field 0 and a pin in field 1. For a meeting at known room
        // 40 with fields 1–3 as 6, 9 and a member name, the line reads "<room name> · 6 steps for
        // you, 9 for <member>".
        boolean meeting = frame.op().equals("MAP_MEETING"); int room = Integer.parseInt(frame.at(meeting ? 0 : 1));
        LiveWorldMap.Node node = map.nodes.get(room);
        String line = meeting
            ? ((node == null ? "Room " + room : node.name()) + " · " + frame.at(1)
                + " steps for you, " + frame.at(2) + " for " + frame.at(3))
            : frame.at(0) + " shared " + frame.at(2);
        // Newest first: when a 26th entry arrives, the entry pushed to index 25 (the oldest) is
        // dropped.
        tools.pins.add(0, new Pin(room, line)); if (tools.pins.size() > 25) tools.pins.remove(25);
        map.status.setText(line); yield true; }
      case "MAP_NOTE" -> { map.status.setText(frame.at(0)); yield true; }
      case "MAP_BLOCK" -> { tools.blocked = Integer.parseInt(frame.at(0)); map.status.setText(frame.at(1)
          + " · reachable approach " + tools.blocked); map.canvas.repaint(); yield true; }
      case "MAP_CLEAR" -> { tools.blocked = -1; map.canvas.repaint(); yield true; } case "MAP_OFFER" -> {
        // An offer for a room missing from map.nodes is dropped and left out of the MAP_OFFER_END
        // count.
        int room = Integer.parseInt(frame.at(0)); LiveWorldMap.Node node = map.nodes.get(room);
        if (node != null) {
          Integer steps = tools.distance.get(room);
          // Field 4 holds epoch milliseconds, shown in the local time zone as abbreviated month,
          // day and 24-hour time; an empty field gives the fallback text.
          String updated = frame.at(4).isEmpty() ? "Update time unavailable" : Instant.ofEpochMilli(
              Long.parseLong(frame.at(4))).atZone(ZoneId.systemDefault()).format(
              DateTimeFormatter.ofPattern("MMM d, HH:mm"));
          tools.offers.addElement(new Pin(room, frame.at(1) + " · " + frame.at(2) + " " + frame.at(3)
            + " · " + frame.at(5) + " · " + node.region() + " · "
            + (steps == null ? "No walking route" : steps + " steps") + " · " + updated));
        } yield true; }
      // The count covers only the offers that were added, not every offer frame received.
      case "MAP_OFFER_END" -> { tools.shopState.setText(tools.offers.size() + " matching listings"); yield true; }
      default -> false;
    };
  }
}
