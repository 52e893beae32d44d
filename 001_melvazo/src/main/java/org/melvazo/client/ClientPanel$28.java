/*
 * Closes the held ClassicServices once the observed window has closed, so the services panel does
 * not outlive its window.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ClientPanel$28 extends WindowAdapter {
	final ClassicServices current;
	final ClientPanel panel;

	ClientPanel$28(ClientPanel runtime, ClassicServices panel_) {
		panel = runtime;
		current = panel_;
	}

	public void windowClosed(WindowEvent event) { current.close(); }
}
