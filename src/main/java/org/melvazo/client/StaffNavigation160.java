/*
 * Sorts staff command ops into menu categories, then maps categories to top-level menu groups. For
 * example, op "shop_price" becomes "Shop management", which falls under "Economy".
 */
package org.melvazo.client;

import java.util.Set;

final class StaffNavigation160 {
    private StaffNavigation160() {
    }

    /**
     * Prefix checks run before the exact-name sets, so any op starting with "shop_" lands in Shop
     * management. An op that matches nothing keeps the category it arrived with.
     */
    static String category(String op, String original) {
        if (op.startsWith("owner_titanium_sale") || op.startsWith("bank_rates")) return "Bank & promotions";
        if (op.startsWith("owner_shop") || op.startsWith("owner_npc") || op.startsWith("shop_")) return "Shop management";
        if (Set.of("staff_item_find", "give_item", "owner_item_set", "owner_inn_set", "admin_item_remove",
                "add_item").contains(op)) return "Items & grants";
        if (Set.of("currency_report", "currency_adjust", "dealer_credit", "add_gold", "add_titanium")
                .contains(op)) return "Currency adjustments";
        if (Set.of("invul", "invis", "speed", "restore", "set_level", "add_exp").contains(op))
            return "Staff personal tools";
        if (Set.of("goto", "summon", "tele").contains(op)) return "Travel";
        if (Set.of("player_edit", "owner_player_set", "religion_exp", "quest_points_add").contains(op))
            return "Player progression";
        return original;
    }

    /**
     * Several categories share a group, and any category not listed, including unexpected names,
     * falls to "Character".
     */
    static String group(String category) {
        if ("Clan Lands".equals(category)) return "Clan Lands";
        return switch (category) {
            case "Overview", "Iron Reckoning", "Events", "Sales & bonuses" -> category;
            case "Players", "Case notes", "Account tools", "Account recovery", "Player progression",
                 "Travel" -> "Players";
            case "Moderation" -> "Moderation";
            case "Clans & estates", "Clan administration" -> "Clans";
            case "Economy & shops", "Items & grants", "Shop management", "Currency adjustments",
                 "Bank & promotions" -> "Economy";
            case "Services", "Service requests", "Staff services", "Artwork review" -> "Services";
            case "Staff administration", "Head Admin", "Staff & permissions", "Security review",
                 "Command inventory", "Investigations" -> "Administration";
            case "Payment history" -> "Administration";
            case "Action history" -> "Audit";
            case "Item catalogue", "Payment review" -> "Economy";
            case "Staff chat", "Communications", "Server & audit", "Content editor", "Diagnostics",
                 "Staff personal tools" -> "Server";
            default -> "Character";
        };
    }
}
