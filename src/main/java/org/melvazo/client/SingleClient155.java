/*
 * Allows one running client per user state folder (ds.userhome, else ds.home, else the working
 * directory, as Client resolves them). require() takes an exclusive lock on runtime/client.lock in
 * that folder and holds it until the process ends, so a second client started on the same folder
 * is refused with an IllegalStateException before any window opens. Calling it again in the
 * process that holds the lock does nothing.
 */
package org.melvazo.client;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class SingleClient155 {
    /** Kept for the life of the process; its channel stays open with it. */
    private static FileLock held;

    private SingleClient155() { }

    static synchronized void require() {
        if (held != null) return;
        final Path home = Path.of(System.getProperty("ds.home", "."));
        final Path state = Path.of(System.getProperty("ds.userhome", home.toString()));
        final Path file = state.resolve("runtime/client.lock");
        try {
            Files.createDirectories(file.getParent());
            final FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            held = channel.tryLock();
            if (held == null) {
                channel.close();
                throw new IllegalStateException("The client is already running for " + state.toAbsolutePath() + ".");
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot lock " + file.toAbsolutePath() + ": " + error.getMessage(), error);
        }
    }
}
