/*
 * Tells which alchemist shop tiles (kind SHOP, map type 14) sell for gold rather than Titanium:
 * the map gives them the gold-alchemist icon and the Titanium-alchemy supply search skips them.
 * The first commit names no such tile, so GOLD_ALCHEMISTS is empty and every map type 14 shop
 * counts as a Titanium Alchemist until the realm's tile ids are listed here.
 */
package org.melvazo.shared;

import java.util.Set;

public final class ShopKinds {
    private ShopKinds() {
    }

    private static final Set<Integer> GOLD_ALCHEMISTS = Set.of();

    public static boolean goldAlchemist(int nodeId) {
        return GOLD_ALCHEMISTS.contains(nodeId);
    }
}
