/*
 * Adjusts an already built settings panel by scanning its component tree for labels that are
 * directly followed by sliders. It makes two Sound volume sliders share one model, renames the
 * Font size label and the Chat tab, and appends a new Chat tab holding a second slider on the
 * chat-size slider's model. descendants supplies a full pre-order list, and improve scans it once
 * before changing anything.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

final class Settings209
{
	/**
	 * Pre-order list with the root first; the recursion depth equals the tree depth.
	 */
	static List<Component> descendants(final Component root)
	{
		final List<Component> result=new ArrayList<>();result.add(root);
		if(root instanceof Container container) for(final Component child:container.getComponents()) result.addAll(descendants(child));
		return result;
	}

	static void improve(final JPanel panel)
	{
		final List<JSlider> seenSound=new ArrayList<>();JTabbedPane tabs=null;JSlider chatSlider=null;
		for(final Component component:descendants(panel))
		{
			// If several tabbed panes exist, the last one in pre-order is used.
			if(component instanceof JTabbedPane pane) tabs=pane;
			if(component instanceof JLabel label&&label.getParent()!=null)
			{
				final Component[] siblings=label.getParent().getComponents();
				// A slider counts only when it is the very next sibling after the label in the
				// same container.
				for(int index=0;index+1<siblings.length;index++) if(siblings[index]==label&&siblings[index+1] instanceof JSlider slider)
				{
					// Models are linked later only when exactly two such sliders are found; one or
					// three leaves them alone.
					if("Sound volume".equals(label.getText())) seenSound.add(slider);
					// If several Font size labels match, only the last slider found is kept.
					if("Font size".equals(label.getText())){chatSlider=slider;label.setText("Chat text size");}
				}
			}
		}
		// Two "Sound volume" sliders share one model.
		if(seenSound.size()==2) seenSound.get(1).setModel(seenSound.get(0).getModel());
		if(tabs!=null)
		{
			// The existing tab is renamed before the new Chat tab is appended, so the two never
			// share a title.
			final int chatTab=tabs.indexOfTab("Chat");if(chatTab>=0) tabs.setTitleAt(chatTab,"Gameplay");
			if(chatSlider!=null)
			{
				final JPanel compact=new JPanel();compact.setLayout(new BoxLayout(compact,BoxLayout.Y_AXIS));compact.setBorder(BorderFactory.createEmptyBorder(24,24,24,24));
				// The mirror slider uses chatSlider's model, so moving either slider moves both,
				// and the 60-pixel maximum height stops BoxLayout from stretching it. The tab is
				// added even when no Chat tab existed to rename.
				compact.add(new JLabel("Chat text size"));final JSlider mirror=new JSlider(chatSlider.getModel());mirror.setMaximumSize(new Dimension(Integer.MAX_VALUE,60));compact.add(mirror);compact.add(Box.createVerticalStrut(24));compact.add(new JLabel("Choose World, Trade, Private, Party or Clan in the main chat tabs."));compact.add(Box.createVerticalGlue());tabs.addTab("Chat",compact);
			}
		}
	}
}
