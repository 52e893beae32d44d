/*
 * Builds the email account window. It has a tab for signing in and requesting codes and, unless
 * linking, a character list, a character creator and an email-change tab, which stay disabled
 * until the server reports the account ready. Every button first shows a working message in the
 * shared status area, then sends a Wire frame through the consumer that ReferralClient210.wrap
 * returned. Replies come back through accept, which fills the character list from a run of frames
 * and unlocks the later tabs. After the tabs are built, AccountFlow209 and ReferralClient210 each
 * install onto the fields this class exposes.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

/** Account-first login. Each email address may own several characters. */
final class AccountPanel57 extends JPanel {
	final JTextField email, code, character;
	final JPasswordField password;
	final JComboBox<String> purpose;
	final DefaultListModel<String> names;
	/**
	 * ids runs parallel to names: the character shown at list index i is sent to the server as
	 * ids.get(i), so the two are always cleared and appended together.
	 */
	final List<String> ids;
	final JList<String> characters;
	final JTextArea status;
	final Consumer<Wire.Frame> send;
	final JTabbedPane tabs;
	/**
	 * When true, only the first tab exists, the request type is fixed to LINK and no Sign in
	 * button is made.
	 */
	final boolean linking;
	final JComboBox<String> race;
	final JComboBox<String> gender;
	final JComboBox<Integer> variant;
	final JSpinner[] stats;

	AccountPanel57(ClassicSkin skin, boolean linking, Consumer<Wire.Frame> consumer) {
		// The consumer returned by wrap, not the one passed in, is stored and used by every
		// button.
		Consumer<Wire.Frame> send = ReferralClient210.wrap(this, consumer);
		email = new JTextField();
		code = new JTextField();
		character = new JTextField();
		password = new JPasswordField();
		purpose = new JComboBox<>(new String[] { "REGISTER", "RESET" });
		names = new DefaultListModel<>();
		ids = new ArrayList<>();
		characters = new JList<>(names);
		status = new JTextArea(
				"Sign in with your email, or request a code to register or recover your account.", 3, 42);
		tabs = new JTabbedPane();
		race = new JComboBox<>(new String[] { "Human", "Elf", "Orc", "Dwarf", "Drow" });
		gender = new JComboBox<>(new String[] { "Male", "Female" });
		variant = new JComboBox<>(new Integer[] { 1, 2, 3 });
		stats = new JSpinner[4];
		this.send = send;
		this.linking = linking;
		status.setEditable(false);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		status.setOpaque(false);
		setLayout(new BorderLayout(12, 12));
		setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		setPreferredSize(new Dimension(760, 620));

		JPanel login = new JPanel(new GridLayout(0, 2, 10, 10));
		login.add(new JLabel("Email"));
		login.add(email);
		login.add(new JLabel("Account password / new reset password"));
		login.add(password);
		if (linking) {
			// The items are swapped before AccountFlow209 attaches its listener to this combo box,
			// so the change reaches no selector sync.
			purpose.removeAllItems();
			purpose.addItem("LINK");
		}
		login.add(new JLabel("Request type"));
		login.add(purpose);
		login.add(new JLabel("Email verification code"));
		login.add(code);
		if (!linking)
			button(login, "Sign in", () -> send.accept(Wire.of("EMAIL_LOGIN", email.getText(),
					new String(password.getPassword()))));
		button(login, "Send verification code",
				() -> send.accept(Wire.of("EMAIL_REQUEST", purpose.getSelectedItem(), email.getText(),
						new String(password.getPassword()))));
		// The code is stripped of surrounding whitespace while email and password go as typed. The
		// password is sent again here, and for RESET the panel's text asks for the new password in
		// that field.
		button(login, "Verify code / finish request", () -> send.accept(Wire.of("EMAIL_VERIFY", purpose.getSelectedItem(),
				email.getText(), code.getText().strip(), new String(password.getPassword()))));
		JPanel loginTab = new JPanel(new BorderLayout(10, 18));
		loginTab.add(new JLabel(linking
				? "Link this character. Use the same email account password for each character."
				: "One email account. Choose a different name for each character."), BorderLayout.NORTH);
		loginTab.add(login, BorderLayout.CENTER);
		loginTab.add(new JLabel("<html>Codes expire after 15 minutes. Check your inbox and spam folder.<br>"
				+ "For password recovery, choose RESET and enter your new password before verifying.</html>"),
				BorderLayout.SOUTH);
		tabs.addTab(linking ? "Link email" : "Email account", loginTab);

		if (!linking) {
			JPanel characterTab = new JPanel(new BorderLayout(10, 10));
			characterTab.add(new JScrollPane(characters), BorderLayout.CENTER);
			button(characterTab, "Play selected character", () -> {
				int selected = characters.getSelectedIndex();
				// Nothing is sent when no row is selected (index -1) or the index has no matching
				// id; the player is asked to choose instead.
				if (selected < 0 || selected >= ids.size()) {
					status.setText("Select a character to play, or create a new character.");
					characters.requestFocusInWindow();
					return;
				}
				send.accept(Wire.of("EMAIL_SELECT", ids.get(selected)));
			}, BorderLayout.SOUTH);
			tabs.addTab("Your characters", characterTab);

			JPanel create = new JPanel(new BorderLayout(12, 12));
			JPanel creatorForm = new JPanel(new GridLayout(0, 2, 8, 8));
			creatorForm.add(new JLabel("Character name"));
			creatorForm.add(character);
			creatorForm.add(new JLabel("Race"));
			creatorForm.add(race);
			creatorForm.add(new JLabel("Gender"));
			creatorForm.add(gender);
			creatorForm.add(new JLabel("Portrait"));
			creatorForm.add(variant);
			String[] statNames = { "Strength", "Constitution", "Dexterity", "Intelligence" };
			for (int i = 0; i < stats.length; i++) {
				// Each attribute starts at 10 and ranges from 8 to 16, so the four defaults
				// already total 40; raising one means lowering another, as in 16, 8, 8, 8.
				stats[i] = new JSpinner(new SpinnerNumberModel(10, 8, 16, 1));
				creatorForm.add(new JLabel(statNames[i]));
				creatorForm.add(stats[i]);
			}
			JLabel preview = new JLabel();
			preview.setPreferredSize(new Dimension(140, 200));
			preview.setHorizontalAlignment(SwingConstants.CENTER);
			Runnable refreshPreview = () -> {
				// The file name joins the current choices, for example portrait-Elf-Female-2.png.
				// When the skin returns null, the previous portrait stays shown.
				BufferedImage img = skin.image("portrait-" + race.getSelectedItem() + "-" + gender.getSelectedItem()
						+ "-" + variant.getSelectedItem() + ".png");
				if (img != null)
					preview.setIcon(new ImageIcon(img.getScaledInstance(120, 160, Image.SCALE_SMOOTH)));
			};
			race.addActionListener(e -> refreshPreview.run());
			gender.addActionListener(e -> refreshPreview.run());
			variant.addActionListener(e -> refreshPreview.run());
			refreshPreview.run();
			create.add(creatorForm, BorderLayout.CENTER);
			create.add(preview, BorderLayout.EAST);
			button(create, "Create character — attributes must total 40", () -> {
				try {
					int sum = 0;
					for (JSpinner stat : stats) {
						// commitEdit pushes text typed into a spinner into its model so getValue
						// sees it. It throws ParseException when the text is not a number; that is
						// caught below and nothing is sent.
						stat.commitEdit();
						sum += (Integer) stat.getValue();
					}
					if (sum != 40) {
						status.setText("Starting attributes must total 40.");
						return;
					}
					// Fields go in this order: name, race, the four attributes in statNames order,
					// gender, then the portrait variant.
					send.accept(Wire.of("EMAIL_CREATE", character.getText(), race.getSelectedItem(), stats[0].getValue(),
							stats[1].getValue(), stats[2].getValue(), stats[3].getValue(), gender.getSelectedItem(),
							variant.getSelectedItem()));
				} catch (ParseException invalidStat) {
					status.setText("Enter whole numbers for attributes.");
				}
			}, BorderLayout.SOUTH);
			tabs.addTab("New character", create);
			// The characters and creator tabs, and the security tab added below, stay disabled
			// until EMAIL_READY arrives.
			tabs.setEnabledAt(1, false);
			tabs.setEnabledAt(2, false);
			JPanel securityTab = new JPanel(new BorderLayout(10, 12));
			securityTab.add(new JLabel("<html>Change your email before entering the world.<br>"
					+ "Confirm your current password, then verify the code sent to your new address.</html>"),
					BorderLayout.NORTH);
			JPanel changeForm = new JPanel(new GridLayout(0, 2, 10, 10));
			JTextField newEmail = new JTextField();
			JTextField changeCode = new JTextField();
			JPasswordField currentPassword = new JPasswordField();
			changeForm.add(new JLabel("New email address"));
			changeForm.add(newEmail);
			changeForm.add(new JLabel("Current password"));
			changeForm.add(currentPassword);
			changeForm.add(new JLabel("Verification code"));
			changeForm.add(changeCode);
			button(changeForm, "Send change code", () -> {
				send.accept(Wire.of("EMAIL_CHANGE_REQUEST", newEmail.getText().strip(),
						new String(currentPassword.getPassword())));
				// The current password is cleared right after the request is sent, and the code
				// after confirming, so neither stays in the form.
				currentPassword.setText("");
			});
			button(changeForm, "Confirm email change", () -> {
				send.accept(Wire.of("EMAIL_CHANGE_VERIFY", newEmail.getText().strip(), changeCode.getText().strip()));
				changeCode.setText("");
			});
			securityTab.add(changeForm, BorderLayout.CENTER);
			tabs.addTab("Account security", securityTab);
			tabs.setEnabledAt(3, false);
		}

		add(new JScrollPane(tabs), BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		AccountFlow209.install(this);
		ReferralClient210.install(this);
	}

	/**
	 * The status shows the working message before the action runs. The action may replace it at
	 * once, as the play and create checks do, or a later server reply replaces it through accept.
	 */
	private void button(JPanel panel, String label, Runnable action) {
		JButton button = new JButton(label);
		button.addActionListener(e -> {
			status.setText("Working…");
			action.run();
		});
		panel.add(button);
	}

	/**
	 * Same as the overload above, but the button is added at a BorderLayout position.
	 */
	private void button(JPanel panel, String label, Runnable action, String placement) {
		JButton button = new JButton(label);
		button.addActionListener(e -> {
			status.setText("Working…");
			action.run();
		});
		panel.add(button, placement);
	}

	void accept(Wire.Frame frame) {
		// ReferralClient210 sees every frame before the switch, including ops this class ignores.
		ReferralClient210.receive(this, frame);
		switch (frame.op()) {
			// Starts a fresh listing: shows the email the server sent, empties both character
			// lists and clears the typed password and code. Only this case clears the lists, so it
			// must come before the EMAIL_CHARACTER frames.
			case "EMAIL_ACCOUNT" -> {
				email.setText(frame.at(0));
				names.clear();
				ids.clear();
				password.setText("");
				code.setText("");
			}
			case "EMAIL_CHARACTER" -> {
				ids.add(frame.at(0));
				// Field 0 is kept only in ids, and fields 1 to 3 build the visible entry as name,
				// then " — Level", the level, and field 3.
				names.addElement(frame.at(1) + " — Level " + frame.at(2) + " " + frame.at(3));
			}
			case "EMAIL_READY" -> {
				tabs.setEnabledAt(1, true);
				tabs.setEnabledAt(2, true);
				tabs.setEnabledAt(3, true);
				// With no characters the creator tab opens; otherwise the list tab opens with its
				// first entry selected, so Play works at once.
				tabs.setSelectedIndex(ids.isEmpty() ? 2 : 1);
				if (!ids.isEmpty())
					characters.setSelectedIndex(0);
				status.setText("Choose a character, or create another.");
			}
			case "EMAIL_SENT" -> status.setText("Code requested. Check your inbox and spam folder.");
			case "EMAIL_LINKED" -> {
				status.setText(frame.at(0));
				password.setText("");
				code.setText("");
			}
			case "EMAIL_ERROR" -> status.setText(frame.at(0));
			// Unrecognised ops are ignored.
			default -> {}
		}
	}
}
