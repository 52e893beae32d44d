/*
 * The asset store of an install root <home> (ds.home; <data>/versions/<v> under the launcher, which
 * has already checked the release the files came from). Paths handed to a store are relative to
 * <home>, such as "assets/classic/emojis68.png" or "assets/scenery/titan45/town.jpg", and name the
 * loose files there. The static reads are synchronous. image() answers from the images cache and
 * otherwise reads the file on a background thread, then runs every callback that waited for it;
 * a file that is missing or cannot be decoded is not cached and runs no callback, so a later
 * request tries again. cache is the folder under <home> for files the client keeps itself, such
 * as uploaded portraits. Every asset of this build is a loose file, so no path is remote.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** Reads and caches the artwork and data files of one install root. */
final class AssetStore101 {
    /** One store per absolute, normalised root, filled by at(); callers read it under the class lock. */
    static final Map<Path, AssetStore101> STORES = new LinkedHashMap<>();
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "asset-loader"); thread.setDaemon(true); return thread; });

    final Path home, cache;
    /** Decoded images by relative path; guarded by its own lock. */
    final Map<String, BufferedImage> images = new HashMap<>();
    /** Callbacks waiting for a path that is being read; guarded by the images lock. */
    private final Map<String, List<Runnable>> loading = new HashMap<>();

    private AssetStore101(Path home) { this.home = home; cache = home.resolve("cache"); }

    static synchronized AssetStore101 at(Path home) {
        return STORES.computeIfAbsent(home.toAbsolutePath().normalize(), AssetStore101::new);
    }

    static byte[] readBytes(Path file) throws IOException { return Files.readAllBytes(file); }

    /** Null when the bytes are in no format ImageIO can decode. */
    static BufferedImage readNow(Path file) throws IOException { return decode(readBytes(file)); }

    static BufferedImage decode(byte[] bytes) throws IOException { return ImageIO.read(new ByteArrayInputStream(bytes)); }

    /** SHA-256 of the bytes as 64 lowercase hex digits, the suffix of uploaded image names. */
    static String hash(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
    }

    /** False for every path: nothing is served other than the loose files under home. */
    boolean remote(String path) { return false; }

    /**
     * The cached image, or null while it loads. onLoaded runs on the loader thread once the image
     * is cached; requests made while a read is under way join it instead of starting another.
     */
    BufferedImage image(String path, Runnable onLoaded) {
        synchronized (images) {
            BufferedImage image = images.get(path);
            if (image != null) return image;
            List<Runnable> waiting = loading.get(path);
            if (waiting != null) { waiting.add(onLoaded); return null; }
            loading.put(path, new ArrayList<>(List.of(onLoaded)));
        }
        LOADER.execute(() -> load(path));
        return null;
    }

    private void load(String path) {
        BufferedImage image = null;
        try { image = readNow(home.resolve(path)); } catch (Exception unreadable) { }
        List<Runnable> waiting;
        synchronized (images) { if (image != null) images.put(path, image); waiting = loading.remove(path); }
        if (image != null) for (Runnable callback : waiting) callback.run();
    }
}
