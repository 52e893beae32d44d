/*
 * Maintains a bag layout: a list of slot keys, each of which is a plain item ID, an empty string
 * for a free slot, or a split key. A split key carries a random identity, a quantity cap and the
 * Base64url-encoded item ID. reconcile combines that layout with the server's bag totals to
 * produce one display frame per slot, freeing or filling slots as totals change. split edits the
 * layout so that the next reconcile shows the divided stack.
 */
package org.melvazo.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.melvazo.net.Wire;

/** Bag layout keys; split stacks carry their own slot identity, quantity cap and encoded item ID. */
final class BagStacks146 {
    /**
     * A split key has four colon-separated parts: the prefix name, a UUID, the cap and the encoded
     * ID. split(":", 4) relies on the UUID and the cap containing no colons.
     */
    static final String PREFIX = "split146:";

    /**
     * Returns the item ID behind any layout key. A malformed split key yields an empty string,
     * which matches no bag entry.
     */
    static String id(String layoutKey) {
        try {
            return layoutKey.startsWith(PREFIX)
                    ? new String(Base64.getUrlDecoder().decode(layoutKey.split(":", 4)[3]), StandardCharsets.UTF_8)
                    : layoutKey;
        } catch (RuntimeException malformed) { return ""; }
    }

    /**
     * A plain ID has cap 0, and a negative cap is clamped to 0.
     */
    static int cap(String layoutKey) {
        try { return layoutKey.startsWith(PREFIX) ? Math.max(0, Integer.parseInt(layoutKey.split(":", 4)[2])) : 0; }
        catch (RuntimeException malformed) { return 0; }
    }

    /**
     * The random UUID keeps two splits of the same item and size distinct in the layout.
     */
    static String key(String id, int quantity) {
        return PREFIX + UUID.randomUUID() + ":" + quantity + ":"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    static int index(List<String> layout, String id) {
        for (int i = 0; i < layout.size(); i++) if (id(layout.get(i)).equals(id)) return i;
        return -1;
    }

    /**
     * Split slots claim quantity first, in layout order, each up to its cap. The first plain slot
     * for an ID then takes whatever is left. Any quantity still unassigned goes into the first
     * free slot or is appended. For example, a bag total of 10 with layout [split cap 4, plain]
     * gives 4 and 6. The layout is changed in place.
     */
    static List<Wire.Frame> reconcile(List<String> layout, Map<String, Wire.Frame> bag) {
        Map<String, Integer> remaining = new LinkedHashMap<>();
        bag.forEach((id, frame) -> remaining.put(id, Integer.parseInt(frame.at(2))));
        boolean changed = false; int[] quantities = new int[layout.size()]; Set<String> ordinary = new HashSet<>();
        for (int i = 0; i < layout.size(); i++) {
            String key = layout.get(i), id = id(key);
            // A slot whose item has left the bag becomes free; changed counts this only if the
            // slot was not already empty.
            if (!bag.containsKey(id)) { changed |= !key.isEmpty(); layout.set(i, ""); }
            else if (key.startsWith(PREFIX)) {
                // remaining.get cannot be null here because the bag contains id.
                quantities[i] = Math.min(cap(key), remaining.get(id)); remaining.put(id, remaining.get(id) - quantities[i]);
                if (quantities[i] == 0) { layout.set(i, ""); changed = true; }
            }
        }
        for (int i = 0; i < layout.size(); i++) {
            String id = layout.get(i);
            if (id.isEmpty() || id.startsWith(PREFIX)) continue;
            // A second plain slot for the same ID is freed so the total is not shown twice.
            if (!ordinary.add(id)) { layout.set(i, ""); continue; }
            int grouped = remaining.getOrDefault(id, 0); remaining.put(id, 0); quantities[i] = grouped;
            if (grouped == 0) { layout.set(i, ""); changed = true; }
        }
        List<Integer> merged = new ArrayList<>(); for (int value : quantities) merged.add(value);
        for (var entry : remaining.entrySet()) {
            if (entry.getValue() <= 0) continue;
            int empty = layout.indexOf("");
            if (empty < 0) { layout.add(entry.getKey()); merged.add(entry.getValue()); }
            else { layout.set(empty, entry.getKey()); merged.set(empty, entry.getValue()); }
        }
        // Trailing free slots are trimmed only when this pass freed something; merged is trimmed
        // alongside so it stays aligned with the layout.
        if (changed) while (!layout.isEmpty() && layout.get(layout.size() - 1).isEmpty()) {
            layout.remove(layout.size() - 1); merged.remove(merged.size() - 1);
        }
        // One shared placeholder frame fills every free or zero-quantity slot.
        Wire.Frame empty = new Wire.Frame("ITEM", List.of("", "", "0", "EMPTY", "false", ""));
        List<Wire.Frame> frames = new ArrayList<>();
        for (int i = 0; i < layout.size(); i++) {
            Wire.Frame source = bag.get(id(layout.get(i)));
            if (source == null || merged.get(i) == 0) { frames.add(empty); continue; }
            List<String> fields = new ArrayList<>(source.fields()); fields.set(2, "" + merged.get(i));
            frames.add(new Wire.Frame(source.op(), fields));
        }
        return frames;
    }

    /**
     * display must be reconcile's output for this layout so that index points at the same slot.
     * For a split key, the original slot shrinks to amount minus requested. For a plain slot, the
     * key stays and the next reconcile gives it the remainder. When no free slot exists, the
     * layout is capped at 2500 entries.
     */
    static void split(List<String> layout, List<Wire.Frame> display, int index, int requested) {
        if (index < 0 || index >= display.size()) throw new IllegalArgumentException("Select a bag stack.");
        Wire.Frame frame = display.get(index); int amount = Integer.parseInt(frame.at(2));
        if (requested < 1 || requested >= amount) throw new IllegalArgumentException("Choose a quantity smaller than the stack.");
        int empty = layout.indexOf("");
        if (empty < 0 && layout.size() >= 2500) throw new IllegalArgumentException("No free bag layout slot.");
        if (layout.get(index).startsWith(PREFIX)) layout.set(index, key(frame.at(0), amount - requested));
        String fresh = key(frame.at(0), requested);
        if (empty < 0) layout.add(fresh); else layout.set(empty, fresh);
    }

}
