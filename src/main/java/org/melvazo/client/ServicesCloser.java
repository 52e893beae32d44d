/*
 * Closes the held ClassicServices once the observed window has closed, so the services panel does
 * not outlive its window.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ServicesCloser extends WindowAdapter {
	final ClassicServices current;
	final ClientPanel panel;

	ServicesCloser(ClientPanel runtime, ClassicServices services) {
		panel = runtime;
		current = services;
	}

	public void windowClosed(WindowEvent event) { current.close(); }
}
