/*
 * Palette and room tile of the world map. BACK is the map background (the theme's dark
 * background) and SILVER the outline of rooms and long corridors. paint draws one room inset in
 * its cell: a dark floor walled in silver, with a doorway on every side whose bit is set in doors
 * (N = 1, S = 2, W = 4, E = 8). A doorway is a gap in the wall with a short passage out to the cell
 * edge, so two linked neighbours meet through open passages.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

final class TitanMapTiles {
    static final Color BACK = TitanTheme.BACK;
    static final Color SILVER = new Color(178, 182, 190);
    private static final Color FLOOR = new Color(40, 44, 51);

    private TitanMapTiles() {
    }

    static void paint(Graphics2D graphics, Rectangle cell, int doors) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The room keeps a margin of a sixth of the cell on each side; a doorway spans the middle
        // third of its wall. For a 36-pixel cell the room is 24 pixels and a doorway 8.
        int inset = Math.max(1, Math.min(cell.width, cell.height) / 6);
        Rectangle room = new Rectangle(cell.x + inset, cell.y + inset,
                Math.max(1, cell.width - 2 * inset), Math.max(1, cell.height - 2 * inset));
        int gapX = Math.max(1, room.width / 3), gapY = Math.max(1, room.height / 3);
        int doorX = room.x + (room.width - gapX) / 2, doorY = room.y + (room.height - gapY) / 2;
        g.setColor(FLOOR);
        g.fill(room);
        if ((doors & 1) != 0) g.fillRect(doorX, cell.y, gapX, inset);
        if ((doors & 2) != 0) g.fillRect(doorX, room.y + room.height, gapX, cell.y + cell.height - room.y - room.height);
        if ((doors & 4) != 0) g.fillRect(cell.x, doorY, inset, gapY);
        if ((doors & 8) != 0) g.fillRect(room.x + room.width, doorY, cell.x + cell.width - room.x - room.width, gapY);
        g.setColor(SILVER);
        g.setStroke(new BasicStroke(Math.max(1, Math.min(cell.width, cell.height) / 18)));
        int left = room.x, top = room.y, right = room.x + room.width, bottom = room.y + room.height;
        wall(g, (doors & 1) != 0, left, top, right, top, doorX, doorX + gapX, cell.y, true);
        wall(g, (doors & 2) != 0, left, bottom, right, bottom, doorX, doorX + gapX, cell.y + cell.height, true);
        wall(g, (doors & 4) != 0, left, top, left, bottom, doorY, doorY + gapY, cell.x, false);
        wall(g, (doors & 8) != 0, right, top, right, bottom, doorY, doorY + gapY, cell.x + cell.width, false);
        g.dispose();
    }

    /**
     * Draws one wall from (x1, y1) to (x2, y2). With a door the wall is broken between from and to
     * along its length, and the two sides of the passage run out to edge.
     */
    private static void wall(Graphics2D g, boolean door, int x1, int y1, int x2, int y2, int from, int to,
            int edge, boolean horizontal) {
        if (!door) {
            g.drawLine(x1, y1, x2, y2);
        } else if (horizontal) {
            g.drawLine(x1, y1, from, y1);
            g.drawLine(to, y1, x2, y1);
            g.drawLine(from, y1, from, edge);
            g.drawLine(to, y1, to, edge);
        } else {
            g.drawLine(x1, y1, x1, from);
            g.drawLine(x1, to, x1, y2);
            g.drawLine(x1, from, edge, from);
            g.drawLine(x1, to, edge, to);
        }
    }
}
