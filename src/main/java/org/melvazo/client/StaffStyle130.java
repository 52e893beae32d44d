/*
 * Shared painting helpers for staff screens: a recursive text-field recolouring pass, a
 * custom-painted navigation button, a rounded card panel, a fixed-size button and an image banner.
 * Nav and Banner paint everything themselves through RealmChrome127.graphics and dispose that
 * graphics object at the end. card paints on a copy of the graphics before its children are drawn.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class StaffStyle130 {
    /**
     * Walks the whole component tree, since every Swing component is a Container; JTextField
     * subclasses such as password fields and spinner editors are recoloured too.
     */
    static void tone(final Container root) { for (final Component component : root.getComponents()) {
        if (component instanceof final JTextField field) { field.setBackground(new Color(15, 18, 24)); field.setForeground(TitanTheme.TEXT); }
        if (component instanceof final Container child) tone(child); } }
    static class Nav extends JButton { Nav(final String name, final Runnable action) {
        // The default fill and focus painting are switched off so paintComponent draws the whole
        // button.
        super(name); setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 8)); setContentAreaFilled(false); setFocusPainted(false); setFont(new Font("Georgia", Font.PLAIN, 17)); addActionListener(event -> action.run()); }
        @Override protected void paintComponent(final Graphics graphics) { final Graphics2D g = RealmChrome127.graphics(graphics);
            // Selection is not the button's own state: the caller marks it through the
            // titan.primary client property, and any value other than Boolean.TRUE paints as
            // unselected.
            final boolean selected = Boolean.TRUE.equals(getClientProperty("titan.primary"));
            g.setPaint(new GradientPaint(0, 0, selected ? new Color(74, 36, 108) : new Color(15, 18, 24), getWidth(), getHeight(), selected ? new Color(42, 23, 67) : new Color(9, 12, 17))); g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(selected ? new Color(150, 106, 188) : new Color(57, 59, 68)); g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            // The text starts at x 19 and is centred vertically on the font ascent, then lifted 3
            // pixels.
            g.setColor(selected ? new Color(218, 182, 250) : new Color(164, 162, 180)); g.setFont(getFont()); g.drawString(getText(), 19, (getHeight() + g.getFontMetrics().getAscent()) / 2 - 3); g.dispose(); } }
    static JPanel card(final String title) { final JPanel root = new JPanel(new BorderLayout(8, 10)) { @Override protected void paintComponent(final Graphics graphics) {
            super.paintComponent(graphics); final Graphics2D g = (Graphics2D) graphics.create(); g.setPaint(new GradientPaint(0, 0, new Color(21, 25, 31), 0, getHeight(), new Color(9, 12, 17)));
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 9, 9); g.setColor(new Color(76, 76, 89)); g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 9, 9); g.dispose(); } };
        // An empty title adds no label, which leaves the north slot free for the caller.
        root.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14)); if (!title.isEmpty()) { final JLabel label = new JLabel(title); label.setFont(new Font("Georgia", Font.PLAIN, 19)); root.add(label, BorderLayout.NORTH); } return root; }
    /**
     * Every button gets the same 170 by 36 preferred size, whatever the label length.
     */
    static JButton button(final String label, final Runnable action) { final JButton result = new JButton(label); result.setFont(new Font("Dialog", Font.PLAIN, 14)); result.setPreferredSize(new Dimension(170, 36)); result.addActionListener(event -> action.run()); return result; }
    static class Banner extends JPanel { final String title; final String subtitle; BufferedImage art;
        Banner(final String title, final String subtitle, final boolean prison) { this.title = title; this.subtitle = subtitle; setPreferredSize(new Dimension(800, 106));
            // Any failure, including an unset ds.home property or a missing file, leaves art null
            // and the banner drawn without an image.
            try { art = AssetStore101.readNow(Path.of(System.getProperty("ds.home")).resolve(prison ? "assets/ui130/prison-yard.png" : "assets/ui130/command-castle130.png")); }
            catch (final Exception ignored) { } }
        @Override protected void paintComponent(final Graphics graphics) { super.paintComponent(graphics); final Graphics2D g = RealmChrome127.graphics(graphics);
            // Scales the image to cover the banner: taking the larger ratio makes it fill both
            // sides, right-aligned and vertically centred. Example: an 800 by 106 banner and a 400
            // by 200 image give zoom 2, so the image is drawn at 800 by 400 with y at -147.
            g.setColor(new Color(10, 12, 18)); g.fillRect(0, 0, getWidth(), getHeight()); if (art != null) { final double zoom = Math.max((double) getWidth() / art.getWidth(), (double) getHeight() / art.getHeight());
                final int width = (int) (art.getWidth() * zoom); final int height = (int) (art.getHeight() * zoom); g.drawImage(art, getWidth() - width, (getHeight() - height) / 2, width, height, null); }
            // The left-to-right fade from nearly opaque to nearly clear darkens the text side of
            // the art before the title and subtitle are drawn.
            g.setPaint(new GradientPaint(0, 0, new Color(6, 8, 13, 250), getWidth(), 0, new Color(6, 8, 13, 25))); g.fillRect(0, 0, getWidth(), getHeight()); RealmChrome127.border(g, 0, 0, getWidth(), getHeight());
            g.setColor(TitanTheme.TEXT); g.setFont(new Font("Georgia", Font.PLAIN, 32)); g.drawString(title, 24, 47); g.setFont(new Font("Dialog", Font.PLAIN, 12)); g.setColor(new Color(190, 177, 208)); g.drawString(subtitle, 26, 76); g.dispose(); } }
}
