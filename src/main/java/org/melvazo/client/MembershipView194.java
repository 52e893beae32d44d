/*
 * Routes server frames whose op starts with "MEM194_" into a per-Emporium178 State, then builds
 * the "Passes & Memberships" page from that state. frame() clears the lists on MEM194_BEGIN,
 * appends one frame per row kind, and asks the Emporium to redraw on the end markers. pass()
 * rebuilds the whole panel from the State on every call. It sends the first "pass" and
 * "memberships" requests once per State. Every user action becomes a space-separated text command
 * passed to e.request, with typed names Base64-encoded. State lives in a WeakHashMap keyed by the
 * Emporium178, so both methods share it for as long as that key is reachable.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

import org.melvazo.net.Wire;

final class MembershipView194 {
  /**
   * Holds the selected section and the rows received for one Emporium. requested makes the
   * first-load requests happen once. tab starts on "Titanium passes". storage and storageTotal
   * survive MEM194_BEGIN; only MEM194_STORAGE_BEGIN resets them.
   */
  static final class State {
    boolean requested;
    Wire.Frame clan;
    int storageTotal;
    String tab = "Titanium passes", clanError = "";
    final List<Wire.Frame> products = new ArrayList<>(), status = new ArrayList<>();
    final List<Wire.Frame> equipment = new ArrayList<>(), crafting = new ArrayList<>();
    final List<Wire.Frame> cosmetics = new ArrayList<>(), travel = new ArrayList<>(), supplies = new ArrayList<>();
    final List<Wire.Frame> storage = new ArrayList<>();
  }

  /**
   * Entries disappear once their Emporium178 key is no longer strongly reachable; the map is not
   * synchronized and the shown code does no locking.
   */
  static final Map<Emporium178, State> states = new WeakHashMap<>();
  static State state(Emporium178 e) { return states.computeIfAbsent(e, x -> new State()); }

  /**
   * Returns false only for ops without the "MEM194_" prefix, so the caller can offer the frame
   * elsewhere. Prefixed frames are always consumed: an unknown op such as "MEM194_FOO", or a frame
   * arriving when no Emporium178 exists, is dropped and still returns true.
   */
  static boolean frame(ClientPanel cp, Wire.Frame f) {
    if (!f.op().startsWith("MEM194_")) return false;
    var e = Emporium178.of(cp);
    if (e == null) return true;
    var s = state(e);
    switch (f.op()) {
      // A fresh listing replaces the old one; without these clears a second "memberships" reply
      // would show every row twice. tab, requested and the vault results are left alone.
      case "MEM194_BEGIN" -> {
        s.clan = null;
        s.clanError = "";
        s.supplies.clear();
        s.products.clear(); s.status.clear(); s.equipment.clear(); s.crafting.clear();
        s.cosmetics.clear(); s.travel.clear();
      }
      case "MEM194_PRODUCT" -> s.products.add(f);
      case "MEM194_STATUS" -> s.status.add(f);
      case "MEM194_EQUIPMENT" -> s.equipment.add(f);
      case "MEM194_CRAFT" -> s.crafting.add(f);
      case "MEM194_COSMETIC" -> s.cosmetics.add(f);
      case "MEM194_TRAVEL" -> s.travel.add(f);
      case "MEM194_SUPPLY" -> s.supplies.add(f);
      case "MEM194_CLAN" -> s.clan = f;
      case "MEM194_CLAN_ERROR" -> s.clanError = f.at(0);
      // Field 0 must be a decimal integer or parseInt throws; the total is shown beside the count
      // of rows that follow.
      case "MEM194_STORAGE_BEGIN" -> { s.storage.clear(); s.storageTotal = Integer.parseInt(f.at(0)); }
      case "MEM194_STORAGE" -> s.storage.add(f);
      // Redraws only while Emporium section 2 is selected; otherwise the data waits in State until
      // the page is next built.
      case "MEM194_END" -> { if (e.selected == 2) e.drawPass(); }
      // Vault results redraw the page only when the vault section is the one on screen.
      case "MEM194_STORAGE_END" -> { if (e.selected == 2 && s.tab.equals("Quartermaster Vault")) e.drawPass(); }
    }
    return true;
  }

  /**
   * Builds a read-only, wrapping, transparent label in the theme colour. With the caret pinned at
   * 0 and never updated, inserting long text does not make an enclosing scroll pane jump to the
   * end.
   */
  static JTextArea text(String s) {
    var a = new JTextArea(s);
    a.setEditable(false); a.setFocusable(false);
    ((DefaultCaret) a.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    a.setCaretPosition(0);
    a.setLineWrap(true); a.setWrapStyleWord(true); a.setOpaque(false);
    a.setForeground(TitanTheme.TEXT);
    a.setFont(a.getFont().deriveFont(16f));
    a.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
    return a;
  }

  /**
   * Turns "key=value;key=value" into bullet lines. A known key prints its value, a space and the
   * label: "hpPercent=5;titaniumDaily=10" gives "• 5 % maximum HP" and "• 10 Titanium per day for
   * 30 days". An unknown key prints only the key split at case changes: "bonusLoot=3" gives "•
   * bonus Loot" and drops the 3.
   */
  static String benefits(String encoded) {
    var names = Map.ofEntries(
      Map.entry("festivalCosmetics", "permanent cosmetic choice; claim within 30 days after the event"),
      Map.entry("titaniumImmediate", "Titanium at activation"),
      Map.entry("titaniumDaily", "Titanium per day for 30 days"),
      Map.entry("hpPercent", "% maximum HP"), Map.entry("mpPercent", "% maximum MP"),
      Map.entry("geneChancePoints", "percentage points to beneficial gene chance"),
      Map.entry("pveXpPercent", "% PvE character experience"),
      Map.entry("familiarXpPercent", "% PvE familiar experience"),
      Map.entry("carryPercent", "% carrying capacity"),
      Map.entry("pveDurabilityReduction", "% lower PvE durability loss"),
      Map.entry("innPercent", "% inn capacity"),
      Map.entry("repairDiscount", "% gold repair cost discount"),
      Map.entry("equipmentPresets", "additional equipment presets"),
      Map.entry("teleportFavorites", "additional travel favorites"));
    var b = new StringBuilder();
    // Parts without "=" are skipped, so empty input yields an empty string. Splitting with limit 2
    // keeps any later "=" inside the value.
    for (var part : encoded.split(";")) {
      var kv = part.split("=", 2);
      if (kv.length != 2) continue;
      b.append("• ");
      if (names.containsKey(kv[0])) b.append(kv[1]).append(' ').append(names.get(kv[0]));
      // unknown keys: split camelCase into words
      else b.append(kv[0].replaceAll("([a-z])([A-Z])", "$1 $2"));
      b.append('\n');
    }
    // strip removes the newline left after the last bullet.
    return b.toString().strip();
  }

  /**
   * Reads the comma list in field 7 and keeps only "paypal" and "xsolla", first-seen order, no
   * repeats: "stripe,xsolla,paypal,xsolla" gives [xsolla, paypal]. An empty result disables
   * checkout for that product.
   */
  static List<String> desktopProviders(Wire.Frame product) {
    return Arrays.stream(product.at(7).split(","))
        .filter(provider -> provider.equals("paypal") || provider.equals("xsolla"))
        .distinct().toList();
  }

  /**
   * Product fields used here: 0 id, 1 title, 2 recipient scope, 3 cadence, 4 price in cents, 7
   * providers. One provider is used without asking. With two, a chooser opens, and cancelling it
   * returns null and stops the purchase. The checkout command is sent only after the review dialog
   * is answered Yes.
   */
  static void purchase(Emporium178 e, Wire.Frame product) {
    var providers = desktopProviders(product);
    if (providers.isEmpty()) return;
    Object provider = providers.size() == 1 ? providers.get(0) :
        JOptionPane.showInputDialog(e, "Choose your payment provider:", "Membership checkout",
            JOptionPane.QUESTION_MESSAGE, null, providers.toArray(), providers.get(0));
    if (provider == null) return;
    // Any cadence other than MONTHLY or PREPAID_90 is described as a one-time event purchase.
    String cadence = product.at(3).equals("MONTHLY") ? "per month; renews automatically until canceled" :
        product.at(3).equals("PREPAID_90") ? "for 90 days; no automatic renewal" : "for this event; one-time purchase";
    // Cents divide by 100.0 and Locale.ROOT fixes "." as the decimal separator, so field 4 "1499"
    // shows "$14.99 USD".
    if (JOptionPane.showConfirmDialog(e, String.format(Locale.ROOT,
        "%s\n$%.2f USD %s\nBenefits apply to: %s\nContinue to secure checkout?", product.at(1),
        Integer.parseInt(product.at(4)) / 100.0, cadence, product.at(2).toLowerCase(Locale.ROOT)),
        "Review membership purchase", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
      e.request("memberships checkout " + product.at(0) + " " + provider);
  }

  /**
   * Each tab button stores its label in the shared State and asks the Emporium to redraw. Each
   * section below builds its own content and returns early. Only the three product tabs fall
   * through to the product list at the end.
   */
  static javax.swing.JPanel pass(Emporium178 e) {
    var s = state(e); var p = e.page("Passes & Memberships", "USD pricing · Review duration, recipient and renewal terms before checkout.");
    var tabs = EmporiumArt178.panel(new GridLayout(0, 3, 8, 8));
    tabs.setName("membership-section-buttons");
    for (String t : new String[]{"Titanium passes", "VIP memberships", "Bonuses & bundles",
                                 "My memberships", "Equipment presets", "Artisan Journal",
                                 "Travel favorites", "Cosmetic rewards", "Quartermaster Vault",
                                 "Clan membership", "Supply rewards"}) {
      var b = EmporiumArt178.button(t, () -> { s.tab = t; e.drawPass(); });
      if (t.equals(s.tab)) b.setBackground(EmporiumArt178.PURPLE);
      tabs.add(b);
    }
    // Eleven buttons in three columns make four rows, held to a fixed 192-pixel height.
    tabs.setMaximumSize(new Dimension(Integer.MAX_VALUE, 192)); tabs.setPreferredSize(new Dimension(600, 192));
    p.add(tabs); p.add(Box.createVerticalStrut(14));
    // The flag is set before posting, so repeated rebuilds request the initial data only once per
    // State. invokeLater sends the requests after the current build finishes.
    if (!s.requested) {
      s.requested = true;
      javax.swing.SwingUtilities.invokeLater(() -> { e.request("pass"); e.request("memberships"); });
    }
    if (s.tab.equals("My memberships")) {
      p.add(text(e.passText));
      var legacy = EmporiumArt178.button("Review existing $15 Monthly Pass", () -> {
        if (JOptionPane.showConfirmDialog(e,
            "Open secure checkout for the existing $15 USD Monthly Pass?\n"
                + "100 Titanium now plus 5 daily for 30 days. No automatic renewal.",
            "Review Monthly Pass", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
          e.request("pass checkout");
      });
      // The legacy button follows e.passReady, and its command is sent only after the user
      // confirms.
      legacy.setEnabled(e.passReady); p.add(legacy);
      // Field 1 of each status frame is its display text.
      for (var row : s.status) p.add(text(row.at(1)));
      p.add(EmporiumArt178.button("Collect new pass rewards", () -> e.request("memberships claim")));
      p.add(EmporiumArt178.button("Collect existing Monthly Pass rewards", () -> e.request("pass claim")));
      p.add(EmporiumArt178.button("Refresh status", () -> {
        e.request("pass"); e.request("memberships");
      }));
      return p;
    }
    if (s.tab.equals("Equipment presets")) {
      p.add(text("Save your current equipment, then restore it outside combat. Missing items or unmet "
          + "requirements leave your original equipment unchanged. Master of Arms also saves your spell hotbar. "
          + "Saved presets remain when membership expires."));
      if (s.equipment.isEmpty()) p.add(text("An active VIP or Master of Arms membership adds equipment preset slots."));
      // Field 0 is the slot id and field 1 its current name. The name is read when the button is
      // clicked and sent as URL-safe Base64 without padding, so spaces cannot split the command:
      // "My set" becomes "TXkgc2V0".
      for (var preset : s.equipment) {
        var row = EmporiumArt178.panel(new BorderLayout(8, 8));
        var name = new JTextField(preset.at(1)); row.add(name);
        var actions = EmporiumArt178.panel(new FlowLayout(FlowLayout.RIGHT));
        actions.add(EmporiumArt178.button("Save current", () -> e.request("memberships equipment save "
            + preset.at(0) + " " + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(name.getText().getBytes(StandardCharsets.UTF_8)))));
        actions.add(EmporiumArt178.button("Apply", () -> e.request("memberships equipment use " + preset.at(0))));
        row.add(actions, BorderLayout.EAST);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70)); p.add(row);
      }
      return p;
    }
    if (s.tab.equals("Artisan Journal")) {
      p.add(text("Save a prepared laboratory table as a loadout. Ingredient counts update from your bag, making each loadout a shopping list. "
          + "Preparing requires a laboratory and all ingredients; brewing still uses the normal rules."));
      if (s.crafting.isEmpty()) p.add(text("An active Artisan Journal unlocks eight saved crafting loadouts."));
      // Field 0 is the loadout id, 1 its name, 2 the ingredient text, which is shown as "No
      // ingredients saved." when blank.
      for (var loadout : s.crafting) {
        var block = EmporiumArt178.vertical();
        var name = new JTextField(loadout.at(1));
        name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36)); block.add(name);
        block.add(text(loadout.at(2).isBlank() ? "No ingredients saved." : loadout.at(2)));
        block.add(EmporiumArt178.button("Save current table", () -> e.request(
            "memberships crafting save " + loadout.at(0) + " " + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(name.getText().getBytes(StandardCharsets.UTF_8)))));
        block.add(EmporiumArt178.button("Prepare saved table", () -> e.request(
            "memberships crafting prepare " + loadout.at(0))));
        p.add(block); p.add(Box.createVerticalStrut(12));
      }
      p.add(EmporiumArt178.button("Refresh ingredient counts", () -> e.request("memberships")));
      return p;
    }
    if (s.tab.equals("Travel favorites")) {
      p.add(text("Save a beacon you have already established. Selecting a favorite sets your beacon destination; "
          + "it does not teleport you. Use a normal beacon-return item afterward. Its cost and travel restrictions "
          + "still apply. Saved favorites remain after expiry."));
      if (s.travel.isEmpty()) p.add(text("An active VIP membership adds travel favorites."));
      // Field 0 is the favorite id, 1 its name, 2 a tile number, which is blank when no
      // destination is stored.
      for (var favorite : s.travel) {
        var name = new JTextField(favorite.at(1)); name.setMaximumSize(new Dimension(560, 36)); p.add(name);
        p.add(text(favorite.at(2).isBlank() ? "No destination saved." : "Tile #" + favorite.at(2)));
        p.add(EmporiumArt178.button("Save current beacon", () -> e.request(
            "memberships travel save " + favorite.at(0) + " " + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(name.getText().getBytes(StandardCharsets.UTF_8)))));
        p.add(EmporiumArt178.button("Select destination", () -> e.request(
            "memberships travel select " + favorite.at(0))));
        p.add(EmporiumArt178.button("Remove favorite", () -> e.request(
            "memberships travel remove " + favorite.at(0))));
        p.add(Box.createVerticalStrut(12));
      }
      return p;
    }
    if (s.tab.equals("Supply rewards")) {
      p.add(text("Essentials: choose one bundle for each paid billing period. Collect on the assigned character "
          + "within 30 days after the period ends. Supplies use their normal rules and cannot be traded or sold for Titanium."));
      // one selector per billing period
      var groups = new LinkedHashMap<String, List<Wire.Frame>>();
      // Rewards are grouped by field 0, the billing period. LinkedHashMap keeps the order in which
      // periods first arrive, so each period gets one selector in server order.
      for (var reward : s.supplies) groups.computeIfAbsent(reward.at(0), x -> new ArrayList<>()).add(reward);
      if (groups.isEmpty()) p.add(text("No unclaimed supply rewards are available."));
      for (var group : groups.values()) {
        var selector = new JComboBox<>(group.stream()
            .map(reward -> reward.at(2) + " × " + reward.at(3)).toArray(String[]::new));
        selector.setMaximumSize(new Dimension(560, 36));
        var image = EmporiumArt178.vertical();
        Runnable refreshArt = () -> {
          // The combo items were built from this same list in order, so the selected index
          // addresses the matching frame. Running once at build time shows art for the default
          // first item.
          image.removeAll(); var chosen = group.get(selector.getSelectedIndex());
          image.add(EmporiumArt178.art(chosen.at(4), 96, 96));
          image.add(text(chosen.at(5))); image.revalidate(); image.repaint();
        };
        selector.addActionListener(event -> refreshArt.run()); refreshArt.run();
        p.add(selector); p.add(image);
        p.add(EmporiumArt178.button("Claim selected supplies", () -> {
          var chosen = group.get(selector.getSelectedIndex());
          if (JOptionPane.showConfirmDialog(e, "Claim " + chosen.at(3) + " × " + chosen.at(2) + "?",
              "Choose supplies", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            e.request("memberships supplies " + chosen.at(0) + " " + chosen.at(1));
        }));
      }
      return p;
    }
    if (s.tab.equals("Clan membership")) {
      MembershipClanView194.draw(e, p, s.clan);
      return p;
    }
    if (s.tab.equals("Quartermaster Vault")) {
      p.add(text("Search your character's inn by item name or category. Viewing this list never moves items. "
          + "Visit an inn to deposit or withdraw; ordinary storage rules still apply."));
      var query = new JTextField(); query.setMaximumSize(new Dimension(560, 36)); p.add(query);
      p.add(EmporiumArt178.button("Search stored items", () -> {
        String value = query.getText().strip();
        // Queries longer than 100 characters are ignored without a request. A blank query sends
        // "all", and anything else is Base64-encoded like the names above.
        if (value.length() > 100) return;
        e.request("memberships storage " + (value.isEmpty() ? "all" :
            Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8))));
      }));
      // Shows how many rows arrived against the total from MEM194_STORAGE_BEGIN, for example "100
      // of 240 matching stacks".
      p.add(text(s.storage.size() + " of " + s.storageTotal + " matching stacks. Refine your search if more than 100 match."));
      for (var item : s.storage) p.add(text(item.at(0) + " × " + item.at(2) + " — " + item.at(1)));
      return p;
    }
    if (s.tab.equals("Cosmetic rewards")) {
      p.add(text("Choose one unowned cosmetic for each available paid-month reward. Your choice is permanent on this character. "
          + "Refunded rewards are revoked. Collection remains available for 30 days after the paid period ends."));
      // one selector per period and reward slot
      var groups = new LinkedHashMap<String, List<Wire.Frame>>();
      // Keyed by period and slot, so two reward slots in the same period get separate selectors.
      for (var cosmetic : s.cosmetics) groups.computeIfAbsent(cosmetic.at(0) + ":" + cosmetic.at(1), x -> new ArrayList<>()).add(cosmetic);
      if (groups.isEmpty()) p.add(text("No unclaimed cosmetic choices are available."));
      for (var group : groups.values()) {
        var first = group.get(0);
        // Field 1 is a zero-based slot index shown one-based: "0" displays as "reward 1".
        p.add(text(first.at(2) + " — reward " + (Integer.parseInt(first.at(1)) + 1)));
        var choice = new JComboBox<>(group.stream().map(c -> c.at(4)).toArray(String[]::new));
        choice.setMaximumSize(new Dimension(560, 36));
        var art = EmporiumArt178.panel(new BorderLayout());
        Runnable refresh = () -> { art.removeAll(); art.add(EmporiumArt178.art(group.get(choice.getSelectedIndex()).at(5), 96, 96)); art.revalidate(); art.repaint(); };
        choice.addActionListener(x -> refresh.run()); refresh.run(); p.add(choice); p.add(art);
        p.add(EmporiumArt178.button("Claim selected cosmetic", () -> {
          var c = group.get(choice.getSelectedIndex());
          if (JOptionPane.showConfirmDialog(e, "Claim " + c.at(4) + " on this character?",
              "Choose cosmetic", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            e.request("memberships cosmetic " + c.at(0) + " " + c.at(1) + " " + c.at(3));
        }));
      }
      return p;
    }
    // titanium means the benefits contain a titaniumDaily entry; vip means the id starts with
    // "vip194" or "royal194". A product matching both appears under both tabs, and "Bonuses &
    // bundles" shows only products matching neither.
    for (var product : s.products) {
      String benefits = product.at(5);
      boolean titanium = benefits.contains("titaniumDaily=");
      boolean vip = product.at(0).startsWith("vip194") || product.at(0).startsWith("royal194");
      // product tabs: daily-Titanium passes, VIP tiers, everything else
      if ((s.tab.equals("Titanium passes") && !titanium)
          || (s.tab.equals("VIP memberships") && !vip)
          || (s.tab.equals("Bonuses & bundles") && (titanium || vip))) continue;
      var row = EmporiumArt178.vertical();
      row.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(new Color(105, 65, 130)), BorderFactory.createEmptyBorder(12, 12, 12, 12)));
      row.add(EmporiumArt178.text(product.at(1), 22));
      String cadence = switch (product.at(3)) {
        case "MONTHLY" -> "per month · renews automatically until canceled";
        case "PREPAID_90" -> "for 90 days · no automatic renewal";
        default -> "for this event · one-time purchase";
      };
      row.add(text(String.format(Locale.ROOT, "$%.2f USD %s\nApplies to: %s", Integer.parseInt(product.at(4)) / 100.0,
          cadence, product.at(2).toLowerCase(Locale.ROOT))));
      row.add(text(benefits(benefits)));
      var purchaseButton = EmporiumArt178.button("Review purchase", () -> purchase(e, product));
      // Enabled only when field 6 parses as true, case-insensitively, and at least one desktop
      // provider remains.
      purchaseButton.setEnabled(Boolean.parseBoolean(product.at(6)) && !desktopProviders(product).isEmpty());
      row.add(purchaseButton);
      p.add(row); p.add(Box.createVerticalStrut(12));
    }
    // Shown only when no products have arrived; if products exist but none fit the current tab,
    // the section stays empty.
    if (s.products.isEmpty()) p.add(text("Loading memberships…"));
    return p;
  }
}
