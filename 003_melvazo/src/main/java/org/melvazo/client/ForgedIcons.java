/*
 * Builds a cache of 64-by-64 ARGB map icons under "forged-" keys and decides which key a world-map
 * node should show. The constructor loads two single images, slices three atlas sheets into named
 * cells, and rescales five shop emblems. Each atlas cell has its dark background made transparent
 * and is cropped to its bright pixels before being fitted into the icon. `location` turns a node
 * into a key through an ordered chain of checks on id, kind, map type and lowercased name, and
 * `get` then looks that key up. An IOException from any asset read aborts construction with
 * IllegalStateException.
 */
package org.melvazo.client;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.melvazo.shared.ShopKinds;

final class ForgedIcons {
    /**
     * Order matters: name i sits at column i % 5, row i / 5 of the 5-by-4 services sheet, and the
     * 20 names fill it exactly.
     */
    static final String[] SERVICES = {"sanctuary", "warrior", "magic-school",
            "pet-guild", "lab", "gold-weapons", "gold-armour", "gold-clothing",
            "gold-jewellery", "scrolls", "magic-shop", "gold-alchemist", "bank",
            "inn", "bar", "dump", "titanium-weapons", "titanium-armour",
            "titanium-clothing", "titanium-jewellery"};
    /**
     * Laid out the same way as SERVICES on its own sheet. `location` also uses this list to accept
     * only known "cult of" names.
     */
    static final String[] TRAVEL = {"up", "down", "both", "docks", "ship",
            "fishing", "arena", "titanium-alchemist", "sun", "moon", "order",
            "chaos", "critical-hit", "double-hit", "triple-hit",
            "surprise-hit", "critical-magic", "double-magic", "triple-magic",
            "mental-hit"};
    /**
     * These 8 names fill the 4-by-2 staff sheet in row-major order.
     */
    static final String[] STAFF = {"admin", "main-moderator", "moderator",
            "dealer", "trader", "helper", "teacher", "pastor"};
    /**
     * Filled only by the constructor. Every key begins with "forged-", and staff keys add
     * "staff-".
     */
    final Map<String, BufferedImage> icons = new HashMap<>();

    ForgedIcons(Path root) {
        Symbols68.load(root);
        try {
            icons.put("forged-stable", AssetStore101.readNow(
                    root.resolve("assets/classic/mount99-mapicon.png")));
        } catch (IOException exception) {
            throw new IllegalStateException("Missing stable map icon", exception);
        }
        try {
            icons.put("forged-adventure-board", AssetStore101.readNow(
                    root.resolve("assets/classic/adventure106-mapicon.png")));
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Missing Adventure Board icon", exception);
        }
        Path dir = root.resolve("assets/titan/forged");
        load(dir.resolve("services.png"), SERVICES, 5, 4, "forged-", 64);
        load(dir.resolve("travel.png"), TRAVEL, 5, 4, "forged-", 64);
        load(dir.resolve("staff.png"), STAFF, 4, 2, "forged-staff-", 64);
        for (String key : new String[]{"player-shop", "brewing-shop",
                "pvp-shop", "farming-shop", "points-shop"}) {
            try {
                BufferedImage source = AssetStore101.readNow(
                        root.resolve("assets/titan/shops72/" + key + ".png"));
                // Drawing the 62-pixel emblem at (1, 1) leaves a one-pixel transparent border.
                // This matches the `size - 2.0` fit used for atlas cells.
                BufferedImage icon = new BufferedImage(64, 64,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = icon.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics.drawImage(source.getScaledInstance(62, 62,
                        Image.SCALE_SMOOTH), 1, 1, null);
                graphics.dispose();
                icons.put("forged-" + key, icon);
            } catch (IOException exception) {
                throw new IllegalStateException(
                        "Missing TitanSwords shop emblem: " + key, exception);
            }
        }
    }

    /**
     * Returns null for any id that was never loaded, including a null key from `location`.
     */
    BufferedImage get(String id) {
        return icons.get(id);
    }

    private void load(Path path, String[] names, int columns, int rows,
                      String prefix, int size) {
        try {
            BufferedImage atlas = AssetStore101.readNow(path);
            for (int i = 0; i < names.length; i++) {
                // Cell edges come from multiplying before dividing, so cells tile the sheet with
                // no gaps even when its width is not divisible. For a width of 322 and 5 columns,
                // the edges fall at 0, 64, 128, 193 and so on, giving widths of 64, 64 and 65.
                int sx = i % columns * atlas.getWidth() / columns;
                int sy = i / columns * atlas.getHeight() / rows;
                int sw = (i % columns + 1) * atlas.getWidth() / columns - sx;
                int sh = (i / columns + 1) * atlas.getHeight() / rows - sy;
                BufferedImage cell = new BufferedImage(sw, sh,
                        BufferedImage.TYPE_INT_ARGB);
                // The bounds start inverted (left = sw, right = -1), so they stay inverted unless
                // some pixel passes the brightness test.
                int left = sw;
                int top = sh;
                int right = -1;
                int bottom = -1;
                for (int y = 0; y < sh; y++) {
                    for (int x = 0; x < sw; x++) {
                        int pixel = atlas.getRGB(sx + x, sy + y);
                        // Dark background fades to transparent; bright pixels mark the sprite bounds.
                        int channel = Math.max(pixel >>> 16 & 0xff,
                                Math.max(pixel >>> 8 & 0xff, pixel & 0xff));
                        // Alpha ramps linearly from 0 at a brightest channel of 16 up to 255 at
                        // 40. For example, a channel of 28 gives (28 - 16) * 255 / 24 = 127.
                        int alpha = channel <= 16 ? 0 : channel >= 40 ? 255
                                : (channel - 16) * 255 / 24;
                        // Keeps the source RGB and replaces its alpha entirely with the
                        // brightness-derived value.
                        cell.setRGB(x, y, pixel & 0xffffff | alpha << 24);
                        // The bounds threshold of 55 sits above the full-opacity point of 40.
                        // Faint fringe pixels therefore stay visible but do not enlarge the crop.
                        if (channel >= 55) {
                            left = Math.min(left, x);
                            top = Math.min(top, y);
                            right = Math.max(right, x);
                            bottom = Math.max(bottom, y);
                        }
                    }
                }
                // A cell with no pixel at 55 or above is raised as an IOException. The outer catch
                // then reports it as an atlas failure naming the path.
                if (right < left) {
                    throw new IOException("Empty sprite " + names[i]);
                }
                // Padding is clamped to the cell edges, so the crop never leaves the cell.
                int padding = 3;
                int crop_x = Math.max(0, left - padding);
                int crop_y = Math.max(0, top - padding);
                int crop_right = Math.min(sw - 1, right + padding);
                int crop_bottom = Math.min(sh - 1, bottom + padding);
                int crop_w = crop_right - crop_x + 1;
                int crop_h = crop_bottom - crop_y + 1;
                // Fits the crop's longer side to size - 2 and may enlarge as well as shrink. For a
                // 40-by-20 crop at size 64, the scale is min(62/40, 62/20) = 1.55, giving 62 by
                // 31.
                double scale = Math.min((size - 2.0) / crop_w,
                        (size - 2.0) / crop_h);
                int draw_w = Math.max(1, (int)Math.round(crop_w * scale));
                int draw_h = Math.max(1, (int)Math.round(crop_h * scale));
                BufferedImage icon = new BufferedImage(size, size,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = icon.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Centres the result: the 62-by-31 example is drawn from (1, 16) to (63, 47).
                // Source corners are exclusive, hence the + 1 on the right and bottom crop edges.
                graphics.drawImage(cell, (size - draw_w) / 2,
                        (size - draw_h) / 2, (size + draw_w) / 2,
                        (size + draw_h) / 2, crop_x, crop_y,
                        crop_right + 1, crop_bottom + 1, null);
                graphics.dispose();
                icons.put(prefix + names[i], icon);
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Missing Forged Emblems atlas: " + path, exception);
        }
    }

    /**
     * Checks run in order and the first match wins, so moving a check changes which icon an
     * ambiguous node gets. Returns null when nothing matches.
     */
    static String location(LiveWorldMap.Node node) {
        if (node.id() == 1990 || node.kind().equals("ADVENTURE_BOARD")) {
            return "forged-adventure-board";
        }
        if (node.kind().equals("STABLE")) {
            return "forged-stable";
        }
        // Stair icons apply only to these kinds, and only when some direction value is "U" or "D".
        // Otherwise the node falls through to the later checks.
        if (Set.of("HUNT", "TOWN", "TRANSIT", "ROAD", "PLAIN", "STAIRS_UP",
                "STAIRS_DOWN", "STAIRS_BOTH").contains(node.kind())) {
            boolean up = node.directions().containsValue("U");
            boolean down = node.directions().containsValue("D");
            if (up || down) {
                return "forged-" + (up && down ? "both" : up ? "up" : "down");
            }
        }
        // Map types 34 to 38 pick the rescaled shop emblems before any name-based rule runs.
        if (node.mapType() == 38) return "forged-points-shop";
        if (node.mapType() == 35) return "forged-brewing-shop";
        if (node.mapType() == 36) return "forged-pvp-shop";
        if (node.mapType() == 37) return "forged-farming-shop";
        if (node.mapType() == 34) return "forged-player-shop";
        String name = node.name().toLowerCase(Locale.ROOT);
        if (ShopKinds.goldAlchemist(node.id())) return "forged-gold-alchemist";
        if (node.kind().equals("SHIP")) return "forged-ship";
        if (node.kind().equals("FISHING")) return "forged-fishing";
        // "cult of " is 8 characters long. For example, "cult of double hit" becomes "double-hit",
        // which is accepted because TRAVEL contains it.
        if (name.startsWith("cult of ")) {
            String kind = name.substring(8).replace(' ', '-');
            if (Arrays.asList(TRAVEL).contains(kind)) {
                return "forged-" + kind;
            }
        }
        if (node.id() == 4304 || name.equals("altar of order")) {
            return "forged-order";
        }
        if (node.id() == 2655 || name.equals("altar of chaos")) {
            return "forged-chaos";
        }
        // Types not listed here, such as 29 and 32, give null and fall to the kind-based fallback
        // below.
        String iconKey = switch (node.mapType()) {
            case 1 -> "up";
            case 2 -> "down";
            case 3 -> "both";
            case 4 -> "sanctuary";
            case 5 -> "warrior";
            case 6 -> "magic-school";
            case 7 -> "gold-weapons";
            case 8 -> "gold-armour";
            case 9 -> "gold-clothing";
            case 10 -> "gold-jewellery";
            case 11 -> "scrolls";
            case 12 -> "magic-shop";
            case 13 -> "dump";
            case 14 -> "titanium-alchemist";
            case 15 -> "lab";
            case 16 -> "bank";
            case 17 -> "bar";
            case 18 -> "inn";
            case 19 -> "docks";
            case 20 -> "arena";
            case 21 -> "sun";
            case 22 -> "moon";
            case 23 -> "critical-hit";
            case 24 -> "surprise-hit";
            case 25 -> "titanium-weapons";
            case 26 -> "titanium-armour";
            case 27 -> "titanium-clothing";
            case 28 -> "titanium-jewellery";
            case 30 -> "critical-magic";
            case 31 -> "mental-hit";
            case 33 -> "pet-guild";
            default -> null;
        };
        // Overrides any map-type result for SHOP nodes whose name mentions "alchemist", except
        // type 14, which keeps its titanium-alchemist icon.
        if (node.kind().equals("SHOP")
                && name.contains("alchemist") && node.mapType() != 14) {
            iconKey = "gold-alchemist";
        }
        // Used only when no key has been chosen yet. SHOP names are tested in order for weapon,
        // armour or armor, cloth, and jewel, and anything else becomes gold-alchemist.
        if (iconKey == null) iconKey = switch (node.kind()) {
            case "STAR" -> "sanctuary";
            case "BANK" -> "bank";
            case "GUILD" -> "warrior";
            case "ACADEMY" -> "magic-school";
            case "PORT" -> "docks";
            case "ARENA" -> "arena";
            case "INN" -> "inn";
            case "BAR" -> "bar";
            case "DUMP" -> "dump";
            case "SCRIBE" -> "scrolls";
            case "LAB" -> "lab";
            case "STAIRS_UP" -> "up";
            case "STAIRS_DOWN" -> "down";
            case "STAIRS_BOTH" -> "both";
            case "SHOP" -> name.contains("weapon") ? "gold-weapons"
                    : name.contains("armour") || name.contains("armor")
                    ? "gold-armour" : name.contains("cloth")
                    ? "gold-clothing" : name.contains("jewel")
                    ? "gold-jewellery" : "gold-alchemist";
            default -> null;
        };
        return iconKey == null ? null : "forged-" + iconKey;
    }
}
