/*
 * Stops the held departures timer once the observed window has closed, so the timer does not keep
 * firing after the window is gone.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Timer;

class DeparturesStopper extends WindowAdapter {
	final Timer departures;
	final ClientPanel panel;

	DeparturesStopper(ClientPanel runtime, Timer timer) {
		panel = runtime;
		departures = timer;
	}

	public void windowClosed(WindowEvent event) { departures.stop(); }
}
