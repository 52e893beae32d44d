/*
 * Fits a window's content to the usable screen area by wrapping it in a JLayer that scales both
 * painting and mouse input. fit measures the screen minus its insets, takes a ratio from scale,
 * then sizes and centres the window. layer builds the JLayer: its UI lays the content out at
 * unscaled size, paints it into an offscreen image and draws that image scaled. A glass-pane
 * listener maps mouse events back into content coordinates. Layout, painting and hit-testing share
 * one activeScale cell, so a scale changed in doLayout is the one painting and mouse routing then
 * use.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayer;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

final class ScreenFit60
{
	/**
	 * Depth-first search of the component tree that returns true as soon as any OnlinePlayers is
	 * found.
	 */
	static boolean containsRoster146(final Component component)
	{
		if(component instanceof OnlinePlayers) return true;
		if(component instanceof Container container) for(final Component child : container.getComponents()) if(containsRoster146(child)) return true;
		return false;
	}

	/**
	 * The same depth-first search over several panel types; fit treats a match as content that
	 * scales itself and leaves it at ratio 1.
	 */
	static boolean containsNative146(final Component component)
	{
		if(component instanceof RealmHelp) return true;
		if(component instanceof Laboratory145 || component instanceof ActionHub145 || component instanceof AutomaticPotions145 || component instanceof OnlinePlayers) return true;
		if(component instanceof Container container) for(final Component child : container.getComponents()) if(containsNative146(child)) return true;
		return false;
	}

	/**
	 * Largest scale that fits wanted into usable with a 12-pixel margin on each axis, never above
	 * 1. For example, wanted 1000x700 in usable 1012x412 gives min(1, 1000/1000, 400/700), about
	 * 0.571.
	 */
	static double scale(final Dimension wanted, final Rectangle usable)
	{
		return Math.min(1, Math.min((usable.width - 12d) / wanted.width, (usable.height - 12d) / wanted.height));
	}

	static void fit(final Window dialog, final JComponent content, final Dimension design)
	{
		// When HelpNative177 handles the window itself, none of the steps below run.
		if(HelpNative177.fit(dialog, content, design)) return;
		final Rectangle bounds = dialog.getGraphicsConfiguration().getBounds();
		final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration());
		final Rectangle usable = new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
		// Self-scaling content keeps ratio 1 and gets a minimum size: 240x220 when it holds a
		// roster, otherwise 900x600, each clamped to the usable area minus 12. Other content gets
		// no minimum.
		final boolean selfScaling = containsNative146(content);
		final double ratio = selfScaling ? 1 : scale(design, usable);
		dialog.setMinimumSize(selfScaling ? new Dimension(Math.min(containsRoster146(content) ? 240 : 900, usable.width - 12), Math.min(containsRoster146(content) ? 220 : 600, usable.height - 12)) : new Dimension(0, 0));
		if(dialog instanceof JFrame frame)
		{
			frame.setResizable(true);
			// Frames become resizable and are handed to WindowMode87 before their content pane is
			// replaced.
			WindowMode87.install(frame, content, design);
		}
		// When true, doLayout recomputes the scale from the layer size on every layout, with ratio
		// as the upper bound. Frames and self-scaling content keep a fixed ratio.
		final boolean allowUpscale = dialog instanceof JDialog && !selfScaling;
		final JLayer<JComponent> layer = layer(content, design, ratio, allowUpscale);
		if(dialog instanceof JFrame frame) frame.setContentPane(layer);
		else if(dialog instanceof JDialog modal) modal.setContentPane(layer);
		// For example, design 1200x800 at ratio 0.5 gives a 600x400 window, never larger than the
		// usable area minus 12 on either axis.
		dialog.setSize(Math.min(usable.width - 12, (int) Math.floor(design.width * ratio)), Math.min(usable.height - 12, (int) Math.floor(design.height * ratio)));
		dialog.setLocation(usable.x + (usable.width - dialog.getWidth()) / 2, usable.y + (usable.height - dialog.getHeight()) / 2);
	}

	/**
	 * Overload whose scale stays fixed at fitScale and never follows the layer size.
	 */
	static JLayer<JComponent> layer(final JComponent content, final Dimension design, final double fitScale)
	{
		return layer(content, design, fitScale, false);
	}

	static JLayer<JComponent> layer(final JComponent content, final Dimension design, final double fitScale, final boolean allowUpscale)
	{
		// Installed here so every caller of layer gets whole-layer repaints, not only fit.
		ScaledRepaint201.install();
		// One-element array so the anonymous UI and the mouse mapper read and write the same
		// scale.
		final double[] activeScale = {fitScale};
		final LayerUI<JComponent> ui = new LayerUI<>()
		{
			// Offscreen copy of the content at unscaled size, reused until the content size
			// changes.
			private BufferedImage frame;

			@Override
			public void doLayout(final JLayer<? extends JComponent> layer)
			{
				// For example, fitScale 1 with design 1000x800 in a 600x400 layer gives min(1,
				// 0.6, 0.5) = 0.5. The scale never drops below .01, and Math.max(1, ...) guards
				// against a zero design size.
				if(allowUpscale) activeScale[0] = Math.max(.01, Math.min(fitScale, Math.min((double) layer.getWidth() / Math.max(1, design.width), (double) layer.getHeight() / Math.max(1, design.height))));
				final double s = activeScale[0];
				// Content is laid out at the layer size divided by the scale, rounded up, so a
				// 600x400 layer at 0.5 holds 1200x800 of content. The glass pane stays at layer
				// size so it catches all mouse input.
				content.setBounds(0, 0, Math.max(1, (int) Math.ceil(layer.getWidth() / s)), Math.max(1, (int) Math.ceil(layer.getHeight() / s)));
				layer.getGlassPane().setBounds(0, 0, layer.getWidth(), layer.getHeight());
			}

			@Override
			public void paint(final Graphics graphics, final JComponent owner)
			{
				// At a scale of exactly 1 the buffer is skipped and the view paints normally.
				if(activeScale[0] == 1)
				{
					super.paint(graphics, owner);
					return;
				}
				final int sourceWidth = Math.max(1, content.getWidth());
				final int sourceHeight = Math.max(1, content.getHeight());
				// A new buffer is created only when the content size changes, and the old one is
				// flushed first.
				if(frame == null || frame.getWidth() != sourceWidth || frame.getHeight() != sourceHeight)
				{
					if(frame != null) frame.flush();
					frame = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_RGB);
				}
				// Paint the view unscaled into the buffer with double buffering off, then draw the buffer scaled.
				final Graphics2D source = frame.createGraphics();
				final RepaintManager rm = RepaintManager.currentManager(content);
				final boolean wasDoubleBuffered = rm.isDoubleBufferingEnabled();
				try
				{
					// The previous setting is restored in finally even if a child's paint throws,
					// because the flag belongs to the repaint manager shared by other components.
					rm.setDoubleBufferingEnabled(false);
					// The black fill gives the opaque RGB buffer a known background wherever the
					// content paints nothing.
					source.setColor(Color.BLACK);
					source.fillRect(0, 0, sourceWidth, sourceHeight);
					content.paint(source);
				}
				finally
				{
					rm.setDoubleBufferingEnabled(wasDoubleBuffered);
					source.dispose();
				}
				final Graphics2D target = (Graphics2D) graphics.create();
				try
				{
					target.setColor(Color.BLACK);
					target.fillRect(0, 0, owner.getWidth(), owner.getHeight());
					target.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					// Stretches the whole buffer to the owner's size, so the visible scale follows
					// the sizes set in doLayout.
					target.drawImage(frame, 0, 0, owner.getWidth(), owner.getHeight(), null);
				}
				finally
				{
					target.dispose();
				}
			}
		};
		final JLayer<JComponent> layer = new JLayer<>(content, ui);
		// Preferred size is design times fitScale, truncated; for example, 1200x800 at 0.75 gives
		// 900x600.
		layer.setPreferredSize(new Dimension((int) (design.width * fitScale), (int) (design.height * fitScale)));
		final MouseAdapter mapper = new MouseAdapter()
		{
			// pressed keeps the press target so drags and the release reach it after the mouse
			// leaves it; hovered is the component that last received MOUSE_ENTERED.
			private Component pressed;
			private Component hovered;
			private final WindowResize113 resize = new WindowResize113();

			private void route(final MouseEvent event)
			{
				// Window edge resizing takes precedence over routing into the scaled view.
				if(resize.handle(event, layer)) return;
				final double s = activeScale[0];
				// Maps layer pixels back to content coordinates; at scale 0.5, layer point (300,
				// 101) becomes (600, 202).
				final Point point = new Point((int) Math.floor(event.getX() / s), (int) Math.floor(event.getY() / s));
				Component target = SwingUtilities.getDeepestComponentAt(content, point.x, point.y);
				// Walk up to the nearest component that listens for this kind of event.
				while(target != null && target != content && (event instanceof MouseWheelEvent ? target.getMouseWheelListeners().length == 0 : target.getMouseListeners().length == 0 && target.getMouseMotionListeners().length == 0)) target = target.getParent();
				// A press target that has been hidden or removed from content is dropped, so it
				// gets no further events.
				if(pressed != null && (!pressed.isShowing() || !SwingUtilities.isDescendingFrom(pressed, content))) pressed = null;
				if(event.getID() == MouseEvent.MOUSE_PRESSED) pressed = target;
				// Drags and the release go to the pressed component even when the pointer is now
				// over another one.
				if((event.getID() == MouseEvent.MOUSE_RELEASED || event.getID() == MouseEvent.MOUSE_DRAGGED) && pressed != null) target = pressed;
				if(event.getID() == MouseEvent.MOUSE_RELEASED) pressed = null;
				// On exit nothing is targeted, so the hovered component gets MOUSE_EXITED and no
				// other event is dispatched.
				if(event.getID() == MouseEvent.MOUSE_EXITED) target = null;
				if(event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_ENTERED || event.getID() == MouseEvent.MOUSE_EXITED)
				{
					// Synthetic exit and enter events are sent only when the hover target changes,
					// with coordinates converted into each component's space.
					if(hovered != target)
					{
						if(hovered != null)
						{
							final Point p = SwingUtilities.convertPoint(content, point, hovered);
							hovered.dispatchEvent(new MouseEvent(hovered, MouseEvent.MOUSE_EXITED, event.getWhen(), 0, p.x, p.y, 0, false));
						}
						hovered = target;
						if(hovered != null)
						{
							final Point p = SwingUtilities.convertPoint(content, point, hovered);
							hovered.dispatchEvent(new MouseEvent(hovered, MouseEvent.MOUSE_ENTERED, event.getWhen(), 0, p.x, p.y, 0, false));
						}
					}
				}
				// A null target means the point lies outside any content component or the mouse
				// left the layer, and the event is then left unconsumed.
				if(target == null)
				{
					return;
				}

				final Point targeted = SwingUtilities.convertPoint(content, point, target);
				// Rebuilt with the target as source and target-local coordinates, while screen
				// position, modifiers, click count, popup flag, button and wheel data carry over.
				final MouseEvent converted = event instanceof MouseWheelEvent wheel ? new MouseWheelEvent(target, event.getID(), event.getWhen(), event.getModifiersEx(), targeted.x, targeted.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), wheel.getScrollType(), wheel.getScrollAmount(), wheel.getWheelRotation(), wheel.getPreciseWheelRotation()) : new MouseEvent(target, event.getID(), event.getWhen(), event.getModifiersEx(), targeted.x, targeted.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), event.getButton());
				try
				{
					// The glass pane shows the cursor of the component under the mouse.
					target.dispatchEvent(converted);
					layer.getGlassPane().setCursor(target.getCursor());
				}
				finally
				{
					// Consumed in finally so the glass-pane event is marked handled even if
					// dispatch throws.
					event.consume();
				}
			}
			@Override public void mousePressed(final MouseEvent event){route(event);}
			@Override public void mouseReleased(final MouseEvent event){route(event);}
			@Override public void mouseClicked(final MouseEvent event){route(event);}
			@Override public void mouseEntered(final MouseEvent event){route(event);}
			@Override public void mouseExited(final MouseEvent event){route(event);}
			@Override public void mouseDragged(final MouseEvent event){route(event);}
			@Override public void mouseMoved(final MouseEvent event){route(event);}
			@Override public void mouseWheelMoved(final MouseWheelEvent event){route(event);}
		};
		// The visible glass pane lies over the content, so it receives the real mouse events that
		// the mapper reroutes.
		layer.getGlassPane().addMouseListener(mapper);
		layer.getGlassPane().addMouseMotionListener(mapper);
		layer.getGlassPane().addMouseWheelListener(mapper);
		layer.getGlassPane().setVisible(true);
		return layer;
	}
}
