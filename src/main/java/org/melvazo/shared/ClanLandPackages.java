/*
 * The fixed catalogue of clan estate packages shown in the Emporium: a 30-day rental of 120 tiles
 * on two floors, and the permanent Nightfall Keep (240 tiles, three floors) and Sovereign Citadel
 * (400 tiles, four floors). Prices are in US cents, ten Titanium to the dollar like Titanium
 * packages. Only the $1500.00 Keep-to-Citadel difference is shown elsewhere, so the Keep costs
 * $1500.00, the Citadel twice that and the rental $100.00; the server's ESTATE_OFFER frames
 * replace these prices on screen. days is the rental length, 0 for permanent ownership.
 */
package org.melvazo.shared;

import java.util.List;
import java.util.Locale;

public final class ClanLandPackages {
    public record Plan(String id, String title, int cells, int floors, int usdCents, int days, String features) {
        public String usd() {
            return String.format(Locale.ROOT, "%.2f", usdCents / 100.0);
        }
        public String terms() {
            return days > 0 ? days + " days" : "Permanent ownership";
        }
        public int titanium() {
            return usdCents / 10;
        }
    }

    private ClanLandPackages(){}

    private static final String INCLUDED = "All shops, clan star and Keeper, inn, bar, laboratory, fishing ponds and farming plots.";

    public static final List<Plan> ALL = List.of(
            new Plan("rent", "Clan Estate Rental", 120, 2, 10000, 30, INCLUDED
                    + "<br>No universal guild, pet school or clan vault. Renewal is manual; a warning appears within 48 hours of expiry."),
            new Plan("keep", "Nightfall Keep", 240, 3, 150000, 0, INCLUDED
                    + "<br>Adds the universal guild, pet school and a separate clan vault with 50% of equivalent clan-bar capacity."
                    + "<br>Weekly 100-kill estate hunting contract for 100,000 clan-treasury gold."),
            new Plan("citadel", "Sovereign Citadel", 400, 4, 300000, 0, INCLUDED
                    + "<br>Adds the universal guild, pet school and a separate clan vault with 100% of equivalent clan-bar capacity."
                    + "<br>Weekly 100-kill estate hunting contract, visitors by leader invitation, and Vaelrath, the Eclipse Sovereign."));

    public static Plan get(String id) {
        return ALL.stream().filter(p -> p.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown clan estate package."));
    }
}
