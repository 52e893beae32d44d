/*
 * Loads item images once, at class initialization, into a map keyed by bare file name, which image
 * reads from. The three cooking images are optional, while every classic asset must exist. A
 * missing classic file or an unreadable stream stops class initialization.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class FoodArt198 {
    /**
     * Keys carry no directory, so both resource folders share one namespace.
     */
    static final Map<String, BufferedImage> images = new HashMap<>();
    static {
        // A missing cooking image is skipped, so no key is added for it.
        for (String file : List.of("item-titan40-424.png", "item-titan40-415.png", "item-titan40-413.png")) try (InputStream source = FoodArt198.class.getResourceAsStream("/cooking198/" + file)) { if (source != null) images.put(file, ImageIO.read(source)); } catch (IOException exception) { throw new ExceptionInInitializerError(exception); }

        for (String file : List.of("xmas26-aurora-fox.png", "xmas26-crownfire-griffin.png",
                "xmas26-demigod-mount-potion.png", "xmas26-demigod-pet-potion.png",
                "xmas26-frostveil-lynx.png", "xmas26-hearthspark-drake.png",
                "xmas26-jadefire-qilin.png", "xmas26-moonplume-war-owl.png",
                "xmas26-nightfall-pegasus.png", "xmas26-solstice-phoenix.png",
                "xmas26-solstice-runebear.png")) {
            try (InputStream source =
                         FoodArt198.class.getResourceAsStream("/assets/classic/" + file)) {
                // Thrown during static initialization, so it surfaces as an
                // ExceptionInInitializerError.
                if (source == null) throw new IllegalStateException("Missing " + file);
                images.put(file, ImageIO.read(source));
            } catch (IOException exception) {
                throw new ExceptionInInitializerError(exception);
            }
        }
    }
    /**
     * Returns null for unknown names and for skipped optional files.
     */
    static BufferedImage image(String file) { return images.get(file); }
}
