/*
 * Looks up an image by key: keys that match the gift pattern load from the classpath folder
 * /emporium178/ and are cached in a static map, and every other key, or a failed load, falls back
 * to the skin.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class GiftArt216 {
    private static final Map<String, BufferedImage> cache = new HashMap<>();

    /** Bundled gift images take precedence; anything else comes from the skin. */
    static BufferedImage image(ClassicSkin skin, String key) {
        // A null key also goes to the skin; the pattern needs exactly two digits, so
        // "gift203-07.png" matches but "gift203-7.png" does not.
        if (key == null || !key.matches("gift203-\\d{2}\\.png")) return skin.image(key);
        if (cache.containsKey(key)) return cache.get(key);
        try (InputStream in = GiftArt216.class.getResourceAsStream("/emporium178/" + key)) {
            if (in != null) {
                BufferedImage image = ImageIO.read(in);
                // ImageIO.read returns null for unreadable data; only successful loads are cached,
                // so a missing resource is retried on every call.
                if (image != null) {
                    cache.put(key, image);
                    return image;
                }
            }
        } catch (IOException ignored) {}
        return skin.image(key);
    }
}
