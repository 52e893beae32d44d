/*
 * Decides whether a chat line is a routine inventory or storage notice.
 */
package org.melvazo.client;

final class ChatFeeds223 {
  /**
   * "Stored 5 logs" is routine, but "[Trade] Stored 5 logs" is not.
   */
  static boolean routine(String text){ return text!=null && !text.matches("(?s)^\\[(World|Region|Trade|Private|Party|Group|Clan|Alliance|Staff|Council)\\]\\s.*")
    && text.matches("(?is)^(Storage updated\\.?|Inventory updated\\.?|Equipment updated\\.?|Shop updated\\.?|Pet equipment:.*|Stored .*|Retrieved .*|Deposited .*|Withdrew .*|Bank exchange:.*)$"); }
}
