/*
 * Loads item art for two recognised forged-item file names from a skin's root folder and caches it
 * per skin; any other name yields null. The cache holds skins weakly.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/** Loads and caches art for a fixed set of forged recipe items, per skin. */
final class RecipeArt207 {
    static final Map<ClassicSkin, Map<String, BufferedImage>> CACHE = new WeakHashMap<>();

    static BufferedImage image(ClassicSkin skin, String script) {
        if (!Set.of("item-forged-42954.png", "item-forged-42978.png").contains(script)) return null;
        Map<String, BufferedImage> perSkin = CACHE.computeIfAbsent(skin, unused -> new HashMap<>());
        BufferedImage cached = perSkin.get(script);
        if (cached != null) return cached;
        try {
            BufferedImage image = ImageIO.read(skin.root.resolve(script).toFile());
            // Unreadable formats give null, which isn't cached, so later calls try again.
            if (image != null) perSkin.put(script, image);
            return image;
        } catch (IOException exc) {
            // Read errors also return null without caching.
            return null;
        }
    }
}
