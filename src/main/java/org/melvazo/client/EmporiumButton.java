/*
 * Paints a custom emporium button: a dark purple gradient rounded box with an outer border that
 * changes on rollover, an inner border, a gem shape and centred title lines.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;

final class EmporiumButton extends JButton {
    EmporiumButton(){setMargin(new Insets(0,0,0,0));setBorder(BorderFactory.createEmptyBorder());}
    /**
     * A holiday skin may paint the button instead, and then the default drawing is skipped.
     * Drawing uses a copy of the graphics that is disposed at the end, so the antialiasing and
     * paint changes do not leak. Positions are fixed pixel offsets: the title baselines sit at 65
     * and 85, and "Buy Titanium" sits 16 pixels above the bottom.
     */
    protected void paintComponent(Graphics context){if(HolidaySkins206.emporium(context,this))return;Graphics2D g=(Graphics2D)context.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);int w=getWidth(),h=getHeight();g.setPaint(new GradientPaint(0,0,new Color(60,28,83),0,h,new Color(13,11,20)));g.fillRoundRect(0,0,w-1,h-1,8,8);g.setColor(getModel().isRollover()?Color.WHITE:TitanTheme.ACCENT);g.drawRoundRect(1,1,w-3,h-3,8,8);g.setColor(new Color(105,82,127));g.drawRoundRect(4,4,w-9,h-9,6,6);int x=w/2;g.setPaint(new GradientPaint(x-12,12,new Color(234,209,255),x+12,43,new Color(109,43,182)));g.fillPolygon(new int[]{x,x+12,x,x-12},new int[]{10,29,45,29},4);g.setColor(new Color(241,215,255));g.drawLine(x,11,x-4,28);g.drawLine(x-4,28,x,44);g.setColor(TitanTheme.TEXT);g.setFont(new Font("Georgia",Font.BOLD,16));centerText(g,"TITAN",w,65);centerText(g,"EMPORIUM",w,85);g.setFont(new Font("Segoe UI",Font.BOLD,13));g.setColor(new Color(211,166,255));centerText(g,"Buy Titanium",w,h-16);g.dispose();}
    /**
     * Centres the text horizontally using the current font's width, and y is the text baseline.
     */
    private void centerText(Graphics2D g,String text,int w,int y){g.drawString(text,(w-g.getFontMetrics().stringWidth(text))/2,y);}
}
