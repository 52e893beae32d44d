/*
 * Rearranges a bag in place, where slot i pairs with labels.get(i), whose field 3 is the item type
 * and field 1 the name. Potion slots keep their indices, other items pack into the lowest free
 * slots, optionally sorted by type then case-insensitive name, and trailing empty slots are
 * trimmed.
 */
package org.melvazo.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvazo.net.Wire;

/** Bag ordering. Potions keep their slots; other items are packed into the remaining slots. */
final class BagArrange160 {
    static void arrange(List<String> slots, List<Wire.Frame> labels, boolean sort) {
        Map<String, Wire.Frame> byToken = new HashMap<>();
        Set<Integer> fixed = new HashSet<>();
        List<String> equipment = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            String token = slots.get(i);
            if (token.isEmpty()) continue;
            Wire.Frame item = labels.get(i); byToken.put(token, item);
            if (Set.of("POTION", "EFFECT_POTION").contains(item.at(3))) fixed.add(i);
            else equipment.add(token);
        }
        if (sort) equipment.sort(Comparator.comparing((String token) -> byToken.get(token).at(3))
                .thenComparing(token -> byToken.get(token).at(1), String.CASE_INSENSITIVE_ORDER));
        for (int i = 0; i < slots.size(); i++) if (!fixed.contains(i)) slots.set(i, "");
        int next = 0;
        for (String token : equipment) {
            while (fixed.contains(next)) next++;
            slots.set(next++, token);
        }
        while (!slots.isEmpty() && slots.get(slots.size()-1).isEmpty()) slots.remove(slots.size()-1);
    }

    static int destination(List<String> slots, int page) {
        if (page < 1 || page > 100) throw new IllegalArgumentException("Choose page 1–100.");
        // Page 2 covers slots 25 to 49, and any slot past the list's end counts as empty.
        int first = (page - 1) * 25;
        for (int slot = first; slot < first + 25; slot++) {
            if (slot >= slots.size() || slots.get(slot).isEmpty()) return slot;
        }
        throw new IllegalArgumentException("That page is full. Choose another page.");
    }
}
