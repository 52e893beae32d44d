/*
 * Composes Pro cosmetic overlays onto skin images, using handles that encode an item type, an item
 * id and a base image name. Regalia becomes a corner badge, while other types are drawn only in a
 * border band around the centre. Results are cached by the image instances and the handle.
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

/** Theme and regalia overlays composed onto skin images, with a small cache. */
final class ProCosmeticArt176 {
    /**
     * Cleared completely once it holds 128 entries; no single entry is evicted.
     */
    static final Map<String, BufferedImage> CACHE = new LinkedHashMap<>();
    static boolean special(String itemId, String regaliaId) { return itemId.startsWith(regaliaId) || itemId.startsWith("prolook176_"); }
    static Color colour(String accent) { return switch (accent) {
        case "frostbound" -> new Color(110, 220, 255); case "infernal" -> new Color(255, 110, 45); case "celestial" -> new Color(255, 220, 115); default -> new Color(187, 110, 255); }; }
    static BufferedImage image(ClassicSkin skin, String handle) {
        // The handle must start with "prolook176_", because the prefix is cut by length. For
        // example, "prolook176_theme_frostbound__knight.png" yields the base "knight.png" and the
        // overlay "fx-pro176-theme-frostbound.png".
        String[] parts = handle.substring("prolook176_".length()).split("__", 2); if (parts.length != 2) return null;
        String[] owned = parts[0].split("_", 2); if (owned.length != 2) return null;
        BufferedImage base = skin.image(parts[1]); if (base == null) return null;
        // A malformed handle or a missing base gives null. A missing overlay returns the plain
        // base.
        BufferedImage overlay = skin.image("fx-pro176-" + owned[0] + "-" + owned[1] + ".png"); if (overlay == null) return base;
        // Identity hashes tie the key to the exact image instances, so a reloaded image gets a
        // fresh entry.
        String key = System.identityHashCode(base) + ":" + System.identityHashCode(overlay) + ":" + handle;
        BufferedImage cached = CACHE.get(key); if (cached != null) return cached;
        BufferedImage painted = paint(base, overlay, owned[0]); if (CACHE.size() >= 128) CACHE.clear();
        CACHE.put(key, painted); return painted;
    }
    static BufferedImage paint(BufferedImage base, BufferedImage overlay, String itemType) {
        int width = base.getWidth(), height = base.getHeight(); BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics(); g.drawImage(base, 0, 0, null); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Regalia is drawn as a top-right square a third of the shorter side, with a minimum of
        // 12. For a 90x120 base, the side is 30 and it is drawn at x 60.
        if (itemType.equals("regalia")) { int side = Math.max(12, Math.min(width, height) / 3);
            g.drawImage(overlay, width - side, 0, side, side, null); g.dispose(); return out; }
        // The overlay shows only outside a central rectangle. For themes that rectangle ends at
        // 75% of the height, leaving a deeper bottom band than the 12%-inset frame used for other
        // types.
        Area bodyMask = new Area(new Rectangle(0, 0, width, height));
        if (itemType.equals("theme")) bodyMask.subtract(new Area(new Rectangle2D.Double(width * .12, height * .10, width * .76, height * .65)));
        else bodyMask.subtract(new Area(new Rectangle2D.Double(width * .12, height * .12, width * .76, height * .76)));
        g.clip(bodyMask); g.drawImage(overlay, 0, 0, width, height, null); g.dispose(); return out;
    }
}
