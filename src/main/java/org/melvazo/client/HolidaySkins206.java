/*
 * Chooses a seasonal skin index from the date and paints slices of that skin's sheet as window
 * backgrounds, frames, a footer, the title bar, the map and a shop button. schedule maps a date to
 * an index into the parallel KEYS, NAMES and COLORS arrays, and active holds that index for every
 * paint call through current(). install loads the sheets once and starts a 15-second timer. On
 * each tick, checkDate updates active, redecorates every chat registered by attach, and
 * revalidates and repaints all windows. All sheet painting goes through slice, which scales source
 * coordinates given against a 1474 by 1067 layout to the loaded sheet's real size.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.AbstractBorder;

/** Seasonal artwork, window decoration, and scheduled skin switcher. */
public final class HolidaySkins206 {
    /**
     * Parallel arrays indexed by the skin index; index 0 is the original skin, which install never
     * loads and themed() always rejects.
     */
    static final String[] KEYS = { "classic", "autumn", "halloween", "spring", "valentine", "shamrock", "newyear", "winter" };
    static final String[] NAMES = { "Original", "Thanksgiving", "Halloween", "Spring / Easter", "Valentine", "St. Patrick", "New Year", "Christmas" };
    static final int[] COLORS = { 11761644, 15901498, 12415725, 15838417, 14961507, 6477171, 15912828, 13032693 };
    /**
     * Cropped scene per key, cut from the matching SHEET entry by install and returned by scene().
     */
    static final Map<String, BufferedImage> ART = new HashMap<>();
    static final Map<String, BufferedImage> ORN = new HashMap<>();
    static final Map<String, BufferedImage> SIDE = new HashMap<>();
    /**
     * Full sheet per key that slice cuts from; a key is present only when its resource loaded.
     */
    static final Map<String, BufferedImage> SHEET = new HashMap<>();
    static final ZoneId ZONE = ZoneId.of("America/Toronto");
    /**
     * Computed at class load from today's date in ZONE, so current() has a value before the first
     * timer tick; checkDate updates it afterwards.
     */
    static int active = schedule(LocalDate.now(ZONE));
    static boolean loaded;
    /**
     * Weak keys let a panel be collected without detaching; the value is the chat scroll pane that
     * decorateChat needs.
     */
    static final Map<ClientPanel, JScrollPane> PANELS = new WeakHashMap<>();

    static int current() {
        return active;
    }

    /**
     * Checks run in order and the first match wins: month 12 days 29 to 31 and month 1 days 1 to 3
     * are tested before the rest of December, so they yield 6 rather than 7. Days 2 to 14 of month
     * 11 match nothing and fall through to the Easter test. Whatever is left gets 3 within seven
     * days either side of Easter, inclusive, and 0 otherwise.
     */
    static int schedule(LocalDate day) {
        int month = day.getMonthValue();
        int date = day.getDayOfMonth();
        if (month == 12 && date >= 29 || month == 1 && date <= 3) {
            return 6;
        }
        if (month == 12 && date <= 28) {
            return 7;
        }
        if (month == 10 && date >= 15 || month == 11 && date == 1) {
            return 2;
        }
        if (month == 11 && date >= 15) {
            return 1;
        }
        if (month == 2 && date >= 7 && date <= 15) {
            return 4;
        }
        if (month == 3 && date >= 10 && date <= 18) {
            return 5;
        }
        LocalDate easter = easter(day.getYear());
        return !day.isBefore(easter.minusDays(7)) && !day.isAfter(easter.plusDays(7)) ? 3 : 0;
    }

    /**
     * Computes the Gregorian Easter Sunday with integer arithmetic only; every division truncates.
     * The last step packs month and day into one number: for instance h=4, l=5 and m=0 give 123,
     * so the month is 123/31=3 and the day is 123%31+1=31.
     */
    static LocalDate easter(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        return LocalDate.of(year, (h + l - 7 * m + 114) / 31, (h + l - 7 * m + 114) % 31 + 1);
    }

    /** Loads bundled authored assets and schedules a periodic date check. */
    public static synchronized void install() {
        // The loaded flag together with synchronized makes repeated calls from every attach a
        // no-op, so only one date timer is ever started.
        if (loaded) {
            return;
        }
        loaded = true;
        // Starts at 1 because index 0, the original skin, has no sheet.
        for (int i = 1; i < KEYS.length; i++) {
            String key = KEYS[i];
            try (InputStream stream = HolidaySkins206.class.getResourceAsStream("/org/melvazo/client/holiday206/" + key + ".png")) {
                // A missing resource just leaves that key out of SHEET and ART, so themed() and
                // scene() report nothing for it.
                if (stream == null) {
                    continue;
                }
                BufferedImage sheet = ImageIO.read(stream);
                SHEET.put(key, sheet);
                // The scene crop uses the same 1474 by 1067 coordinates as slice, scaled to the
                // sheet's size; for a sheet twice that size the crop starts at x 400 and is 1318
                // wide.
                ART.put(key, sheet.getSubimage(sheet.getWidth() * 200 / 1474, sheet.getHeight() * 66 / 1067,
                        sheet.getWidth() * 659 / 1474, sheet.getHeight() * 307 / 1067));
            } catch (Exception ignored) {
                // Any read or crop failure is logged, and the loop carries on with the next key.
                System.err.println("Seasonal artwork unavailable: " + key);
            }
        }
        // The Swing timer is created and started on the event-dispatch thread, and its ticks run
        // checkDate there as well.
        Runnable scheduler = () -> new Timer(15_000, event -> checkDate(LocalDate.now(ZONE))).start();
        if (SwingUtilities.isEventDispatchThread()) {
            scheduler.run();
        } else {
            SwingUtilities.invokeLater(scheduler);
        }
    }

    /**
     * Does nothing unless the scheduled index changed, so most ticks cost one schedule call.
     */
    static void checkDate(LocalDate day) {
        int next = schedule(day);
        if (next == active) {
            return;
        }
        active = next;
        // Loops over a copied snapshot, so entries cleared from the weak map or added during
        // decoration do not disturb the iteration.
        for (Map.Entry<ClientPanel, JScrollPane> entry : new ArrayList<>(PANELS.entrySet())) {
            decorateChat(entry.getKey(), entry.getValue());
        }
        // Invalidating and validating every window makes components ask again for border insets,
        // such as HolidayFooter's, which depend on themed().
        for (Window window : Window.getWindows()) {
            window.invalidate();
            window.validate();
            window.repaint();
        }
    }

    /** Adds themed chat chrome to the panel's chat scroll pane. */
    public static void attach(ClientPanel panel, JScrollPane scroll) {
        // install runs first, so the sheets and the timer exist before any decoration.
        install();
        // A second attach of the same panel is ignored, and the first scroll pane is kept.
        if (PANELS.containsKey(panel)) {
            return;
        }
        PANELS.put(panel, scroll);
        // Records the scroll pane's border under a client property before decoration changes it.
        scroll.putClientProperty("holiday206.originalBorder", scroll.getBorder());
        // Decoration runs twice: on the next event-dispatch turn, and again from a one-shot 1500
        // ms timer; setRepeats(false) stops the second pass from repeating.
        SwingUtilities.invokeLater(() -> decorateChat(panel, scroll));
        Timer retry = new Timer(1500, event -> decorateChat(panel, scroll));
        retry.setRepeats(false);
        retry.start();
    }

    /**
     * Colour for the active index, built from the packed RGB int in COLORS.
     */
    static Color accent() {
        return new Color(COLORS[current()]);
    }

    /** Seasonal artwork for map 1998; null for the original skin or when the asset is missing. */
    public static BufferedImage scene(int map) {
        // Only map 1998 gets a scene; the result is null on the original skin or when ART lacks
        // the key.
        return current() != 0 && map == 1998 ? ART.get(KEYS[current()]) : null;
    }

    /**
     * True only when a non-original skin is active and its sheet loaded; every painter below
     * checks this first and otherwise falls back or returns false.
     */
    static boolean themed() {
        return current() != 0 && SHEET.containsKey(KEYS[current()]);
    }

    /**
     * Source coordinates are in 1474 by 1067 layout units and are scaled corner by corner to the
     * real sheet with truncating division; on a 737-wide sheet, sx 206 maps to 103. Draws nothing
     * when the active key has no sheet.
     */
    static void slice(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        BufferedImage sheet = SHEET.get(KEYS[current()]);
        if (sheet == null) {
            return;
        }
        g.drawImage(sheet, dx, dy, dx + dw, dy + dh, sx * sheet.getWidth() / 1474, sy * sheet.getHeight() / 1067,
                (sx + sw) * sheet.getWidth() / 1474, (sy + sh) * sheet.getHeight() / 1067, null);
    }

    /**
     * Picks a source rectangle from the destination's geometry, and the order of tests matters. A
     * strip over 600 wide and under 60 high takes the bar art even at y 0, and the exact 164 by
     * 146 size is tested before the general w<230 case that would otherwise catch it. For example,
     * 800 by 300 at y 5 fails the first two tests and gets the rectangle starting at 874, 59.
     */
    static int[] region(int x, int y, int w, int h) {
        if (h < 60 && w > 600) {
            return new int[] { 198, 383, 1260, 47 };
        }
        if (w < 110) {
            return new int[] { 8, 60, 84, 132 };
        }
        if (h >= 250 && y < 10) {
            return new int[] { 874, 59, 587, 321 };
        }
        if (w == 164 && h == 146) {
            return new int[] { 1275, 840, 187, 164 };
        }
        if (w < 230) {
            return new int[] { 1087, 840, 181, 164 };
        }
        return new int[] { 196, 840, 888, 164 };
    }

    /**
     * Draws a nine-slice in which corners keep a fixed size while edges and the centre stretch.
     * Destination corners are 18 pixels, or a third of the side when that is smaller, and the
     * bottom band is 7 pixels; the source bottom band is 42 rows when the region is over 95 tall,
     * otherwise 18. For region 196, 840, 888, 164 the source columns split at 196, 214, 1066 and
     * 1084, and the rows at 840, 858, 962 and 1004.
     */
    static void frame(Graphics g, int[] r, int x, int y, int w, int h) {
        int cx = 18;
        int cy = 18;
        int fy = 7;
        int[] dx = { x, x + Math.min(cx, w / 3), x + w - Math.min(cx, w / 3), x + w };
        int[] dy = { y, y + Math.min(cy, h / 3), y + h - Math.min(fy, h / 3), y + h };
        int[] sx = { r[0], r[0] + cx, r[0] + r[2] - cx, r[0] + r[2] };
        int[] sy = { r[1], r[1] + cy, r[1] + r[3] - (r[3] > 95 ? 42 : cy), r[1] + r[3] };
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                slice(g, sx[col], sy[row], sx[col + 1] - sx[col], sy[row + 1] - sy[row], dx[col], dy[row],
                        dx[col + 1] - dx[col], dy[row + 1] - dy[row]);
            }
        }
    }

    /** Paints an authored stretchable window background. */
    public static boolean background(Graphics graphics, int x, int y, int w, int h) {
        // Returns false, leaving the caller to paint, when not themed or when the area is both
        // under 140 wide and under 250 tall.
        if (!themed() || w < 140 && h < 250) {
            return false;
        }
        // Painting uses a copy of the Graphics, so the clip and colours never leak back to the
        // caller.
        Graphics2D g = (Graphics2D) graphics.create();
        g.clipRect(x, y, w, h);
        g.setColor(new Color(6, 7, 15));
        g.fillRect(x, y, w, h);
        // Tall narrow columns get a vertical strip instead of a nine-slice, and border() then
        // draws the frame over it.
        if (w < 110 && h > 400) {
            if (x < 50) {
                // The left column's strip is anchored to the bottom and capped at 585 and at
                // h-140; for h 700 it is 560 tall and starts 140 below y.
                int height = Math.min(h - 140, 585);
                slice(g, 8, 334, 84, 587, x, y + h - height, w, height);
            } else {
                slice(g, 99, 195, 89, 728, x, y, w, h);
            }
            border(g, x, y, w, h);
        } else {
            frame(g, region(x, y, w, h), x, y, w, h);
        }
        // For these exact sizes and positions, a dark fill covers the framed interior afterwards,
        // so the frame shows only around the edge.
        if (w == 164 && h == 146) {
            g.setColor(new Color(6, 7, 15));
            g.fillRoundRect(x + 17, y + 13, w - 34, h - 26, 16, 16);
        }
        if (x == 180 && y == 480) {
            g.setColor(new Color(6, 7, 15));
            g.fillRect(x + 10, y + 32, w - 20, h - 40);
        }
        g.dispose();
        return true;
    }

    /** Draws an authored transparent-center frame when one is available. */
    public static boolean border(Graphics graphics, int x, int y, int w, int h) {
        // Uses the same size gate as background. The clip is a ring edge pixels wide (3 for areas
        // under 110 wide, otherwise 10), so only the frame's outer band is painted and the middle
        // stays untouched.
        if (!themed() || w < 140 && h < 250) {
            return false;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        Area ring = new Area(new Rectangle(x, y, w, h));
        int edge = w < 110 ? 3 : 10;
        // Math.max keeps the inner rectangle non-negative when the area is narrower or shorter
        // than two edges.
        ring.subtract(new Area(new Rectangle(x + edge, y + edge, Math.max(0, w - edge * 2), Math.max(0, h - edge * 2))));
        g.clip(ring);
        frame(g, region(x, y, w, h), x, y, w, h);
        g.dispose();
        return true;
    }

    /** Intentionally paints nothing. */
    public static void portraits(Graphics2D graphics, ClientPanel panel) {
    }

    /**
     * All chat decoration is delegated to ChatLayout207; attach and checkDate both reach it
     * through here.
     */
    static void decorateChat(ClientPanel panel, JScrollPane scroll) {
        ChatLayout207.decorate(panel, scroll);
    }

    /**
     * Border that reserves a 52-pixel bottom inset while themed and paints a sheet strip inside
     * it. The insets are recomputed on every call, so a skin change takes effect at the next
     * validate, which checkDate forces.
     */
    static final class HolidayFooter extends AbstractBorder {
        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(1, 1, themed() ? 52 : 1, 1);
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            Insets source = getBorderInsets(component);
            // Fills the caller's Insets in place from the one-argument result, so both forms
            // always agree.
            insets.set(source.top, source.left, source.bottom, source.right);
            return insets;
        }

        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            if (themed()) {
                Graphics2D g = (Graphics2D) graphics.create();
                // The strip covers the bottom 51 pixels inside the 1-pixel side and bottom insets,
                // filling the 52 reserved above.
                slice(g, 206, 710, 1242, 57, x + 1, y + h - 52, w - 2, 51);
                g.dispose();
            }
        }
    }

    /** Paints the seasonal title-bar background. */
    public static void title(Graphics graphics, JComponent component) {
        if (!themed()) {
            return;
        }
        // Stretches the sheet's top band across the whole component.
        slice(graphics, 5, 0, 1460, 58, 0, 0, component.getWidth(), component.getHeight());
    }

    /** Paints the seasonal map background into the given bounds. */
    public static boolean map(Graphics2D graphics, Rectangle bounds) {
        // Returns false so the caller paints its own map when not themed.
        if (!themed()) {
            return false;
        }
        slice(graphics, 878, 62, 580, 315, bounds.x, bounds.y, bounds.width, bounds.height);
        return true;
    }

    /** Paints a seasonal Emporium button face. */
    public static boolean emporium(Graphics graphics, JButton button) {
        if (!themed()) {
            return false;
        }
        // Works on a copy to keep antialiasing and paint changes local. The layout is fixed from
        // the top: a gradient diamond between y 13 and 43 centred on the width, two title lines at
        // baselines 64 and 85, and a caption 16 pixels above the bottom.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = button.getWidth();
        int h = button.getHeight();
        int cx = w / 2;
        // A faint translucent white fill marks the hover state.
        if (button.getModel().isRollover()) {
            g.setColor(new Color(255, 255, 255, 14));
            g.fillRoundRect(5, 5, w - 10, h - 10, 12, 12);
        }
        g.setPaint(new GradientPaint(cx - 10, 12, new Color(234, 209, 255), cx + 10, 43, new Color(109, 43, 182)));
        g.fillPolygon(new int[] { cx, cx + 10, cx, cx - 10 }, new int[] { 13, 29, 43, 29 }, 4);
        g.setColor(new Color(243, 232, 252));
        g.setFont(new Font("Georgia", Font.BOLD, 16));
        center(g, "TITAN", w, 64);
        center(g, "EMPORIUM", w, 85);
        g.setFont(new Font("Segoe UI", Font.BOLD, 13));
        g.setColor(new Color(222, 185, 255));
        center(g, "Buy Titanium", w, h - 16);
        g.dispose();
        return true;
    }

    static void center(Graphics2D g, String text, int width, int y) {
        // Centres the text horizontally at baseline y using the current font's width; for a width
        // of 160 and a 100-pixel string, x is 30.
        g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, y);
    }
}
