/*
 * Decides whether an entity counts as peaceful toward the local party, and gives portrait
 * dimensions and a red frame for non-compact portraits.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.melvazo.net.Wire;

final class PortraitScale173 {
    static boolean peaceful(boolean autoAttack, Wire.Frame c, Wire.Frame party, List<Wire.Frame> members, List<Wire.Frame> arrowTargets) {
        // Auto-attack or having no party always counts as peaceful, as do quest, superpower and
        // pet entries.
        if (autoAttack || party == null) return true; String s = c.at(0);
        if (s.startsWith("quest:") || s.startsWith("superpower:") || s.startsWith("pet:")) return true;
        Set<String> friends = new HashSet<>(); friends.add(party.at(0)); for (Wire.Frame m : members) friends.add(m.at(0));
        // Mobs keep their target in field 4 and players in field 5. A "player:" prefix is stripped
        // so it can match the names of the party leader and members.
        boolean mob = c.op().equals("MOB"); String target = c.at(mob ? 4 : 5);
        if (target.startsWith("player:")) target = target.substring(7);
        if (friends.contains(target)) return false;
        // Mob ids are compared as they stand, while player names gain "player:" to match the form
        // in party field 13 and arrow frame field 5.
        String tag = mob ? s : "player:" + s;
        if (party.fields().size() > 13 && party.at(13).equals(tag)) return false;
        for (Wire.Frame f : arrowTargets) if (friends.contains(f.at(0)) && f.fields().size() > 5 && f.at(5).equals(tag)) return false;
        // A mob whose field 8 is "true" is hostile; everything that reaches this point otherwise
        // counts as peaceful.
        return !mob || c.fields().size()<=8 || !c.at(8).equals("true");
    }
    static int width(boolean compactPortrait) { return 75; }
    static int height(boolean compactPortrait) { return compactPortrait ? 60 : 100; }
    /**
     * This uses the same fixed 75 as width. For example, center(10, 55) returns 20.
     */
    static int center(int left, int imageWidth) { return left + (75 - imageWidth) / 2; }
    static void border(Graphics2D graphics, boolean compactPortrait, int left, int top, int width, int height) {
        // Compact portraits get no frame. The caller's colour is saved and restored after the two
        // rectangles.
        if (compactPortrait) return; Color old = graphics.getColor();
        graphics.setColor(new Color(255, 45, 55, 70)); graphics.drawRect(left - 2, top - 2, width + 3, height + 3);
        graphics.setColor(new Color(230, 50, 60)); graphics.drawRect(left - 1, top - 1, width + 1, height + 1); graphics.setColor(old);
    }
}
