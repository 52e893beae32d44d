/*
 * Repaints the given mount view; a null view is ignored.
 */
package org.melvazo.client;

final class MountArtwork209 {
  static void refresh(MountView99 view) { if (view != null) view.repaint(); }
}
