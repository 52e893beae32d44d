/*
 * Builds the staff control panel: a header with the selected-player field and a status label, a
 * sidebar of grouped section links, and a body that shows one section at a time. The constructor
 * filters the COMMANDS rows through visible and roleFor, moves a few rows to the front, and files
 * each remaining row's button into a category grid; every non-empty grid becomes a section through
 * addSection. A button press calls edit, which collects a form's fields and sends one backslash
 * line through sender, while desk sends STAFF_DESK frames through certificateTransfer161 instead.
 * showSection swaps the body's centre, and addSection under an existing name replaces that entry
 * and its sidebar link.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.melvazo.net.Wire;

final class StaffTools extends JPanel {
  /**
   * Each row holds a category, the command name sent after a backslash, the button label, and then
   * one label per argument; edit builds one text field for each entry from index 3 on, so a
   * three-entry row sends the bare command. The table passes through ArtifactAdminView171.commands
   * before it is stored.
   */
  static final String[][] COMMANDS = ArtifactAdminView171.commands(new String[][] {
    {"Head Admin", "owner_fortress_menu", "Monthly Fortress War controls"},
    {"Head Admin", "owner_soul_stop", "Stop Demon Soul"},
    {"Head Admin", "owner_hunt_stop", "Stop Doommark Hunt"},
    {"Head Admin", "owner_events_status", "Show world-event status"},
    {"Head Admin", "owner_clan_create", "Create clan for leader", "Player name", "Clan name"},
    {"Head Admin", "owner_clan_remove", "Remove clan and estate (archive)", "Clan name"},
    {"Head Admin", "owner_estate_remove", "Remove estate (archive)", "Clan name"},
    {"Shops", "owner_shop_remove", "Remove player shop (archive)", "Shop tile ID"},
    {
      "Head Admin",
      "owner_player_set",
      "Set player value",
      "Player name",
      "Field (gold / bank / titanium / xp / religionxp / "
          + "level / religionlevel / strength / constitution / dexterity / intelligence)",
      "New total"
    },
    {
      "Head Admin",
      "owner_item_set",
      "Set inventory item quantity",
      "Player name",
      "Item ID",
      "New quantity (0 removes)"
    },
    {
      "Head Admin",
      "owner_inn_set",
      "Set inn item quantity",
      "Player name",
      "Item ID",
      "New quantity (0 removes)"
    },
    {
      "Shops",
      "owner_npc_price",
      "Set server shop prices",
      "Shop tile ID",
      "Item ID",
      "Purchase price",
      "Sell-back price (-1 disables)"
    },
    {"Shops", "owner_npc_price_reset", "Restore server shop price", "Shop tile ID", "Item ID"},
    {"Shops", "owner_shop_list", "Find shops and owners", "Search (optional)"},
    {"Shops", "owner_shop_inspect", "Inspect shop / stock / funds", "Shop tile ID"},
    {"Shops", "owner_shop_close", "Close shop", "Shop tile ID"},
    {
      "Shops",
      "owner_shop_open",
      "Open / extend shop",
      "Shop tile ID",
      "Gifted lease days (0 keeps current)"
    },
    {"Shops", "owner_shop_rent", "Set shop rent", "Shop tile ID", "Titanium per day"},
    {"Shops", "owner_shop_funds", "Set shop funds", "Shop tile ID", "GOLD / TITANIUM", "New total"},
    {
      "Shops",
      "owner_shop_stock",
      "Set shop stock",
      "Shop tile ID",
      "Item ID",
      "New quantity (0 removes)",
      "Unit price",
      "GOLD"
    },
    {"Accounts", "admin_items", "Inspect inventory / artifacts", "Login"},
    {"Head Admin", "estate_visit", "Visit estate for testing", "Clan leader name"},
    {
      "Head Admin",
      "estate_rental_days",
      "Adjust rental duration",
      "Clan leader name",
      "Days to add / " + "subtract"
    },
    {
      "Head Admin",
      "staff_permission",
      "Role permissions",
      "Role",
      "Command",
      "allow / deny / default"
    },
    {"Accounts", "player_inspect", "Inspect / edit player", "Login"},
    {"Moderation", "warn", "Warn player", "Login", "Reason"},
    {"Moderation", "warning_history", "Warning history", "Login"},
    {"Moderation", "kick", "Temporary kick", "Login", "Minutes (1–60)", "Reason"},
    {
      "Moderation",
      "jail",
      "Send to Iron Reckoning",
      "Login",
      "Minutes",
      "Labour tasks (0 for timed only)",
      "Reason"
    },
    {"Moderation", "release", "Release from jail", "Login", "Reason"},
    {"Moderation", "punishment_history", "Search punishment history", "Search term (optional)"},
    {"Accounts", "staff_history", "Search staff action history", "Search term (optional)"},
    {"Clans", "shop_create", "Create player shop", "Tile ID", "Shop name"},
    {"Clans", "shop_place", "Move player shop", "Current tile ID", "New tile ID"},
    {
      "Clans",
      "shop_assign",
      "Assign shop owner",
      "Tile ID",
      "Player name",
      "shop / exchange",
      "Daily rent" + " (Titanium)"
    },
    {"Head Admin", "estate_gift", "Gift clan land", "Clan leader name", "rent / keep / citadel"},
    {"Head Admin", "estate_inspect", "Inspect clan delivery", "Clan leader name"},
    {
      "Head Admin",
      "estate_boss_reset",
      "Reset boss cooldown for testing",
      "Clan leader name"
    },
    {"Economy", "currency_report", "View daily currency totals"},
    {
      "Economy",
      "currency_adjust",
      "Add / remove currency",
      "Login",
      "Gold",
      "Titanium"
    },
    {"Accounts", "admin_item_remove", "Delete player item", "Login", "Exact item ID", "Quantity"},
    {"Events", "lottery_on", "Enable lottery shop sales"},
    {"Events", "lottery_off", "Disable lottery shop sales"},
    {"Travel", "goto", "Teleport to player", "Login"},
    {"Travel", "summon", "Bring player here", "Login"},
    {"Travel", "tele", "Teleport to location", "Location ID", "Login (optional)"},
    {"Character", "invul", "Toggle invulnerability"},
    {"Character", "invis", "Toggle invisibility"},
    {"Character", "speed", "Toggle fast movement"},
    {"Character", "restore", "Restore HP and MP"},
    {"Moderation", "mute", "Mute player", "Login", "Minutes"},
    {"Moderation", "unmute", "Unmute player", "Login"},
    {"Moderation", "ban", "Ban player", "Login", "Reason", "1440 / 10080 / 43200 / permanent"},
    {"Moderation", "unban", "Unban player", "Login"},
    {"Moderation", "ball_chain", "Apply Ball and Chain", "Login", "Reason", "Minutes"},
    {"Moderation", "unball_chain", "Remove Ball and Chain", "Login"},
    {"Moderation", "say_for_all", "World announcement", "Message"},
    {"Moderation", "staff_chat", "Staff message", "Message"},
    {"Accounts", "grant_role", "Grant staff role", "Login", "Role"},
    {"Accounts", "revoke_role", "Revoke staff role", "Login", "Role"},
    {"Accounts", "dealer_credit", "Credit Titanium", "Login", "Amount"},
    {"Character", "religion_exp", "Adjust religion experience", "Login", "Signed amount"},
    {"Character", "quest_points_add", "Award quest points", "Login", "Amount"},
    {"Character", "set_level", "Set own level", "Level"},
    {"Character", "add_gold", "Add own gold", "Amount"},
    {"Character", "add_titanium", "Add own Titanium", "Amount"},
    {"Character", "add_exp", "Add own experience", "Amount"},
    {
      "Character",
      "add_item",
      "Create item",
      "Item ID",
      "Modifier 0–5 (optional)",
      "Count (with modifier)"
    },
    {"Events", "double_rewards", "Bonus rewards event", "Minutes (0 stops)"},
    {"Events", "treasure_open", "Open treasure hunt"},
    {"Events", "event_open", "Start world hunt", "soul / hunt"},
    {"Events", "spheres_open", "Spawn spheres"},
    {"Events", "tournament_open", "Open tournament", "Minimum level", "Maximum level"},
    {"Clans", "clan_create", "Register clan", "Clan name"},
    {"Clans", "make_me_leader", "Assign clan leader", "Player name", "Existing clan name"},
    {
      "Clans",
      "wedding",
      "Officiate wedding",
      "First login",
      "Second login",
      "standard / " + "elite (optional)",
      "quiet (optional)"
    },
    {"Server", "server_refresh", "Refresh game data"},
    {"Server", "backup", "Create backup"},
    {"Server", "backup_status", "Backup status"},
    {"Server", "debug_info", "Server statistics"},
    {"Server", "who", "List online players"},
    {"Server", "roles", "Show my staff access"},
    {"Server", "restart_server", "Restart in five minutes"},
    {"Server", "restart_cancel", "Cancel scheduled restart"}
  });

  /**
   * Any "owner_" command needs HEAD_ADMIN before the switch is reached; listed names map to their
   * own role, and every unlisted name needs ADMIN. For example "kick" gives MODERATOR, while "ban"
   * and "jail" are unlisted and give ADMIN.
   */
  static String roleFor(String command) {
    if (command.startsWith("owner_")) return "HEAD_ADMIN";
    return switch (command) {
      case "warn", "warning_history", "kick", "punishment_history", "mute", "unmute" ->
          "MODERATOR";
      case "dealer_credit" -> "DEALER";
      case "wedding" -> "PASTOR";
      case "roles", "who", "staff_chat" -> "COMMON";
      case "estate_visit",
          "estate_rental_days",
          "staff_permission",
          "estate_gift",
          "estate_inspect",
          "estate_boss_reset" ->
          "HEAD_ADMIN";
      default -> "ADMIN";
    };
  }

  /**
   * Worked case: roles "MODERATOR, PASTOR" with "wedding" needs PASTOR, which is in the set, so it
   * is shown; with "ban" the required role is ADMIN, no rule matches, and it is hidden.
   */
  static boolean visible(String roles, String command) {
    // The split eats the comma and any whitespace after it, so "ADMIN, PASTOR" becomes {ADMIN,
    // PASTOR}; whitespace before a comma stays in the name and then fails the exact matches below.
    // An empty string yields a set holding one empty entry.
    Set<String> staff = new HashSet<>(Arrays.asList(roles.split(",\\s*")));
    String required = roleFor(command);

    // Head Admin has every command. Head Moderator additionally gets role management
    // and jail/release, while Head Admin commands stay Head Admin-only.
    if (staff.contains("HEAD_ADMIN")) return true;
    // The Head Moderator grant is checked before the HEAD_ADMIN rule, but none of these four names
    // is an owner_ or estate command, so it never overrides Head Admin-only rows.
    if (staff.contains("HEAD_MODERATOR")
        && Set.of("grant_role", "revoke_role", "jail", "release").contains(command)) {
      return true;
    }

    // At this point the set cannot hold HEAD_ADMIN, since that returned above, so Head Admin-only
    // commands are hidden from everyone else here.
    if (required.equals("HEAD_ADMIN")) return staff.contains("HEAD_ADMIN");
    // ADMIN sees every command not reserved for Head Admin, including MODERATOR, DEALER and PASTOR
    // ones.
    if (staff.contains("ADMIN")) return true;
    // COMMON commands only need some non-blank role string; the raw string is tested, not the
    // parsed set.
    if (required.equals("COMMON") && !roles.isBlank()) return true;
    if (staff.contains(required)) return true;
    // HEAD_MODERATOR inherits MODERATOR commands: "warn" is shown to roles "HEAD_MODERATOR", while
    // "ban", which needs ADMIN, is not.
    if (required.equals("MODERATOR") && staff.contains("HEAD_MODERATOR")) return true;
    return false;
  }

  /** The user's staff roles, a comma list such as "ADMIN, PASTOR" (from the login roles frame). */
  final String access130;
  /** Sends one backslash command, such as \warn "Mallory" "Spam", as typed chat. */
  final Consumer<String> sender;
  /** The player every section acts on; shown above the sections as "Selected player". */
  final JTextField target = new JTextField(18);
  /** Status line for the sections' short messages. */
  final JLabel result = new JLabel(" ");
  /** The artwork rail; desk requests (STAFF_DESK frames) leave through its sender. Null until connected. */
  ArtworkTransfer certificateTransfer161;
  /** A desk query (op, login), e.g. ("payment193_balances_2", "Aldric"): STAFF_DESK op, login, "". */
  final BiConsumer<String, String> query = (op, login) -> desk(op, login, "");
  /** Sections by name in menu order, and the sections that run an action instead of showing. */
  final Map<String, JComponent> pages = new LinkedHashMap<>();
  /**
   * Filled by addAction; link gives each label a sidebar button in the same groups as the sections
   * in pages.
   */
  final Map<String, Runnable> external = new LinkedHashMap<>();
  /** Sidebar link per section, grouped under StaffNavigation160.group headings in navigation. */
  final Map<String, JButton> links130 = new LinkedHashMap<>();
  /**
   * One vertical panel per navigation heading, created by link the first time a name falls in that
   * group and appended to navigation, so group order follows first appearance.
   */
  final Map<String, JPanel> groups130 = new LinkedHashMap<>();
  final JPanel navigation = new JPanel();
  /** Holds the shown section (or inline form) as its centre. */
  final JPanel body = new JPanel(new BorderLayout());

  /**
   * With an empty role string visible rejects every row, as the set holds only an empty entry and
   * COMMON needs a non-blank string, so no command buttons are built.
   */
  StaffTools(Consumer<String> send) {
    this("", send);
  }

  StaffTools(String roles, Consumer<String> send) {
    super(new BorderLayout(12, 12));
    access130 = roles;
    sender = send;
    setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    // The LinkedHashMap keeps this fixed tab order; a category from StaffNavigation160.category
    // that is not listed here is appended after these, in first-seen order.
    Map<String, JPanel> panels = new LinkedHashMap<>();
    for (String tab :
        List.of("Head Admin", "Estate administration", "Moderation", "Players", "Economy", "Shops",
            "Events")) {
      panels.put(tab, new JPanel(new GridLayout(0, 2, 14, 14)));
    }
    // This test is a substring match on the raw string rather than visible's exact set match; the
    // Items button sends \owner_items_menu at once, with no form or confirmation.
    if (roles.contains("HEAD_ADMIN")) {
      JButton items = new JButton("Items — browse, search and give");
      items.setIcon(TitanTheme.staffIcon("admin_items"));
      items.addActionListener(_ -> send.accept("\\owner_items_menu"));
      panels.get("Head Admin").add(items);
    }
    target.setName("Staff target player");

    // A few frequently used tools come first; the rest keep their listed order. For a Head Admin
    // the estate and sales commands move to the Clan Lands and Sales & bonuses sections.
    java.util.List<String[]> ordered = new java.util.ArrayList<>(java.util.Arrays.asList(
        SalesPanel185.head(roles) ? SalesPanel185.commands(EstateStaffPanel187.commands(COMMANDS)) : COMMANDS));
    // List.sort is stable, so rows with the default key 10 keep their listed order while goto,
    // admin_items, currency_adjust and admin_item_remove lead, in that order.
    ordered.sort(
        java.util.Comparator.comparingInt(
            row ->
                switch (row[1]) {
                  case "goto" -> 0;
                  case "admin_items" -> 1;
                  case "currency_adjust" -> 2;
                  case "admin_item_remove" -> 3;
                  default -> 10;
                }));

    // Rows the user may not run are skipped before any component is made.
    for (String[] command : ordered) {
      if (!visible(roles, command[1])) continue;
      // The tab is only a fallback: Head Admin rows whose command starts with "estate_" go to
      // Estate administration, and unmatched categories (Accounts, Travel, Character, Clans,
      // Server) go to Players; StaffNavigation160.category then picks the actual panel key.
      String tab =
          switch (command[0]) {
            case "Moderation" -> "Moderation";
            case "Economy" -> "Economy";
            case "Shops" -> "Shops";
            case "Events" -> "Events";
            case "Head Admin" ->
                command[1].startsWith("estate_") ? "Estate administration" : "Head Admin";
            default -> "Players";
          };
      JButton button = new JButton(command[2]);
      button.setIcon(TitanTheme.staffIcon(command[1]));
      button.setIconTextGap(12);
      button.setPreferredSize(new Dimension(250, 56));
      // The listener captures the row array, so edit receives the row's labels when the button is
      // pressed.
      button.addActionListener(_ -> edit(command));
      // A category key not yet in panels gets a fresh two-column grid, which then becomes its own
      // section below.
      panels.computeIfAbsent(StaffNavigation160.category(command[1], tab),
          _ -> new JPanel(new GridLayout(0, 2, 14, 14))).add(button);
    }

    // Overview is registered before the category grids, so its link is created first and it is the
    // section shown at the end of construction.
    var overview = new JPanel(new BorderLayout(12, 12));
    overview.add(StaffWorkspace207.details(this), BorderLayout.NORTH);
    addSection("Overview", overview);
    for (var entry : panels.entrySet()) {
      // Grids that got no buttons get no section, so the sidebar lists only categories the user
      // can act in.
      if (entry.getValue().getComponentCount() == 0) continue;
      var tabPanel = new JPanel(new BorderLayout(12, 20));
      tabPanel.setBorder(BorderFactory.createEmptyBorder(18, 12, 12, 12));
      var header = new JPanel(new BorderLayout(0, 14));
      // The "Players" grid is titled "Player management" on screen but stays registered under the
      // "Players" name.
      var title =
          new JLabel(entry.getKey().equals("Players") ? "Player management" : entry.getKey());
      title.setFont(new Font("Georgia", Font.PLAIN, 23));
      header.add(title, BorderLayout.NORTH);
      tabPanel.add(header, BorderLayout.NORTH);
      // Placing the grid at NORTH of a BorderLayout keeps it at its preferred height instead of
      // stretching its rows to fill the scroll viewport.
      var commandsPanel = new JPanel(new BorderLayout());
      commandsPanel.add(entry.getValue(), BorderLayout.NORTH);
      var commandsScroll = new JScrollPane(commandsPanel);
      commandsScroll.getVerticalScrollBar().setUnitIncrement(28);
      commandsScroll.getVerticalScrollBar().setBlockIncrement(180);
      tabPanel.add(commandsScroll);
      addSection(entry.getKey(), tabPanel);
    }
    // The investigation view gets the target field's document, and its request hook is bound to
    // desk, so its queries leave as STAFF_DESK frames.
    var investigations = new StaffInvestigationView161(roles, target.getDocument());
    investigations.request = this::desk;
    addSection("Investigations", investigations);

    var header = new JPanel(new BorderLayout(14, 0));
    var heading = new JLabel("Staff tools");
    heading.setFont(new Font("Georgia", Font.PLAIN, 23));
    header.add(heading, BorderLayout.WEST);
    var targetPanel = new JPanel(new BorderLayout(10, 0));
    targetPanel.add(new JLabel("Selected player"), BorderLayout.WEST);
    targetPanel.add(target);
    targetPanel.add(result, BorderLayout.EAST);
    header.add(targetPanel);
    add(header, BorderLayout.NORTH);
    navigation.setLayout(new BoxLayout(navigation, BoxLayout.Y_AXIS));
    var sidebar = new JScrollPane(navigation);
    sidebar.setPreferredSize(new Dimension(235, 500));
    add(sidebar, BorderLayout.WEST);
    add(body);
    var warning = new JLabel("  Staff tools are restricted and logged.");
    warning.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(TitanTheme.EDGE),
            BorderFactory.createEmptyBorder(12, 10, 12, 10)));
    add(warning, BorderLayout.SOUTH);
    setPreferredSize(new Dimension(1180, 760));
    // Overview is shown before the installs run; sections they add or replace appear afterwards.
    showSection("Overview");
    // The later sections install themselves; the workspace goes last, as it takes over the header
    // and sidebar and sorts every section onto its role tab.
    EstateStaffPanel187.install(this);
    SalesPanel185.install(this);
    PaymentReviewPanel193.install(this);
    TreasureTidesPanel197.install(this);
    DealerEntry226.install(this);
    StaffWorkspace207.install(this);
  }

  /**
   * Opens the form of one COMMANDS row (the Overview's Warn and Mute, the Clan Lands actions, a
   * section's button) and sends it as the command followed by each filled field, quoted.
   */
  void edit(String[] command) {
    // ArtifactAdminView171 gets the first chance at every row; when it returns true the generic
    // form is never built.
    if (ArtifactAdminView171.open(this, command)) return;
    // currency_adjust uses its own dialog, prefilled with the current target text, and sends
    // through the same sender.
    if (command[1].equals("currency_adjust")) {
      CurrencyAdjustment.open(this, target.getText(), sender);
      return;
    }
    List<JTextField> fields = new ArrayList<>();
    JPanel form = new JPanel(new GridLayout(0, 2, 12, 12));
    // Every label from index 3 on gets a field; a label of exactly "Login" starts with the
    // selected player's name.
    for (int i = 3; i < command.length; i++) {
      form.add(new JLabel(command[i]));
      var field =
          new JTextField(command[i].equals("Login") ? target.getText() : "", 20);
      // For owner_shop_stock the last field is fixed to GOLD and made read-only, so that argument
      // is always sent as GOLD.
      if (command[1].equals("owner_shop_stock") && i == command.length - 1) {
        field.setText("GOLD");
        field.setEditable(false);
      }
      // Whatever component roleEditor returns goes into the form, while the field itself is kept
      // in fields and is what gets read when sending.
      form.add(StaffWorkspace207.roleEditor(field, this, command[i], field));
      fields.add(field);
    }
    // Rows with no argument labels skip the form dialog entirely; otherwise any answer other than
    // OK ends the method and nothing is sent.
    if (!fields.isEmpty()
        && StaffWorkspace207.confirm(
                this, form, command[2], JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return;
    // restart_server needs a second confirmation, after the form step, before the line is sent.
    if (command[1].equals("restart_server")
        && JOptionPane.showConfirmDialog(
                this,
                "Announce a five-minute countdown, "
                    + "save all characters and restart the server?",
                "Restart",
                JOptionPane.OK_CANCEL_OPTION)
            != JOptionPane.OK_OPTION) return;
    // Every owner_ command except the two read-only lookups asks for a further confirmation;
    // cancelling sends nothing.
    if (command[1].startsWith("owner_")
        && !Set.of("owner_shop_list", "owner_shop_inspect").contains(command[1])
        && JOptionPane.showConfirmDialog(
                this,
                "Apply this Head Admin change? New totals replace existing values. "
                    + "This action is logged.",
                command[2],
                JOptionPane.OK_CANCEL_OPTION)
            != JOptionPane.OK_OPTION) return;
    // Blank fields are dropped instead of sent empty, so later arguments move left: tele with
    // Location ID 12 and an empty optional Login sends \tele followed only by 12, quoted.
    var line = new StringBuilder("\\" + command[1]);
    for (var field : fields)
      if (!field.getText().isBlank())
        line.append(' ').append(ClientPanel.quotedArgument(field.getText().strip()));
    sender.accept(line.toString());
  }

  /** Adds a section with its sidebar link; a section added again under the same name is replaced. */
  void addSection(String name, JComponent page) {
    pages.put(name, page);
    link(name);
  }

  /** Adds a menu entry that runs an action instead of showing a section. */
  void addAction(String label, Runnable action) {
    external.put(label, action);
    link(label);
  }

  /**
   * The group comes from StaffNavigation160.group(name); the lambda runs only when the heading is
   * new and receives it as its argument.
   */
  private void link(String name) {
    var group = groups130.computeIfAbsent(StaffNavigation160.group(name), heading -> {
      var panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.add(new JLabel(heading));
      navigation.add(panel);
      return panel;
    });
    // Removing the old button first keeps a re-linked name from showing two links; the new button
    // goes to the end of its group, so a replaced section moves to the bottom of it.
    var old = links130.get(name);
    if (old != null && old.getParent() != null) old.getParent().remove(old);
    var button = new StaffStyle130.Nav(name, () -> showSection(name));
    links130.put(name, button);
    group.add(button);
    navigation.revalidate();
  }

  /** Runs an action entry, or shows the section in the body and marks its link. */
  void showSection(String name) {
    // StaffWorkspace207.external gets the first chance at the name; a name with no registered page
    // then leaves the current view unchanged.
    if (StaffWorkspace207.external(this, name)) return;
    var page = pages.get(name);
    if (page == null) return;
    // Only the chosen section's link gets titan.primary true; every other link is reset to false
    // on each call.
    links130.forEach((section, link) -> link.putClientProperty("titan.primary", section.equals(name)));
    navigation.repaint();
    show(page);
    StaffWorkspace207.shown(this, name);
  }

  /** Shows a form in the body in place of the current section, under its title. */
  void inline(String title, JPanel content) {
    var form = new JPanel(new BorderLayout(10, 10));
    var heading = new JLabel(title);
    heading.setFont(new Font("Georgia", Font.PLAIN, 21));
    form.add(heading, BorderLayout.NORTH);
    form.add(content);
    StaffWorkspace207.cleanOwnerForm(this, content);
    show(form);
    StaffWorkspace207.scrollForm(this);
  }

  /**
   * Puts a component in the body's centre. Every showing turns it visible afresh, so a section that
   * loads when it becomes shown (Sales & bonuses, Clan Lands) loads on each visit.
   */
  private void show(JComponent content) {
    // The current centre is read from the BorderLayout so the previous section is removed rather
    // than stacked under the new one.
    var old = ((BorderLayout) body.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    if (old != null) body.remove(old);
    content.setVisible(false);
    content.setVisible(true);
    body.add(content);
    body.revalidate();
    body.repaint();
  }

  /** The selected player's portrait: a framed card with the name's initial. */
  JPanel portrait130() {
    var portrait = new JPanel() {
      @Override
      protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        var g = (Graphics2D) graphics.create();
        g.setColor(TitanTheme.EDGE);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        // An empty or whitespace-only name draws only the frame.
        String name = target.getText().strip();
        if (!name.isEmpty()) {
          g.setFont(new Font("Georgia", Font.PLAIN, 40));
          String initial = name.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
          var metrics = g.getFontMetrics();
          // x centres the glyph by its width (width 100, glyph 24 gives 38); the baseline sits at
          // half of height plus ascent, raised 6 pixels.
          g.drawString(initial, (getWidth() - metrics.stringWidth(initial)) / 2,
              (getHeight() + metrics.getAscent()) / 2 - 6);
        }
        g.dispose();
      }
    };
    // The caret listener fires on typing and caret moves, so the initial follows the field; each
    // call adds one more listener to target.
    target.addCaretListener(change -> portrait.repaint());
    return portrait;
  }

  /** Sends a staff desk request (STAFF_DESK kind, first, second) on the artwork rail's sender. */
  void desk(String kind, String first, String second) {
    // Without a connected rail the request is dropped and the status line asks the user to
    // connect.
    if (certificateTransfer161 == null) result.setText("Connect to the server first.");
    else certificateTransfer161.send.accept(Wire.of("STAFF_DESK", kind, first, second));
  }
}
