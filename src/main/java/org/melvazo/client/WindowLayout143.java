/*
 * Keeps each dialog's place and size for the rest of the session, keyed by its title. closed()
 * records the bounds of a dialog that is on screen when it is disposed; shown() puts them back when
 * a dialog with that title is shown again, after TitanDialog has fitted it to the screen. A dialog
 * that is already on screen and only raised again stays where it is. Untitled dialogs are not kept.
 */
package org.melvazo.client;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

final class WindowLayout143 {
    /** Only touched on the event thread, where dialogs are shown and disposed. */
    private static final Map<String, Rectangle> BOUNDS = new HashMap<>();

    private WindowLayout143() { }

    static void closed(TitanDialog dialog) {
        if (dialog.isShowing() && dialog.getTitle() != null && !dialog.getTitle().isBlank())
            BOUNDS.put(dialog.getTitle(), dialog.getBounds());
    }

    static void shown(TitanDialog dialog) {
        Rectangle saved = dialog.isShowing() ? null : BOUNDS.get(dialog.getTitle());
        if (saved != null) dialog.setBounds(saved);
    }
}
