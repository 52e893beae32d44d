/*
 * Loads badge images for a fixed list of monster types once, when the class initialises, and draws
 * them on monster tiles or as standalone symbols. After loading, ART never changes. Both drawing
 * methods work on a copy of the Graphics2D that is disposed afterwards, so the caller's rendering
 * hints are untouched.
 */
package org.melvazo.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.melvazo.net.Wire;

/** Optional monster badge art. Types without an image are simply not drawn. */
public final class MonsterBadges184 {
    public static final String[] TYPES = {
        "possessed", "champion", "spectral", "death-aura", "unique"
    };
    private static final Map<String, BufferedImage> ART = load();

    private static Map<String, BufferedImage> load() {
        Map<String, BufferedImage> art = new HashMap<>();
        for (String type : TYPES) {
            try (InputStream input = MonsterBadges184.class.getResourceAsStream(
                    "/org/melvazo/client/monster184/" + type + ".png")) {
                // A missing resource gives a null stream and is skipped, in the same way as an
                // image that ImageIO.read cannot decode and returns as null.
                BufferedImage image = input == null ? null : ImageIO.read(input);
                if (image != null) {
                    art.put(type, image);
                }
            } catch (IOException ignored) {
                // Unreadable artwork is skipped.
            }
        }
        return Collections.unmodifiableMap(art);
    }

    public static void paint(Graphics2D graphics, Wire.Frame mob, int size, int compactSize) {
        // The badge type is read from field 13, so only MOB frames with at least 14 fields are
        // used and shorter ones are never indexed.
        if (!mob.op().equals("MOB") || mob.fields().size() < 14) {
            return;
        }
        BufferedImage image = ART.get(mob.at(13));
        if (image == null) {
            return;
        }
        // The badge is 14 px on tiles narrower than 60 and 18 px otherwise, placed in the
        // top-right corner with a 1 px margin. For example, size 64 puts it at x 45, y 1.
        int draw = size < 60 ? 14 : 18;
        Graphics2D copy = (Graphics2D) graphics.create();
        try {
            copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            copy.drawImage(image, size - draw - 1, 1, draw, draw, null);
        } finally {
            copy.dispose();
        }
    }

    public static void symbol(Graphics2D graphics, String type) {
        BufferedImage image = ART.get(type);
        if (image == null) {
            return;
        }
        Graphics2D copy = (Graphics2D) graphics.create();
        try {
            copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Always drawn 20 by 20 at the origin of the given graphics; placement depends on the
            // caller's transform.
            copy.drawImage(image, 0, 0, 20, 20, null);
        } finally {
            copy.dispose();
        }
    }
}
