/*
 * Paints a transparent two-column table of profile facts from a name-to-value map, with an
 * optional shop button placed by absolute bounds in the right column. put and shop update the map
 * and repaint; reset clears values and removes the button. The left column shows six keys, and the
 * right column shows three shifted down one row.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

final class ProfileFacts226 extends JPanel {
    /**
     * Insertion-ordered; paint looks keys up by label, so other keys are never shown.
     */
    final Map<String, String> values = new LinkedHashMap<>();
    JButton shop;

    ProfileFacts226() {
        // A null layout lets doLayout place the shop button directly.
        super(null);
        setOpaque(false);
    }

    void put(String name, String value) {
        values.put(name, value);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth(), height = getHeight(), split = width / 2;
        String[][] groups = {
            {"Level", "Race", "Religion", "Religion level", "Religion rank", "Hometown (born)"},
            {"Clan", "Clan rank", "Player shop"}
        };
        // Font size is width/31 clamped to 13–23, e.g. width 620 gives 20.
        g.setFont(new Font("Georgia", Font.PLAIN, Math.max(13, Math.min(23, width / 31))));
        for (int column = 0; column < 2; column++) {
            int x = column * split;
            g.setColor(new Color(0, 0, 0, 90));
            g.fillRoundRect(x + 2, 2, split - 4, height - 4, 5, 5);
            String[] keys = groups[column];
            // Both columns share six rows of equal height.
            int rowHeight = (height - 8) / 6;
            for (int row = 0; row < keys.length; row++) {
                int y = 4 + (row + (column == 1 ? 1 : 0)) * rowHeight;
                g.setColor(new Color(114, 87, 46));
                g.drawLine(x + 6, y + rowHeight - 1, x + split - 6, y + rowHeight - 1);
                g.setColor(PremiumControls226.INK);
                String label = keys[row];
                String value = values.getOrDefault(label, "—");
                // Missing or blank values show as a dash.
                if (value.isBlank()) value = "—";
                // Each row's icon is cropped from a fixed 30×30 spot on the PLAYER image and drawn
                // at 25×25.
                int iconY = column == 0
                    ? new int[] { 188, 226, 263, 298, 331, 366 }[row]
                    : new int[] { 229, 263, 300 }[row];
                ReferenceChrome226.crop(g, ReferenceChrome226.PLAYER,
                    column == 0 ? 849 : 1211, iconY, 30, 30,
                    x + 8, y + Math.max(0, (rowHeight - 25) / 2), 25, 25);
                // Values start at 70% of the column width; the label shrinks in one-point steps,
                // down to 13, until it fits between icon and value.
                int valueWidth = x + Math.round(split * 0.70f);
                Font bodyFont = g.getFont();
                Font fitLabel = bodyFont;
                while (fitLabel.getSize() > 13
                    && g.getFontMetrics(fitLabel).stringWidth(label + ":") > valueWidth - x - 44)
                    fitLabel = fitLabel.deriveFont(fitLabel.getSize() - 1f);
                g.setFont(fitLabel);
                g.drawString(label + ":", x + 40, y + rowHeight * 2 / 3);
                g.setFont(bodyFont);
                Font fitValue = bodyFont;
                // The value shrinks the same way, and fit then truncates anything still too wide.
                while (fitValue.getSize() > 13
                    && g.getFontMetrics(fitValue).stringWidth(value) > split - (valueWidth - x) - 8)
                    fitValue = fitValue.deriveFont(fitValue.getSize() - 1f);
                g.setFont(fitValue);
                g.drawString(fit(value, g.getFontMetrics(), split - (valueWidth - x) - 8),
                    valueWidth, y + rowHeight * 2 / 3);
                g.setFont(bodyFont);
            }
        }
        g.dispose();
    }

    /**
     * Drops characters from the end until text plus "…" fits, always keeping at least one
     * character.
     */
    static String fit(String value, FontMetrics metrics, int width) {
        if (metrics.stringWidth(value) <= width) return value;
        StringBuilder builder = new StringBuilder(value);
        while (builder.length() > 1 && metrics.stringWidth(builder + "…") > width) builder.setLength(builder.length() - 1);
        return builder + "…";
    }

    @Override
    public void doLayout() {
        // The button takes the right column from two-thirds of the height plus 8, at 42 px high.
        if (shop != null) shop.setBounds(getWidth() / 2 + 12, getHeight() * 4 / 6 + 8, getWidth() / 2 - 24, 42);
    }

    void shop(JButton button) {
        if (shop != null) remove(shop);
        shop = button;
        add(button);
        // Adding a button marks "Player shop" as "Yes".
        values.put("Player shop", "Yes");
        revalidate();
        repaint();
    }

    /**
     * Does not repaint or revalidate; the caller must do that if needed.
     */
    void reset() {
        values.clear();
        removeAll();
        shop = null;
    }
}
