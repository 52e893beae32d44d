/*
 * Painted schematic of the clan estate packages for the "Clan estate preview" dialog. Each
 * ClanLandPackages plan gets a column headed by its title and size; below it every floor is drawn
 * as a square grid of tiles, the plan's tiles shared out evenly over its floors with the first
 * floors taking any remainder. 120 tiles on two floors give two 60-tile grids of 8 columns.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.melvazo.shared.ClanLandPackages;

final class EstatePreview59 extends JComponent {
    /** Tile pitch in pixels (a 7-pixel tile and a 1-pixel gap), column width and spacing. */
    private static final int TILE = 8, COLUMN = 210, HEADER = 48, FLOOR_LABEL = 18, FLOOR_GAP = 12, MARGIN = 14;
    private final List<ClanLandPackages.Plan> plans = new ArrayList<>();

    EstatePreview59() {
        for (ClanLandPackages.Plan plan : ClanLandPackages.ALL) plans.add(plan);
        int height = 0;
        for (ClanLandPackages.Plan plan : plans) { int h = HEADER; for (int floor = 0; floor < plan.floors(); floor++) h += FLOOR_LABEL + rows(tiles(plan, floor)) * TILE + FLOOR_GAP; height = Math.max(height, h); }
        setPreferredSize(new Dimension(MARGIN * 2 + plans.size() * COLUMN, MARGIN * 2 + height));
        // The option pane's grid bag falls back to minimum sizes once its dialog is a little short.
        setMinimumSize(getPreferredSize());
    }

    /** Tiles on one floor: an even share, plus one for each of the first cells % floors floors. */
    private static int tiles(ClanLandPackages.Plan plan, int floor) { return plan.cells() / plan.floors() + (floor < plan.cells() % plan.floors() ? 1 : 0); }

    /** Columns of the nearly square grid holding count tiles, e.g. 10 for 100 and 8 for 60. */
    private static int side(int count) { return Math.max(1, (int) Math.ceil(Math.sqrt(count))); }

    /** Rows of that grid: 60 tiles in 8 columns fill 8 rows, the last one partly. */
    private static int rows(int count) { return (count + side(count) - 1) / side(count); }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create(); g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font title = new Font("Georgia", Font.BOLD, 16), small = new Font("Dialog", Font.PLAIN, 12);
        int x = MARGIN;
        for (ClanLandPackages.Plan plan : plans) {
            int y = MARGIN; g.setColor(TitanTheme.TEXT); g.setFont(title); FontMetrics metrics = g.getFontMetrics();
            g.drawString(plan.title(), x, y + metrics.getAscent());
            g.setFont(small); g.setColor(TitanTheme.ACCENT); g.drawString(plan.cells() + " tiles · " + plan.floors() + " floors", x, y + metrics.getHeight() + g.getFontMetrics().getAscent());
            y += HEADER;
            for (int floor = 0; floor < plan.floors(); floor++) {
                int count = tiles(plan, floor), columns = side(count);
                g.setColor(TitanTheme.TEXT); g.drawString("Floor " + (floor + 1) + " — " + count + " tiles", x, y + g.getFontMetrics().getAscent());
                y += FLOOR_LABEL;
                g.setColor(TitanTheme.EDGE); g.drawRect(x - 2, y - 2, columns * TILE + 2, rows(count) * TILE + 2);
                g.setColor(TitanTheme.ACCENT);
                for (int tile = 0; tile < count; tile++) g.fillRect(x + tile % columns * TILE, y + tile / columns * TILE, TILE - 1, TILE - 1);
                y += rows(count) * TILE + FLOOR_GAP;
            }
            x += COLUMN;
        }
        g.dispose();
    }
}
