/*
 * Returns field 0 of the first potion-type effect in one column of a 25-slot page laid out five
 * wide. For page 1, position 2 it checks indices 27, 32, 37, 42 and 47, stopping at the end of the
 * list. It returns "" for out-of-range arguments or when no potion is found.
 */
package org.melvazo.client;

import java.util.List;
import java.util.Set;

import org.melvazo.net.Wire;

final class PotionKeys142 {
    static String find(List<Wire.Frame> effects, int page, int position) {
        if (page < 0 || position < 0 || position >= 5) return "";
        for (int i = page * 25 + position; i < Math.min(page * 25 + 25, effects.size()); i += 5) {
            Wire.Frame effect = effects.get(i);
            if (effect.fields().size() > 3 && !effect.at(0).isEmpty() && Set.of("POTION", "EFFECT_POTION").contains(effect.at(3))) return effect.at(0);
        }
        return "";
    }
}
