/*
 * The shop-artifact formula. A Spec is an item type (TYPES index), a required level, a modifier in
 * hundredths (40 is 0.40) and four stat choices (LABELS indices). Armour pieces (types 0 to 9) put
 * their base armor, base absorption, armor bonus and absorption bonus into the chosen stats a, b,
 * c and d; weapons (10 to 15) put only a damage bonus and an accuracy bonus into a and b, and keep
 * c and d at 0. With power = level × modifier (380 at 0.40 gives 152), an armour piece gives
 * power, power/2, power/4 and power/4, and a weapon gives power twice; the description sums them
 * per stat in LABELS order, as "Armor: +190; Maximum HP: +38; Absorption: +76". The price,
 * creation fee included, is power × 2 for a weapon, × 1 for a necklace or ring and × 1.5 for any
 * other piece, the same weights as the custom service fee (200, 100, 150), rounded half up: a
 * level 500 axe at 1.00 costs 1000 and a level 400 ring at 1.00 costs 400. The stat choices do not
 * change the price.
 * id() is "artifact~type~level~modifier~a~b~c~d", the text that parse reads back and the item id
 * of a bought shop artifact. parse takes any well-formed id with a known type and stats; playable
 * also requires a listed level and modifier, Absorption only as an armour piece's base absorption
 * and no third or fourth stat on a weapon (the set quote offers Absorption only there). The
 * armour names follow the set quote's pieces (helm, necklace, cloak, armour, gloves, shield 5,
 * belt, pants, boots, ring) and the shop's sections (25 weapons, 26 and 27 armour, 28 jewellery);
 * of the rest only Sword, Armor 0, Intelligence 3, Strength 7, Dexterity 9 and Absorption 16 are
 * shown by the shop's defaults, and the other names and the level steps are this file's choice.
 */
package org.melvazo.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ArtifactFormula {
    public record Spec(int type, int level, int grade, int a, int b, int c, int d) {
        public String id() {
            return "artifact~" + type + "~" + level + "~" + grade + "~" + a + "~" + b + "~" + c + "~" + d;
        }
        public String name() {
            return TYPES[type] + " (level " + level + ", modifier " + String.format(Locale.ROOT, "%.2f", grade / 100.0) + ")";
        }
    }

    public record Result(int price, List<String> stats) {}

    private ArtifactFormula(){}

    public static final String[] TYPES = {"Helm", "Necklace", "Cloak", "Armor", "Gloves", "Shield", "Belt", "Pants",
            "Boots", "Ring", "Axe", "Dagger", "Maul", "Spear", "Staff", "Sword"};

    public static final String[] LABELS = {"Armor", "Maximum HP", "Maximum MP", "Intelligence", "Constitution",
            "Critical hit", "Critical defense", "Strength", "Surprise hit", "Dexterity", "Critical magic",
            "Mental hit", "Double defense", "Double resist", "Mental defense", "Precognition", "Absorption"};

    public static final Integer[] LEVELS = {100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 320, 340, 360,
            380, 400, 420, 440, 460, 480, 500, 520, 540};

    public static final Integer[] GRADES = {40, 75, 100};

    private static final int ABSORPTION = 16;

    public static Spec parse(String id) {
        if (!id.matches("artifact(~\\d{1,5}){7}")) return null;
        String[] part = id.split("~");
        int[] value = new int[7];
        for (int i = 0; i < 7; i++) value[i] = Integer.parseInt(part[i + 1]);
        Spec spec = new Spec(value[0], value[1], value[2], value[3], value[4], value[5], value[6]);
        return known(spec) ? spec : null;
    }

    public static Result playable(Spec spec) {
        if (spec.type() < 0 || spec.type() >= TYPES.length) throw new IllegalArgumentException("Choose an item type.");
        if (!Arrays.asList(LEVELS).contains(spec.level()))
            throw new IllegalArgumentException("Required level " + spec.level() + " is not offered; choose a level from 100 to 540 in steps of 20.");
        if (!Arrays.asList(GRADES).contains(spec.grade()))
            throw new IllegalArgumentException("Modifier " + String.format(Locale.ROOT, "%.2f", spec.grade() / 100.0) + " is not offered; choose 0.40, 0.75 or 1.00.");
        if (!known(spec)) throw new IllegalArgumentException("Choose a stat for every allocation.");
        boolean weapon = spec.type() >= 10;
        if (weapon && (spec.c() != 0 || spec.d() != 0))
            throw new IllegalArgumentException("A " + TYPES[spec.type()] + " takes only a damage bonus and an accuracy bonus.");
        if (spec.a() == ABSORPTION || spec.c() == ABSORPTION || spec.d() == ABSORPTION || (weapon && spec.b() == ABSORPTION))
            throw new IllegalArgumentException("Only the base absorption of an armour piece can stay as Absorption; choose another stat.");
        return calculate(spec);
    }

    public static Result calculate(Spec spec) {
        if (!known(spec)) throw new IllegalArgumentException("Unknown artifact configuration.");
        int power = (spec.level() * spec.grade() + 50) / 100;
        int[] amount = new int[LABELS.length];
        if (spec.type() >= 10) {
            amount[spec.a()] += power; amount[spec.b()] += power;
        } else {
            amount[spec.a()] += power; amount[spec.b()] += power / 2; amount[spec.c()] += power / 4; amount[spec.d()] += power / 4;
        }
        List<String> stats = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) if (amount[i] > 0) stats.add(LABELS[i] + ": +" + amount[i]);
        int fee = spec.type() >= 10 ? 200 : spec.type() == 1 || spec.type() == 9 ? 100 : 150;
        return new Result((int) ((fee * (long) spec.level() * spec.grade() + 5000) / 10000), List.copyOf(stats));
    }

    public static String description(Result result) {
        return String.join("; ", result.stats());
    }

    // A type and four stats that index TYPES and LABELS; level and modifier are checked by playable.
    private static boolean known(Spec spec) {
        return spec.type() >= 0 && spec.type() < TYPES.length
                && Arrays.stream(new int[]{spec.a(), spec.b(), spec.c(), spec.d()}).allMatch(stat -> stat >= 0 && stat < LABELS.length);
    }
}
