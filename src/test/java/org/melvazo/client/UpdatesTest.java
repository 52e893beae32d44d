/*
 * Updates and launcher: the desktop launcher started as its own program (--check installs the signed
 * seed, --self-test renders the offline atlas), the in-client updater that Client.main starts in
 * launcher mode against a static file server, and the old-artwork cleanup at start. Every release
 * is signed here with a key pair made for the test; bad signatures and hashes are refused.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.update.Releases;

class UpdatesTest {
  /**
   * JUnit gives each test method a fresh temporary folder, so the installs and servers of one test
   * never see another's files.
   */
  @TempDir Path dir;
  /**
   * Each test gets its own Ed25519 pair, because JUnit makes a new instance per test method by
   * default.
   */
  final KeyPair keys = keys();

  @Test
  void launcherCheckInstallsSignedSeed() throws Exception {
    var app = launcherWithSeed(1, "");
    // Exit code 0 means the seed release passed its signature and hash checks and was installed as
    // version 1 under dir/data.
    assertEquals(0, launch(app, "--check").exitCode);
    assertEquals("1", Files.readString(dir.resolve("data/current.txt")));
    assertTrue(Files.isRegularFile(dir.resolve("data/versions/1/melvazo.jar")));
    // The seed's client.properties is expected to be copied into the data folder beside the
    // installed version.
    assertTrue(Files.isRegularFile(dir.resolve("data/client.properties")));
  }

  @Test
  void selfTestRendersOfflineAtlasOrFails() throws Exception {
    var app = launcherWithSeed(1, "");
    var run = launch(app, "--self-test");
    assertTrue(run.output.contains("PASS native startup"), run.output);
    assertTrue(Files.size(dir.resolve("data/native-smoke.png")) > 0);
    // Removing one asset makes the offline atlas incomplete, so the second self-test must exit
    // with 1 and print no PASS line.
    Files.delete(dir.resolve("data/versions/1/assets/titan/world.tsv"));
    run = launch(app, "--self-test");
    assertEquals(1, run.exitCode);
    assertFalse(run.output.contains("PASS"), run.output);
  }

  @Test
  void launcherRefusesBadSignatureOrHash() throws Exception {
    var app = launcherWithSeed(1, "");
    // The line is appended after signing, so the manifest bytes no longer match release.sig and
    // the launcher must reject the signature.
    Files.writeString(app.resolve("seed/release.properties"), "version=9\n", StandardOpenOption.APPEND);
    var run = launch(app, "--check");
    assertEquals(1, run.exitCode);
    assertTrue(run.output.contains("The release signature is not valid."), run.output);
    // A given hash replaces the computed one, so the manifest is validly signed but names a digest
    // the zip does not have.
    app = launcherWithSeed(1, "0".repeat(64));
    run = launch(app, "--check");
    assertTrue(run.output.contains("The bundled game files failed verification."), run.output);
    // Neither refused seed may leave a current version behind.
    assertFalse(Files.exists(dir.resolve("data/current.txt")));
  }

  @Test
  void clientStagesNewerReleaseFromUpdateAddress() throws Exception {
    // The install has version 1 current and the saved public key, so the updater can check
    // releases signed with this test's pair.
    var data = installed();
    var server = serve(release(Files.createDirectories(dir.resolve("updates")), 2, ""));
    try (var session = launcherMode(data, server, 1).start()) {
      var strip = Session.find(session.panel, JProgressBar.class, bar -> true);
      // The progress strip shows this text once the newer release is staged.
      Session.until(() -> strip.getString().equals("Update ready — restart to apply"));
      assertEquals(2, Releases.activate(data)); // staged complete and signed, as the next launcher start takes it
      assertEquals("2", Files.readString(data.resolve("current.txt")));
    } finally {
      server.stop(0);
      clearLauncherMode();
    }
  }

  @Test
  void clientRefusesBadUpdatesAndKnowsWhenCurrent() throws Exception {
    var data = installed();
    var updates = Files.createDirectories(dir.resolve("updates"));
    var server = serve(updates);
    var url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    try {
      release(updates, 2, "");
      // As in the launcher test, a line added after signing must make the client refuse the
      // release signature.
      Files.writeString(updates.resolve("release.properties"), "version=3\n", StandardOpenOption.APPEND);
      assertEquals("Client update failed: The release signature is not valid.", lastStatus(data, url, 1));
      // This release is signed correctly, but its hash matches neither zip, so only the download
      // check fails.
      release(updates, 2, "f".repeat(64));
      assertEquals("Client update failed: the downloaded files failed verification", lastStatus(data, url, 1));
      // A download that failed verification must leave no staged version folder.
      assertFalse(Files.exists(data.resolve("versions/2")));
      // With the running version equal to the served release, the updater reports being current
      // and downloads nothing.
      assertEquals("Client is up to date", lastStatus(data, url, 2));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void startRemovesArtworkOfVersionsBefore67() throws Exception {
    // The launcher installs version 67 first, so a current version folder with its classic artwork
    // exists before the client starts.
    assertEquals(0, launch(launcherWithSeed(67, ""), "--check").exitCode);
    var data = dir.resolve("data");
    var current = data.resolve("versions/67/assets/classic");
    var old = Files.createDirectories(data.resolve("versions/66/assets/classic"));
    Files.writeString(data.resolve("versions/66/melvazo.jar"), "jar");
    // A real image from the source assets is copied into the version 66 artwork folder under a
    // different name.
    Files.copy(Path.of("assets/classic/buttons55.png"), old.resolve("icons68.png"));
    Files.writeString(old.resolve("notes.txt"), "kept");
    var server = serve(Files.createDirectories(dir.resolve("updates")));
    // ds.home points the client at the version 67 folder; it is cleared in finally because system
    // properties are shared by the whole JVM.
    System.setProperty("ds.home", data.resolve("versions/67").toString());
    try (var session = launcherMode(data, server, 67).start()) {
      // The test expects the start to delete the old image but keep the text file beside it, and
      // to leave the current version's artwork in place.
      assertFalse(Files.exists(old.resolve("icons68.png")));
      assertTrue(Files.exists(old.resolve("notes.txt")));
      assertTrue(Files.exists(current.resolve("buttons55.png")));
    } finally {
      server.stop(0);
      clearLauncherMode();
      System.clearProperty("ds.home");
    }
  }

  /**
   * Holds the exit code and the process's standard output merged with its error stream.
   */
  record Run(int exitCode, String output) {}

  private static KeyPair keys() {
    // A missing Ed25519 provider becomes an unchecked exception so the field initializer can call
    // this.
    try { return KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); }
    catch (Exception failure) { throw new IllegalStateException(failure); }
  }

  /** Writes game-<v>.zip (melvazo.jar and the assets folder) and its signed manifest. */
  private Path release(Path folder, long version, String sha) throws Exception {
    // The zip is built in memory, so its size and SHA-256 come from exactly the bytes written to
    // the file.
    var bytes = new ByteArrayOutputStream();
    try (var zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("melvazo.jar"));
      // The jar entry holds only a line of text naming the version, enough to tell releases apart.
      zip.write(("version " + version).getBytes());
      try (var assets = Files.walk(Path.of("assets"))) {
        for (var file : assets.filter(Files::isRegularFile).toList()) {
          // Backslashes become slashes, so zip entry names look the same when the test runs on
          // Windows.
          zip.putNextEntry(new ZipEntry(file.toString().replace('\\', '/')));
          zip.write(Files.readAllBytes(file));
        }
      }
    }
    var file = "game-" + version + ".zip";
    Files.write(folder.resolve(file), bytes.toByteArray());
    // An empty sha means the real SHA-256 of the zip, in hex; any other value is written unchanged
    // to make a release whose hash check fails.
    if (sha.isEmpty()) sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
    // For example, version 2 gives "version=2\nfile=game-2.zip\nsize=…\nsha256=…\n"; these exact
    // bytes are signed and written.
    var manifest = ("version=" + version + "\nfile=" + file + "\nsize=" + bytes.size() + "\nsha256=" + sha + "\n").getBytes();
    var signer = Signature.getInstance("Ed25519");
    signer.initSign(keys.getPrivate());
    // The signature covers the manifest bytes as they are written below, so any later edit to
    // release.properties breaks it.
    signer.update(manifest);
    Files.write(folder.resolve("release.properties"), manifest);
    Files.write(folder.resolve("release.sig"), signer.sign());
    return folder;
  }

  /** A launcher folder (its start class, the rest from the build) and a seed holding a signed release. */
  private Path launcherWithSeed(long version, String sha) throws Exception {
    var app = Files.createTempDirectory(dir, "app");
    var launcher = Files.createDirectories(app.resolve("classes/org/melvazo/update")).resolve("DesktopLauncher.class");
    // Only the launcher's start class is copied here; the class path in launch puts this folder
    // before target/classes, so every other class comes from the build.
    Files.copy(Path.of("target/classes/org/melvazo/update/DesktopLauncher.class"), launcher);
    var seed = Files.createDirectories(app.resolve("seed"));
    // getEncoded gives the public key in its standard X.509 DER form.
    Files.write(seed.resolve("update-public.der"), keys.getPublic().getEncoded());
    Files.writeString(seed.resolve("client.properties"), "tls.certificateSha256=" + "00".repeat(32) + "\n");
    release(seed, version, sha);
    return app;
  }

  private Run launch(Path app, String argument) throws Exception {
    var builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", app.resolve("classes") + java.io.File.pathSeparator + Path.of("target/classes").toAbsolutePath(), "org.melvazo.update.DesktopLauncher", argument).redirectErrorStream(true);
    // The launcher's data folder is redirected into the temporary folder, where the assertions
    // look for current.txt and versions.
    builder.environment().put("TITANSWORDS_DATA_HOME", dir.resolve("data").toString());
    var process = builder.start();
    // All output is read before waitFor, so the child cannot block on a full output pipe.
    var output = new String(process.getInputStream().readAllBytes());
    return new Run(process.waitFor(), output);
  }

  /** An install as the launcher leaves it: the saved update key and version 1 current. */
  private Path installed() throws Exception {
    // Only the versions folder is created; current.txt names version 1 without any files for it.
    var data = Files.createDirectories(dir.resolve("data/versions"));
    Files.write(dir.resolve("data/update-public.der"), keys.getPublic().getEncoded());
    Files.writeString(dir.resolve("data/current.txt"), "1");
    // Returns dir/data, the parent of the versions folder.
    return data.getParent();
  }

  /** The JDK's static file server, as jwebserver runs it. */
  private static HttpServer serve(Path folder) {
    // Port 0 lets the system choose a free port, which callers read back through getAddress.
    var server = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0), folder, SimpleFileServer.OutputLevel.NONE);
    server.start();
    return server;
  }

  private static Session launcherMode(Path data, HttpServer server, long version) throws Exception {
    // These three properties put Client.main into launcher mode; they must be set before the
    // returned session starts, and clearLauncherMode removes them.
    System.setProperty("ds.install", data.toString());
    System.setProperty("ds.version", String.valueOf(version));
    System.setProperty("ds.updates", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    // The client started by this session is expected to check the server's address for updates.
    return new Session("");
  }

  private static void clearLauncherMode() {
    // Clears the JVM-wide launcher properties so that later tests start the client normally.
    for (var key : List.of("ds.install", "ds.version", "ds.updates")) System.clearProperty(key);
  }

  /** Runs the updater against the address and answers the last status it reported. */
  private static String lastStatus(Path data, String url, long version) throws Exception {
    var texts = new ArrayList<String>();
    // The updater is made on the event thread, and its status callback collects each reported text
    // in order.
    var updates = Session.edt(() -> new ClientUpdates(data, url, version, (percent, text) -> texts.add(text)));
    try {
      // The wait ends once the last status is none of the in-progress messages, which is the final
      // outcome of one check.
      Session.until(() -> !texts.isEmpty() && !texts.getLast().startsWith("Checking") && !texts.getLast().startsWith("Downloading")
          && !texts.getLast().startsWith("Installing"));
      // The list is read on the event thread, where the callback adds to it.
      return Session.edt(texts::getLast);
    } finally { updates.close(); }
  }
}
