/*
 * Plain stand-in for the game server, which is not part of this project; it holds no game logic.
 * It listens on the loopback address with TLS (key store stubs/server.p12, development password
 * "stubpass") and prints the certificate fingerprint as the client.properties line
 * tls.certificateSha256=... . Each connection gets HELLO first (listing only the capabilities
 * asked for), then every received frame is printed and recorded. The email login frames are
 * answered from an account file (one account a line: email TAB password TAB id:name[:level[:race]]
 * joined by commas; characters created through EMAIL_CREATE are kept in memory only). Every frame
 * is then also matched against the scenario text: a line "when TAB OP [TAB first field]" starts a
 * block, the indented lines below it are frames "OP TAB field TAB ...", "#" starts a comment, and
 * every matching block is sent in file order after any built-in answer (so a "when EMAIL_SELECT"
 * block follows WELCOME); a frame refused with EMAIL_ERROR gets no scenario frames.
 * Verification codes are always 123456 and are printed instead of mailed.
 * Start: java -cp target/classes org.melvazo.stub.GameServer [--port 7777] [--accounts FILE]
 * [--scenario FILE] [--hello DEVICE_ID,STATE_BLOCK_1]
 */
package org.melvazo.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.melvazo.net.StateBlocks;
import org.melvazo.net.Wire;

public final class GameServer implements AutoCloseable {
  static final String STORE_PASSWORD = "stubpass";
  static final String CODE = "123456";

  private record Block(String op, String first, List<Wire.Frame> frames) {
  }

  private static final class Account {
    String password;
    final List<String[]> characters = new ArrayList<>();

    Account(String password) {
      this.password = password;
    }
  }

  private static final class Session {
    final Socket socket;
    final DataOutputStream out;
    final StateBlocks.Encoder encoder = new StateBlocks.Encoder();
    volatile boolean blocks;
    String email;
    String character;

    Session(Socket socket) throws IOException {
      this.socket = socket;
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    synchronized void send(List<Wire.Frame> frames) throws IOException {
      for (var frame : blocks ? encoder.encode(frames) : frames) Wire.write(out, frame);
      out.flush();
    }
  }

  private final int requestedPort;
  private final SSLContext tls;
  private final String fingerprint;
  private final Map<String, Account> accounts = new LinkedHashMap<>();
  private final List<Block> scenario = new ArrayList<>();
  private final List<String> hello;
  private final List<Session> sessions = new CopyOnWriteArrayList<>();
  private final List<Wire.Frame> received = new ArrayList<>();
  private int nextId = 1;
  private ServerSocket server;
  private volatile boolean closed;

  public GameServer(int port, Path keyStore, Path accounts, String scenarioText, String... hello)
      throws IOException, GeneralSecurityException {
    requestedPort = port;
    this.hello = List.of(hello);
    var store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      store.load(in, STORE_PASSWORD.toCharArray());
    }
    var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, STORE_PASSWORD.toCharArray());
    tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    var certificate = store.getCertificate(store.aliases().nextElement());
    fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    for (var line : Files.readAllLines(accounts)) {
      if (line.isBlank()) continue;
      var parts = line.split("\t", -1);
      var account = new Account(parts[1]);
      if (parts.length > 2 && !parts[2].isBlank()) for (var entry : parts[2].split(",")) {
        var character = entry.strip().split(":", 4);
        add(account, Integer.parseInt(character[0]), character[1], character.length > 2 ? character[2] : "1",
            character.length > 3 ? character[3] : "");
      }
      this.accounts.put(parts[0], account);
    }
    for (var line : scenarioText.split("\\R")) {
      if (line.isBlank() || line.strip().startsWith("#")) continue;
      if (Character.isWhitespace(line.charAt(0))) {
        if (scenario.isEmpty()) throw new IllegalArgumentException("Frame before any when line: " + line);
        var parts = line.stripLeading().split("\t", -1);
        scenario.getLast().frames().add(new Wire.Frame(parts[0], List.of(parts).subList(1, parts.length)));
      } else {
        var parts = line.split("\t", -1);
        if (!parts[0].equals("when") || parts.length < 2 || parts.length > 3) {
          throw new IllegalArgumentException("Expected when<TAB>OP[<TAB>first field]: " + line);
        }
        scenario.add(new Block(parts[1], parts.length > 2 ? parts[2] : null, new ArrayList<>()));
      }
    }
  }

  private void add(Account account, int id, String name, String level, String race) {
    account.characters.add(new String[] {String.valueOf(id), name, level, race});
    nextId = Math.max(nextId, id + 1);
  }

  public GameServer start() throws IOException {
    server = tls.getServerSocketFactory().createServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
    System.out.println("Stand-in game server on " + server.getInetAddress().getHostAddress() + ":" + port());
    System.out.println("tls.certificateSha256=" + fingerprint);
    var acceptor = new Thread(() -> {
      while (!closed) {
        try {
          var socket = server.accept();
          var client = new Thread(() -> serve(socket), "stub-client");
          client.setDaemon(true);
          client.start();
        } catch (IOException error) {
          if (!closed) System.out.println("Accept failed: " + error.getMessage());
        }
      }
    }, "stub-accept");
    acceptor.setDaemon(true);
    acceptor.start();
    return this;
  }

  public int port() {
    return server.getLocalPort();
  }

  public String fingerprint() {
    return fingerprint;
  }

  private void serve(Socket socket) {
    Session session = null;
    try (socket) {
      session = new Session(socket);
      sessions.add(session);
      session.send(List.of(new Wire.Frame("HELLO", hello)));
      var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      while (true) {
        var frame = Wire.read(in);
        System.out.println("<- " + frame.op() + " " + frame.fields());
        if (frame.op().equals("DEVICE_ID")) {
          session.blocks = hello.contains(StateBlocks.CAP) && frame.fields().contains(StateBlocks.CAP);
        }
        var answer = new ArrayList<Wire.Frame>();
        account(session, frame, answer);
        // A refused email frame gets its EMAIL_ERROR alone.
        if (answer.isEmpty() || !answer.getLast().op().equals("EMAIL_ERROR")) for (var block : scenario) {
          if (block.op().equals(frame.op()) && (block.first() == null
              || !frame.fields().isEmpty() && frame.at(0).equals(block.first()))) answer.addAll(block.frames());
        }
        session.send(answer);
        synchronized (received) {
          received.add(frame);
          received.notifyAll();
        }
      }
    } catch (IOException | RuntimeException error) {
      if (!closed) System.out.println("Connection ended: " + error);
    } finally {
      sessions.remove(session);
    }
  }

  /** Answers the email account frames; other ops get nothing here. */
  private synchronized void account(Session session, Wire.Frame frame, List<Wire.Frame> answer) {
    var fields = frame.fields();
    var own = session.email == null ? null : accounts.get(session.email);
    switch (frame.op()) {
      case "EMAIL_LOGIN" -> {
        var account = accounts.get(fields.get(0));
        if (account == null || !account.password.equals(fields.get(1))) {
          answer.add(Wire.of("EMAIL_ERROR", "Wrong email or password."));
        } else {
          session.email = fields.get(0);
          listing(session.email, account, answer);
        }
      }
      case "EMAIL_SELECT" -> {
        var chosen = own == null ? null
            : own.characters.stream().filter(c -> c[0].equals(fields.get(0))).findFirst().orElse(null);
        if (chosen == null) {
          answer.add(Wire.of("EMAIL_ERROR", "Sign in and choose one of your characters."));
        } else {
          session.character = chosen[1];
          answer.add(Wire.of("WELCOME", chosen[1]));
        }
      }
      case "EMAIL_CREATE" -> {
        var name = fields.get(0).strip();
        if (own == null) {
          answer.add(Wire.of("EMAIL_ERROR", "Sign in with your email first."));
        } else if (name.isEmpty() || accounts.values().stream()
            .anyMatch(a -> a.characters.stream().anyMatch(c -> c[1].equalsIgnoreCase(name)))) {
          answer.add(Wire.of("EMAIL_ERROR", "That character name is not available."));
        } else {
          add(own, nextId, name, "1", fields.get(1));
          // In the world the settings book shows the new name; at login the list is sent again.
          if (session.character != null) answer.add(Wire.of("EMAIL_CHARACTER_CREATED", name));
          else listing(session.email, own, answer);
        }
      }
      case "EMAIL_REQUEST" -> {
        System.out.println("Verification code for " + fields.get(1) + ": " + CODE);
        answer.add(Wire.of("EMAIL_SENT"));
      }
      case "EMAIL_VERIFY" -> {
        var account = accounts.get(fields.get(1));
        var password = fields.get(3);
        if (!fields.get(2).equals(CODE)) {
          answer.add(Wire.of("EMAIL_ERROR", "Wrong verification code."));
        } else if (fields.get(0).equals("RESET")) {
          if (account == null) {
            answer.add(Wire.of("EMAIL_ERROR", "No account uses that email."));
          } else {
            account.password = password;
            answer.add(Wire.of("EMAIL_LINKED", "Password changed. Sign in with the new password."));
          }
        } else if (account == null) {
          accounts.put(fields.get(1), new Account(password));
          answer.add(Wire.of("EMAIL_LINKED", "Email verified. Sign in with your email and password."));
        } else if (fields.get(0).equals("LINK") && account.password.equals(password)) {
          answer.add(Wire.of("EMAIL_LINKED", "Email linked."));
        } else {
          answer.add(Wire.of("EMAIL_ERROR", "That email already has an account."));
        }
      }
      default -> {
      }
    }
  }

  private static void listing(String email, Account account, List<Wire.Frame> answer) {
    answer.add(Wire.of("EMAIL_ACCOUNT", email));
    for (var character : account.characters) answer.add(Wire.of("EMAIL_CHARACTER", (Object[]) character));
    answer.add(Wire.of("EMAIL_READY"));
  }

  /** Returns the first received frame with this op that no earlier call returned, or null on timeout. */
  public Wire.Frame await(String op, Duration timeout) throws InterruptedException {
    var end = System.nanoTime() + timeout.toNanos();
    synchronized (received) {
      while (true) {
        for (var iterator = received.iterator(); iterator.hasNext();) {
          var frame = iterator.next();
          if (frame.op().equals(op)) {
            iterator.remove();
            return frame;
          }
        }
        var left = end - System.nanoTime();
        if (left <= 0) return null;
        TimeUnit.NANOSECONDS.timedWait(received, left);
      }
    }
  }

  /** Sends a frame to every connected client now. */
  public void push(Wire.Frame frame) {
    for (var session : sessions) {
      try {
        session.send(List.of(frame));
      } catch (IOException error) {
        System.out.println("Push failed: " + error.getMessage());
      }
    }
  }

  @Override
  public void close() throws IOException {
    closed = true;
    for (var session : sessions) session.socket.close();
    if (server != null) server.close();
  }

  public static void main(String[] args) throws Exception {
    var port = 7777;
    var accounts = Path.of("stubs/accounts.tsv");
    var scenario = Path.of("stubs/scenario.txt");
    var hello = new String[0];
    for (var index = 0; index < args.length; index += 2) {
      switch (args[index]) {
        case "--port" -> port = Integer.parseInt(args[index + 1]);
        case "--accounts" -> accounts = Path.of(args[index + 1]);
        case "--scenario" -> scenario = Path.of(args[index + 1]);
        case "--hello" -> hello = args[index + 1].split(",");
        default -> throw new IllegalArgumentException("Unknown option " + args[index]);
      }
    }
    new GameServer(port, Path.of("stubs/server.p12"), accounts, Files.readString(scenario), hello).start();
    Thread.currentThread().join();
  }
}
