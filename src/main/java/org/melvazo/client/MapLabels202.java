/*
 * After begin() clears this thread's list, visible() accepts a label only if it touches its folder
 * and misses every label accepted earlier.
 */
package org.melvazo.client;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Tracks the bounds of map labels already placed so that overlapping labels are skipped.
 * The list is kept per thread.
 */
final class MapLabels202 {
    private static final ThreadLocal<ArrayList<Rectangle>> LABELS=ThreadLocal.withInitial(ArrayList::new);
    static void begin() { LABELS.get().clear(); }
    static boolean visible(Rectangle folder,Rectangle text) {
        if(!folder.intersects(text)) return false;
        for(Rectangle taken:LABELS.get()) if(taken.intersects(text)) return false;
        // Bounds are stored grown by 3 px horizontally and 2 px vertically, so later labels keep
        // that gap.
        Rectangle space=new Rectangle(text); space.grow(3,2); LABELS.get().add(space); return true;
    }
}
