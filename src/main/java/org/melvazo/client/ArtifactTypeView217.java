/*
 * Adds an equipment-type change flow for artifacts on top of an existing item-selection panel.
 * `install` adds a button that sends a listing request for the selected artifact. The server's
 * `ARTIFACT_TYPE*` replies then pass through `receive` into one view per client panel. That view
 * reuses a single dialog, moving from the list of options to a price quote, a confirmation, and
 * finally a result screen. The views map, the collected options and the pending confirm button are
 * the state shared between the incoming frames and the button handlers.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;
import org.melvazo.shared.Reforge141;

/* Paid artifact equipment-type change. */
final class ArtifactTypeView217 {
    /**
     * Weak keys mean a discarded client panel does not keep its view alive. Closing the dialog
     * also removes the entry, so the next frame starts from a fresh view.
     */
    static final Map<ClientPanel, ArtifactTypeView217> views = new WeakHashMap<>();

    final ClientPanel client;
    final List<Wire.Frame> options = new ArrayList<>();
    String item = "";
    TitanDialog dialog;
    /**
     * The confirm button that is waiting for a server reply. It is re-enabled on `ERROR` and
     * cleared on `DONE`.
     */
    JButton pending;

    /**
     * True from the first option frame until `ARTIFACT_TYPES_END`. It tells a continuing listing
     * apart from a new one.
     */
    boolean collecting;

    ArtifactTypeView217(ClientPanel client) { this.client = client; }

    /**
     * Depth-first search in component order that returns the first combo box found, or null if
     * there is none.
     */
    static JComboBox<?> first(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JComboBox<?> combo) return combo;
            if (child instanceof Container nested) {
                JComboBox<?> found = first(nested);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The root must use `BorderLayout`, or the cast below fails. The combo box's indices are
     * assumed to line up with the positions in the filtered artifact list.
     */
    static void install(JPanel root, List<Wire.Frame> frames, BiConsumer<String,String> send) {
        List<Wire.Frame> artifacts = frames.stream()
                .filter(frame -> Reforge141.spec(frame.at(0)) != null).toList();
        JComboBox<?> choice = first(root);
        JButton button = new JButton("Change equipment type");
        button.setEnabled(!artifacts.isEmpty() && choice != null);
        button.addActionListener(event -> {
            int selected = choice.getSelectedIndex();
            // The selected index is -1 when nothing is chosen, and out-of-range indices send
            // nothing.
            if (selected >= 0 && selected < artifacts.size())
                send.accept("SAY", "\\artifact_types " + ClientPanel.quotedArgument(artifacts.get(selected).at(0)));
        });
        // Any existing south component is moved into a one-column grid above the new button, so
        // both stay visible.
        Component south = ((BorderLayout) root.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        JPanel foot = new JPanel(new GridLayout(0, 1, 5, 5));
        if (south != null) { root.remove(south); foot.add(south); }
        foot.add(button);
        root.add(foot, BorderLayout.SOUTH);
        root.setPreferredSize(new Dimension(680, 540));
    }

    /**
     * Returns true when the frame was consumed. `ERROR` returns false so that other handlers still
     * see it.
     */
    static boolean receive(ClientPanel client, Wire.Frame frame) {
        String op = frame.op();
        ArtifactTypeView217 view = views.get(client);
        if (op.equals("ERROR")) {
            if (view != null && view.pending != null) view.pending.setEnabled(true);
            return false;
        }
        if (!op.startsWith("ARTIFACT_TYPE")) return false;
        if (view == null) { view = new ArtifactTypeView217(client); views.put(client, view); }
        if (op.equals("ARTIFACT_TYPE_OPTION")) {
            // Example: options arrive for item A, then the end frame clears `collecting`. A later
            // option for A therefore resets the list instead of appending duplicate buttons.
            if (!view.collecting || !view.item.equals(frame.at(0))) {
                view.item = frame.at(0); view.options.clear(); view.collecting = true;
            }
            view.options.add(frame);
        }
        if (op.equals("ARTIFACT_TYPES_END")) { view.collecting = false; view.types(); }
        if (op.equals("ARTIFACT_TYPE_QUOTE")) view.quote(frame);
        if (op.equals("ARTIFACT_TYPE_DONE")) {
            view.pending = null;
            JPanel panel = new JPanel(new GridLayout(0, 1, 8, 8));
            panel.add(PetEquipmentView217.text("Equipment type changed to " + frame.at(2) + ".\nPaid " + frame.at(3) + " Titanium. Item credit: " + frame.at(4) + " Titanium.\nYour upgrades are preserved. The item is in your bag."));
            view.show(panel);
        }
        return true;
    }

    void show(JPanel panel) {
        // The dialog is reused while it is displayable. Once it is closed it is disposed, and a
        // new one is built.
        if (dialog == null || !dialog.isDisplayable()) {
            dialog = new TitanDialog(SwingUtilities.getWindowAncestor(client), "Change artifact equipment type");
            dialog.setDefaultCloseOperation(TitanDialog.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent e) { views.remove(client); } });
            dialog.setSize(620, 600); dialog.setLocationRelativeTo(client);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        dialog.setContentPane(scroll); dialog.setVisible(true);
    }

    void types() {
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.add(PetEquipmentView217.text("Choose the new equipment type. Visit its Titanium equipment shop before confirming. Unequip the item first."));
        for (Wire.Frame option : options) {
            JButton button = new JButton(option.at(2));
            // Asks for a quote using the option's item and its second field.
            button.addActionListener(event -> GroupWindow209.send(client, "\\artifact_type_quote " + ClientPanel.quotedArgument(option.at(0)) + " " + option.at(1)));
            panel.add(button);
        }
        show(panel);
    }

    void quote(Wire.Frame frame) {
        JPanel panel = new JPanel(new GridLayout(0, 1, 8, 8));
        panel.add(PetEquipmentView217.text(frame.at(4) + " → " + frame.at(5)));
        panel.add(PetEquipmentView217.text(frame.at(6)));
        panel.add(PetEquipmentView217.text("Pay " + frame.at(2) + " Titanium. Remaining item credit: " + frame.at(3) + " Titanium. Level, modifier, runes, essence and durability are retained. Lower value stays as item credit; there is no cash refund."));
        pending = new JButton("Confirm equipment type change");
        pending.addActionListener(event -> {
            // Disabled to block a double submit until `DONE` or `ERROR` arrives.
            pending.setEnabled(false);
            GroupWindow209.send(client, "\\artifact_type_apply " + ClientPanel.quotedArgument(frame.at(0)) + " " + frame.at(1) + " " + frame.at(2));
        });
        // Rebuilds the option list from the stored frames without contacting the server.
        JButton back = new JButton("Back"); back.addActionListener(event -> types());
        panel.add(pending); panel.add(back); show(panel);
    }
}
