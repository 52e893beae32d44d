/*
 * Cuts, recolours and centres map icons from image files into 64-pixel square images keyed by
 * name, then maps a world-map node to one of those keys. The constructor fills icons eagerly and
 * throws IllegalStateException on the first unreadable file, so a constructed instance holds every
 * key. location is static and never reads icons. It builds keys such as "forged-bank" with the
 * same prefix the constructor uses, then passes the key, or null when nothing matches, to
 * ProMapIcon176.location.
 */
package org.melvazo.client;

import java.awt.Graphics2D;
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

/** Loads the Forged Emblems icons and picks the icon for each map node. */
final class ForgedIcons {
    /**
     * Names follow the row-major order of the 5 by 4 grid in services.png. Index 7 sits in column
     * 2 of row 1, so reordering entries changes which sprite each key gets.
     */
    static final String[] SERVICES = {"sanctuary", "warrior", "magic-school", "pet-guild", "lab",
            "gold-weapons", "gold-armour", "gold-clothing", "gold-jewellery", "scrolls",
            "magic-shop", "gold-alchemist", "bank", "inn", "bar",
            "dump", "titanium-weapons", "titanium-armour", "titanium-clothing", "titanium-jewellery"};
    static final String[] TRAVEL = {"up", "down", "both", "docks", "ship",
            "fishing", "arena", "titanium-alchemist", "sun", "moon",
            "order", "chaos", "critical-hit", "double-hit", "triple-hit",
            "surprise-hit", "critical-magic", "double-magic", "triple-magic", "mental-hit"};
    static final String[] STAFF = {"admin", "main-moderator", "moderator", "dealer",
            "trader", "helper", "teacher", "pastor"};

    /**
     * Keys include their prefix, for example "forged-bank" or "forged-staff-admin"; get returns
     * null for any other key.
     */
    final Map<String, BufferedImage> icons = new HashMap<>();

    ForgedIcons(Path root) {
        Symbols68.load(root);
        try {
            icons.put("forged-stable", AssetStore101.readNow(root.resolve("assets/classic/mount99-mapicon.png")));
        } catch (java.io.IOException missing) {
            throw new IllegalStateException("Missing stable map icon", missing);
        }
        try {
            icons.put("forged-adventure-board", AssetStore101.readNow(root.resolve("assets/classic/adventure106-mapicon.png")));
        } catch (java.io.IOException missing) {
            throw new IllegalStateException("Missing Adventure Board icon", missing);
        }
        Path atlas = root.resolve("assets/titan/forged");
        load(atlas.resolve("services.png"), SERVICES, 5, 4, "forged-", 64);
        load(atlas.resolve("travel.png"), TRAVEL, 5, 4, "forged-", 64);
        load(atlas.resolve("staff.png"), STAFF, 4, 2, "forged-staff-", 64);
        for (String shop : new String[] {"player-shop", "brewing-shop", "pvp-shop",
                "farming-shop", "points-shop"}) {
            try {
                BufferedImage original = AssetStore101.readNow(root.resolve("assets/titan/shops72/" + shop + ".png"));
                // Shop emblems are not cropped. Each is scaled to 62 by 62 and drawn at offset 1
                // on a transparent 64-pixel canvas, leaving the same one-pixel margin the atlas
                // icons get.
                BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                Graphics2D painter = icon.createGraphics();
                painter.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                painter.drawImage(original.getScaledInstance(62, 62, java.awt.Image.SCALE_SMOOTH), 1, 1, null);
                painter.dispose();
                icons.put("forged-" + shop, icon);
            } catch (java.io.IOException missing) {
                throw new IllegalStateException("Missing TitanSwords shop emblem: " + shop, missing);
            }
        }
    }

    BufferedImage get(String key) {
        return icons.get(key);
    }

    /**
     * Splits the sheet into a columns by rows grid, turns the dark background into transparency,
     * crops each sprite to its bright pixels and scales it into a size by size icon. A sprite with
     * no bright pixel raises an IOException, which the outer catch reports as a missing atlas.
     */
    private void load(Path file, String[] names, int columns, int rows, String prefix, int size) {
        try {
            BufferedImage sheet = AssetStore101.readNow(file);
            for (int index = 0; index < names.length; index++) {
                // Cell edges come from scaling the cumulative index, so cells tile the sheet with
                // no gaps. For a 1001-pixel-wide sheet with 5 columns, cell 4 starts at 4004/5 =
                // 800 and is 1001 - 800 = 201 wide, taking the leftover pixel.
                int x = index % columns * sheet.getWidth() / columns;
                int y = index / columns * sheet.getHeight() / rows;
                int width = (index % columns + 1) * sheet.getWidth() / columns - x;
                int height = (index / columns + 1) * sheet.getHeight() / rows - y;
                BufferedImage cell = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                int left = width, top = height, right = -1, bottom = -1;
                for (int py = 0; py < height; py++) for (int px = 0; px < width; px++) {
                    int color = sheet.getRGB(x + px, y + py);
                    // Alpha comes from the brightest channel, and the source alpha is dropped.
                    // Brightness of 16 or less is transparent, 40 or more is opaque, and values in
                    // between ramp linearly, so 28 gives 12 * 255 / 24 = 127.
                    int brightness = Math.max(color >>> 16 & 0xff, Math.max(color >>> 8 & 0xff, color & 0xff));
                    int alpha = brightness <= 16 ? 0 : brightness >= 40 ? 255 : (brightness - 16) * 255 / 24;
                    cell.setRGB(px, py, alpha << 24 | color & 0xffffff);
                    // The crop box counts only pixels at 55 or brighter, which is stricter than
                    // the opacity ramp, so faint fringes stay visible but do not widen the box.
                    if (brightness >= 55) {
                        left = Math.min(left, px); top = Math.min(top, py);
                        right = Math.max(right, px); bottom = Math.max(bottom, py);
                    }
                }
                if (right < left) throw new java.io.IOException("Empty sprite " + names[index]);
                // Three pixels of padding, clamped to the cell, keep the soft edge around the
                // sprite after cropping.
                left = Math.max(0, left - 3); top = Math.max(0, top - 3);
                right = Math.min(width - 1, right + 3); bottom = Math.min(height - 1, bottom + 3);
                int cropWidth = right - left + 1;
                int cropHeight = bottom - top + 1;
                // Fits the crop into size - 2 pixels while keeping its aspect ratio. A 120 by 80
                // crop at size 64 gets ratio 62/120 and is drawn 62 by 41, from (1, 11) to (63,
                // 52).
                double ratio = Math.min((double) (size - 2) / cropWidth, (double) (size - 2) / cropHeight);
                int drawWidth = Math.max(1, (int) Math.round(cropWidth * ratio));
                int drawHeight = Math.max(1, (int) Math.round(cropHeight * ratio));
                BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D painter = icon.createGraphics();
                painter.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // The destination corners centre the scaled crop; drawImage treats source corners
                // as exclusive, hence right + 1 and bottom + 1.
                painter.drawImage(cell, (size - drawWidth) / 2, (size - drawHeight) / 2,
                        (size + drawWidth) / 2, (size + drawHeight) / 2,
                        left, top, right + 1, bottom + 1, null);
                painter.dispose();
                icons.put(prefix + names[index], icon);
            }
        } catch (java.io.IOException missing) {
            throw new IllegalStateException("Missing Forged Emblems atlas: " + file, missing);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: special ids and kinds, stair arrows
     * from exits, map types 34 to 38, named nodes, the mapType table, and finally a fallback on
     * kind.
     */
    static String location(LiveWorldMap.Node node) {
        if (node.id() == 1990 || node.kind().equals("ADVENTURE_BOARD")) return ProMapIcon176.location("forged-adventure-board", node);
        if (node.kind().equals("STABLE")) return ProMapIcon176.location("forged-stable", node);
        if (Set.of("HUNT", "TOWN", "TRANSIT", "ROAD", "PLAIN", "STAIRS_UP", "STAIRS_DOWN", "STAIRS_BOTH")
                .contains(node.kind())) {
            // For these kinds the exits pick the arrow before mapType is read; a node with both a
            // "U" and a "D" exit gets "forged-both".
            boolean up = node.directions().containsValue("U");
            boolean down = node.directions().containsValue("D");
            if (up || down) return ProMapIcon176.location("forged-" + (up && down ? "both"
                    : up ? "up" : "down"), node);
        }
        if (node.mapType() == 38) return ProMapIcon176.location("forged-points-shop", node);
        if (node.mapType() == 35) return ProMapIcon176.location("forged-brewing-shop", node);
        if (node.mapType() == 36) return ProMapIcon176.location("forged-pvp-shop", node);
        if (node.mapType() == 37) return ProMapIcon176.location("forged-farming-shop", node);
        if (node.mapType() == 34) return ProMapIcon176.location("forged-player-shop", node);
        String name = node.name().toLowerCase(java.util.Locale.ROOT);
        if (ShopKinds.goldAlchemist(node.id())) return ProMapIcon176.location("forged-gold-alchemist", node);
        if (node.kind().equals("SHIP")) return ProMapIcon176.location("forged-ship", node);
        if (node.kind().equals("FISHING")) return ProMapIcon176.location("forged-fishing", node);
        if (name.startsWith("cult of ")) {
            // Drops the eight-character "cult of " prefix and hyphenates the rest, so "Cult of
            // Critical Hit" becomes "critical-hit". Only names present in TRAVEL are used; others
            // fall through.
            String key = name.substring(8).replace(' ', '-');
            if (Arrays.asList(TRAVEL).contains(key))
                return ProMapIcon176.location("forged-" + key, node);
        }
        if (node.id() == 4304 || name.equals("altar of order"))
            return ProMapIcon176.location("forged-order", node);
        if (node.id() == 2655 || name.equals("altar of chaos"))
            return ProMapIcon176.location("forged-chaos", node);
        String key = switch (node.mapType()) {
            case 1 -> "up"; case 2 -> "down"; case 3 -> "both";
            case 4 -> "sanctuary"; case 5 -> "warrior"; case 6 -> "magic-school";
            case 7 -> "gold-weapons"; case 8 -> "gold-armour"; case 9 -> "gold-clothing";
            case 10 -> "gold-jewellery"; case 11 -> "scrolls"; case 12 -> "magic-shop";
            case 13 -> "dump"; case 14 -> "titanium-alchemist"; case 15 -> "lab";
            case 16 -> "bank"; case 17 -> "bar"; case 18 -> "inn";
            case 19 -> "docks"; case 20 -> "arena"; case 21 -> "sun";
            case 22 -> "moon"; case 23 -> "critical-hit"; case 24 -> "surprise-hit";
            case 25 -> "titanium-weapons"; case 26 -> "titanium-armour";
            case 27 -> "titanium-clothing"; case 28 -> "titanium-jewellery";
            case 30 -> "critical-magic"; case 31 -> "mental-hit";
            case 33 -> "pet-guild"; default -> null;
        };
        // A shop whose name mentions an alchemist overrides the key from the table, unless mapType
        // is 14, which the table already maps to "titanium-alchemist".
        if (node.kind().equals("SHOP") && name.contains("alchemist") && node.mapType() != 14) key = "gold-alchemist";
        // Kind is consulted only when mapType gave no key; a shop whose name matches none of the
        // keywords falls back to "gold-alchemist".
        if (key == null) key = switch (node.kind()) {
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
                    : name.contains("armour") || name.contains("armor") ? "gold-armour"
                    : name.contains("cloth") ? "gold-clothing"
                    : name.contains("jewel") ? "gold-jewellery" : "gold-alchemist";
            default -> null;
        };
        // A null key reaches ProMapIcon176.location as null rather than as "forged-null".
        return ProMapIcon176.location(key == null ? null : "forged-" + key, node);
    }
}
