/*
 * Builds the stable screen and updates it from frames passed to accept: MOUNT_BEGIN empties the
 * card grid, MOUNT_STATE stores the frame and rewrites the summary, and each MOUNT_OFFER appends
 * one card. Buttons report choices through send as a command and argument pair. toggle, find and
 * artwork send an empty argument, and select and buy send the offer's field 0. Cards read the
 * stored state when built, so a MOUNT_STATE must arrive before the offers it should apply to.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.melvazo.net.Wire;

final class MountView99 extends JPanel {
    final ClassicSkin skin;
    final BiConsumer<String,String> send;
    /**
     * Zero rows and three columns, so cards fill left to right and the grid grows by rows.
     */
    final JPanel cards = new JPanel(new GridLayout(0,3,12,12));
    final JLabel summary = new JLabel();
    /**
     * Latest MOUNT_STATE frame, null until one arrives; field 0 marks the selected mount and field
     * 6 says whether the player is at the stable.
     */
    Wire.Frame state;

    MountView99(ClassicSkin skin, BiConsumer<String,String> send) {
        super(new BorderLayout(12,12));
        this.skin=skin;
        this.send=send;
        setBackground(TitanTheme.BACK);
        setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        setPreferredSize(new Dimension(900,650));
        var top=new JPanel(new BorderLayout(8,8));
        top.setOpaque(false);
        var title=new JLabel("THE CROWNFALL STABLES");
        title.setFont(new Font("Georgia", Font.BOLD, 25));
        title.setForeground(new Color(220,190,125));
        top.add(title, BorderLayout.NORTH);
        summary.setForeground(TitanTheme.TEXT);
        top.add(summary);
        var toggle=new JButton("Mount / dismount");
        toggle.addActionListener(click -> send.accept("toggle",""));
        top.add(toggle, BorderLayout.EAST);
        var guide=new JButton("Find stable on map");
        guide.addActionListener(click -> send.accept("find",""));
        var row=new JPanel(new FlowLayout(FlowLayout.LEFT,8,0)); row.setOpaque(false); row.add(guide);
        var artwork=new JButton("Custom artwork — 650 Titanium");
        artwork.addActionListener(click -> send.accept("artwork",""));
        row.add(artwork); top.add(row, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        cards.setOpaque(false);
        var scroll=new JScrollPane(cards);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll);
        var disclaimer=new JLabel("<html>Permanent ownership · 1,000,000 gold each · All six have equal speed.<br>Basic: 1.25 seconds/tile. Enhanced: 1 second/tile. Titanium Alchemist: 30-day feed for 25 Titanium.<br>Point Exchange: 1-day feed for 1 point, or 7-day feed for 6 points (Quest or Tournament).<br>No speed bonus in combat or competitive maps. Normal slows still apply; feed uses calendar time.</html>");
        disclaimer.setForeground(TitanTheme.TEXT);
        disclaimer.setBorder(BorderFactory.createEmptyBorder(8,0,0,0));
        add(disclaimer, BorderLayout.SOUTH);
    }

    /**
     * The label fetches the image on every paint, so it stays blank while the skin has none and
     * shows it on a later repaint.
     */
    static JLabel picture(ClassicSkin skin, String key, int width, int height) {
        return new JLabel() {
            @Override public Dimension getPreferredSize() { return new Dimension(width,height); }
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                var image=skin.image(key);
                if (image==null) return;
                // The hint is set on a copy so the caller's Graphics keeps its settings; the copy
                // is disposed after drawing.
                var g=(Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                SharpImages100.draw(g,image,0,0,getWidth(),getHeight());
                g.dispose();
            }
        };
    }

    void accept(Wire.Frame state) {
        if (state.op().equals("MOUNT_BEGIN")) cards.removeAll();
        if (state.op().equals("MOUNT_STATE")) {
            this.state=state;
            // Field 4 is an expiry in epoch milliseconds, clamped so past times give 0; an expiry
            // 90,000 ms ahead shows 90 seconds. A non-numeric field throws NumberFormatException.
            long remaining=Math.max(0,Long.parseLong(state.at(4))-System.currentTimeMillis());
            summary.setText("<html>"+ClassicCharacterProfile.html(state.at(1))+" · "+(Boolean.parseBoolean(state.at(3))?"Riding enabled":"Dismounted")
                    +"<br>"+(remaining>0?"Enhanced feed: "+DurationText.seconds(Long.toString(remaining/1000))+" remaining":"Basic travel")
                    +" · "+(Boolean.parseBoolean(state.at(6))?"At the stable":"Visit Crownfall Stables to buy")+"</html>");
        }
        // BEGIN, STATE and any other op stop here after a relayout; only offers go on to build a
        // card.
        if (!state.op().equals("MOUNT_OFFER")) { revalidate(); repaint(); return; }
        boolean owned=Boolean.parseBoolean(state.at(3));
        var card=new JPanel(new BorderLayout(4,4));
        card.setBackground(new Color(23,19,30));
        card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(112,84,133)),BorderFactory.createEmptyBorder(9,9,9,9)));
        var title=new JLabel(state.at(1), JLabel.CENTER);
        title.setForeground(new Color(223,198,145));
        card.add(title, BorderLayout.NORTH);
        card.add(picture(skin,state.at(2),220,165));
        // An owned offer reads Selected when its id equals the stored state's field 0; an unowned
        // one offers the purchase.
        var action=new JButton(owned ? (this.state!=null && this.state.at(0).equals(state.at(0)) ? "Selected" : "Select mount") : "Buy — 1,000,000 gold");
        // Buying is enabled only after a state shows the player at the stable; existing cards are
        // not rebuilt when a later state changes that.
        action.setEnabled(owned || this.state!=null && Boolean.parseBoolean(this.state.at(6)));
        // Owned cards select directly; otherwise buy is sent only when the dialog returns 0, which
        // is YES_OPTION.
        action.addActionListener(click -> {
            if (owned) send.accept("select",state.at(0));
            else if (JOptionPane.showConfirmDialog(this,"Purchase "+state.at(1)+" for 1,000,000 gold?\nThis mount is permanently bound to your character.","Confirm mount purchase",JOptionPane.YES_NO_OPTION)==0)
                send.accept("buy",state.at(0));
        });
        card.add(action, BorderLayout.SOUTH);
        cards.add(card);
        revalidate();
        repaint();
    }
}
