/*
 * Builds the emporium Artifacts page with three tabs: a creation form wrapping an ArtifactShop's
 * controls, the existing artifacts component taken from the owner's fourth service page, and a
 * pending order list. Each tab button rebuilds the page through show and mounts it on the owner.
 * Because the widgets and the order are fields, they survive tab switches. Each piece is kept
 * twice: orders holds its display line and orderFields holds its id, name and art, and the pending
 * tab submits those fields together.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

final class EmporiumArtifacts178{
    final Emporium178 owner;
    final ArtifactShop shop;
    final JTextField name=new JTextField(),artwork=new JTextField();
    final DefaultListModel<String>orders=new DefaultListModel<>();
    /**
     * Always holds three entries per piece, in the same order as orders, so piece i occupies
     * indices 3i to 3i+2. Removing the second piece removes index 3 three times.
     */
    final java.util.List<String>orderFields=new ArrayList<>();
    final JLabel quote=new JLabel();
    final Component legacy;JPanel root;
    /**
     * The shop gets a callback that drops messages, and its type list is replaced with the shared
     * formula types and preset to Sword before defaults run. ArtifactQuote209 is attached last, so
     * it sees the configured shop.
     */
    EmporiumArtifacts178(Emporium178 owner){this.owner=owner;legacy=owner.servicePages[3];shop=new ArtifactShop(EmporiumArt178.SKIN,25,message->{});shop.type.setModel(new DefaultComboBoxModel<>(org.melvazo.shared.ArtifactFormula.TYPES));shop.type.setSelectedItem("Sword");shop.defaults();ArtifactQuote209.attach(this);}
    JPanel show(String tab){
        // root is replaced on every call, so it always refers to the page built most recently.
        root=EmporiumExact178.page("Artifacts","Configure a personal artifact using the existing game formula and approved artwork.",980);
        JPanel tabbar=EmporiumArt178.panel(new FlowLayout(FlowLayout.LEFT,10,0));
        // Each tab action calls show when clicked rather than now, so the whole page is rebuilt
        // for the clicked tab.
        for(String item:java.util.List.of("Create an artifact","My artifacts","Pending orders"))tabbar.add(EmporiumExact178.action(item,()->owner.mount(EmporiumArt178.scroll(show(item)))));
        EmporiumExact178.add(root,tabbar,0,99,1108,58);
        // Only this tab builds the form. My artifacts reuses the legacy component, and any other
        // tab name shows the pending list, where submit sends an immutable copy of orderFields and
        // remove takes the display line plus its three fields to keep both lists aligned.
        if(tab.equals("Create an artifact")){
            JPanel left=EmporiumExact178.box(root,0,158,545,566),right=EmporiumExact178.box(root,563,158,545,566);
            EmporiumExact178.label(left,"Item type",33,33,479,30,18,EmporiumArt178.TEXT,false);EmporiumExact178.add(left,shop.type,33,74,479,50);
            EmporiumExact178.label(left,"Item level",33,124,150,30,18,EmporiumArt178.TEXT,false);EmporiumExact178.label(left,"Modifier",200,124,150,30,18,EmporiumArt178.TEXT,false);
            EmporiumExact178.add(left,shop.level,33,165,130,50);EmporiumExact178.add(left,shop.grade,200,165,140,50);
            EmporiumExact178.label(left,"Personal item name",33,215,479,30,18,EmporiumArt178.TEXT,false);EmporiumExact178.add(left,name,33,256,479,48);
            // Choosing artwork works only if the owner's personal page has a transfer field
            // holding an ArtworkTransfer. The chosen value is written into the artwork text field.
            EmporiumExact178.label(left,"Approved artwork",33,304,479,30,18,EmporiumArt178.TEXT,false);EmporiumExact178.add(left,EmporiumExact178.action("Choose artwork",()->{if(Emporium178.field178(owner.personal,"transfer")instanceof ArtworkTransfer transfer)transfer.choose(owner.personal,"art",artwork::setText);}),33,345,217,47);EmporiumExact178.add(left,artwork,33,407,479,48);
            EmporiumExact178.label(left,"<html>Artwork approval and eligibility rules still apply.<br>Each piece is reviewed before delivery.</html>",33,470,479,60,16,EmporiumArt178.TEXT,false);
            EmporiumExact178.label(right,"Artifact preview",33,33,479,30,25,EmporiumArt178.GOLD,false);EmporiumExact178.add(right,shop.artwork,33,76,479,150);EmporiumExact178.add(right,new JScrollPane(shop.preview),33,237,479,136);quote.setFont(EmporiumArt178.FONT.deriveFont(18f));quote.setForeground(EmporiumArt178.GOLD);EmporiumExact178.add(right,quote,33,381,479,40);EmporiumExact178.add(right,EmporiumExact178.action("Calculate price",this::price),33,439,209,47);
            // Prices first so that shop.selected matches the form. Nothing is added if no artifact
            // is selected, the name is blank, or 12 pieces are already queued. A blank artwork
            // field falls back to the default image of the selected artifact.
            EmporiumExact178.add(right,EmporiumExact178.action("Add to order",()->{price();if(shop.selected==null)return;String finished=name.getText().strip();if(finished.isEmpty()){JOptionPane.showMessageDialog(owner,"Enter a personal item name.");return;}if(orders.size()>=12){JOptionPane.showMessageDialog(owner,"An order may contain up to 12 pieces.");return;}String art=artwork.getText().strip();if(art.isEmpty())art=org.melvazo.shared.ArtifactArtwork.image(shop.selected);orderFields.add(shop.selected.id());orderFields.add(finished);orderFields.add(art);orders.addElement(finished+" · "+org.melvazo.shared.ArtifactFormula.TYPES[shop.selected.type()]);JOptionPane.showMessageDialog(owner,"Added to order. Review and submit from Pending orders.");}),257,439,222,47);
            JPanel stats=EmporiumExact178.box(root,0,746,1108,190);EmporiumExact178.label(stats,"Stat allocation",33,20,1042,30,25,EmporiumArt178.GOLD,false);
            // The four stat fields sit side by side in 260-pixel steps, each 245 pixels wide,
            // leaving 15-pixel gaps.
            for(int index=0;index<4;index++){EmporiumExact178.label(stats,new String[]{"Primary","Secondary","Armor bonus","Absorption bonus"}[index],33+index*260,58,245,28,17,EmporiumArt178.TEXT,false);EmporiumExact178.add(stats,shop.stat[index],33+index*260,94,245,48);}
            // Styling is reapplied on every build, and price runs last so the quote matches the
            // form when the tab opens.
            EmporiumArt178.style(shop.type);EmporiumArt178.style(shop.level);EmporiumArt178.style(shop.grade);EmporiumArt178.style(name);EmporiumArt178.style(artwork);shop.preview.setFont(EmporiumArt178.FONT.deriveFont(16f));shop.preview.setBackground(EmporiumArt178.BG);shop.preview.setForeground(EmporiumArt178.TEXT);price();
        }else if(tab.equals("My artifacts")){legacy.setVisible(true);EmporiumArt178.style(legacy);EmporiumExact178.add(root,legacy,0,158,1108,650);}
        else{JPanel panel=EmporiumExact178.box(root,0,158,1108,520);JList<String>list=new JList<>(orders);EmporiumArt178.style(list);EmporiumExact178.add(panel,new JScrollPane(list),33,33,1042,280);EmporiumExact178.add(panel,EmporiumExact178.action("Submit complete order",()->{if(orderFields.isEmpty())JOptionPane.showMessageDialog(owner,"Add an artifact to your order first.");else owner.personal.submitSet.accept(java.util.List.copyOf(orderFields));}),33,335,320,47);EmporiumExact178.add(panel,EmporiumExact178.action("Remove selected piece",()->{int index=list.getSelectedIndex();if(index>=0){orders.remove(index);for(int k=0;k<3;k++)orderFields.remove(index*3);}}),370,335,320,47);EmporiumExact178.add(panel,EmporiumExact178.action("Cancel pending order",()->command("personal_cancel")),707,335,320,47);}
        return root;
    }
    /**
     * Sends the backslash-prefixed command only when the personal page has a send field holding a
     * Consumer; otherwise the command is dropped without notice. The unchecked cast assumes that
     * consumer takes strings.
     */
    void command(String command){if(Emporium178.field178(owner.personal,"send")instanceof java.util.function.Consumer<?>sender){@SuppressWarnings("unchecked")java.util.function.Consumer<String>typed=(java.util.function.Consumer<String>)sender;typed.accept("\\"+command);}}
    void price(){ArtifactQuote209.price(this);}
}
