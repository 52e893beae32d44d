/*
 * Supplies the shared look for premium screens: a parchment text colour and Georgia fonts. Its
 * Button subclass paints its own slot, gold or normal background and never draws a border. It also
 * provides restyling helpers for plain buttons and titled panels.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/** Painted buttons, text styling and headed panels for the premium screens. */
final class PremiumControls226 {
    static final Color INK = new Color(244, 234, 196), PURPLE = new Color(117, 91, 139);
    static void text(Component component, float size) { component.setFont(new Font("Georgia", Font.PLAIN, Math.round(size))); component.setForeground(INK); }
    /**
     * style() replaces the border, but Button draws no border. Only the insets count: a 2px line
     * plus 6/12 empty gives 8/14, matching the constructor's padding.
     */
    static JButton button(String label) { var b = new Button(label, false); style(b); return b; }
    /**
     * Slot buttons skip style() and keep the 4px empty border from the constructor.
     */
    static JButton slotButton() { return new Button("", true); }

    static final class Button extends JButton {
        final boolean slot;
        /**
         * With no filled content area and no opacity, only the custom background drawn in
         * paintComponent shows.
         */
        Button(String label, boolean slot) { super(label); this.slot = slot; setContentAreaFilled(false); setOpaque(false);
            setFocusPainted(false); setFont(new Font("Georgia", Font.PLAIN, 21)); setForeground(INK);
            setBorder(BorderFactory.createEmptyBorder(slot ? 4 : 8, slot ? 4 : 14, slot ? 4 : 8, slot ? 4 : 14)); }
        @Override protected void paintComponent(Graphics graphics) {
            // The gold art is chosen only when the "gold226" client property is exactly
            // Boolean.TRUE. The superclass call comes last, so text and icons paint over the art.
            if (slot) ReferenceChrome226.slot(graphics, getWidth(), getHeight());
            else if (Boolean.TRUE.equals(getClientProperty("gold226"))) ReferenceChrome226.goldButton(graphics, getWidth(), getHeight());
            else ReferenceChrome226.button(graphics, getWidth(), getHeight());
            super.paintComponent(graphics);
        }
        @Override protected void paintBorder(Graphics g) { }
    }
    static void style(JButton button) {
        text(button, 21f); button.setMargin(new Insets(8, 16, 8, 16));
        button.setBackground(new Color(38, 26, 48));
        button.setBorder(BorderFactory.createCompoundBorder(new LineBorder(new Color(183, 162, 196), 2, true),
                BorderFactory.createEmptyBorder(6, 12, 6, 12)));
        button.setFocusPainted(false);
    }
    /**
     * Two 2px lines give 4px insets. That equals the padding of a Button slot if applied to one.
     */
    static void slot(JButton button) {
        button.setMargin(new Insets(2, 2, 2, 2)); button.setBackground(new Color(13, 13, 19));
        button.setBorder(BorderFactory.createCompoundBorder(new LineBorder(new Color(139, 119, 157), 2, true),
                new LineBorder(new Color(40, 34, 47), 2)));
        button.setFocusPainted(false);
    }
    static JLabel heading(String title) { return new ReferenceHeading226(title); }

    /**
     * A panel with 10px gaps and the heading fixed at the top; callers add content to the other
     * regions.
     */
    static JPanel panel(String title) {
        var panel = new SeasonPanel226(new BorderLayout(10, 10));
        panel.add(heading(title), BorderLayout.NORTH); return panel;
    }
}
