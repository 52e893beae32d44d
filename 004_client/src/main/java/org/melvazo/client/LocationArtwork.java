/*
 * Resolves scenery images for game locations through AssetStore101. The constructor reads
 * assets/scenery/index.tsv into a location-to-file map, rejecting the whole index with an
 * IllegalStateException on any malformed line. image handles two number ranges and the map, named
 * turns a scenery name into a file path, and location layers special cases over both, ending at
 * the town image. Every lookup hands changed to the store as its callback.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

final class LocationArtwork {
  final AssetStore101 store; final Map<Integer,BufferedImage> images = new HashMap<>();
  final Map<Integer,String> assignments = new HashMap<>();
  final Runnable changed;
  LocationArtwork(Path home, Runnable changed) { store = AssetStore101.at(home); this.changed = changed;
    try { for (var line : new String(AssetStore101.readBytes(home.resolve("assets/scenery/index.tsv")),
        java.nio.charset.StandardCharsets.UTF_8).split("\n")) if (!line.isBlank() && !line.startsWith("#")) {
          var parts = line.strip().split("\t");
          // Each line must be a number, a tab and titan45/ followed by lowercase letters or
          // underscores ending in .jpg.
          if (parts.length != 2 || !parts[1].matches("titan45/[a-z_]+\\.jpg")) throw new IOException("Invalid scenery assignment"); assignments.put(Integer.parseInt(parts[0]), parts[1]); }
    } catch (IOException | NumberFormatException exception) { throw new IllegalStateException("Scenery index requires repair.", exception); }
    // Fetches the town image up front; it is the last fallback in location.
    named("town"); }
  BufferedImage image(int location) {
    if (location >= 1_600_000 && location <= 1_601_000) return named("merchants_ward");
    if (location >= 50_000_000 && location < 1_000_000_000) return named("castle");
    var name = assignments.get(location); return name == null ? null : store.image("assets/scenery/" + name, changed); }
  /**
   * Maps a name prefix to a folder, e.g. "event98_x" becomes events98/x.png, while unprefixed
   * names become titan45/name.jpg.
   */
  BufferedImage named(String name) { var relative = name.startsWith("adventure104_") ? "adventures104/" + name.substring(13) + ".png"
      : name.equals("stable99") ? "stable99.png" : name.startsWith("event98_") ? "events98/" + name.substring(8) + ".png"
      : java.util.Set.of("merchants_ward","point_exchange").contains(name) ? "titan75/" + name + ".png" : "titan45/" + name + ".jpg";
    // Paths with any character outside letters, digits, underscore and slash before the extension
    // are rejected, so a name such as "../x" returns null.
    if (!relative.matches("[A-Za-z0-9_/]+\\.(png|jpg)")) return null; return store.image("assets/scenery/" + relative, changed); }
  /// Special locations first, then the substitution or assigned scenery, falling back to town.
  BufferedImage location(int number, int generic, String substitution) {
    if (number >= 1_900_061 && number <= 1_900_096) return store.image("assets/ui130/prison-yard.png", changed);
    if (number == 190113) { var floor = store.image("assets/scenery/obsidian-alchemist113.png", changed);
      return floor == null ? named("town") : floor; }
    // A non-blank substitution is looked up by name, and if that gives no image the location
    // number is tried next.
    var image = generic == 38 ? named("point_exchange") : substitution.isBlank() ? image(number) : named(substitution);
    if (image == null) image = image(number);
    return image == null ? named("town") : image; }
  /**
   * Counts cached keys under assets/scenery/ while holding the lock on store.images.
   */
  int sceneCount() { synchronized (store.images) {
    return (int) store.images.keySet().stream().filter(key -> key.startsWith("assets/scenery/")).count(); } }
}
