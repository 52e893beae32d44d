/*
 * Picks the announcement colour from the third frame field; frames with two or fewer fields are
 * red.
 */
package org.melvazo.client;

import java.awt.Color;

import org.melvazo.net.Wire;

/** Green for admin-world announcements, red for all others. */
final class Announcement200 {
    static Color color(Wire.Frame frame) {
        return frame.fields().size() > 2 && frame.at(2).equals("ADMIN_WORLD")
                ? Announcement197.GREEN : Color.RED;
    }
}
