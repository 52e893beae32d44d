/*
 * The hub of the client window. It shows the sign-in view first, opens the server connection when
 * the player signs in, and runs the email account exchange (AccountPanel57) up to WELCOME, when
 * the game view replaces the sign-in view. Every frame from the connection is queued onto the
 * Swing event thread through UiFrameQueue90, kept in the session state that the views read (many
 * of them by reflection, so those members are declared here under the names they look up) and
 * handed to the views that consume it. Outgoing commands leave through send, which builds one
 * Wire frame per call and queues it on the connection.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.melvazo.net.Wire;

public class ClientPanel extends JPanel {
  final Path home;
  final String host;
  final int port;
  final String certificateSha256;
  final ClassicSkin skin;
  /** The current session; null before the first sign-in. */
  volatile Connection connection;
  /** Latest state frames; null until the server sends them. */
  Wire.Frame room, self, mana, staff, religion, groupState;
  List<Wire.Frame> items = new ArrayList<>(), groupMembers = new ArrayList<>(), estateGuilds = new ArrayList<>();
  String selectedItem, selectedPlayer = "", groupLeader = "";
  /** True from WELCOME until the connection closes. */
  boolean online;

  private final UiFrameQueue90 frames = new UiFrameQueue90(this::receive);
  private final JProgressBar progress = new JProgressBar(0, 100);
  private ClassicLogin login;
  private AccountPanel57 account;
  private TitanDialog accountDialog;
  /** The game view: log, chat line and say button. */
  final JTextPane log = new JTextPane();
  final JScrollPane logScroll = new JScrollPane(log);
  final JTextField chat = new JTextField();
  final JButton say = new JButton("Say");
  private final JPanel game = new JPanel(new BorderLayout());

  public ClientPanel(Path home, String host, int port, String certificateSha256) {
    super(null);
    this.home = home;
    this.host = host;
    this.port = port;
    this.certificateSha256 = certificateSha256 == null ? "" : certificateSha256;
    skin = new ClassicSkin(home);
    setPreferredSize(new Dimension(1360, 900));
    setBackground(TitanTheme.BACK);
    progress.setUI(new RealmChrome127.ProgressUI());
    progress.setStringPainted(true);
    progress.setString("");
    progress.setValue(100);
    add(progress);
    log.setEditable(false);
    var line = new JPanel(new BorderLayout());
    line.add(chat);
    line.add(say, BorderLayout.EAST);
    Runnable submit = () -> {
      if (chat.getText().isBlank()) return;
      send("SAY", chat.getText());
      chat.setText("");
    };
    chat.addActionListener(e -> submit.run());
    say.addActionListener(e -> submit.run());
    game.add(logScroll);
    game.add(line, BorderLayout.SOUTH);
    game.setVisible(false);
    add(game);
    bindMapKey();
  }

  /** Shows the updater strip along the bottom edge: percent of 100 and its text. */
  public void updateStatus(int percent, String text) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> updateStatus(percent, text));
      return;
    }
    progress.setValue(Math.max(0, Math.min(100, percent)));
    progress.setString(text);
    doLayout();
    repaint();
  }

  /** Builds the sign-in view inside this panel, replacing an earlier one. */
  ClassicLogin createLoginView() {
    if (login != null) remove(login);
    login = new ClassicLogin(skin, savedNames(), this::signIn, this::connectionHelp,
        () -> openAccount("REGISTER"), () -> openAccount("RESET"));
    add(login);
    doLayout();
    layoutTree(login);
    return login;
  }

  /** Lays out a tree that may not be in a window yet, as PackageCheck prints it without one. */
  private static void layoutTree(java.awt.Container container) {
    container.doLayout();
    for (var child : container.getComponents())
      if (child instanceof java.awt.Container nested) layoutTree(nested);
  }

  /**
   * Shows the sign-in view and gives the login name field the focus. Client.main leaves its frame
   * hidden until this last step, so the window holding the panel is shown here.
   */
  public void showLoginDialog() {
    if (login == null) createLoginView();
    game.setVisible(false);
    login.setVisible(true);
    doLayout();
    var window = SwingUtilities.getWindowAncestor(this);
    if (window != null && !window.isVisible()) window.setVisible(true);
    login.name.requestFocusInWindow();
  }

  @Override
  public void doLayout() {
    int width = getWidth(), height = getHeight();
    int strip = progress.getString().isEmpty() ? 0 : 22;
    progress.setBounds(0, height - strip, width, strip);
    game.setBounds(0, 0, width, height - strip);
    if (login != null) {
      int w = Math.min(920, width), h = Math.min(560, height - strip);
      login.setBounds((width - w) / 2, Math.max(0, (height - strip - h) / 2), w, h);
    }
  }

  /** Closes the session; the panel is being released with its window. */
  public void close() {
    var current = connection;
    if (current != null) current.close();
    if (accountDialog != null) accountDialog.dispose();
  }

  /** The carried ITEM rows, for views that list the bag. */
  List<Wire.Frame> bagItems() {
    return List.copyOf(items);
  }

  /** Queues one frame: op with one text field per argument. */
  void send(String op, Object... fields) {
    var current = connection;
    if (current == null) {
      status("Not connected.");
      return;
    }
    current.send(Wire.of(op, fields));
  }

  /**
   * Opens the connection on a background thread, then runs next on the event thread with it. An
   * open connection is reused; a failure shows in the sign-in status line.
   */
  private void connect(Runnable next) {
    if (connection != null) {
      next.run();
      return;
    }
    status("Connecting…");
    new Thread(() -> {
      try {
        var opened = new Connection(host, port, certificateSha256, frames, this::connectionStatus);
        SwingUtilities.invokeLater(() -> {
          connection = opened;
          next.run();
        });
      } catch (IOException exception) {
        SwingUtilities.invokeLater(() -> status("Unable to connect: " + exception.getMessage()));
      }
    }, "client-connect").start();
  }

  private void connectionStatus(String text) {
    SwingUtilities.invokeLater(() -> {
      if (text.equals("Disconnected.") || text.startsWith("Connection ended")) {
        connection = null;
        online = false;
        mapConnected(false);
      }
      status(text);
    });
  }

  private void signIn(String name, String password) {
    if (name.isEmpty() || password.isEmpty()) {
      status("Enter your email and password.");
      return;
    }
    connect(() -> {
      account();
      account.email.setText(name);
      account.password.setText(password);
      account.send.accept(Wire.of("EMAIL_LOGIN", name, password));
      status("Signing in…");
    });
  }

  /** Opens the account window on the registration or password-reset form. */
  private void openAccount(String purpose) {
    connect(() -> {
      account();
      account.purpose.setSelectedItem(purpose);
      showAccount(0);
    });
  }

  private void account() {
    if (account != null) return;
    account = new AccountPanel57(skin, false, frame -> {
      var current = connection;
      if (current != null) current.send(frame);
    });
  }

  private void showAccount(int tab) {
    if (accountDialog == null) {
      accountDialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), "Your account");
      accountDialog.setContentPane(account);
      accountDialog.pack();
      accountDialog.setLocationRelativeTo(this);
    }
    account.tabs.setSelectedIndex(tab);
    accountDialog.setVisible(true);
  }

  private void connectionHelp() {
    JOptionPane.showMessageDialog(this, "The client connects to " + host + ":" + port
        + " over an encrypted connection that only accepts the server certificate named in client.properties."
        + "\nIf signing in fails, check your internet connection and that tls.certificateSha256 is current.",
        "Connection help", JOptionPane.INFORMATION_MESSAGE);
  }

  /** Shows text in the sign-in status line before the session starts, in the log after. */
  private void status(String text) {
    if (login != null && login.isVisible()) login.status.setText(text);
    else append(text);
  }

  void append(String text) {
    var document = log.getDocument();
    try {
      document.insertString(document.getLength(), text + "\n", null);
    } catch (BadLocationException exception) {
      throw new IllegalStateException(exception);
    }
    followChat(log);
  }

  /** Runs on the event thread for every frame, in arrival order. */
  private void receive(Wire.Frame frame) {
    mapFrame(frame);
    switch (frame.op()) {
      case "EMAIL_ACCOUNT", "EMAIL_CHARACTER", "EMAIL_SENT", "EMAIL_LINKED" -> {
        if (account != null) account.accept(frame);
      }
      case "EMAIL_READY" -> {
        if (account != null) {
          account.accept(frame);
          showAccount(account.ids.isEmpty() ? 2 : 1);
        }
      }
      case "EMAIL_ERROR" -> {
        if (account != null) account.accept(frame);
        status(frame.at(0));
      }
      case "WELCOME" -> welcome();
      case "ROOM" -> {
        room = frame;
        mapRoom(frame);
      }
      case "EVENT", "ERROR" -> append(frame.at(0));
      default -> {}
    }
  }

  private void welcome() {
    online = true;
    if (accountDialog != null) accountDialog.setVisible(false);
    if (login != null) {
      rememberName(String.valueOf(login.savedNames.getEditor().getItem()).strip());
      login.setVisible(false);
    }
    game.setVisible(true);
    doLayout();
    SwingUtilities.invokeLater(chat::requestFocusInWindow);
    mapSession(account == null ? "" : account.email.getText());
  }

  // World map (area A5): the map windows, the frames they consume and the session they follow.
  /** The world map, built once (at the first WELCOME or M) so that it gets every map frame. */
  LiveWorldMap worldMap;
  /** The main chat, whose Party pane gets shared-room links; the chat view builds it. */
  ChannelChat channelChat;

  /** M opens the world map, unless a text field has the focus and the key is typed text. */
  private void bindMapKey() {
    registerKeyboardAction(event -> {
      if (!(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()
          instanceof javax.swing.text.JTextComponent text && text.isEditable())) showWorldMap();
    }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /** Opens the world map; in the jail rooms (1900061-1900096) the prison yard map instead. */
  void showWorldMap() {
    var map = map();
    int here = room == null ? 0 : Integer.parseInt(room.at(0));
    if (here >= 1_900_061 && here <= 1_900_096)
      JOptionPane.showMessageDialog(this, new PrisonMap130(), "Iron Reckoning", JOptionPane.PLAIN_MESSAGE);
    else openMap(map, "TitanSwords & Sorcery — World map");
  }

  /** Shared-room links in party chat open the room-number view. */
  private void showNumberedMap() {
    openMap(NumberedMap.view(map()), "TitanSwords & Sorcery — Room numbers");
  }

  /** Builds the world map and its room-number view once, each with its command-map screen. */
  private LiveWorldMap map() {
    if (worldMap == null) {
      worldMap = new LiveWorldMap(home, (op, payload) -> send(op, payload == null ? new Object[0] : new Object[] {payload}));
      CommandMap.install(worldMap);
      CommandMap.install(NumberedMap.view(worldMap));
    }
    return worldMap;
  }

  /** Shows a map in its dialog, which is built and given the map window chrome the first time. */
  private void openMap(LiveWorldMap map, String title) {
    var window = SwingUtilities.getWindowAncestor(map);
    if (window == null) {
      var dialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), title);
      dialog.setContentPane(map);
      MapWindow.decorate(dialog);
      dialog.pack();
      dialog.setLocationRelativeTo(this);
      window = dialog;
    }
    window.setVisible(true);
    window.toFront();
  }

  /** Map frames go to the world map, its side data and room-number view; MAP_PIN also to party chat. */
  private void mapFrame(Wire.Frame frame) {
    var op = frame.op();
    if (worldMap == null || !(op.startsWith("MAP_") || op.startsWith("REGION_CREATURE")
        || op.equals("ROUTE") || op.equals("ERROR") || op.equals("EVENT"))) return;
    worldMap.accept(frame);
    MapTools.accept(worldMap, frame);
    if (channelChat != null) MapWindow.shared(this, channelChat, worldMap, frame, this::showNumberedMap);
  }

  /** A new session: the maps load the account's marks and are connected. */
  private void mapSession(String account) {
    map().session(account);
    NumberedMap.session(worldMap, account);
  }

  private void mapConnected(boolean connected) {
    if (worldMap == null) return;
    worldMap.setConnected(connected);
    NumberedMap.connection(worldMap, connected);
  }

  /** The player's room (ROOM field 0) is the maps' current location. */
  private void mapRoom(Wire.Frame room) {
    if (worldMap == null) return;
    int id = Integer.parseInt(room.at(0));
    worldMap.position(id);
    NumberedMap.position(worldMap, id);
  }

  private Path savedNamesFile() {
    return Path.of(System.getProperty("ds.userhome", home.toString())).resolve("login-names.txt");
  }

  private List<String> savedNames() {
    try {
      return Files.readAllLines(savedNamesFile()).stream().filter(name -> !name.isBlank()).toList();
    } catch (IOException exception) {
      return List.of();
    }
  }

  private void rememberName(String name) {
    var names = new ArrayList<>(savedNames());
    names.remove(name);
    names.addFirst(name);
    try {
      Files.write(savedNamesFile(), names.subList(0, Math.min(8, names.size())));
    } catch (IOException ignored) {}
  }

  /** Wraps one command argument in double quotes so text with spaces stays one argument. */
  static String quotedArgument(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** Keeps a chat or log pane scrolled to its newest text. */
  static void followChat(JTextPane pane) {
    pane.setCaretPosition(pane.getDocument().getLength());
  }

  /** True for messages about a buff being gained, renewed or lost. */
  static boolean buffMessage(String message) {
    String text = message.toLowerCase(java.util.Locale.ROOT);
    return text.contains("buff") || text.contains(" is now active") || text.contains("wears off")
        || text.contains("has expired") || text.contains("you feel ");
  }

  /** Short text for large amounts in the compact layout: 1250 → 1.2K, 3400000 → 3.4M. */
  static String compactAmount(String amount) {
    long value;
    try {
      value = Long.parseLong(amount.strip());
    } catch (NumberFormatException exception) {
      return amount;
    }
    long size = Math.abs(value);
    if (size < 10_000) return Long.toString(value);
    String[] units = {"K", "M", "B", "T"};
    int unit = 0;
    double shown = value / 1000.0;
    while (Math.abs(shown) >= 1000 && unit < units.length - 1) {
      shown /= 1000;
      unit++;
    }
    return (Math.abs(shown) >= 100 ? String.valueOf((long) shown) : String.format(java.util.Locale.ROOT, "%.1f", Math.floor(shown * 10) / 10)) + units[unit];
  }

  /** part as a whole percentage of total, rounded down; 0 when total is not positive. */
  static int percent(String part, String total) {
    try {
      long whole = Long.parseLong(total.strip());
      return whole <= 0 ? 0 : (int) Math.max(0, Math.min(100, Long.parseLong(part.strip()) * 100 / whole));
    } catch (NumberFormatException exception) {
      return 0;
    }
  }
}
