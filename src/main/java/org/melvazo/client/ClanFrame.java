/*
 * Panel that paints its normal background, then a TitanTheme frame over its whole bounds.
 */
package org.melvazo.client;

import java.awt.Graphics;

import javax.swing.JPanel;

final class ClanFrame extends JPanel {
	@Override protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics); TitanTheme.frame(graphics, 0, 0, getWidth(), getHeight()); }

}
