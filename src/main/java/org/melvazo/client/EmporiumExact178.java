/*
 * Builds a fixed-artwork Emporium screen and its content pages by placing every component on
 * reference coordinates and scaling them to the current size. install empties the host and re-adds
 * its nav, content, balance and a set of invisible hit buttons, which it stores as host client
 * properties. layout then maps those reference rectangles from a 1536x1024 canvas onto the host,
 * and drawNav paints the nav rows on the same scale. Page builders place children in a 1108-wide
 * design space that DesignPanel rescales on each layout. Buttons that mirror components on
 * host.host register listener removals in host.cleanup178.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedString;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicButtonUI;

import org.melvazo.shared.TitaniumPackages;

/** Reference-image geometry and shared page builders for exact Emporium artwork. */
final class EmporiumExact178 {
    /**
     * Null-layout page whose width follows the viewport and whose height grows in proportion, so
     * the page scrolls only vertically.
     */
    static final class DesignPanel extends JPanel implements Scrollable {
        final int designHeight;
        DesignPanel(int height) { super(null); designHeight = height; setBackground(EmporiumArt178.BG); }
        @Override public Dimension getPreferredSize() {
            // Outside a viewport, or before the viewport has a width, 1108 is used. Example: a
            // viewport 554 wide with designHeight 693 gives a height of ceil(346.5) = 347.
            int w = getParent() instanceof JViewport v ? v.getWidth() : 1108;
            if (w < 1) w = 1108;
            return new Dimension(w, (int) Math.ceil(designHeight * w / 1108.0));
        }
        /**
         * The factor is the current width over the design width, so at 1108 wide every child keeps
         * its design bounds.
         */
        @Override public void doLayout() { scale(this, getWidth() / 1108.0); }
        /**
         * The first visit stores each JComponent's bounds and font as client properties. Later
         * visits always scale from those stored values, so repeated layouts never build up
         * rounding error. Example at f = 0.5: design (35,145,175,47) becomes (18,73,88,24). The
         * method descends only into nested null-layout JPanels, and it never touches children that
         * are not JComponents.
         */
        static void scale(Container c, double f) { for (Component child : c.getComponents()) if (child instanceof JComponent j) {
            Rectangle d = (Rectangle) j.getClientProperty("design178Bounds");
            if (d == null) { d = child.getBounds(); j.putClientProperty("design178Bounds", d); }
            child.setBounds((int) Math.round(d.x * f), (int) Math.round(d.y * f), (int) Math.round(d.width * f), (int) Math.round(d.height * f));
            Font base = (Font) j.getClientProperty("design178Font");
            if (base == null) { base = child.getFont(); j.putClientProperty("design178Font", base); }
            // A component with no font keeps none, and only its bounds are scaled.
            if (base != null) child.setFont(base.deriveFont((float) (base.getSize2D() * f)));
            if (child instanceof JPanel p && p.getLayout() == null) scale(p, f);
        } }
        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(1108, 693); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 24; }
        /**
         * A block scroll moves one visible height less 24, so one unit-increment strip of the
         * previous view stays on screen.
         */
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height - 24; }
        /**
         * Tracking the width removes the horizontal scrollbar. Not tracking the height lets the
         * page grow taller than the viewport and scroll.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Ornamental border painted from one shared 120x120 image, whatever size the component has.
     */
    static final class FrameBorder extends AbstractBorder {
        final int inset; FrameBorder(int inset) { this.inset = inset; }
        /**
         * Built once when the class initialises and shared by every instance.
         */
        static final BufferedImage TILE = tile();
        @Override public Insets getBorderInsets(Component c) {
            // Inset 27, the one install uses for the content pane, gets a 24-pixel bottom. Every
            // other inset is uniform on all sides.
            return new Insets(inset, inset, inset == 27 ? 24 : inset, inset);
        }
        /**
         * Draws a gradient octagon outline, a purple inner octagon and a diamond near each corner.
         * The centre is left transparent.
         */
        static BufferedImage tile() {
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new LinearGradientPaint(0, 0, 120, 0, new float[]{0, .5f, 1},
                new Color[]{new Color(71, 62, 81), new Color(234, 219, 234), new Color(86, 64, 94)}));
            g.setStroke(new BasicStroke(3)); g.drawPolygon(new int[]{16,104,117,117,104,16,3,3}, new int[]{3,3,16,104,117,117,104,16}, 8);
            g.setColor(new Color(136, 66, 170)); g.setStroke(new BasicStroke(2)); g.drawPolygon(new int[]{19,101,111,111,101,19,9,9}, new int[]{9,9,19,101,111,111,101,19}, 8);
            g.setStroke(new BasicStroke(1)); for (int x : new int[]{12,108}) for (int y : new int[]{12,108}) {
                Polygon d = new Polygon(new int[]{x,x+8,x,x-8}, new int[]{y-10,y,y+10,y}, 4);
                g.setColor(new Color(173, 90, 221)); g.fill(d); g.setColor(new Color(227, 195, 246)); g.draw(d);
            }
            g.dispose(); return img;
        }
        // Nine-slice of TILE: corners and edges are drawn, the centre cell is skipped.
        @Override public void paintBorder(Component c, Graphics gr, int x, int y, int w, int h) {
            // Source cuts at 24 and 96 split the tile into 24-pixel corners and a 72-pixel middle.
            // The drawn corners are always 9 pixels, whatever the inset, so corners shrink and
            // edges stretch. Example w = 200: columns are x..x+9, x+9..x+191 and x+191..x+200.
            int[] src = {0, 24, 96, 120}, dx = {x, x + 9, x + w - 9, x + w}, dy = {y, y + 9, y + h - 9, y + h};
            // Hints are set on a copy so they don't leak into the caller's Graphics; the copy is
            // disposed afterwards.
            Graphics2D g = (Graphics2D) gr.create(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) if (!(i == 1 && j == 1))
                g.drawImage(TILE, dx[i], dy[j], dx[i + 1], dy[j + 1], src[i], src[j], src[i + 1], src[j + 1], null);
            g.dispose();
        }
    }

    /**
     * Rebuilds the host's child tree for the absolute layout. layout() later positions everything
     * added here. The nav buttons keep their action listeners but lose text, icon and border, so
     * drawNav's artwork shows through. Their accessible names come from NAMES by index, so NAMES
     * needs at least buttons.size() entries.
     */
    static void install(final Emporium178 host) {
        host.removeAll();
        host.setLayout(null);
        host.setBorder(null);
        host.setPreferredSize(new Dimension(1536, 1024));
        host.nav.removeAll();
        host.nav.setLayout(null);
        host.nav.setOpaque(false);
        for (int i = 0; i < host.buttons.size(); i++) {
            JButton b = host.buttons.get(i);
            b.setUI(new BasicButtonUI());
            b.setContentAreaFilled(false);
            b.setBorder(null);
            b.setIcon(null);
            b.getAccessibleContext().setAccessibleName(Emporium178.NAMES[i]);
            b.setText("");
            // nav178 records the row index. transparent178 is the flag that buttons built by
            // action() check to skip their own background.
            b.putClientProperty("nav178", i);
            b.putClientProperty("transparent178", true);
            host.nav.add(b);
        }
        host.add(host.nav);
        host.content.setBorder(new FrameBorder(27));
        host.add(host.content);
        // A dash shows until the balance text is set. layout() replaces this font with a scaled
        // one on every pass.
        host.balance.setText("—");
        host.balance.setFont(new Font("Georgia", Font.PLAIN, 32));
        host.balance.setForeground(new Color(237, 195, 255));
        host.balance.setOpaque(true);
        host.balance.setBackground(new Color(17, 8, 23));
        host.add(host.balance);
        // Page 1 is the same target the featured Titanium card uses.
        JButton plus = hit("Buy Titanium", () -> host.show(1));
        host.putClientProperty("plus178", plus); host.add(plus);
        // Clicks do nothing when host.support is null.
        JButton support = hit("Discord / support", () -> { if (host.support != null) host.support.doClick(); });
        host.putClientProperty("support178", support); host.add(support);
        // Sends EMPORIUM_OPEN with an empty payload, then re-shows the current page so it is
        // rebuilt.
        JButton refresh = hit("Refresh", () -> { host.send.accept("EMPORIUM_OPEN", ""); host.show(host.selected); });
        host.putClientProperty("refresh178", refresh); host.add(refresh);
        // Dispatching WINDOW_CLOSING runs the window's own close handling instead of disposing it
        // here.
        JButton close = hit("Close Emporium", () -> { Window w = SwingUtilities.getWindowAncestor(host); if (w != null) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); });
        host.putClientProperty("close178", close); host.add(close);
        JButton lock = hit("Lock or unlock Emporium", () -> {
            // Toggles the lock only when the window is a TitanDialog. The repaint shows the new
            // state.
            if (SwingUtilities.getWindowAncestor(host) instanceof TitanDialog d) { d.lock100(!d.locked100()); host.repaint(); }
        });
        host.putClientProperty("lock178", lock); host.add(lock);
    }

    /**
     * Depth-first search that checks c itself first and returns the first match, or null.
     */
    static Emporium178 find(Component c) { if (c instanceof Emporium178 e) return e; if (c instanceof Container k) for (Component x : k.getComponents()) { Emporium178 e = find(x); if (e != null) return e; } return null; }

    /**
     * Returns true whenever the dialog holds an Emporium178, whether it was decorated now or
     * earlier. It returns false for other windows.
     */
    static boolean decorate(final Window w) {
        if (!(w instanceof JDialog d)) return false; final Emporium178 host = find(d.getContentPane()); if (host == null) return false;
        // The root-pane flag makes repeated calls add the drag listeners only once.
        if (Boolean.TRUE.equals(d.getRootPane().getClientProperty("emporium178.chrome"))) return true;
        d.getRootPane().putClientProperty("emporium178.chrome", true); d.getRootPane().putClientProperty("titan.framed", true); d.setMinimumSize(new Dimension(900, 600)); TitanTheme.resizeBorder(d, host);
        MouseAdapter drag = new MouseAdapter() {
            // Drags only from the header band, the top 170/1024 of the host height. Example: a
            // host 512 high accepts presses at y ≤ 85.
            Point start, origin; @Override public void mousePressed(MouseEvent e) {
                if (e.getY() <= host.getHeight() * 170 / 1024 && SwingUtilities.isLeftMouseButton(e) && !(d instanceof TitanDialog t && t.locked100())) { start = e.getLocationOnScreen(); origin = d.getLocation(); }
            } @Override public void mouseDragged(MouseEvent e) {
                // The lock is checked again while dragging, so locking mid-drag stops the move.
                // The new location is the origin plus the pointer's screen delta.
                if (start != null && !(d instanceof TitanDialog t && t.locked100())) { Point p = e.getLocationOnScreen(); d.setLocation(origin.x + p.x - start.x, origin.y + p.y - start.y); }
            } @Override public void mouseReleased(MouseEvent e) { start = null; } };
        host.addMouseListener(drag); host.addMouseMotionListener(drag); return true;
    }

    /**
     * Invisible click area. Only its accessible name identifies it.
     */
    static JButton hit(String name, Runnable action) { JButton b = EmporiumArt178.button("", action); b.putClientProperty("transparent178", true); b.setOpaque(false); b.setContentAreaFilled(false); b.setBorder(null); b.getAccessibleContext().setAccessibleName(name); return b; }

    /**
     * x and y scale separately, so a non-4:3 host stretches the artwork. The balance font uses the
     * smaller factor. Example host 768x512: content lands at (164,92,581,372) with a 16-point
     * balance font.
     */
    static void layout(Emporium178 host) {
        double sx = host.getWidth() / 1536.0, sy = host.getHeight() / 1024.0;
        place(host.nav, 43, 177, 261, 750, sx, sy); place(host.content, 328, 184, 1162, 744, sx, sy);
        place(host.balance, 1290, 99, 137, 42, sx, sy); host.balance.setFont(EmporiumArt178.FONT.deriveFont((float) (32.0 * Math.min(sx, sy))));
        place((Component) host.getClientProperty("plus178"), 1432, 100, 39, 38, sx, sy);
        place((Component) host.getClientProperty("support178"), 45, 953, 710, 43, sx, sy);
        place((Component) host.getClientProperty("refresh178"), 780, 953, 712, 43, sx, sy);
        place((Component) host.getClientProperty("lock178"), 1384, 15, 67, 38, sx, sy);
        place((Component) host.getClientProperty("close178"), 1464, 15, 36, 38, sx, sy);
        // These bounds are relative to the nav panel. Rows step 50 reference units with height 47,
        // matching drawNav's rows at 177 + i*50 because the nav sits at y 177.
        for (int i = 0; i < host.buttons.size(); i++) place(host.buttons.get(i), 0, i * 50, 261, 47, sx, sy);
    }
    /**
     * Null is ignored, so a missing client property doesn't throw.
     */
    static void place(Component c, int x, int y, int w, int h, double sx, double sy) {
        if (c != null) c.setBounds((int) Math.round(x * sx), (int) Math.round(y * sy), (int) Math.round(w * sx), (int) Math.round(h * sy));
    }
    /**
     * Paints in reference coordinates through a scaled Graphics copy, so rows line up with the
     * buttons placed by layout(). The selected row gets a purple gradient and a light outline.
     */
    static void drawNav(Emporium178 host, Graphics g) {
        Graphics2D t = (Graphics2D) g.create(); t.scale(host.getWidth() / 1536.0, host.getHeight() / 1024.0); t.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); t.setColor(EmporiumArt178.BG); t.fillRect(43, 177, 261, 750);
        for (int i = 0; i < host.buttons.size(); i++) {
            int x = 43, y = 177 + i * 50;
            t.setPaint(new GradientPaint(x, y, i == host.selected ? new Color(85, 25, 119) : new Color(25, 32, 39), x + 261, y + 47, i == host.selected ? new Color(41, 10, 61) : new Color(8, 11, 13)));
            t.fillRoundRect(x, y, 261, 47, 14, 14); t.setColor(i == host.selected ? new Color(238, 209, 255) : new Color(140, 128, 141)); t.drawRoundRect(x, y, 260, 46, 14, 14);
            // The source row steps 49.8 and is truncated, while the destination steps 50. Example:
            // row 2 reads from y 286 (186.6 + 99.6 → 286). The step is skipped while FRAME is
            // null.
            if (EmporiumArt178.FRAME != null) { int sy = (int) (187 + i * 49.8); t.drawImage(EmporiumArt178.FRAME, x + 13, y + 7, x + 45, y + 39, 59, sy, 91, sy + 32, null); }
            t.setColor(EmporiumArt178.TEXT); t.setFont(EmporiumArt178.FONT.deriveFont(19f)); t.drawString(Emporium178.NAMES[i], x + 57, y + 30);
        } t.dispose();
    }

    /**
     * The text is upper-cased. The preferred width gains 16 pixels and the height is fixed at 41.
     */
    static JButton action(String text, Runnable run) { JButton b = new JButton(text.toUpperCase()) {
        @Override protected void paintComponent(Graphics g) {
            // Buttons flagged transparent178 get only the default painting, with no gradient or
            // outline.
            if (Boolean.TRUE.equals(getClientProperty("transparent178"))) {
                super.paintComponent(g);
                return;
            }
            Graphics2D t = (Graphics2D) g.create(); t.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Math.max keeps the gradient valid before the button has a height.
            t.setPaint(new LinearGradientPaint(0, 0, 0, Math.max(1, getHeight()), new float[]{0, .6f, 1}, new Color[]{new Color(70,21,92), new Color(32,8,46), new Color(100,30,130)}));
            t.fillRect(0, 0, getWidth(), getHeight()); t.setColor(new Color(213, 163, 239)); t.drawRect(0, 0, getWidth() - 1, getHeight() - 1); t.drawRect(2, 2, getWidth() - 5, getHeight() - 5); t.dispose(); super.paintComponent(g);
        } }; b.setFont(EmporiumArt178.FONT.deriveFont(16f)); b.setForeground(EmporiumArt178.TEXT); b.setContentAreaFilled(false); b.setBorder(BorderFactory.createEmptyBorder(3,6,3,6)); b.addActionListener(e -> run.run()); b.setPreferredSize(new Dimension(b.getPreferredSize().width + 16, 41)); return b;
    }

    /**
     * Records design bounds and font for DesignPanel.scale. If an earlier add already stored a
     * font, that base is restored first, so a scaled font is never saved as the new base. The raw
     * design bounds set here are corrected on the next layout.
     */
    static void add(JPanel p, Component c, int x, int y, int w, int h) {
                if (c instanceof JComponent j) {
            Font base = (Font) j.getClientProperty("design178Font");
            if (base != null) { c.setFont(base); }
            j.putClientProperty("design178Bounds", new Rectangle(x, y, w, h));
            j.putClientProperty("design178Font", c.getFont());
        }
        c.setBounds(x, y, w, h);
        p.add(c);
    }
    /**
     * Labels of size 32 or more with plain text are drawn as small caps: the text is upper-cased
     * and letters that were lowercase are drawn at 80% size. Example: in "Buy Titanium", "UY" and
     * "ITANIUM" are smaller. HTML text keeps JLabel's own painting.
     */
    static void label(JPanel p, String s, int x, int y, int w, int h, int size, Color c, boolean center) {
        JLabel l = new JLabel(s, center ? SwingConstants.CENTER : SwingConstants.LEFT) {
            @Override protected void paintComponent(Graphics g) {
                if (size >= 32 && !s.startsWith("<html>")) {
                    Graphics2D t = (Graphics2D) g.create(); t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    AttributedString a = new AttributedString(s.toUpperCase(java.util.Locale.ROOT)); a.addAttribute(TextAttribute.FAMILY, getFont().getFamily()); a.addAttribute(TextAttribute.SIZE, getFont().getSize2D());
                    for (int i = 0; i < s.length(); i++) if (Character.isLowerCase(s.charAt(i))) a.addAttribute(TextAttribute.SIZE, getFont().getSize2D() * .8f, i, i + 1);
                    // Centred x is (width − advance)/2. The baseline (height + ascent − descent)/2
                    // centres the glyph box vertically.
                    TextLayout layout = new TextLayout(a.getIterator(), t.getFontRenderContext()); t.setColor(getForeground()); layout.draw(t, center ? (getWidth() - layout.getAdvance()) / 2f : 0f, (getHeight() + layout.getAscent() - layout.getDescent()) / 2f); t.dispose(); return;
                }
                super.paintComponent(g);
            } }; l.setFont(EmporiumArt178.FONT.deriveFont((float) size)); l.setForeground(c); add(p, l, x, y, w, h);
    }
    static JPanel featured(final Emporium178 host) {
        // Zoom takes the larger ratio so the image covers the hero, aligned right and centred
        // vertically. Example: a 500x400 image in 1108x200 gives zoom 2.216, drawn 1108x886 at y
        // −343. The left-to-right fade from opaque to clear keeps the text on the left readable.
        JPanel root = new DesignPanel(693); JPanel hero = new JPanel(null) { @Override protected void paintComponent(Graphics gr) { Graphics2D g = (Graphics2D) gr.create(); BufferedImage image = EmporiumArt178.image("command-castle130.png"); if (image != null) { double zoom = Math.max(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight()); int w = (int) (image.getWidth() * zoom), h = (int) (image.getHeight() * zoom); g.drawImage(image, getWidth() - w, (getHeight() - h) / 2, w, h, null); } g.setPaint(new GradientPaint(0, 0, new Color(8,11,17), getWidth(), 0, new Color(8,11,17,0))); g.fillRect(0,0,getWidth(),getHeight()); g.dispose(); } }; hero.setBorder(new FrameBorder(9)); hero.setBounds(0, 0, 1108, 200); root.add(hero);
        label(hero, "FEATURED ESTATE", 35, 28, 600, 15, 13, EmporiumArt178.TEXT, false); label(hero, "Sovereign Citadel", 35, 53, 1000, 48, 42, EmporiumArt178.GOLD, false); label(hero, "PERMANENT CLAN ESTATE · 400 TILES ACROSS 4 FLOORS", 35, 111, 1000, 25, 16, EmporiumArt178.TEXT, false); add(hero, action("View details", () -> host.show(5)), 35, 145, 175, 47);
        label(root, "<html><font face=Dialog>◆</font> Popular services</html>", 0, 212, 1108, 27, 22, new Color(233, 204, 170), false);
        // These arrays are indexed together. pages maps each card to its show() index.
        String[] t = {"Titanium", "Monthly Pass", "Artifacts", "Clan Estates", "Appearance"}; String[] image = {"shattered136-titanium.png", "item-pro176-frame-eclipse.png", "item-pro176-weapons-eclipse.png", "command-castle130.png", "portrait-Human-Female-1.png"}; String[] desc = {"Packages and custom<br>amounts", "100 now + 5 daily for 30<br>days", "Personal artifacts and<br>upgrades", "Private estates for your<br>clan", "Portraits and<br>customization"}; String[] button = {"View packages", "View pass", "Configure", "View estates", "Browse"}; int[] pages = {1,2,4,5,6};
        // Card x is i*224.6 rounded: 0, 225, 449, 674 and 898. Cards are 210 wide, so the last
        // ends exactly at 1108.
        for (int i = 0; i < 5; i++) { final int page = pages[i]; JPanel card = EmporiumArt178.panel(null); card.setBorder(new FrameBorder(9)); add(root, card, (int)Math.round(i * 224.6), 251, 210, 256); add(card, EmporiumArt178.art(image[i], 176, 82), 17, 17, 176, 82); label(card, t[i], 17, 107, 176, 22, 20, new Color(243, 213, 156), true); label(card, "<html><div style='text-align:center;line-height:145%'>" + desc[i] + "</div></html>", 17, 137, 176, 52, 16, EmporiumArt178.TEXT, true); add(card, action(button[i], () -> host.show(page)), 17, 203, 176, 43); }
        // Two 545-wide panels with an 18-unit gap fill the 1108 width.
        JPanel offer = EmporiumArt178.panel(null), updates = EmporiumArt178.panel(null); offer.setBorder(new FrameBorder(9)); updates.setBorder(new FrameBorder(9)); add(root, offer, 0, 521, 545, 172); add(root, updates, 563, 521, 545, 172);
        label(offer, "Earn Titanium", 25, 21, 495, 25, 22, EmporiumArt178.GOLD, false); label(offer, "<html>Complete optional Xsolla offers.<br>Rewards arrive after verification.</html>", 25, 53, 495, 45, 16, EmporiumArt178.TEXT, false); add(offer, action("View offers", () -> host.show(12)), 25, 105, 147, 37);
        // Update lines sit 29 units apart.
        label(updates, "Latest updates", 25, 21, 495, 25, 22, EmporiumArt178.GOLD, false); String[] updateText = {"Clearer Help and crafting guides", "Current Offers in the Emporium", "Titanium Pro Collection and Bag of Holding"}; for (int i = 0; i < updateText.length; i++) label(updates, updateText[i], 25, 53 + i * 29, 495, 23, 16, EmporiumArt178.TEXT, false);
        return root;
    }
    /**
     * The 32-point title takes label's small-caps path.
     */
    static JPanel page(String title, String sub, int height) { DesignPanel p = new DesignPanel(height); label(p, title, 0, 0, 1108, 36, 32, EmporiumArt178.GOLD, false); label(p, sub, 0, 46, 1108, 30, 19, new Color(200,188,207), false); return p; }
    /**
     * Returns the framed panel so callers can place children inside it in its own coordinates.
     */
    static JPanel box(JPanel p, int x, int y, int w, int h) { JPanel b = EmporiumArt178.panel(null); b.setBorder(new FrameBorder(9)); add(p, b, x, y, w, h); return b; }
    static JPanel titanium(final Emporium178 host) {
        JPanel p = page("Buy Titanium", "Choose a package or enter a custom whole amount.", 810); int i = 0;
        // One box per package, 225.2 apart. Packages of 1000 or more Titanium get fixed "1,000
        // Titanium" text, a two-line price and a lower Buy button. Each Buy forwards clicks to
        // host.host.buy for the package id and copies its enabled state through a listener. The
        // listener's removal goes into cleanup178.
        for (TitaniumPackages.Package pkg : TitaniumPackages.ALL) { JPanel b = box(p, (int) Math.round(i * 225.2), 99, 207, 397); add(b, EmporiumArt178.art("shattered136-titanium.png", 149, 120), 29, 29, 149, 120); if (pkg.titanium() >= 1000) { label(b, "1,000 Titanium", 17, 160, 173, 50, 21, EmporiumArt178.GOLD, true); label(b, "$" + pkg.usd(), 29, 235, 149, 30, 25, EmporiumArt178.TEXT, true); label(b, "USD", 29, 271, 149, 30, 22, EmporiumArt178.TEXT, true); } else { label(b, pkg.titanium() + " Titanium", 17, 160, 173, 58, 23, EmporiumArt178.GOLD, true); label(b, "$" + pkg.usd() + " USD", 17, 232, 173, 30, 25, EmporiumArt178.TEXT, true); } final JButton source = host.host.buy.get(pkg.id()); JButton buy = action("Buy", () -> source.doClick()); buy.setEnabled(source.isEnabled()); java.beans.PropertyChangeListener enabledSync = ev -> buy.setEnabled(source.isEnabled()); source.addPropertyChangeListener("enabled", enabledSync); host.cleanup178.add((Runnable) () -> source.removePropertyChangeListener("enabled", enabledSync)); add(b, buy, 29, pkg.titanium() >= 1000 ? 321 : 267, 149, 47); i++; }
        // The amount and price components belong to host.host and are placed here directly. The
        // review button mirrors customBuy's clicks and enabled state, with its listener removal
        // registered in cleanup178.
        JPanel custom = box(p, 0, 522, 545, 287); JPanel balance = box(p, 563, 522, 545, 287); label(custom, "Custom amount", 33, 33, 479, 28, 25, EmporiumArt178.GOLD, false); label(custom, "Titanium to purchase", 33, 82, 479, 24, 17, EmporiumArt178.TEXT, false); add(custom, host.host.customAmount, 33, 114, 479, 48); add(custom, host.host.customPrice, 33, 174, 479, 30); JButton buy = action("Review custom purchase", () -> host.host.customBuy.doClick()); buy.setEnabled(host.host.customBuy.isEnabled()); java.beans.PropertyChangeListener enabledSync = ev -> buy.setEnabled(host.host.customBuy.isEnabled()); host.host.customBuy.addPropertyChangeListener("enabled", enabledSync); host.cleanup178.add((Runnable) () -> host.host.customBuy.removePropertyChangeListener("enabled", enabledSync)); add(custom, buy, 33, 207, 301, 47);
        // The large balance repeats host.balance's text plus " Titanium" and follows its text
        // changes until the cleanup runs.
        label(balance, "Your balance", 33, 33, 479, 28, 25, EmporiumArt178.GOLD, false); JLabel big = new JLabel(host.balance.getText() + " Titanium"); big.setFont(EmporiumArt178.FONT.deriveFont(30f)); big.setForeground(new Color(219,165,246)); java.beans.PropertyChangeListener balanceSync = ev -> big.setText(host.balance.getText() + " Titanium"); host.balance.addPropertyChangeListener("text", balanceSync); host.cleanup178.add((Runnable) () -> host.balance.removePropertyChangeListener("text", balanceSync)); add(balance, big, 33, 88, 479, 50); label(balance, "<html>Any active promotion and the final total appear<br>before checkout.</html>", 33, 166, 479, 70, 17, EmporiumArt178.TEXT, false);
        // The host view's gift button (TitaniumGift207) is mirrored under the balance.
        add(balance, EmporiumServices178.mirror(host, "Gift Paid Titanium", host.gift207), 33, 236, 300, 41); return p;
    }
    static JPanel pass(final Emporium178 host) {
        // host.passReady is read once when the page is built. Checkout is requested only after the
        // user confirms with Yes.
        JPanel p = page("Monthly Titanium Pass", "One simple pass. No automatic billing.", 693); JPanel left = box(p, 0, 99, 390, 508), right = box(p, 408, 99, 700, 508); add(left, EmporiumArt178.art("item-pro176-frame-eclipse.png", 312, 120), 39, 39, 312, 120); label(left, "Monthly Titanium Pass", 39, 171, 312, 30, 25, EmporiumArt178.GOLD, true); label(left, "250 Titanium", 39, 214, 312, 48, 42, new Color(219, 165, 246), true); label(left, "<html><center>100 immediately<br>+ 5 per completed day for 30 days</center></html>", 39, 278, 312, 60, 18, EmporiumArt178.TEXT, true); label(left, "$15.00 USD", 39, 358, 312, 30, 25, EmporiumArt178.TEXT, true); JButton buy = action("Review pass purchase", () -> { if (JOptionPane.showConfirmDialog(host, "Open secure checkout for a $15 USD pass? No automatic renewal.", "Monthly Titanium Pass", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) host.request("pass checkout"); }); buy.setEnabled(host.passReady); add(left, buy, 39, 409, 312, 47);
        // The status area wraps host.passText. The collect button sends "pass claim" with no
        // confirmation.
        label(right, "Your pass, at a glance", 33, 33, 634, 30, 25, EmporiumArt178.GOLD, false); label(right, "<html>• Collect missed days together.<br><br>• Claims remain available for 30 days after expiry.<br><br>• Additional purchases extend your schedule.<br><br>• Daily rewards do not stack. No automatic renewal.</html>", 33, 79, 634, 200, 18, EmporiumArt178.TEXT, false); label(right, "Double-Titanium and artifact purchase promotions do not apply.", 33, 292, 634, 28, 16, new Color(191,174,204), false); label(right, "Pass status", 33, 334, 634, 28, 25, EmporiumArt178.GOLD, false); JTextArea status = EmporiumArt178.paragraph(host.passText); add(right, new JScrollPane(status), 33, 367, 634, 56); add(right, action("Collect available Titanium", () -> host.request("pass claim")), 33, 429, 329, 47);
        return p;
    }
}
