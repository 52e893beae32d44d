/*
 * Loads a crest and a map texture into shared static fields and provides the paint helpers that
 * use them. panel fills a gradient and then calls border. border picks a plain or ornate frame by
 * size and builds it from outline, braid, corner and gem. mapBackground keeps a small
 * least-recently-used cache of the texture scaled to each requested size. installTitle replaces
 * the north component of a BorderLayout root with a TitleBar, which paints with the same helpers
 * and moves, maximises or closes its frame.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Crafted borders and reusable panels for menus and dense dark windows.
 */
final class RealmChrome127 {
    /**
     * Shared palette. BLACK is also the bottom stop of panel's gradient and the background of
     * ProgressUI.
     */
    static final Color BLACK = new Color(8, 10, 15);
    static final Color SILVER = new Color(155, 153, 168);
    static final Color LIGHT = new Color(226, 218, 240);
    static final Color PURPLE = new Color(167, 84, 225);
    static BufferedImage crest;
    static BufferedImage mapTexture;
    static Path loadedHome;
    /**
     * The third constructor argument makes this LinkedHashMap access-ordered, so get moves an
     * entry to the end and the first key in iteration is the least recently used; mapBackground
     * evicts through that order.
     */
    static final Map<String, BufferedImage> mapSizes = new LinkedHashMap<>(8, 0.75f, true);

    /**
     * Keyed on the absolute, normalised path, so a repeat call with an equivalent home returns
     * early and keeps the cached images. A different home clears the size cache and both images
     * before reading again.
     */
    static synchronized void load(Path home) {
        Path key = home.toAbsolutePath().normalize();
        if (key.equals(loadedHome)) return;
        loadedHome = key;
        mapSizes.clear();
        crest = null;
        mapTexture = null;
        try {
            // Each asset is read on its own, so one failed read leaves only that image null and
            // its painters fall back: TitleBar draws a gem instead of the crest, and mapBackground
            // keeps the plain fill.
            crest = AssetStore101.readNow(key.resolve("assets/ui127/dragon-crest.png"));
        } catch (Exception ignored) {}
        try {
            mapTexture = AssetStore101.readNow(key.resolve("assets/ui127/map-engraving.png"));
        } catch (Exception ignored) {}
    }

    /**
     * Works on a copy so the hints, and any transform or clip callers add later, never reach the
     * caller's Graphics; every caller must dispose the copy.
     */
    static Graphics2D graphics(Graphics graphics) {
        Graphics2D output = (Graphics2D) graphics.create();
        output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        output.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return output;
    }

    static void panel(Graphics graphics, int x, int y, int width, int height) {
        if (width < 1 || height < 1) return;
        Graphics2D output = graphics(graphics);
        output.setPaint(new GradientPaint(x, y, new Color(17, 19, 25), x, y + height, BLACK));
        output.fillRect(x, y, width, height);
        // The fill's copy is disposed first, and border makes its own copy from the original
        // graphics, so the gradient paint does not carry over into the frame.
        output.dispose();
        border(graphics, x, y, width, height);
    }

    static void border(Graphics graphics, int x, int y, int width, int height) {
        // Below 5 pixels the 4-pixel inner outline would have no room, so nothing is drawn.
        if (width < 5 || height < 5) return;
        Graphics2D output = graphics(graphics);
        output.translate(x, y);
        output.clipRect(0, 0, width, height);
        // For example, a 200 by 100 box is ornate, with radius 17, braid and four corner scrolls,
        // and an opaque inner line. A 100 by 100 box gets radius 4 and an inner line at alpha 85.
        boolean ornate = width >= 140 && height >= 95;
        int radius = ornate ? 17 : 4;
        Shape outer = outline(width, height, radius, 1.5);
        // The 3-pixel dark stroke is drawn first and the 1-pixel light stroke over the same path,
        // leaving a dark edge on both sides of the light line.
        output.setStroke(new BasicStroke(3f));
        output.setColor(new Color(37, 30, 46));
        output.draw(outer);
        output.setStroke(new BasicStroke(1f));
        // The gradient is acyclic, so it fades over the top 48 pixels and every point below that
        // uses the darker end colour.
        output.setPaint(new GradientPaint(0, 0, LIGHT, 0, 48, new Color(115, 106, 131)));
        output.draw(outer);
        output.setColor(new Color(91, 86, 104, ornate ? 255 : 85));
        output.draw(outline(width, height, radius, 4));
        if (ornate) {
            braid(output, width, height);
            corner(output, 0, 0, 1, 1);
            corner(output, width, 0, -1, 1);
            corner(output, 0, height, 1, -1);
            corner(output, width, height, -1, -1);
            // The top-centre ornament appears only from 400 wide: two short lines slope down
            // toward the middle and leave an 18-pixel gap, which the small gem fills.
            if (width >= 400) {
                int middle = width / 2;
                output.setColor(SILVER);
                output.drawLine(middle - 28, 2, middle - 9, 5);
                output.drawLine(middle + 9, 5, middle + 28, 2);
                gem(output, middle, 4, 4, 2);
            }
        }
        output.dispose();
    }

    /**
     * Top ribbons start 42 pixels in and repeat every 38 while the start is under width minus 42;
     * a 200-wide frame gets starts at 42, 80, 118 and 156. Side ribbons repeat every 48 from 43
     * and are drawn on the left edge. The stroke is left at 0.7 on the caller's graphics.
     */
    static void braid(Graphics2D output, int width, int height) {
        output.setStroke(new BasicStroke(0.7f));
        for (int segment = 42; segment < width - 42; segment += 38) {
            Path2D ribbon = new Path2D.Double();
            ribbon.moveTo(segment, 2);
            ribbon.curveTo(segment + 7, 7, segment + 18, 0, segment + 25, 3);
            ribbon.curveTo(segment + 20, 6, segment + 13, 5, segment + 9, 2);
            output.setColor(new Color(112, 99, 133));
            output.draw(ribbon);
        }
        for (int segment = 43; segment < height - 42; segment += 48) {
            Path2D ribbon = new Path2D.Double();
            ribbon.moveTo(2, segment);
            ribbon.curveTo(8, segment + 9, 1, segment + 20, 3, segment + 30);
            output.setColor(new Color(107, 94, 125));
            output.draw(ribbon);
            // The right-hand copy flips x about width minus 1, so one path serves both sides.
            Graphics2D right = (Graphics2D) output.create();
            right.translate(width - 1, 0);
            right.scale(-1, 1);
            right.draw(ribbon);
            right.dispose();
        }
    }

    /**
     * Builds a rounded rectangle pulled in by inset on every side, with quadratic corners of
     * radius minus inset, never below 1. For width 200, radius 17 and inset 4: r is 13, the right
     * edge is at 195, and the top line runs from x 17 to 182.
     */
    static Shape outline(int width, int height, int radius, double inset) {
        double r = Math.max(1, radius - inset);
        double right = width - 1 - inset;
        double bottom = height - 1 - inset;
        Path2D path = new Path2D.Double();
        path.moveTo(inset + r, inset);
        path.lineTo(right - r, inset);
        path.quadTo(right, inset, right, inset + r);
        path.lineTo(right, bottom - r);
        path.quadTo(right, bottom, right - r, bottom);
        path.lineTo(inset + r, bottom);
        path.quadTo(inset, bottom, inset, bottom - r);
        path.lineTo(inset, inset + r);
        path.quadTo(inset, inset, inset + r, inset);
        path.closePath();
        return path;
    }

    /**
     * Scaling by plus or minus 1 mirrors one scroll into any corner; (width, 0, -1, 1) draws it
     * leftward from the top-right corner. It is drawn near-black at 3 pixels and silver at 1 pixel
     * for an outlined look, and the gem at (9, 9) is mirrored along with it.
     */
    static void corner(Graphics2D graphics, int x, int y, int horizontal, int vertical) {
        Graphics2D output = (Graphics2D) graphics.create();
        output.translate(x, y);
        output.scale(horizontal, vertical);
        Path2D scroll = new Path2D.Double();
        scroll.moveTo(2, 31);
        scroll.curveTo(3, 19, 8, 19, 13, 14);
        scroll.curveTo(22, 7, 19, 3, 32, 2);
        scroll.moveTo(5, 27);
        scroll.curveTo(6, 16, 18, 19, 20, 8);
        scroll.moveTo(3, 6);
        scroll.curveTo(3, 1, 17, 1, 17, 7);
        scroll.curveTo(17, 17, 1, 18, 3, 6);
        output.setColor(new Color(2, 2, 4));
        output.setStroke(new BasicStroke(3f));
        output.draw(scroll);
        output.setColor(SILVER);
        output.setStroke(new BasicStroke(1f));
        output.draw(scroll);
        gem(output, 9, 9, 5, 6);
        output.dispose();
    }

    /**
     * Draws a diamond with the given half extents around (x, y), shaded light at the top-left to
     * dark at the bottom-right, with a translucent highlight from near the top point to the
     * centre. It uses the caller's stroke and leaves the caller's paint and colour changed.
     */
    static void gem(Graphics2D output, int x, int y, int halfWidth, int halfHeight) {
        Polygon stone = new Polygon(new int[]{x, x + halfWidth, x, x - halfWidth}, new int[]{y - halfHeight, y, y + halfHeight, y}, 4);
        output.setPaint(new GradientPaint(x - halfWidth, y - halfHeight, new Color(225, 182, 255), x + halfWidth, y + halfHeight, new Color(76, 12, 132)));
        output.fill(stone);
        output.setColor(new Color(219, 194, 246));
        output.draw(stone);
        output.setColor(new Color(239, 224, 255, 170));
        output.drawLine(x, y - halfHeight + 1, x - 1, y);
    }

    static void mapBackground(Graphics2D graphics, Rectangle bounds) {
        // The solid fill goes on the caller's graphics, so the area is covered even when no
        // texture loaded.
        graphics.setColor(new Color(15, 20, 27));
        graphics.fill(bounds);
        if (mapTexture == null) return;
        Graphics2D output = (Graphics2D) graphics.create();
        output.clip(bounds);
        output.setComposite(AlphaComposite.SrcOver.derive(0.36f));
        // Only the size forms the key because the cached tile does not depend on the bounds'
        // position. load clears the cache whenever the texture can change.
        String sizeKey = bounds.width + "x" + bounds.height;
        BufferedImage textured = mapSizes.get(sizeKey);
        if (textured == null) {
            textured = new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height), BufferedImage.TYPE_INT_RGB);
            Graphics2D tile = textured.createGraphics();
            tile.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Cover scaling takes the larger ratio, so the image fills both sides and is centred
            // with the overflow cropped. A 512 by 512 texture in 800 by 600 bounds scales by
            // 1.5625 and is drawn 800 by 800 at y offset -100.
            double scale = Math.max(bounds.width / (double) mapTexture.getWidth(), bounds.height / (double) mapTexture.getHeight());
            int scaledWidth = (int) Math.ceil(mapTexture.getWidth() * scale);
            int scaledHeight = (int) Math.ceil(mapTexture.getHeight() * scale);
            tile.drawImage(mapTexture, (bounds.width - scaledWidth) / 2, (bounds.height - scaledHeight) / 2, scaledWidth, scaledHeight, null);
            tile.dispose();
            // The cache holds at most four sizes; the first key in an access-ordered map is the
            // least recently used, so that one goes.
            if (mapSizes.size() >= 4) mapSizes.remove(mapSizes.keySet().iterator().next());
            mapSizes.put(sizeKey, textured);
        }
        // The tile goes through the 36% alpha composite, so the dark fill shows through it.
        output.drawImage(textured, bounds.x, bounds.y, null);
        output.dispose();
    }

    static void installTitle(JFrame frame, JComponent root) {
        // Returns without change unless the root uses a BorderLayout. A second call finds the
        // TitleBar already in the north position and does nothing.
        if (!(root.getLayout() instanceof BorderLayout layout)) return;
        Component old = layout.getLayoutComponent(BorderLayout.NORTH);
        if (old instanceof TitleBar) return;
        // The new bar is 48 pixels high, or the replaced component's preferred height when that is
        // taller.
        int height = old == null ? 48 : Math.max(48, old.getPreferredSize().height);
        if (old != null) root.remove(old);
        root.add(new TitleBar(frame, height), BorderLayout.NORTH);
    }

    static final class TitleBar extends JPanel {
        final JFrame frame;
        TitleBar(JFrame owner, int height) {
            super(new BorderLayout());
            frame = owner;
            setName("Realm title bar");
            setPreferredSize(new Dimension(100, height));
            setOpaque(false);
            JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 5));
            controls.setOpaque(false);
            controls.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
            // Each label is also the key the action listener tests. The name, tooltip and
            // accessible name all come from the same mapping.
            for (String label : new String[]{"−", "□", "×"}) {
                JButton button = new JButton(label);
                button.setName(label.equals("−") ? "Minimize" : label.equals("□") ? "Maximize or restore" : "Close client");
                button.setToolTipText(button.getName());
                button.getAccessibleContext().setAccessibleName(button.getName());
                button.putClientProperty("titan.primary", Boolean.TRUE);
                button.setPreferredSize(new Dimension(30, 30));
                button.setMargin(new Insets(0, 0, 0, 0));
                button.addActionListener(event -> {
                    if (label.equals("−")) owner.setState(Frame.ICONIFIED);
                    else if (label.equals("□")) owner.setExtendedState(owner.getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
                    else owner.dispatchEvent(new WindowEvent(owner, WindowEvent.WINDOW_CLOSING));
                });
                controls.add(button);
            }
            add(controls, BorderLayout.EAST);
            MouseAdapter drag = new MouseAdapter() {
                // Screen coordinates are used because the bar moves with the frame;
                // component-relative positions would shift under the cursor during the drag.
                Point press, origin;
                public void mousePressed(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) return;
                    press = event.getLocationOnScreen();
                    origin = owner.getLocation();
                }
                public void mouseDragged(MouseEvent event) {
                    // Dragging does nothing while the frame is maximised or when no left press
                    // started it; releasing clears the press.
                    if (press == null || owner.getExtendedState() == Frame.MAXIMIZED_BOTH) return;
                    Point current = event.getLocationOnScreen();
                    owner.setLocation(origin.x + current.x - press.x, origin.y + current.y - press.y);
                }
                public void mouseReleased(MouseEvent event) { press = null; }
                public void mouseClicked(MouseEvent event) {
                    // A left double-click toggles maximise and restore, the same as the middle
                    // button.
                    if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                        owner.setExtendedState(owner.getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
                    }
                }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }
        protected void paintComponent(Graphics graphics) {
            Graphics2D output = graphics(graphics);
            panel(output, 0, 0, getWidth(), getHeight());
            // panel already drew a border. A 48-high bar is below the ornate height, so its border
            // is plain, and the braid is added here on purpose.
            braid(output, getWidth(), getHeight());
            // The title group is centred 25 pixels left of the bar's midpoint.
            int centre = getWidth() / 2 - 25;
            int available = getHeight();
            // The font size follows the bar height minus 12, capped at 30: a 48-high bar gives 30
            // and a 36-high bar gives 24.
            output.setFont(new Font("Georgia", Font.PLAIN, Math.min(30, available - 12)));
            output.setColor(TitanTheme.TEXT);
            // The crest is scaled to the bar height minus 4, keeping its aspect ratio, and capped
            // at 138. For a 200 by 100 crest in a 48-high bar the width is 88. Without a crest, a
            // 34-wide slot holds a gem.
            int emblemWidth = crest == null ? 34 : Math.min(138, (int) (crest.getWidth() * (available - 4.0) / crest.getHeight()));
            String left = "TitanSwords";
            String right = "& Sorcery";
            // The total width is both strings, the emblem and two 12-pixel gaps; x centres that
            // total on centre.
            int width = output.getFontMetrics().stringWidth(left)
                + output.getFontMetrics().stringWidth(right) + emblemWidth + 24;
            int x = centre - width / 2;
            // The baseline is the vertical centre of the line height plus the ascent, so the text
            // sits centred in the bar.
            output.drawString(left, x, (available - output.getFontMetrics().getHeight()) / 2 + output.getFontMetrics().getAscent());
            if (crest != null) SharpImages100.draw(output, crest, x + output.getFontMetrics().stringWidth(left) + 12, 2, emblemWidth, available - 4);
            else gem(output, x + output.getFontMetrics().stringWidth(left) + 12 + emblemWidth / 2, available / 2, 8, 16);
            output.setColor(TitanTheme.TEXT);
            output.drawString(right, x + output.getFontMetrics().stringWidth(left) + emblemWidth + 24,
                (available - output.getFontMetrics().getHeight()) / 2 + output.getFontMetrics().getAscent());
            // Only the top corners are drawn.
            corner(output, 0, 0, 1, 1);
            corner(output, getWidth(), 0, -1, 1);
            output.dispose();
        }
    }

    /**
     * Paints a black background, with a 2-pixel purple line along the bottom whose length is the
     * completed fraction. For example, a 200-wide bar at 0.5 gets a 100-pixel line. The line is
     * hidden once the value reaches the maximum. Text is drawn whether or not string painting is
     * on, and is kept at least 4 pixels from the left when it is wider than the bar.
     */
    static final class ProgressUI extends BasicProgressBarUI {
        public void paint(Graphics graphics, JComponent component) {
            Graphics2D output = graphics(graphics);
            int width = component.getWidth();
            int height = component.getHeight();
            output.setColor(BLACK);
            output.fillRect(0, 0, width, height);
            if (progressBar.getValue() < progressBar.getMaximum()) {
                output.setColor(PURPLE);
                output.fillRect(0, height - 2, (int) (width * progressBar.getPercentComplete()), 2);
            }
            String text = progressBar.getString();
            output.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
            output.setColor(new Color(141, 175, 211));
            output.drawString(text, Math.max(4, (width - output.getFontMetrics().stringWidth(text)) / 2), (height - output.getFontMetrics().getHeight()) / 2 + output.getFontMetrics().getAscent());
            output.dispose();
        }
    }
}
