/*
 * Paints a fixed prison-yard panel: a stretched background image under a dark translucent wash, a
 * border, a title, a grid of 6×6 node boxes joined by partial lines, a marker on the first node
 * and two legend lines at the bottom. The image is loaded once in the constructor, and painting
 * only reads it.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JPanel;

/** Prison yard map with a 6 × 6 cell grid. */
final class PrisonMap130 extends JPanel {
    /**
     * Stays null when loading fails; painting then skips the image and wash but draws everything
     * else.
     */
    BufferedImage art;
    PrisonMap130() {
        // The root is ds.home, or the current directory when it is unset. Any failure is
        // swallowed; the panel then paints without art.
        try { art = AssetStore101.readNow(Path.of(System.getProperty("ds.home", ".")).resolve("assets/ui130/prison-yard.png")); } catch (Exception ignored) { }
        setPreferredSize(new Dimension(330, 360)); setMinimumSize(new Dimension(250, 280));
    }
    @Override protected void paintComponent(Graphics gfx) {
        super.paintComponent(gfx); Graphics2D g=(Graphics2D)gfx.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        if(art!=null){g.drawImage(art,0,0,getWidth(),getHeight(),null); g.setColor(new Color(5,7,12,125)); g.fillRect(0,0,getWidth(),getHeight());} RealmChrome127.border(g,0,0,getWidth(),getHeight());
        // Cell spacing `s` fits six cells in the width less 48 and the height less 100; `x0`
        // centres the five gaps. At 330×360: s = min(47, 43) = 43 and x0 = (330 − 215) / 2 = 57.
        g.setFont(new Font("Georgia",Font.PLAIN,18));g.setColor(TitanTheme.TEXT);g.drawString("Iron Reckoning · 6 × 6",18,30);final int s=Math.min((getWidth()-48)/6,(getHeight()-100)/6);final int x0=(getWidth()-s*5)/2,y0=65;
        // Horizontal links join neighbours in a row; vertical links exist only in even columns or
        // from row 2. Each node box is drawn after its lines so it covers their ends.
        for(int r=0;r<6;r++)for(int c=0;c<6;c++){int x=x0+c*s,y=y0+r*s;g.setColor(new Color(137,129,149));if(c<5)g.drawLine(x,y,x+s,y);if(r<5&&(c%2==0||r==2))g.drawLine(x,y,x,y+s);g.setColor(new Color(39,36,42,235));g.fillRoundRect(x-16,y-16,32,32,6,6);g.setColor(new Color(165,150,187));g.drawRoundRect(x-16,y-16,32,32,6,6);}
        // The accent dot sits on the top-left node; `dispose` releases the copy made by `create`,
        // leaving the caller's graphics state untouched.
        g.setColor(TitanTheme.ACCENT);g.fillOval(x0-7,y0-7,14,14);g.setFont(new Font(Font.DIALOG,0,13));g.drawString("● Warden     Easy vermin in galleries",18,getHeight()-35);g.setColor(TitanTheme.TEXT);g.drawString("No XP · No religion · No outside exits",18,getHeight()-16);g.dispose();
    }
}
