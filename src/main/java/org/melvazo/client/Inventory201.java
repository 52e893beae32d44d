/*
 * Hooks an inventory popup so that each time it opens, it looks up the selected item's category
 * and adjusts the melt and repair entries. TradeLinks194 is attached to the same menu before this
 * listener, and Chest208 after it. The selection and the item list are read from the panel through
 * TradeLinks194.field, and the selection is matched against each item's first field.
 */
package org.melvazo.client;

import java.awt.Component;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.melvazo.net.Wire;

/** Inventory context-menu adjustments. */
final class Inventory201 {
    /**
     * Categories, compared with an item's field at index 3, that count as junk.
     */
    static final Set<String> JUNK = Set.of("MATERIAL", "INGREDIENT", "JUNK", "HERB");

    static void attach(ClientPanel panel, JPopupMenu menu) {
        TradeLinks194.attach(panel, menu);
        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                try {
                    // Both fields are read again on every opening, so the menu follows the current
                    // selection.
                    String slot = (String) TradeLinks194.field(panel, "selectedItem");
                    @SuppressWarnings("unchecked")
                    List<Wire.Frame> items = (List<Wire.Frame>) TradeLinks194.field(panel, "items");
                    boolean found = false;
                    boolean junk = false;
                    for (Wire.Frame item : items) {
                        // The first item whose field 0 equals the slot decides the outcome, and
                        // later duplicates are ignored.
                        if (item.at(0).equals(slot)) {
                            found = true;
                            junk = JUNK.contains(item.at(3));
                            break;
                        }
                    }
                    // Leave the menu untouched when the selected item is not in the list.
                    if (!found) {
                        return;
                    }
                    // Entries are found by text prefix. The melt entry's text is always normalised
                    // and the entry is shown for junk, but never hidden here; repair is shown
                    // exactly when the item is not junk.
                    for (Component component : menu.getComponents()) {
                        if (component instanceof JMenuItem item) {
                            if (item.getText().startsWith("Melt selected")) {
                                item.setText("Melt selected items into gold bars");
                                if (junk) {
                                    item.setVisible(true);
                                }
                            }
                            if (item.getText().startsWith("Repair at")) {
                                item.setVisible(!junk);
                            }
                        }
                    }
                } catch (ReflectiveOperationException exception) {
                    // Listener methods cannot throw checked exceptions, so a failed field read is
                    // rethrown unchecked.
                    throw new IllegalStateException("Inventory menu refresh failed", exception);
                }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            }

            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });
        Chest208.attach(panel, menu);
    }
}
