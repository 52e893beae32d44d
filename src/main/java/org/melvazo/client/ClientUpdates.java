/*
 * In-client updater for launcher installs. On a background thread it fetches release.properties and
 * release.sig from the update address, checks them with the update key the launcher saved in the
 * install folder, and, when the signed version is newer than the running one, downloads the named
 * payload, checks its size and SHA-256 and stages it as versions/<version> under update.lock, the
 * way the launcher does. The launcher switches to it on the next start. Progress and failures go
 * to the status callback on the event thread; nothing is thrown, and close stops the work.
 */
package org.melvazo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.melvazo.update.Releases;

/**
 * Each instance makes one update pass: the constructor starts the worker, and close only cuts that
 * pass short.
 */
final class ClientUpdates {
    /** Receives progress (0-100) and the text for the status strip. */
    interface Status { void update(int percent, String text); }

    private final Path install;
    private final String baseUrl;
    private final long version;
    private final Status status;
    /**
     * The NORMAL policy follows redirects except from HTTPS to HTTP; the 5-second limit covers
     * only connecting.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final Thread worker = new Thread(this::run, "client-updates");
    /**
     * Volatile because the worker thread and the event thread both read it.
     */
    private volatile boolean closed;

    ClientUpdates(Path install, String baseUrl, long version, Status status) {
        this.install = install; this.baseUrl = baseUrl; this.version = version; this.status = status;
        // As a daemon, the worker does not keep the JVM alive at exit. The fields are assigned
        // before start, so run sees them.
        worker.setDaemon(true); worker.start();
    }

    void close() { closed = true; worker.interrupt(); }

    private void report(int percent, String text) {
        // closed is checked again when the event thread runs the task, so messages queued before
        // close are dropped.
        SwingUtilities.invokeLater(() -> { if (!closed) status.update(percent, text); });
    }

    private void run() {
        Path download = null;
        try {
            report(0, "Checking for client updates");
            // Both files are kept as raw bytes because these exact bytes are later written into
            // the staged folder.
            final byte[] properties = fetch("release.properties"), signature = fetch("release.sig");
            final Releases.Manifest manifest = Releases.verify(properties, signature, Files.readAllBytes(install.resolve("update-public.der")));
            // An equal version also counts as up to date, so only a strictly newer manifest goes
            // further.
            if (manifest.version() <= version) { report(100, "Client is up to date"); return; }
            final Path versions = Files.createDirectories(install.resolve("versions"));
            final Path selected = versions.resolve(Long.toString(manifest.version()));
            // If the version folder already exists, the download is skipped and only the
            // completeness check below runs.
            if (!Files.exists(selected)) {
                // The temporary file lives in the versions folder, and the finally block deletes
                // it on every path.
                download = Files.createTempFile(versions, "download-", ".part");
                save(manifest, download);
                // Size and hash are checked only after the whole body is saved.
                if (Files.size(download) != manifest.size() || !Releases.hash(download).equals(manifest.sha()))
                    throw new IOException("the downloaded files failed verification");
                report(100, "Installing client update");
                // update.lock is held while staging. The second exists check is needed because
                // another process may have staged this version while this one waited for the lock.
                try (FileChannel channel = FileChannel.open(install.resolve("update.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
                    if (!Files.exists(selected)) {
                        final Path stage = versions.resolve("stage-" + UUID.randomUUID());
                        try {
                            Releases.unpack(download, stage);
                            Files.write(stage.resolve("release.properties"), properties);
                            Files.write(stage.resolve("release.sig"), signature);
                            Files.writeString(stage.resolve("ready.txt"), manifest.sha());
                            // The atomic move makes the version folder appear complete or not at
                            // all. If any earlier step throws, the finally block removes the
                            // half-built stage.
                            Files.move(stage, selected, StandardCopyOption.ATOMIC_MOVE);
                        } finally { if (Files.exists(stage)) Releases.removeStage(stage); }
                    }
                }
            }
            // The check runs for a fresh stage and for a folder that was already there. ready.txt
            // must hold exactly the manifest's SHA.
            if (!Files.isRegularFile(selected.resolve("melvazo.jar")) || !Files.isRegularFile(selected.resolve("ready.txt"))
                    || !Files.readString(selected.resolve("ready.txt")).equals(manifest.sha()))
                throw new IOException("saved version " + manifest.version() + " is incomplete");
            report(100, "Update ready — restart to apply");
        } catch (Exception failure) {
            // After close, failures are silent. An exception with no message, such as the
            // interruption thrown from save, is shown by its class name.
            if (!closed) report(0, "Client update failed: " + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()));
        } finally {
            try { if (download != null) Files.deleteIfExists(download); } catch (IOException ignored) {}
        }
    }

    private HttpRequest request(String name) {
        return HttpRequest.newBuilder(URI.create(baseUrl).resolve(name)).timeout(Duration.ofSeconds(20)).GET().build();
    }

    private byte[] fetch(String name) throws Exception {
        final HttpResponse<byte[]> response = http.send(request(name), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) throw new IOException(name + " answered HTTP " + response.statusCode());
        return response.body();
    }

    private void save(Releases.Manifest manifest, Path target) throws Exception {
        final HttpResponse<InputStream> response = http.send(request(manifest.file()), HttpResponse.BodyHandlers.ofInputStream());
        // The body stream is opened in the try block, so it is closed even when the status check
        // throws.
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
            if (response.statusCode() != 200) throw new IOException(manifest.file() + " answered HTTP " + response.statusCode());
            final byte[] buffer = new byte[65536];
            long received = 0; int shown = -1;
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (closed) throw new InterruptedException();
                received += n;
                // The size check comes before the write, so the file never grows past the
                // announced size. With a size of 0, the first chunk throws here, before the
                // division below.
                if (received > manifest.size()) throw new IOException("the download is larger than announced");
                out.write(buffer, 0, n);
                // For a 1,000,000-byte payload, a first chunk of 65,536 bytes gives 6; a report is
                // sent only when the value changes.
                final int percent = (int) (received * 100 / manifest.size());
                if (percent != shown) report(shown = percent, "Downloading client update — " + percent + "%");
            }
        }
    }
}
