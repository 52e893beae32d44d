/*
 * Defines a fixed catalog of Titanium packages priced at 10 cents per Titanium, and resolves a
 * package id to a price and amount, including ids built on demand from a prefix.
 */
package org.melvazo.shared;

import java.util.List;
import java.util.Locale;

public final class TitaniumPackages {
    public record Package(String id, int usdCents, int titanium) {
        public String usd() {
            // Formats cents as dollars with two decimals using the root locale, so 2500 becomes
            // "25.00" whatever the user's locale.
            return String.format(Locale.ROOT, "%.2f", usdCents / 100.0);
        }
        public String label() {
            return titanium + " Titanium — $" + usd() + " USD";
        }
    }

    private TitaniumPackages(){}

    public static final String CURRENCY = "USD";

    public static final List<Package> ALL = List.of(
            new Package("ti50", 500, 50),
            new Package("ti100", 1000, 100),
            new Package("ti250", 2500, 250),
            new Package("ti500", 5000, 500),
            new Package("ti1000", 10000, 1000));

    public static final String CHECKOUT_BASE = "https://shop.example/";

    /**
     * A "custom-75" id gives 750 cents and 75 Titanium; non-numeric text throws
     * NumberFormatException and overflow throws ArithmeticException. A "land-" id is priced at the
     * plan's titanium times 10 cents and grants 0 Titanium.
     */
    public static Package get(String id) {
        if (id.startsWith("land-")) {
            ClanLandPackages.Plan p = ClanLandPackages.get(id.substring("land-".length()));
            return new Package(id, p.titanium() * 10, 0);
        }
        if (id.startsWith("custom-")) {
            int titanium = Integer.parseInt(id.substring("custom-".length()));
            if (titanium < 1) throw new IllegalArgumentException("Enter a positive whole amount.");
            return new Package(id, Math.multiplyExact(titanium, 10), titanium);
        }
        return ALL.stream().filter(p -> p.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown Titanium package."));
    }
}
