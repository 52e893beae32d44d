/*
 * Finds the per-user data directory, checks the bundled release against its signature and hash,
 * and installs it into a numbered version directory under a file lock. It then starts that
 * version's client jar in a separate Java process, or runs a smoke test. main calls dataRoot, then
 * prepare, then command. These share state through files in the data directory: current.txt,
 * versions/, the saved update key and update.lock.
 */
package org.melvazo.update;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.melvazo.client.DesktopSmoke;

public final class DesktopLauncher {
    /**
     * An absolute TITANSWORDS_DATA_HOME overrides the OS default. On Linux with XDG_DATA_HOME
     * unset or relative and home /home/a, the result is /home/a/.local/share/titanswords. Any OS
     * other than Mac or Linux throws.
     */
    static Path dataRoot(String os, Path home, Map<String, String> environment) {
        String explicit = environment.getOrDefault("TITANSWORDS_DATA_HOME", "");
        if (!explicit.isBlank()) {
            Path path = Path.of(explicit);
            if (!path.isAbsolute()) throw new IllegalArgumentException("TITANSWORDS_DATA_HOME must be an absolute path.");
            return path.normalize();
        }
        if (os.startsWith("Mac")) return home.resolve("Library/Application Support/TitanSwords");
        if (os.startsWith("Linux")) {
            String xdg = environment.getOrDefault("XDG_DATA_HOME", "");
            Path base = xdg.isBlank() || !Path.of(xdg).isAbsolute() ? home.resolve(".local/share") : Path.of(xdg);
            return base.resolve("titanswords");
        }
        throw new IllegalArgumentException("Use the Windows installer on Windows.");
    }

    /**
     * Returns the version whose jar is run. Every file is read and verified before the data
     * directory is touched, so a damaged seed changes nothing.
     */
    static long prepare(Path seed, Path data) throws Exception {
        final byte[] key = Files.readAllBytes(seed.resolve("update-public.der"));
        final byte[] properties = Files.readAllBytes(seed.resolve("release.properties"));
        final byte[] signature = Files.readAllBytes(seed.resolve("release.sig"));
        final Releases.Manifest manifest = Releases.verify(properties, signature, key);
        final Path bundledPayload = seed.resolve(manifest.file());
        // The payload must match both the signed size and the signed hash before it is unpacked.
        if (Files.size(bundledPayload) != manifest.size() || !Releases.hash(bundledPayload).equals(manifest.sha())) {
            throw new IOException("The bundled game files failed verification. Download the installer again.");
        }
        Files.createDirectories(data.resolve("versions"));
        // The exclusive lock makes concurrent launches take turns, so two processes never install
        // or switch versions at the same time.
        try (FileChannel channel = FileChannel.open(data.resolve("update.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            final Path savedKey = data.resolve("update-public.der");
            // The first run pins the update key, and later installers must carry the identical
            // bytes or startup stops.
            if (Files.exists(savedKey) && !Arrays.equals(Files.readAllBytes(savedKey), key)) {
                throw new IOException("The saved update key differs from this installer. Contact support.");
            }
            if (!Files.exists(savedKey)) Files.write(savedKey, key, StandardOpenOption.CREATE_NEW);
            // Copies client.properties only when it is missing, so existing settings survive
            // reinstalls.
            if (!Files.exists(data.resolve("client.properties"))) {
                Files.copy(seed.resolve("client.properties"), data.resolve("client.properties"));
            }
            // A missing current.txt counts as version 0, so any signed version installs. A saved
            // version equal to or newer than the bundled one is never replaced by it.
            final long current = Files.exists(data.resolve("current.txt"))
                    ? Long.parseLong(Files.readString(data.resolve("current.txt")).strip()) : 0L;
            if (current < manifest.version()) {
                final Path selected = data.resolve("versions/" + manifest.version());
                if (!Files.exists(selected)) {
                    // Unpacks into a uniquely named stage directory and moves it into place
                    // atomically, so versions/<n> only appears once it is complete. The finally
                    // block removes the stage if anything failed before the move.
                    final Path stage = data.resolve("versions/stage-" + UUID.randomUUID());
                    try {
                        Releases.unpack(bundledPayload, stage);
                        Files.write(stage.resolve("release.properties"), properties);
                        Files.write(stage.resolve("release.sig"), signature);
                        Files.writeString(stage.resolve("ready.txt"), manifest.sha());
                        Files.move(stage, selected, StandardCopyOption.ATOMIC_MOVE);
                    } finally { if (Files.exists(stage)) Releases.removeStage(stage); }
                }
                // ready.txt holding the manifest hash marks a finished install. This check also
                // covers a version directory left by an earlier run.
                if (!Files.isRegularFile(selected.resolve("melvazo.jar"))
                        || !Files.isRegularFile(selected.resolve("ready.txt"))
                        || !Files.readString(selected.resolve("ready.txt")).equals(manifest.sha())) {
                    throw new IOException("Incomplete saved game version. Contact support before removing any files.");
                }
                // Records the new version only after the directory has passed the checks above.
                Releases.atomicText(data.resolve("current.txt"), Long.toString(manifest.version()));
            }
            // Whatever version Releases.activate reports must still have its jar, or startup fails
            // rather than launching nothing.
            final long selected = Releases.activate(data);
            final Path jar = data.resolve("versions/" + selected + "/melvazo.jar");
            if (!Files.isRegularFile(jar)) {
                throw new IOException("The selected game version is missing. Contact support before removing settings.");
            }
            return selected;
        }
    }

    /**
     * The client runs with ds.home set to the version directory, while ds.userhome and ds.install
     * both point at the data root.
     */
    static List<String> command(Path java, Path data, long version) {
        final Path selected = data.resolve("versions/" + version);
        return List.of(java.toString(),
                "-Dds.home=" + selected,
                "-Dds.userhome=" + data,
                "-Dds.install=" + data,
                "-Dds.version=" + version,
                "-Dapple.awt.application.name=TitanSwords & Sorcery",
                "-cp", selected.resolve("melvazo.jar").toString(),
                "org.melvazo.client.Client");
    }

    public static void main(String[] arguments) {
        // --check and --self-test run without dialogs or starting the client; --check only
        // verifies and prepares the files, then exits 0.
        final boolean dialogs = !Arrays.asList(arguments).contains("--check")
                && !Arrays.asList(arguments).contains("--self-test");
        try {
            // The seed directory sits beside the launcher's own jar or class location.
            final Path application = Path.of(DesktopLauncher.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getParent();
            final Path data = dataRoot(System.getProperty("os.name"),
                    Path.of(System.getProperty("user.home")), System.getenv());
            final long version = prepare(application.resolve("seed"), data);
            final Path java = Path.of(System.getProperty("java.home"), "bin", "java");
            if (!Files.isRegularFile(java)) throw new IOException("The bundled Java runtime is missing.");
            if (Arrays.asList(arguments).contains("--self-test")) {
                DesktopSmoke.run(data.resolve("versions/" + version));
                System.out.println("PASS native startup, signed content, map, fonts and Java Sound; version " + version);
            } else if (dialogs) {
                // Logs over 2 MiB (2,097,152 bytes) are moved to client.previous.log, replacing an
                // older copy, before new output is appended.
                final Path logs = data.resolve("logs"); Files.createDirectories(logs);
                final Path log = logs.resolve("client.log");
                if (Files.exists(log) && Files.size(log) > 2_097_152) {
                    Files.move(log, logs.resolve("client.previous.log"), StandardCopyOption.REPLACE_EXISTING);
                }
                // The client is started but not waited on, so the launcher exits 0 while the game
                // keeps running.
                new ProcessBuilder(command(java, data, version)).directory(data.toFile())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
                        .start();
            }
        } catch (Exception failure) {
            System.err.println("TitanSwords startup failed: " + failure.getMessage());
            // Dialogs appear only in normal launches with a display; every failure exits with
            // status 1.
            if (dialogs && !GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null,
                        "TitanSwords could not start.\n" + failure.getMessage(), "TitanSwords & Sorcery",
                        JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }
        System.exit(0);
    }
}
