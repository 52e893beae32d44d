/*
 * Shows a staff dialog for picking a founder-offer action and an offer length in hours, then
 * passes both to view.send. Cancel and restart need a second confirmation, and declining either
 * dialog sends nothing.
 */
package org.melvazo.client;

import java.awt.GridLayout;
import java.text.ParseException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/** Founder offer dialog with a selectable offer length. */
final class FounderControls180 {
    static void show(StaffInvestigationView161 view) {
        JComboBox<String> action = new JComboBox<>(new String[] {"View status", "Start first offer",
                "Cancel current offer", "Restart with a new purchase period"});
        // Defaults to the 168-hour maximum; the model keeps the value between 1 and 168 in steps
        // of 1.
        JSpinner duration = new JSpinner(new SpinnerNumberModel(168, 1, 168, 1));
        JPanel panel = new JPanel(new GridLayout(0, 1, 8, 8));
        panel.add(action);
        panel.add(new JLabel("New offer duration in hours (1-168)"));
        panel.add(duration);
        JTextArea note = new JTextArea("Restart ends the old offer and begins a fresh purchase period. "
                + "Previous purchases do not count again. Completed estates stay with their owners. "
                + "A reserved award must finish delivery before restarting.", 4, 45);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setEditable(false);
        note.setOpaque(false);
        panel.add(note);
        if (JOptionPane.showConfirmDialog(view, panel, "Founder's Sovereign Offer", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) return;
        try {
            // Commits any text still being typed in the spinner; if that text does not parse, the
            // method returns without sending.
            duration.commitEdit();
        } catch (ParseException invalid) {
            return;
        }
        int selected = action.getSelectedIndex();
        if (selected >= 2 && JOptionPane.showConfirmDialog(view, selected == 2
                ? "Cancel this offer now? No new prize will be awarded from the canceled period."
                : "Start a new offer now? Only purchases made during the new period will qualify.",
                "Confirm Founder offer change", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // Ordered like the combo items, so index 3 sends "founder_restart". The duration goes with
        // every action, for example "founder_status" with "168".
        String[] actions = {"status", "start", "cancel", "restart"};
        view.send("founder_" + actions[selected], duration.getValue().toString());
    }
}
