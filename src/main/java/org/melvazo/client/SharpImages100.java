/*
 * Scales images to fit a box while keeping their aspect ratio. fit computes the target size,
 * returns the source when it already matches, and otherwise halves repeatedly before one final
 * bicubic resize. Results are cached per source image under a width-by-height key. draw fits an
 * image and centres it in the box.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Downscales in halving steps before a final bicubic resize; results are cached per source image. */
final class SharpImages100 {
    /**
     * Weak keys let an entry go once its source image is no longer referenced elsewhere. Each
     * inner map holds up to 12 sizes in insertion order.
     */
    static final Map<BufferedImage, Map<String, BufferedImage>> CACHE = new WeakHashMap<>();

    static BufferedImage fit(BufferedImage source, int maximumWidth, int maximumHeight) {
        if (source == null) return null;
        int boundsWidth = Math.max(1, maximumWidth);
        int boundsHeight = Math.max(1, maximumHeight);
        // The scale may exceed 1, which enlarges the image; in that case the halving loop does not
        // run.
        double scale = Math.min((double) boundsWidth / source.getWidth(),
                (double) boundsHeight / source.getHeight());
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        if (width == source.getWidth() && height == source.getHeight()) return source;
        String key = width + "x" + height;
        Map<String, BufferedImage> sizes = CACHE.computeIfAbsent(source,
                ignored -> new LinkedHashMap<>());
        if (sizes.containsKey(key)) return sizes.get(key);
        BufferedImage current = source;
        // Halves until within twice the target. Example: 1000x500 into a 200x200 box targets
        // 200x100; the loop steps to 500x250, then 250x125, and the final resize gives 200x100.
        while (current.getWidth() > width * 2 || current.getHeight() > height * 2) {
            int stepWidth = Math.max(width, current.getWidth() / 2);
            int stepHeight = Math.max(height, current.getHeight() / 2);
            current = resize(current, stepWidth, stepHeight);
        }
        BufferedImage result = resize(current, width, height);
        // The LinkedHashMap keeps insertion order, so the first key is the oldest size and is
        // evicted when 12 are stored.
        if (sizes.size() >= 12) sizes.remove(sizes.keySet().iterator().next());
        sizes.put(key, result);
        return result;
    }

    static BufferedImage resize(BufferedImage source, int width, int height) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        // The Src composite copies source pixels, alpha included, instead of blending them onto
        // the blank image.
        graphics.setComposite(AlphaComposite.Src);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        return output;
    }

    static void draw(Graphics destination, BufferedImage source, int x, int y, int width, int height) {
        BufferedImage image = fit(source, width, height);
        if (image != null) {
            // Centres the fitted image in the box. A 200x100 result in a 200x200 box at (10,10) is
            // drawn at (10,60).
            destination.drawImage(image, x + (width - image.getWidth()) / 2,
                    y + (height - image.getHeight()) / 2, null);
        }
    }
}
