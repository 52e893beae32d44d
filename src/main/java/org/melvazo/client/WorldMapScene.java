/*
 * Lays out world-map nodes on a grid and paints one floor of them. rebuild places every node,
 * checks for collisions, builds region rectangles and sets the overall bounds. paint turns grid
 * cells into pixels using originX, originY and the cell size. It draws long straight links,
 * door-masked tiles, tints, icons, badges, markers, note labels and region names. Nothing in this
 * class writes flags or crops; paint only reads them.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Properties;

/** Spatial model and Graphics2D renderer for the known world map. */
final class WorldMapScene {
    /**
     * Maps a node id to its grid cell. Insertion order follows rebuild's placement, and the
     * overlap check and the cell painting loop both walk it in that order.
     */
    final java.util.Map<Integer, Point> positions = new LinkedHashMap<>();
    final java.util.Map<Integer, String> flags = new java.util.HashMap<>();
    final java.util.Map<Integer, String> crops = new java.util.HashMap<>();
    /**
     * Maps a region name to the union of its area cells. It is built by rebuild across every z
     * level, unlike the per-floor rectangles that paint computes.
     */
    final java.util.Map<String, Rectangle> regions = new LinkedHashMap<>();
    final java.util.Map<Integer, LiveWorldMap.Node> nodes;
    final ClassicSkin skin;
    /**
     * The z level that floorBounds measures and that paint shows when showRegions is true.
     */
    int floor;
    /**
     * Set when any node carries its own coordinates. paint then also draws long straight links
     * between distant cells.
     */
    boolean absolute;
    /**
     * The grid extent with a four-cell margin, replaced on each rebuild.
     */
    Rectangle bounds = new Rectangle(0, 0, 1, 1);

    WorldMapScene(java.util.Map<Integer, LiveWorldMap.Node> nodes, ClassicSkin skin) {
        this.nodes = nodes;
        this.skin = skin;
    }

    /**
     * Nodes that fail this test still get positions and tiles, but they never widen a region
     * rectangle.
     */
    static boolean isArea(LiveWorldMap.Node node) {
        return !node.region().equals("Blacksteel Yard — Blacksteel Duelling Rings") && node.catalogArea()
                && !node.kind().equals("TRANSIT") && !node.name().equals(node.region() + " approach");
    }

    static String locationIcon(LiveWorldMap.Node node) { return ForgedIcons.location(node); }

    /**
     * Unions the unit cells of placed nodes on floor, then pads them by 3 on each side. For
     * example, nodes at (2,5) and (4,7) give (2,5,3,3), which grows to (-1,2,9,9). A floor with no
     * placed nodes gives a 1x1 cell at the origin.
     */
    Rectangle floorBounds() {
        Rectangle result = null;
        for (LiveWorldMap.Node node : nodes.values()) {
            if (node.z() != floor) continue;
            Point position = positions.get(node.id());
            if (position == null) continue;
            Rectangle cell = new Rectangle(position.x, position.y, 1, 1);
            if (result == null) result = cell;
            else result.add(cell);
        }
        if (result == null) return new Rectangle(0, 0, 1, 1);
        result.grow(3, 3);
        return result;
    }

    void rebuild() {
        positions.clear();
        regions.clear();
        int nextComponentX = 0;
        // Nodes with their own coordinates are placed first and never moved. Relative groups start
        // 20 columns past the largest x among them.
        absolute = nodes.values().stream().anyMatch(LiveWorldMap.Node::absolute);
        if (absolute) {
            for (LiveWorldMap.Node node : nodes.values())
                if (node.absolute()) positions.put(node.id(), new Point(node.x(), node.y()));
            nextComponentX = positions.values().stream().mapToInt(point -> point.x).max().orElse(0) + 20;
        }
        // Each node still unplaced seeds a new connected group, walked breadth-first along its
        // exits.
        for (LiveWorldMap.Node node : nodes.values()) {
            if (positions.containsKey(node.id())) continue;
            java.util.Deque<Integer> queue = new java.util.ArrayDeque<>();
            java.util.Set<Integer> component = new java.util.HashSet<>();
            component.add(node.id());
            queue.add(node.id());
            positions.put(node.id(), new Point(nextComponentX, 0));
            while (!queue.isEmpty()) {
                LiveWorldMap.Node current = nodes.get(queue.remove());
                Point home = positions.get(current.id());
                for (int targetId : current.exits()) {
                    LiveWorldMap.Node target = nodes.get(targetId);
                    if (target == null) continue;
                    String direction = current.directions().get(targetId);
                    // With no stored direction, a unit step between same-region nodes is inferred
                    // from their x and y. x is tested first, so (3,4) to (4,5) counts as E, (3,5)
                    // to (3,4) counts as N, and (3,4) to (6,4) gives "". Exits to another region
                    // with no direction give null.
                    if (direction == null && current.region().equals(target.region()))
                        direction = target.x() - current.x() == 1 ? "E"
                                : target.x() - current.x() == -1 ? "W"
                                : target.y() - current.y() == 1 ? "S"
                                : target.y() - current.y() == -1 ? "N" : "";
                    // Only N, S, W and E move a node on the grid. U, D and anything else map to
                    // null, and that exit is skipped.
                    Point delta = switch (direction == null ? "" : direction) {
                        case "N" -> new Point(0, -1);
                        case "S" -> new Point(0, 1);
                        case "W" -> new Point(-1, 0);
                        case "E" -> new Point(1, 0);
                        default -> null;
                    };
                    if (delta == null) continue;
                    Point candidate = new Point(home.x + delta.x, home.y + delta.y);
                    // The conflict check applies only within the current group. A neighbour
                    // already placed by an earlier group or by absolute coordinates keeps its
                    // cell, so the two are not joined.
                    if (!positions.containsKey(targetId)) {
                        positions.put(targetId, candidate);
                        component.add(targetId);
                        queue.add(targetId);
                    } else if (component.contains(targetId) && !positions.get(targetId).equals(candidate))
                        throw new IllegalArgumentException("Inconsistent map coordinates at " + targetId);
                }
            }
            // For example, if the largest placed x is 7, the next group starts at column 27.
            nextComponentX = positions.values().stream().mapToInt(point -> point.x).max().orElse(0) + 20;
        }
        java.util.Set<String> occupied = new java.util.HashSet<>();
        for (var entry : positions.entrySet()) {
            // The key includes z, so nodes on different floors may share an x and y. The check
            // runs before the isArea skip, so every placed node is tested.
            if (!occupied.add(entry.getValue().x + "," + entry.getValue().y + ","
                    + nodes.get(entry.getKey()).z()))
                throw new IllegalArgumentException("Overlapping map cells at " + entry.getValue());
            Point position = entry.getValue();
            LiveWorldMap.Node node = nodes.get(entry.getKey());
            String region = node.region();
            if (!isArea(node)) continue;
            Rectangle area = regions.get(region);
            if (area == null) regions.put(region, new Rectangle(position.x, position.y, 1, 1));
            else area.add(new Rectangle(position.x, position.y, 1, 1));
        }
        int minX = positions.values().stream().mapToInt(point -> point.x).min().orElse(0);
        int minY = positions.values().stream().mapToInt(point -> point.y).min().orElse(0);
        int maxX = positions.values().stream().mapToInt(point -> point.x).max().orElse(0);
        int maxY = positions.values().stream().mapToInt(point -> point.y).max().orElse(0);
        // A margin of four cells surrounds the placed range. For example, x from 0 to 10 and y
        // from -2 to 5 give (-4,-6,19,16). With no positions the bounds become (-4,-4,9,9).
        bounds = new Rectangle(minX - 4, minY - 4, maxX - minX + 9, maxY - minY + 9);
    }

    /**
     * area is the pixel rectangle to fill, and originX/originY is the grid point drawn at its
     * top-left corner. cell is pixels per grid unit. notes supplies labels under "id" and tints
     * under "id.color".
     */
    void paint(Graphics2D graphics, Rectangle area, double originX, double originY, double cell, int current,
               int selected, java.util.Set<Integer> reachable, Properties notes, boolean showRegions) {
        // Drawing on a copy keeps the clip, stroke, font and colour changes away from the caller's
        // Graphics. The copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.clip(area);
        // visibleArea merges area with any clip the caller already set. Lines and cells outside it
        // are skipped.
        Rectangle visibleArea = area.intersection(g.getClipBounds());
        g.setColor(TitanMapTiles.BACK);
        g.fill(area);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        BufferedImage wallpaper = skin == null ? null : skin.image("Walls.Picture");
        // With regions shown, the scene's floor is drawn. Otherwise the current node's floor is
        // drawn, falling back to floor when current is not a known node.
        int renderFloor = showRegions ? floor : nodes.containsKey(current) ? nodes.get(current).z() : floor;
        java.util.Map<String, Rectangle> floorRegions = new LinkedHashMap<>();
        if (showRegions) {
        for (LiveWorldMap.Node node : nodes.values()) {
            if (node.z() != renderFloor || !isArea(node)) continue;
            Point position = positions.get(node.id());
            if (position == null) continue;
            Rectangle region = floorRegions.get(node.region());
            if (region == null) floorRegions.put(node.region(), new Rectangle(position.x, position.y, 1, 1));
            else region.add(new Rectangle(position.x, position.y, 1, 1));
        }
        }
        if (absolute) {
            for (LiveWorldMap.Node node : nodes.values()) {
                if (node.z() != renderFloor) continue;
                for (int targetId : node.exits()) {
                    LiveWorldMap.Node target = nodes.get(targetId);
                    // Each link is drawn only from its lower-id end, so two opposite exits between
                    // the same nodes give one line.
                    if (target == null || target.z() != renderFloor || targetId < node.id()) continue;
                    String direction = node.directions().get(targetId);
                    // Only straight N/S/E/W links spanning more than one cell get a line. Adjacent
                    // cells are left to the tile door mask.
                    if (!java.util.Set.of("N", "S", "E", "W").contains(direction == null ? "" : direction)
                            || node.x() != target.x() && node.y() != target.y()
                            || Math.abs(node.x() - target.x()) + Math.abs(node.y() - target.y()) <= 1) continue;
                    // Adding 0.5 aims at the cell centre. For example, x 3 with originX 1 and cell
                    // 20 lands at area.x + 70.
                    int startX = area.x + (int) Math.round((node.x() + 0.5 - originX) * cell);
                    int startY = area.y + (int) Math.round((node.y() + 0.5 - originY) * cell);
                    int endX = area.x + (int) Math.round((target.x() + 0.5 - originX) * cell);
                    int endY = area.y + (int) Math.round((target.y() + 0.5 - originY) * cell);
                    if (!visibleArea.intersectsLine(startX, startY, endX, endY)) continue;
                    g.setColor(TitanMapTiles.SILVER);
                    // A wide silver stroke with a thinner background-coloured stroke over it draws
                    // an outlined corridor. At cell 20 the widths are 5.6 and 2.8.
                    g.setStroke(new BasicStroke((float) Math.max(1.5, cell * 0.28)));
                    g.drawLine(startX, startY, endX, endY);
                    g.setColor(TitanMapTiles.BACK);
                    g.setStroke(new BasicStroke((float) Math.max(.6, cell * 0.14)));
                    g.drawLine(startX, startY, endX, endY);
                }
            }
        }
        g.setStroke(new BasicStroke(1));
        for (var entry : positions.entrySet()) {
            LiveWorldMap.Node node = nodes.get(entry.getKey());
            if (node == null || node.z() != renderFloor) continue;
            Point position = entry.getValue();
            // Each edge is rounded on its own, so neighbouring cells meet without gaps even when
            // their widths differ by a pixel.
            int left = area.x + (int) Math.round((position.x - originX) * cell);
            int top = area.y + (int) Math.round((position.y - originY) * cell);
            int right = area.x + (int) Math.round((position.x + 1 - originX) * cell);
            int bottom = area.y + (int) Math.round((position.y + 1 - originY) * cell);
            Rectangle cellBounds = new Rectangle(left, top, right - left, bottom - top);
            if (!visibleArea.intersects(cellBounds)) continue;
            // The door bits are 1 for N, 2 for S, 4 for W and 8 for E, set from neighbours placed
            // in the adjacent cell.
            int doors = 0;
            for (int targetId : node.exits()) {
                Point target = positions.get(targetId);
                if (target == null) continue;
                if (target.x == position.x && target.y == position.y - 1) doors |= 1;
                if (target.x == position.x && target.y == position.y + 1) doors |= 2;
                if (target.x == position.x - 1 && target.y == position.y) doors |= 4;
                if (target.x == position.x + 1 && target.y == position.y) doors |= 8;
            }
            // For absolute nodes the mask is rebuilt from their stated directions, because their
            // exits can point at cells that are not adjacent.
            if (node.absolute()) {
                doors = 0;
                for (String direction : node.directions().values())
                    doors |= switch (direction) {
                        case "N" -> 1; case "S" -> 2; case "W" -> 4; case "E" -> 8; default -> 0;
                    };
            }
            int wallIndex = Math.floorMod(position.x + position.y, 3);
            TitanMapTiles.paint(g, cellBounds, doors);
            String color = notes.getProperty(node.id() + ".color");
            String crop = crops.get(node.id());
            // "Ready to harvest" gets a strong green, "Needs water" an amber, and any other crop
            // state a faint green.
            if (crop != null) {
                g.setColor(crop.equals("Ready to harvest") ? new Color(30, 170, 45, 150)
                        : crop.equals("Needs water") ? new Color(230, 170, 40, 110) : new Color(90, 170, 65, 65));
                g.fill(cellBounds);
            }
            if (color != null)
                try {
                    Color stored = Color.decode(color);
                    g.setColor(new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), 90));
                    g.fill(cellBounds);
                } catch (NumberFormatException ignored) {}
            String iconFile = locationIcon(node);
            BufferedImage icon = skin == null || iconFile == null ? null : skin.image(iconFile);
            // The icon is scaled to fit a square about 65% of the cell and keeps its aspect ratio.
            // For example, cell 40 with mapIconScale 1 and a 64x32 icon gives 26x13, centred in
            // the cell.
            if (icon != null && cell >= 16) {
                int requested = Math.max(1, (int) (cell * 0.65 * TitanTheme.mapIconScale));
                double scale = Math.min((double) requested / icon.getWidth(), (double) requested / icon.getHeight());
                int iconWidth = Math.max(1, (int) (icon.getWidth() * scale));
                int iconHeight = Math.max(1, (int) (icon.getHeight() * scale));
                g.drawImage(icon, left + (cellBounds.width - iconWidth) / 2,
                        top + (cellBounds.height - iconHeight) / 2, iconWidth, iconHeight, null);
            }
            // The badge marks vertical exits: ↕ when both U and D exist, ↑ for U only and ↓ for D
            // only. It is at least 12 pixels wide and always 14 tall.
            if (cell >= 16 && (node.directions().containsValue("U") || node.directions().containsValue("D"))) {
                g.setColor(new Color(15, 15, 23, 230));
                int badgeSize = Math.max(12, (int) (cell * 0.45));
                g.fillRoundRect(left + cellBounds.width - badgeSize, top, badgeSize, 14, 4, 4);
                g.setColor(new Color(225, 196, 255));
                g.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
                String vertical = node.directions().containsValue("U")
                        ? node.directions().containsValue("D") ? "↕" : "↑" : "↓";
                g.drawString(vertical, left + cellBounds.width - badgeSize + 2, top + 11);
            }
            if (flags.containsKey(node.id()) && cell >= 16) {
                g.setColor(new Color(221, 168, 255));
                g.setStroke(new BasicStroke(2));
                g.drawLine(left + 5, top + 5, left + 5, top + cellBounds.height - 4);
                g.fillPolygon(new int[] {left + 5, left + cellBounds.width - 4, left + 5},
                        new int[] {top + 5, top + 11, top + 17}, 3);
            }
            // The markers stack in order: reachable draws an accent square, current draws an oval,
            // and selected draws a gold square on top.
            if (reachable.contains(node.id())) {
                g.setColor(TitanTheme.ACCENT);
                g.setStroke(new BasicStroke(2));
                g.drawRoundRect(left + cellBounds.width / 4, top + cellBounds.height / 4,
                        cellBounds.width / 2, cellBounds.height / 2, 4, 4);
            }
            if (node.id() == current) {
                g.setColor(new Color(187, 96, 248));
                g.setStroke(new BasicStroke(2));
                g.drawOval(left + cellBounds.width / 6, top + cellBounds.height / 6,
                        Math.max(2, cellBounds.width * 2 / 3), Math.max(2, cellBounds.height * 2 / 3));
            }
            if (node.id() == selected) {
                g.setColor(new Color(242, 190, 63));
                g.setStroke(new BasicStroke(1));
                g.drawRoundRect(left + cellBounds.width / 4, top + cellBounds.height / 4,
                        cellBounds.width / 2, cellBounds.height / 2, 5, 5);
            }
        }
        // Labels are drawn after every cell, so neighbouring tiles cannot cover them. Each label
        // sits just right of its cell at mid-height, on a padded light box.
        if (cell >= 10) {
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            for (LiveWorldMap.Node node : nodes.values()) {
                String label = notes.getProperty(node.id() + "");
                Point position = positions.get(node.id());
                if (label == null || label.isBlank() || position == null || node.z() != renderFloor) continue;
                int labelX = area.x + (int) Math.round((position.x + 1 - originX) * cell);
                int labelY = area.y + (int) Math.round((position.y + .5 - originY) * cell);
                g.setColor(new Color(240, 237, 214, 235));
                g.fillRect(labelX, labelY - 12, g.getFontMetrics().stringWidth(label) + 6, 16);
                g.setColor(new Color(64, 30, 75));
                g.drawString(label, labelX + 3, labelY);
            }
        }
        // Region names are painted last, over cells and labels, from the per-floor rectangles
        // built above. MapLabels202.begin runs immediately before them.
        if (showRegions) {
        MapLabels202.begin();
        RegionLabels209.paint(g, area, visibleArea, floorRegions, originX, originY, cell);
        }
        g.dispose();
    }
}
