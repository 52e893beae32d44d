/*
 * The common look of the v145 service windows ("More actions", automatic potions, laboratory): a
 * dark purple palette and small factories for transparent panels, a title with a subtitle, labels,
 * read-only wrapped prose, buttons, sidebar category toggles, live search fields and titled boxes.
 * The factories only configure components; callers place them.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ServiceUi145 {
    static final Color BG = new Color(12, 11, 18), PANEL = new Color(25, 21, 34), TEXT = new Color(236, 228, 218), PURPLE = new Color(84, 44, 118);
    private static final Color EDGE = new Color(92, 70, 109), MUTED = new Color(186, 174, 202);

    private ServiceUi145() { }

    /** Transparent, so the window or card behind it shows through. */
    static JPanel panel(final LayoutManager layout) { final JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel; }

    static Component heading(final String title, final String subtitle) {
        final JPanel heading = panel(new BorderLayout(0, 4));
        final JLabel name = label(title, 30); name.setFont(new Font("Georgia", Font.PLAIN, 30));
        final JLabel line = label(subtitle, 14); line.setForeground(MUTED);
        heading.add(name, BorderLayout.NORTH); heading.add(line); return heading; }

    static JLabel label(final String text, final int size) { final JLabel label = new JLabel(text); label.setFont(new Font(Font.DIALOG, Font.PLAIN, size)); label.setForeground(TEXT); return label; }

    static JTextArea prose(final String text) {
        final JTextArea prose = new JTextArea(text); prose.setEditable(false); prose.setLineWrap(true); prose.setWrapStyleWord(true);
        prose.setOpaque(false); prose.setBorder(null); prose.setFont(new Font(Font.DIALOG, Font.PLAIN, 15)); prose.setForeground(TEXT); return prose; }

    static JButton button(final String text, final Runnable action) {
        final JButton button = new JButton(text); button.setFont(new Font(Font.DIALOG, Font.PLAIN, 15)); button.setFocusPainted(false);
        button.addActionListener(event -> action.run()); return button; }

    /** Left-aligned sidebar toggle; the caller keeps its font and the button group. */
    static void nav(final JToggleButton button) { button.setHorizontalAlignment(SwingConstants.LEFT); button.setFocusPainted(false); button.setForeground(TEXT); button.setBackground(PANEL); }

    /** Runs onChange after every insertion or removal in the field. */
    static void search(final JTextField field, final Runnable onChange) {
        field.setFont(new Font(Font.DIALOG, Font.PLAIN, 15)); field.setForeground(TEXT); field.setBackground(PANEL); field.setCaretColor(TEXT);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(final DocumentEvent event) { onChange.run(); }
            @Override public void removeUpdate(final DocumentEvent event) { onChange.run(); }
            @Override public void changedUpdate(final DocumentEvent event) { onChange.run(); } }); }

    static Component box(final String title, final JPanel content) {
        final JPanel box = new JPanel(new BorderLayout()); box.setBackground(PANEL);
        final TitledBorder frame = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(EDGE), title);
        frame.setTitleFont(new Font("Georgia", Font.PLAIN, 17)); frame.setTitleColor(TEXT);
        box.setBorder(BorderFactory.createCompoundBorder(frame, BorderFactory.createEmptyBorder(8, 10, 10, 10))); box.add(content); return box; }
}
