/*
 * An Icon paints a 28 by 26 arrow centred on its area and rotated by direction: "E" a quarter turn
 * clockwise, "S" or "DOWN" a half turn, "W" a quarter turn anticlockwise, and anything else
 * pointing up. It is faded to 40% opacity when its component is disabled, and UP and DOWN add two
 * bracket marks.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class CompassArrow implements Icon {

    final String direction;

    CompassArrow(String direction) {
        this.direction = direction;
    }

	@Override public int getIconWidth() { return 28; }
	@Override public int getIconHeight() { return 26; }
	@Override public void paintIcon(Component component, Graphics device, int x, int y) {
		Graphics2D g = (Graphics2D) device.create();
		// Moving the origin to the icon centre, 14 by 13, makes the rotation pivot there.
		g.translate(x + 14, y + 13); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		double angle = switch (direction) {
			case "E" -> Math.PI / 2; case "S", "DOWN" -> Math.PI; case "W" -> -Math.PI / 2; default -> 0.0; };
		g.rotate(angle);
		// With a null component the icon is painted fully opaque.
		if (component != null && !component.isEnabled()) g.setComposite(AlphaComposite.SrcOver.derive(0.4f));
		var lightning = new Polygon(new int[]{0, 11, 4, 4, -4, -4, -11},
				new int[]{-12, 2, -1, 11, 11, -1, 2}, 7);
		// The thick dark stroke is drawn before the fill, so the fill covers its inner half and
		// leaves a dark outer rim under the thin light edge.
		g.setStroke(new BasicStroke(3f));
		g.setColor(new Color(7, 5, 10, 230));
		g.draw(lightning);
		g.setPaint(new GradientPaint(-9, 0, new Color(250, 244, 255), 9, 0, new Color(104, 84, 125)));
		g.fill(lightning);
		g.setStroke(new BasicStroke(1f));
		g.setColor(new Color(236, 217, 255));
		g.draw(lightning);
		var bolt = new Polygon(new int[]{0, 4, 0, -4}, new int[]{-8, -1, 6, -1}, 4);
		g.setPaint(new GradientPaint(-4, 0, new Color(218, 159, 255),
				4, 0, new Color(84, 24, 147)));
		g.fill(bolt);
		g.setColor(new Color(224, 187, 255));
		g.draw(bolt);
		// The marks are drawn after the rotation, so for DOWN they turn with the arrow.
		if (direction.equals("UP") || direction.equals("DOWN")) {
			g.setColor(Color.WHITE);
			g.drawLine(-9, 6, -6, 6); g.drawLine(-9, 6, -9, 10); g.drawLine(-9, 10, -6, 10);
			g.drawLine(6, 6, 9, 6); g.drawLine(9, 6, 9, 10); g.drawLine(6, 10, 9, 10);
		}
		// Disposing the copy made by create keeps the translation, rotation and composite from
		// reaching the caller's Graphics.
		g.dispose();
	}
}
