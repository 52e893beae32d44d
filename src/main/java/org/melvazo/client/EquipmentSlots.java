/*
 * Maps fixed slot cells to equipment slot names for hit-testing, and turns an inventory item frame
 * into an HTML tooltip card. description pulls the name and a semicolon-separated stats line from
 * the frame and sorts each entry into a table row or the footer. card then splits a bracketed
 * number off the title and passes every piece through escape. at returns an empty string for a
 * point outside every cell.
 */
package org.melvazo.client;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melvazo.net.Wire;

final class EquipmentSlots {
    /**
     * Insertion-ordered, so at scans the cells in the order the static block declares them.
     */
    static final Map<String, Rectangle> CELLS = new LinkedHashMap<>();
    static {
        cell("HEAD", 130, 12); cell("NECK", 9, 54); cell("BACK", 253, 54);
        cell("BODY", 253, 140); cell("HANDS", 9, 140); cell("RIGHT", 9, 313);
        cell("LEFT", 253, 313); cell("WAIST", 9, 401); cell("LEGS", 253, 401);
        cell("FEET", 130, 469); cell("RING1", 9, 226); cell("RING2", 253, 226);
    }
    /**
     * Every cell is a 75-pixel square; HEAD covers x 130 to 204 and y 12 to 86.
     */
    private static void cell(String slot, int x, int y) { CELLS.put(slot, new Rectangle(x, y, 75, 75)); }
    static String at(Point p) { return CELLS.entrySet().stream().filter(e -> e.getValue().contains(p)).map(Map.Entry::getKey).findFirst().orElse(""); }
    /**
     * A frame with more than eight fields holds the equipped count as an integer at index 8. A
     * shorter frame falls back to a boolean at index 4, giving 1 for "true" and 0 otherwise.
     */
    static int count(Wire.Frame inventory) { return inventory.fields().size() > 8 ? Integer.parseInt(inventory.at(8)) : Boolean.parseBoolean(inventory.at(4)) ? 1 : 0; }
    /**
     * The ampersand must be replaced first, or the "&lt;" made for "<" would become "&amp;lt;".
     */
    static String escape(String value) { return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String card(String title, List<String[]> rows, String footer) {
        // The first space followed by a bracketed number starts the rarity text: "Sword [3] of
        // Ash" gives the title "Sword" and the rarity "[3] of Ash".
        String rarity = ""; Matcher modifier = Pattern.compile(" \\[\\d+\\]").matcher(title);
        if (modifier.find()) { rarity = title.substring(modifier.start()).strip(); title = title.substring(0, modifier.start()); }
        StringBuilder html = new StringBuilder("<html><div style='width:240px;font-size:10px;padding:4px;background:#191720;color:#e2dcd2;border:1px solid #b588ef'>")
                .append("<div style='text-align:center;font-size:12px'><b>").append(escape(title)).append("</b>")
                .append(rarity.isEmpty() ? "" : "<br><span style='font-size:7px'>" + escape(rarity) + "</span>").append("</div><hr><table width='100%' cellspacing='0'>");
        // Each row needs at least two entries: a label, which gets a trailing colon, and a bold
        // value.
        for (String[] row : rows) html.append("<tr><td align='left' width='50%'>").append(escape(row[0])).append(":</td><td align='right'><b>").append(escape(row[1])).append("</b></td></tr>");
        html.append("</table>");
        if (!footer.isEmpty()) html.append("<hr>").append(escape(footer));
        return html.append("</div></html>").toString();
    }
    static String description(Wire.Frame item) {
        String name = item.at(1), itemLine = item.fields().size() > 7 ? item.at(7) : "";
        int separator = name.indexOf(" :: ");
        // A " :: " in the name replaces field 7. "Cloak :: Armor: 4; Weight: 2" gives the row
        // Armor/4 and the footer entry "Weight: 2".
        if (separator >= 0) { itemLine = name.substring(separator + 4); name = name.substring(0, separator); }
        List<String[]> rows = new ArrayList<>(); List<String> footer = new ArrayList<>();
        // A part without a colon becomes a "Details" row.
        for (String part : itemLine.split(";")) { part = part.strip(); if (part.isEmpty()) continue; int colon = part.indexOf(':'); if (colon < 0) rows.add(new String[]{"Details", part}); else {
            String label = part.substring(0, colon).strip(), value = part.substring(colon + 1).strip();
            if (label.equalsIgnoreCase("Weight") || label.equalsIgnoreCase("Durability")) footer.add(label + ": " + value); else rows.add(new String[]{label, value});
        }}
        if (rows.isEmpty()) rows.add(new String[]{"Quantity", item.at(2)});
        // The quantity at index 2 is parsed as an integer, so a non-numeric value throws
        // NumberFormatException.
        if (Integer.parseInt(item.at(2)) > 1) footer.add("Quantity: " + item.at(2));
        if (count(item) > 0) footer.add("Equipped: " + count(item));
        return card(name, rows, String.join("    ", footer));
    }
}
