/*
 * Turns pages on a timer while an item is dragged over an edge zone of a paged panel. drag sets
 * the direction, the Swing timer calls tick, and stop runs once the panel is hidden or its
 * "drag.item" client property is cleared.
 */
package org.melvazo.client;

import java.awt.Point;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.JComponent;
import javax.swing.Timer;

final class DragPage125 {
  final JComponent panel;
  final IntSupplier page;
  final IntSupplier last;
  final IntConsumer change;
  final Timer timer;
  int direction;
  DragPage125(JComponent panel, IntSupplier page, IntSupplier last, IntConsumer change) {
    this.panel = panel;
    this.page = page;
    this.last = last;
    this.change = change;
    timer = new Timer(650, e -> tick());
    timer.setInitialDelay(500);
    panel.addHierarchyListener(e -> {
      if (!panel.isShowing()) stop();
    });
  }
  // Dragging over the top or bottom edge zone turns pages backward or forward.
  void drag(Point point) {
    // Both zones span x 350 to 754; y 0 to 38 steps back, y 412 to 447 steps forward, anywhere
    // else stops.
    var next = point.x >= 350 && point.x < 755 && point.y >= 0 && point.y < 39 ? -1
        : point.x >= 350 && point.x < 755 && point.y >= 412 && point.y < 448 ? 1 : 0;
    if (next != direction) {
      timer.stop();
      direction = next;
      if (direction != 0) timer.start();
    }
  }
  void tick() {
    if (!panel.isShowing() || panel.getClientProperty("drag.item") == null) {
      stop();
      return;
    }
    // The result is clamped to 0 through last, so moving back from page 0 sends no change.
    var next = Math.max(0, Math.min(last.getAsInt(), page.getAsInt() + direction));
    if (next != page.getAsInt()) change.accept(next);
  }
  void stop() {
    timer.stop();
    direction = 0;
  }
}
