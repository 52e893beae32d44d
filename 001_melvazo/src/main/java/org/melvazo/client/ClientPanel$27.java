/*
 * Closes the held ClassicWorkshop once the observed window has closed, so the workshop does not
 * outlive its window.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ClientPanel$27 extends WindowAdapter {
	final ClassicWorkshop current;
	final ClientPanel panel;

	ClientPanel$27(ClientPanel runtime, ClassicWorkshop panel_) {
		panel = runtime;
		current = panel_;
	}

	public void windowClosed(WindowEvent event) { current.close(); }
}
