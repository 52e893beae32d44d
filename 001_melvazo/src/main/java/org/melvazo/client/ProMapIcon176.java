/*
 * Chooses a map node's icon: node 1996 always gets the shop icon, and while the trail is on,
 * fishing nodes or listed regions get a celestial-frame token for ProCosmeticArt176, or a resource
 * icon when there is no base.
 */
package org.melvazo.client;

final class ProMapIcon176 {
    static String location(String base, LiveWorldMap.Node node) {
        if (node.id() == 1996) return "item-pro176-shop.png";
        if (ProVisual176.trail && (node.kind().equals("FISHING") || ProVisual176.regions.contains(node.region()))) return base.isEmpty() ? "pro176-resource.png" : "prolook176_frame_celestial__" + base;
        return base;
    }
}
