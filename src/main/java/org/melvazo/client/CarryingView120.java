/*
 * Builds a purchase panel for timed carrying-capacity bonuses and shows the player's current
 * capacity status. Each tier and duration button asks for confirmation, then passes the tier
 * percent and the day count to the buy callback. refresh later reads a status frame and enables
 * only the buttons that may be bought.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class CarryingView120 extends JPanel {
    final JLabel status=new JLabel("Loading carrying capacity…");final Map<JButton,Integer> tiers=new LinkedHashMap<>();
    CarryingView120(ClassicSkin skin,BiConsumer<Integer,Integer> buy){super(new BorderLayout(12,12));setBackground(TitanTheme.FIELD);setBorder(BorderFactory.createEmptyBorder(18,18,18,18));
        // The service image is optional; when the skin has none, the west side stays empty.
        BufferedImage service=skin.image("carrying-service120.png");if(service!=null)add(new JLabel(new ImageIcon(service.getScaledInstance(128,128,Image.SCALE_SMOOTH))),BorderLayout.WEST);
        JPanel body=new JPanel(new GridLayout(0,1,5,8));body.setOpaque(false);body.add(status);body.add(new JLabel("Renew your active tier; choose a different tier after it expires."));
        for(int tier:List.of(10,25,50)){JPanel line=new JPanel(new FlowLayout(FlowLayout.LEFT));line.setOpaque(false);line.add(new JLabel("+"+tier+"% carrying capacity"));
            // The base price is 5, 10 or 20 Titanium for the 10, 25 and 50 percent tiers, tripled
            // for 30 days. So 25 percent for 30 days costs 30.
            for(int days:List.of(7,30)){int price=(tier==10?5:tier==25?10:20)*(days==30?3:1);
                // Each button is recorded with its tier so that refresh can enable or disable it.
                JButton b=new JButton(days+" days — "+price+" Titanium");b.addActionListener(e->{if(JOptionPane.showConfirmDialog(this,"Spend "+price+" Titanium for +"+tier+"% carrying capacity for "+days+" days?\nRenewal adds time. No automatic charges.","Confirm carrying service",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)buy.accept(tier,days);});tiers.put(b,tier);line.add(b);}
            body.add(line);}
        body.add(new JLabel("Inventory paging stays unlimited. Expiry never removes items."));add(body);
    }
    /**
     * The status frame carries the tier in field 0, the expiry in epoch milliseconds in field 1,
     * the capacity in field 2 and Titanium in field 3. A null frame leaves the display unchanged.
     */
    void refresh(Wire.Frame status2){if(status2==null)return;int tier=Integer.parseInt(status2.at(0));
        status.setText("Capacity: "+status2.at(2)+" · Titanium: "+status2.at(3)+(tier==0?" · Standard":" · +"+tier+"% until "+Instant.ofEpochMilli(Long.parseLong(status2.at(1)))));
        // With tier 0 every button is enabled. Otherwise only the active tier's buttons stay
        // enabled, which allows renewal but no switch of tier.
        tiers.forEach((b,t)->b.setEnabled(tier==0||tier==t));
    }
}
