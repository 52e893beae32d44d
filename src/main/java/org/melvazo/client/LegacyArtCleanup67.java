/*
 * Deletes image files from the assets folders of installed client versions numbered below 67, once
 * the install's current version is 67 or newer and the running version directory matches it. run()
 * takes the install root from the ds.install property and reports any exception to stderr instead
 * of throwing it. clean() returns 0 at the first failed check and otherwise returns how many files
 * it deleted.
 */
package org.melvazo.client;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

final class LegacyArtCleanup67 {
    static void run(Path version) {
        String install = System.getProperty("ds.install");
        if (install == null) return;
        try { clean(Path.of(install), version); }
        catch (Exception error) { System.err.println("Old client artwork cleanup could not finish: " + error.getClass().getSimpleName()); }
    }

    static int clean(Path root, Path current) throws IOException {
        // Both paths are normalized, so the equality test against versions/<backend> works for
        // relative paths or ones containing "..".
        root = root.toAbsolutePath().normalize(); current = current.toAbsolutePath().normalize();
        // Refuse to work through links or special files anywhere on the install path.
        for (var path = root; path != null; path = path.getParent())
            if (Files.isSymbolicLink(path) || Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) return 0;
        // current.txt holds the decimal version, and strip removes a trailing newline, e.g. "67\n"
        // gives "67"; a missing file throws, and run() reports it.
        String backend = Files.readString(root.resolve("current.txt")).strip();
        // A digit string too long for a long makes parseLong throw, which run() also reports.
        if (!backend.matches("[0-9]+") || Long.parseLong(backend) < 67) return 0;
        var versions = root.resolve("versions");
        // Deletion goes ahead only when the running directory is versions/<backend> and contains
        // the classic buttons image.
        if (Files.isSymbolicLink(versions) || Files.readAttributes(versions, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()
                || !current.equals(versions.resolve(backend)) || !Files.isRegularFile(current.resolve("assets/classic/buttons55.png"))) return 0;
        // A one-element array lets the anonymous visitor increment the count, since captured
        // locals must be effectively final.
        int[] removed = {0};
        try (var paths = Files.list(versions)) {
            for (var old : paths.toList()) {
                String name = old.getFileName().toString();
                // A directory qualifies only if its name is numeric and below 67 and it holds
                // melvazo.jar, e.g. "66"; "67" or "beta" is skipped.
                if (!name.matches("[0-9]+") || Long.parseLong(name) >= 67 || Files.isSymbolicLink(old)
                        || Files.readAttributes(old, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()
                        || !Files.isRegularFile(old.resolve("melvazo.jar"))) continue;
                var assets = old.resolve("assets"); if (!Files.isDirectory(assets, LinkOption.NOFOLLOW_LINKS)
                        || Files.readAttributes(assets, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) continue;
                // The walk skips linked or special subdirectories and deletes regular image files
                // matched by extension in any letter case, e.g. "Icon.PNG". A failed delete throws
                // and ends the cleanup, and files already removed stay deleted.
                Files.walkFileTree(assets, new SimpleFileVisitor<>() {
                    @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                        return attributes.isOther() || attributes.isSymbolicLink() ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                        var lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (attributes.isRegularFile() && !attributes.isSymbolicLink() && lower.matches(".*\\.(png|jpg|jpeg|gif|bmp|ico|webp)$")) { Files.delete(file); removed[0]++; }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
        return removed[0];
    }
}
