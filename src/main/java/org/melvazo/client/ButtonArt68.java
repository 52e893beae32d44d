/*
 * Cuts button images out of two grid atlases into a name-keyed map and wraps them as icons drawn
 * at any square size. load fills the map once; icon reads it and returns null for any name that
 * was not loaded.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

final class ButtonArt68 {
    static final Map<String, BufferedImage> images = new HashMap<>();

    static synchronized void load(Path home) {
        // A non-empty map means an earlier load already succeeded.
        if (!images.isEmpty()) {
            return;
        }
        try {
            atlas(home, "actions68.png", 3, 2, new String[]{"Attack", "Trade", "Enter", "Inspect", "Melee", "Map"});
            atlas(home, "menu68.png", 4, 3, new String[]{"Inventory", "Spells", "Skills", "Quests", "Players", "Clan", "Help", "Settings", "Group", "Protect", "Powerups", "Grab"});
        } catch (Exception e) {
            // Any failure clears partial entries, so the next load starts over instead of finding
            // a half-filled map.
            images.clear();
            throw new IllegalStateException("Missing TitanSwords button artwork", e);
        }
    }

    static void atlas(Path home, String file, int columns, int rows, String[] names) throws Exception {
        BufferedImage source = AssetStore101.readNow(home.resolve("assets/classic/" + file));
        for (int i = 0; i < names.length; i++) {
            // Cells are read row by row, and each size is the next cell's edge minus this one, so
            // rounding leaves no gaps. Example: in the 3-by-2 actions sheet, "Melee" is index 4,
            // which is column 1, row 1.
            int x = i % columns * source.getWidth() / columns;
            int y = i / columns * source.getHeight() / rows;
            int width = (i % columns + 1) * source.getWidth() / columns - x;
            int height = (i / columns + 1) * source.getHeight() / rows - y;
            images.put(names[i], source.getSubimage(x, y, width, height));
        }
    }

    static Icon icon(String name, int size) {
        BufferedImage source = images.get(name);
        if (source == null) {
            return null;
        }
        return new Icon() {
            @Override public int getIconWidth() {
                return size;
            }

            @Override public int getIconHeight() {
                return size;
            }

            @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
                // Draws on a copy so the hint and composite do not leak into the caller's
                // graphics.
                var g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // A disabled component draws the icon at 45% opacity.
                if (component != null && !component.isEnabled()) {
                    g.setComposite(AlphaComposite.SrcOver.derive(0.45f));
                }
                // The image is stretched to size by size, whatever the shape of its cell.
                g.drawImage(source, x, y, size, size, null);
                g.dispose();
            }
        };
    }
}
