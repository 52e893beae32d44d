/*
 * Maps location ids and scene names to scenery image paths, then fetches each through the asset
 * store with the change callback. The constructor loads a tab-separated id-to-file index and fails
 * hard on any malformed row. location chains the id ranges, the index and named scenes, with town
 * as the last fallback.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Resolves location scenery artwork from the asset store. */
final class LocationArtwork {
    final Map<Integer, BufferedImage> images = new HashMap<>();
    final Map<Integer, String> assignments = new HashMap<>();
    final AssetStore101 store;
    final Runnable changed;

    LocationArtwork(Path path, Runnable changed) {
        store = AssetStore101.at(path);
        this.changed = changed;
        try {
            for (var row : new String(AssetStore101.readBytes(path.resolve("assets/scenery/index.tsv")),
                    StandardCharsets.UTF_8).split("\n")) {
                if (row.isBlank() || row.startsWith("#")) continue;
                var fields = row.strip().split("\t");
                // Each row needs exactly an integer id and a titan45 jpg name, e.g.
                // "42\ttitan45/old_mill.jpg"; a repeated id keeps its last row.
                if (fields.length != 2 || !fields[1].matches("titan45/[a-z_]+\\.jpg"))
                    throw new IOException("Invalid scenery assignment");
                assignments.put(Integer.parseInt(fields[0]), fields[1]);
            }
        } catch (IOException | NumberFormatException ex) { throw new IllegalStateException("Scenery index requires repair.", ex); }
        // Requests the town scene up front; the result is discarded, and town is the final
        // fallback in location.
        named("town");
    }

    BufferedImage image(int templateId) {
        // These ranges win over the index: 1,600,500 gives merchants_ward, and 50,000,000 up to
        // but not including 1,000,000,000 gives castle.
        if (templateId >= 1_600_000 && templateId <= 1_601_000) return named("merchants_ward");
        if (templateId >= 50_000_000 && templateId < 1_000_000_000) return named("castle");
        var path = assignments.get(templateId);
        return path == null ? null : store.image("assets/scenery/" + path, changed);
    }

    BufferedImage named(String scene) {
        // Prefixes pick the folder, e.g. adventure104_cave becomes adventures104/cave.png and
        // event98_fair becomes events98/fair.png; other names become titan45/<name>.jpg.
        var path = scene.startsWith("adventure104_") ? "adventures104/" + scene.substring(13) + ".png"
                : scene.equals("stable99") ? "stable99.png"
                : scene.startsWith("event98_") ? "events98/" + scene.substring(8) + ".png"
                : Set.of("merchants_ward", "point_exchange").contains(scene) ? "titan75/" + scene + ".png"
                : "titan45/" + scene + ".jpg";
        // A name with a dot, dash or space yields null instead of a lookup.
        if (!path.matches("[A-Za-z0-9_/]+\\.(png|jpg)")) return null;
        return store.image("assets/scenery/" + path, changed);
    }

    BufferedImage location(int x, int y, String scene) {
        // Row 38 always asks for point_exchange; any failed lookup falls back to x as a template
        // id, then to town.
        var art = y == 38 ? named("point_exchange") : scene.isBlank() ? image(x) : named(scene);
        if (art == null) art = image(x);
        return art == null ? named("town") : art;
    }

    int sceneCount() {
        synchronized (store.images) { return (int) store.images.keySet().stream().filter(key -> key.startsWith("assets/scenery/")).count(); }
    }
}
