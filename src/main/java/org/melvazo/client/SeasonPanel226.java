/*
 * Panel with fixed padding that paints either a tiled holiday-skin frame or the default chrome
 * from ReferenceChrome226.
 */
package org.melvazo.client;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

class SeasonPanel226 extends JPanel
{
	SeasonPanel226(final LayoutManager layout)
	{
		super(layout);
		setBorder(BorderFactory.createEmptyBorder(16, 14, 14, 14));
	}

	@Override
	protected void paintComponent(final Graphics graphics)
	{
		// Holiday skins draw the panel as a nine-slice of the skin sheet, tiling each slice.
		if(HolidaySkins206.themed() && HolidaySkins206.current()!=1)
		{
			final int w=getWidth(),h=getHeight();
			graphics.setColor(TitanTheme.BACK);graphics.fillRect(0,0,w,h);
			// Corners are at most 112 pixels and at most half the shorter side, so they never
			// overlap; a 150x300 panel gets 75-pixel corners.
			final int edge=Math.min(112,Math.min(w,h)/2);
			// The source rectangle and the panel are each cut into three columns and three rows at
			// the same edge size, so corners copy one-to-one while sides and centre tile.
			final int[] sx={874,874+edge,1461-edge,1461},sy={59,59+edge,380-edge,380},dx={0,edge,w-edge,w},dy={0,edge,h-edge,h};
			for(int r=0;r<3;r++)for(int c=0;c<3;c++)
			{
				final int sw=sx[c+1]-sx[c],sh=sy[r+1]-sy[r];
				for(int y=dy[r];y<dy[r+1];y+=sh)
					for(int x=dx[c];x<dx[c+1];x+=sw)
					{
						// The last tile in each cell is clipped to the cell edge and drawn at
						// source size, so nothing is stretched.
						final int cw=Math.min(sw,dx[c+1]-x),ch=Math.min(sh,dy[r+1]-y);
						HolidaySkins206.slice(graphics,sx[c],sy[r],cw,ch,x,y,cw,ch);
					}
			}
			return;
		}
		// In the unthemed case the normal background is painted first and the reference chrome is
		// drawn over it.
		super.paintComponent(graphics);
		ReferenceChrome226.panel(graphics,getWidth(),getHeight());
	}
}
