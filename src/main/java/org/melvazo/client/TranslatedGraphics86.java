/*
 * A Graphics2D that paints exactly like the one it wraps, except that plain strings pass through
 * Language86.INSTANCE.text before they are drawn, so painted interface text shows in the chosen
 * language. Graphics created from it translate too, which carries the wrapper down to the children
 * painted in the same pass. wrap leaves the graphics alone when the component, or any component
 * above it, carries the "titan.noTranslate" client property, and never wraps twice.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Holds no drawing state of its own: colour, font, transform, clip and hints all live in the
 * wrapped graphics. Anything set through the wrapper is read back from the wrapped object, and
 * only the plain-string drawString overloads and create behave differently from it.
 */
final class TranslatedGraphics86 extends Graphics2D {
    /**
     * Returns g itself in three cases: it is not a Graphics2D, it is already a wrapper, or an
     * opted-out component is found. For example, a label inside a panel whose property is
     * Boolean.TRUE is painted untranslated. A null c skips the walk and wraps.
     */
    static Graphics wrap(Graphics g, Component c) {
        // Refusing to wrap a wrapper keeps a string from being translated twice, since graphics
        // made by create() are already wrappers and may be handed to wrap again.
        if (!(g instanceof Graphics2D plain) || g instanceof TranslatedGraphics86) return g;
        // Checks c first, then each ancestor up to the top-level window. Only Boolean.TRUE opts
        // out; a "true" string or a missing property does not, and non-Swing ancestors are
        // skipped.
        for (Component p = c; p != null; p = p.getParent())
            if (p instanceof JComponent j && Boolean.TRUE.equals(j.getClientProperty("titan.noTranslate"))) return g;
        // The wrapper draws straight onto plain rather than onto a copy, so its state changes are
        // visible to whoever passed g in.
        return new TranslatedGraphics86(plain);
    }

    /**
     * The graphics every call is forwarded to; all rendering state is kept here.
     */
    private final Graphics2D g;
    private TranslatedGraphics86(Graphics2D g) { this.g = g; }

    /**
     * Language86.INSTANCE.text runs on every draw, so on every repaint. Graphics.drawChars and
     * drawBytes are not overridden and reach this overload through the base class, so they
     * translate too.
     */
    @Override public void drawString(String text, int x, int y) { g.drawString(Language86.INSTANCE.text(text), x, y); }
    /**
     * Takes the same translation path as the int overload; only the coordinate type differs.
     */
    @Override public void drawString(String text, float x, float y) { g.drawString(Language86.INSTANCE.text(text), x, y); }

    /**
     * Wrapping the child keeps translation alive for children painted from a graphics derived from
     * this one. The child has its own state from g.create(), as the Graphics contract requires.
     */
    @Override public Graphics create() { return new TranslatedGraphics86((Graphics2D) g.create()); }
    /**
     * Releases the wrapped graphics, so the wrapper can't be drawn on after this.
     */
    @Override public void dispose() { g.dispose(); }
    /**
     * Attributed text is forwarded unchanged, so it is drawn in the text the caller gave.
     */
    @Override public void drawString(AttributedCharacterIterator text, int x, int y) { g.drawString(text, x, y); }
    @Override public void drawString(AttributedCharacterIterator text, float x, float y) { g.drawString(text, x, y); }
    /**
     * A glyph vector is already laid out from its characters and is drawn exactly as given.
     */
    @Override public void drawGlyphVector(GlyphVector glyphs, float x, float y) { g.drawGlyphVector(glyphs, x, y); }
    @Override public void draw(Shape shape) { g.draw(shape); }
    @Override public void fill(Shape shape) { g.fill(shape); }
    /**
     * Hit testing runs against the wrapped graphics' own transform and stroke.
     */
    @Override public boolean hit(Rectangle rect, Shape shape, boolean onStroke) { return g.hit(rect, shape, onStroke); }
    /**
     * Each drawImage returns the wrapped result, so an observer still learns whether the image was
     * fully drawn.
     */
    @Override public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) { return g.drawImage(image, transform, observer); }
    @Override public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) { g.drawImage(image, op, x, y); }
    @Override public void drawRenderedImage(RenderedImage image, AffineTransform transform) { g.drawRenderedImage(image, transform); }
    @Override public void drawRenderableImage(RenderableImage image, AffineTransform transform) { g.drawRenderableImage(image, transform); }
    @Override public boolean drawImage(Image image, int x, int y, ImageObserver observer) { return g.drawImage(image, x, y, observer); }
    @Override public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) { return g.drawImage(image, x, y, width, height, observer); }
    @Override public boolean drawImage(Image image, int x, int y, Color background, ImageObserver observer) { return g.drawImage(image, x, y, background, observer); }
    @Override public boolean drawImage(Image image, int x, int y, int width, int height, Color background, ImageObserver observer) { return g.drawImage(image, x, y, width, height, background, observer); }
    @Override public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer); }
    @Override public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color background, ImageObserver observer) { return g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, background, observer); }
    /**
     * The device configuration comes from the wrapped graphics, so images made compatible with it
     * match the real target.
     */
    @Override public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
    @Override public void setComposite(Composite composite) { g.setComposite(composite); }
    @Override public Composite getComposite() { return g.getComposite(); }
    @Override public void setPaint(Paint paint) { g.setPaint(paint); }
    @Override public Paint getPaint() { return g.getPaint(); }
    @Override public void setStroke(Stroke stroke) { g.setStroke(stroke); }
    @Override public Stroke getStroke() { return g.getStroke(); }
    /**
     * Rendering hints set here apply to every later draw, including translated strings.
     */
    @Override public void setRenderingHint(RenderingHints.Key key, Object value) { g.setRenderingHint(key, value); }
    @Override public Object getRenderingHint(RenderingHints.Key key) { return g.getRenderingHint(key); }
    @Override public void setRenderingHints(Map<?, ?> hints) { g.setRenderingHints(hints); }
    @Override public void addRenderingHints(Map<?, ?> hints) { g.addRenderingHints(hints); }
    @Override public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
    /**
     * These translate the coordinate origin, not the text; they act on the wrapped transform like
     * rotate, scale and shear below.
     */
    @Override public void translate(int x, int y) { g.translate(x, y); }
    @Override public void translate(double x, double y) { g.translate(x, y); }
    @Override public void rotate(double theta) { g.rotate(theta); }
    @Override public void rotate(double theta, double x, double y) { g.rotate(theta, x, y); }
    @Override public void scale(double x, double y) { g.scale(x, y); }
    @Override public void shear(double x, double y) { g.shear(x, y); }
    @Override public void transform(AffineTransform transform) { g.transform(transform); }
    @Override public void setTransform(AffineTransform transform) { g.setTransform(transform); }
    @Override public AffineTransform getTransform() { return g.getTransform(); }
    @Override public void setBackground(Color color) { g.setBackground(color); }
    @Override public Color getBackground() { return g.getBackground(); }
    @Override public void clip(Shape shape) { g.clip(shape); }
    /**
     * The render context reflects the wrapped transform and hints. Glyph vectors built from it are
     * not translated.
     */
    @Override public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
    @Override public Color getColor() { return g.getColor(); }
    @Override public void setColor(Color color) { g.setColor(color); }
    /**
     * Paint and XOR modes switch on the wrapped graphics and so affect translated strings the same
     * way.
     */
    @Override public void setPaintMode() { g.setPaintMode(); }
    @Override public void setXORMode(Color color) { g.setXORMode(color); }
    @Override public Font getFont() { return g.getFont(); }
    @Override public void setFont(Font font) { g.setFont(font); }
    /**
     * Metrics measure whatever string the caller passes them; they never see the translation
     * applied in drawString. The no-argument getFontMetrics from Graphics comes back here with the
     * current font.
     */
    @Override public FontMetrics getFontMetrics(Font font) { return g.getFontMetrics(font); }
    /**
     * Clip queries answer in the wrapped graphics' current user space, after any translate or
     * scale made through this wrapper.
     */
    @Override public Rectangle getClipBounds() { return g.getClipBounds(); }
    @Override public void clipRect(int x, int y, int width, int height) { g.clipRect(x, y, width, height); }
    @Override public void setClip(int x, int y, int width, int height) { g.setClip(x, y, width, height); }
    @Override public Shape getClip() { return g.getClip(); }
    @Override public void setClip(Shape clip) { g.setClip(clip); }
    /**
     * Copies pixels already on the wrapped surface; no text passes through it.
     */
    @Override public void copyArea(int x, int y, int width, int height, int dx, int dy) { g.copyArea(x, y, width, height, dx, dy); }
    /**
     * Lines, rectangles, ovals, arcs and polygons from here down are forwarded with their
     * arguments unchanged.
     */
    @Override public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    @Override public void drawRect(int x, int y, int width, int height) { g.drawRect(x, y, width, height); }
    @Override public void fillRect(int x, int y, int width, int height) { g.fillRect(x, y, width, height); }
    @Override public void clearRect(int x, int y, int width, int height) { g.clearRect(x, y, width, height); }
    @Override public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { g.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }
    @Override public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { g.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }
    @Override public void drawOval(int x, int y, int width, int height) { g.drawOval(x, y, width, height); }
    @Override public void fillOval(int x, int y, int width, int height) { g.fillOval(x, y, width, height); }
    @Override public void drawArc(int x, int y, int width, int height, int start, int arc) { g.drawArc(x, y, width, height, start, arc); }
    @Override public void fillArc(int x, int y, int width, int height, int start, int arc) { g.fillArc(x, y, width, height, start, arc); }
    /**
     * The points count must not exceed the length of either array; the wrapped graphics receives
     * the arrays as given.
     */
    @Override public void drawPolyline(int[] xs, int[] ys, int points) { g.drawPolyline(xs, ys, points); }
    @Override public void drawPolygon(int[] xs, int[] ys, int points) { g.drawPolygon(xs, ys, points); }
    @Override public void fillPolygon(int[] xs, int[] ys, int points) { g.fillPolygon(xs, ys, points); }
}
