/*
 * A heading label that, when HolidaySkins206.current() is 1 and its text is a key in AREAS, paints
 * that region of the player reference image instead of text. The region is scaled to fit while
 * keeping its aspect ratio and is centered. In every other case it paints as a normal centered
 * label, styled by PremiumControls226.text.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

final class ReferenceHeading226 extends JLabel {
    /**
     * Keys must match the label text exactly. A heading with any other text paints as plain text.
     */
    static final Map<String,Rectangle> AREAS=Map.of(
        "About",new Rectangle(40,107,270,58),"Referral Link",new Rectangle(34,536,285,59),
        "Mount",new Rectangle(844,432,207,34),"Pet",new Rectangle(1085,432,217,34),
        "Selected Gear",new Rectangle(1342,432,205,34),"Gifts / Rewards",new Rectangle(369,723,365,49),
        "Equipment Details",new Rectangle(1035,723,457,49));

    ReferenceHeading226(String text){super(text,SwingConstants.CENTER);PremiumControls226.text(this,30F);}
    public Dimension getPreferredSize(){return new Dimension(150,46);}

    @Override
    protected void paintComponent(Graphics graphics){
        Rectangle source=AREAS.get(getText());
        if(HolidaySkins206.current()!=1||source==null){super.paintComponent(graphics);return;}
        // Example: the 270 by 58 area in a 150 by 46 label gives a scale of min(0.556, 0.793) =
        // 0.556. That draws 150 by 32 at offset (0, 7).
        double scale=Math.min(getWidth()/(double)source.width,getHeight()/(double)source.height);
        int width=(int)(source.width*scale),height=(int)(source.height*scale);
        ReferenceChrome226.crop(graphics,ReferenceChrome226.PLAYER,source.x,source.y,source.width,source.height,
            (getWidth()-width)/2,(getHeight()-height)/2,width,height);
    }
}
