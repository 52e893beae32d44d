/*
 * Supplies the emporium screens' shared look: a dark palette, a serif font, cached image lookup,
 * and factories for scaled art labels, text, paragraphs, framed cards and styled scroll panes.
 * Images come first from classpath resources under /emporium178/; one named file is also tried on
 * disk, and everything else falls back to the skin. The builders only configure components, and
 * callers place them. The image cache and SKIN are static, so every screen shares them.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

final class EmporiumArt178 {
    static final Color BG = new Color(10, 12, 18);
    static final Color TEXT = new Color(238, 227, 216);
    static final Color GOLD = new Color(242, 207, 161);
    static final Color PURPLE = new Color(112, 43, 150);
    static final Font FONT = new Font("Georgia", Font.PLAIN, 17);
    /**
     * Loaded once when the class initialises; it is null if the resource is absent or unreadable,
     * because read swallows failures.
     */
    static final BufferedImage FRAME = read("/emporium178/frame.png");
    /**
     * The root is the ds.home system property, or the current directory when it is unset. The
     * field is not final, so reassigning it changes where later cache misses look, while images
     * already cached stay.
     */
    static ClassicSkin SKIN = new ClassicSkin(Path.of(System.getProperty("ds.home",".")));
    /**
     * computeIfAbsent records no entry when the loader returns null, so a name that resolves
     * nowhere is looked up again on every call.
     */
    static final Map<String, BufferedImage> CACHE = new HashMap<>();

    /**
     * Returns null when the resource is missing, when ImageIO cannot decode it, or when any
     * exception occurs, so callers cannot tell these cases apart.
     */
    static BufferedImage read(String path) {
        try(var input = EmporiumArt178.class.getResourceAsStream(path)){
            return input == null ? null : ImageIO.read(input);
        }catch(Exception e){
            return null;
        }
    }

    static BufferedImage image(String name) {
        return CACHE.computeIfAbsent(name, key -> {
            BufferedImage generated = read("/emporium178/" + key);
            // Only this one name gets a second lookup, under assets/ui130 in the home directory; a
            // failure there is ignored so the skin fallback still runs.
            if (generated == null && key.equals("command-castle130.png")) {
                try {
                    generated = AssetStore101.readNow(Path.of(System.getProperty("ds.home",".")).resolve("assets/ui130/"+key));
                } catch (Exception ignored) {
                }
            }
            // Lookup order is classpath resource, then the disk file for that one name, then the
            // skin.
            return generated == null ? SKIN.image(key) : generated;
        });
    }

    /**
     * Builds a label of fixed size, because preferred, minimum and maximum sizes are all pinned.
     * It paints the cached image scaled to fit and centred, and looks the image up again on every
     * repaint.
     */
    static JLabel art(String name, int width, int height) {
        var label = new JLabel() {
            @Override protected void paintComponent(Graphics graphics) {
                var source = image(name);
                if (source == null) return;
                // The smaller ratio keeps the aspect. For example, a 200x100 image in a 170x115
                // label gives scale min(0.85, 1.15) = 0.85, so it is drawn at 170x85 with a 15 px
                // top offset.
                double scale = Math.min((double) getWidth() / source.getWidth(), (double) getHeight() / source.getHeight());
                int drawWidth = (int) (source.getWidth() * scale);
                int drawHeight = (int) (source.getHeight() * scale);
                // Drawing happens on a copy so the interpolation hint does not leak into the
                // caller's Graphics, and the copy is disposed afterwards.
                var g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(source, (getWidth() - drawWidth) / 2, (getHeight() - drawHeight) / 2, drawWidth, drawHeight, null);
                g.dispose();
            }
        };
        label.setPreferredSize(new Dimension(width, height));
        label.setMinimumSize(new Dimension(width, height));
        label.setMaximumSize(new Dimension(width, height));
        label.setName("emporium-art:"+name);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        return label;
    }

    static JPanel panel(LayoutManager layout){
        var panel = new JPanel(layout);
        panel.setOpaque(true);
        panel.setBackground(BG);
        return panel;
    }

    static JPanel vertical(){
        var panel = new EmporiumPanels180.WidthPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * The ampersand must be replaced first, or the & in the &lt; and &gt; just written would be
     * escaped again.
     */
    static String escape(String value){
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JLabel text(String value,int size){
        var label = new JLabel(value);
        // Only sizes above 22 are gold, so card titles at 21 keep the body colour.
        label.setForeground(size > 22 ? GOLD : TEXT);
        label.setFont(FONT.deriveFont((float) size));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    static JTextArea paragraph(String value){
        var area = new JTextArea(value);
        area.setFont(FONT);
        area.setForeground(TEXT);
        area.setBackground(BG);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // The row count is roughly one row per 39 characters, clamped to 2..12. For example, 100
        // characters gives (100+38)/39 = 3 rows, 10 characters rises to 2, and 600 characters
        // falls to 12.
        area.setRows(Math.max(2, Math.min(12, (value.length()+38)/39)));
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        area.setEditable(false);
        area.setFocusable(false);
        area.setBorder(BorderFactory.createEmptyBorder(7,0,7,0));
        return area;
    }

    static JButton button(String value,Runnable action){
        return EmporiumExact178.action(value,action);
    }

    static void style(Component component){
        component.setFont(FONT);
        component.setForeground(TEXT);
        if(component instanceof JComponent swing){
            swing.setBackground(BG);
            if(swing instanceof JTextField || swing instanceof JComboBox<?>) swing.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(124,101,141)),BorderFactory.createEmptyBorder(7,7,7,7)));
        }
        // Recurses into every descendant, so styling a container overrides fonts and colours its
        // children set themselves.
        if(component instanceof Container container) for(var child : container.getComponents()) style(child);
    }

    static JPanel card(String title,String image,String body,JComponent extra){
        var panel = vertical();
        panel.setBorder(BorderFactory.createCompoundBorder(new EmporiumExact178.FrameBorder(9),BorderFactory.createEmptyBorder(20,20,20,20)));
        panel.add(art(image,170,115));
        var label = text(title,21);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(label);
        var area = paragraph(body);
        area.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(area);
        if(extra != null){extra.setAlignmentX(Component.CENTER_ALIGNMENT);panel.add(extra);}
        return panel;
    }

    static JScrollPane scroll(Component component){
        // Forces the component visible before wrapping it, since the same component may have been
        // hidden elsewhere.
        component.setVisible(true);
        var scroll = new JScrollPane(component);
        scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(22);
        scroll.getViewport().setBackground(BG);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(10,10));
        // Replaces the look with a 10 px bar made of a purple thumb on the background colour. The
        // arrow buttons are 0x0, so only the track and thumb take space.
        scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI(){
            @Override protected void configureScrollBarColors(){thumbColor=new Color(115,54,153);trackColor=EmporiumArt178.BG;}
            @Override protected JButton createDecreaseButton(int o){return zero();}
            @Override protected JButton createIncreaseButton(int o){return zero();}
            private JButton zero(){var b=new JButton();b.setPreferredSize(new Dimension(0,0));return b;}
        });
        return scroll;
    }
}
