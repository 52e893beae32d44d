/*
 * Finds the group-options combo box anywhere in a component tree and extends it with a Shared
 * choice. Each later selection is sent to the server as a chat command. The current group state is
 * read through a private field of the panel. The command goes out through the panel's private
 * sender.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComboBox;

import org.melvazo.net.Wire;

/**
 * Adds the Shared distribution option to the existing group-options combo box.
 */
final class GroupSettings188 {
    /**
     * Recurses depth-first through every nested container, so the box is found however deeply it
     * is placed.
     */
    static void install(Component component, ClientPanel client) {
        if (component instanceof JComboBox<?> box) bind(client, box);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) install(child, client);
        }
    }

    /**
     * Binds only a three-item box that starts with Killer and Leader. A box that already has
     * Shared has four items and is skipped, so a second pass does not add it twice.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void bind(ClientPanel client, JComboBox<?> source) {
        if (source.getItemCount() != 3 ||
            !"Killer".equals(source.getItemAt(0)) ||
            !"Leader".equals(source.getItemAt(1))) return;
        JComboBox<String> box = (JComboBox<String>) source;
        box.addItem("Shared");
        try {
            Field stateField = ClientPanel.class.getDeclaredField("groupState");
            stateField.setAccessible(true);
            Wire.Frame state = (Wire.Frame) stateField.get(client);
            // Field 4 of the group state is the current mode. Preselecting happens before the
            // listener is attached, so it sends nothing.
            if (state != null && state.at(4).equals("Shared")) box.setSelectedItem("Shared");
        } catch (ReflectiveOperationException impossible) {
            throw new IllegalStateException(impossible);
        }
        box.setToolTipText("Shared rotates monster loot between nearby living members. Gold is shared in every mode.");
        box.addActionListener(event -> {
            try {
                Field stateField = ClientPanel.class.getDeclaredField("groupState");
                stateField.setAccessible(true);
                Wire.Frame state = (Wire.Frame) stateField.get(client);
                // Keeps the gate list from field 5 when present. A missing or blank list falls
                // back to all five gates.
                String gates = state == null || state.fields().size() <= 5 ? "" : state.at(5);
                if (gates.isBlank()) gates = "Sun,Moon,Order,Chaos,None";
                Method send = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class);
                send.setAccessible(true);
                send.invoke(client, "SAY", new Object[]{"\\group_options " + box.getSelectedItem() + " " + gates});
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        });
    }
}
