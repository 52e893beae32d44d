/*
 * Wraps a tool's content in a themed chrome panel with a Close button and makes it the dialog's
 * content pane. The button and the Escape key both end in a WINDOW_CLOSING event, so the dialog's
 * own close handling runs. Content that provides a footer through the footer226 client property
 * gets the button there, and no bottom bar is added.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

final class ServiceWindow226
{
	static void set(final TitanDialog dialog, final Container content)
	{
		final JPanel chrome=new JPanel(new BorderLayout(8,8));
		chrome.add(content,BorderLayout.CENTER);
		final JPanel bar=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton close=PremiumControls226.button("Close");
		// Sends WINDOW_CLOSING so the dialog's window listeners and its default close operation
		// decide what closing does.
		close.addActionListener(event->dialog.dispatchEvent(new WindowEvent(dialog,WindowEvent.WINDOW_CLOSING)));
		// When the footer is used, bar stays empty and is never added to chrome.
		if(content instanceof JComponent component&&component.getClientProperty("footer226") instanceof JPanel footer)
		{
			// Tools with their own footer get the close button at its end.
			footer.add(Box.createHorizontalGlue());footer.add(close);
		}
		else
		{
			bar.add(close);chrome.add(bar,BorderLayout.SOUTH);
		}
		// Escape works wherever focus is in the window and clicks the button, so both paths run
		// the same listener.
		chrome.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"close226");
		chrome.getActionMap().put("close226",new AbstractAction()
		{
			@Override public void actionPerformed(final ActionEvent event){close.doClick();}
		});
		TitanTheme.apply(chrome);
		// Pet equipment gets the premium-styled close button.
		if(content instanceof PetEquipmentCanvas226) { PremiumControls226.style(close);close.setPreferredSize(new Dimension(170,48));close.setMaximumSize(new Dimension(170,48)); }
		// Revalidate and repaint make a dialog that is already showing lay out and draw the new
		// pane.
		dialog.setContentPane(chrome);dialog.revalidate();dialog.repaint();
	}
}
