/*
 * Stops the held refresh timer once the observed window has closed, so the timer does not keep
 * firing after the window is gone.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Timer;

class RefreshStopper extends WindowAdapter {
	final Timer refresh;
	final ClientPanel panel;

	RefreshStopper(ClientPanel runtime, Timer timer) {
		panel = runtime;
		refresh = timer;
	}

	public void windowClosed(WindowEvent event) { refresh.stop(); }
}
