/*
 * Checks, reads and stores uploaded player images in a portraits folder under the asset cache. A
 * name passes only if it fits the upload pattern ending in 64 hex digits. Bytes pass only if there
 * are at most 131072 of them and their AssetStore101.hash equals that suffix. read returns null
 * whenever a check fails or an IOException occurs, and it deletes any file it rejects. save writes
 * to a temp file and then renames it into place.
 */
package org.melvazo.client;

/**
 * Local cache of uploaded player images. Filenames end in the content hash of their bytes, so cached files are
 * checked against their names before use.
 */
final class UploadedImageCache104 {
    static boolean valid(String filename) {
        // The whole name must match, so it can never hold a path separator or "..". This keeps
        // every resolve inside the portraits folder.
        return filename.matches("upload-(avatar|art|clan|clanavatar|pet|mount|certificate)-[a-f0-9]{64}\\.png");
    }

    static java.nio.file.Path directory(ClassicSkin skin) {
        return AssetStore101.at(skin.root.getParent().getParent()).cache.resolve("portraits");
    }

    static boolean matches(String filename, byte[] bytes) {
        return valid(filename) && bytes.length <= 131_072
                && filename.endsWith(AssetStore101.hash(bytes) + ".png");
    }

    static java.awt.image.BufferedImage read(ClassicSkin skin, String filename) {
        if (!valid(filename)) return null;
        java.nio.file.Path file = directory(skin).resolve(filename);
        try {
            // With NOFOLLOW_LINKS a symbolic link counts as not a regular file, so the method
            // returns null and the link is left on disk.
            if (!java.nio.file.Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return null;
            // The size is checked before the read, so an oversized file is never loaded into
            // memory.
            if (java.nio.file.Files.size(file) > 131_072L) {
                java.nio.file.Files.delete(file);
                return null;
            }
            byte[] bytes = java.nio.file.Files.readAllBytes(file);
            if (!matches(filename, bytes)) {
                java.nio.file.Files.delete(file);
                return null;
            }
            java.awt.image.BufferedImage image = AssetStore101.decode(bytes);
            // A file that passes the hash check but decodes to an image wider or taller than 200
            // pixels is removed as well.
            if (image.getWidth() > 200 || image.getHeight() > 200) {
                java.nio.file.Files.delete(file);
                return null;
            }
            return image;
        } catch (java.io.IOException invalidCachedPortrait) {
            return null;
        }
    }

    static void save(ClassicSkin skin, String filename, byte[] bytes) throws java.io.IOException {
        if (!matches(filename, bytes)) throw new java.io.IOException("Portrait checksum mismatch");
        java.nio.file.Path directory = directory(skin);
        java.nio.file.Files.createDirectories(directory);
        java.nio.file.Path target = directory.resolve(filename);
        // The temp file is created in the target folder, so the move is a rename on one file
        // system. A reader never sees a half-written portrait.
        java.nio.file.Path temporary = java.nio.file.Files.createTempFile(directory, "portrait-", ".tmp");
        try {
            java.nio.file.Files.write(temporary, bytes);
            try {
                java.nio.file.Files.move(temporary, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException unsupported) {
                java.nio.file.Files.move(temporary, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path is gone. This only clears what is left when
            // the write or the move fails.
            java.nio.file.Files.deleteIfExists(temporary);
        }
    }
}
