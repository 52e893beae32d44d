/*
 * Builds the emporium's Artifacts page in one of three modes, using an ArtifactShop for the type,
 * level, grade and stat controls and for the currently selected specification. Create mode lays
 * out the editor and a price panel. Its Add to order button fills the orders and orderFields
 * lists, which Pending orders mode shows, edits and submits. Each mode button calls show again and
 * mounts a freshly built page, while the order state and the input fields live on this object and
 * survive those rebuilds. My artifacts mode reuses the owner's fourth service page and sends a
 * server command.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

final class EmporiumArtifacts178 {
    final Emporium178 owner;
    final ArtifactShop shop;
    final JTextField name = new JTextField();
    final JTextField artwork = new JTextField();
    final DefaultListModel<String> orders = new DefaultListModel<>();
    /**
     * Flat and parallel to orders, with three entries per piece: id, name and artwork. Row i of
     * orders therefore owns entries 3i to 3i+2, and both lists must change together.
     */
    final List<String> orderFields = new ArrayList<>();
    final JLabel quote = new JLabel();
    /**
     * Taken from owner.servicePages[3] once, at construction.
     */
    final Component legacy;
    JPanel root;

    EmporiumArtifacts178(Emporium178 owner){
        this.owner = owner;
        this.legacy = owner.servicePages[3];
        shop = new ArtifactShop(EmporiumArt178.SKIN,25,value -> { });
        shop.type.setModel(new DefaultComboBoxModel<>(ArtifactFormula.TYPES));
        shop.type.setSelectedItem("Sword");
        shop.defaults();
    }

    JPanel show(String mode){
        // Every call builds a new root and adds the same long-lived fields to it. Text typed into
        // name or artwork therefore carries across mode switches.
        root = EmporiumExact178.page("Artifacts","Configure a personal artifact using the existing game formula and approved artwork.",980);
        var modes = EmporiumArt178.panel(new FlowLayout(FlowLayout.LEFT,10,0));
        // Each mode button rebuilds the page for its own mode and hands it to the owner wrapped in
        // the shared scroll pane.
        for(String entry : List.of("Create an artifact","My artifacts","Pending orders")) modes.add(EmporiumExact178.action(entry,() -> owner.mount(EmporiumArt178.scroll(show(entry)))));
        EmporiumExact178.add(root,modes,0,99,1108,58);

        if(mode.equals("Create an artifact")) {
        var archives=EmporiumExact178.box(root,0,158,545,566);
        var priceFrame=EmporiumExact178.box(root,563,158,545,566);

        EmporiumExact178.label(archives,"Item type",33,33,479,30,18,EmporiumArt178.TEXT,false);
        EmporiumExact178.add(archives,shop.type,33,74,479,50);
        EmporiumExact178.label(archives,"Item level",33,124,150,30,18,EmporiumArt178.TEXT,false); EmporiumExact178.label(archives,"Modifier",200,124,150,30,18,EmporiumArt178.TEXT,false);
        EmporiumExact178.add(archives,shop.level,33,165,130,50); EmporiumExact178.add(archives,shop.grade,200,165,140,50);
        EmporiumExact178.label(archives,"Personal item name",33,215,479,30,18,EmporiumArt178.TEXT,false); EmporiumExact178.add(archives,name,33,256,479,48);
        EmporiumExact178.label(archives,"Approved artwork",33,304,479,30,18,EmporiumArt178.TEXT,false);
        // Does nothing unless owner.personal has a transfer field holding an ArtworkTransfer; the
        // chosen reference is written into the artwork field.
        EmporiumExact178.add(archives,EmporiumExact178.action("Choose artwork",() -> { if(Emporium178.field178(owner.personal,"transfer") instanceof ArtworkTransfer transfer) transfer.choose(owner.personal,"art",artwork::setText); }),33,345,217,47);
        EmporiumExact178.add(archives,artwork,33,407,479,48);
        EmporiumExact178.label(archives,"<html>Artwork approval and eligibility rules still apply.<br>Each piece is reviewed before delivery.</html>",33,470,479,60,16,EmporiumArt178.TEXT,false);

        EmporiumExact178.label(priceFrame,"Artifact preview",33,33,479,30,25,EmporiumArt178.GOLD,false); EmporiumExact178.add(priceFrame,shop.artwork,33,76,479,150);
        EmporiumExact178.add(priceFrame,new JScrollPane(shop.preview),33,237,479,136);
        quote.setFont(EmporiumArt178.FONT.deriveFont(18f)); quote.setForeground(EmporiumArt178.GOLD); EmporiumExact178.add(priceFrame,quote,33,381,479,40);
        EmporiumExact178.add(priceFrame,EmporiumExact178.action("Calculate price",this::price),33,439,209,47);
        EmporiumExact178.add(priceFrame,EmporiumExact178.action("Add to order",() -> {
            // price() refreshes the selection first; an invalid configuration aborts silently, and
            // the quote label shows the reason.
            price(); if(shop.selected==null) return;
            String finalName=name.getText().strip(); if(finalName.isEmpty()){JOptionPane.showMessageDialog(owner,"Enter a personal item name.");return;}
            // At most 12 pieces are allowed, which is 36 entries in orderFields.
            if(orders.size()>=12){JOptionPane.showMessageDialog(owner,"An order may contain up to 12 pieces.");return;}
            // A blank artwork field falls back to the default image that ArtifactArtwork gives for
            // the selected specification.
            String imageReference=artwork.getText().strip(); if(imageReference.isEmpty()) imageReference=ArtifactArtwork.image(shop.selected);
            orderFields.add(shop.selected.id()); orderFields.add(finalName); orderFields.add(imageReference);
            orders.addElement(finalName+" · "+ArtifactFormula.TYPES[shop.selected.type()]);
            JOptionPane.showMessageDialog(owner,"Added to order. Review and submit from Pending orders.");
        }),257,439,222,47);

        var allocation=EmporiumExact178.box(root,0,746,1108,190);
        EmporiumExact178.label(allocation,"Stat allocation",33,20,1042,30,25,EmporiumArt178.GOLD,false);
        String[] labels={"Primary","Secondary","Armor bonus","Absorption bonus"};
        for(int i=0;i<4;i++){ EmporiumExact178.label(allocation,labels[i],33+i*260,58,245,28,17,EmporiumArt178.TEXT,false); EmporiumExact178.add(allocation,shop.stat[i],33+i*260,94,245,48); }

        // Styling is applied after the controls are added, and price() runs last so the quote is
        // current when the page opens.
        EmporiumArt178.style(shop.type); EmporiumArt178.style(shop.level); EmporiumArt178.style(shop.grade); EmporiumArt178.style(name); EmporiumArt178.style(artwork); shop.preview.setFont(EmporiumArt178.FONT.deriveFont(16f)); shop.preview.setBackground(EmporiumArt178.BG); shop.preview.setForeground(EmporiumArt178.TEXT); price();
        } else if(mode.equals("My artifacts")) {
            // The legacy page is moved into this root and made visible, and personal_list is sent
            // to ask for the player's items.
            legacy.setVisible(true); EmporiumArt178.style(legacy); EmporiumExact178.add(root,legacy,0,158,1108,650); command("personal_list");
        } else {
            var panel=EmporiumExact178.box(root,0,158,1108,520); var list=new JList<>(orders); EmporiumArt178.style(list); EmporiumExact178.add(panel,new JScrollPane(list),33,33,1042,280);
            // Sends an immutable copy of the list. The local order is not cleared after
            // submitting, so it can be submitted again.
            EmporiumExact178.add(panel,EmporiumExact178.action("Submit complete order",() -> { if(orderFields.isEmpty()){JOptionPane.showMessageDialog(owner,"Add an artifact to your order first.");return;} owner.personal.submitSet.accept(List.copyOf(orderFields)); }),33,335,320,47);
            // each piece occupies three entries in orderFields: id, name and artwork
            EmporiumExact178.add(panel,EmporiumExact178.action("Remove selected piece",() -> { int selected=list.getSelectedIndex(); if(selected>=0){orders.remove(selected);for(int i=0;i<3;i++) orderFields.remove(selected*3);} }),370,335,320,47);
            // Sends personal_cancel only; the local orders and orderFields are left unchanged.
            EmporiumExact178.add(panel,EmporiumExact178.action("Cancel pending order",() -> command("personal_cancel")),707,335,320,47);
        }
        return root;
    }

    /**
     * Reads the send field of owner.personal and, if it is a Consumer, passes the command with a
     * backslash prefix, so personal_list goes out as \personal_list. If the field is not a
     * Consumer, nothing is sent.
     */
    void command(String value){if(Emporium178.field178(owner.personal,"send") instanceof Consumer<?> send)((Consumer<String>) send).accept("\\"+value);}
    /**
     * The per-piece surcharge is 200 for types 10 and above, 100 for types 1 and 9, and 150
     * otherwise. For example, type 9 with a formula price of 400 shows "Total: 500 Titanium per
     * piece".
     */
    void price(){ shop.refresh(); if(shop.selected==null) quote.setText("Choose a valid configuration."); else { var spec=shop.selected; int upgrade=spec.type()>=10?200:spec.type()!=1&&spec.type()!=9?150:100; quote.setText("Total: "+(ArtifactFormula.calculate(spec).price()+upgrade)+" Titanium per piece"); } }
}
