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
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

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
  /** Uploads and downloads artwork over the session; the staff desk also sends through it. */
  final ArtworkTransfer artworkTransfer;

  public ClientPanel(Path home, String host, int port, String certificateSha256) {
    super(null);
    this.home = home;
    this.host = host;
    this.port = port;
    this.certificateSha256 = certificateSha256 == null ? "" : certificateSha256;
    skin = new ClassicSkin(home);
    artworkTransfer = new ArtworkTransfer(skin, frame -> {
      var current = connection;
      if (current != null) current.send(frame);
    }, this::repaint);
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
    line.add(staffButton, BorderLayout.WEST);
    staffButton.setVisible(false);
    staffButton.addActionListener(e -> openStaffTools());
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
    if (ProStaff176.route(this, op, fields)) return;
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
          artworkTransfer.reset();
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
      case "EVENT", "ERROR" -> append(frame.at(0));
      case "ART_UPLOADED", "ART_MISSING", "ART_DATA" -> artworkTransfer.accept(frame);
      case "STAFF_ACCESS" -> staffAccess(frame);
      case "DESK_TEXT", "DESK_APPEND", "INV_ACCOUNT_BEGIN", "INV_CHARACTER", "DESK_PAYMENT193_BEGIN",
          "DESK_PAYMENT193_ROW", "DESK_PAYMENT193_END", "DESK_PAYMENT193_ERROR", "ESTATE_RESET", "ESTATE_ROW",
          "ESTATE_END", "ESTATE_MESSAGE", "SALES_RESET", "SALES_ROW", "SALES_OFFER", "SALES_END",
          "SALES_MESSAGE", "ACCESS_PREVIEW", "ACCESS_LIST_BEGIN", "ACCESS_ENTRY", "ACCESS_LIST_END",
          "STAFF_ROSTER_BEGIN", "STAFF_ROSTER", "FAIRPLAY_BEGIN", "FAIRPLAY_ROW", "FAIRPLAY_CHALLENGE",
          "CLAN_ADMIN_BEGIN", "CLAN_ADMIN_ROW", "CLAN_ADMIN_CREATED", "OWNER_ITEMS_BEGIN", "OWNER_ITEM",
          "STAFF_PASSWORD_RESULT", "CONTENT_BEGIN", "CONTENT_ROW", "CONTENT_END", "PAYMENT_REVIEW_BEGIN",
          "PAYMENT_REVIEW_ROW", "PAYMENT_REVIEW_END" -> staffFrame(frame);
      default -> {}
    }
  }

  private void welcome() {
    online = true;
    staffReminded = false;
    if (accountDialog != null) accountDialog.setVisible(false);
    if (login != null) {
      rememberName(String.valueOf(login.savedNames.getEditor().getItem()).strip());
      login.setVisible(false);
    }
    game.setVisible(true);
    doLayout();
    SwingUtilities.invokeLater(chat::requestFocusInWindow);
  }

  // Staff tools (area A12): built from the login roles frame, STAFF_ACCESS, for staff roles only.

  /** This login's roles, a comma list (STAFF_ACCESS field 0); "" for players. */
  String roles = "";
  /** This login's staff tools; null unless the roles name a staff role. */
  StaffTools staffTools;
  /** Opens the staff tools; shown only to staff. */
  final JButton staffButton = new JButton("Staff tools");
  private boolean staffReminded;
  /** Content editor and payment review rows collected up to their END frame. */
  private Wire.Frame staffMeta;
  private final List<Wire.Frame> staffRows = new ArrayList<>();

  /**
   * STAFF_ACCESS (0 roles, 1 hidden, 2 invulnerable): rebuilds the staff tools for staff roles and
   * reminds an admin of the protections once per login.
   */
  private void staffAccess(Wire.Frame frame) {
    roles = frame.at(0);
    var owner = SwingUtilities.getWindowAncestor(this);
    var open = TitanDialog.find(owner, "Staff tools");
    if (open != null) open.dispose();
    boolean staff = Arrays.stream(roles.split(",\\s*"))
        .anyMatch(Set.of("HEAD_ADMIN", "ADMIN", "HEAD_MODERATOR", "MODERATOR", "DEALER", "PASTOR")::contains);
    staffTools = staff ? staffSections(new StaffTools(roles, text -> send("SAY", text))) : null;
    staffButton.setVisible(staff);
    if (staffReminded || !AdminLoginReminder105.needed(frame)) return;
    staffReminded = true;
    var reminder = new TitanDialog(owner, "Admin login reminder");
    reminder.setContentPane(new AdminLoginReminder105(frame, () -> {
      if (Boolean.parseBoolean(frame.at(2))) send("SAY", "\\invul");
      if (Boolean.parseBoolean(frame.at(1))) send("SAY", "\\invis");
      reminder.dispose();
    }, reminder::dispose));
    reminder.pack();
    reminder.setLocationRelativeTo(this);
    reminder.setVisible(true);
  }

  /** Adds the sections whose requests leave as their own frames, by role. */
  private StaffTools staffSections(StaffTools tools) {
    tools.certificateTransfer161 = artworkTransfer;
    Consumer<Wire.Frame> frames = frame -> send(frame.op(), frame.fields().toArray());
    boolean head = SalesPanel185.head(roles), admin = TreasureTidesPanel197.admin(roles);
    if (admin || roles.contains("HEAD_MODERATOR"))
      tools.addSection("Staff & permissions", new StaffRolesView100(fields -> send("STAFF_ROSTER", (Object[]) fields)));
    if (admin) tools.addSection("Security review", new FairPlayView101(fields -> send("FAIRPLAY", (Object[]) fields)));
    if (roles.matches(".*(ADMIN|DEALER|PASTOR).*")) {
      var services = new ClassicPersonalServices(skin, items, roles, tools.sender, artworkTransfer);
      services.reviewArtwork = () -> tools.showSection("Artwork workshop");
      tools.addSection("Staff services", services.staff(roles));
    }
    if (head) {
      tools.addSection("Clan administration",
          new ClanAdminView104(fields -> send("CLAN_ADMIN", (Object[]) fields), artworkTransfer));
      tools.addSection("Account recovery",
          new StaffPasswordView109((login, password) -> send("STAFF_PASSWORD", login, password)));
      tools.addSection("Item catalogue", new ItemMenu69(tools.sender));
      tools.addAction("Content editor", () -> EditorWindow73.search(this, frames));
      tools.addAction("Payment review", () -> send("PAYMENT_REVIEW", "view", "", ""));
    }
    StaffWorkspace207.changed(tools);
    return tools;
  }

  /** Shows the staff tools window, bringing it forward when it is open. */
  void openStaffTools() {
    var owner = SwingUtilities.getWindowAncestor(this);
    if (staffTools == null || TitanDialog.raise(owner, "Staff tools")) return;
    var dialog = new TitanDialog(owner, "Staff tools");
    dialog.setContentPane(staffTools);
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }

  /** Hands a staff frame to its section; a reply that fills the body brings the staff tools forward. */
  private void staffFrame(Wire.Frame frame) {
    var tools = staffTools;
    String op = frame.op();
    if (op.equals("FAIRPLAY_CHALLENGE"))
      FairPlayView101.challenge(this, frame.at(0), code -> send("FAIRPLAY_RESPONSE", code));
    if (tools == null) return;
    switch (op) {
      case "STAFF_ROSTER_BEGIN", "STAFF_ROSTER" -> {
        if (tools.pages.get("Staff & permissions") instanceof StaffRolesView100 view) view.accept(frame);
      }
      case "FAIRPLAY_BEGIN", "FAIRPLAY_ROW" -> {
        if (tools.pages.get("Security review") instanceof FairPlayView101 view) view.accept(frame);
      }
      case "CLAN_ADMIN_BEGIN", "CLAN_ADMIN_ROW", "CLAN_ADMIN_CREATED" -> {
        if (tools.pages.get("Clan administration") instanceof ClanAdminView104 view) view.accept(frame);
      }
      case "OWNER_ITEMS_BEGIN", "OWNER_ITEM" -> {
        if (!(tools.pages.get("Item catalogue") instanceof ItemMenu69 view)) return;
        view.accept(frame);
        if (op.equals("OWNER_ITEM")) return;
        openStaffTools();
        tools.showSection("Item catalogue");
      }
      case "STAFF_PASSWORD_RESULT" -> {
        if (tools.pages.get("Account recovery") instanceof StaffPasswordView109 view) view.result(frame.at(0));
      }
      case "CONTENT_BEGIN", "PAYMENT_REVIEW_BEGIN" -> {
        staffMeta = frame;
        staffRows.clear();
      }
      case "CONTENT_ROW", "PAYMENT_REVIEW_ROW" -> staffRows.add(frame);
      case "CONTENT_END", "PAYMENT_REVIEW_END" -> {
        var meta = staffMeta;
        var rows = List.copyOf(staffRows);
        Consumer<Wire.Frame> frames = reply -> send(reply.op(), reply.fields().toArray());
        SwingUtilities.invokeLater(() -> {
          if (op.equals("CONTENT_END")) EditorWindow73.content(this, meta, rows, frames);
          else EditorWindow73.payments(this, rows, frames);
        });
      }
      case "ACCESS_PREVIEW", "ACCESS_LIST_BEGIN", "ACCESS_ENTRY", "ACCESS_LIST_END" -> {
        AccessPanel135.accept(tools, frame);
        if (op.equals("ACCESS_PREVIEW") || op.equals("ACCESS_LIST_END")) openStaffTools();
      }
      default -> {
        // Tagged desk text first; the investigations desk takes the rest (it ignores the tag).
        if (!PassAdmin210.accept(tools, frame) && !TreasureTidesPanel197.receive(tools, frame)
            && !PaymentReviewPanel193.accept(tools, frame) && !EstateStaffPanel187.receive(tools, frame)
            && !SalesPanel185.receive(tools, frame)
            && tools.pages.get("Investigations") instanceof StaffInvestigationView161 desk) desk.accept(frame);
      }
    }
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
