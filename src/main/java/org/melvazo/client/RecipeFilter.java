/*
 * Sorts and filters crafting recipes by name alone. category tests the lower-cased name against
 * ordered rules, and the first match wins. compare orders by category position in TYPES, then by
 * equipment group or elemental runes first, then by a normalized family key, and last by the
 * numbers inside the name. matches backs the type filter, where null or TYPES[0] lets every name
 * through.
 */
package org.melvazo.client;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Broad crafting-recipe families that keep related variants together and consistently ordered. */
final class RecipeFilter {
  static final String[] TYPES = {"All recipes", "Potions / buffs", "Runes / teleports",
      "Catalysts / grindstones", "Equipment / essences", "Other", "Essence blueprints"};
  static String category(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    // Order settles overlaps. A slot name with a parenthesized suffix such as "ring (ruby)" is
    // equipment, and "essence blueprint" is caught before the broader essence and blueprint test
    // below could claim it.
    if (n.matches("(?:armor|armour|axe|belt|boots|cloak|dagger|gloves|helm|maul|" +
        "necklace|pants|ring|shield|spear|staff|sword) \\(.*\\)"))
      return TYPES[4]; if (n.contains("essence blueprint")) return TYPES[6];
    if (n.contains("catalyst") || n.contains("grindstone")) return TYPES[3];
    if (n.contains("rune") || n.contains("teleport")) return TYPES[2];
    if (n.contains("essence") || n.contains("blueprint") || n.contains("sword") || n.contains("staff")
        || n.contains("armor") || n.contains("armour") || n.contains("ring") || n.contains("modifier")
        || n.contains("wand") || n.contains("belt") || n.contains("buckle")) return TYPES[4];
    // These are plain substring tests, so "mana" or "life" anywhere in a name puts it here; " ale"
    // needs its leading space to match.
    if (n.contains(" ale") || n.contains("stout") || n.contains("stonebrew") || n.contains("wayfarer")
        || n.contains("mystic's blue brew") || n.contains("potion") || n.contains("elixir")
        || n.contains("mana") || n.contains("life") || n.contains("blood") || n.contains("grace")
        || n.contains("strength") || n.contains("resist") || n.contains("ctc")
        || n.contains("iron skin") || n.contains("steel body") || n.contains("wisdom")
        || n.contains("endurance") || n.contains("sanctuary") || n.contains("astral")
        || n.contains("layered defense") || n.contains("frenzy")
        || n.contains("mirror shield") || n.contains("negate elements")
        || n.contains("renewal") || n.contains("soup") || n.contains("broth")
        || n.startsWith("modification of")) return TYPES[1];
    return TYPES[5]; }
  /** Whether a rune names an elemental form (cold, flame or lightning). */
  static boolean elementalRune(String name) {
    // The element word must come after rune, so "rune of flame" is elemental and "flame rune" is
    // not.
    return name.toLowerCase(Locale.ROOT).matches(".*rune.*(cold|flame|lightning).* ".trim()); }
  /** Normalizes equivalent wording and replaces numbers so level variants share one key. */
  static String family(String name) {
    // For example, "Lvl5 Elixir" becomes "level 5 elixir" and then "level # elixir". "Fire resist
    // for 10 level" becomes "flame resist level #".
    return name.toLowerCase(Locale.ROOT)
        .replace("fire resist", "flame resist")
        .replaceAll("\\b(?:for )?(\\d+) level\\b", "level $1")
        .replaceAll("\\b(?:for )?(?:lvl|level)\\s*", "level ")
        .replaceAll("\\d+", "#");
  }
  /** Names ending in a parenthesized part come first, then wands, then the rest. */
  static int equipmentGroup(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    // Matches a last parenthesized part with no ) inside it, such as "boots (swift)".
    if (n.matches(".*\\([^)]*\\)$")) return 0;
    if (n.contains("wand")) return 1;
    return 2;
  }
  static int compare(String a, String b) {
    int t = Integer.compare(Arrays.asList(TYPES).indexOf(category(a)),
        Arrays.asList(TYPES).indexOf(category(b)));
    if (t != 0) return t;
    if (category(a).equals(TYPES[4])) {
      int g = Integer.compare(equipmentGroup(a), equipmentGroup(b));
      if (g != 0) return g; }
    if (category(a).equals(TYPES[2])) {
      int r = Integer.compare(elementalRune(a) ? 0 : 1, elementalRune(b) ? 0 : 1);
      if (r != 0) return r; }
    // Names in the same family compare their digit runs pairwise as BigInteger, so "potion 9"
    // sorts before "potion 10" and long numbers cannot overflow. When one name runs out of
    // numbers, or all numbers are equal, a case-insensitive compare decides.
    String fa = family(a), fb = family(b); int f = fa.compareTo(fb); if (f != 0) return f;
    // Same family: order by the numbers in the names, compared numerically
    Matcher ma = Pattern.compile("\\d+").matcher(a), mb = Pattern.compile("\\d+").matcher(b);
    while (ma.find() && mb.find()) { int v = new BigInteger(ma.group()).compareTo(new BigInteger(mb.group()));
      if (v != 0) return v; } return a.compareToIgnoreCase(b); }
  static boolean matches(Object selected, String name) {
    return selected == null || selected.equals(TYPES[0]) || selected.equals(category(name));
  }
}
