/*
 * Replaces Swing's repaint manager so that a dirty region inside a layer scaled by ScreenFit60
 * grows to cover the whole layer. Any other region passes through unchanged.
 */
package org.melvazo.client;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.RepaintManager;

final class ScaledRepaint201 extends RepaintManager
{
	static void install()
	{
		// Installs only once, because a second call finds this class already current and keeps it.
		if(!(RepaintManager.currentManager((Component) null) instanceof ScaledRepaint201)) RepaintManager.setCurrentManager(new ScaledRepaint201());
	}

	@Override
	public synchronized void addDirtyRegion(final JComponent component, final int x, final int y, final int width, final int height)
	{
		// A scaled ScreenFit60 layer must be repainted as a whole, since its view is drawn through a buffer.
		JLayer<?> layer = null;
		for(Component c = component;c != null;c = c.getParent()) if(c instanceof JLayer<?> current && current.getUI() != null && current.getUI().getClass().getName().startsWith("org.melvazo.client.ScreenFit60"))
		{
			final Component view = current.getView();
			// A layer counts as scaled only when its view's size differs from the layer's size, so
			// a layer at scale 1 is left alone. The loop keeps climbing after a match, so the
			// outermost matching layer wins.
			if(view != null && (view.getWidth() != current.getWidth() || view.getHeight() != current.getHeight())) layer = current;
		}
		if(layer != null) super.addDirtyRegion(layer, 0, 0, layer.getWidth(), layer.getHeight());
		else super.addDirtyRegion(component, x, y, width, height);
	}
}
