/*
 * The classic sign-in screen: an HTML help page on the left and, on the right, the logo, the email
 * box that offers the login names remembered earlier, the password, the remember box, sign in,
 * connection help and "Forgot…", with create account and the status line along the bottom.
 * LoginLayout209 places and styles the children and PasswordSupport209 decides whether the
 * remember box may save a password. The buttons only run the actions the owner hands in.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/** Sign-in view laid out by LoginLayout209. */
final class ClassicLogin extends JPanel {
    final JLabel status = new JLabel(" ");
    final JButton sign = new JButton("SIGN IN"), options = new JButton("Options"), registration = new JButton("REGISTRATION");
    final JPasswordField password = new JPasswordField();
    final JComboBox<String> savedNames;
    /** The text field inside the editable names box, where the login name is typed. */
    final JComponent name;
    final JCheckBox remember = new JCheckBox("Remember password");
    final JPanel page = new JPanel(null);

    /**
     * signIn gets the typed login name and password; help, create and forgot run as they are. The
     * logo falls back to a blank icon, because LoginLayout209 recognises the logo by its icon.
     */
    ClassicLogin(ClassicSkin skin, List<String> names, BiConsumer<String, String> signIn, Runnable help, Runnable create, Runnable forgot) {
        super(null);
        savedNames = new JComboBox<>(names.toArray(new String[0]));
        savedNames.setEditable(true);
        name = (JComponent) savedNames.getEditor().getEditorComponent();
        BufferedImage art = skin.image("ApplicationIcon.png");
        JButton logo = new JButton(new ImageIcon(art != null ? art : new BufferedImage(86, 80, BufferedImage.TYPE_INT_ARGB)));
        logo.setContentAreaFilled(false); logo.setBorderPainted(false); logo.setFocusable(false);
        JButton forgotten = new JButton("Forgot password?");
        JEditorPane text = new JEditorPane("text/html", "<html><body><h2>Welcome, adventurer</h2>"
                + "<p>Sign in with the email linked to your account and your account password, then choose the character to play.</p>"
                + "<p>New to the realm? Press REGISTRATION to create your account: a code sent to your email confirms it, and you can then create your first character.</p>"
                + "<p>Forgot your password? Use Forgot password to set a new one with a code sent to your email.</p></body></html>");
        text.setEditable(false);
        page.add(new JScrollPane(text));
        Runnable submit = () -> signIn.accept(String.valueOf(savedNames.getEditor().getItem()).strip(), new String(password.getPassword()));
        sign.addActionListener(e -> submit.run());
        password.addActionListener(e -> submit.run());
        options.addActionListener(e -> help.run());
        registration.addActionListener(e -> create.run());
        forgotten.addActionListener(e -> forgot.run());
        for (JComponent child : new JComponent[] { page, logo, new JLabel("Email or login name"), savedNames, new JLabel("Password"), password, remember, sign, options, forgotten, registration, status })
            add(child);
        LoginLayout209.install(this);
        PasswordSupport209.configure(this);
    }
}
