/*
 * Shows one character's profile, rebuilt from a stream of wire frames passed to accept. A
 * PROFILE_BEGIN frame clears the identity header, the item grid and the companion box, then fills
 * the header and puts a placeholder in the companion box. Each later PROFILE_ITEM frame appends
 * one card to the grid, and a PROFILE_MOUNT frame replaces the placeholder. So BEGIN has to come
 * first for each profile, because items from an earlier profile stay until the next BEGIN clears
 * them.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

final class ClassicCharacterProfile extends JPanel {
	final ClassicSkin skin;
	/**
	 * Zero rows with two columns lets the grid grow by one row for every two cards.
	 */
	final JPanel items = new JPanel(new GridLayout(0, 2, 10, 10));
	final JLabel heading = new JLabel();
	final JPanel identity = new JPanel(new BorderLayout(14, 14));
	final JPanel companion = new JPanel(new BorderLayout());
	/**
	 * Holds the most recent PROFILE_BEGIN frame.
	 */
	Wire.Frame profile;

	ClassicCharacterProfile(ClassicSkin skin) {
		super(new BorderLayout(16, 16));
		this.skin = skin;
		setPreferredSize(new Dimension(920, 700));
		setBackground(TitanTheme.BACK);
		setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
		heading.setForeground(TitanTheme.TEXT);
		identity.setOpaque(false);
		add(identity, BorderLayout.NORTH);
		items.setOpaque(false);
		JPanel loot = new JPanel(new BorderLayout());
		loot.setBackground(TitanTheme.BACK);
		// The grid sits at NORTH so that cards keep their preferred height instead of stretching
		// to fill the scroll viewport.
		loot.add(items, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(loot);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getVerticalScrollBar().setUnitIncrement(28);
		add(scroll);
		companion.setBackground(new Color(22, 18, 29));
		companion.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(134, 106, 70)),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		companion.setPreferredSize(new Dimension(220, 350));
		add(companion, BorderLayout.EAST);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing on a copy keeps the gradient paint from leaking into the Graphics later used for
		// borders and children; the copy is disposed afterwards.
		Graphics2D pixels = (Graphics2D) g.create();
		pixels.setPaint(new GradientPaint(0, 0, new Color(31, 21, 40), getWidth(), getHeight(),
				new Color(9, 12, 16)));
		pixels.fillRect(0, 0, getWidth(), getHeight());
		TitanTheme.frame(pixels, 0, 0, getWidth(), getHeight());
		pixels.dispose();
	}

	/**
	 * The ampersand is replaced first so the entities added later are not escaped again: "<a&b>"
	 * becomes "&lt;a&amp;b&gt;", whereas escaping "&" last would turn "&lt;" into "&amp;lt;".
	 */
	static String html(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	void accept(Wire.Frame frame) {
		switch (frame.op()) {
		case "PROFILE_BEGIN" -> {
			profile = frame;
			items.removeAll();
			identity.removeAll();
			companion.removeAll();
			identity.add(MountView99.picture(skin, frame.at(1), 75, 100), BorderLayout.WEST);
			// BEGIN fields: 0 name, 1 and 9 pictures, 3 and 2 joined by a space, 4 level, 5 and 6
			// religion, 7 and 8 clan, 10 online flag; parseBoolean gives Online only for "true" in
			// any case.
			heading.setText("<html><span style='font-family:Georgia;font-size:24px;color:#e4c68f'>"
					+ html(frame.at(0)) + "</span><br><br>" + html(frame.at(3) + " " + frame.at(2))
					+ " &nbsp; • &nbsp; Level " + html(frame.at(4)) + " &nbsp; • &nbsp; "
					+ (Boolean.parseBoolean(frame.at(10)) ? "Online" : "Offline")
					+ "<br>Religion: "
					+ html(frame.at(5).isBlank() ? "Unaffiliated" : frame.at(5) + " · "
							+ frame.at(6))
					+ "<br>Clan: " + html(frame.at(7).isBlank() ? "Independent" : frame.at(7) + " · "
							+ frame.at(8))
					+ "</html>");
			identity.add(heading);
			// The second picture is added only when field 9 is non-blank.
			if (!frame.at(9).isBlank()) identity.add(MountView99.picture(skin, frame.at(9), 75, 100),
				BorderLayout.EAST);
			// This placeholder stays until a PROFILE_MOUNT frame clears the companion box.
			JLabel none = new JLabel("No mount equipped", SwingConstants.CENTER);
			none.setForeground(TitanTheme.TEXT);
			companion.add(none);
		}
		case "PROFILE_ITEM" -> {
			JPanel card = new JPanel(new BorderLayout(8, 8));
			card.setBackground(new Color(24, 24, 31));
			card.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(new Color(78, 60, 98)),
					BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			card.add(MountView99.picture(skin, frame.at(2), 64, 64), BorderLayout.WEST);
			// JTextArea shows plain text, so no escaping is needed; field 3 splits at each "; ",
			// so "Atk 5; Def 3" becomes two lines.
			JTextArea text = new JTextArea(
					frame.at(0) + "\n" + frame.at(1) + "\n" + frame.at(3).replace("; ", "\n"));
			text.setEditable(false);
			text.setOpaque(false);
			text.setForeground(TitanTheme.TEXT);
			text.setFont(new Font("Dialog", Font.PLAIN, 12));
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			JScrollPane textScroll = new JScrollPane(text);
			textScroll.setBorder(BorderFactory.createEmptyBorder());
			textScroll.setOpaque(false);
			// The viewport must also be non-opaque, or it would hide the card's background.
			textScroll.getViewport().setOpaque(false);
			textScroll.getVerticalScrollBar().setUnitIncrement(20);
			card.add(textScroll);
			// The fixed card size makes text longer than the card scroll inside it instead of
			// enlarging the grid row.
			card.setPreferredSize(new Dimension(290, 180));
			items.add(card);
		}
		case "PROFILE_MOUNT" -> {
			companion.removeAll();
			JLabel title = new JLabel("TRAVEL COMPANION", SwingConstants.CENTER);
			title.setForeground(new Color(220, 190, 125));
			companion.add(title, BorderLayout.NORTH);
			companion.add(MountView99.picture(skin, frame.at(1), 200, 250));
			JLabel caption = new JLabel("<html><center>" + html(frame.at(0))
					+ "<br><br>Bound mount · Non-combat</center></html>", SwingConstants.CENTER);
			caption.setForeground(TitanTheme.TEXT);
			companion.add(caption, BorderLayout.SOUTH);
		}
		default -> {}
		}
		// Components were added or removed after layout, so the panel must be laid out again
		// before repainting.
		revalidate();
		repaint();
	}
}
