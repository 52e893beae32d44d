/*
 * Test harness: runs the stand-in game server on a free port with a scenario, starts the client
 * through Client.main pointed at it (ds.host, ds.port and a client.properties holding the server's
 * fingerprint), signs in through the sign-in view and the account window, and offers waits on the
 * event thread and on the frames the server receives. The translation stand-in serves every client.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;
import org.melvazo.stub.GameServer;
import org.melvazo.stub.TranslationServer;

final class Session implements AutoCloseable {
  /** The translation stand-in every client's language controls call (Language86 reads the setting once). */
  static final TranslationServer TRANSLATION;

  static {
    try {
      TRANSLATION = new TranslationServer(0, Path.of("stubs/translation-words.tsv")).start();
    } catch (java.io.IOException exception) {
      throw new java.io.UncheckedIOException(exception);
    }
    System.setProperty("titan.translation.url", TRANSLATION.url());
  }

  final GameServer server;
  final Path state;
  ClientPanel panel;

  Session(String scenario) throws Exception {
    server = new GameServer(0, Path.of("stubs/server.p12"), Path.of("stubs/accounts.tsv"), scenario).start();
    state = Files.createTempDirectory("melvazo-state");
    Files.writeString(state.resolve("client.properties"), "tls.certificateSha256=" + server.fingerprint() + "\n");
  }

  /** Starts the client as its main class does, against this server, with the given fingerprint. */
  Session start(String fingerprint) throws Exception {
    Files.writeString(state.resolve("client.properties"), "tls.certificateSha256=" + fingerprint + "\n");
    var before = List.of(Frame.getFrames());
    System.setProperty("ds.host", "127.0.0.1");
    System.setProperty("ds.port", String.valueOf(server.port()));
    System.setProperty("ds.userhome", state.toString());
    Client.main(new String[0]);
    until(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> !before.contains(f) && f.isShowing()));
    panel = edt(() -> Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f))
        .map(f -> find(f, ClientPanel.class, p -> true)).findFirst().orElseThrow());
    return this;
  }

  Session start() throws Exception {
    return start(server.fingerprint());
  }

  /** Types the login name and password into the sign-in view and presses sign in. */
  void typeLogin(String email, String password) throws Exception {
    edt(() -> {
      var login = find(panel, ClassicLogin.class, l -> true);
      login.savedNames.getEditor().setItem(email);
      login.password.setText(password);
      login.sign.doClick();
      return null;
    });
  }

  /** Signs in as the example account and plays its first character, up to WELCOME. */
  Session signIn() throws Exception {
    typeLogin("hero@example.com", "secret");
    var play = until(() -> button(w -> true, "Play selected character"));
    edt(() -> { play.doClick(); return null; });
    until(() -> panel.online);
    return this;
  }

  /** The first showing button with that text in a window matching the filter, or null. */
  AbstractButton button(Predicate<Window> windows, String text) {
    for (var window : Window.getWindows())
      if (window.isShowing() && windows.test(window)) {
        var found = find(window, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
        if (found != null) return found;
      }
    return null;
  }

  /** The frame the server received next with that op; fails after five seconds. */
  Wire.Frame received(String op) throws InterruptedException {
    var frame = server.await(op, Duration.ofSeconds(5));
    assertNotNull(frame, op + " did not arrive");
    return frame;
  }

  static <T> T edt(Callable<T> task) throws Exception {
    var result = new AtomicReference<T>();
    var failure = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception exception) {
        failure.set(exception);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /** Polls on the event thread until the value is non-null (or true); fails after ten seconds. */
  static <T> T until(Callable<T> value) throws Exception {
    long end = System.nanoTime() + 10_000_000_000L;
    while (System.nanoTime() < end) {
      T current = edt(value);
      if (current != null && !Boolean.FALSE.equals(current)) return current;
      Thread.sleep(50);
    }
    throw new AssertionError("condition not met in time");
  }

  static void until(BooleanSupplier condition) throws Exception {
    until(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
  }

  static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
    for (var child : root.getComponents()) {
      if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
      if (child instanceof Container nested) {
        var found = find(nested, type, test);
        if (found != null) return found;
      }
    }
    if (root instanceof Window window)
      for (var owned : window.getOwnedWindows()) {
        var found = find(owned, type, test);
        if (found != null) return found;
      }
    return null;
  }

  /** The text fields under root in layout order, leaving out formatted ones (spinner editors). */
  static List<javax.swing.JTextField> fields(Container root) {
    var found = new java.util.ArrayList<javax.swing.JTextField>();
    for (var child : root.getComponents()) {
      if (child instanceof javax.swing.JTextField field && !(child instanceof javax.swing.JFormattedTextField)) found.add(field);
      else if (child instanceof Container nested) found.addAll(fields(nested));
    }
    return found;
  }

  /** Clicks later: the button's action may open a modal dialog. */
  static void click(AbstractButton button) {
    SwingUtilities.invokeLater(button::doClick);
  }

  /** Presses a button of the showing dialog that holds it, after filling the dialog's text fields in order. */
  void answer(String text, String... typed) throws Exception {
    var pressed = until(() -> button(w -> w instanceof javax.swing.JDialog, text));
    edt(() -> {
      var fields = fields(SwingUtilities.getWindowAncestor(pressed));
      for (int i = 0; i < typed.length; i++) fields.get(i).setText(typed[i]);
      pressed.doClick();
      return null;
    });
  }

  /** Forgets the frames with this op received so far. */
  void drain(String op) throws Exception {
    while (server.await(op, Duration.ZERO) != null) {}
  }

  @Override
  public void close() throws Exception {
    if (panel != null) edt(() -> {
      var window = SwingUtilities.getWindowAncestor(panel);
      if (window != null) window.dispose();
      for (var other : Window.getWindows()) if (other.isDisplayable() && !(other instanceof Frame)) other.dispose();
      return null;
    });
    server.close();
  }
}
