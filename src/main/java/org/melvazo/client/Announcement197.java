/*
 * Holds the shared green used for admin-world announcements.
 */
package org.melvazo.client;

import java.awt.Color;

/** Bright green announcement colour. */
final class Announcement197 {
    static final Color GREEN = new Color(95, 225, 120);
}
