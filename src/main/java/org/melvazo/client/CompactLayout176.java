/*
 * Rearranges ClientPanel children for panels narrower than 1250 px, reaching them by field name
 * through ProClient176.field. layout() moves the chat tabs into a horizontally scrolling pane
 * stored as the "compactTabs176" client property. It then places the log, chat row and a
 * six-column navigation grid relative to the panel's height. At wider sizes it puts the tabs back
 * on the panel and hides that pane. details() paints compact location, meter and currency text,
 * and returns whether it drew anything.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.melvazo.net.Wire;

/** Compact geometry for client panels narrower than 1250 px. */
final class CompactLayout176 {
	/**
	 * The cast fails with ClassCastException if the named field does not hold a JComponent.
	 */
	static JComponent child(ClientPanel panel, String name) {
		return (JComponent) ProClient176.field(panel, name);
	}

	static void layout(ClientPanel panel) {
		JComponent tabs = child(panel, "chatTabs");
		JScrollPane scroll = (JScrollPane) panel.getClientProperty("compactTabs176");
		if (panel.getWidth() >= 1250) {
			if (scroll != null) {
				// Leaving compact mode puts the tabs back on the panel and hides the scroll pane.
				// The pane is not removed, so it is reused the next time the panel narrows.
				if (tabs.getParent() != panel) panel.add(tabs);
				scroll.setVisible(false);
			}
			return;
		}
		if (scroll == null) {
			scroll = new JScrollPane(tabs,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scroll.setBorder(null);
			scroll.getHorizontalScrollBar().setPreferredSize(new Dimension(100, 8));
			panel.putClientProperty("compactTabs176", scroll);
			panel.add(scroll);
		}
		if (tabs.getParent() != scroll.getViewport()) scroll.setViewportView(tabs);
		// A preferred width of 1100 is wider than the pane at any compact width, so the horizontal
		// scrollbar appears. For example, a 1000-px panel gives a 786-px pane.
		tabs.setPreferredSize(new Dimension(1100, 30));
		scroll.setVisible(true);
		scroll.setBounds(192, 480, panel.getWidth() - 214, 38);

		int width = panel.getWidth();
		// Example with height 900: consoleTop is 710, the log spans y 520 to 672, and the chat row
		// sits at y 674. The log height is clamped at 0 on short panels.
		int consoleTop = panel.getHeight() - 190;
		child(panel, "logScroll").setBounds(192, 520, width - 214,
				Math.max(0, consoleTop - 558));
		child(panel, "chatDestination123").setVisible(false);
		child(panel, "chat").setBounds(192, consoleTop - 36, width - 347, 30);
		child(panel, "emoji").setBounds(width - 146, consoleTop - 36, 29, 30);
		child(panel, "say").setBounds(width - 112, consoleTop - 36, 92, 30);
		@SuppressWarnings("unchecked")
		List<JButton> navigation = (List<JButton>) ProClient176.field(panel, "navigation");
		// Buttons fill six columns, 46 px apart per row. At width 1000, cell is 76, so index 7
		// lands at x 264 in the second row.
		int cell = (width - 542) / 6;
		for (int index = 0; index < navigation.size(); index++) {
			JButton button = navigation.get(index);
			button.setIcon(TitanTheme.navigation(button.getText(), 26));
			button.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
			button.setBounds(188 + index % 6 * cell,
					consoleTop + 4 + index / 6 * 46, cell - 2, 44);
		}
	}

	static boolean details(ClientPanel panel, Graphics2D draw) {
		if (panel.getWidth() >= 1250) {
			// Brings back the destination control that layout() hides in compact mode.
			child(panel, "chatDestination123").setVisible(true);
			return false;
		}
		int width = panel.getWidth();
		Wire.Frame self = (Wire.Frame) ProClient176.field(panel, "self");
		Wire.Frame magic = (Wire.Frame) ProClient176.field(panel, "mana");
		Wire.Frame room = (Wire.Frame) ProClient176.field(panel, "room");
		Wire.Frame staff = (Wire.Frame) ProClient176.field(panel, "staff");
		draw.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		draw.setColor(TitanTheme.TEXT);
		String place = room == null ? "Location" : room.at(1);
		// Trims one character at a time until the text fits in width − 570 px, never below one
		// character.
		while (place.length() > 1 && draw.getFontMetrics().stringWidth(place) > width - 570)
			place = place.substring(0, place.length() - 1);
		draw.drawString(place, 192, 325);
		meter(draw, "HP", width - 350, self == null ? "0" : self.at(3),
				self == null ? "1" : self.at(4), new Color(170, 30, 45));
		meter(draw, "MP", width - 230, magic == null ? "0" : magic.at(0),
				magic == null ? "1" : magic.at(1), new Color(35, 110, 190));
		child(panel, "guildResetQuick").setBounds(192, 333, 103, 18);
		child(panel, "religionResetQuick").setBounds(300, 333, 109, 18);
		child(panel, "religionSkulls144").setBounds(width - 185, 333, 60, 18);
		draw.setColor(TitanTheme.TEXT);
		draw.drawString("Gold: " + ClientPanel.compactAmount(self == null ? "0" : self.at(6)), 420, 347);
		draw.drawString("Titanium: " + ClientPanel.compactAmount(staff == null ? "0" : staff.at(4)), 560, 347);
		draw.drawString("XP: " + (self == null ? "0" : ClientPanel.compactAmount(self.at(5))), width - 110, 325);
		Wire.Frame religion = (Wire.Frame) ProClient176.field(panel, "religion");
		// At religion level 150 or above the bar reads 100%; otherwise it shows the percent of
		// fields 2 and 7. A non-numeric level throws NumberFormatException.
		draw.drawString("Religion XP: " + (religion == null ? 0 : Integer.parseInt(religion.at(1)) >= 150
				? 100 : ClientPanel.percent(religion.at(2), religion.at(7))) + "%", width - 315, 347);
		return true;
	}

	static void meter(Graphics2D draw, String name, int x, String now, String max, Color color) {
		draw.setColor(TitanTheme.TEXT);
		draw.drawString(name, x, 325);
		// Non-numeric values throw NumberFormatException. The maximum is clamped to at least 1,
		// while the label still shows the raw strings.
		TitanTheme.meter(draw, x + 22, 312, 90, 17, Long.parseLong(now),
				Math.max(1, Long.parseLong(max)), color, now + " / " + max);
	}
}
