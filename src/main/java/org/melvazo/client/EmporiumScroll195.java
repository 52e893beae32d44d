/*
 * Wraps page content in a scroll pane and, when the same page is rebuilt, restores its previous
 * vertical offset. collection and pass build a page key from the current tab and hand off to page.
 * page reads the old offset from the first child of emporium.content, so it must run before that
 * child is replaced.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

final class EmporiumScroll195 {
	/**
	 * Weak keys drop an emporium's entry once it is no longer referenced.
	 */
	static final Map<Emporium178, String> tabs = new WeakHashMap<>();

	static void reset(Emporium178 emporium) {
		tabs.remove(emporium);
	}

	static void quiet(Component c) {
		if (c instanceof JTextComponent text && !text.isEditable()) {
			if (text.getCaret() instanceof DefaultCaret caretValue)
				caretValue.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			text.setCaretPosition(0);
		}
		if (c instanceof Container container) {
			for (Component child : container.getComponents())
				quiet(child);
		}
	}

	static JScrollPane collection(Emporium178 emporium, Component component) {
		return page(emporium, component, "collection:" + emporium.collectionTab);
	}

	static JScrollPane pass(Emporium178 emporium, Component component) {
		return page(emporium, component, "membership:" + MembershipView194.state(emporium).tab);
	}

	// Keeps the previous scroll position when the same page is rebuilt, unless the user scrolls first.
	static JScrollPane page(Emporium178 emporium, Component component, String key) {
		// A new key, such as after a tab switch, leaves stored at (0, 0), so the page starts at
		// the top.
		String previousKey = tabs.put(emporium, key);
		Point stored = new Point();
		if (key.equals(previousKey) && emporium.content.getComponentCount() > 0
				&& emporium.content.getComponent(0) instanceof JScrollPane oldScroll)
			stored = oldScroll.getViewport().getViewPosition();
		Point point = stored;
		quiet(component);
		JScrollPane scroll = EmporiumArt178.scroll(component);
		// Uses a one-element array so the listeners can set the flag.
		boolean[] manual = {false};
		scroll.addMouseWheelListener(e -> manual[0] = true);
		scroll.getVerticalScrollBar().addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				manual[0] = true;
			}
		});
		SwingUtilities.invokeLater(() -> {
			if (!manual[0]) {
				// Clamps the offset, so a component 900 high in a 600-high viewport caps a stored
				// y of 450 at 300.
				int maximum = Math.max(0, component.getHeight() - scroll.getViewport().getHeight());
				scroll.getViewport().setViewPosition(new Point(0, Math.min(point.y, maximum)));
			}
		});
		return scroll;
	}
}
