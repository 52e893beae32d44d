/*
 * Loads pet equipment data from server frames and shows it in a dialog, keeping one view per
 * ClientPanel in a weak map. install adds buttons that send the pet_equipment command. receive
 * then collects PET_EQUIPMENT frames into pets and PET_EQUIPMENT_OPTION frames into gear between a
 * BEGIN and an END frame, and END calls show. show rebuilds the dialog body as either the craft
 * list or the main screen. Every equip, unequip or craft request goes through send, whose busy
 * flag blocks further requests until an END or ERROR frame clears it.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.melvazo.net.Wire;

final class PetEquipmentView217 {

    /**
     * One view per client; weak keys let an entry go once its client is unreachable, and closing
     * the dialog removes it explicitly.
     */
    static final Map<ClientPanel, PetEquipmentView217> views = new WeakHashMap<>();

    final ClientPanel client;
    /**
     * Filled only between BEGIN and END frames: pets holds one frame per pet and gear one frame
     * per equipment option.
     */
    final List<Wire.Frame> pets = new ArrayList<>(), gear = new ArrayList<>();
    TitanDialog dialog;
    JPanel body;
    /**
     * loading marks an open BEGIN..END sequence, busy is set by send and cleared by END or ERROR,
     * and craftMode picks which body show builds.
     */
    boolean loading, busy, craftMode;
    /**
     * Button that started the outstanding request; an ERROR frame re-enables it.
     */
    JButton pending;

    PetEquipmentView217(ClientPanel client) { this.client = client; }

    static void install(ClientPanel client) {
        JPanel panel = (JPanel) GroupWindow209.get(client, "familiarControls120");
        JButton open = new JButton("Pet equipment");
        // Clears craft mode only on an existing view; with no view, the one created on BEGIN
        // starts with craftMode false.
        open.addActionListener(event -> { PetEquipmentView217 view = views.get(client); if (view != null) view.craftMode = false; GroupWindow209.send(client, "\\pet_equipment"); });
        JButton craft = new JButton("Craft pet equipment");
        // Creates the view first so craft mode is already set when BEGIN reuses it; both buttons
        // send the same command and only craftMode differs.
        craft.addActionListener(event -> { views.computeIfAbsent(client, PetEquipmentView217::new).craftMode = true; GroupWindow209.send(client, "\\pet_equipment"); });
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(open); buttons.add(craft);
        panel.add(buttons, BorderLayout.CENTER);
    }

    static boolean receive(ClientPanel client, Wire.Frame frame) {
        // Other receivers see every frame first, and a frame any of them consumes stops here.
        if (GiftNotesView217.receive(client, frame)) return true;
        if (CharacterStyle217.receive(client, frame)) return true;
        if (ArtifactTypeView217.receive(client, frame)) return true;
        String op = frame.op();
        PetEquipmentView217 view = views.get(client);
        if (op.equals("ERROR")) {
            // Unblocks send and re-enables the button that made the request, then returns false so
            // the error still reaches other handlers.
            if (view != null) {
                view.busy = false;
                if (view.pending != null) view.pending.setEnabled(true);
            }
            return false;
        }
        if (!op.startsWith("PET_EQUIPMENT")) return false;
        // A new BEGIN starts over: the lists are cleared so frames from an earlier load are never
        // mixed in.
        if (op.equals("PET_EQUIPMENT_BEGIN")) {
            if (view == null) {
                view = new PetEquipmentView217(client);
                views.put(client, view);
            }
            view.pets.clear();
            view.gear.clear();
            view.loading = true;
            return true;
        }
        // Frames outside a BEGIN..END sequence are still reported as handled but are dropped.
        if (view == null || !view.loading) return true;
        switch (op) {
            case "PET_EQUIPMENT" -> view.pets.add(frame);
            case "PET_EQUIPMENT_OPTION" -> view.gear.add(frame);
            // END also clears busy and pending, so a finished load unblocks send before the dialog
            // is rebuilt.
            case "PET_EQUIPMENT_END" -> {
                view.loading = false;
                view.busy = false;
                view.pending = null;
                view.show();
            }
            // Unknown PET_EQUIPMENT ops are swallowed.
            default -> {
            }
        }
        return true;
    }

    void show() {
        // Reuses the dialog while it is displayable; once it is disposed a new one is built, and
        // its listener removes the view from the map so the next load starts with a fresh view.
        if (dialog == null || !dialog.isDisplayable()) {
            dialog = new TitanDialog(SwingUtilities.getWindowAncestor(client), "Pet Equipment");
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent event) { views.remove(client); }
            });
            dialog.setSize(1100, 820);
            dialog.setLocationRelativeTo(client);
        }
        // The body is rebuilt on every show, so it always reflects the latest pets and gear.
        body = craftMode ? legacyCraftContent() : content();
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        // Only the craft list is wrapped in the scroll pane; the main screen is set directly.
        ServiceWindow226.set(dialog, craftMode ? scroll : body);
        dialog.setVisible(true);
        WindowTypography226.apply(dialog);
    }

    String name(String id) {
        // Looks up the display name in gear's field 1 by id; with no match, a blank id gives Empty
        // and any other id is returned unchanged, so an id x not in gear gives x.
        return gear.stream().filter(item -> item.at(0).equals(id)).map(item -> item.at(1)).findFirst().orElse(id.isBlank() ? "Empty" : id);
    }

    void send(JButton source, String operation, String... arguments) {
        // Only one request runs at a time: while busy the call is dropped, and the source button
        // stays disabled until an ERROR re-enables it or a rebuild replaces it.
        if (busy) return;
        busy = true;
        pending = source;
        source.setEnabled(false);
        String command = "\\" + operation;
        // Each argument goes through ClientPanel.quotedArgument and follows the backslash-prefixed
        // operation after a space, so pet_equip with a pet and an item becomes one command with
        // two quoted arguments.
        for (String argument : arguments) command += " " + ClientPanel.quotedArgument(argument);
        GroupWindow209.send(client, command);
    }

    void icon(JButton button, Wire.Frame item) {
        // Frames with five or fewer fields carry no art name, so the button gets no icon.
        if (item.fields().size() <= 5) return;
        button.setIcon(new Artwork226((ClassicSkin) ProClient176.field(client, "skin"), item.at(5), 48));
    }

    static JTextArea text(String value) {
        // Read-only, word-wrapped, transparent text styled like a label; the 70 pixel maximum
        // height caps it inside box layouts.
        JTextArea text = new JTextArea(value, 3, 36);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font"));
        text.setForeground(UIManager.getColor("Label.foreground"));
        text.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        return text;
    }

    JPanel legacyCraftContent() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        panel.add(text("Showing your summoned familiar only. One collar and one accessory per familiar. Change equipment outside combat. Injured pets recover HP outside combat; energy and feeding still apply."));
        if (pets.isEmpty()) panel.add(text("Summon a familiar to view its equipment. Equipment on your other familiars is preserved."));
        for (Wire.Frame pet : pets) {
            JPanel section = new JPanel(new GridLayout(0, 1, 4, 4));
            section.setBorder(BorderFactory.createTitledBorder(pet.at(0)));
            // Field 1 is current HP and field 2 maximum HP, both parsed as integers; the maximum
            // is at least 1, so a max HP of 0 still gives the range 0 to 1.
            JProgressBar bar = new JProgressBar(0, Math.max(1, Integer.parseInt(pet.at(2))));
            bar.setValue(Integer.parseInt(pet.at(1)));
            bar.setStringPainted(true);
            bar.setString("HP " + pet.at(1) + " / " + pet.at(2));
            section.add(bar);
            for (int slot = 3; slot <= 4; slot++) {
                String kind = slot == 3 ? "collar" : "accessory";
                section.add(text((slot == 3 ? "Collar: " : "Accessory: ") + name(pet.at(slot))));
                // A remove button appears only for a filled slot.
                if (!pet.at(slot).isBlank()) {
                    JButton remove = new JButton("Remove " + kind);
                    remove.addActionListener(event -> send(remove, "pet_unequip", pet.at(0), kind));
                    section.add(remove);
                }
            }
            // Equip buttons list every owned item whatever its slot kind, each sent with the pet
            // identifier and the item's field 0.
            for (Wire.Frame item : gear) if (Integer.parseInt(item.at(4)) > 0) {
                JButton equip = new JButton("Equip " + item.at(1));
                equip.setToolTipText(item.at(3));
                icon(equip, item);
                equip.addActionListener(event -> send(equip, "pet_equip", pet.at(0), item.at(0)));
                section.add(equip);
            }
            panel.add(section);
        }
        JPanel craft = new JPanel(new GridLayout(0, 1, 4, 4));
        craft.setBorder(BorderFactory.createTitledBorder("Craft pet equipment"));
        craft.add(text("Each item costs 500,000 gold, 20 Ginseng and 20 Garlic."));
        // Craft buttons cover every gear option, owned or not.
        for (Wire.Frame item : gear) {
            JButton button = new JButton(item.at(1));
            button.setToolTipText(item.at(3));
            icon(button, item);
            // Swaps the dialog content for a confirmation panel; Craft one item sends pet_craft
            // with the item id, and Back calls show to rebuild the body for the current craftMode.
            button.addActionListener(event -> {
                JPanel confirm = new JPanel(new GridLayout(0, 1, 8, 8));
                confirm.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
                confirm.add(text(item.at(1) + "\n" + item.at(3) + "\nSpend 500,000 gold, 20 Ginseng and 20 Garlic for one item?"));
                JButton craftOne = new JButton("Craft one item");
                craftOne.addActionListener(submit -> send(craftOne, "pet_craft", item.at(0)));
                JButton back = new JButton("Back");
                back.addActionListener(cancel -> show());
                confirm.add(craftOne);
                confirm.add(back);
                ServiceWindow226.set(dialog, confirm);
                dialog.revalidate();
                dialog.repaint();
            });
            craft.add(button);
        }
        panel.add(craft);
        return panel;
    }

    JPanel content() {
        // The canvas needs at least one pet because it reads pets.get(0).
        if (!pets.isEmpty()) return new PetEquipmentCanvas226(this);
        return emptyContent();
    }

    JPanel emptyContent() {
        JPanel root = new JPanel(new BorderLayout(14, 12));
        root.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        root.add(text("Only your summoned pet is shown. Equip or remove items outside combat."), BorderLayout.NORTH);
        // With no pet, only the two notices are returned.
        if (pets.isEmpty()) {
            root.add(text("Summon a familiar to view its equipment. Stored pet equipment is preserved."), BorderLayout.CENTER);
            return root;
        }
        Wire.Frame pet = pets.get(0);
        ClassicSkin skin = (ClassicSkin) ProClient176.field(client, "skin");
        JPanel left = new SeasonPanel226(new BorderLayout(10, 10));
        left.setPreferredSize(new Dimension(340, 480));
        JPanel slots = new JPanel(new GridLayout(1, 2, 10, 10));
        for (int slot = 3; slot <= 4; slot++) {
            String kind = slot == 3 ? "collar" : "accessory";
            String id = pet.at(slot);
            JButton remove = new JButton("<html><center>" + (slot == 3 ? "Collar" : "Accessory") + "<br>" + name(id) + "</center></html>");
            gear.stream().filter(item -> item.at(0).equals(id)).findFirst().ifPresent(item -> icon(remove, item));
            remove.setEnabled(!id.isBlank());
            remove.setToolTipText(id.isBlank() ? "Empty slot" : "Click to unequip and return this item to your bag");
            remove.addActionListener(event -> send(remove, "pet_unequip", pet.at(0), kind));
            slots.add(remove);
        }
        left.add(slots, BorderLayout.NORTH);
        String art = pet.fields().size() > 5 ? pet.at(5) : "";
        if (!art.isBlank()) left.add(MountView99.picture(skin, art, 260, 340), BorderLayout.CENTER);
        else left.add(new JLabel(pet.at(0), SwingConstants.CENTER), BorderLayout.CENTER);
        JProgressBar health = new JProgressBar(0, Math.max(1, Integer.parseInt(pet.at(2))));
        health.setValue(Integer.parseInt(pet.at(1)));
        health.setStringPainted(true);
        health.setString("Pet HP: " + pet.at(1) + " / " + pet.at(2));
        left.add(health, BorderLayout.SOUTH);
        root.add(left, BorderLayout.WEST);
        JPanel stock = new SeasonPanel226(new BorderLayout(8, 8));
        JPanel grid = new JPanel(new GridLayout(3, 3, 8, 8));
        JTextArea detail = text("Select an item to see its effect. Click Equip selected to equip it to " + pet.at(0) + ".");
        JButton equip = new JButton("Equip selected");
        equip.setEnabled(false);
        // A one-element array lets the lambdas below update the selection held in a local.
        Wire.Frame[] selected = new Wire.Frame[1];
        for (Wire.Frame item : gear) if (Integer.parseInt(item.at(4)) > 0) {
            JButton button = new JButton("<html><center>" + item.at(1) + "<br>Owned: " + item.at(4) + "</center></html>");
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            icon(button, item);
            button.setToolTipText(item.at(3));
            button.addActionListener(event -> {
                selected[0] = item;
                detail.setText(item.at(1) + "\n" + item.at(3) + "\nSlot: " + item.at(2));
                // Equip is enabled only while no request is outstanding.
                equip.setEnabled(!busy);
            });
            grid.add(button);
        }
        // An empty stock shows one notice, then bordered panels pad the 3 by 3 grid to nine cells.
        if (grid.getComponentCount() == 0) grid.add(new JLabel("No unequipped pet items."));
        while (grid.getComponentCount() < 9) {
            JPanel empty = new JPanel();
            empty.setBorder(BorderFactory.createLineBorder(new Color(78, 60, 98)));
            grid.add(empty);
        }
        stock.add(grid, BorderLayout.CENTER);
        JPanel foot = new JPanel(new BorderLayout());
        foot.add(detail, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        equip.addActionListener(event -> {
            if (selected[0] != null) send(equip, "pet_equip", pet.at(0), selected[0].at(0));
        });
        buttons.add(equip);
        JButton craft = new JButton("Craft equipment");
        // Replaces the dialog content with the scrollable craft list without changing craftMode,
        // so Back from a confirmation goes through show to content.
        craft.addActionListener(event -> {
            JScrollPane scroll = new JScrollPane(legacyCraftContent());
            ServiceWindow226.set(dialog, scroll);
        });
        buttons.add(craft);
        foot.add(buttons, BorderLayout.SOUTH);
        stock.add(foot, BorderLayout.SOUTH);
        root.add(stock, BorderLayout.CENTER);
        TitanTheme.apply(root);
        return root;
    }
}
