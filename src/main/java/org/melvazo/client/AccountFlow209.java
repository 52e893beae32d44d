/*
 * Replaces the first tab of an account panel with one form for signing in, registering and
 * resetting a password, chosen from an action selector. install pulls the buttons the panel
 * already built out of the old tab by their label text. A refresh routine then re-adds the panel's
 * email, password and code fields, plus the matching buttons, to a fresh form whenever the
 * selection changes. The selector is kept in step with the panel's request-type combo box, which
 * still supplies the purpose the send and verify buttons transmit. Pressing Enter in the password
 * or code field clicks the fitting button.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class AccountFlow209 {
	/**
	 * Depth-first search returning the first button whose text equals label exactly, or null when
	 * nothing under parent matches; label must not be null.
	 */
	static JButton find(Container parent, String label) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton b && label.equals(b.getText()))
				return b;
			if (c instanceof Container child) {
				JButton found = find(child, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void row(JPanel form, int y, String label, JComponent field) {
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = y;
		// Column 0 holds the label and column 1 the stretching field; callers pass consecutive y
		// values so the rows stack in order.
		g.anchor = GridBagConstraints.LINE_START;
		g.insets = new Insets(7, 8, 7, 12);
		form.add(new JLabel(label), g);
		g.gridx = 1;
		g.weightx = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		field.setPreferredSize(new Dimension(300, 34));
		form.add(field, g);
	}

	static void install(AccountPanel57 panel) {
		Container old = (Container) panel.tabs.getComponentAt(0);
		// These lookups depend on the exact labels the panel gave its buttons, so they must run
		// before verify is renamed below. A panel built for linking has no Sign in button, so
		// signIn can be null, but its selector then never offers Sign in.
		JButton signIn = find(old, "Sign in");
		JButton send = find(old, "Send verification code");
		JButton verify = find(old, "Verify code / finish request");
		if (send == null || verify == null)
			throw new IllegalStateException("Account actions missing");

		JPanel root = new JPanel(new BorderLayout(10, 14));
		JPanel form = new JPanel(new GridBagLayout());
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 8));
		JPanel actionPicker = new JPanel(new BorderLayout(8, 8));
		JComboBox<String> action = new JComboBox<>(panel.linking ? new String[] { "Link email" }
				: new String[] { "Sign in", "Register account", "Reset password" });
		actionPicker.add(new JLabel("Account action"), BorderLayout.WEST);
		actionPicker.add(action, BorderLayout.CENTER);
		root.add(actionPicker, BorderLayout.NORTH);
		JPanel center = new JPanel(new BorderLayout());
		center.add(form, BorderLayout.NORTH);
		center.add(actions, BorderLayout.CENTER);
		JLabel note = new JLabel();
		note.setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 8));
		center.add(note, BorderLayout.SOUTH);
		root.add(center, BorderLayout.CENTER);
		// Once refresh adds the panel's existing fields and buttons to the new form they leave the
		// old tab, which is why the old tab is swapped out rather than kept.
		panel.tabs.setComponentAt(0, root);
		panel.tabs.setTitleAt(0, panel.linking ? "Link email" : "Account");

		Runnable refresh = () -> {
			String selected = (String) action.getSelectedItem();
			boolean signing = "Sign in".equals(selected);
			boolean reset = "Reset password".equals(selected);
			// Form and button row are rebuilt from scratch on every change, so the code row and
			// the send and verify buttons exist only for non-sign-in actions. For example, Reset
			// password relabels the password row New password and the verify button Reset
			// password.
			form.removeAll();
			actions.removeAll();
			row(form, 0, "Email address", panel.email);
			row(form, 1, reset ? "New password" : "Account password", panel.password);
			if (signing) {
				actions.add(signIn);
				note.setText("<html>Sign in to choose one of your characters or create a new character.</html>");
			} else {
				row(form, 2, "Verification code", panel.code);
				actions.add(send);
				actions.add(verify);
				verify.setText(panel.linking ? "Link email" : reset ? "Reset password" : "Create account");
				note.setText("<html>Request a code, then enter it above. Codes expire after 15 minutes.<br>"
						+ "Check your inbox and spam folder." + (panel.linking
								? "<br>Use the same account password when linking another character."
								: "") + "</html>");
			}
			form.revalidate();
			root.revalidate();
			root.repaint();
		};
		// Guards against the two combo boxes re-triggering each other's listeners.
		boolean[] syncing = { false };
		action.addActionListener(ignored -> {
			if (syncing[0])
				return;
			syncing[0] = true;
			String selected = (String) action.getSelectedItem();
			// Sign in leaves the request type as it was; Reset password maps to RESET, Register
			// account to REGISTER, and every choice in linking mode to LINK.
			if (!"Sign in".equals(selected))
				panel.purpose.setSelectedItem(panel.linking ? "LINK"
						: "Reset password".equals(selected) ? "RESET" : "REGISTER");
			// The flag is cleared before refresh runs, and refresh reads only the action selector,
			// so each user change causes one rebuild.
			syncing[0] = false;
			refresh.run();
		});
		panel.purpose.addActionListener(ignored -> {
			if (syncing[0])
				return;
			syncing[0] = true;
			// Any purpose other than RESET selects Register account, so changing the request type
			// always moves the selector off Sign in.
			action.setSelectedItem(panel.linking ? "Link email"
					: "RESET".equals(panel.purpose.getSelectedItem()) ? "Reset password" : "Register account");
			syncing[0] = false;
			refresh.run();
		});
		panel.password.addActionListener(ignored -> {
			// Enter in the password field signs in only while Sign in is chosen; the null check
			// covers a panel that has no such button.
			if ("Sign in".equals(action.getSelectedItem()) && signIn != null)
				signIn.doClick();
		});
		panel.code.addActionListener(ignored -> {
			if (!"Sign in".equals(action.getSelectedItem()))
				verify.doClick();
		});
		// The first rebuild uses the selector's initial item, Sign in, or Link email when linking.
		refresh.run();
	}
}
