/*
 * Shows the Monthly Titanium Pass dialog each time a MONTHLY_PASS frame arrives, and rebuilds its
 * content every time. Field 0 supplies the description and field 1 whether buying is allowed. Both
 * buttons only send commands, and the checkout command goes out only after a yes/no confirmation.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class MonthlyPassView176 {
    static final Map<ClientPanel, TitanDialog> WINDOWS = new WeakHashMap<>();

    static boolean frame(ClientPanel panel, Wire.Frame value) {
        if (!value.op().equals("MONTHLY_PASS")) {
            return false;
        }
        // The dialog is created once per panel and then reused; each frame replaces its content
        // pane, which discards the earlier text and buttons.
        TitanDialog dialog = WINDOWS.computeIfAbsent(panel, candidate ->
                new TitanDialog(SwingUtilities.getWindowAncestor(panel), "Monthly Titanium Pass"));
        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        JTextArea text = new JTextArea(value.at(0));
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(new Font("Dialog", Font.PLAIN, 16));
        root.add(new JScrollPane(text), BorderLayout.CENTER);

        JPanel actions = new JPanel();
        JButton claim = new JButton("Collect available Titanium");
        claim.addActionListener(event -> ProClient176.send(panel, "pass claim"));
        JButton buy = new JButton("Buy 30 days — $15 USD (PayPal)");
        // parseBoolean gives false for anything other than "true" (ignoring case), so an
        // unexpected value leaves buying disabled.
        buy.setEnabled(Boolean.parseBoolean(value.at(1)));
        buy.addActionListener(event -> {
            if (JOptionPane.showConfirmDialog(dialog,
                    "Open secure checkout for a $15 USD pass? No automatic renewal.",
                    "Monthly Titanium Pass", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                ProClient176.send(panel, "pass checkout");
            }
        });
        actions.add(claim);
        actions.add(buy);
        root.add(actions, BorderLayout.SOUTH);
        TitanTheme.apply(root);
        // These fonts are set after TitanTheme.apply, so they are the last ones applied; the text
        // ends at 18 points rather than the 16 set above.
        text.setFont(new Font("Dialog", Font.PLAIN, 18));
        claim.setFont(new Font("Dialog", Font.PLAIN, 16));
        buy.setFont(new Font("Dialog", Font.PLAIN, 16));
        dialog.setContentPane(root);
        dialog.setSize(760, 500);
        dialog.setVisible(true);
        return true;
    }
}
