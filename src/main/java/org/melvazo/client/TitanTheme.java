/*
 * Builds and applies the client's dark visual theme to Swing. `install` loads the artwork sheets,
 * writes palette and font defaults into `UIManager` once, and registers a global AWT listener.
 * From then on every opened window is passed to `decorate` and `apply`, and every added component
 * is passed to `apply`. `apply` walks the component tree and swaps in the custom UI delegates and
 * icons declared here. The painting helpers (`frame`, `inset`, `crop`, `meter`, `smoke`) read the
 * shared static images and fall back to plain drawing or to nothing when a sheet failed to load.
 */
package org.melvazo.client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The shared dark skin used across the desktop client. It installs UI defaults
 * once and restyles windows and components as they are opened or added.
 */
final class TitanTheme {
    // Background colour shared by panels, viewports, scroll panes, tabs and menus.
    final static Color BACK = new Color(10, 13, 15);
    /**
     * Remaining palette entries: `FIELD` backs inputs, lists and buttons, `TEXT` is the default
     * foreground, `ACCENT` marks active outlines, `EDGE` draws borders and shadows, and `SELECT`
     * fills selections. `mapIconScale` multiplies the cell size requested from `mapSymbol`.
     */
    final static Color FIELD = new Color(15, 19, 22), TEXT = new Color(236, 232, 222), ACCENT = new Color(179, 119, 236), EDGE = new Color(109, 110, 113), SELECT = new Color(67, 35, 94);
    static double mapIconScale = 1;

    /**
     * Gives a button a transparent circular icon that shows a translucent purple oval only while
     * the mouse is over it. The `titan.transparent` client property makes repeated calls do
     * nothing.
     */
    static void transparentControl(JButton b) {
        if (Boolean.TRUE.equals(b.getClientProperty("titan.transparent"))) return;
        b.putClientProperty("titan.transparent", true);
        // The icon keeps the width and height the button has at this call. A button not yet laid
        // out (0×0) gets an empty icon that does not grow later.
        int w = b.getWidth(), h = b.getHeight();
        javax.swing.Icon circle = new javax.swing.Icon() {
            @Override public int getIconWidth() { return w; } @Override public int getIconHeight() { return h; }
            @Override public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
                if (b.getModel().isRollover()) { g.setColor(new Color(181, 136, 239, 75)); g.fillOval(x, y, w, h); }
            }
        };
        // The same icon serves the normal, rollover, pressed and disabled states, so no state
        // falls back to a look-and-feel icon.
        b.setIcon(circle); b.setRolloverIcon(circle); b.setPressedIcon(circle); b.setDisabledIcon(circle);
    }
    /**
     * Shared artwork sheets read by the painters and icon croppers. They stay null if loading
     * failed, and `installed` records that the one-time `UIManager` setup has run.
     */
    static BufferedImage art, mainArt, mapArt, legacyButtons; static boolean installed;

    /**
     * Synchronized so that two concurrent callers cannot both pass the `installed` check and
     * register the AWT listener twice.
     */
    static synchronized void install(Path data) {
        Symbols68.load(data);
        ButtonArt68.load(data); ChatEmoji.load(data);
        // Sheets are read only while `art` is null, and any read failure is swallowed, leaving the
        // fields null. `legacyButtons` points at the same image as `mainArt` rather than a
        // separate file.
        if (art == null) try { art = AssetStore101.readNow(data.resolve("assets/ui-reference/panels.png")); mainArt = AssetStore101.readNow(data.resolve("assets/ui-reference/main.png")); mapArt = AssetStore101.readNow(data.resolve("assets/ui-reference/map.png")); legacyButtons = mainArt; } catch (Exception ignored) {}
        if (ActionSymbols.replacements == null) try { ActionSymbols.replacements = AssetStore101.readNow(data.resolve("assets/classic/buttons55.png")); } catch (Exception ignored) {}
        // Asset loading above may repeat on each call, but everything below (defaults and the
        // global listener) runs only on the first call.
        if (installed) return; installed = true;
        System.setProperty("awt.useSystemAAFontSettings", "on");
        Font base = new Font("Segoe UI", Font.PLAIN, 14);
        UIManager.put("defaultFont", base);
        for (String p : new String[]{"Panel", "OptionPane", "Viewport", "ScrollPane", "TabbedPane", "ToolBar", "MenuBar", "PopupMenu"}) UIManager.put(p + ".background", BACK);
        for (String p : new String[]{"Button", "ToggleButton", "Label", "CheckBox", "RadioButton", "Menu", "MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem", "ComboBox", "List", "Table", "Tree", "TextField", "PasswordField", "TextArea", "TextPane", "EditorPane", "Spinner", "ToolTip", "TabbedPane"}) {
            // Each listed component type gets the same font, text, field, selection and
            // disabled-text colours. The later puts for `TabbedPane`, `Label` and `Button` fonts
            // override the font set here because they run afterwards.
            UIManager.put(p + ".font", new Font("Segoe UI", Font.PLAIN, 14)); UIManager.put(p + ".foreground", TEXT); UIManager.put(p + ".background", FIELD); UIManager.put(p + ".selectionBackground", SELECT); UIManager.put(p + ".selectionForeground", Color.WHITE); UIManager.put(p + ".disabledText", new Color(139, 132, 148));
        }
        // Swing's shared keys must follow the same palette, otherwise LAF
        // defaults reappear at runtime.
        for (String k : new String[]{"control", "controlHighlight", "controlLtHighlight", "ScrollBar.thumbHighlight", "TabbedPane.contentAreaColor", "TabbedPane.light", "TabbedPane.highlight"}) UIManager.put(k, FIELD);
        // Shadow-type keys take the `EDGE` colour so bevels and dividers match the borders drawn
        // by the custom UIs.
        for (String k : new String[]{"controlShadow", "controlDkShadow", "ScrollBar.thumbShadow", "TabbedPane.shadow", "TabbedPane.darkShadow"}) UIManager.put(k, EDGE);
        UIManager.put("TextField.caretForeground", TEXT); UIManager.put("TextArea.caretForeground", TEXT); UIManager.put("ScrollBar.thumb", EDGE); UIManager.put("ScrollBar.track", BACK); UIManager.put("TabbedPane.selected", SELECT); UIManager.put("Table.gridColor", EDGE); UIManager.put("ToolTip.border", new LineBorder(ACCENT)); UIManager.put("TitledBorder.titleColor", TEXT); UIManager.put("TabbedPane.font", new Font("Dialog", Font.PLAIN, 13)); UIManager.put("Label.font", new Font("Dialog", Font.PLAIN, 13)); UIManager.put("Button.font", new Font("Dialog", Font.PLAIN, 13));
        // Opened windows are framed by `decorate` first and then restyled, so the new shell and
        // title bar are styled too. Added components are styled through `invokeLater`, after the
        // code that added them finishes, so borders or properties set right after `add` are
        // already present when `apply` checks them.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> { if (e instanceof WindowEvent we && we.getID() == WindowEvent.WINDOW_OPENED) { decorate(we.getWindow()); apply(we.getWindow()); } else if (e instanceof java.awt.event.ContainerEvent ce && ce.getID() == java.awt.event.ContainerEvent.COMPONENT_ADDED) SwingUtilities.invokeLater(() -> apply(ce.getChild())); }, AWTEvent.WINDOW_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK);
    }

    /// Lightens dark colours so text drawn in them stays legible.
    static Color readable(Color color) {
        // Colours whose channel sum exceeds 420 are kept. Otherwise each channel rises by 110,
        // capped at 255; for example (40, 40, 40), with sum 120, becomes (150, 150, 150), and
        // (200, 200, 100), with sum 500, is returned unchanged.
        if (color.getRed() + color.getGreen() + color.getBlue() > 420) return color;
        return new Color(Math.min(255, color.getRed() + 110), Math.min(255, color.getGreen() + 110), Math.min(255, color.getBlue() + 110));
    }

    /// Rounded gradient button painter with a muted disabled label.
    static class ButtonUI extends BasicButtonUI {
        /**
         * A disabled label is drawn by hand in muted grey at the text rectangle's baseline (top
         * plus font ascent), bypassing the look-and-feel's etched disabled text.
         */
        @Override protected void paintText(Graphics g, AbstractButton b, Rectangle text, String label) {
            if (!b.isEnabled()) { g.setColor(new Color(143, 137, 152)); g.drawString(label, text.x, text.y + g.getFontMetrics().getAscent()); }
            else super.paintText(g, b, text, label);
        }
        @Override public void paint(Graphics g, JComponent c) {
            AbstractButton b = (AbstractButton) c;
            // Buttons with no content area, such as the close button and transparent controls, get
            // the plain basic painting with no gradient.
            if (!b.isContentAreaFilled()) { super.paint(g, c); return; }
            // A button counts as active while hovered, while selected, or permanently when its
            // `titan.primary` client property is true. Active buttons get the purple gradient and
            // the accent outline.
            Graphics2D g2 = (Graphics2D) g.create(); int w = c.getWidth(), h = c.getHeight(); boolean active = b.getModel().isRollover() || b.isSelected() || Boolean.TRUE.equals(b.getClientProperty("titan.primary"));
            // The gradient runs from the state colour at the top to `BACK` at the bottom, and a
            // faint highlight line is drawn two pixels down. `super.paint` runs last so text and
            // icon land on top of the background.
            g2.setPaint(new GradientPaint(0, 0, active ? new Color(85, 42, 119) : new Color(39, 45, 49), 0, h, BACK)); g2.fillRoundRect(0, 0, w - 1, h - 1, 5, 5); g2.setColor(active ? ACCENT : EDGE); g2.drawRoundRect(0, 0, w - 1, h - 1, 5, 5); g2.setColor(new Color(172, 160, 187, 110)); g2.drawLine(3, 2, w - 4, 2); g2.dispose(); super.paint(g, c);
        }
    }
    /**
     * Restyles a component and, recursively, all of its children. Most delegate swaps check the
     * current UI class first, so running it again on the same tree does not stack replacements.
     */
    static void apply(Component component) {
        // Fonts smaller than 13 points are raised to 13. A foreground whose channel average is
        // below 145 is treated as too dark and replaced with `TEXT`; for example (100, 100, 100)
        // averages 100 and is replaced, while (200, 200, 200) is kept.
        if (component instanceof JComponent jc) { if (jc.getFont() != null && jc.getFont().getSize() < 13) jc.setFont(new Font("Segoe UI", Font.PLAIN, 13)); Color fg = jc.getForeground(); if (fg == null || (fg.getRed() + fg.getGreen() + fg.getBlue()) / 3 < 145) jc.setForeground(TEXT);
            if (component instanceof JTextComponent text) { text.setBackground(FIELD); text.setCaretColor(TEXT); text.setSelectionColor(SELECT); text.setSelectedTextColor(Color.WHITE); }
            else if (component instanceof JPanel || component instanceof JViewport || component instanceof JScrollPane || component instanceof JTabbedPane) { jc.setBackground(BACK); if (component instanceof JPanel panel && !(panel.getUI() instanceof PanelUI)) panel.setUI(new PanelUI()); }
            else if (component instanceof JList || component instanceof JTable || component instanceof JTree || component instanceof JComboBox || component instanceof JSpinner) jc.setBackground(FIELD);
            // Only filled push-style buttons get the gradient delegate. Menu items, check boxes
            // and radio buttons are left to their own styling.
            if (component instanceof AbstractButton b && !(b instanceof JMenuItem) && !(b instanceof JCheckBox) && !(b instanceof JRadioButton) && b.isContentAreaFilled()) { b.setBackground(FIELD); b.setForeground(TEXT); b.setUI(new ButtonUI()); b.setFocusPainted(false);
                // A border or margin the code set itself stays, so narrow symbol buttons keep room for their text.
                Insets m = b.getMargin(); if (b.getBorder() == null || b.getBorder() instanceof javax.swing.plaf.UIResource) b.setBorder(m == null || m instanceof javax.swing.plaf.UIResource ? BorderFactory.createEmptyBorder(5, 10, 5, 10) : BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right)); }
            // Tabbed panes, sliders and combo boxes get their custom delegates only once, because
            // each swap is guarded by an `instanceof` check on the current UI.
            if (component instanceof JTabbedPane tp && !(tp.getUI() instanceof TabsUI)) tp.setUI(new TabsUI());
            if (component instanceof JSlider s && !(s.getUI() instanceof SliderUI)) { s.setUI(new SliderUI(s)); s.setOpaque(false); }
            // Check boxes get fresh drawn box icons each time and become transparent so the panel
            // texture shows through.
            if (component instanceof JCheckBox c) { c.setIcon(new CheckIcon(false)); c.setSelectedIcon(new CheckIcon(true)); c.setOpaque(false); }
            // Replacing the combo UI would install that UI's default editor. An editor the caller
            // supplied (not a `UIResource`) is therefore put back, except editors whose class
            // belongs to a particular platform look-and-feel package.
            if (component instanceof JComboBox<?> combo && !(combo.getUI() instanceof ComboUI)) { var prior = combo.getEditor(); combo.setUI(new ComboUI()); if (prior != null && !(prior instanceof javax.swing.plaf.UIResource) && !prior.getClass().getName().startsWith("com.apple.laf.")) combo.setEditor(prior); }
            // Only a `DefaultTreeCellRenderer` is restyled; a custom renderer is left alone. Leaf,
            // open and closed nodes are drawn as accent-coloured text glyphs instead of image
            // icons.
            if (component instanceof JTree tree && tree.getCellRenderer() instanceof DefaultTreeCellRenderer tr) { tr.setFont(tree.getFont()); tr.setBackgroundNonSelectionColor(BACK); tr.setBackgroundSelectionColor(SELECT); tr.setTextNonSelectionColor(TEXT); tr.setTextSelectionColor(TEXT); tr.setBorderSelectionColor(ACCENT); tr.setLeafIcon(new MarkIcon("○")); tr.setOpenIcon(new MarkIcon("⌄")); tr.setClosedIcon(new MarkIcon("›")); }
            // Every text field gets an edge-coloured line with 4/7-pixel padding, replacing
            // whatever border it had.
            if (component instanceof JTextField tf) tf.setBorder(BorderFactory.createCompoundBorder(new LineBorder(EDGE), BorderFactory.createEmptyBorder(4, 7, 4, 7)));
            if (component instanceof JProgressBar p) { p.setBackground(BACK); p.setForeground(ACCENT); }
            if (component instanceof JScrollBar sb && !(sb.getUI() instanceof ScrollUI)) sb.setUI(new ScrollUI());
            // A 24-pixel wheel and arrow step is set only when the view is not `Scrollable`. An
            // explicit unit increment on the scroll pane's bars would override the increments a
            // `Scrollable` view supplies itself.
            if (component instanceof JScrollPane sp) { sp.setBorder(new LineBorder(EDGE)); sp.setWheelScrollingEnabled(true); if (!(sp.getViewport().getView() instanceof Scrollable)) { sp.getVerticalScrollBar().setUnitIncrement(24); sp.getHorizontalScrollBar().setUnitIncrement(24); } }
            if (component instanceof JList list) { list.setSelectionBackground(SELECT); list.setSelectionForeground(Color.WHITE); }
            // The table header is a separate component and gets the field colours here.
            if (component instanceof JTable table) { table.setSelectionBackground(SELECT); table.setSelectionForeground(Color.WHITE); table.setGridColor(EDGE); table.getTableHeader().setBackground(FIELD); table.getTableHeader().setForeground(TEXT); }
        }
        // Recursion covers every AWT container, including windows and non-Swing containers whose
        // own styling is skipped above.
        if (component instanceof java.awt.Container c) for (Component child : c.getComponents()) apply(child);
    }
    static final class PanelUI extends BasicPanelUI {
        /**
         * Opaque panels are tiled with a 100×100 patch cut from the main sheet. Without that
         * sheet, or for non-opaque panels, this paint adds nothing beyond the background the
         * delegate's `update` already filled.
         */
        @Override public void paint(Graphics g, JComponent c) { if (mainArt != null && c.isOpaque()) { Graphics2D g2 = (Graphics2D) g.create(); g2.setPaint(new java.awt.TexturePaint(mainArt.getSubimage(1020, 680, 100, 100), new Rectangle(0,0,100,100))); g2.fillRect(0,0,c.getWidth(),c.getHeight()); g2.dispose(); } }
    }
    static final class ComboUI extends BasicComboBoxUI {
        /**
         * The arrow button shows a text glyph in the accent colour with zero margin, so the glyph
         * fits its 28×28 preferred size.
         */
        @Override protected JButton createArrowButton() { JButton b = new JButton("⌄"); b.setForeground(ACCENT); b.setPreferredSize(new Dimension(28, 28)); b.setMargin(new Insets(0, 0, 0, 0)); return b; }
    }

    /**
     * A fixed 22×22 icon that draws its string in bold accent colour, offset 2 pixels right and
     * with the baseline 18 pixels down.
     */
    static final class MarkIcon implements javax.swing.Icon {
        final String s; MarkIcon(String s) { this.s = s; } public int getIconWidth() { return 22; } public int getIconHeight() { return 22; }
        public void paintIcon(Component c, Graphics g, int x, int y) { Graphics copy = g.create(); copy.setColor(ACCENT); copy.setFont(new Font("Segoe UI Symbol", Font.BOLD, 20)); copy.drawString(s, x + 2, y + 18); copy.dispose(); }
    }

    /**
     * A 19×19 check-box icon. The unchecked state is a dark rounded square with an edge outline;
     * the checked state fills with the selection colour, outlines in accent, and draws a
     * two-stroke tick in `TEXT`.
     */
    static final class CheckIcon implements javax.swing.Icon {
        final boolean checked; CheckIcon(boolean checked) { this.checked = checked; } public int getIconWidth() { return 19; } public int getIconHeight() { return 19; }
        public void paintIcon(Component c, Graphics g, int x, int y) { g.setColor(checked ? SELECT : BACK); g.fillRoundRect(x, y, 17, 17, 3, 3); g.setColor(checked ? ACCENT : EDGE); g.drawRoundRect(x, y, 17, 17, 3, 3); if (checked) { g.setColor(TEXT); g.drawLine(x + 3, y + 8, x + 7, y + 13); g.drawLine(x + 7, y + 13, x + 14, y + 3); } }
    }

    /**
     * Scroll bar delegate with a muted purple thumb on a `BACK` track and small glyph arrow
     * buttons.
     */
    static final class ScrollUI extends BasicScrollBarUI {
        @Override protected void configureScrollBarColors() { thumbColor = new Color(91, 79, 108); trackColor = BACK; }
        @Override protected JButton createDecreaseButton(int orientation) { return arrow(orientation); }
        @Override protected JButton createIncreaseButton(int orientation) { return arrow(orientation); }
        /**
         * Called by the basic UI when it builds the bar, so the `titan.noArrows` property must be
         * set before this delegate is installed for it to take effect.
         */
        private JButton arrow(int orientation) {
            // Scroll bars flagged with titan.noArrows get zero-size arrow buttons.
            if (Boolean.TRUE.equals(scrollbar.getClientProperty("titan.noArrows"))) { JButton empty = new JButton(); empty.setContentAreaFilled(false); empty.setBorder(null); empty.setPreferredSize(new Dimension(0, 0)); empty.setMinimumSize(new Dimension(0, 0)); empty.setMaximumSize(new Dimension(0, 0)); return empty; }
            // The glyph follows the basic UI's direction constants: north and south get small
            // triangles, west a left angle, and anything else a right angle.
            JButton b = new JButton(orientation == NORTH ? "▴" : orientation == SOUTH ? "▾" : orientation == WEST ? "‹" : "›"); b.setFont(new Font("Dialog", Font.PLAIN, 10)); b.setPreferredSize(new Dimension(13, 13)); b.setMargin(new Insets(0, 0, 0, 0)); return b;
        }
        /**
         * The thumb is inset 2 pixels on each side and never shrinks below 1 pixel, so a very
         * small thumb still draws.
         */
        @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) { g.setColor(thumbColor); g.fillRoundRect(r.x + 2, r.y + 2, Math.max(1, r.width - 4), Math.max(1, r.height - 4), 4, 4); g.setColor(EDGE); g.drawRoundRect(r.x + 2, r.y + 2, Math.max(1, r.width - 4), Math.max(1, r.height - 4), 4, 4); }
    }

    static final class SliderUI extends BasicSliderUI {
        SliderUI(JSlider s) { super(s); }
        /**
         * The track is a 4-pixel outline through the vertical middle of `trackRect`. The filled
         * part runs from the track start to the thumb's centre; for example a track at x 10 with a
         * 12-wide thumb at x 50 fills 50 - 10 + 6 = 46 pixels.
         */
        @Override public void paintTrack(Graphics g) { Graphics2D g2 = (Graphics2D) g.create(); int y = trackRect.y + trackRect.height / 2; g2.setColor(EDGE); g2.drawRoundRect(trackRect.x, y - 2, trackRect.width, 4, 3, 3); g2.setColor(SELECT); g2.fillRoundRect(trackRect.x + 1, y - 1, Math.max(1, thumbRect.x - trackRect.x + thumbRect.width / 2), 3, 3, 3); g2.dispose(); }
        /**
         * The thumb is a vertical accent-to-selection gradient, inset 3 pixels horizontally and 2
         * vertically, with a `TEXT` outline.
         */
        @Override public void paintThumb(Graphics g) { Graphics2D g2 = (Graphics2D) g.create(); g2.setPaint(new GradientPaint(thumbRect.x, thumbRect.y, ACCENT, thumbRect.x, thumbRect.y + thumbRect.height, SELECT)); g2.fillRoundRect(thumbRect.x + 3, thumbRect.y + 2, thumbRect.width - 6, thumbRect.height - 4, 7, 7); g2.setColor(TEXT); g2.drawRoundRect(thumbRect.x + 3, thumbRect.y + 2, thumbRect.width - 6, thumbRect.height - 4, 7, 7); g2.dispose(); }
        /**
         * The focus rectangle is suppressed entirely.
         */
        @Override public void paintFocus(Graphics g) {}
    }

    static final class TabsUI extends BasicTabbedPaneUI {
        /**
         * Insets are set after the defaults install so they replace the look-and-feel values; tabs
         * get 10/17-pixel padding and the content area 12/10-pixel spacing.
         */
        @Override protected void installDefaults() { super.installDefaults(); tabInsets = new Insets(10, 17, 10, 17); contentBorderInsets = new Insets(12, 10, 10, 10); }
        /**
         * The selected tab fades from the selection colour to `BACK`, and other tabs from a dark
         * grey, both inset 2 pixels inside the tab bounds.
         */
        @Override protected void paintTabBackground(Graphics g, int placement, int index, int x, int y, int w, int h, boolean selected) { Graphics2D g2 = (Graphics2D) g.create(); g2.setPaint(new GradientPaint(x, y, selected ? SELECT : new Color(31, 36, 39), x, y + h, BACK)); g2.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4); g2.dispose(); }
        @Override protected void paintTabBorder(Graphics g, int placement, int index, int x, int y, int w, int h, boolean selected) { g.setColor(selected ? ACCENT : EDGE); g.drawRoundRect(x + 2, y + 2, w - 5, h - 5, 4, 4); }
        /**
         * Focus indicators on tabs are not drawn.
         */
        @Override protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int index, Rectangle icon, Rectangle text, boolean selected) {}
    }

    /**
     * A 48×48 round badge holding one glyph chosen from its label.
     */
    static final class Emblem implements javax.swing.Icon {
        final String label; Emblem(String label) { this.label = label; }
        @Override public int getIconWidth() { return 48; }
        @Override public int getIconHeight() { return 48; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Layers, from outside in: a light-to-dark gradient disc, a `BACK` disc inset 3
            // pixels, and an accent ring of diameter 34. Antialiasing is enabled on the copied
            // graphics only.
            Graphics2D g = (Graphics2D) graphics.create(); g.translate(x, y); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); g.setPaint(new GradientPaint(0, 0, new Color(195, 188, 177), 48, 48, new Color(44, 36, 53))); g.fillOval(1, 1, 46, 46); g.setColor(BACK); g.fillOval(4, 4, 40, 40); g.setColor(ACCENT); g.drawOval(7, 7, 34, 34); g.setFont(new Font("Georgia", Font.BOLD, 27));
            // Only `Settings` must match exactly; the other choices match by prefix, checked in
            // this order, and any other label gets the star glyph.
            String glyph = label.equals("Settings") ? "⚙" : label.startsWith("Create") ? "♜" : label.startsWith("Personal") ? "⚒" : label.startsWith("Appearance") ? "♟" : "✦";
            // The glyph is centred horizontally on x 24 by subtracting half its measured width,
            // with the baseline fixed at 34.
            g.drawString(glyph, 24 - g.getFontMetrics().stringWidth(glyph) / 2, 34); g.dispose();
        }
    }

    /**
     * Makes the right and bottom 10-pixel bands of `shell` act as a resize grip for a resizable
     * frame or dialog.
     */
    static void resizeBorder(Window window, JComponent shell) {
        java.awt.event.MouseAdapter drag = new java.awt.event.MouseAdapter() {
            Point start; Dimension size;
            // Resizability is rechecked on every event, so a window that becomes non-resizable
            // stops reacting without removing the listener.
            boolean eligible() { return window instanceof Dialog dialog ? dialog.isResizable() : window instanceof Frame frame && frame.isResizable(); }
            @Override public void mouseMoved(MouseEvent e) { shell.setCursor(eligible() && (e.getX() > shell.getWidth() - 10 || e.getY() > shell.getHeight() - 10) ? Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) : Cursor.getDefaultCursor()); }
            // The drag anchor is recorded only when the press lands in the grip band. Otherwise
            // `start` stays null and dragging does nothing.
            @Override public void mousePressed(MouseEvent e) { if (eligible() && (e.getX() > shell.getWidth() - 10 || e.getY() > shell.getHeight() - 10)) { start = e.getLocationOnScreen(); size = window.getSize(); } }
            @Override public void mouseDragged(MouseEvent e) {
                if (start == null) return; Point p = e.getLocationOnScreen(); Dimension minimum = window.getMinimumSize();
                // The new size is the starting size plus the mouse travel, but never below 320×220
                // or the window's own minimum size. For example, 400 wide dragged 200 pixels left
                // gives 200, which clamps to 320.
                window.setSize(Math.max(Math.max(320, minimum.width), size.width + p.x - start.x), Math.max(Math.max(220, minimum.height), size.height + p.y - start.y));
            }
            // While a resize drag is in progress the resize cursor is kept even when the pointer
            // leaves the shell.
            @Override public void mouseExited(MouseEvent e) { if (start == null) shell.setCursor(Cursor.getDefaultCursor()); }
            @Override public void mouseReleased(MouseEvent e) { start = null; shell.setCursor(Cursor.getDefaultCursor()); }
        };
        shell.addMouseListener(drag); shell.addMouseMotionListener(drag);
    }

    static void decorate(Window window) {
        // Only dialogs are framed. A root pane marked with the Boolean `titan.framed` is left
        // completely untouched.
        if (!(window instanceof JDialog dialog) || Boolean.TRUE.equals(dialog.getRootPane().getClientProperty("titan.framed"))) return;
        // A content pane set after the first framing goes into the same shell, so the title bar stays and the size does not grow;
        // one that wraps the shell, or holds a book that took over the title bar's controls, stays as it is.
        if (dialog.getRootPane().getClientProperty("titan.framed") instanceof JPanel framed) { if (!SwingUtilities.isDescendingFrom(framed, dialog.getContentPane()) && MenuBook.find(dialog.getContentPane(), MenuBook.class) == null) { framed.remove(((BorderLayout) framed.getLayout()).getLayoutComponent(BorderLayout.CENTER)); framed.add(dialog.getContentPane()); dialog.setContentPane(framed); dialog.validate(); } return; }
        // Builds the replacement content pane: a shell painted with `frame`, an 8-pixel gap
        // between the header and the body, and 8/12-pixel padding.
        Container content = dialog.getContentPane(); JPanel shell = new JPanel(new BorderLayout(0, 8)) { @Override protected void paintComponent(Graphics g) { frame(g, 0, 0, getWidth(), getHeight()); } }; shell.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));
        // The title comes from the dialog's title with a fixed prefix removed. `getTitle` must
        // therefore be non-null when the dialog opens.
        JPanel header = new JPanel(new BorderLayout()); header.setOpaque(false); JLabel title = new JLabel(dialog.getTitle().replace("TitanSwords & Sorcery — ", "")); title.setFont(new Font("Georgia", Font.PLAIN, 23)); title.setIconTextGap(14); title.setBorder(BorderFactory.createEmptyBorder(4, 12, 8, 0)); header.add(title);
        // The close button sends `WINDOW_CLOSING` to the dialog, so its default close operation
        // and window listeners run as they would for a native close.
        JButton close = new JButton("×"); close.setFont(new Font("Segoe UI", Font.PLAIN, 25)); close.setBorder(BorderFactory.createEmptyBorder()); close.setMargin(new Insets(0,0,0,0)); close.setBorderPainted(false); close.setContentAreaFilled(false); close.setPreferredSize(new Dimension(32,32)); close.addActionListener(e -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0)); controls.setOpaque(false);
        // Non-modal Titan dialogs get a lock control beside the close button.
        if (dialog instanceof TitanDialog pinned && !dialog.isModal()) controls.add(pinned.lockControl100());
        controls.add(close); header.add(controls, BorderLayout.EAST);
        // Dragging the header moves the dialog. The press point is stored relative to the dialog
        // and subtracted from each screen position, so the window does not jump under the cursor.
        // A locked `TitanDialog` ignores both press and drag.
        java.awt.event.MouseAdapter drag = new java.awt.event.MouseAdapter() { Point start; @Override public void mousePressed(MouseEvent e) { if (dialog instanceof TitanDialog pinned && pinned.locked100()) return; start = SwingUtilities.convertPoint(header, e.getPoint(), dialog); } @Override public void mouseDragged(MouseEvent e) { if (start == null || dialog instanceof TitanDialog pinned && pinned.locked100()) return; Point p = e.getLocationOnScreen(); dialog.setLocation(p.x - start.x, p.y - start.y); } };
        header.addMouseListener(drag); header.addMouseMotionListener(drag);
        // The original content goes into the shell's centre before the swap, and the shell is
        // stored in `titan.framed` so a later content-pane change can be rewrapped. Width grows by
        // 24, matching the shell's 12-pixel side padding, and height by 58 for the padding and the
        // header.
        shell.add(header, BorderLayout.NORTH); shell.add(content); resizeBorder(dialog, shell); dialog.setContentPane(shell); dialog.getRootPane().putClientProperty("titan.framed", shell); dialog.setSize(dialog.getWidth() + 24, dialog.getHeight() + 58); dialog.validate();
    }

    static void frame(Graphics g, int x, int y, int w, int h) {
        // Fills a diagonal dark gradient and then draws the inset border over the same rectangle.
        Graphics2D g2 = (Graphics2D) g.create(); g2.setPaint(new GradientPaint(x, y, new Color(19, 21, 22), x + w, y + h, new Color(7, 10, 12))); g2.fillRect(x, y, w, h); inset(g2, x, y, w, h); g2.dispose();
    }

    static void inset(Graphics g, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D) g.create(); g2.setPaint(new GradientPaint(x, y, new Color(17, 20, 21), x + w, y + h, new Color(8, 10, 12))); g2.fillRect(x, y, w, h);
        // Artwork edges are used only for areas larger than 140×110 with the panel sheet loaded.
        // Smaller areas, or a missing sheet, get two plain rounded outlines instead.
        if (w > 140 && h > 110 && art != null) {
            // The four edges are stretched slices of the sheet, 7 to 8 pixels thick, that stop 20
            // pixels short of each corner.
            int c = 20; g2.drawImage(art, x+c, y, x+w-c, y+7, 40, 72, 493, 79, null); g2.drawImage(art, x+c, y+h-8, x+w-c, y+h, 40, 508, 493, 516, null); g2.drawImage(art, x, y+c, x+8, y+h-c, 9, 120, 17, 490, null); g2.drawImage(art, x+w-8, y+c, x+w, y+h-c, 515, 120, 523, 490, null);
            // The four 20×20 corners are copied unscaled from the sheet's corners, filling the
            // gaps the edges leave.
            g2.drawImage(art, x, y, x+c, y+c, 9, 72, 29, 92, null); g2.drawImage(art, x+w-c, y, x+w, y+c, 503, 72, 523, 92, null); g2.drawImage(art, x, y+h-c, x+c, y+h, 9, 496, 29, 516, null); g2.drawImage(art, x+w-c, y+h-c, x+w, y+h, 503, 496, 523, 516, null);
        } else { g2.setColor(EDGE); g2.drawRoundRect(x,y,w-1,h-1,4,4); g2.setColor(new Color(47,48,49)); g2.drawRoundRect(x+2,y+2,w-5,h-5,3,3); }
        g2.dispose();
    }

    static Icon crop(BufferedImage source, int sx, int sy, int sw, int sh, int w, int h) {
        // Returns an icon that scales the sub-rectangle (sx, sy, sw, sh) of `source` into w×h. A
        // null `source` still reports its size but paints nothing, so layouts stay the same when
        // artwork is missing.
        return new Icon() { public int getIconWidth() { return w; } public int getIconHeight() { return h; } public void paintIcon(Component c, Graphics g, int x, int y) { if (source != null) g.drawImage(source, x, y, x+w, y+h, sx, sy, sx+sw, sy+sh, null); } };
    }

    static Icon titleIcon(String title) {
        String lower = title.toLowerCase();
        // Titles containing `staff` or `settings` take a crop from the main sheet; every other
        // title is cropped from the panel sheet below.
        if (lower.contains("staff") || lower.contains("settings")) return crop(mainArt, 1102, 882, 32, 32, 28, 28);
        // The first matching word wins, checked in this order. For example `Trade window` gives x
        // 558 and y 86, and a title with none of the words gives x 551 and y 538.
        int x = lower.contains("inventory") ? 42 : lower.contains("trade") ? 558 : lower.contains("clan") ? 1050 : lower.contains("emporium") ? 40 : 551;
        int y = lower.contains("inventory") || lower.contains("trade") || lower.contains("clan") ? 86 : 538;
        return crop(art, x, y, 30, 30, 28, 28);
    }

    /**
     * Maps a staff action to a navigation icon at size 36 by substring checks in order; only
     * `goto` must match exactly, and anything unmatched uses `Players`.
     */
    static Icon staffIcon(String action) { return navigation(action.contains("currency") ? "Trade" : action.contains("item") ? "Inventory" : action.contains("mute") || action.contains("ban") ? "Protect" : action.contains("lottery") ? "Quests" : action.equals("goto") ? "Map" : "Players", 36); }

    /// Map symbol cropped from the map sheet or the main artwork, scaled by
    /// mapIconScale; unknown names give no icon.
    static Icon mapSymbol(String name, boolean mapSheet, int cell) {
        // The requested cell is scaled and rounded first; for example a cell of 20 with
        // `mapIconScale` 1.5 becomes 30.
        cell = (int) Math.round(cell * mapIconScale);
        // On the map sheet, every symbol is taken from row 842 and only the column varies.
        // `GUILD`, `ACADEMY` and `STAR` share one crop, and unknown names return null.
        if (mapSheet) { int sx = switch (name) { case "SHOP" -> 799; case "GUILD", "ACADEMY", "STAR" -> 914; case "PORT" -> 1036; case "STAIRS" -> 1153; default -> -1; }; return sx < 0 ? null : crop(mapArt, sx, 842, 31, 31, cell, cell); }
        int sx = switch (name) { case "SHOP", "STAR" -> 1080; case "PORT" -> 1125; case "GUILD", "ACADEMY" -> 1299; default -> -1; };
        // On the main sheet, `SHOP` and `STAR` come from row 123 and the others from row 270.
        int sy = name.equals("SHOP") || name.equals("STAR") ? 123 : 270;
        return sx < 0 ? null : crop(mainArt, sx, sy, 29, 28, cell, cell);
    }

    /// One of four service icons cropped from the panel artwork.
    static Icon serviceIcon(int index) { int[] x = {259, 418, 260, 420}, y = {650, 650, 756, 756}; return crop(art, x[index], y[index], 38, 36, 38, 36); }
    /// Navigation icon drawn from the legacy button artwork.
    static Icon navigation(String action, int size) {
        // Uses the legacy button sheet, which is the main artwork and may be null if loading
        // failed.
        return ActionSymbols.icon(legacyButtons, action, size);
    }

    /**
     * Draws a labelled bar. The fill width is w × value/maximum, clamped to the range 0 to 1, and
     * a maximum of 0 or less is treated as 1. For example w 100, value 30, maximum 120 gives 25
     * pixels, and a value above the maximum fills the whole bar. The label is centred with its
     * baseline 4 pixels above the bottom.
     */
    static void meter(Graphics2D g, int x, int y, int w, int h, long value, long maximum, Color fill, String label) { Graphics2D g2 = (Graphics2D) g.create(); g2.setColor(new Color(8,8,12)); g2.fillRoundRect(x,y,w,h,4,4); int fw = (int)(w * Math.max(0,Math.min(1,(double)value/Math.max(1,maximum)))); g2.setPaint(new GradientPaint(x,y,fill.brighter(),x,y+h,fill.darker())); g2.fillRoundRect(x+1,y+1,Math.max(0,fw-2),h-2,3,3); g2.setColor(new Color(166,156,164)); g2.drawRoundRect(x,y,w,h,4,4); g2.setFont(new Font("Dialog",Font.PLAIN,11)); g2.setColor(Color.WHITE); g2.drawString(label,x+(w-g2.getFontMetrics().stringWidth(label))/2,y+h-4); g2.dispose(); }
    /**
     * Stretches a fixed region of the main sheet into the given rectangle, and draws nothing when
     * that sheet is missing.
     */
    static void smoke(Graphics g, int x, int y, int w, int h) { if (mainArt != null) g.drawImage(mainArt, x, y, x+w, y+h, 18, 780, 162, 862, null); }

    /// Whether a picture key names a large backdrop image.
    static boolean backdrop(String key) { return key.contains("Background.Picture") || key.equals("BigPanelBkg.Picture") || key.equals("GenericGuildBackground.Picture"); }

    static BufferedImage panel(int w, int h) {
        // Renders `frame` into a new transparent image. `BufferedImage` rejects a width or height
        // of 0 or less with an exception.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); Graphics2D g = image.createGraphics(); frame(g, 0, 0, w, h); g.dispose(); return image;
    }

    static Icon referenceIcon(BufferedImage source, String key, int w, int h) {
        // Arrow-style keys get text glyph icons. All other keys map to a navigation action, with
        // `Help` as the fallback.
        if (key.equals("UpImage") || key.equals("DownImage") || key.equals("RunAwayButtonImage")) return new MarkIcon(key.equals("UpImage") ? "↑" : key.equals("DownImage") ? "↓" : "↗");
        String a = switch (key) { case "But9Image" -> "Spells"; case "But8Image", "But3Image" -> "Players"; case "But4Image" -> "Quests"; case "But7Image" -> "Inventory"; case "But6Image" -> "Skills"; case "But15Image" -> "Settings"; case "But18Image2", "GlobeImage" -> "Map"; case "ShieldImage" -> "Clan"; default -> "Help"; };
        // The icon size is the smaller of w and h, but at least 18; for example 40×24 gives 24,
        // and 10×30 gives 18.
        return navigation(a, Math.max(18, Math.min(w, h)));
    }

    /**
     * Renders the icon into an image and recolours each pixel from its grey level l (the mean of
     * R, G and B) to (0.84·l, 0.67·l, l), keeping alpha. For example (200, 100, 0) gives l 100 and
     * becomes (84, 67, 100). The icon is painted with a null component, so it must not rely on
     * one.
     */
    static javax.swing.Icon purple(javax.swing.Icon source) { BufferedImage i = new BufferedImage(source.getIconWidth(), source.getIconHeight(), BufferedImage.TYPE_INT_ARGB); Graphics2D g=i.createGraphics(); source.paintIcon(null,g,0,0); g.dispose(); for(int y=0;y<i.getHeight();y++)for(int x=0;x<i.getWidth();x++){int p=i.getRGB(x,y),a=p>>>24,l=((p>>16&255)+(p>>8&255)+(p&255))/3;i.setRGB(x,y,(a<<24)|((int)(l*.84)<<16)|((int)(l*.67)<<8)|l);} return new javax.swing.ImageIcon(i);}
}
