/*
 * Builds cosmetic images for tokens of the form "prolook176_<track>_<variant>__<base>". The base
 * image and an "fx-pro176-<track>-<variant>.png" overlay are loaded from the skin, and the overlay
 * is drawn only in a border band around the base. Composites are cached by the identities of both
 * source images plus the token.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

final class ProCosmeticArt176 {
    static final Map<String,BufferedImage> CACHE = new LinkedHashMap<>();
    static boolean special(String name, String priorPrefix) { return name.startsWith(priorPrefix) || name.startsWith("prolook176_"); }
    /**
     * Any effect name not listed falls back to purple.
     */
    static Color colour(String effect) { return switch (effect) { case "frostbound" -> new Color(110,220,255); case "infernal" -> new Color(255,110,45); case "celestial" -> new Color(255,220,115); default -> new Color(187,110,255); }; }
    static BufferedImage image(ClassicSkin skin, String token) {
        // The token must begin with "prolook176_". For example,
        // "prolook176_frame_celestial__map.png" yields base "map.png" and overlay
        // "fx-pro176-frame-celestial.png". A malformed token returns null.
        String[] pair = token.substring("prolook176_".length()).split("__", 2);
        if (pair.length != 2) return null;
        String[] effect = pair[0].split("_", 2);
        if (effect.length != 2) return null;
        BufferedImage base = skin.image(pair[1]);
        if (base == null) return null;
        BufferedImage overlay = skin.image("fx-pro176-" + effect[0] + "-" + effect[1] + ".png");
        // A missing overlay returns the plain base, and that result is not cached.
        if (overlay == null) return base;
        String key = System.identityHashCode(base) + ":" + System.identityHashCode(overlay) + ":" + token;
        BufferedImage cached = CACHE.get(key); if (cached != null) return cached;
        BufferedImage result = paint(base, overlay, effect[0]);
        // At 128 entries the whole cache is cleared rather than evicting single entries.
        if (CACHE.size() >= 128) CACHE.clear(); CACHE.put(key, result); return result;
    }
    static BufferedImage paint(BufferedImage source, BufferedImage effect, String track) {
        int width = source.getWidth(), height = source.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The clip keeps only the border. For a 100×100 image, the "theme" track cuts out x 12–88,
        // y 10–75, leaving a 25-pixel bottom band. Other tracks cut out x 12–88, y 12–88, leaving
        // a 12-pixel margin on all sides. The overlay is stretched to the base size.
        Area area = new Area(new Rectangle(0, 0, width, height));
        if (track.equals("theme")) area.subtract(new Area(new Rectangle2D.Double(width * .12, height * .10, width * .76, height * .65)));
        else area.subtract(new Area(new Rectangle2D.Double(width * .12, height * .12, width * .76, height * .76)));
        g.clip(area); g.drawImage(effect, 0, 0, width, height, null); g.dispose(); return out;
    }
}
