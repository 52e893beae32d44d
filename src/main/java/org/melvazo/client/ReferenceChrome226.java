/*
 * Draws window chrome by copying regions of two bundled reference images, which are loaded once
 * when the class initializes. crop scales one source rectangle into one destination rectangle, and
 * slices builds nine-slice frames out of crop calls. The remaining methods apply fixed source
 * regions to an area of the given width and height at the origin. panel draws the image frame only
 * when HolidaySkins206.current() returns 1; otherwise it hands off to TitanTheme.frame.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

final class ReferenceChrome226 {
    /**
     * Because the images load in static initializers, a missing resource surfaces as a class
     * initialization error the first time the class is used.
     */
    static final BufferedImage PLAYER=load("player-reference.png");
    static final BufferedImage PET=load("pet-reference.png");

    static BufferedImage load(String name){
        try(InputStream stream=ReferenceChrome226.class.getResourceAsStream("/org/melvazo/client/design226/"+name)){
            // getResourceAsStream returns null for a missing resource. That case is turned into an
            // exception that names the file.
            if(stream==null)throw new IllegalStateException("Missing approved UI artwork: "+name);
            return ImageIO.read(stream);
        }catch(IOException error){throw new IllegalStateException(error);}
    }
    static void crop(Graphics graphics,java.awt.image.BufferedImage image,int sx,int sy,int sw,int sh,int dx,int dy,int dw,int dh){
        // This drawImage overload takes corner coordinates and scales the source region to fill
        // the destination region.
        graphics.drawImage(image,dx,dy,dx+dw,dy+dh,sx,sy,sx+sw,sy+sh,null);
    }
    /** Nine-slice draw: source edges use the raw inset, destination edges an inset limited to a third of the target size. */
    static void slices(Graphics graphics,java.awt.image.BufferedImage image,Rectangle source,int inset,int width,int height,boolean center){
        // Example: with inset 7 on a 30 by 20 target, min(7, 20/3) gives 6. The destination
        // corners are then 6 pixels, while the source corners stay 7.
        int scaled=Math.min(inset,Math.min(width,height)/3);
        int[] dx={0,scaled,width-scaled,width},dy={0,scaled,height-scaled,height};
        int[] sx={source.x,source.x+inset,source.x+source.width-inset,source.x+source.width},sy={source.y,source.y+inset,source.y+source.height-inset,source.y+source.height};
        // With center false, the middle tile (row 1, column 1) is skipped so whatever the caller
        // painted first shows through.
        for(int row=0;row<3;row++)for(int column=0;column<3;column++)if(center||row!=1||column!=1)
            crop(graphics,image,sx[column],sy[row],sx[column+1]-sx[column],sy[row+1]-sy[row],dx[column],dy[row],dx[column+1]-dx[column],dy[row+1]-dy[row]);
    }

    static void background(Graphics graphics,int width,int height){
        crop(graphics,PET,100,170,100,60,0,0,width,height);
    }

    static void panel(Graphics graphics,int width,int height){
        if(HolidaySkins206.current()!=1){TitanTheme.frame(graphics,0,0,width,height);return;}
        crop(graphics,PET,100,170,100,60,0,0,width,height);
        // The corner size is capped at 70 and at a third of the smaller side. For example, 150 by
        // 120 gives 40.
        int border=Math.min(70,Math.min(width,height)/3);
        crop(graphics,PET,28,118,100,100,0,0,border,border);
        crop(graphics,PET,682,118,100,100,width-border,0,border,border);
        crop(graphics,PET,28,843,100,100,0,height-border,border,border);
        crop(graphics,PET,682,843,100,100,width-border,height-border,border,border);
        // The edge strips are 12 pixels thick and stretch between the corners, so they never cover
        // them.
        crop(graphics,PET,100,118,600,12,border,0,width-2*border,12);
        crop(graphics,PET,100,931,600,12,border,height-12,width-2*border,12);
        crop(graphics,PET,28,180,12,700,0,border,12,height-2*border);
        crop(graphics,PET,770,180,12,700,width-12,border,12,height-2*border);
    }

    static void slot(Graphics graphics,int width,int height){
        slices(graphics,PET,new Rectangle(827,529,131,118),6,width,height,true);
    }

    static void button(Graphics graphics,int width,int height){
        // A copy of the graphics is used so the gradient paint does not stay on the caller's
        // graphics. It is disposed before slices draws on the original.
        Graphics2D g=(Graphics2D)graphics.create();
        g.setPaint(new GradientPaint(0,0,new Color(59,36,72),0,height,new Color(16,12,23)));
        g.fillRect(0,0,width,height);g.dispose();
        slices(graphics,PET,new Rectangle(94,971,304,60),7,width,height,false);
    }

    static void goldButton(Graphics graphics,int width,int height){
        graphics.setColor(new Color(13,12,10));graphics.fillRect(0,0,width,height);
        slices(graphics,PLAYER,new Rectangle(80,423,196,46),7,width,height,false);
    }

    static void ornament(Graphics graphics,int x,int y,int width){
        crop(graphics,PLAYER,42,492,271,18,x,y,width,15);
    }
}
