/*
 * Builds the stables panel, which lists mounts as cards and summarises the current mount, and is
 * fed frames through accept. MOUNT_BEGIN clears the cards, MOUNT_STATE updates the summary and is
 * kept in state, and each MOUNT_OFFER appends a card. A card's label and enabled flag are fixed
 * when the card is built from state, so MOUNT_STATE has to come before the offers for them to be
 * right. Every user action goes through send as an action name plus an argument, which is empty
 * when there is none.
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
import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

final class MountView99 extends JPanel {
    final ClassicSkin skin;
    /**
     * Takes an action name and an argument, for example ("select", id) or ("toggle", ""); the code
     * that constructs the view decides what happens with them.
     */
    final BiConsumer<String, String> send;
    final JPanel cards = new JPanel(new GridLayout(0, 3, 12, 12));
    final JLabel summary = new JLabel();
    /**
     * Last MOUNT_STATE frame, or null before one arrives. Field 0 is the current mount id, 3 the
     * riding flag, 4 the feed expiry in epoch milliseconds, and 6 whether the player is at the
     * stable.
     */
    Wire.Frame state;

    MountView99(ClassicSkin skin, BiConsumer<String, String> send) {
        super(new BorderLayout(12, 12));
        this.skin = skin;
        this.send = send;
        setBackground(TitanTheme.BACK);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setPreferredSize(new Dimension(900, 650));

        JPanel header = new JPanel(new BorderLayout(8, 8));
        header.setOpaque(false);
        JLabel title = new JLabel("THE CROWNFALL STABLES");
        title.setFont(new Font("Georgia", Font.BOLD, 25));
        title.setForeground(new Color(220, 190, 125));
        header.add(title, BorderLayout.NORTH);
        summary.setForeground(TitanTheme.TEXT);
        header.add(summary, BorderLayout.CENTER);
        JButton mount = new JButton("Mount / dismount");
        mount.addActionListener(event -> send.accept("toggle", ""));
        header.add(mount, BorderLayout.EAST);
        JButton find = new JButton("Find stable on map");
        find.addActionListener(event -> send.accept("find", ""));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.setOpaque(false);
        actions.add(find);
        JButton artwork = new JButton("Custom artwork — 650 Titanium");
        artwork.addActionListener(event -> send.accept("artwork", ""));
        actions.add(artwork);
        header.add(actions, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        cards.setOpaque(false);
        JScrollPane scroll = new JScrollPane(cards);
        // Scrolls 24 px per unit step.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);
        JLabel note = new JLabel("<html>Owned mounts are permanent. Gold mounts: 1,000,000 gold each."
                + "<br>Pro mounts are unlocked from Titanium Pro Shop summon potions and give 5% faster mounted travel."
                + "<br>Enhanced feed: 30 days for 25 Titanium. No mount speed bonus in combat or competitive maps.</html>");
        note.setForeground(TitanTheme.TEXT);
        note.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        add(note, BorderLayout.SOUTH);
    }

    /**
     * Returns a label with a fixed preferred size that paints the skin image scaled to its real
     * bounds. The image is fetched again on every paint, and nothing is drawn when it is missing.
     */
    static JLabel picture(ClassicSkin skin, String art, int width, int height) {
        return new JLabel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(width, height);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BufferedImage image = skin.image(art);
                if (image == null) {
                    return;
                }
                // Drawing on a copy keeps the interpolation hint away from the caller's Graphics.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                SharpImages100.draw(g, image, 0, 0, getWidth(), getHeight());
                g.dispose();
            }
        };
    }

    void accept(Wire.Frame value) {
        if (value.op().equals("MOUNT_BEGIN")) {
            cards.removeAll();
        }
        if (value.op().equals("MOUNT_STATE")) {
            state = value;
            // The remaining feed time is clamped at zero. For example, an expiry 90,000 ms ahead
            // passes "90" seconds to DurationText, and a past expiry shows Basic travel.
            long remaining = Math.max(0, Long.parseLong(value.at(4)) - System.currentTimeMillis());
            summary.setText("<html>" + ClassicCharacterProfile.html(value.at(1)) + " · "
                    + (Boolean.parseBoolean(value.at(3)) ? "Riding enabled" : "Dismounted")
                    + "<br>" + (remaining > 0
                    ? "Enhanced feed: " + DurationText.seconds(Long.toString(remaining / 1000L)) + " remaining"
                    : "Basic travel") + " · "
                    + (Boolean.parseBoolean(value.at(6)) ? "At the stable" : "Visit Crownfall Stables to buy")
                    + "</html>");
        }
        if (value.op().equals("MOUNT_OFFER")) {
            // Offer fields are: 0 mount id, 1 name, 2 art name, 3 whether the mount is owned.
            boolean owned = Boolean.parseBoolean(value.at(3));
            JPanel card = new JPanel(new BorderLayout(4, 4));
            card.setBackground(new Color(23, 19, 30));
            card.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(112, 84, 133)),
                    BorderFactory.createEmptyBorder(9, 9, 9, 9)));
            JLabel name = new JLabel(value.at(1), SwingConstants.CENTER);
            name.setForeground(new Color(223, 198, 145));
            card.add(name, BorderLayout.NORTH);
            card.add(picture(skin, value.at(2), 220, 165));
            // An owned mount reads Selected when its id matches state field 0; unowned mounts
            // offer a purchase.
            JButton button = new JButton(owned
                    ? (state != null && state.at(0).equals(value.at(0)) ? "Selected" : "Select mount")
                    : "Buy — 1,000,000 gold");
            // Owned cards are always enabled, including the one already selected. A purchase is
            // enabled only while state reports the player at the stable.
            button.setEnabled(owned || (state != null && Boolean.parseBoolean(state.at(6))));
            button.addActionListener(event -> {
                // Selecting an owned mount is sent at once, while buying needs a confirmation
                // first.
                if (owned) {
                    send.accept("select", value.at(0));
                } else if (JOptionPane.showConfirmDialog(this,
                        "Purchase " + value.at(1) + " for 1,000,000 gold?\nThis mount is permanently bound to your character.",
                        "Confirm mount purchase", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    send.accept("buy", value.at(0));
                }
            });
            card.add(button, BorderLayout.SOUTH);
            cards.add(card);
        }
        // Revalidating after every frame makes sure added or removed cards are laid out and drawn.
        revalidate();
        repaint();
    }
}
