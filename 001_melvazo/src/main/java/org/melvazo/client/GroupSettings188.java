/*
 * Finds group-mode combo boxes in a component tree and makes every selection send a
 * "\group_options" command through the panel's declared send method. The rest of the command is
 * read from the panel's groupState field by reflection.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComboBox;

import org.melvazo.net.Wire;

final class GroupSettings188 {
    static void install(Component component, ClientPanel panel) {
        if (component instanceof JComboBox<?> combo) bind(panel, combo);
        if (component instanceof Container container) for (Component child : container.getComponents())
            install(child, panel);
    }

    /**
     * Only a three-item combo whose first items are "Killer" and "Leader" is bound.
     */
    static void bind(ClientPanel panel, JComboBox<?> combo) {
        if (combo.getItemCount() != 3 || !"Killer".equals(combo.getItemAt(0))
                || !"Leader".equals(combo.getItemAt(1))) return;
        combo.addActionListener(event -> {
            try {
                Field field = ClientPanel.class.getDeclaredField("groupState");
                field.setAccessible(true);
                Wire.Frame state = (Wire.Frame) field.get(panel);
                // Field 5 of the group state carries the mix; if it is missing or blank, the
                // default is used. Choosing "Leader" with no state therefore sends "\group_options
                // Leader Sun,Moon,Order,Chaos,None".
                String mix = state != null && state.fields().size() > 5 ? state.at(5) : "";
                if (mix.isBlank()) mix = "Sun,Moon,Order,Chaos,None";
                Method send = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class);
                send.setAccessible(true);
                send.invoke(panel, "SAY", new Object[] {"\\group_options "+
                        combo.getSelectedItem()+" "+mix});
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
    }
}
