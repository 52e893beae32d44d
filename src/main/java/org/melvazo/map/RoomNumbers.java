/*
 * Keeps a two-way mapping between world room keys and compact room numbers. The mapping is loaded
 * once from a bundled tab-separated resource, and estate rooms numbered above the loaded range can
 * be added or cleared at run time. Every method locks the class, so the two maps are never seen
 * out of step.
 */
package org.melvazo.map;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class RoomNumbers {
  private static final Map<Integer, Integer> FORWARD = new HashMap<>();
  private static final Map<Integer, Integer> REVERSE = new HashMap<>();
  /**
   * Number of loaded rooms: numbers 1 through this value are fixed, and any higher number is an
   * estate entry.
   */
  private static final int ORIGINAL_COUNT;

  static {
    try (var reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(
        RoomNumbers.class.getResourceAsStream("/world/room-ids-v1.tsv")), StandardCharsets.US_ASCII))) {
      String line;
      while ((line = reader.readLine()) != null) {
        var values = line.split("\t");
        var key = Integer.parseInt(values[0]);
        var number = Integer.parseInt(values[1]);
        // Lines must carry numbers 1, 2, 3 and so on with no repeated key, or class initialization
        // fails.
        if (number != REVERSE.size() + 1 || FORWARD.put(key, number) != null) {
          throw new IOException("Duplicate or unordered room entry");
        }
        REVERSE.put(number, key);
      }
    } catch (IOException error) {
      throw new ExceptionInInitializerError(error);
    }
    ORIGINAL_COUNT = FORWARD.size();
  }

  public static synchronized void clearEstates() {
    // Walks REVERSE because its key is the number that separates estates from fixed rooms; with 3
    // loaded rooms, number 4 and its key are dropped from both maps.
    REVERSE.entrySet().removeIf(entry -> {
      if (entry.getKey() <= ORIGINAL_COUNT) return false;
      FORWARD.remove(entry.getValue());
      return true;
    });
  }

  public static synchronized boolean known(int key) { return FORWARD.containsKey(key); }

  /**
   * Unknown keys default to 0, so they never count as appended.
   */
  public static synchronized boolean appended(int key) { return FORWARD.getOrDefault(key, 0) > ORIGINAL_COUNT; }

  public static synchronized void addEstate(int key, int number) {
    if (key < 50_000_000 || key >= 1_000_000_000 || number <= ORIGINAL_COUNT) {
      throw new IllegalArgumentException("Invalid estate room");
    }
    // Re-adding an identical pair passes, but a key or number already bound elsewhere is refused
    // before either map changes.
    if (FORWARD.getOrDefault(key, number) != number || REVERSE.getOrDefault(number, key) != key) {
      throw new IllegalArgumentException("Conflicting estate room assignment");
    }
    FORWARD.put(key, number);
    REVERSE.put(number, key);
  }

  public static synchronized int number(int key) {
    // Key 0 maps to number 0 without a lookup.
    if (key == 0) return 0;
    var number = FORWARD.get(key);
    if (number == null) throw new IllegalArgumentException("Unregistered world room " + key);
    return number;
  }

  public static synchronized int key(int number) {
    if (number == 0) return 0;
    var key = REVERSE.get(number);
    if (key == null) throw new IllegalArgumentException("Invalid room number " + number);
    return key;
  }

  public static synchronized int count() { return FORWARD.size(); }
}
