/*
 * The hub of the client window. It shows the sign-in view first, opens the server connection when
 * the player signs in, and runs the email account exchange (AccountPanel57) up to WELCOME, when
 * the game view replaces the sign-in view. Every frame from the connection is queued onto the
 * Swing event thread through UiFrameQueue90, kept in the session state that the views read (many
 * of them by reflection, so those members are declared here under the names they look up) and
 * handed to the views that consume it. Outgoing commands leave through send, which builds one
 * Wire frame per call and queues it on the connection.
 *
 * The game view is painted and laid out here: the location scenery above the log, the Location
 * column of players and creatures right of it, the player's portrait and the compass on the left,
 * the status strip, the chat row and the navigation buttons along the bottom (CompactLayout176
 * rearranges them below 1250 px). open(name) is the one place where a button, a shortcut key or a
 * "More actions" entry turns into its window or its command.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.melvazo.net.Wire;

public class ClientPanel extends JPanel {
  /** The navigation buttons named by the menu68 and actions68 button art, in their order. */
  static final List<String> NAVIGATION = List.of("Inventory", "Spells", "Skills", "Quests", "Players", "Clan",
      "Help", "Settings", "Group", "Protect", "Powerups", "Grab", "Attack", "Trade", "Enter", "Inspect", "Melee", "Map");
  /** Shortcut keys of the help's key list and what each opens or does (see open). */
  static final String[][] KEYS = {{"A", "Attack"}, {"TAB", "Next creature"}, {"R", "Flee"}, {"W", "Aggressive mode"},
      {"H", "Stealth"}, {"G", "Grab"}, {"Z", "Rest"}, {"N", "Stop walking"}, {"T", "Trade"}, {"D", "Protect"},
      {"ENTER", "Enter"}, {"L", "Enter"}, {"M", "Map"}, {"U", "Group"}, {"F", "Spells"}, {"Y", "Spells"},
      {"I", "Inventory"}, {"P", "Players"}, {"V", "Inspect"},
      {"1", "Potion 1"}, {"2", "Potion 2"}, {"3", "Potion 3"}, {"4", "Potion 4"}, {"5", "Potion 5"}};
  /** The "More actions" entries (see open); a later area adds its entry here and its case in open. */
  static final List<String> MORE_ACTIONS = List.of("Combat window", "Automatic potions", "NPC buyback", "Mounts and stable", "Buff timers", "Build preview",
      "Competitions, events and rewards", "Realm events", "The Shattered Hour", "Artifact reforge");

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
  /** The PLAYER and MOB frames of the current room, and the QUEST and ONLINE_PLAYER lists. */
  final List<Wire.Frame> players = new ArrayList<>(), mobs = new ArrayList<>(), quests = new ArrayList<>(),
      onlinePlayers = new ArrayList<>();
  String selectedItem, selectedPlayer = "", groupLeader = "";
  /** The creature selected in the Location column (MOB field 0), "" when none. */
  String target = "";
  /** Aggressive mode as toggled with W; PortraitScale173 frames no portrait as hostile in it. */
  boolean aggressive;
  /** True from WELCOME until the connection closes. */
  boolean online;
  /** Portrait hit areas ("player:<name>", "mob:<id>") and their HTML tooltips, filled while painting. */
  final Map<Rectangle, String> portraitTargets = new LinkedHashMap<>(), portraitTips = new LinkedHashMap<>();

  private final UiFrameQueue90 frames = new UiFrameQueue90(this::receive);
  private final JProgressBar progress = new JProgressBar(0, 100);
  private ClassicLogin login;
  private AccountPanel57 account;
  private TitanDialog accountDialog;
  private boolean connectedBefore;
  /** The step to run once the connection being opened is ready; null while none is being opened. */
  private Runnable pendingConnect;
  final LocationArtwork scenery;
  final MovementInput91 movement = new MovementInput91();
  final ArtworkTransfer artworkTransfer;
  final ClassicSounds sounds;
  /** The combat window's log; it keeps the combat lines while its window is closed. */
  final CombatLog combatLog = new CombatLog();

  /**
   * The game view: direct children of this panel, placed by doLayout or CompactLayout176. The chat
   * widgets are channelChat's own parts (see the chat section): the log is its World pane.
   */
  final JTextPane log;
  final JScrollPane logScroll = new JScrollPane();
  final JTabbedPane chatTabs;
  final JComboBox<String> chatDestination123 = new JComboBox<>();
  final JTextField chat;
  final JButton say, emoji;
  final JButton guildResetQuick = new JButton("Guild reset"), religionResetQuick = new JButton("Religion reset");
  final ReligionSkulls144 religionSkulls144 = new ReligionSkulls144();
  final List<JButton> navigation = new ArrayList<>();
  /** Compass buttons by direction (N, E, S, W, UP, DOWN) and the skull that rests. */
  final Map<String, JButton> compass = new LinkedHashMap<>();
  final JButton rest = new JButton(TitanTheme.navigation("Remains", 30)), moreActions = new JButton("More actions");
  private final List<JComponent> gameView = new ArrayList<>();
  private boolean playing;

  public ClientPanel(Path home, String host, int port, String certificateSha256) {
    super(null);
    this.home = home;
    this.host = host;
    this.port = port;
    this.certificateSha256 = certificateSha256 == null ? "" : certificateSha256;
    skin = new ClassicSkin(home);
    scenery = new LocationArtwork(home, this::repaint);
    artworkTransfer = new ArtworkTransfer(skin, frame -> {
      var current = connection;
      if (current != null) current.send(frame);
    }, this::repaint);
    sounds = new ClassicSounds(home);
    RealmControls129.load(home);
    chrome();
    setPreferredSize(new Dimension(1360, 900));
    setBackground(TitanTheme.BACK);
    progress.setUI(new RealmChrome127.ProgressUI());
    progress.setStringPainted(true);
    progress.setString("");
    progress.setValue(100);
    add(progress);
    channelChat = new ChannelChat(this::chatLine);
    log = channelChat.panes.get("World");
    chatTabs = channelChat.tabs;
    chat = channelChat.input;
    say = channelChat.say;
    var bar = (JPanel) ((BorderLayout) channelChat.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
    emoji = (JButton) ((BorderLayout) bar.getLayout()).getLayoutComponent(BorderLayout.EAST);
    buildGameView();
    buildChat();
    installSpellKeys();
    installKeys();
  }

  // ---- Game view: widgets, shortcut keys and movement ----

  private void buildGameView() {
    log.setEditable(false);
    guildResetQuick.addActionListener(e -> open("Guild reset"));
    religionResetQuick.addActionListener(e -> open("Religion reset"));
    guildResetQuick.setEnabled(false);
    religionResetQuick.setEnabled(false);
    for (var name : NAVIGATION) {
      var button = new JButton(name, TitanTheme.navigation(name, 32));
      button.setVerticalTextPosition(SwingConstants.BOTTOM);
      button.setHorizontalTextPosition(SwingConstants.CENTER);
      button.setFocusable(false);
      button.addActionListener(e -> open(name));
      navigation.add(button);
    }
    for (var direction : MovementKeys172.DIRECTIONS) {
      var button = new JButton(new CompassArrow(direction));
      button.setRolloverIcon(new RealmControls129.Arrow(direction));
      button.setToolTipText(direction.length() > 1 ? "Stairs " + direction.toLowerCase() : "Move " + direction);
      button.addActionListener(e -> move(direction));
      compass.put(direction, button);
    }
    rest.setToolTipText("Rest / wake (Z)");
    rest.addActionListener(e -> open("Rest"));
    moreActions.addActionListener(e -> open("More actions"));
    gameView.addAll(List.of(chatTabs, logScroll, chatDestination123, chat, emoji, say, guildResetQuick,
        religionResetQuick, religionSkulls144, rest, moreActions));
    gameView.addAll(navigation);
    gameView.addAll(compass.values());
    for (var part : gameView) {
      if (part instanceof JButton button && button != say) button.setFocusable(false);
      part.setVisible(false);
      add(part);
    }
    setFocusable(true);
    setFocusTraversalKeysEnabled(false);
    setToolTipText("");
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        requestFocusInWindow();
        select(event.getPoint(), event.getClickCount());
      }
    });
  }

  /**
   * Binds the help's shortcut keys, then the movement keys through MovementKeys172, which records
   * the bindings present at install so that a rebound movement key can give its shortcut back.
   */
  private void installKeys() {
    var keys = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    for (var key : KEYS) {
      keys.put(KeyStroke.getKeyStroke(key[0]), key[1]);
      getActionMap().put(key[1], new Shortcut(() -> open(key[1])));
    }
    for (var direction : MovementKeys172.DIRECTIONS)
      getActionMap().put("move-" + direction, new Shortcut(() -> move(direction)));
    MovementKeys172.install(this);
  }

  /** A board shortcut: runs unless the focused component takes the key itself (typing, lists). */
  private static final class Shortcut extends AbstractAction {
    final Runnable action;

    Shortcut(Runnable action) {
      this.action = action;
    }

    /** Disabled while the focus owner uses the key, so the key event goes on to it unconsumed. */
    @Override
    public boolean isEnabled() {
      return !DialogKeys209.ownsNavigation(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      action.run();
    }
  }

  /** One step: MOVE(direction), at most one unacknowledged step at a time (MovementInput91). */
  void move(String direction) {
    if (online && movement.allow(System.nanoTime())) send("MOVE", direction);
  }

  /** Selects the portrait under the point; a double click on a creature attacks it. */
  private void select(java.awt.Point point, int clicks) {
    for (var area : portraitTargets.entrySet()) {
      if (!area.getKey().contains(point)) continue;
      String value = area.getValue();
      if (value.startsWith("mob:")) {
        target = value.substring(4);
        if (clicks == 2) open("Attack");
      } else if (value.startsWith("player:") && self != null && !value.equals("player:" + self.at(0))) {
        selectedPlayer = value.substring(7);
      }
      repaint();
      return;
    }
  }

  // ---- Openers: every button, shortcut and "More actions" entry ----

  /**
   * Runs a navigation button, shortcut key or menu entry by its name. A window of a later area is
   * hooked here with one line; names without a case do nothing yet. Actions the code names no op
   * for go out as backslash commands over SAY.
   */
  void open(String name) {
    switch (name) {
      case "Attack" -> command("\\attack", target);
      case "Grab" -> command("\\grab", "");
      case "Protect" -> command("\\protect", selectedPlayer);
      case "Melee" -> command("\\melee", "");
      case "Trade" -> command("\\trade", selectedPlayer);
      case "Enter" -> {
        if (!enterGuild() && !enterStorage() && !enterStar() && !ProClient176.services(this) && !enterServices()) command("\\enter", "");
      }
      case "Inspect" -> showProfile(selectedPlayer);
      case "Rest" -> command("\\rest", "");
      case "Flee" -> command("\\flee", "");
      case "Stealth" -> command("\\stealth", "");
      case "Aggressive mode" -> {
        aggressive = !aggressive;
        command("\\aggressive", "");
      }
      case "Stop walking" -> send("STOP");
      case "Next creature" -> nextCreature();
      case "Map" -> showWorldMap();
      case "More actions" -> moreActions();
      case "Combat window" -> window("Combat window", combatLog);
      case "Players" -> showOnlinePlayers();
      case "Help" -> showHelp();
      case "Settings" -> settingsWindow();
      case "Clan" -> openClan();
      case "Spells" -> openMagic();
      case "Skills" -> openStatistics();
      // Powerups: the active effects ("Affect" art is drawn with the Powerups symbol), as Buff timers.
      case "Buff timers", "Powerups" -> window("Buff timers", buffMonitor);
      case "Build preview" -> buildPreview();
      case "Guild reset" -> openReset("guild");
      case "Religion reset" -> openReset("religion");
      case "Inventory" -> showInventory();
      case "Potion 1", "Potion 2", "Potion 3", "Potion 4", "Potion 5" -> usePotion(name.charAt(7) - '1');
      case "Automatic potions" -> showAutomaticPotions();
      case "Titanium Emporium" -> showEmporium();
      case "Quests" -> showQuests();
      case "Competitions, events and rewards" -> {
        showCompetitions();
        command("\\tournament", "");
      }
      case "Realm events" -> showRealmEvents();
      case "The Shattered Hour" -> {
        IslandPanel136.requestOpen144(this);
        send("ISLAND", "status");
      }
      case "Group" -> groupWindow();
      case "NPC buyback" -> send("BUYBACK_LIST");
      case "Mounts and stable" -> mounts();
      case "Staff tools", "Security review", "Staff roles", "Content editor", "Payment review" -> staffEntry(name);
      case "Artifact reforge" -> artifactReforge();
      default -> {}
    }
  }

  /**
   * The "More actions" of the bottom controls: SettingsPages shows the entries as pages of the
   * settings book, grouped by category. Should it decline the menu, the searchable card hub
   * (ActionHub145) shows them, a submenu as wrapping rows of its actions (ActionLayout209).
   */
  private void moreActions() {
    var menu = new JPopupMenu();
    for (var name : MORE_ACTIONS) menu.add(entry(name));
    staffActions(menu);
    var combat = new JMenu("Combat actions");
    for (var name : List.of("Flee", "Aggressive mode", "Stealth", "Rest", "Stop walking")) combat.add(entry(name));
    menu.add(combat);
    ExpeditionControls182.add(this, "More actions", menu);
    if (SettingsPages.actions(this, "More actions", menu)) return;
    window("More actions", new ActionHub145(menu, submenu -> {
      var rows = new JPanel();
      for (var item : submenu.getMenuComponents())
        if (item instanceof JMenuItem action) rows.add(ServiceUi145.button(action.getText(), action::doClick));
      var scroll = new JScrollPane(rows);
      ActionLayout209.configure(scroll);
      window(submenu.getText(), scroll);
    }));
  }

  private JMenuItem entry(String name) {
    var item = new JMenuItem(name);
    item.addActionListener(e -> open(name));
    return item;
  }

  /** Shows a window of this panel, or brings the open one with that title forward. */
  private void window(String title, java.awt.Container content) {
    var owner = SwingUtilities.getWindowAncestor(this);
    if (TitanDialog.raise(owner, title)) return;
    var dialog = new TitanDialog(owner, title);
    dialog.setContentPane(content);
    dialog.pack();
    configureDialog(dialog);
    dialog.setVisible(true);
  }

  /** Sends a backslash command over SAY, with its argument quoted when there is one. */
  private void command(String text, String argument) {
    send("SAY", argument.isEmpty() ? text : text + " " + quotedArgument(argument));
  }

  /** Tab: selects the creature after the selected one in the Location column. */
  private void nextCreature() {
    if (mobs.isEmpty()) return;
    int index = 0;
    for (int i = 0; i < mobs.size(); i++) if (mobs.get(i).at(0).equals(target)) index = i + 1;
    target = mobs.get(index % mobs.size()).at(0);
    repaint();
  }

  // ---- Sign-in and connection ----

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
   * hidden until this last step, so the window holding the panel is shown here; a window already
   * disposed (closed by the player) stays closed.
   */
  public void showLoginDialog() {
    if (login == null) createLoginView();
    showGame(false);
    login.setVisible(true);
    doLayout();
    var window = SwingUtilities.getWindowAncestor(this);
    if (window != null && window.isDisplayable() && !window.isVisible()) window.setVisible(true);
    login.name.requestFocusInWindow();
  }

  private void showGame(boolean shown) {
    playing = shown;
    for (var part : gameView) part.setVisible(shown);
    if (shown) stairs();
    if (getClientProperty("compactTabs176") instanceof JComponent tabs) tabs.setVisible(shown && getWidth() < 1250);
    repaint();
  }

  /** Closes the session; the panel is being released with its window. */
  public void close() {
    var current = connection;
    if (current != null) current.close();
    if (accountDialog != null) accountDialog.dispose();
    playerContext.close();
  }

  /** The carried ITEM rows, for views that list the bag. */
  List<Wire.Frame> bagItems() {
    return List.copyOf(items);
  }

  /** Queues one frame: op with one text field per argument. */
  void send(String op, Object... fields) {
    ActionFeedback209.sent(this, op, fields);
    if (ProStaff176.route(this, op, fields) || !ExtractorUi225.allow(this, op, fields)) return;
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
    boolean pending = pendingConnect != null;
    pendingConnect = next;
    if (pending) return;
    status("Connecting…");
    new Thread(() -> {
      try {
        var opened = new Connection(host, port, certificateSha256, frames, this::connectionStatus);
        SwingUtilities.invokeLater(() -> {
          var queued = pendingConnect;
          pendingConnect = null;
          connection = opened;
          if (connectedBefore) artworkTransfer.reset();
          connectedBefore = true;
          queued.run();
        });
      } catch (IOException exception) {
        SwingUtilities.invokeLater(() -> {
          pendingConnect = null;
          status("Unable to connect: " + exception.getMessage());
        });
      }
    }, "client-connect").start();
  }

  /** A closed connection ends the session and brings back the sign-in view for the next one. */
  private void connectionStatus(String text) {
    SwingUtilities.invokeLater(() -> {
      if (text.equals("Disconnected.") || text.startsWith("Connection ended")) {
        connection = null;
        online = false;
        movement.reset();
        sounds.play("disconnect");
        if (playing) showLoginDialog();
        mapConnected(false);
        dailyRewards.update((Wire.Frame) null);
        birthChanged();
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
    append(text, TitanTheme.TEXT);
  }

  /** Adds one line to the game log in the given colour. */
  void append(String text, Color color) {
    var document = log.getStyledDocument();
    var style = new SimpleAttributeSet();
    StyleConstants.setForeground(style, color);
    try {
      document.insertString(document.getLength(), text + "\n", style);
    } catch (BadLocationException exception) {
      throw new IllegalStateException(exception);
    }
    followChat(log);
  }

  private void welcome() {
    online = true;
    staffReminded = false;
    if (accountDialog != null) accountDialog.setVisible(false);
    if (login != null) {
      rememberName(String.valueOf(login.savedNames.getEditor().getItem()).strip());
      login.setVisible(false);
    }
    showGame(true);
    doLayout();
    SwingUtilities.invokeLater(this::requestFocusInWindow);
    mapSession(account == null ? "" : account.email.getText());
  }

  // Staff tools: built from the login roles frame, STAFF_ACCESS, for staff roles only.

  /** This login's roles, a comma list (STAFF_ACCESS field 0); "" for players. */
  String roles = "";
  /** This login's staff tools; null unless the roles name a staff role. */
  StaffTools staffTools;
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

  /**
   * The staff entries of More actions, for the roles the help names: Staff tools for staff only,
   * Security review and Staff roles for administrators, the content editor and payment review for
   * the Head Admin.
   */
  private void staffActions(JPopupMenu menu) {
    if (staffTools == null) return;
    var names = new ArrayList<>(List.of("Staff tools"));
    if (TreasureTidesPanel197.admin(roles)) names.addAll(List.of("Security review", "Staff roles"));
    if (SalesPanel185.head(roles)) names.addAll(List.of("Content editor", "Payment review"));
    for (var name : names) menu.add(entry(name));
  }

  /** A staff entry of More actions: the staff tools on its section, or its action (the editors). */
  private void staffEntry(String name) {
    var tools = staffTools;
    if (tools == null) return;
    if (!tools.external.containsKey(name)) openStaffTools();
    tools.showSection(name.equals("Staff roles") ? "Staff & permissions" : name);
  }

  /** Shows the staff tools window, bringing it forward when it is open. */
  void openStaffTools() {
    if (staffTools != null) window("Staff tools", staffTools);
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

  // World map: the map windows, the frames they consume and the session they follow.
  /** The world map, built once (at the first WELCOME or M) so that it gets every map frame. */
  LiveWorldMap worldMap;
  /** The main chat, whose Party pane gets shared-room links; the chat view builds it. */
  ChannelChat channelChat;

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

  // Clan book, estates and fortress: the clan book of the Clan button and its replies,
  // the clan invitation, the Monthly Fortress War, the Universal Guild of a permanent estate, and the
  // clan estate frames of the Emporium's Clan estates tab.
  /** The clan book last opened from the Clan button; null before. */
  ClassicClan clanView;
  /** CLAN_INFO, null without a clan; the CLAN_MEMBER and CLAN_WAR rows sent after it. */
  Wire.Frame clanInfo;
  final List<Wire.Frame> clanMembers = new ArrayList<>(), clanWars = new ArrayList<>();
  /** The Titan Emporium last opened (showEmporium), whose clan estate page gets the ESTATE_* frames; null before. */
  EmporiumView emporiumView;
  /** The Monthly Fortress War window, built at the first FORT_BEGIN, and the FORT_* frames since the last one. */
  FortressWindow70 fortress;
  private final List<Wire.Frame> fortFrames = new ArrayList<>();
  private boolean fortRefresh;

  /** The Clan button: opens the clan book on the current clan state, or brings the open one forward. */
  private void openClan() {
    var owner = SwingUtilities.getWindowAncestor(this);
    if (TitanDialog.raise(owner, "Clan")) return;
    clanView = new ClassicClan(skin, text -> send("SAY", text));
    clanView.pagesUI.editor.setTransfer(artworkTransfer);
    clanChanged();
    var dialog = new TitanDialog(owner, "Clan");
    // The book paints its own frame, close and lock buttons: no titled shell around it.
    dialog.getRootPane().putClientProperty("titan.framed", true);
    dialog.setContentPane(clanView);
    dialog.pack();
    configureDialog(dialog);
    dialog.setVisible(true);
  }

  private void clanChanged() {
    if (clanView == null) return;
    clanView.refresh(clanInfo, clanMembers, self == null ? "" : self.at(0));
    clanView.wars(clanWars);
  }

  /**
   * Frames of this area, before the switch of receive: the clan book's replies (ClanPages first),
   * the clan state, the invitation, the fortress batch and the estate frames of the Emporium.
   * False lets receive go on with the frames this area leaves (EMPORIUM among them).
   */
  private boolean clanFrame(Wire.Frame frame) {
    if (ClassicClan.receive(clanView, frame)) return true;
    switch (frame.op()) {
      case "CLAN_INFO" -> {
        clanInfo = field(frame, 1).isBlank() ? null : frame;
        clanMembers.clear();
        clanWars.clear();
        clanChanged();
      }
      case "CLAN_MEMBER", "CLAN_WAR" -> {
        keep(frame.op().equals("CLAN_WAR") ? clanWars : clanMembers, frame);
        clanChanged();
      }
      case "CLAN_INVITE" -> clanInvitation(frame.at(0));
      case "ESTATE_DEST_RESET", "ESTATE_DESTINATION", "ESTATE_DETAILS", "ESTATE_OFFER" -> {
        if (emporiumView != null) emporiumView.update(frame);
      }
      case "FORT_BEGIN", "FORT_STATUS", "FORT_MATERIAL", "FORT_UPGRADE", "FORT_LOG", "FORT_MATCH", "FORT_RANK",
          "FORT_HISTORY", "FORT_REWARD", "FORT_CONFIG", "FORT_CONTRIBUTOR", "FORT_SCORE", "FORT_BATTLE" -> fortFrame(frame);
      default -> {
        // A snapshot may have emptied the lesson rows without an ESTATE_GUILD frame.
        if (frame.op().equals("END")) UniversalGuildView171.updated(this);
        return false;
      }
    }
    return true;
  }

  /** CLAN_INVITE(clan): the invitation's answer goes out as CLAN_INVITE_ANSWER(clan, true|false). */
  private void clanInvitation(String clan) {
    var dialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), "Clan invitation");
    dialog.setContentPane(new ClassicClanInvitation(clan, accepted -> {
      send("CLAN_INVITE_ANSWER", clan, accepted);
      dialog.dispose();
    }));
    dialog.pack();
    configureDialog(dialog);
    dialog.setVisible(true);
  }

  /**
   * The answer to \fortress (and to the window's view request) is a batch from FORT_BEGIN on, which
   * opens the window; the window is refreshed with the whole batch once the frames at hand are in.
   * Its requests go out as FORT(action, first, second).
   */
  private void fortFrame(Wire.Frame frame) {
    if (frame.op().equals("FORT_BEGIN")) {
      fortFrames.clear();
      if (fortress == null) fortress = new FortressWindow70(fields -> send("FORT", fields));
      window("Monthly Fortress War", fortress);
    }
    if (fortress == null) return;
    fortFrames.add(frame);
    if (fortRefresh) return;
    fortRefresh = true;
    SwingUtilities.invokeLater(() -> {
      fortRefresh = false;
      fortress.refresh(List.copyOf(fortFrames));
    });
  }

  /** Enter in the Universal Guild of a permanent estate (a GUILD room so named) opens its lessons. */
  private boolean enterGuild() {
    if (room == null || !field(room, 2).equals("GUILD")
        || !room.at(1).toLowerCase(java.util.Locale.ROOT).contains("universal guild")) return false;
    if (!TitanDialog.raise(SwingUtilities.getWindowAncestor(this), "Universal Guild"))
      window("Universal Guild", UniversalGuildView171.create(this));
    return true;
  }

  // Inventory, items and crafting: the inventory (I) with its item popup and bag tools,
  // potion keys 1-5, automatic potions, storage rooms and laboratories (Enter), and the item frames.

  /** The bag's slot keys (BagStacks146: an item id, a split key, "" a free slot) and the page shown. */
  final List<String> bagLayout = new ArrayList<>();
  int bagPage;
  /** The bag slot of the selection (bagLayout index), -1 when none. */
  int selectedSlot = -1;
  /**
   * The building of the player's room: BUILDING (1 capacity, 2 used, 3 error) starts its STORED and
   * RECIPE rows; a ROOM with another id ends them.
   */
  Wire.Frame building, carryingStatus;
  private String buildingRoom = "";
  final List<Wire.Frame> stored = new ArrayList<>(), recipes = new ArrayList<>(), potionSettings = new ArrayList<>();
  InventoryGrid inventoryGrid;
  ClassicWorkshop workshop;
  private TitanDialog workshopDialog;
  private String workshopRoom;
  AutomaticPotions145 automaticPotions;
  private CarryingView120 carrying;

  /** I or the Inventory button: the bag grid beside the equipment slots, under the Bag of Holding button. */
  void showInventory() {
    if (TitanDialog.raise(SwingUtilities.getWindowAncestor(this), "Inventory")) return;
    inventoryGrid = new InventoryGrid();
    var actions = new JPanel();
    for (var sort : List.of(false, true)) {
      var button = new JButton(sort ? "Sort" : "Arrange");
      button.addActionListener(e -> arrange(sort));
      actions.add(button);
    }
    RecoveryPicker.install(actions, text -> send("SAY", text), () -> RecoveryPicker.serial(bagSlots(), selectedSlot));
    actions.add(inventoryGrid.status);
    var body = new JPanel(new java.awt.BorderLayout());
    body.add(inventoryGrid);
    body.add(actions, java.awt.BorderLayout.SOUTH);
    window("Inventory", MaterialBagView176.inventory(this, body));
  }

  /** One display frame per bag slot: the ITEM rows laid out by bagLayout (an empty frame for a free slot). */
  List<Wire.Frame> bagSlots() {
    var bag = new LinkedHashMap<String, Wire.Frame>();
    for (var item : items) if (number(field(item, 2)) > 0) bag.putIfAbsent(item.at(0), item);
    return BagStacks146.reconcile(bagLayout, bag);
  }

  /** Item art: forged recipe art first, then the skin's item art. */
  BufferedImage itemArt(Wire.Frame item) {
    var forged = RecipeArt207.image(skin, field(item, 5));
    return forged != null ? forged : itemArtwork(item);
  }

  private void arrange(boolean sort) {
    BagArrange160.arrange(bagLayout, bagSlots(), sort);
    inventoryGrid.repaint();
  }

  /** Selects a bag slot; the item id goes to selectedItem, which the popup classes read. */
  void selectSlot(int slot) {
    selectedSlot = slot;
    selectedItem = slot >= 0 && slot < bagLayout.size() ? BagStacks146.id(bagLayout.get(slot)) : "";
  }

  /** Uses an item: a Pro chest opens through Chest208, anything else is SAY \\use "<item id>". */
  void useItem(String id) {
    selectedItem = id;
    if (!Chest208.use(this)) command("\\use", id);
  }

  /** Keys 1-5: the first potion in that column of the bag page shown (PotionKeys142). */
  private void usePotion(int column) {
    String id = PotionKeys142.find(bagSlots(), bagPage, column);
    if (!id.isEmpty()) useItem(id);
  }

  /** Moves a slot's key to another slot (swapping), growing the layout with free slots as needed. */
  void moveSlot(int from, int to) {
    while (bagLayout.size() <= Math.max(from, to)) bagLayout.add("");
    var key = bagLayout.get(from);
    bagLayout.set(from, bagLayout.get(to));
    bagLayout.set(to, key);
    selectSlot(to);
  }

  /** The item popup: the items' own actions, adjusted on opening by Inventory201, TradeLinks194 and Chest208. */
  private JPopupMenu itemMenu() {
    var menu = new JPopupMenu();
    menu.add("Use").addActionListener(e -> useItem(selectedItem));
    menu.add("Split stack…").addActionListener(e -> ask("Split off how many?", amount ->
        BagStacks146.split(bagLayout, bagSlots(), selectedSlot, number(amount))));
    menu.add("Move to page…").addActionListener(e -> ask("Move to page (1–100)", page -> {
      moveSlot(selectedSlot, BagArrange160.destination(bagLayout, number(page)));
      bagPage = number(page) - 1;
    }));
    menu.add("Melt selected…").addActionListener(e -> {
      if (JOptionPane.showConfirmDialog(inventoryGrid, "Melt this item into gold bars?", "Melt", JOptionPane.OK_CANCEL_OPTION)
          == JOptionPane.OK_OPTION) command("\\melt", selectedItem);
    });
    menu.add("Repair at…").addActionListener(e -> repair());
    menu.add("Open all");
    Inventory201.attach(this, menu);
    return menu;
  }

  /** Asks for one value; a rule the bag tools refuse shows in the inventory's status line. */
  private void ask(String question, Consumer<String> action) {
    var answer = JOptionPane.showInputDialog(inventoryGrid, question);
    if (answer == null) return;
    try {
      action.accept(answer.strip());
      inventoryGrid.status.setText(" ");
    } catch (IllegalArgumentException refused) {
      inventoryGrid.status.setText(refused.getMessage());
    }
    inventoryGrid.repaint();
  }

  /** Repair at…: drops a carried tool (repair oil, extractor, unbinding potion) on the item, as TOOL_DROP(tool, item). */
  private void repair() {
    var tools = items.stream().filter(item -> RepairDrop145.oil(item.at(0)) && !item.at(0).equals(selectedItem)).toList();
    if (tools.isEmpty()) {
      inventoryGrid.status.setText("Carry a repair oil or tool first.");
      return;
    }
    var names = tools.stream().map(item -> item.at(1)).toArray(String[]::new);
    var chosen = JOptionPane.showInputDialog(inventoryGrid, "Use which tool?", "Repair at…", JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
    for (var tool : tools) if (tool.at(1).equals(chosen)) send("TOOL_DROP", tool.at(0), selectedItem);
  }

  /**
   * The inventory grid: the equipment slots (EquipmentSlots) on the left, the bag's 25-slot page
   * on the right. Click selects, double click uses, right click opens the item popup; dragging
   * moves an item to another slot (over the page edges it turns the page, DragPage125) and a tool
   * dropped on an item is used on it.
   */
  final class InventoryGrid extends JComponent {
    static final int LEFT = 350, TOP = 41;
    final JLabel status = new JLabel(" ");
    final JPopupMenu menu = itemMenu();
    final DragPage125 pages = new DragPage125(this, () -> bagPage, () -> lastPage(), page -> {
      bagPage = page;
      repaint();
    });
    private int dragged = -1;

    InventoryGrid() {
      setLayout(null);
      setPreferredSize(new Dimension(765, 560));
      setFocusable(true);
      setToolTipText("");
      addButton("<", 350, () -> bagPage = Math.max(0, bagPage - 1));
      addButton(">", 715, () -> bagPage = Math.min(lastPage(), bagPage + 1));
      for (int key = 1; key <= 5; key++) {
        String name = "Potion " + key;
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(String.valueOf(key)), name);
        getActionMap().put(name, new Shortcut(() -> open(name)));
      }
      var mouse = new java.awt.event.MouseAdapter() {
        @Override public void mousePressed(MouseEvent event) {
          requestFocusInWindow();
          int slot = slot(event.getPoint());
          if (slot < 0) return;
          selectSlot(slot);
          dragged = SwingUtilities.isLeftMouseButton(event) && slot < bagLayout.size() && !bagLayout.get(slot).isEmpty() ? slot : -1;
          if (dragged >= 0) putClientProperty("drag.item", bagLayout.get(slot));
          if (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event)) popup(event);
          else if (event.getClickCount() == 2 && !selectedItem.isEmpty()) useItem(selectedItem);
          repaint();
        }
        @Override public void mouseDragged(MouseEvent event) {
          if (dragged >= 0) pages.drag(event.getPoint());
        }
        @Override public void mouseReleased(MouseEvent event) {
          int from = dragged, to = slot(event.getPoint());
          dragged = -1;
          putClientProperty("drag.item", null);
          pages.stop();
          if (from < 0 || to < 0 || to == from || SwingUtilities.isRightMouseButton(event)) return;
          String tool = BagStacks146.id(bagLayout.get(from)), target = to < bagLayout.size() ? BagStacks146.id(bagLayout.get(to)) : "";
          if (RepairDrop145.oil(tool) && !target.isEmpty()) send("TOOL_DROP", tool, target);
          else moveSlot(from, to);
          repaint();
        }
      };
      addMouseListener(mouse);
      addMouseMotionListener(mouse);
      addMouseWheelListener(event -> {
        bagPage = Math.max(0, Math.min(lastPage(), bagPage + event.getWheelRotation()));
        repaint();
      });
    }

    private void addButton(String text, int x, Runnable action) {
      var button = new JButton(text);
      button.setBounds(x, 6, 40, 26);
      button.addActionListener(e -> {
        action.run();
        repaint();
      });
      add(button);
    }

    private void popup(MouseEvent event) {
      if (!selectedItem.isEmpty()) menu.show(this, event.getX(), event.getY());
    }

    /** The last page index: the pages in use, and a free one after them while an item is dragged. */
    int lastPage() {
      return Math.min(99, Math.max(0, bagLayout.size() - 1) / 25 + (dragged >= 0 ? 1 : 0));
    }

    /** The bag slot (bagLayout index) under a point of the page shown, or -1. */
    int slot(java.awt.Point point) {
      int x = point.x - LEFT, y = point.y - TOP;
      if (x < 0 || y < 0 || x >= 405 || y >= 370 || x % 81 >= 76 || y % 74 >= 70) return -1;
      return bagPage * 25 + y / 74 * 5 + x / 81;
    }

    @Override public String getToolTipText(MouseEvent event) {
      int slot = slot(event.getPoint());
      var slots = bagSlots();
      if (slot >= 0 && slot < slots.size() && !slots.get(slot).at(0).isEmpty()) return EquipmentSlots.description(slots.get(slot));
      String cell = EquipmentSlots.at(event.getPoint());
      return cell.isEmpty() ? null : cell;
    }

    @Override protected void paintComponent(Graphics graphics) {
      var g = (Graphics2D) graphics.create();
      g.setColor(TitanTheme.BACK);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(new Font("Dialog", Font.PLAIN, 11));
      for (var cell : EquipmentSlots.CELLS.entrySet()) {
        var area = cell.getValue();
        TitanTheme.inset(g, area.x, area.y, area.width, area.height);
        g.setColor(TitanTheme.TEXT);
        g.drawString(cell.getKey(), area.x + 4, area.y + 14);
      }
      var slots = bagSlots();
      int last = lastPage();
      bagPage = Math.min(bagPage, last);
      g.setColor(TitanTheme.TEXT);
      g.drawString("Page " + (bagPage + 1) + " / " + (last + 1), 525, 24);
      for (int index = 0; index < 25; index++) {
        int slot = bagPage * 25 + index, x = LEFT + index % 5 * 81, y = TOP + index / 5 * 74;
        TitanTheme.inset(g, x, y, 76, 70);
        if (slot >= slots.size() || slots.get(slot).at(0).isEmpty()) continue;
        var item = slots.get(slot);
        var art = itemArt(item);
        g.setColor(TitanTheme.TEXT);
        if (art != null) g.drawImage(art, x + 8, y + 2, 60, 60, null);
        else for (String name = item.at(1); ; name = name.substring(0, name.length() - 1))
          if (name.length() <= 1 || g.getFontMetrics().stringWidth(name) <= 70) {
            g.drawString(name, x + 4, y + 30);
            break;
          }
        g.setColor(new Color(0, 0, 0, 175));
        g.fillRect(x + 1, y + 53, 74, 16);
        g.setColor(TitanTheme.TEXT);
        g.drawString("x" + item.at(2), x + 4, y + 66);
        if (EquipmentSlots.count(item) > 0) g.drawString("E", x + 64, y + 13);
        if (slot == selectedSlot) {
          g.setColor(TitanTheme.ACCENT);
          g.drawRect(x, y, 76, 70);
        }
      }
      g.setColor(TitanTheme.TEXT);
      g.drawString(dragged >= 0 ? "Drag here for the next page" : "1–5 use the potions of each column", 470, 432);
      g.dispose();
    }
  }

  /** More actions → Automatic potions: the health and mana cards, given the settings received so far. */
  private void showAutomaticPotions() {
    if (TitanDialog.raise(SwingUtilities.getWindowAncestor(this), "Automatic potions")) return;
    automaticPotions = new AutomaticPotions145(items, text -> send("SAY", text));
    potionSettings.forEach(automaticPotions::accept);
    window("Automatic potions", automaticPotions);
  }

  /**
   * Enter in an inn (INN), a clan bar (BAR) or a laboratory (LAB): opens its storage window,
   * ClassicWorkshop, over the room's building state.
   */
  private boolean enterStorage() {
    if (room == null || !Set.of("INN", "BAR", "LAB").contains(field(room, 2))) return false;
    var owner = SwingUtilities.getWindowAncestor(this);
    if (workshopDialog != null && workshopDialog.isDisplayable()) {
      workshopDialog.toFront();
      return true;
    }
    java.util.function.BiConsumer<String, String[]> sender = (op, fields) -> send(op, (Object[]) fields);
    workshop = new ClassicWorkshop(skin, workshopState(), sender);
    workshopRoom = room.at(0);
    if (workshop.getComponentCount() > 0 && workshop.getComponent(0) instanceof Laboratory145 laboratory)
      CraftGuideView176.attach(laboratory, sender);
    workshopDialog = new TitanDialog(owner, room.at(1));
    workshopDialog.setContentPane(workshop);
    workshopDialog.addWindowListener(new WorkshopCloser(this, workshop));
    workshopDialog.pack();
    configureDialog(workshopDialog);
    workshopDialog.setVisible(true);
    return true;
  }

  private ClassicWorkshop.State workshopState() {
    return new ClassicWorkshop.State(room, self, building, items, stored, recipes);
  }

  /** The carrying-capacity service page the Emporium embeds; buying sends \carrying <tier> <days>. */
  CarryingView120 carryingView() {
    if (carrying == null) {
      carrying = new CarryingView120(skin, (tier, days) -> send("SAY", "\\carrying " + tier + " " + days));
      carrying.refresh(carryingStatus);
    }
    return carrying;
  }

  private void building(Wire.Frame frame) {
    building = frame;
    buildingRoom = frame == null || room == null ? "" : room.at(0);
    stored.clear();
    recipes.clear();
  }

  /** The frames of this area, kept or handed on; after the switch, so the item rows are current. */
  private void itemFrame(Wire.Frame frame) {
    String op = frame.op();
    switch (op) {
      case "ROOM" -> {
        if (!frame.at(0).equals(buildingRoom)) building(null);
      }
      case "BUILDING" -> building(frame);
      case "STORED" -> keep(stored, frame);
      case "RECIPE" -> keep(recipes, frame);
      case "AUTOPOTION" -> {
        keep(potionSettings, frame);
        if (automaticPotions != null) automaticPotions.accept(frame);
      }
      case "CARRYING" -> {
        carryingStatus = frame;
        if (carrying != null) carrying.refresh(frame);
      }
      case "HERB_SELECTION" -> HerbSelection151.show(this, frame, text -> send("HERB_SELECTION", text));
      case "RECOVERY_ITEM", "RECOVERY_END" -> RecoveryPicker.accept(frame);
      // The Bag of Holding and the crafting guide get their frames through shopFrame (ProClient176).
      default -> {}
    }
    if (Set.of("ITEM", "BEGIN", "END").contains(op)) {
      if (inventoryGrid != null) inventoryGrid.repaint();
      if (automaticPotions != null) automaticPotions.inventory(items);
    }
    if (workshop == null || workshopDialog == null || !workshopDialog.isDisplayable()) return;
    if (Set.of("ROOM", "SELF", "ITEM", "END", "BUILDING", "STORED", "RECIPE").contains(op)) workshop.refresh(workshopState());
    // Leaving the room closes its storage window (and, through WorkshopCloser, the workshop).
    if (op.equals("ROOM") && !frame.at(0).equals(workshopRoom)) workshopDialog.dispose();
    if (op.equals("EVENT") || op.equals("ERROR")) workshop.feedback(frame.at(0), op.equals("ERROR"));
  }

  // Group, pets and mounts: the group window (U), the familiar strip with the pet
  // equipment buttons, the mounts window, and the replies ActionFeedback209 watches for.
  /** FAMILIAR rows (0 name, 1 level, 6 active, 9 status, 11 pet name), emptied by BEGIN. */
  final List<Wire.Frame> familiars = new ArrayList<>();
  /** The familiar strip of the skills window; summon and dismiss go out as \summon_pet "name" and \hide_pet. */
  final FamiliarControls120 familiarControls120 = new FamiliarControls120((verb, name) -> command("\\" + verb, name));
  {
    PetEquipmentView217.install(this);
  }
  /** The group window's member table: name and mana (PartyMana209). */
  private final javax.swing.table.DefaultTableModel groupTable = new javax.swing.table.DefaultTableModel(new Object[] {"Member", "Mana"}, 0);
  /** The stables view, built when first opened; it takes the MOUNT_* frames from then on. */
  MountView99 mountView;

  /**
   * U / Group: the group window, a " — Group" book holding the member table, the loot mode
   * (GroupSettings188) and the ally choice (the selected player). GroupWindow209 adds the
   * invitations and calls this again to rebuild the window when the player's role changes.
   */
  void groupWindow() {
    var owner = SwingUtilities.getWindowAncestor(this);
    String title = "TitanSwords & Sorcery — Group";
    if (TitanDialog.raise(owner, title)) return;
    groupRows();
    var members = new javax.swing.JTable(groupTable);
    members.setDefaultEditor(Object.class, null);
    var hunt = new JComboBox<>(new String[] {"Killer", "Leader", "Random"});
    if (groupState != null) hunt.setSelectedItem(field(groupState, 4));
    var ally = new JComboBox<String>();
    ally.addActionListener(e -> {
      if (ally.getSelectedItem() instanceof String name) selectedPlayer = name;
    });
    var commands = new JPanel(new java.awt.GridLayout(0, 2, 8, 4));
    commands.add(new javax.swing.JLabel("Loot mode"));
    commands.add(hunt);
    commands.add(new javax.swing.JLabel("Ally"));
    commands.add(ally);
    var original = new JPanel(new java.awt.BorderLayout(0, 8));
    original.add(new JScrollPane(members), java.awt.BorderLayout.CENTER);
    original.add(commands, java.awt.BorderLayout.SOUTH);
    var content = GroupWindow209.content(original, this);
    GroupSettings188.install(content, this);
    var dialog = new TitanDialog(owner, title);
    dialog.setContentPane(content);
    dialog.pack();
    GroupWindow209.install(dialog, this);
    configureDialog(dialog);
    dialog.setVisible(true);
  }

  /** One row per GROUP_MEMBER: your mana from MANA, the others' from their field 12. */
  private void groupRows() {
    groupTable.setRowCount(0);
    for (var member : groupMembers) {
      var shown = PartyMana209.select(mana, member, self != null && self.at(0).equals(member.at(0)), this);
      groupTable.addRow(new Object[] {member.at(0), shown == null ? "" : shown.at(0) + " / " + shown.at(1)});
    }
  }

  /**
   * More actions → Mounts and stable: the stables window, filled by the reply to MOUNT(view).
   * Its actions go out as MOUNT(action, mount id); "Find stable on map" finds Crownfall Stables
   * (tile 1964) on the world map.
   */
  private void mounts() {
    if (mountView == null) mountView = new MountView99(skin, (action, id) -> {
      if (!action.equals("find")) send("MOUNT", action, id);
      else {
        showWorldMap();
        worldMap.findSupplies(1964);
      }
    });
    window("Mounts and stable", mountView);
    send("MOUNT", "view", "");
  }

  /**
   * Every frame, after the session state took it: expedition and buyback replies, pet equipment
   * (and the views its receive passes frames to), invitations, mounts, familiars (the strip is
   * disabled while you have a target) and the member table.
   */
  private void groupFrame(Wire.Frame frame) {
    ActionFeedback209.accept(this, frame);
    PetEquipmentView217.receive(this, frame);
    PartyInvites209.accept(this, frame);
    String op = frame.op();
    if (op.startsWith("MOUNT_") && mountView != null) mountView.accept(frame);
    if (op.equals("ART_DATA")) MountArtwork209.refresh(mountView);
    if (op.equals("BEGIN")) familiars.clear();
    if (op.equals("FAMILIAR")) keep(familiars, frame);
    if (Set.of("BEGIN", "FAMILIAR", "SELF").contains(op)) {
      familiarControls120.refresh(familiars, self != null && !field(self, 13).isBlank());
      combatLog.pets(familiars);
    }
    if (Set.of("BEGIN", "GROUP_MEMBER", "SELF", "MANA").contains(op)) groupRows();
  }

  // Character, abilities and profile: the profile, the Magic and skills book, named
  // macros, buff timers, the statistics book, the town star, guild and religion resets, character
  // style and the build preview, with the rows they read.
  /** The character information window holding a ClassicCharacterProfile, built at a PROFILE_BEGIN. */
  JDialog profileDialog;
  private ClassicCharacterProfile profile;
  /** SKILL, SPELL, EFFECT and MODE rows, the statistics rows, and the DEATH rows (newest first). */
  final List<Wire.Frame> skills = new ArrayList<>(), spells = new ArrayList<>(), effects = new ArrayList<>(),
      modes = new ArrayList<>(), schools = new ArrayList<>(), proficiencies = new ArrayList<>(),
      bonuses = new ArrayList<>(), deaths = new ArrayList<>();
  Wire.Frame layeredDefense, birth;
  /** Spell hotkeys: slot (AUTO, 6 … 0, INSERT … HOME, F1 … F12) to spell name. */
  final Map<String, String> hotkeys = new LinkedHashMap<>();
  /** The active resets by kind ("guild", "religion"): their RESET frame and the RESET_GUILD rows after it. */
  final Map<String, Wire.Frame> resets = new LinkedHashMap<>();
  final Map<String, List<Wire.Frame>> resetRows = new LinkedHashMap<>();
  private String resetKind = "";
  /** The buff timers keep their dispel and expiry history while their window is closed. */
  final BuffMonitor73 buffMonitor = new BuffMonitor73();
  ClassicMacros macros;
  private String macrosOwner = "";
  ClassicAbilities magic, skillMenu;
  ClassicStatistics statistics;
  ClassicBirth birthView;
  private TitanDialog magicDialog, statsDialog;
  private static final Set<String> ABILITY_OPS = Set.of("BEGIN", "END", "SKILL", "SPELL", "EFFECT", "MODE",
      "LAYERED_DEFENSE", "HOTKEY", "MANA", "MOB", "GROUP_MEMBER", "SCHOOL", "PROFICIENCY", "FAMILIAR", "COMBAT_BONUS");
  /** Room kinds where buff timers stand still ("Sanctuary pauses in stars, inns, bars, shops and scribes"). */
  private static final Set<String> PAUSING = Set.of("STAR", "INN", "BAR", "SHOP", "SCRIBE");

  /** "View info" on a name and V on a selected player: the server answers \inspect with PROFILE_* frames. */
  void showProfile(String name) {
    command("\\inspect", name);
  }

  /** The spell hotkeys of the help (6–0, F1–F12, Insert, Delete, End, Home) on the game board. */
  private void installSpellKeys() {
    var keys = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    for (var key : List.of("6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME", "F1", "F2", "F3", "F4",
        "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12")) {
      keys.put(KeyStroke.getKeyStroke(key), "spell " + key);
      getActionMap().put("spell " + key, new Shortcut(() -> spellKey(key)));
    }
  }

  /** A hotkey runs the named macro that owns it, else casts the spell bound to it. */
  private void spellKey(String key) {
    if (self != null && macros().hotkey(key)) return;
    var spell = hotkeys.get(key);
    if (spell != null) cast(spell);
  }

  /** Casts a spell or uses a skill: SAY \cast "<name>" ["<target>"] (the Magic book's Cast on choice). */
  private void cast(String name) {
    String target = magic == null ? "" : magic.targetName();
    send("SAY", "\\cast " + quotedArgument(name) + (target.isEmpty() ? "" : " " + quotedArgument(target)));
  }

  /**
   * An abilities view: magic (the Magic book) or the skills menu of the statistics book. Its SOUTH
   * holds the panel MenuBook looks in: the Effects & Timers button at its SOUTH for magic.
   */
  private ClassicAbilities abilities(boolean isMagic) {
    var view = new ClassicAbilities(skin, this::cast);
    view.configure = (slot, name) -> send("HOTKEY", slot, name);
    view.pressKey = this::spellKey;
    view.openMacros = () -> window("Named macros", macros());
    AbilitiesLayout209.organize(view, MenuBook.allButtons(view).stream()
        .filter(button -> button.getText().startsWith("Open named macros")).findFirst().orElseThrow());
    var bottom = new JPanel(new java.awt.BorderLayout());
    if (isMagic) {
      var timers = new JButton("Effects & Timers");
      timers.addActionListener(e -> open("Buff timers"));
      bottom.add(timers, java.awt.BorderLayout.SOUTH);
    } else bottom.add(familiarControls120);
    view.add(bottom, java.awt.BorderLayout.SOUTH);
    return view;
  }

  /** F, Y and Spells: the "Magic and skills" window, which MenuBook turns into the Magic book. */
  private void openMagic() {
    if (raise(magicDialog)) return;
    magic = abilities(true);
    magicDialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), "Magic and skills");
    magicDialog.setContentPane(magic);
    abilitiesChanged();
    magicDialog.pack();
    AbilitiesLayout209.configure(magicDialog, false);
    configureDialog(magicDialog);
    magicDialog.setVisible(true);
  }

  /** Skills: the "<name> — Stats" window (ClassicStatistics), which MenuBook turns into the Skills book. */
  private void openStatistics() {
    if (raise(statsDialog)) return;
    statistics = new ClassicStatistics(() -> open("Spells"));
    // The skills menu, whose SOUTH panel holds the familiars strip.
    skillMenu = abilities(false);
    statistics.putClientProperty("skillMenu", skillMenu);
    statsDialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), (self == null ? "Character" : self.at(0)) + " — Stats");
    statsDialog.setContentPane(statistics);
    abilitiesChanged();
    statsDialog.pack();
    configureDialog(statsDialog);
    statsDialog.setVisible(true);
  }

  private static boolean raise(TitanDialog dialog) {
    if (dialog == null || !dialog.isDisplayable()) return false;
    dialog.setVisible(true);
    dialog.toFront();
    return true;
  }

  /** The named macros of the current character, kept in <ds.userhome>/macros/<name>[.properties]. */
  private ClassicMacros macros() {
    String name = self == null ? "" : self.at(0);
    if (macros == null || !macrosOwner.equals(name)) {
      var storage = savedNamesFile().resolveSibling("macros").resolve(name.isEmpty() ? "character" : name);
      var built = new ClassicMacros(skin, storage, spells.stream().map(spell -> spell.at(0)).toList(), (id, spell) ->
          send("MACRO_EXECUTE", id, spell, "Selected player".equals(macros.target.getSelectedItem()) ? selectedPlayer : ""),
          () -> online);
      built.beforeRun = () -> !"Selected player".equals(built.target.getSelectedItem()) || !selectedPlayer.isEmpty();
      built.notifyStatus = this::append;
      macros = built;
      macrosOwner = name;
    }
    return macros;
  }

  /** Hands the rows to the open abilities and statistics views and the macro spell list. */
  private void abilitiesChanged() {
    boolean fighting = self != null && mobs.stream().anyMatch(mob -> field(mob, 4).equals("player:" + self.at(0)));
    var targets = groupMembers.stream().map(member -> member.at(0))
        .filter(name -> self == null || !name.equals(self.at(0))).toList();
    for (var view : Arrays.asList(magic, skillMenu)) {
      if (view == null) continue;
      view.bindings = Map.copyOf(hotkeys);
      view.magic(spells, effects, mana, targets);
      view.modes(modes, fighting);
      view.refresh(skills, layeredDefense);
      SpellPages.keyStatus(view);
    }
    if (macros != null) macros.available(spells.stream().map(spell -> spell.at(0)).toList());
    if (statistics != null) statistics.refresh(schools, proficiencies, familiars, bonuses);
  }

  /** Enter at a town star (room kind STAR) opens its birthplace window; false elsewhere. */
  private boolean enterStar() {
    if (room == null || !field(room, 2).equals("STAR")) return false;
    var owner = SwingUtilities.getWindowAncestor(this);
    if (TitanDialog.raise(owner, "Town star")) return true;
    birthView = new ClassicBirth(skin, id -> command("\\born", id), this::showOnMap, () -> send("SAY", "\\small_buffs"));
    RemainsUI.attach(birthView, map());
    birthChanged();
    window("Town star", birthView);
    return true;
  }

  /** SHOW ON MAP of a death: the world map with that room chosen. */
  private void showOnMap(String id) {
    showWorldMap();
    var node = worldMap.nodes.get(number(id));
    if (node != null) worldMap.choose(node);
  }

  private void birthChanged() {
    if (birthView == null) return;
    birthView.refresh(online ? room : null, birth, deaths);
    RemainsUI.sync(birthView);
  }

  /** A RESET frame starts (or, with no uses left, ends) a reset of its kind; its RESET_GUILD rows follow. */
  private void reset(Wire.Frame frame) {
    resetKind = frame.at(0);
    resets.put(resetKind, frame);
    resetRows.put(resetKind, new ArrayList<>());
    var open = TitanDialog.find(SwingUtilities.getWindowAncestor(this), resetTitle(resetKind));
    if (open != null) open.dispose();
    resetButtons();
  }

  private void resetButtons() {
    guildResetQuick.setEnabled(resetActive("guild"));
    religionResetQuick.setEnabled(resetActive("religion"));
  }

  private boolean resetActive(String kind) {
    return resets.containsKey(kind) && number(field(resets.get(kind), 1)) > 0;
  }

  private static String resetTitle(String kind) {
    return kind.equals("religion") ? "Religion redistribution" : "Guild redistribution";
  }

  /** The reset buttons beside the status strip: the allocation window, whose Apply sends RESET_APPLY. */
  private void openReset(String kind) {
    if (!resetActive(kind)) return;
    window(resetTitle(kind), new ClassicReset(skin, resets.get(kind), resetRows.getOrDefault(kind, List.of()),
        fields -> send("RESET_APPLY", fields)));
  }

  /** More actions → Build preview: a calculator JSON file goes out as BUILD_PREVIEW. */
  private void buildPreview() {
    var chooser = new javax.swing.JFileChooser();
    chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Calculator build (JSON)", "json"));
    if (chooser.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) return;
    try {
      send("BUILD_PREVIEW", BuildImport209.read(chooser.getSelectedFile().toPath()));
    } catch (IOException exception) {
      append(exception.getMessage(), new Color(255, 120, 120));
    }
  }

  /** Runs after the session state has taken the frame: the character views' rows and windows. */
  private void characterFrame(Wire.Frame frame) {
    String op = frame.op();
    if (op.startsWith("PROFILE_")) {
      profileFrame(frame);
      return;
    }
    switch (op) {
      case "WELCOME" -> worldMap.lastDeath123 = () -> deaths.isEmpty() ? 0 : number(deaths.getFirst().at(0));
      case "BEGIN" -> {
        for (var list : List.of(skills, spells, effects, modes, schools, proficiencies, bonuses, deaths))
          list.clear();
        hotkeys.clear();
        resets.clear();
        resetButtons();
      }
      case "SKILL" -> keep(skills, frame);
      case "SPELL" -> keep(spells, frame);
      case "EFFECT" -> {
        effects.removeIf(effect -> effect.at(0).equals(frame.at(0)));
        if (!field(frame, 2).equals("0")) effects.add(frame);
        buffMonitor.update(effects, room != null && PAUSING.contains(field(room, 2)));
      }
      case "MODE" -> keep(modes, frame);
      case "LAYERED_DEFENSE" -> layeredDefense = frame;
      case "HOTKEY" -> {
        if (field(frame, 1).isEmpty()) hotkeys.remove(frame.at(0));
        else hotkeys.put(frame.at(0), frame.at(1));
      }
      case "SCHOOL" -> keep(schools, frame);
      case "PROFICIENCY" -> keep(proficiencies, frame);
      case "COMBAT_BONUS" -> keep(bonuses, frame);
      case "MACRO_RESULT" -> {
        if (macros != null) macros.result(frame.at(0), frame.at(1), field(frame, 2));
      }
      case "BIRTH" -> birth = frame;
      case "DEATH" -> keep(deaths, frame);
      case "RESET" -> reset(frame);
      case "RESET_GUILD" -> keep(resetRows.computeIfAbsent(resetKind, kind -> new ArrayList<>()), frame);
      case "EVENT" -> buffMonitor.event(frame.at(0));
      default -> {}
    }
    if (ABILITY_OPS.contains(op)) abilitiesChanged();
    if (Set.of("ROOM", "BIRTH", "DEATH", "END").contains(op)) birthChanged();
  }

  /** PROFILE_* frames fill the character information window, shown at PROFILE_END. */
  private void profileFrame(Wire.Frame frame) {
    if (frame.op().equals("PROFILE_BEGIN") && (profileDialog == null || !profileDialog.isDisplayable())) {
      profile = new ClassicCharacterProfile(skin);
      profileDialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), "Character information");
      profileDialog.setContentPane(profile);
      profileDialog.pack();
      configureDialog(profileDialog);
    }
    if (profile == null) return;
    ProfileBinding226.accept(profile, frame, this);
    PublicStyle223.profile(profile, frame);
    if (frame.op().equals("PROFILE_END")) {
      profileDialog.setVisible(true);
      profileDialog.toFront();
    }
  }

  // Chat and social: channel chat, online players, player menus, translation.
  /** The language controls (Language86) in the status strip; Daily rewards goes beside them. */
  JPanel languages;
  /** The online players list, built the first time it opens (P, Players). */
  OnlinePlayers onlineList;
  /** Right-click player menus on names in labels, tables and lists of the game's windows. */
  private final PlayerContext144 playerContext = new PlayerContext144(this,
      name -> knownPlayer(name.strip()) ? name.strip() : "", (menu, name) -> {
        menu.add("Private message").addActionListener(e -> privateMessage(name));
        menu.add("View info").addActionListener(e -> showProfile(name));
        playerActions(menu, name);
      });

  /**
   * Joins the chat to the game view: its name links and menus, the channel selector that follows
   * the tabs, the log area showing the selected channel, the seasonal chat frame and the language
   * controls.
   */
  private void buildChat() {
    channelChat.knownName = this::knownPlayer;
    channelChat.privateAction = this::privateMessage;
    channelChat.publicAction = name -> {
      chat.replaceSelection(name + " ");
      chat.requestFocusInWindow();
    };
    channelChat.infoAction = this::showProfile;
    channelChat.contextActions = this::playerActions;
    channelChat.selfName = () -> self == null ? "" : self.at(0);
    chatTabs.addChangeListener(e -> chatTab());
    chatDestination123.addActionListener(e -> {
      int index = chatTabs.indexOfTab(String.valueOf(chatDestination123.getSelectedItem()));
      if (index >= 0) chatTabs.setSelectedIndex(index);
    });
    chatChannels();
    HolidaySkins206.attach(this, logScroll);
    Language86.installDialogs();
    languages = Language86.INSTANCE.selector(home);
    gameView.add(languages);
    languages.setVisible(false);
    add(languages);
  }

  /** The log area shows the pane of the selected chat tab; the destination control follows it. */
  private void chatTab() {
    int index = chatTabs.getSelectedIndex();
    if (index < 0) return;
    var pane = channelChat.panes.get(chatTabs.getTitleAt(index));
    chatDestination123.setSelectedItem(chatTabs.getTitleAt(index));
    logScroll.setViewportView(pane);
    followChat(pane);
  }

  /** The destination control lists the channels whose tabs are shown. */
  private void chatChannels() {
    var channels = new DefaultComboBoxModel<String>();
    for (int index = 0; index < chatTabs.getTabCount(); index++) channels.addElement(chatTabs.getTitleAt(index));
    chatDestination123.setModel(channels);
    chatTab();
  }

  /** Staff chat for the staff roles of the login roles frame, Council chat for the COUNCIL role. */
  private void chatAccess() {
    channelChat.setStaffAccess(staffTools != null);
    channelChat.setCouncilAccess(Arrays.asList(roles.split(",\\s*")).contains("COUNCIL"));
    chatChannels();
  }

  /**
   * A typed chat line leaves over SAY: a backslash command as typed; chat text with its emoji codes
   * expanded and, outside World, led by the channel's tag unless it names its own channel or the
   * private form ("[Ann]: hi"); an item link ("[item:…]") is not a tag.
   */
  private void chatLine(String channel, String text) {
    if (!text.startsWith("\\")) {
      text = ChatEmoji.expand(text);
      if (!channel.equals("World") && ChannelChat.channel(text).equals("World")
          && !text.matches("(?s)\\[[^\\]]+\\]: .*")) text = "[" + channel + "] " + text;
    }
    send("SAY", text);
  }

  /** CHAT (0 line, led by its channel tag): to its tab and World, and a translated copy when asked. */
  private void chatMessage(String line) {
    var color = NoticeColors173.color(line, TitanTheme.TEXT);
    channelChat.append(line, color);
    Language86.INSTANCE.incoming(line, translated -> channelChat.append(translated, color));
  }

  /** Private tab, with the line addressed to the player ("[Name]: "). */
  void privateMessage(String name) {
    chatTabs.setSelectedIndex(chatTabs.indexOfTab("Private"));
    chat.setText("[" + name + "]: ");
    chat.requestFocusInWindow();
  }

  /** A name of the online list, the room or the group. */
  private boolean knownPlayer(String name) {
    for (var list : List.of(onlinePlayers, players, groupMembers))
      for (var player : list) if (player.at(0).equals(name)) return true;
    return false;
  }

  /** Menu items every player menu adds below its own: the Head Admin submenu for Head Admins. */
  private void playerActions(JPopupMenu menu, String name) {
    HeadAdminContext164.add(menu, roles, name, action -> command("\\" + action, name), section -> {
      staffTools.target.setText(name);
      openStaffTools();
      staffTools.showSection("Investigations");
      if (staffTools.pages.get("Investigations") instanceof StaffInvestigationView161 desk) desk.send(section, "0");
    });
  }

  /** P and the Players button: the online players list (ONLINE_PLAYER rows), kept current while it exists. */
  void showOnlinePlayers() {
    if (onlineList == null) {
      onlineList = new OnlinePlayers(skin);
      onlineList.mentorAction(name -> command("\\mentor", name));
      onlineList.profileAction = this::showProfile;
      onlineList.privateAction = this::privateMessage;
      onlineList.contextActions = this::playerActions;
    }
    refreshOnline();
    window("Online players", onlineList);
  }

  private void refreshOnline() {
    if (onlineList != null) OnlineRoster.refresh(onlineList, onlinePlayers, Set.of(), groupLeader);
  }

  // Emporium and Pro Shop: the Titan Emporium from its board button, the shop family's
  // frames (ProClient176 and the views beside it) and the Titanium Pro Shop, which Enter opens in
  // room 1996 (ProClient176.services). Checkout itself is the server's: purchases leave as frames.

  // emporiumView (declared with the clan estates above) is the Titan Emporium last opened; its
  // storefront is its client property "emporium178".
  /** The board button "TITAN EMPORIUM / Buy Titanium" in the left column, under the portrait. */
  final EmporiumButton emporiumButton = new EmporiumButton();
  {
    emporiumButton.setToolTipText("Titanium Emporium");
    emporiumButton.addActionListener(e -> open("Titanium Emporium"));
    gameView.add(emporiumButton);
  }

  /**
   * Shows the Titan Emporium, built the first time (and again after it was closed): the storefront
   * (Emporium178, installed by EmporiumNavigation176) over the Emporium view, which hosts the
   * personal services (ClassicPersonalServices, with the login roles) and the carrying service.
   * Every showing asks for the Emporium's status with EMPORIUM_OPEN.
   */
  void showEmporium() {
    var owner = SwingUtilities.getWindowAncestor(this);
    if (!TitanDialog.raise(owner, "Titan Emporium")) {
      BiConsumer<String, String> sender = (op, payload) -> send(op, payload);
      var view = new EmporiumView(() -> Emporium178.personalPage(emporiumView, 0), () -> open("Help"), sender);
      var personal = new ClassicPersonalServices(skin, items, roles, this::personalService, artworkTransfer);
      personal.buyFlower = () -> send("FLOWER_QUOTE", "gifts203");
      personalHooks(personal);
      view.embed130(personal, carryingView());
      TitaniumGift207.install(view, sender);
      EmporiumNavigation176.sender(view, sender);
      EmporiumNavigation176.install(view, personal);
      view.personalPage = page -> Emporium178.personalPage(view, page);
      view.createClan = name -> personalService("\\clan_create " + quotedArgument(name));
      emporiumView = view;
      var dialog = new TitanDialog(owner, "Titan Emporium");
      dialog.setContentPane(view);
      dialog.pack();
      configureDialog(dialog);
      EmporiumExact178.decorate(dialog);
      dialog.setVisible(true);
    }
    send("EMPORIUM_OPEN", "");
  }

  /** A personal service's command (SAY); premium purchases are reviewed first (PurchaseReview209). */
  private void personalService(String text) {
    var parent = emporiumView == null ? this : emporiumView;
    if (PurchaseReview209.allow(parent, text.substring(1).split(" ", 2)[0])) send("SAY", text);
  }

  /**
   * Runs before the dispatch switch for every frame. ProClient176 offers each frame to the
   * storefront, the material bag, the monthly pass, the Pro overlays, the Pro collection, Adventure
   * Marks and the craft guide, in that order, and takes PRO_* for the Pro Shop; then come the
   * memberships page (MEM194_*), the Gifts & Blessings picker (FLOWER_QUOTE) and the Emporium's
   * status frame, EMPORIUM (the gift notes come through PetEquipmentView217.receive in groupFrame).
   */
  private void shopFrame(Wire.Frame frame) {
    if (ProClient176.frame(this, frame) || MembershipView194.frame(this, frame) || GiftsView203.receive(this, frame)) return;
    String op = frame.op();
    if (op.equals("EMPORIUM") && emporiumView != null) emporiumView.update(frame);
    if (op.startsWith("ART_OFFER_")) artifactOffers(frame);
  }

  // Buildings, services and activities: Enter in the buildings (shops, scribes, dumps,
  // banks, guilds, player shops, Quest & Point Exchanges, the chapel, the Adventure Board), the
  // quest journal, daily rewards, competitions, realm events, The Shattered Hour, and the frames
  // these windows consume.

  /** The entered building's shelf (OFFER) and guild lessons (LESSON); Enter starts both afresh. */
  final List<Wire.Frame> offers = new ArrayList<>(), lessons = new ArrayList<>();
  /** Player shop rows after their SHOP_STATUS, and the point shop rows after their POINT_BALANCE. */
  final List<Wire.Frame> shopStock = new ArrayList<>(), shopLedger = new ArrayList<>(), points = new ArrayList<>();
  /** The competitions frames since the last TOURNAMENT_QP (see competition). */
  final List<Wire.Frame> competitions = new ArrayList<>();
  Wire.Frame shopStatus;
  ClassicQuests journal;
  ClassicTournaments tournaments;
  AdventureBoardView104 board;
  RealmEventsView97 realmEvents;
  /** The window of the building the player stands in (room serviceRoom) and the view it shows. */
  private TitanDialog serviceWindow;
  private JComponent serviceView;
  private String serviceRoom = "";
  /** Set by each run of QUEST rows; the journal's refresh timer then redraws it once. */
  private boolean questsChanged;
  final DailyRewardsView96 dailyRewards = new DailyRewardsView96(fields -> send("DAILY_REWARDS", (Object[]) fields));
  /** Daily rewards, beside the language controls (see doLayout). */
  final JButton dailyButton = new JButton("Daily rewards");

  {
    dailyButton.addActionListener(e -> window("Daily rewards", dailyRewards));
    gameView.add(dailyButton);
  }

  /**
   * Enter or L in a building of this area: the Adventure Board (tile 1990), the chapel (\chapel),
   * a player shop (map type 34, \shop_status), a Quest & Point Exchange (map type 38), a shop,
   * scribe, dump, bank or guild (ClassicServices); elsewhere the board again while an adventure
   * runs. The buildings answer \enter with their rows. False for any other room; the Titanium Pro
   * Shop (1996) has its own opener.
   */
  private boolean enterServices() {
    if (room == null || self == null) return false;
    String kind = field(room, 2), type = field(room, 5);
    if (room.at(0).equals("1990") || kind.equals("ADVENTURE_BOARD")) return enterBoard();
    if (kind.equals("CHAPEL") || type.equals("40")) command("\\chapel", "");
    else if (type.equals("34")) command("\\shop_status", "");
    else if (type.equals("38")) {
      points.clear();
      openService("Quest & Point Exchange", new PointShop(skin, text -> send("SAY", text)));
      command("\\enter", "");
    } else if (Set.of("SHOP", "SCRIBE", "DUMP", "BANK", "GUILD").contains(kind) && !room.at(0).equals("1996")) {
      offers.clear();
      lessons.clear();
      var services = new ClassicServices(skin, servicesState(), (op, payload) -> send(op, payload));
      openService(room.at(1), services).addWindowListener(new ServicesCloser(this, services));
      command("\\enter", "");
    } else return board != null && !board.destination().isEmpty() && enterBoard();
    return true;
  }

  private ClassicServices.State servicesState() {
    return new ClassicServices.State(room, self, items, offers, lessons);
  }

  /** Shows a building's window for the current room, replacing the one of an earlier building. */
  private TitanDialog openService(String title, JComponent view) {
    if (serviceWindow != null) serviceWindow.dispose();
    serviceRoom = room.at(0);
    serviceView = view;
    serviceWindow = new TitanDialog(SwingUtilities.getWindowAncestor(this), title);
    serviceWindow.setContentPane(view);
    serviceWindow.pack();
    configureDialog(serviceWindow);
    serviceWindow.setVisible(true);
    return serviceWindow;
  }

  /** The view of the building window while it is open, else null. */
  private JComponent serviceView() {
    return serviceWindow != null && serviceWindow.isDisplayable() ? serviceView : null;
  }

  /** The Adventure Board: its window, and \enter, which the board answers with its frames. */
  private boolean enterBoard() {
    window("Adventure Board", board());
    command("\\enter", "");
    return true;
  }

  /** The board view, built once so that it keeps every board frame; its map button shows the run's destination. */
  private AdventureBoardView104 board() {
    if (board == null) board = new AdventureBoardView104(home, (verb, argument) -> send("ADVENTURE_BOARD", verb, argument), () -> {
      showWorldMap();
      worldMap.objective108(number(board.destination()));
    });
    return board;
  }

  /** The Quests button: the quest journal, which its refresh timer redraws after each run of QUEST rows. */
  private void showQuests() {
    var owner = SwingUtilities.getWindowAncestor(this);
    String title = "TitanSwords & Sorcery — Quest journal";
    if (TitanDialog.raise(owner, title)) return;
    var shown = journal = new ClassicQuests(skin, () -> quests, () -> room == null ? "" : room.at(0), (op, id) -> send(op, id));
    var refresh = new javax.swing.Timer(250, e -> {
      if (!questsChanged) return;
      questsChanged = false;
      shown.refresh();
    });
    window(title, shown);
    TitanDialog.find(owner, title).addWindowListener(new RefreshStopper(this, refresh));
    refresh.start();
  }

  /** Competitions, events and rewards (or the \tourney reply): the tournaments and world events window. */
  private void showCompetitions() {
    if (tournaments == null || !tournaments.isDisplayable()) tournaments = new ClassicTournaments(text -> send("SAY", text));
    tournaments.refresh(competitions);
    window("Competitions, events and rewards", tournaments);
  }

  /** More actions → Realm events: the event screen, which asks for the current event's view. */
  private void showRealmEvents() {
    if (!TitanDialog.raise(SwingUtilities.getWindowAncestor(this), "Realm events")) {
      realmEvents = new RealmEventsView97(text -> send("REALM_EVENT", text), this::showWorldMap);
      if (roles.contains("HEAD_ADMIN")) realmEvents.staffStop(text -> send("REALM_EVENT", text));
      window("Realm events", realmEvents);
    }
    send("REALM_EVENT", "view");
  }

  /**
   * Keeps a competitions frame: TOURNAMENT_QP starts the list afresh; a points, pending-rewards or
   * quest-points frame replaces the one before, a row replaces the row of its op with the same
   * field 0 (event kind, level, rank, key), and other rows are added.
   */
  private void competition(Wire.Frame frame) {
    String op = frame.op();
    if (op.equals("TOURNAMENT_QP")) competitions.clear();
    boolean single = Set.of("WORLD_EVENT_PENDING", "TOURNAMENT_POINTS").contains(op);
    for (int i = 0; i < competitions.size(); i++)
      if (competitions.get(i).op().equals(op) && (single || competitions.get(i).at(0).equals(frame.at(0)))) {
        competitions.set(i, frame);
        return;
      }
    competitions.add(frame);
  }

  /** The frames of this area; after the switch, so the session state is current. */
  private void buildingFrame(Wire.Frame frame) {
    String op = frame.op();
    if (op.equals("ROOM") && serviceWindow != null && !frame.at(0).equals(serviceRoom)) serviceWindow.dispose();
    ShopBuyView218.receive(this, frame);
    switch (op) {
      case "OFFER" -> keep(offers, frame);
      case "LESSON" -> keep(lessons, frame);
      case "BANK_TITANIUM" -> {
        if (serviceView() instanceof ClassicServices bank) bank.bankTitanium(frame.at(0), frame.at(1));
      }
      case "SHOP_STATUS", "SHOP_STOCK", "SHOP_LEDGER" -> {
        if (op.equals("SHOP_STATUS")) {
          shopStatus = frame;
          shopStock.clear();
          shopLedger.clear();
        } else (op.equals("SHOP_STOCK") ? shopStock : shopLedger).add(frame);
        if (serviceView() instanceof ClassicMerchant merchant) merchant.refresh(shopStatus, shopStock, shopLedger);
        else if (op.equals("SHOP_STATUS") && room != null && self != null) {
          var merchant = new ClassicMerchant(skin, frame, shopStock, shopLedger, self.at(0), text -> send("SAY", text));
          ShopBuyView218.install(merchant, frame, text -> send("SAY", text));
          openService("Player shop", merchant);
        }
      }
      case "POINT_BALANCE", "POINT_REWARD" -> {
        if (op.equals("POINT_BALANCE")) points.clear();
        points.add(frame);
        if (serviceView() instanceof PointShop shop) shop.refresh(points);
      }
      case "TOURNAMENT_QP", "WORLD_EVENT_PENDING", "WORLD_EVENT", "TOURNAMENT_QREWARD", "TOURNAMENT_POINTS",
          "TOURNAMENT", "TOURNAMENT_RANK", "TOURNAMENT_REWARD" -> {
        competition(frame);
        if (tournaments != null && tournaments.isShowing()) tournaments.refresh(competitions);
        else showCompetitions();
      }
      case "QUEST", "BEGIN" -> questsChanged = true;
      case "DAILY_REWARDS" -> dailyRewards.update(frame);
      case "ADVENTURE_BOARD_BEGIN", "ADVENTURE_BOARD_CARD", "ADVENTURE_BOARD_RUN", "ADVENTURE_BOARD_ACTION",
          "ADVENTURE_BOARD_PROJECT", "ADVENTURE_BOARD_END" -> board().accept(frame);
      case "REALM_EVENT_VIEW" -> {
        if (realmEvents != null) realmEvents.update(frame.at(0));
      }
      case "ISLAND_STATUS" -> IslandPanel136.show(this, skin, frame, island -> send(island.op(), island.fields().toArray()));
      case "CHAPEL_VIEW", "CHAPEL_ITEM", "CHAPEL_GIFT", "CHAPEL_END" -> ChapelView187.receive(this, frame);
      default -> {}
    }
    if (!(serviceView() instanceof ClassicServices services)) return;
    if (Set.of("ROOM", "SELF", "ITEM", "END", "OFFER", "LESSON").contains(op)) services.refresh(servicesState());
    if (op.equals("EVENT") || op.equals("ERROR")) services.feedback(frame.at(0), op.equals("ERROR"));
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

  // Help, settings and window chrome: the handbook and the settings book (MenuBook
  // pages, "More actions" among them), popup dismissal, board key routing and the window chrome.

  /** Titles MenuBook.decorate recognises by their endings: the handbook and the settings book. */
  static final String HELP = "TitanSwords & Sorcery — Help", SETTINGS = "TitanSwords & Sorcery — Settings & chat";

  static {
    // Open popup menus close with their window or once their invoker is gone (PopupInput).
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(PopupInput::event,
        java.awt.AWTEvent.WINDOW_EVENT_MASK | java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.KEY_EVENT_MASK);
  }

  /** The title bar, border and map artwork; the chat view attaches the seasonal skins' chat chrome. */
  private void chrome() {
    RealmChrome127.load(home);
  }

  /** The player handbook with its action row (HelpActions177), in a dialog MenuBook turns into a book. */
  void showHelp() {
    if (TitanDialog.raise(SwingUtilities.getWindowAncestor(this), HELP)) return;
    var help = new RealmHelp(skin);
    HelpActions177.install(help, this);
    window(HELP, help);
  }

  /**
   * Opens the settings book, or brings the open one forward. SettingsPages reaches it by
   * reflection and needs the book registered when it returns: MenuBook builds it while showing.
   */
  void settingsWindow() {
    var owner = SwingUtilities.getWindowAncestor(this);
    if (TitanDialog.raise(owner, SETTINGS)) return;
    var dialog = new TitanDialog(owner, SETTINGS);
    dialog.setContentPane(settingsPanel());
    dialog.pack();
    SettingsPages.owner(dialog, this);
    dialog.setVisible(true);
  }

  /**
   * The settings as MenuBook.settings reads them: tabs Appearance (options, then the key list),
   * Controls (a two-column grid whose buttons go to the side page) and Chat, over a row with the
   * account buttons that SettingsPages takes over. Settings209 links the two sound sliders and
   * adds the chat text tab; every control applies at once.
   */
  private JPanel settingsPanel() {
    var frame = SwingUtilities.getWindowAncestor(this) instanceof javax.swing.JFrame window ? window : null;
    var borderless = new javax.swing.JCheckBox("Borderless window (Alt+Enter)", frame != null
        && frame.getRootPane().getClientProperty(WindowMode87.KEY) instanceof WindowMode87 mode && mode.borderless);
    borderless.addActionListener(e -> { if (frame != null) WindowMode87.toggle(frame); });
    var effects = new javax.swing.JCheckBox("Show Pro arrival and estate effects", !Boolean.FALSE.equals(getClientProperty("proEffects176")));
    effects.addActionListener(e -> {
      putClientProperty("proEffects176", effects.isSelected());
      repaint();
    });
    var keys = new StringBuilder("Alt+Enter\tBorderless window\nCtrl+F\tSearch the handbook");
    for (var key : KEYS) keys.append('\n').append(key[0]).append('\t').append(key[1]);
    var appearance = new JPanel(new java.awt.BorderLayout(12, 12));
    appearance.add(MenuBook.stack(borderless, effects), java.awt.BorderLayout.NORTH);
    var keyList = new javax.swing.JTextArea(keys.toString());
    keyList.setEditable(false);
    appearance.add(keyList);
    var controls = new JPanel(new java.awt.GridLayout(0, 2, 8, 8));
    var sound = new javax.swing.JCheckBox("On", sounds.enabled);
    sound.addActionListener(e -> sounds.enabled = sound.isSelected());
    var movement = new javax.swing.JLabel("Arrows / Page Up / Page Down");
    for (var part : List.of(new javax.swing.JLabel("Movement keys"), movement, new javax.swing.JLabel("Sound volume"), volume(),
        new javax.swing.JLabel("Sound effects"), sound)) controls.add(part);
    MovementKeys172.controls(this, controls);
    // The key summary is long: it must not widen the book's two columns past the page.
    movement.setPreferredSize(new Dimension(200, movement.getPreferredSize().height));
    var size = new javax.swing.JSlider(10, 24, log.getFont().getSize());
    size.addChangeListener(e -> {
      log.setFont(log.getFont().deriveFont((float) size.getValue()));
      if (channelChat != null) for (var pane : channelChat.panes.values()) pane.setFont(pane.getFont().deriveFont((float) size.getValue()));
    });
    var chatTab = new JPanel(new java.awt.GridLayout(0, 2, 8, 8));
    for (var part : List.of(new javax.swing.JLabel("Font size"), size, new javax.swing.JLabel("Sound volume"), volume())) chatTab.add(part);
    var tabs = new JTabbedPane();
    tabs.addTab("Appearance", appearance);
    tabs.addTab("Controls", controls);
    tabs.addTab("Chat", chatTab);
    var actions = new JPanel();
    actions.add(new JButton("Link email account"));
    actions.add(new JButton("Create a new character"));
    var panel = new JPanel(new java.awt.BorderLayout());
    panel.add(tabs);
    panel.add(actions, java.awt.BorderLayout.SOUTH);
    Settings209.improve(panel);
    return panel;
  }

  /** A slider over the sound volume (0-100). */
  private javax.swing.JSlider volume() {
    var slider = new javax.swing.JSlider(0, 100, sounds.volume);
    slider.addChangeListener(e -> sounds.volume = slider.getValue());
    return slider;
  }

  /**
   * Board shortcuts: a key the focused text, list, menu or other dialog uses is left to it
   * (DialogKeys209), and numpad digits count as the top-row digits (Hotkeys85).
   */
  @Override
  protected boolean processKeyBinding(KeyStroke stroke, java.awt.event.KeyEvent event, int condition, boolean pressed) {
    if (condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT && event.getID() == java.awt.event.KeyEvent.KEY_PRESSED) {
      var owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (DialogKeys209.ownsNavigation(owner, event) || DialogKeys209.defer(this, event)) return false;
      stroke = Hotkeys85.stroke(event);
    }
    return super.processKeyBinding(stroke, event, condition, pressed);
  }

  // Artifacts: the artifact reforge (More actions) with its equipment-type change, the
  // artifact offers dialog, and the hooks of the Emporium's personal services (personal artifact
  // orders, the owned artifacts, the character name and the artwork review).

  /**
   * More actions → Artifact reforge: the shop artifacts among the bag's ITEM rows, built afresh
   * each time; it sends SAY \artifact_reforge and closes. Its "Change equipment type" button
   * (ArtifactTypeView217) takes the ARTIFACT_TYPE_* replies through PetEquipmentView217.receive.
   */
  private void artifactReforge() {
    var open = TitanDialog.find(SwingUtilities.getWindowAncestor(this), "Artifact reforge");
    if (open != null) open.dispose();
    window("Artifact reforge", new ArtifactReforgeView141(items, (op, text) -> send(op, text)));
  }

  /**
   * The personal-services hooks the Emporium leaves to its owner: a personal artifact order goes
   * out as SAY \personal_order with the spec id, name and artwork of each piece, a new character
   * name as \character_rename; staff reviewing artwork get the staff tools' Artwork workshop.
   */
  private void personalHooks(ClassicPersonalServices personal) {
    personal.submitSet = parts -> {
      var line = new StringBuilder("\\personal_order");
      for (var part : parts) line.append(' ').append(quotedArgument(part));
      personalService(line.toString());
    };
    personal.changeName = name -> personalService("\\character_rename " + quotedArgument(name.strip()));
    personal.reviewArtwork = () -> {
      openStaffTools();
      if (staffTools != null) staffTools.showSection("Artwork workshop");
    };
  }

  /**
   * ART_OFFER_* that the storefront's Current Offers page did not take: the inline offers view
   * (OffersInline177) while one shows, else the modeless "Artifact offers" dialog, which the staff
   * package editor (\artifact_offers) opens with its admin tab.
   */
  private void artifactOffers(Wire.Frame frame) {
    if (!OffersInline177.accept(frame)) ArtifactOffersView166.accept(this, frame, (op, payload) -> send(op, payload));
  }

  /** Item changes refresh the Emporium's owned personal artifacts (ITEM rows with personal~ ids). */
  private void artifactFrame(Wire.Frame frame) {
    if ((frame.op().equals("ITEM") || frame.op().equals("END")) && Emporium178.of(this) instanceof Emporium178 store)
      store.personal.inventory(items);
  }

  // ---- Dispatch: every frame, on the event thread ----

  /** Runs on the event thread for every frame, in arrival order. */
  private void receive(Wire.Frame frame) {
    mapFrame(frame);
    shopFrame(frame);
    if (frame.op().startsWith("EMAIL_") && SettingsPages.receive(this, frame)) return;
    if (clanFrame(frame)) return;
    if (CookingPanel198.receive(this, frame)) return;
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
      // Session state. A BEGIN…END snapshot replaces the lists; single frames update one entry.
      case "BEGIN" -> {
        for (var list : List.of(items, players, mobs, groupMembers, quests, onlinePlayers, estateGuilds)) list.clear();
      }
      case "ROOM" -> {
        if (room == null || !room.at(0).equals(frame.at(0))) {
          players.clear();
          mobs.clear();
          target = "";
        }
        room = frame;
        movement.acknowledge();
        stairs();
        mapRoom(frame);
      }
      case "SELF" -> self = frame;
      case "MANA" -> mana = frame;
      case "STAFF" -> staff = frame;
      case "RELIGION" -> {
        religion = frame;
        religionSkulls144.update(frame);
      }
      case "GROUP_STATE" -> {
        groupState = frame;
        groupLeader = frame.at(0);
      }
      case "ITEM" -> keep(items, frame);
      case "PLAYER" -> keep(players, frame);
      case "MOB" -> keep(mobs, frame);
      case "GROUP_MEMBER" -> keep(groupMembers, frame);
      case "QUEST" -> keep(quests, frame);
      case "ONLINE_PLAYER" -> keep(onlinePlayers, frame);
      case "ESTATE_GUILD" -> {
        keep(estateGuilds, frame);
        UniversalGuildView171.updated(this);
      }
      case "ART_UPLOADED", "ART_MISSING", "ART_DATA" -> artworkTransfer.accept(frame);
      case "STAFF_ACCESS" -> {
        staffAccess(frame);
        chatAccess();
      }
      case "DESK_TEXT", "DESK_APPEND", "INV_ACCOUNT_BEGIN", "INV_CHARACTER", "DESK_PAYMENT193_BEGIN",
          "DESK_PAYMENT193_ROW", "DESK_PAYMENT193_END", "DESK_PAYMENT193_ERROR", "ESTATE_RESET", "ESTATE_ROW",
          "ESTATE_END", "ESTATE_MESSAGE", "SALES_RESET", "SALES_ROW", "SALES_OFFER", "SALES_END",
          "SALES_MESSAGE", "ACCESS_PREVIEW", "ACCESS_LIST_BEGIN", "ACCESS_ENTRY", "ACCESS_LIST_END",
          "STAFF_ROSTER_BEGIN", "STAFF_ROSTER", "FAIRPLAY_BEGIN", "FAIRPLAY_ROW", "FAIRPLAY_CHALLENGE",
          "CLAN_ADMIN_BEGIN", "CLAN_ADMIN_ROW", "CLAN_ADMIN_CREATED", "OWNER_ITEMS_BEGIN", "OWNER_ITEM",
          "STAFF_PASSWORD_RESULT", "CONTENT_BEGIN", "CONTENT_ROW", "CONTENT_END", "PAYMENT_REVIEW_BEGIN",
          "PAYMENT_REVIEW_ROW", "PAYMENT_REVIEW_END" -> staffFrame(frame);
      case "EVENT" -> message(frame.at(0), TitanTheme.TEXT);
      case "ERROR" -> {
        movement.acknowledge();
        sounds.play("error");
        message(frame.at(0), new Color(255, 120, 120));
      }
      case "CHAT" -> chatMessage(frame.at(0));
      case "ANNOUNCEMENT" -> append(frame.at(0), Announcement200.color(frame));
      default -> {}
    }
    if (Set.of("ONLINE_PLAYER", "END", "GROUP_STATE").contains(frame.op())) refreshOnline();
    itemFrame(frame);
    buildingFrame(frame);
    groupFrame(frame);
    characterFrame(frame);
    artifactFrame(frame);
    if (playing) repaint();
  }

  /** A server message: to the log in its notice colour, combat lines also to the combat window, and its sound. */
  private void message(String text, Color fallback) {
    append(text, NoticeColors173.color(text, fallback));
    if (CombatLog.matches(text)) combatLog.append(text);
    sounds.play(ClassicSounds.eventSound(text));
  }

  /** Replaces the entry with the same field 0 (id or name), or adds the frame at the end. */
  private static void keep(List<Wire.Frame> list, Wire.Frame frame) {
    for (int i = 0; i < list.size(); i++)
      if (list.get(i).at(0).equals(frame.at(0))) {
        list.set(i, frame);
        return;
      }
    list.add(frame);
  }

  /** Shows the stair buttons only for exits the room has (ROOM field 2 STAIRS_UP/DOWN/BOTH). */
  private void stairs() {
    String kind = room == null ? "" : field(room, 2);
    compass.get("UP").setVisible(playing && (kind.equals("STAIRS_UP") || kind.equals("STAIRS_BOTH")));
    compass.get("DOWN").setVisible(playing && (kind.equals("STAIRS_DOWN") || kind.equals("STAIRS_BOTH")));
  }

  /** Field i of a frame, or "" when the frame is shorter. */
  static String field(Wire.Frame frame, int index) {
    return frame.fields().size() > index ? frame.at(index) : "";
  }

  static int number(String text) {
    try {
      return Integer.parseInt(text.strip());
    } catch (NumberFormatException exception) {
      return 0;
    }
  }

  // ---- Layout ----

  /** Left edge of the Location column; the scenery above the log ends 6 px before it. */
  int mapLeft() {
    return Math.min(700, Math.max(480, getWidth() - 520));
  }

  /** Height of the top strip (scenery and Location column); the status strip starts below it. */
  int topHeight() {
    return getWidth() < 1250 ? 305 : 330;
  }

  @Override
  public void doLayout() {
    int width = getWidth(), height = getHeight();
    int strip = progress.getString().isEmpty() ? 0 : 22;
    progress.setBounds(0, height - strip, width, strip);
    if (login != null) {
      int w = Math.min(920, width), h = Math.min(560, height - strip);
      login.setBounds((width - w) / 2, Math.max(0, (height - strip - h) / 2), w, h);
    }
    if (!playing) return;
    height -= strip;
    int console = height - 190, cx = 90, cy = height - 150;
    compass.get("N").setBounds(cx - 17, cy - 57, 34, 34);
    compass.get("S").setBounds(cx - 17, cy + 23, 34, 34);
    compass.get("W").setBounds(cx - 57, cy - 17, 34, 34);
    compass.get("E").setBounds(cx + 23, cy - 17, 34, 34);
    compass.get("UP").setBounds(cx - 57, cy - 57, 34, 34);
    compass.get("DOWN").setBounds(cx + 23, cy + 23, 34, 34);
    rest.setBounds(cx - 17, cy - 17, 34, 34);
    moreActions.setBounds(8, height - 52, 168, 40);
    emporiumButton.setBounds(12, 150, 160, 130);
    languages.setBounds(width < 1250 ? 192 : width - 330, width < 1250 ? 448 : topHeight() + 4, 240, 27);
    dailyButton.setBounds(languages.getX() + (width < 1250 ? 244 : -174), languages.getY(), 170, 27);
    CompactLayout176.layout(this);
    if (width < 1250) return;
    int top = topHeight();
    guildResetQuick.setBounds(192, top + 3, 103, 18);
    religionResetQuick.setBounds(300, top + 3, 109, 18);
    religionSkulls144.setBounds(width - 80, top + 3, 60, 18);
    chatTabs.setBounds(184, top + 50, width - 389, 30);
    chatDestination123.setBounds(width - 200, top + 50, 195, 30);
    logScroll.setBounds(184, top + 82, width - 189, Math.max(0, console - 40 - top - 82));
    chat.setBounds(184, console - 36, width - 334, 30);
    emoji.setBounds(width - 146, console - 36, 29, 30);
    say.setBounds(width - 112, console - 36, 107, 30);
    int cell = (width - 189) / 9;
    for (int index = 0; index < navigation.size(); index++)
      navigation.get(index).setBounds(184 + index % 9 * cell, console + 4 + index / 9 * 62, cell - 4, 58);
  }

  // ---- Painting ----

  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    if (!playing) return;
    var g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    portraitTargets.clear();
    portraitTips.clear();
    paintScenery(g);
    paintLocation(g);
    paintSelf(g);
    if (!CompactLayout176.details(this, g)) paintStatus(g);
    RealmControls129.paintDragon(g, 27, compass.get("N").getY() - 6);
    ProVisual176.paint(this, g);
    g.dispose();
  }

  /**
   * The room's scenery (LocationArtwork) over the strip left of the Location column, on the map
   * engraving and in the ornate border of RealmChrome127 (or the seasonal skin's).
   */
  private void paintScenery(Graphics2D g) {
    int x = 184, y = 5, width = mapLeft() - 190, height = topHeight() - 7;
    RealmChrome127.mapBackground(g, new Rectangle(x, y, width, height));
    if (room != null) Portrait194.draw(g, scenery.location(number(room.at(0)), number(field(room, 5)), field(room, 6)), x, y, width, height);
    RealmChrome127.border(g, x, y, width, height);
    if (room == null) return;
    g.setFont(new Font("Georgia", Font.BOLD, 18));
    g.setColor(new Color(0, 0, 0, 170));
    g.drawString(room.at(1), x + 13, y + height - 13);
    g.setColor(TitanTheme.TEXT);
    g.drawString(room.at(1), x + 12, y + height - 14);
  }

  /** The Location column: player portraits, then creature tiles, wrapping in rows. */
  private void paintLocation(Graphics2D g) {
    int left = mapLeft(), right = getWidth() - 5, bottom = topHeight() - 2;
    RealmChrome127.panel(g, left, 5, right - left, bottom - 5);
    int x = left + 8, y = 10;
    var shown = new ArrayList<Wire.Frame>(players);
    shown.addAll(mobs);
    for (var frame : shown) {
      if (x + 75 > right) {
        x = left + 8;
        y += 124;
      }
      if (y + 118 > bottom) break;
      paintTile(g, frame, x, y);
      x += 84;
    }
  }

  /**
   * One portrait of the Location column: picture, health bar, badges and symbols, the red frame of
   * a creature or player hostile to the party, and the name; its area and tooltip are recorded.
   */
  private void paintTile(Graphics2D g, Wire.Frame frame, int x, int y) {
    boolean mob = frame.op().equals("MOB");
    int width = PortraitScale173.width(false), height = PortraitScale173.height(false);
    TitanTheme.inset(g, x, y, width, height);
    Portrait194.draw(g, portrait(frame, mob ? 2 : 3), x, y, width, height);
    int health = number(field(frame, mob ? 3 : 4));
    g.setColor(new Color(200, 40, 50));
    if (!field(frame, mob ? 3 : 4).isBlank()) HealthPaint201.bar(g, x + 2, y + height - 6, (width - 4) * Math.min(100, health) / 100, 4, false, false);
    var tile = (Graphics2D) g.create(x, y, width, height);
    MonsterBadges184.paint(tile, frame, width, 60);
    if (!mob && !groupLeader.isEmpty() && groupLeader.equals(frame.at(0))) tile.drawImage(skin.image("LeaderIcon.Picture"), 2, 2, 18, 18, this);
    String protection = mob ? "" : field(frame, 6);
    if (!protection.isEmpty()) new ProtectionIcon113(protection.equals("in"), 18).paintIcon(this, tile, 2, height - 26);
    tile.dispose();
    if (frame.fields().size() > (mob ? 4 : 5) && !PortraitScale173.peaceful(aggressive, frame, self, groupMembers, players))
      PortraitScale173.border(g, false, x, y, width, height);
    String name = LotteryVisual193.label(mob ? field(frame, 1) : frame.at(0), frame);
    g.setFont(new Font("Dialog", Font.PLAIN, 11));
    g.setColor(TitanTheme.TEXT);
    CharacterStyle217.drawName(g, name, x + Math.max(0, (width - g.getFontMetrics().stringWidth(name)) / 2), y + height + 13, this, frame);
    if (mob ? frame.at(0).equals(target) : frame.at(0).equals(selectedPlayer)) {
      g.setColor(TitanTheme.ACCENT);
      g.drawRect(x - 3, y - 3, width + 5, height + 20);
    }
    var area = new Rectangle(x, y, width, height + 16);
    portraitTargets.put(area, (mob ? "mob:" : "player:") + frame.at(0));
    String buffs = field(frame, 7).isBlank() ? "No visible active buffs" : field(frame, 7);
    portraitTips.put(area, Portrait194.cleanTip("<html><b>" + name + "</b>" + (mob ? "" : "<br><b>Buffs</b><br>" + buffs) + "</html>", frame));
    if (!mob) CharacterStyle217.tips(this, frame);
  }

  /**
   * A portrait picture: a creature's art by name; for a player an uploaded or custom portrait
   * (field custom) or the race and gender portrait (fields 1 and 2), the human one when veiled.
   */
  private BufferedImage portrait(Wire.Frame frame, int custom) {
    if (frame.op().equals("MOB")) return field(frame, 2).isBlank() ? null : skin.image(field(frame, 2));
    var uploaded = InventoryPortrait133.custom(skin, field(frame, custom));
    if (uploaded != null || frame.fields().size() < 3) return uploaded;
    return skin.image(LotteryVisual193.portrait(Portrait113.resolve(skin, frame, 1, 2, custom), frame));
  }

  /** The player's own portrait and name in the left column. */
  private void paintSelf(Graphics2D g) {
    TitanTheme.inset(g, 52, 14, 75, 100);
    if (self == null) return;
    Portrait194.draw(g, portrait(self, 14), 52, 14, 75, 100);
    g.setFont(new Font("Georgia", Font.BOLD, 14));
    g.setColor(TitanTheme.TEXT);
    String name = self.at(0);
    g.drawString(name, Math.max(4, 90 - g.getFontMetrics().stringWidth(name) / 2), 134);
    var area = new Rectangle(52, 14, 75, 100);
    portraitTargets.put(area, "player:" + name);
    portraitTips.put(area, "<html><b>" + name + "</b><br>HP " + field(self, 3) + " / " + field(self, 4) + "</html>");
    HolidaySkins206.portraits(g, this);
  }

  /** The status strip below the scenery at full width: meters and amounts (compact: CompactLayout176). */
  private void paintStatus(Graphics2D g) {
    int y = topHeight() + 4;
    String hp = self == null ? "0" : field(self, 3), max = self == null ? "1" : field(self, 4);
    TitanTheme.meter(g, 440, y, 150, 17, number(hp), Math.max(1, number(max)), new Color(170, 30, 45), "HP " + hp + " / " + max);
    String mp = mana == null ? "0" : field(mana, 0), top = mana == null ? "1" : field(mana, 1);
    TitanTheme.meter(g, 600, y, 150, 17, number(mp), Math.max(1, number(top)), new Color(35, 110, 190), "MP " + mp + " / " + top);
    g.setFont(new Font("Dialog", Font.PLAIN, 12));
    g.setColor(TitanTheme.TEXT);
    g.drawString("XP: " + (self == null ? "0" : field(self, 5)), 770, y + 13);
    g.drawString("Gold: " + (self == null ? "0" : field(self, 6)), 440, y + 36);
    g.drawString("Titanium: " + (staff == null ? "0" : field(staff, 4)), 600, y + 36);
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    for (var tip : portraitTips.entrySet()) if (tip.getKey().contains(event.getPoint())) return tip.getValue();
    return null;
  }

  // ---- Members other views reach by reflection ----

  /** Places a dialog a view built for this panel over the game window. */
  void configureDialog(JDialog dialog) {
    dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
  }

  /** The artwork of an ITEM frame (5 art, 3 category, 1 name); null when it has none. */
  BufferedImage itemArtwork(Wire.Frame item) {
    String art = field(item, 5);
    return art.isBlank() ? null : skin.item(art, field(item, 3), field(item, 1));
  }

  // ---- Statics the views call ----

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
