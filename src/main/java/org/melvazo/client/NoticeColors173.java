/*
 * Picks a notice's text colour from its prefix or content, returning the fallback for null or
 * unmatched notices.
 */
package org.melvazo.client;

import java.awt.Color;

final class NoticeColors173 {
  static Color color(String notice, Color fallback) {
    if (notice == null) return fallback;
    // Clan and alliance prefixes are checked first, so they win over the routine-notice check.
    if (notice.startsWith("[Clan] ")) return new Color(255, 208, 128);
    if (notice.startsWith("[Alliance] ")) return new Color(157, 207, 255);
    if (ChatFeeds223.routine(notice) || notice.contains("Today's adventures:")) return new Color(255, 220, 90);
    return fallback;
  }
}
