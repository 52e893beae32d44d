/*
 * Paints the client's dark frame decoration with Java2D: gradient panels, layered rounded borders
 * with braids, corner flourishes and gems, a scaled engraving behind the map, a custom title bar
 * and a progress bar. Each painting entry point first offers the work to HolidaySkins206 and stops
 * if that reports it drew. The crest and map texture come from load; until it succeeds, painting
 * falls back to plain shapes and fills.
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

/** Dark chrome: panels, ornate borders, map background, title bar and progress bar. */
final class RealmChrome127 {
    static final Color BLACK = new Color(8, 10, 15), SILVER = new Color(155, 153, 168);
    static final Color LIGHT = new Color(226, 218, 240), PURPLE = new Color(167, 84, 225);
    static BufferedImage crest, mapTexture; static Path loadedHome;
    /**
     * Access-ordered, so iteration starts at the least recently used scaled image; mapBackground
     * relies on this to evict.
     */
    static final Map<String, BufferedImage> mapSizes = new LinkedHashMap<>(8, .75F, true);

    /**
     * Reloads only when the normalized home path changes. Scaled map images are dropped too, since
     * they came from the old texture, and a failed read leaves its image null.
     */
    static synchronized void load(Path home) {
        Path normalized = home.toAbsolutePath().normalize();
        if (normalized.equals(loadedHome)) return; loadedHome = normalized; mapSizes.clear();
        crest = null; mapTexture = null;
        try { crest = AssetStore101.readNow(normalized.resolve("assets/ui127/dragon-crest.png")); } catch (Exception ignored) {}
        try { mapTexture = AssetStore101.readNow(normalized.resolve("assets/ui127/map-engraving.png")); } catch (Exception ignored) {}
    }

    /**
     * Returns an antialiased copy of base; the caller owns it and must dispose it.
     */
    static Graphics2D graphics(Graphics base) {
        Graphics2D g = (Graphics2D) base.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void panel(Graphics g, int x, int y, int w, int h) {
        if (HolidaySkins206.background(g, x, y, w, h)) return;
        if (w < 1 || h < 1) return;
        Graphics2D g2 = graphics(g);
        g2.setPaint(new GradientPaint(x, y, new Color(17, 19, 25), x, y + h, BLACK)); g2.fillRect(x, y, w, h); g2.dispose();
        border(g, x, y, w, h);
    }

    static void border(Graphics g, int x, int y, int w, int h) {
        if (HolidaySkins206.border(g, x, y, w, h)) return;
        if (w < 5 || h < 5) return;
        Graphics2D g2 = graphics(g); g2.translate(x, y); g2.clipRect(0, 0, w, h);
        // Boxes at least 140 by 95 get the ornate style: corner radius 17, an opaque inner line,
        // braids and corner flourishes, plus a top centre gem from 400 wide. Smaller boxes get
        // radius 4 and a faint inner line.
        boolean ornate = w >= 140 && h >= 95; int arc = ornate ? 17 : 4;
        Shape outline = outline(w, h, arc, 1.5);
        g2.setStroke(new BasicStroke(3F)); g2.setColor(new Color(37, 30, 46)); g2.draw(outline);
        g2.setStroke(new BasicStroke(1F));
        g2.setPaint(new GradientPaint(0, 0, LIGHT, 0, 48, new Color(115, 106, 131))); g2.draw(outline);
        g2.setColor(new Color(91, 86, 104, ornate ? 255 : 85)); g2.draw(outline(w, h, arc, 4));
        if (!ornate) { g2.dispose(); return; }
        braid(g2, w, h); corner(g2, 0, 0, 1, 1); corner(g2, w, 0, -1, 1); corner(g2, 0, h, 1, -1); corner(g2, w, h, -1, -1);
        if (w >= 400) {
            int center = w / 2; g2.setColor(SILVER);
            g2.drawLine(center - 28, 2, center - 9, 5); g2.drawLine(center + 9, 5, center + 28, 2);
            gem(g2, center, 4, 4, 2);
        }
        g2.dispose();
    }

    /**
     * Repeats curls every 38 px along the top edge and every 48 px down both sides, keeping about
     * 42 px clear at each end. For w = 200 the top curls start at x = 42, 80, 118 and 156.
     */
    static void braid(Graphics2D g2, int w, int h) {
        g2.setStroke(new BasicStroke(.7F));
        for (int x = 42; x < w - 42; x += 38) {
            Path2D p = new Path2D.Double(); p.moveTo(x, 2); p.curveTo(x + 7, 7, x + 18, 0, x + 25, 3); p.curveTo(x + 20, 6, x + 13, 5, x + 9, 2);
            g2.setColor(new Color(112, 99, 133)); g2.draw(p);
        }
        for (int y = 43; y < h - 42; y += 48) {
            Path2D p = new Path2D.Double(); p.moveTo(2, y); p.curveTo(8, y + 9, 1, y + 20, 3, y + 30);
            // The right side reuses the left curl mirrored about x = w - 1. It is drawn on a
            // separate copy so g2's transform is untouched.
            g2.setColor(new Color(107, 94, 125)); g2.draw(p); Graphics2D g = (Graphics2D) g2.create();
            g.translate(w - 1, 0); g.scale(-1, 1); g.draw(p); g.dispose();
        }
    }

    /**
     * Builds a rounded rectangle inset from the box edges, with a corner radius of arc - inset but
     * at least 1. With arc 17 and inset 1.5 the radius is 15.5 and the right edge is w - 2.5. A
     * plain border's inner line (arc 4, inset 4) falls back to radius 1.
     */
    static Shape outline(int w, int h, int arc, double inset) {
        double r = Math.max(1, arc - inset), right = w - 1 - inset, bottom = h - 1 - inset;
        Path2D path = new Path2D.Double(); path.moveTo(inset + r, inset); path.lineTo(right - r, inset); path.quadTo(right, inset, right, inset + r);
        path.lineTo(right, bottom - r); path.quadTo(right, bottom, right - r, bottom); path.lineTo(inset + r, bottom);
        path.quadTo(inset, bottom, inset, bottom - r); path.lineTo(inset, inset + r); path.quadTo(inset, inset, inset + r, inset); path.closePath();
        return path;
    }

    /**
     * The flourish is defined for the top-left corner; sx and sy of -1 mirror it, so corner(g, w,
     * 0, -1, 1) draws the top-right one. Stroking thick near-black, then thin silver, gives an
     * outlined line.
     */
    static void corner(Graphics2D base, int x, int y, int sx, int sy) {
        Graphics2D g = (Graphics2D) base.create(); g.translate(x, y); g.scale(sx, sy);
        Path2D b = new Path2D.Double(); b.moveTo(2, 31); b.curveTo(3, 19, 8, 19, 13, 14); b.curveTo(22, 7, 19, 3, 32, 2);
        b.moveTo(5, 27); b.curveTo(6, 16, 18, 19, 20, 8); b.moveTo(3, 6); b.curveTo(3, 1, 17, 1, 17, 7); b.curveTo(17, 17, 1, 18, 3, 6);
        g.setColor(new Color(2, 2, 4)); g.setStroke(new BasicStroke(3)); g.draw(b); g.setColor(SILVER); g.setStroke(new BasicStroke(1)); g.draw(b);
        gem(g, 9, 9, 5, 6); g.dispose();
    }

    /**
     * Diamond centred on (cx, cy) with half-width dx and half-height dy, shaded light to dark
     * purple, then outlined and given a translucent highlight.
     */
    static void gem(Graphics2D g2, int cx, int cy, int dx, int dy) {
        Polygon p = new Polygon(new int[] {cx, cx + dx, cx, cx - dx}, new int[] {cy - dy, cy, cy + dy, cy}, 4);
        g2.setPaint(new GradientPaint(cx - dx, cy - dy, new Color(225, 182, 255), cx + dx, cy + dy, new Color(76, 12, 132)));
        g2.fill(p); g2.setColor(new Color(219, 194, 246)); g2.draw(p);
        g2.setColor(new Color(239, 224, 255, 170)); g2.drawLine(cx, cy - dy + 1, cx - 1, cy);
    }

    /** Draws the engraving texture over the map area, caching scaled copies per area size. */
    static void mapBackground(Graphics2D g2, Rectangle area) {
        if (HolidaySkins206.map(g2, area)) return;
        g2.setColor(new Color(15, 20, 27)); g2.fill(area); if (mapTexture == null) return;
        Graphics2D mg = (Graphics2D) g2.create(); mg.clip(area); mg.setComposite(AlphaComposite.SrcOver.derive(.36F));
        // Cached copies are keyed only by size, such as "800x600", not by position.
        String key = area.width + "x" + area.height; BufferedImage scaled = mapSizes.get(key);
        if (scaled == null) {
            scaled = new BufferedImage(Math.max(1, area.width), Math.max(1, area.height), BufferedImage.TYPE_INT_RGB);
            Graphics2D s = scaled.createGraphics(); s.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Scaling by the larger ratio makes the texture cover the whole area, cropping the
            // overflow evenly. With an 800x600 area and a 400x400 texture the scale is max(2, 1.5)
            // = 2, so the 800x800 image is drawn at y = -100.
            double scale = Math.max(area.width / (double) mapTexture.getWidth(), area.height / (double) mapTexture.getHeight());
            int w = (int) Math.ceil(mapTexture.getWidth() * scale), h = (int) Math.ceil(mapTexture.getHeight() * scale);
            s.drawImage(mapTexture, (area.width - w) / 2, (area.height - h) / 2, w, h, null); s.dispose();
            // Before a fifth size is added the least recently used one is removed, so at most four
            // copies are held.
            if (mapSizes.size() >= 4) mapSizes.remove(mapSizes.keySet().iterator().next()); mapSizes.put(key, scaled);
        }
        mg.drawImage(scaled, area.x, area.y, null); mg.dispose();
    }

    /**
     * Only BorderLayout roots without a TitleBar are changed. The bar is at least 48 px tall and
     * keeps a taller previous north component's height.
     */
    static void installTitle(JFrame frame, JComponent root) {
        if (!(root.getLayout() instanceof BorderLayout border)) return;
        Component old = border.getLayoutComponent(BorderLayout.NORTH);
        if (old instanceof TitleBar) return;
        int height = old == null ? 48 : Math.max(48, old.getPreferredSize().height);
        if (old != null) root.remove(old);
        root.add(new TitleBar(frame, height), BorderLayout.NORTH);
    }

    static final class TitleBar extends JPanel {
        final JFrame frame;
        TitleBar(JFrame owner, int height) {
            super(new BorderLayout()); frame = owner; setName("Realm title bar");
            setPreferredSize(new Dimension(100, height)); setOpaque(false);
            JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 5)); controls.setOpaque(false);
            controls.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
            for (String symbol : new String[] {"−", "□", "×"}) {
                JButton b = new JButton(symbol); b.setName(symbol.equals("−") ? "Minimize" : symbol.equals("□") ? "Maximize or restore" : "Close client"); b.setToolTipText(b.getName());
                b.getAccessibleContext().setAccessibleName(b.getName()); b.putClientProperty("titan.primary", true);
                b.setPreferredSize(new Dimension(30, 30)); b.setMargin(new Insets(0, 0, 0, 0));
                // Close sends a WINDOW_CLOSING event rather than disposing, so the frame's close
                // operation and window listeners decide what happens.
                b.addActionListener(e -> { if (symbol.equals("−")) owner.setState(Frame.ICONIFIED); else if (symbol.equals("□")) owner.setExtendedState(owner.getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH); else owner.dispatchEvent(new WindowEvent(owner, WindowEvent.WINDOW_CLOSING)); });
                controls.add(b);
            }
            add(controls, BorderLayout.EAST);
            MouseAdapter drag = new MouseAdapter() {
                Point click, start;
                // Screen coordinates are used because the bar moves with the window. Each drag
                // sets the window to its press position plus the pointer's delta, and dragging is
                // ignored while maximized.
                @Override public void mousePressed(MouseEvent e) { if (!SwingUtilities.isLeftMouseButton(e)) return; click = e.getLocationOnScreen(); start = owner.getLocation(); }
                @Override public void mouseDragged(MouseEvent e) {
                    if (click == null || owner.getExtendedState() == Frame.MAXIMIZED_BOTH) return;
                    Point now = e.getLocationOnScreen(); owner.setLocation(start.x + now.x - click.x, start.y + now.y - click.y);
                }
                @Override public void mouseReleased(MouseEvent e) { click = null; }
                @Override public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                    owner.setExtendedState(owner.getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH); }
            };
            addMouseListener(drag); addMouseMotionListener(drag);
        }
        @Override protected void paintComponent(Graphics base) {
            Graphics2D g = graphics(base); panel(g, 0, 0, getWidth(), getHeight()); HolidaySkins206.title(base, this); braid(g, getWidth(), getHeight());
            int center = getWidth() / 2 - 25, h = getHeight();
            g.setFont(new Font("Georgia", Font.PLAIN, Math.min(30, h - 12))); g.setColor(TitanTheme.TEXT);
            // The crest is scaled to height h - 4 keeping its aspect ratio, with width capped at
            // 138; without a crest, a 34 px slot holds a gem.
            int emblemWidth = crest == null ? 34 : Math.min(138, (int) (crest.getWidth() * (h - 4.0) / crest.getHeight()));
            String first = "TitanSwords", second = "& Sorcery"; int a = g.getFontMetrics().stringWidth(first), b = g.getFontMetrics().stringWidth(second);
            // The whole group is centred on a point 25 px left of the middle: first word, 12 px
            // gap, emblem, 12 px gap, second word.
            int start = center - (a + b + emblemWidth + 24) / 2;
            g.drawString(first, start, (h - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent());
            if (crest != null) SharpImages100.draw(g, crest, start + a + 12, 2, emblemWidth, h - 4);
            else gem(g, start + a + 12 + emblemWidth / 2, h / 2, 8, 16);
            g.setColor(TitanTheme.TEXT); g.drawString(second, start + a + emblemWidth + 24, (h - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent());
            corner(g, 0, 0, 1, 1); corner(g, getWidth(), 0, -1, 1); g.dispose();
        }
    }

    static final class ProgressUI extends BasicProgressBarUI {
        /**
         * Paints a black background and a 2 px purple strip along the bottom, sized by the
         * completed fraction and hidden once the value reaches the maximum. The bar's string is
         * centred but starts no further left than x = 4.
         */
        @Override public void paint(Graphics base, JComponent c) {
            Graphics2D g = graphics(base); int w = c.getWidth(), h = c.getHeight(); g.setColor(BLACK); g.fillRect(0, 0, w, h);
            if (progressBar.getValue() < progressBar.getMaximum()) { g.setColor(PURPLE); g.fillRect(0, h - 2, (int) (w * progressBar.getPercentComplete()), 2); }
            String text = progressBar.getString(); g.setFont(new Font(Font.DIALOG, Font.PLAIN, 12)); g.setColor(new Color(141, 175, 211));
            g.drawString(text, Math.max(4, (w - g.getFontMetrics().stringWidth(text)) / 2), (h - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent()); g.dispose();
        }
    }
}
