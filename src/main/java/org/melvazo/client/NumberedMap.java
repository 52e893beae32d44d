/*
 * Wraps a live map in a second LiveWorldMap that works in room numbers instead of wire ids. The
 * view is built once, cached in the source map's client properties and flagged room-v1, so every
 * entry point returns early when handed a view. Commands sent from the view go out through the
 * source map's sender, with four map ops renamed to NUMBERED_ variants. Incoming frames pass
 * through accept, which rewrites their id fields through RoomNumbers before handing them to the
 * view. A position whose room is not yet known is parked under pending-estate-position until a
 * MAP_NUMBER_ADD frame registers it.
 */
package org.melvazo.client;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.melvazo.map.RoomNumbers;
import org.melvazo.net.Wire;

/** Presents a live map under room numbers, translating its frames and outgoing commands. */
final class NumberedMap {
    /**
     * The room-v1 flag is set only on views, never on a source map, so this check is what stops a
     * view from being wrapped again.
     */
    static boolean numbered(LiveWorldMap map) { return Boolean.TRUE.equals(map.getClientProperty("room-v1")); }

    /**
     * A view passed in is returned as it is. A new view shares the source map's home and send
     * channel, so it holds no connection of its own.
     */
    static LiveWorldMap view(LiveWorldMap map) {
        if (numbered(map)) return map;
        LiveWorldMap existing = (LiveWorldMap) map.getClientProperty("numbered-view");
        if (existing != null) return existing;
        LiveWorldMap view = new LiveWorldMap(map.home, (op, payload) -> map.send.accept(
                switch (op) { case "ROUTE", "WALK", "MAP_CHECK", "MAP_SHARE" -> "NUMBERED_" + op; default -> op; },
                payload));
        view.putClientProperty("room-v1", true);
        map.putClientProperty("numbered-view", view);
        // Zero or negative values pass through unchanged, a known wire id becomes its room number
        // and an unknown id yields -1.
        view.lastDeath123 = () -> {
            int wire = map.lastDeath123.getAsInt();
            return wire <= 0 ? wire : RoomNumbers.known(wire) ? RoomNumbers.number(wire) : -1;
        };
        return view;
    }

    /**
     * Starts the view's session with a suffixed token, copies marks over once and empties
     * command-map state left from any earlier session.
     */
    static void session(LiveWorldMap map, String token) {
        if (numbered(map)) return;
        LiveWorldMap view = view(map);
        view.session(token + "|room-number-v1");
        // Marks are copied only when the view has no marks file yet, so an existing file is never
        // overwritten. A key is a wire id, optionally followed by a dot suffix: for the key
        // 42.note only 42 is translated and .note is kept. Keys that fail to parse, or whose
        // translation throws IllegalArgumentException, are skipped.
        if (!Files.exists(view.marksFile) && !map.marks.isEmpty()) {
            for (String key : map.marks.stringPropertyNames()) {
                int split = key.indexOf('.'); String wire = split < 0 ? key : key.substring(0, split);
                try {
                    int room = RoomNumbers.number(Integer.parseInt(wire));
                    view.marks.setProperty(room + (split < 0 ? "" : key.substring(split)), map.marks.getProperty(key));
                } catch (IllegalArgumentException ignored) { }
            }
            view.saveMarks();
        }
        CommandMap commands = (CommandMap) view.getClientProperty("commandMap");
        // The refreshing flag is held while the lists are emptied and is reset in finally, so it
        // is cleared even if one of the clears throws.
        commands.refreshing = true;
        try {
            commands.recent.removeAllItems();
            commands.tools.pins.clear(); commands.tools.members.removeAllElements(); commands.tools.offers.clear();
            commands.nav.history.clear(); commands.nav.lastView = null; commands.nav.clear();
        }
        finally { commands.refreshing = false; }
    }

    /**
     * Negative rooms are ignored. Room 0 and known ids move the view at once and clear any parked
     * position. An unknown id is parked so accept can replay it once its MAP_NUMBER_ADD frame
     * arrives.
     */
    static void position(LiveWorldMap map, int fileRoom) {
        if (numbered(map) || fileRoom < 0) return;
        if (fileRoom != 0 && !RoomNumbers.known(fileRoom)) {
            map.putClientProperty("pending-estate-position", fileRoom); return;
        }
        map.putClientProperty("pending-estate-position", null);
        view(map).position(RoomNumbers.number(fileRoom));
    }

    static void connection(LiveWorldMap map, boolean connected) {
        // Only forwards to a view that already exists; unlike the other entry points it never
        // creates one.
        if (map.getClientProperty("numbered-view") instanceof LiveWorldMap value) value.setConnected(connected);
    }
    /**
     * Only positive wire ids are translated and forwarded; zero or negative objectives are
     * dropped.
     */
    static void objective(LiveWorldMap map, int wire) { if (!numbered(map) && wire > 0) view(map).objective108(RoomNumbers.number(wire)); }
    /**
     * Positive ids are translated, while zero and negative values reach findSupplies unchanged.
     */
    static void supplies(LiveWorldMap map, int wire) { if (!numbered(map)) view(map).findSupplies(wire > 0 ? RoomNumbers.number(wire) : wire); }

    /**
     * Parses a decimal wire id and returns its room number as text; input that is not a number
     * throws NumberFormatException.
     */
    static String id(String file) { return Integer.toString(RoomNumbers.number(Integer.parseInt(file))); }
    /**
     * Translates a comma-separated id list and returns blank input unchanged. A labeled item keeps
     * everything up to and including its first colon, so a:12 becomes a: followed by the room for
     * 12. An item with no colon gives split -1, so the whole item is treated as the id.
     */
    static String links(String value, boolean labeled) {
        if (value.isBlank()) return value;
        StringJoiner joiner = new StringJoiner(",");
        for (String item : value.split(",")) {
            if (!labeled) { joiner.add(id(item)); continue; }
            int split = item.indexOf(':'); joiner.add(item.substring(0, split + 1) + id(item.substring(split + 1)));
        }
        return joiner.toString();
    }

    static void accept(LiveWorldMap map, Wire.Frame frame) {
        // Nothing is translated until session or view has created a view for this map.
        if (numbered(map) || map.getClientProperty("numbered-view") == null) return;
        String op = frame.op();
        // Registers the file-to-wire mapping, then replays a parked position if it equals the file
        // id just added.
        if (op.equals("MAP_NUMBER_ADD")) {
            int file = Integer.parseInt(frame.at(0)); int wire = Integer.parseInt(frame.at(1));
            RoomNumbers.addEstate(file, wire);
            if (Objects.equals(map.getClientProperty("pending-estate-position"), file)) {
                map.putClientProperty("pending-estate-position", null); position(map, file);
            }
            return;
        }
        // Frames outside the MAP_ and REGION_CREATURE families and the ROUTE, ERROR and EVENT ops
        // never reach the view.
        if (!(op.startsWith("MAP_") || op.startsWith("REGION_CREATURE") || Set.of("ROUTE", "ERROR", "EVENT").contains(op))) return;
        // Fields are copied, so the rewrite leaves the original frame untouched. Ops with no case
        // below, such as ERROR or EVENT, are forwarded with their fields unchanged.
        List<String> fields = new ArrayList<>(frame.fields());
        switch (op) {
            case "MAP_CELL" -> {
                // Field 0 is the cell id, field 6 holds plain ids and field 7 holds labeled ones.
                fields.set(0, id(fields.get(0))); fields.set(6, links(fields.get(6), false));
                fields.set(7, links(fields.get(7), true));
            }
            case "MAP_OFFER", "MAP_MEETING", "MAP_BLOCK", "MAP_CLEAR" -> fields.set(0, id(fields.get(0)));
            case "ROUTE" -> { fields.set(0, id(fields.get(0))); fields.set(1, id(fields.get(1))); fields.set(2, links(fields.get(2), false)); }
            case "MAP_DOCK" -> { fields.set(0, id(fields.get(0))); fields.set(1, id(fields.get(1))); }
            case "MAP_LEVELS" -> fields.set(1, links(fields.get(1), false));
            case "MAP_PIN" -> fields.set(1, id(fields.get(1)));
            default -> { }
        }
        view(map).accept(new Wire.Frame(op, fields));
    }
}
