package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

final class StaffTools extends JPanel {
  static final String[][] COMMANDS = {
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
  };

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

  static boolean visible(String roles, String command) {
    Set<String> staff = new HashSet<>(Arrays.asList(roles.split(",\\s*")));
    String required = roleFor(command);

    // Head Admin has every command. Head Moderator additionally gets role management
    // and jail/release, while Head Admin commands stay Head Admin-only.
    if (staff.contains("HEAD_ADMIN")) return true;
    if (staff.contains("HEAD_MODERATOR")
        && Set.of("grant_role", "revoke_role", "jail", "release").contains(command)) {
      return true;
    }

    if (required.equals("HEAD_ADMIN")) return staff.contains("HEAD_ADMIN");
    if (staff.contains("ADMIN")) return true;
    if (required.equals("COMMON") && !roles.isBlank()) return true;
    if (staff.contains(required)) return true;
    if (required.equals("MODERATOR") && staff.contains("HEAD_MODERATOR")) return true;
    return false;
  }

  StaffTools(Consumer<String> send) {
    this("", send);
  }

  StaffTools(String roles, Consumer<String> send) {
    super(new BorderLayout(12, 12));
    setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    var tabs = new JTabbedPane();
    Map<String, JPanel> panels = new LinkedHashMap<>();
    for (String tab :
        List.of("Head Admin", "Estate administration", "Moderation", "Players", "Economy", "Shops",
            "Events")) {
      panels.put(tab, new JPanel(new GridLayout(0, 2, 14, 14)));
    }
    if (roles.contains("HEAD_ADMIN")) {
      JButton items = new JButton("Items — browse, search and give");
      items.setIcon(TitanTheme.staffIcon("admin_items"));
      items.addActionListener(_ -> send.accept("\\owner_items_menu"));
      panels.get("Head Admin").add(items);
    }
    JTextField player = new JTextField();
    player.setName("Staff target player");

    // A few frequently used tools come first; the rest keep their listed order.
    java.util.List<String[]> ordered = new java.util.ArrayList<>(java.util.Arrays.asList(COMMANDS));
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

    for (String[] command : ordered) {
      if (!visible(roles, command[1])) continue;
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
      button.addActionListener(
          _ -> {
            if (command[1].equals("currency_adjust")) {
              CurrencyAdjustment.open(this, player.getText(), send);
              return;
            }
            List<JTextField> fields = new ArrayList<>();
            JPanel form = new JPanel(new GridLayout(0, 2, 12, 12));
            for (int i = 3; i < command.length; i++) {
              form.add(new JLabel(command[i]));
              var field =
                  new JTextField(command[i].equals("Login") ? player.getText() : "", 20);
              if (command[1].equals("owner_shop_stock") && i == command.length - 1) {
                field.setText("GOLD");
                field.setEditable(false);
              }
              form.add(field);
              fields.add(field);
            }
            if (!fields.isEmpty()
                && JOptionPane.showConfirmDialog(
                        this, form, command[2], JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE)
                    != JOptionPane.OK_OPTION) return;
            if (command[1].equals("restart_server")
                && JOptionPane.showConfirmDialog(
                        this,
                        "Announce a five-minute countdown, "
                            + "save all characters and restart the server?",
                        "Restart",
                        JOptionPane.OK_CANCEL_OPTION)
                    != JOptionPane.OK_OPTION) return;
            if (command[1].startsWith("owner_")
                && !Set.of("owner_shop_list", "owner_shop_inspect").contains(command[1])
                && JOptionPane.showConfirmDialog(
                        this,
                        "Apply this Head Admin change? New totals replace existing values. "
                            + "This action is logged.",
                        command[2],
                        JOptionPane.OK_CANCEL_OPTION)
                    != JOptionPane.OK_OPTION) return;
            var line = new StringBuilder("\\" + command[1]);
            for (var field : fields)
              if (!field.getText().isBlank())
                line.append(' ').append(ClientPanel.quotedArgument(field.getText().strip()));
            send.accept(line.toString());
          });
      panels.get(tab).add(button);
    }

    for (var entry : panels.entrySet()) {
      if (entry.getValue().getComponentCount() == 0) continue;
      var tabPanel = new JPanel(new BorderLayout(12, 20));
      tabPanel.setBorder(BorderFactory.createEmptyBorder(18, 12, 12, 12));
      var header = new JPanel(new BorderLayout(0, 14));
      var title =
          new JLabel(entry.getKey().equals("Players") ? "Player management" : entry.getKey());
      title.setFont(new Font("Georgia", Font.PLAIN, 23));
      header.add(title, BorderLayout.NORTH);
      if (entry.getKey().equals("Players")) {
        var targetPanel = new JPanel(new BorderLayout(14, 0));
        targetPanel.add(new JLabel("Player name:"), BorderLayout.WEST);
        targetPanel.add(player);
        header.add(targetPanel);
      }
      tabPanel.add(header, BorderLayout.NORTH);
      var commandsPanel = new JPanel(new BorderLayout());
      commandsPanel.add(entry.getValue(), BorderLayout.NORTH);
      var commandsScroll = new JScrollPane(commandsPanel);
      commandsScroll.getVerticalScrollBar().setUnitIncrement(28);
      commandsScroll.getVerticalScrollBar().setBlockIncrement(180);
      tabPanel.add(commandsScroll);
      tabs.add(entry.getKey(), tabPanel);
    }
    // Start on the Players tab when it is shown.
    for (int i = 0; i < tabs.getTabCount(); i++) {
      if (tabs.getTitleAt(i).equals("Players")) tabs.setSelectedIndex(i);
    }
    add(tabs);
    var warning = new JLabel("  Staff tools are restricted and logged.");
    warning.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(TitanTheme.EDGE),
            BorderFactory.createEmptyBorder(12, 10, 12, 10)));
    add(warning, BorderLayout.SOUTH);
    setPreferredSize(new Dimension(700, 580));
  }
}
