/*
 * Maps staff action names to display categories and categories to navigation groups, so a command
 * can be filed as group(category(action, fallback)). For example, goto becomes Travel, which
 * groups under Players.
 */
package org.melvazo.client;

import java.util.Set;

final class StaffNavigation160 {
    /**
     * The private constructor means only the static lookups are used.
     */
    private StaffNavigation160() { }

    /**
     * Prefix tests run first, then exact-name sets; the first match wins, and any other action
     * keeps the caller's fallback category.
     */
    static String category(final String action, final String fallback) {
        if (action.startsWith("owner_titanium_sale") || action.startsWith("bank_rates")) return "Bank & promotions";
        // Any action starting with shop_ or owner_shop, such as owner_shop_price, falls under Shop
        // management.
        if (action.startsWith("owner_shop") || action.startsWith("owner_npc") || action.startsWith("shop_")) return "Shop management";
        if (Set.of("staff_item_find", "give_item", "owner_item_set", "owner_inn_set", "admin_item_remove", "add_item").contains(action)) return "Items & grants";
        if (Set.of("currency_report", "currency_adjust", "dealer_credit", "add_gold", "add_titanium").contains(action)) return "Currency adjustments";
        if (Set.of("invul", "invis", "speed", "restore", "set_level", "add_exp").contains(action)) return "Staff personal tools";
        if (Set.of("goto", "summon", "tele").contains(action)) return "Travel";
        if (Set.of("player_edit", "owner_player_set", "religion_exp", "quest_points_add").contains(action)) return "Player progression";
        return fallback;
    }

    static String group(final String category) {
        return switch (category) {
            // These five categories are also group names and map to themselves.
            case "Overview", "Players", "Moderation", "Iron Reckoning", "Events" -> category;
            case "Case notes", "Account tools", "Account recovery", "Player progression", "Travel" -> "Players";
            case "Action history" -> "Audit";
            case "Clan administration", "Clans & estates" -> "Clans";
            case "Item catalogue", "Economy & shops", "Payment review", "Currency adjustments", "Bank & promotions", "Shop management", "Items & grants" -> "Economy";
            case "Service requests", "Staff services", "Artwork review", "Services" -> "Services";
            case "Command inventory", "Security review", "Staff & permissions", "Head Admin", "Staff administration" -> "Administration";
            case "Investigations" -> "Administration";
            case "Content editor", "Server & audit", "Communications", "Diagnostics", "Staff personal tools", "Staff chat" -> "Server";
            // Any category not listed, including an unmatched fallback, lands in Character.
            default -> "Character";
        };
    }
}
