/*
 * Tracks short time windows, per client panel, that outgoing commands open, and routes matching
 * server frames into a text area or a dialog. sent is given each outgoing op and its arguments and
 * sets a ten-second deadline. accept checks incoming frames against those deadlines. State lives
 * in a weak map and the text area in a weak reference, so neither keeps a discarded panel or area
 * alive.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.awt.Font;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire;

/** Shows expedition replies in a response area of the client panel and buyback hints in a dialog. */
final class ActionFeedback209 {
	static final class State {
		WeakReference<JTextArea> expedition = new WeakReference<>(null);
		/**
		 * Both are System.nanoTime deadlines; 0 marks a closed window, and a frame counts only
		 * while now is earlier.
		 */
		long frontierUntil;
		long buybackUntil;
	}

	static final WeakHashMap<ClientPanel, State> states = new WeakHashMap<>();

	static State state(ClientPanel panel) {
		return states.computeIfAbsent(panel, ignored -> new State());
	}

	static void install(ClientPanel panel, JPanel status) {
		JTextArea response = new JTextArea(
				"Select Show my progress and tokens to load your current progress.", 5, 50);
		response.setEditable(false);
		response.setLineWrap(true);
		response.setWrapStyleWord(true);
		response.setFont(new Font("Dialog", Font.PLAIN, 14));
		JScrollPane scroll = new JScrollPane(response);
		scroll.setBorder(BorderFactory.createTitledBorder("Server response"));
		scroll.setPreferredSize(new Dimension(680, 150));
		scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 170));
		scroll.setMinimumSize(new Dimension(100, 130));
		// Index 1 makes the response area the second child of the status panel.
		status.add(scroll, 1);
		state(panel).expedition = new WeakReference<>(response);
	}

	static void sent(ClientPanel panel, String op, Object[] args) {
		State s = state(panel);
		if ("BUYBACK_LIST".equals(op))
			s.buybackUntil = System.nanoTime() + 10_000_000_000L;
		if ("SAY".equals(op) && args.length > 0
				&& String.valueOf(args[0]).matches("\\\\frontier(?:\\s.*)?")) {
			s.frontierUntil = System.nanoTime() + 10_000_000_000L;
			JTextArea response = s.expedition.get();
			if (response != null)
				response.setText("Waiting for server response...");
		}
	}

	static boolean expeditionText(String text) {
		return text.startsWith("EXPEDITIONS ")
				|| text.startsWith("Blackglass Frontier:")
				|| text.startsWith("Sunken Crucible:")
				|| text.startsWith("Throne of Ruin:")
				|| text.startsWith("Expedition reward claimed:")
				|| text.startsWith("Arrived at ");
	}

	static void append(JTextArea response, String text) {
		String current = response.getText();
		if (current.equals("Waiting for server response..."))
			current = "";
		String next = current.isEmpty() ? text : current + "\n" + text;
		// Only the newest 12,000 characters are kept. For example, 11,990 existing characters plus
		// a newline and a 20-character line make 12,011, so the first 11 are dropped.
		if (next.length() > 12_000)
			next = next.substring(next.length() - 12_000);
		response.setText(next);
		response.setCaretPosition(0);
	}

	static void accept(ClientPanel panel, Wire.Frame frame) {
		// get rather than state, so incoming frames never create state for a panel that never
		// installed or sent anything.
		State s = states.get(panel);
		if (s == null)
			return;
		long now = System.nanoTime();
		String first = frame.fields().isEmpty() ? "" : frame.at(0);
		boolean error = frame.op().equals("ERROR");
		JTextArea response = s.expedition.get();
		if (response != null && now < s.frontierUntil
				&& (error || (frame.op().equals("EVENT") && expeditionText(first)))) {
			append(response, first);
			if (error)
				s.frontierUntil = 0;
		}
		if (frame.op().equals("BUYBACK_BEGIN"))
			s.buybackUntil = 0;
		// The dialog needs this exact error text within ten seconds of BUYBACK_LIST and before
		// BUYBACK_BEGIN. Zeroing the deadline first limits each request to one dialog, and it is
		// non-modal so play continues.
		if (error && now < s.buybackUntil
				&& first.equals("Visit an NPC shop to buy back items.")) {
			s.buybackUntil = 0;
			JDialog dialog = new JOptionPane(first, JOptionPane.INFORMATION_MESSAGE)
					.createDialog(panel, "NPC buyback");
			dialog.setModal(false);
			dialog.setVisible(true);
		}
	}
}
