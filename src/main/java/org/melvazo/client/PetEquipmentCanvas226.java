/*
 * Builds the main equipment screen for the first summoned pet held by a PetEquipmentView217. The
 * left area shows the pet's portrait with its collar and accessory slots, and the right area holds
 * a filterable inventory grid above a detail pane for the chosen item. Slot buttons pick which
 * slot Unequip targets and grid buttons pick which item Equip sends. Both requests go through the
 * view's send method, with the pet's field 0 as its identifier. fill rebuilds the grid whenever
 * the filter changes, and doLayout places the left area's children by hand because that panel has
 * no layout manager.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

final class PetEquipmentCanvas226 extends JPanel {
    /**
     * Source of the pets and gear frames, the busy flag and the send method; the canvas reads its
     * lists and never changes them.
     */
    final PetEquipmentView217 view;
    final ClassicSkin skin;
    /**
     * First pet frame: field 0 goes out as the pet identifier, fields 3 and 4 hold the worn collar
     * and accessory ids, and field 5, when present, names its art.
     */
    final Wire.Frame pet;
    /**
     * equipped has no layout manager, so doLayout below sets every child's bounds; the other
     * panels lay themselves out.
     */
    final JPanel equipped = new SeasonPanel226(null),
            inventory = new SeasonPanel226(new BorderLayout(8, 8)),
            selection = new SeasonPanel226(new BorderLayout(12, 8)), right = new JPanel(new BorderLayout(8, 8)),
            grid = new JPanel(new GridLayout(3, 4, 7, 7));
    final JLabel petTitle = new JLabel("", SwingConstants.CENTER), portrait;
    final JLabel collarLabel = new JLabel("Collar", SwingConstants.CENTER), accessoryLabel =
            new JLabel("Accessory", SwingConstants.CENTER);
    final JLabel wornCollar = new JLabel("", SwingConstants.CENTER), wornAccessory =
            new JLabel("", SwingConstants.CENTER);
    final JLabel selectedIcon = new JLabel(),
            selectedName = new JLabel("Select an item");
    final JButton collar = PremiumControls226.slotButton(), accessory = PremiumControls226.slotButton(),
            equip = PremiumControls226.button("Equip selected"), unequip = PremiumControls226.button("Unequip");
    final JTextArea description = PetEquipmentView217.text("Select an item to view its effects.");
    /**
     * filter is all, collar or accessory and is compared with an item's field 2; an empty
     * selectedSlot means no slot button was clicked, so Unequip sends nothing.
     */
    String filter = "all", selectedSlot = "";
    /**
     * Item chosen in the grid; it stays set across filter changes even when the new filter hides
     * it.
     */
    Wire.Frame selected;

    PetEquipmentCanvas226(PetEquipmentView217 view) {
        super(new BorderLayout(10, 10));
        this.view = view;
        skin = (ClassicSkin) ProClient176.field(view.client, "skin");
        // content builds this canvas only when pets is non-empty, so get(0) has an element.
        pet = view.pets.get(0);
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        petTitle.setText("<html><center>Summoned pet<br><span style='font-size:24px'>"
                + ClassicCharacterProfile.html(pet.at(0)) + "</span></center></html>");
        petTitle.setFont(new Font("Georgia", Font.PLAIN, 18));
        // Field 5 is optional; with five or fewer fields the picture gets an empty name.
        portrait = MountView99.picture(skin, pet.fields().size() > 5 ? pet.at(5) : "", 400, 500);
        equipped.add(petTitle);
        equipped.add(collarLabel);
        equipped.add(accessoryLabel);
        equipped.add(collar);
        equipped.add(accessory);
        equipped.add(wornCollar);
        equipped.add(wornAccessory);
        equipped.add(portrait);
        // Slot 3 is the collar and slot 4 the accessory, matching the pet frame's field indexes.
        for (int slot = 3; slot <= 4; slot++) {
            final JButton button = slot == 3 ? collar : accessory;
            final String id = pet.at(slot), name = slot == 3 ? "collar" : "accessory";
            // The icon comes from the gear entry whose id matches the worn id; an empty slot or an
            // id not found in gear leaves the button without an icon.
            view.gear.stream().filter(candidate -> candidate.at(0).equals(id)).findFirst()
                    .ifPresent(item -> button.setIcon(new Artwork226(skin, item.at(5), 80)));
            button.setToolTipText(view.name(id));
            // Clicking a slot only records which slot Unequip targets; Unequip stays disabled for
            // an empty slot because its id is blank.
            button.addActionListener(event -> {
                selectedSlot = name;
                unequip.setEnabled(!id.isBlank());
            });
        }
        wornCollar.setText("Collar: " + view.name(pet.at(3)));
        wornAccessory.setText("Accessory: " + view.name(pet.at(4)));
        JPanel inventoryHeader = new JPanel(new BorderLayout());
        JLabel title = new JLabel("Pet items in your inventory", SwingConstants.CENTER);
        title.setFont(new Font("Georgia", Font.PLAIN, 25));
        inventoryHeader.add(title, BorderLayout.NORTH);
        JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (String label : List.of("All", "Collars", "Accessories")) {
            JButton button = PremiumControls226.button(label);
            button.addActionListener(event -> {
                // Maps the button label to the value tested against an item's field 2, then
                // rebuilds the grid.
                filter = label.equals("All") ? "all" : label.equals("Collars") ? "collar" : "accessory";
                fill();
            });
            PremiumControls226.style(button);
            filters.add(button);
        }
        inventoryHeader.add(filters);
        inventory.add(inventoryHeader, BorderLayout.NORTH);
        inventory.add(grid);
        JPanel detail = new JPanel(new BorderLayout(4, 8));
        selectedName.setFont(new Font("Georgia", Font.PLAIN, 19));
        detail.add(selectedName, BorderLayout.NORTH);
        detail.add(description);
        selection.add(new JLabel("Selected item", SwingConstants.CENTER), BorderLayout.NORTH);
        selection.add(selectedIcon, BorderLayout.WEST);
        selection.add(detail);
        selection.setPreferredSize(new Dimension(400, 185));
        right.add(inventory);
        right.add(selection, BorderLayout.SOUTH);
        // Splits the width between the pet area and the right column: for a width of 1000 the pet
        // area spans 0 to 535 and the right column starts at 545 with width 455, leaving a 10
        // pixel gap.
        JPanel split = new JPanel(null) {
            @Override
            public void doLayout() {
                int pet = Math.round(getWidth() * .54f);
                equipped.setBounds(0, 0, pet - 5, getHeight());
                right.setBounds(pet + 5, 0, getWidth() - pet - 5, getHeight());
            }
        };
        split.add(equipped);
        split.add(right);
        add(split);
        JLabel subtitle = new JLabel("Manage equipment for your summoned pet");
        PremiumControls226.text(subtitle, 23);
        subtitle.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 0));
        add(subtitle, BorderLayout.NORTH);
        JPanel footer = new JPanel();
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
        footer.setBorder(BorderFactory.createEmptyBorder(10, 12, 0, 12));
        footer.add(equip);
        footer.add(Box.createHorizontalStrut(15));
        footer.add(unequip);
        footer.add(Box.createHorizontalStrut(15));
        final JButton craft = new JButton("Craft equipment");
        craft.addActionListener(event -> ServiceWindow226.set(view.dialog, new JScrollPane(view.legacyCraftContent())));
        footer.add(craft);
        add(footer, BorderLayout.SOUTH);
        // Keeps the footer reachable through the panel's client property footer226.
        putClientProperty("footer226", footer);
        // Both buttons start disabled; this must come before fill, whose auto-selection of the
        // first item re-enables Equip when the view is not busy.
        equip.setEnabled(false);
        unequip.setEnabled(false);
        equip.addActionListener(event -> {
            // Sends the pet identifier and the selected item's field 0; send itself drops the
            // click while a request is outstanding.
            if (selected != null) view.send(equip, "pet_equip", pet.at(0), selected.at(0));
        });
        unequip.addActionListener(event -> {
            if (!selectedSlot.isEmpty()) view.send(unequip, "pet_unequip", pet.at(0), selectedSlot);
        });
        fill();
        TitanTheme.apply(this);
        // Runs after fill so the grid is included, clearing opacity so the painted background
        // shows through.
        transparent(this);
        // Styling of individual controls runs after the theme pass so it is applied last.
        PremiumControls226.slot(collar);
        PremiumControls226.slot(accessory);
        for (JLabel label : List.of(
                collarLabel,
                accessoryLabel,
                wornCollar,
                wornAccessory)) PremiumControls226.text(label, 23);
        PremiumControls226.text(description, 19);
        PremiumControls226.text(selectedName, 24);
        PremiumControls226.style(equip);
        PremiumControls226.style(unequip);
        equip.setPreferredSize(new Dimension(230, 48));
        equip.setMaximumSize(new Dimension(230, 48));
        unequip.setPreferredSize(new Dimension(170, 48));
        unequip.setMaximumSize(new Dimension(170, 48));
    }

    /**
     * Rebuilds the grid from view.gear, keeping items whose owned count in field 4 is positive and
     * whose slot matches the filter; a non-numeric count makes parseInt throw.
     */
    void fill() {
        grid.removeAll();
        for (Wire.Frame item : view.gear) if (Integer.parseInt(item.at(4)) > 0
                && (filter.equals("all") || filter.equals(item.at(2)))) {
            JButton button = PremiumControls226.slotButton();
            button.setIcon(new Artwork226(skin, item.at(5), 100));
            button.setToolTipText(item.at(1) + " · Owned: " + item.at(4));
            button.addActionListener(event -> {
                selected = item;
                selectedName.setText(item.at(1));
                selectedIcon.setIcon(new Artwork226(skin, item.at(5), 95));
                description.setText("Fits: " + item.at(2) + " slot\n\n" + item.at(3));
                equip.setEnabled(!view.busy);
            });
            PremiumControls226.slot(button);
            grid.add(button);
            // Auto-selects the first item shown only while nothing is selected; that click sets
            // selected, so later buttons skip this.
            if (selected == null) button.doClick();
        }
        // Pads with disabled slots up to twelve so the 3 by 4 grid looks full; with more items
        // GridLayout keeps three rows and adds columns, so fourteen items give five columns.
        while (grid.getComponentCount() < 12) {
            JButton empty = PremiumControls226.slotButton();
            empty.setEnabled(false);
            grid.add(empty);
        }
        grid.revalidate();
        grid.repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Draws the extra background only when HolidaySkins206.current() returns 1.
        if (HolidaySkins206.current() == 1) ReferenceChrome226.background(graphics, getWidth(), getHeight());
    }

    @Override
    public void doLayout() {
        super.doLayout();
        // super.doLayout sizes the split panel, then layoutChildren runs each descendant's
        // doLayout, parents first, so the split has set equipped's bounds before its width and
        // height are read below.
        layoutChildren(this);
        // Slot size is 19 percent of the pet area's width but at least 56: a width of 535 gives
        // 101, a width of 200 gives 56.
        int width = equipped.getWidth(), height = equipped.getHeight(), size = Math.max(56, (int) (width * 0.19));
        petTitle.setBounds(12, 20, width - 24, 75);
        // The portrait fills the space between the title and the bottom captions, never shorter
        // than 40; a height of 700 gives 495.
        portrait.setBounds(30, 95, width - 60, Math.max(40, height - 205));
        // Collar sits at the left edge and accessory at the right, each with its caption just
        // above the vertical middle.
        collarLabel.setBounds(20, height / 2 - 20, size, 26);
        collar.setBounds(20, height / 2 + 9, size, size);
        accessoryLabel.setBounds(width - size - 20, height / 2 - 20, size, 26);
        accessory.setBounds(width - size - 20, height / 2 + 9, size, size);
        wornCollar.setBounds(10, height - 86, width - 20, 30);
        wornAccessory.setBounds(10, height - 48, width - 20, 30);
    }

    /**
     * Recurses only into JPanel children; other containers keep their opacity, while text areas
     * directly under a panel are also made transparent.
     */
    static void transparent(Container container) {
        for (Component child : container.getComponents()) if (child instanceof JPanel panel) {
            panel.setOpaque(false);
            transparent(panel);
        } else if (child instanceof JTextArea area) area.setOpaque(false);
    }

    /**
     * Calls doLayout on every nested container, parent before children, so bounds set by a parent
     * are in place when a child lays itself out.
     */
    static void layoutChildren(Container container) {
        for (Component child : container.getComponents()) if (child instanceof Container nested) {
            nested.doLayout();
            layoutChildren(nested);
        }
    }
}
