/*
 * Closes the held ClassicWorkshop once the observed window has closed, so the workshop does not
 * outlive its window.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WorkshopCloser extends WindowAdapter {
	final ClassicWorkshop current;
	final ClientPanel panel;

	WorkshopCloser(ClientPanel runtime, ClassicWorkshop workshop) {
		panel = runtime;
		current = workshop;
	}

	public void windowClosed(WindowEvent event) { current.close(); }
}
