/*
 * Supplies the painted pieces of a dark, book-styled menu, all drawn over regions of the
 * ClassicClan.BOOK image and framed by the shared border routine. The panel, header labels,
 * chapter tiles, command buttons and banners each paint themselves in paintComponent on a copy of
 * the Graphics, so composite and paint changes never reach other painting. Headers and chapter
 * tiles pick an icon row from a label's position in ClassicClan.TABS. finish walks a finished
 * component tree and makes scroll panes and text areas see-through and caps field heights so the
 * book background shows through.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class BookPage extends JPanel {
    static final Color SILVER = new Color(0xa6, 0x93, 0x95);
    static final Color AMETHYST = new Color(0x74, 0x46, 0x8c);
    static final Color PAPER = new Color(0x2a, 0x21, 0x2c), DEEP = new Color(0x0f, 0x0e, 0x14), EDGE = new Color(0x66, 0x54, 0x63);
    static final Font TITLE = new Font(Font.SERIF, Font.BOLD, 19);

    /**
     * The panel is marked non-opaque, but paintComponent still fills its whole area with the
     * gradient; the 12/14 empty border keeps children off the painted frame.
     */
    BookPage() { super(new BorderLayout(6, 8)); setOpaque(false); setBorder(BorderFactory.createEmptyBorder(12, 14, 14, 14)); }

    @Override protected void paintComponent(Graphics graphics) {
        // A copy is painted on and disposed at the end, so the 10% composite and gradient paint
        // set below never leak into child or border painting of the caller.
        Graphics2D graphics2D = (Graphics2D)graphics.create();
        int width = getWidth(), height = getHeight();
        graphics2D.setPaint(new GradientPaint(0, 0, new Color(0x2a,0x21,0x2c), width, height, new Color(0x0f,0x0e,0x14)));
        graphics2D.fillRect(0, 0, width, height);
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics2D.setComposite(AlphaComposite.SrcOver.derive(.10f));
        graphics2D.drawImage(ClassicClan.BOOK, 0, 0, width, height, 1100, 83, 1315, 149, null);
        // The composite goes back to full opacity before the frame is drawn, so only the texture
        // is faint.
        graphics2D.setComposite(AlphaComposite.SrcOver);
        // drawRect covers one pixel beyond width and height, so inset 1 with width-3 keeps the
        // frame from x=1 to x=width-2, inside the panel.
        border(graphics2D, 1, 1, width - 3, height - 3);
        graphics2D.dispose();
    }

    /**
     * Draws the rectangle, then two silver diagonals across each of the four corners, 12 and 7
     * pixels from the corner; the offsets flip sign on the far sides so every stroke points
     * inward. For the top-left corner at (x,y) the long stroke runs from (x, y+12) to (x+12, y);
     * for the bottom-right it runs from (x+width, y+height-12) to (x+width-12, y+height).
     */
    static void border(Graphics2D graphics2D, int x, int y, int width, int height) {
        graphics2D.setColor(new Color(0x66,0x54,0x63)); graphics2D.drawRect(x, y, width, height);
        for (int horizontalSide : new int[] { 0, width }) for (int verticalSide : new int[] { 0, height }) {
            int offsetX = horizontalSide == 0 ? 1 : -1, offsetY = verticalSide == 0 ? 1 : -1;
            int cornerX = x + horizontalSide, cornerY = y + verticalSide;
            graphics2D.setColor(SILVER);
            graphics2D.drawLine(cornerX, cornerY + 12 * offsetY, cornerX + 12 * offsetX, cornerY);
            graphics2D.drawLine(cornerX, cornerY + 7 * offsetY, cornerX + 7 * offsetX, cornerY);
        }
    }

    static JLabel header(String text) {
        // The 44-pixel left inset leaves room for the 40-wide icon, and equal minimum, preferred
        // and maximum heights of 40 stop box layouts from stretching the header vertically.
        return new JLabel(text) { { setFont(TITLE); setForeground(ClassicClan.IVORY); setBorder(BorderFactory.createEmptyBorder(0, 44, 0, 0));
            setPreferredSize(new Dimension(180, 40)); setMinimumSize(new Dimension(100, 40)); setMaximumSize(new Dimension(32000, 40)); setAlignmentX(LEFT_ALIGNMENT); }
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D graphics2D = (Graphics2D)graphics.create(); int width = getWidth(), height = getHeight();
                // A title found in TABS uses its own index; other titles fall back to 3 when they
                // contain "storage", 7 when they contain "Siege", and 0 otherwise, and index 0
                // draws the Crown emblem instead of a strip icon.
                int tabIndex = Arrays.asList(ClassicClan.TABS).indexOf(text);
                if (tabIndex < 0) tabIndex = text.contains("storage") ? 3 : text.contains("Siege") ? 7 : 0;
                // Icon rows are 61 pixels apart from 185, so index 3 gives row 368 and a source
                // band from y 375 to 418.
                int row = 185 + tabIndex * 61;
                if (tabIndex == 0) ClanEmblem.draw(graphics2D, "Crown", 0, 0, 40, height);
                else graphics2D.drawImage(ClassicClan.BOOK, 1, 3, 39, height - 3, 1370, row + 7, 1416, row + 50, null);
                graphics2D.setPaint(new GradientPaint(38, 0, SILVER, width, 0, new Color(0x3f,0x30,0x48))); graphics2D.fillRect(38, height - 2, width - 40, 1);
                // The label's own text is painted last, with the original Graphics, so it lands
                // above the icon and the 1-pixel underline that starts at x=38.
                graphics2D.dispose(); super.paintComponent(graphics);
            }};
    }

    static JComponent chapter(String label) {
        // The index is looked up once, when the tile is built, and reused on every repaint.
        int tabIndex = Arrays.asList(ClassicClan.TABS).indexOf(label);
        return new JComponent() { { setPreferredSize(new Dimension(180, 70)); }
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D graphics2D = (Graphics2D)graphics.create(); int width = getWidth(), height = getHeight();
                graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics2D.drawImage(ClassicClan.BOOK, 0, 0, width, height, 30, 61, 463, 145, null);
                // The overlay fades from alpha 222 on the left to 40 on the right, darkening the
                // area behind the icon and label text.
                graphics2D.setPaint(new GradientPaint(0, 0, new Color(0x12,0x0d,0x19,222), width, 0, new Color(0x12,0x0d,0x19,40))); graphics2D.fillRect(0, 0, width, height);
                // The icon is a 34 by 33 box centred vertically at x=10, and the label starts at
                // x=53, just past it.
                int row = 185 + tabIndex * 61; graphics2D.drawImage(ClassicClan.BOOK, 10, height / 2 - 16, 44, height / 2 + 17, 1372, row + 8, 1415, row + 48, null);
                graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics2D.setColor(ClassicClan.IVORY); graphics2D.setFont(new Font(Font.SERIF, Font.BOLD, 24)); graphics2D.drawString(label, 53, height / 2 + 8); border(graphics2D, 0, 0, width - 1, height - 1); graphics2D.dispose();
            }};
    }

    /**
     * Turning off content-area, border and focus painting leaves paintComponent as the only thing
     * that draws the button, so its look does not depend on the look and feel.
     */
    static class Command extends JButton {
        Command(String text) { super(text); setOpaque(false); setContentAreaFilled(false); setBorderPainted(false); setFocusPainted(false); setForeground(ClassicClan.IVORY); setFont(new Font(Font.SERIF, Font.BOLD, 15)); setAlignmentX(LEFT_ALIGNMENT); setPreferredSize(new Dimension(230, 34)); setMaximumSize(new Dimension(32000, 34)); }
        @Override protected void paintComponent(Graphics graphics) {
            // Rollover or keyboard focus makes the gradient start from AMETHYST instead of the
            // dull purple.
            Graphics2D graphics2D = (Graphics2D)graphics.create(); int width = getWidth(), height = getHeight(); boolean active = getModel().isRollover() || hasFocus();
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics2D.setPaint(new GradientPaint(0, 2, active ? AMETHYST : new Color(0x40,0x31,0x44), 0, height - 2, new Color(0x15,0x11,0x1a))); graphics2D.fillRect(1, 2, width - 2, height - 4);
            border(graphics2D, 1, 2, width - 3, height - 5); int middle = height / 2;
            graphics2D.setColor(isEnabled() ? new Color(0xc4,0x95,0xdd) : Color.GRAY);
            // A small diamond marker spans x 9 to 17 around the vertical middle; it and the text
            // turn grey when the button is disabled.
            graphics2D.fillPolygon(new int[] { 9, 13, 17, 13 }, new int[] { middle, middle - 4, middle, middle + 4 }, 4);
            graphics2D.setColor(isEnabled() ? ClassicClan.IVORY : Color.GRAY); graphics2D.setFont(getFont());
            FontMetrics fontMetrics = graphics2D.getFontMetrics();
            // Text is centred but never starts left of x=20, so it cannot cover the diamond: at
            // width 230 a 100-wide label starts at 65, a 250-wide label at max(20, -10) = 20.
            // Adding half of ascent minus descent to the middle centres the glyphs vertically.
            graphics2D.drawString(getText(), Math.max(20, (width - fontMetrics.stringWidth(getText())) / 2), middle + (fontMetrics.getAscent() - fontMetrics.getDescent()) / 2);
            graphics2D.dispose();
        }
    }

    /**
     * Applies to the given component and, through the final Container check, to every descendant,
     * including a scroll pane's viewport and its view.
     */
    static void finish(Component component) {
        if (component instanceof JScrollPane scrollPane) { scrollPane.setOpaque(false); scrollPane.getViewport().setOpaque(false); scrollPane.setBorder(BorderFactory.createEmptyBorder()); }
        if (component instanceof JTextArea textArea) { textArea.setOpaque(false); textArea.setForeground(ClassicClan.IVORY); textArea.setCaretColor(ClassicClan.IVORY); textArea.setMargin(new Insets(8, 6, 8, 6)); }
        // A maximum height of 28 with unbounded width lets box layouts widen these fields but
        // never make them taller.
        if (component instanceof JTextField || component instanceof JSpinner || component instanceof JComboBox) { JComponent field = (JComponent)component; field.setMaximumSize(new Dimension(32000, 28)); field.setAlignmentX(LEFT_ALIGNMENT); }
        if (component instanceof Container container) for (Component child : container.getComponents()) finish(child);
    }

    static JComponent banner(String title, String detail) {
        return new JComponent() { { setPreferredSize(new Dimension(200, 112)); }
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D graphics2D = (Graphics2D)graphics.create(); int width = getWidth(), height = getHeight();
                graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); graphics2D.drawImage(ClassicClan.BOOK, 0, 0, width, height, 884, 14, 1328, 147, null);
                // The overlay runs from nearly clear at the top (alpha 20) to almost solid at the
                // bottom (alpha 244), darkening the area where the title and detail are drawn 32
                // and 12 pixels above the bottom edge.
                graphics2D.setPaint(new GradientPaint(0, 0, new Color(0x0b,0x09,0x11,20), 0, height, new Color(0x0e,0x0b,0x12,244))); graphics2D.fillRect(0, 0, width, height);
                graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); graphics2D.setColor(ClassicClan.IVORY); graphics2D.setFont(new Font(Font.SERIF, Font.BOLD, 27));
                graphics2D.drawString(title, 16, height - 32); graphics2D.setFont(new Font(Font.SERIF, Font.PLAIN, 15)); graphics2D.drawString(detail, 17, height - 12); border(graphics2D, 0, 0, width - 1, height - 1); graphics2D.dispose();
            }};
    }
}
