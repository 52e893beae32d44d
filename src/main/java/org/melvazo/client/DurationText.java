/*
 * Turns a count of whole seconds, given as decimal text from a server field or from a clamped
 * local remainder, into readable remaining time for timers, cooldowns and countdowns. Days, hours,
 * minutes and seconds are written as "2d 3h 0m 5s"; leading zero units are left out, so 90 reads
 * "1m 30s" and 0 reads "0s". A negative count is the effect rows' mark of a permanent effect.
 */
package org.melvazo.client;

final class DurationText {
  private DurationText() {}

  static String seconds(String wholeSeconds) {
    long total = Long.parseLong(wholeSeconds.strip());
    if (total < 0) return "Permanent";
    long days = total / 86_400, hours = total / 3_600 % 24, minutes = total / 60 % 60;
    if (days > 0) return days + "d " + hours + "h " + minutes + "m " + total % 60 + "s";
    if (hours > 0) return hours + "h " + minutes + "m " + total % 60 + "s";
    if (minutes > 0) return minutes + "m " + total % 60 + "s";
    return total + "s";
  }
}
