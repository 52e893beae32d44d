/*
 * Tracks lessons per school, 0 to 15 each, against a fixed total, keeping schools in
 * ClassicReset.ordered order. Outside religion mode, a school is usable only when its prerequisite
 * (field 2) is absent or at 15, and set resets dependants that lose this. In religion mode every
 * school is open and starts from lessonCount of field 3. encode writes id:lessons pairs in that
 * order.
 */
package org.melvazo.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.melvazo.net.Wire;

/** Preserves hard dependencies while allowing unrelated branches to be spent independently. */
final class ResetAllocation {
  final List<Wire.Frame>schools;
  final Map<String, Integer>points = new LinkedHashMap<>();
  final Map<String, Wire.Frame>byId = new LinkedHashMap<>(); final int total;
  final boolean religion;

  ResetAllocation(List<Wire.Frame> options, int tomes, boolean regMode) {
    schools = ClassicReset.ordered(options); total = tomes; religion = regMode;
    for (Wire.Frame option : schools) { byId.put(option.at(0), option);
      points.put(option.at(0), regMode ? ClassicReset.lessonCount(option.at(3)) : 0); }
  }

  int spent() {
    return points.values().stream().mapToInt(Integer::intValue).sum(); }

  int remaining() { return total - spent(); }

  boolean available(Wire.Frame option) {
    return religion || !byId.containsKey(option.at(2))
        || points.getOrDefault(option.at(2), 0) == 15;
  }

  List<Wire.Frame> visible() { return schools.stream().filter(this::available).toList(); }

  void set(String id, int lessons) {
    Wire.Frame option = byId.get(id);
    if (option == null || !available(option))
      throw new IllegalArgumentException("Complete this school's prerequisite first.");
    if (lessons < 0 || lessons > 15) throw new IllegalArgumentException("Lessons must be 0–15.");
    // Takes out the school's current lessons before comparing. With total 20 and 18 spent, 5 of
    // them here, setting 8 gives 21 and is rejected.
    if (spent() - points.get(id) + lessons > total)
      throw new IllegalArgumentException("Not enough remaining levels.");
    points.put(id, lessons);
    // Reset schools whose prerequisite is no longer complete, repeating until nothing changes
    if (!religion) for (boolean changed = true; changed;) { changed = false;
      for (Wire.Frame child : schools)
        if (!available(child) && points.get(child.at(0)) != 0) {
          points.put(child.at(0), 0); changed = true; } }
  }

  void clear() { points.replaceAll((id, value) -> 0); }

  String encode() {
    StringJoiner joined = new StringJoiner(",");
    points.forEach((id, lessons) -> joined.add(id + ":" + lessons));
    return joined.toString();
  }
}
