/*
 * Adds behaviour to a group dialog owned by a ClientPanel, reading that panel's private fields and
 * calling its private methods through reflection. install fits the dialog to the screen, finds the
 * ally combo box and keeps it filled with the other group members, and polls every 300 ms. When
 * the player's group role changes from the role the dialog opened with, it disposes the dialog and
 * reopens it through groupWindow. content wraps the dialog's existing content in a vertically
 * scrolling body and places an invitation panel above it; that panel sends chat commands and
 * re-polls its button state on its own timer.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.melvazo.net.Wire;

final class GroupWindow209 {
    /**
     * Reads a declared ClientPanel field by name, ignoring access modifiers; a wrong name or
     * failed access surfaces as an unchecked IllegalStateException, so a misspelt field fails only
     * at run time.
     */
    static Object get(ClientPanel owner, String name) {
        try {
            Field field = ClientPanel.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void install(TitanDialog dialog, ClientPanel owner) {
        JComboBox<?> ally = findAlly(dialog.getContentPane());
        Rectangle screen = dialog.getGraphicsConfiguration().getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration());
        // Fits the dialog to the usable screen area with a 24-pixel margin and caps it at 680 by
        // 760; on a 1366-wide screen with no insets the width is min(680, 1342) = 680, on a
        // 640-wide screen it is 616.
        int width = Math.min(680, screen.width - insets.left - insets.right - 24);
        int height = Math.min(760, screen.height - insets.top - insets.bottom - 24);
        // The minimum size is capped at the fitted size, so small screens can still show the whole
        // dialog.
        dialog.setMinimumSize(new Dimension(Math.min(560, width), Math.min(460, height)));
        // The width never shrinks below the current width, while the height expression always
        // yields the fitted height, because max(min(h, height), height) is height: a current 900
        // against a fitted 736 gives 736, and a current 500 also gives 736.
        dialog.setSize(Math.max(dialog.getWidth(), width), Math.max(Math.min(dialog.getHeight(), height), height));
        if (ally != null) {
            configureAlly(ally);
            refresh(owner, ally);
        }
        // The role at opening is captured once; every tick compares the live role against it.
        int opening = mode(owner);
        // The timer is created with no action so the listener added next can refer to the timer
        // and stop it.
        Timer refresh = new Timer(300, null);
        refresh.addActionListener(ev -> {
            // Stops polling once the dialog has been disposed by any other route.
            if (!dialog.isDisplayable()) {
                refresh.stop();
                return;
            }
            int current = mode(owner);
            // While offline the dialog is left alone: it is neither rebuilt nor refreshed until
            // the connection is back.
            if (current < 0) {
                return;
            }
            // For example, an ungrouped player (0) who accepts an invitation becomes a member (1),
            // so the dialog is discarded and rebuilt for the new role.
            if (current != opening) {
                refresh.stop();
                dialog.dispose();
                // The reopen is deferred to a later event so disposal finishes first, and the
                // online check is repeated because the state may change in between.
                SwingUtilities.invokeLater(() -> {
                    if (mode(owner) < 0) {
                        return;
                    }
                    try {
                        Method open = ClientPanel.class.getDeclaredMethod("groupWindow");
                        open.setAccessible(true);
                        open.invoke(owner);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
            } else if (ally != null) {
                refresh(owner, ally);
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            // Stops the timer as soon as the window closes, without waiting for the next tick's
            // displayability check.
            @Override public void windowClosed(WindowEvent e) { refresh.stop(); }
        });
        refresh.start();
    }

    /**
     * Returns -1 when offline, 0 when groupLeader is empty, 2 when the leader equals the first
     * field of self, and 1 otherwise, including when self is null; groupLeader must not be null,
     * or isEmpty throws.
     */
    static int mode(ClientPanel owner) {
        if (!Boolean.TRUE.equals(get(owner, "online"))) return -1;
        String leader = (String)get(owner, "groupLeader");
        if (leader.isEmpty()) return 0;
        Wire.Frame self = (Wire.Frame)get(owner, "self");
        return self != null && leader.equals(self.at(0)) ? 2 : 1;
    }

    static Container content(Container original, ClientPanel owner) {
        JPanel body = new Body();
        body.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The existing content fills the centre and the invitation panel sits on top, separated by
        // the body's 8-pixel vertical gap.
        body.add(original, BorderLayout.CENTER);
        body.add(invites(owner), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Matches the 24-pixel unit increment that Body reports.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        return scroll;
    }

    /**
     * Tracks the viewport width so the content follows the dialog's width and never scrolls
     * sideways; it does not track the height, so a vertical scroll bar appears once the content is
     * taller than the view.
     */
    static final class Body extends JPanel implements Scrollable {
        Body() { super(new BorderLayout(0, 8)); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // Pages by the visible height less one 24-pixel unit of overlap: a 400-pixel view
            // moves 376 pixels, and a 30-pixel view moves max(24, 6) = 24.
            return Math.max(24, visible.height - 24);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    static JPanel invites(ClientPanel owner) {
        JPanel panel = new JPanel(new BorderLayout(8, 6));
        panel.setBorder(BorderFactory.createTitledBorder("Group invitations"));
        JTextField name = new JTextField();
        name.setToolTipText("Exact player name to invite");
        name.getAccessibleContext().setAccessibleName("Player to invite");
        JButton invite = new JButton("Invite player");
        JButton accept = new JButton("Accept invitation");
        JButton decline = new JButton("Decline invitation");
        JLabel status = new JLabel("Enter a player name to invite, or respond to an invitation.");
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.add(new JLabel("Player name"), BorderLayout.WEST);
        row.add(name, BorderLayout.CENTER);
        row.add(invite, BorderLayout.EAST);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.add(accept);
        actions.add(decline);
        panel.add(row, BorderLayout.NORTH);
        panel.add(actions, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new GridLayout(0, 1, 0, 4));
        JLabel pending = new JLabel("No pending invitation.");
        bottom.add(pending);
        bottom.add(status);
        panel.add(bottom, BorderLayout.SOUTH);
        invite.addActionListener(ev -> {
            // Surrounding whitespace is removed; a blank name sends nothing and returns focus to
            // the field.
            String player = name.getText().strip();
            if (player.isEmpty()) {
                status.setText("Enter the player name first.");
                name.requestFocusInWindow();
            } else {
                // The name goes through ClientPanel.quotedArgument before it is appended to the
                // command; the server's result is not tracked here, hence the pointer to chat.
                send(owner, "\\group_invite " + ClientPanel.quotedArgument(player));
                status.setText("Invitation requested. Check chat for the server response.");
            }
        });
        // These send without checking state themselves; the enabled flags set by update are what
        // keep them from being used at the wrong time.
        accept.addActionListener(ev -> send(owner, "\\group_accept"));
        decline.addActionListener(ev -> send(owner, "\\group_decline"));
        // Invite is enabled when online and either ungrouped or leading; accept needs online,
        // ungrouped and a pending inviter; decline needs only online and a pending inviter.
        // PartyInvites209.inviter must not return null.
        Runnable update = () -> {
            String leader = (String)get(owner, "groupLeader");
            Wire.Frame self = (Wire.Frame)get(owner, "self");
            String inviter = PartyInvites209.inviter(owner);
            boolean online = Boolean.TRUE.equals(get(owner, "online"));
            invite.setEnabled(online && (leader.isEmpty() || (self != null && leader.equals(self.at(0)))));
            accept.setEnabled(online && leader.isEmpty() && !inviter.isEmpty());
            decline.setEnabled(online && !inviter.isEmpty());
            pending.setText(inviter.isEmpty() ? "No pending invitation."
                : "Pending invitation from " + inviter + " (expires after two minutes).");
        };
        // Polling runs only while the panel is displayable, and the timer starts and stops with
        // that state; the direct update.run() below sets the correct state before the first tick.
        Timer timer = new Timer(300, ev -> update.run());
        panel.addHierarchyListener(ev -> {
            if ((ev.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0L) {
                if (panel.isDisplayable()) timer.start();
                else timer.stop();
            }
        });
        update.run();
        return panel;
    }

    static void send(ClientPanel owner, String text) {
        try {
            // Invokes the private send(String, Object[]) with "SAY" as the first argument and an
            // array holding only the text as the second; the cast makes that array a single
            // argument to invoke.
            Method method = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class);
            method.setAccessible(true);
            method.invoke(owner, "SAY", (Object)new Object[] { text });
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void configureAlly(JComboBox<?> combo) {
        // The raw-typed alias lets a renderer and prototype be set on the wildcard-typed combo.
        JComboBox source = combo;
        ListCellRenderer delegate = source.getRenderer();
        // The combo's width comes from this padded prototype rather than from the current member
        // names.
        source.setPrototypeDisplayValue("Select an ally                        ");
        // Shows the placeholder only in the closed box (index -1) when nothing is selected; popup
        // rows keep the original renderer's output.
        source.setRenderer((list, value, index, selected, focused) ->
            delegate.getListCellRendererComponent(list,
                value == null && index == -1 ? "Select an ally" : value, index, selected, focused));
    }

    /**
     * Depth-first search that returns the first combo box that is not the hunt selector (three or
     * more items with "Killer" first), or null when there is none.
     */
    static JComboBox<?> findAlly(Container parent) {
        for (Component child : parent.getComponents()) {
            if (child instanceof JComboBox<?> box) {
                boolean hunt = box.getItemCount() >= 3 && "Killer".equals(box.getItemAt(0));
                if (!hunt) return box;
            }
            if (child instanceof Container nested) {
                JComboBox<?> found = findAlly(nested);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Rebuilds the ally list only when it has changed, so an unchanged list leaves the selection
     * and an open popup alone.
     */
    static void refresh(ClientPanel owner, JComboBox<?> combo) {
        JComboBox source = combo;
        Wire.Frame self = (Wire.Frame)get(owner, "self");
        List<?> members = (List<?>)get(owner, "groupMembers");
        List<String> allies = new ArrayList<>();
        for (Object member : members) {
            Wire.Frame frame = (Wire.Frame)member;
            String name = frame.at(0);
            // The player's own name is left out; if self is null, every member is listed.
            if (self == null || !name.equals(self.at(0))) allies.add(name);
        }
        List<String> existing = new ArrayList<>();
        // Assumes the model holds only String items; the order must match for the lists to count
        // as equal.
        for (int i = 0; i < source.getItemCount(); i++) existing.add((String)source.getItemAt(i));
        if (existing.equals(allies)) return;
        Object selected = source.getSelectedItem();
        // A DefaultComboBoxModel built from an array selects its first item when the array is
        // non-empty, which is why the selection is set again explicitly below.
        source.setModel(new DefaultComboBoxModel<>(allies.toArray(String[]::new)));
        if (allies.contains(selected)) {
            source.setSelectedItem(selected);
        } else {
            source.setSelectedItem(null);
            if (selected != null) {
                try {
                    Field field = ClientPanel.class.getDeclaredField("selectedPlayer");
                    field.setAccessible(true);
                    field.set(owner, "");
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}
