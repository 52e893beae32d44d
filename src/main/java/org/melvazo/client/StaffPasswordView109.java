/*
 * Collects a character login name and a new password typed twice, checks them locally, asks for
 * confirmation and hands the name and password to the supplied callback. The server's reply comes
 * back through result, which only replaces the status line.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

final class StaffPasswordView109 extends JPanel {
    final JTextField name = new JTextField(24);
    final JPasswordField password = new JPasswordField(24);
    final JPasswordField confirm = new JPasswordField(24);
    /**
     * Starting with a single space rather than empty text keeps the label's height in the layout
     * before any message arrives.
     */
    final JLabel status = new JLabel(" ");
    StaffPasswordView109(final BiConsumer<String, String> send) {
        super(new BorderLayout(12, 12)); setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));
        setPreferredSize(new Dimension(700, 360));
        add(new JLabel("CHARACTER PASSWORD RESET — Head Admin only"), BorderLayout.NORTH);
        final JPanel fields = new JPanel(new GridLayout(0, 2, 12, 12));
        fields.add(new JLabel("Character login name")); fields.add(name);
        fields.add(new JLabel("New password (8–128 characters)")); fields.add(password);
        fields.add(new JLabel("Confirm new password")); fields.add(confirm);
        final JPanel center = new JPanel(new BorderLayout(10, 18)); center.add(fields, BorderLayout.NORTH);
        center.add(new JLabel("<html>The character must be logged out. Progress and items are preserved.<br>This changes the character password, not a linked email-account password.<br>Share the new password privately. It is never posted to chat or the audit log.</html>")); add(center);
        final JButton change = new JButton("Change password");
        change.addActionListener(event -> {
            // Passwords are read as char arrays so the finally block can zero them on every exit,
            // including the validation and cancel returns.
            final char[] first = password.getPassword(); final char[] second = confirm.getPassword();
            try {
                final String target = name.getText().strip();
                // Length counts the chars of the unstripped password, so spaces count, and both
                // fields must match character for character.
                if (target.isEmpty() || first.length < 8 || first.length > 128 || !Arrays.equals(first, second)) {
                    status.setText("Enter a character and matching passwords of 8–128 characters."); return;
                }
                // Declining keeps the entered fields so the user can retry; only a confirmed send
                // clears them.
                if (JOptionPane.showConfirmDialog(this, "Change the login password for " + target + "?", "Confirm password reset",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                // The callback receives a String built from the password, and the input fields are
                // emptied right after.
                send.accept(target, new String(first)); password.setText(""); confirm.setText("");
                status.setText("Request sent. Awaiting server confirmation.");
            } finally { Arrays.fill(first, '\0'); Arrays.fill(second, '\0'); }
        });
        final JPanel bottom = new JPanel(new BorderLayout(8, 8)); bottom.add(status); bottom.add(change, BorderLayout.SOUTH); add(bottom, BorderLayout.SOUTH);
    }
    /**
     * Shows whatever text the server returns, replacing the awaiting-confirmation message.
     */
    void result(final String message) { status.setText(message); }
}
