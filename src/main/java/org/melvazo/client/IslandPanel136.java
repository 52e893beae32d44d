/*
 * Builds and shows a modeless lobby dialog for the island event from a status frame, and sends
 * ISLAND commands back through the supplied consumer. A caller marks an anchor with
 * requestOpen144. show then opens or reuses that anchor's dialog only when the mark is present or
 * the dialog is already visible, and it rebuilds the content from the latest status each time.
 * panel lays out the header, entrance art, guide, a floor selector with three enemy portraits,
 * command buttons, and admin buttons when the status grants them.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** The Shattered Hour lobby window and administration controls. */
final class IslandPanel136 {
    /**
     * Floor names in order; combo index i shows enemy images 3i to 3i+2.
     */
    static final String[] FLOORS = { "Drowned Vestibule", "Thornbound Cloister", "Glass Ossuary", "Ashen Foundry",
        "Hollow Gardens", "Storm Archive", "Silent Barracks", "Moonless Reservoir", "Broken Observatory", "Heart Below" };
    /**
     * Weak keys let a discarded anchor drop its dialog entry; REQUESTED is a weak set of anchors
     * waiting to be opened.
     */
    static final Map<Component, JDialog> WINDOWS = new WeakHashMap<>();
    static final Set<Component> REQUESTED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Marks the component so the next status update opens the window. */
    static void requestOpen144(Component anchor) {
        // The mark is consumed by the next show call for this anchor.
        REQUESTED.add(anchor);
    }

    /**
     * Paints a dark panel with the named skin image scaled to fit, keeping its aspect ratio,
     * centred, and outlined by 1 pixel; a missing image leaves just the fill and outline. For
     * example, an 860 by 400 image in the 430 by 290 box scales by 0.5 to 430 by 200 and sits 45
     * pixels down.
     */
    static JComponent art(ClassicSkin skin, String name, int width, int height) {
        JComponent result = new JComponent() {
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setColor(new Color(11, 13, 20));
                g.fillRect(0, 0, getWidth(), getHeight());
                BufferedImage image = skin.image(name);
                if (image != null) {
                    double scale = Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
                    int drawWidth = (int) (image.getWidth() * scale);
                    int drawHeight = (int) (image.getHeight() * scale);
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.drawImage(image, (getWidth() - drawWidth) / 2, (getHeight() - drawHeight) / 2, drawWidth, drawHeight, null);
                }
                g.setColor(new Color(112, 79, 143));
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g.dispose();
            }
        };
        result.setPreferredSize(new Dimension(width, height));
        return result;
    }

    /**
     * Status fields are: 0 the open flag, 1 the remaining time in milliseconds, 2 the floor (0 at
     * the entrance), 3 the staff-test flag, 4 the overview text, and an optional 5, the admin
     * flag. Field 1 is parsed only while open.
     */
    static JPanel panel(ClassicSkin skin, Wire.Frame status, Consumer<Wire.Frame> send) {
        boolean open = Boolean.parseBoolean(status.at(0));
        boolean staffTest = Boolean.parseBoolean(status.at(3));
        int floor = Integer.parseInt(status.at(2));
        JPanel root = new JPanel(new BorderLayout(14, 14));
        root.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        JPanel header = new JPanel(new GridLayout(0, 1, 0, 5));
        JLabel title = new JLabel("THE SHATTERED HOUR");
        title.setFont(new Font("Georgia", Font.PLAIN, 30));
        header.add(title);
        // Remaining minutes use integer division, so 1,830,000 ms shows 30 and anything under a
        // minute shows 0.
        JLabel subtitle = new JLabel((staffTest ? "STAFF TEST • NO REWARDS   |   " : "") + (open
            ? "OPEN • " + Long.parseLong(status.at(1)) / 60_000L + " minutes remaining"
            : "RETURNS DAILY • 5–6 PM Eastern") + "   |   " + (floor > 0 ? "FLOOR " + floor : "CROWNFALL STAR ENTRANCE"));
        subtitle.setForeground(new Color(199, 156, 239));
        header.add(subtitle);
        root.add(header, BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout(14, 14));
        JPanel leftSide = new JPanel(new BorderLayout(0, 12));
        leftSide.setPreferredSize(new Dimension(430, 450));
        leftSide.add(art(skin, "island-entrance.png", 430, 290), BorderLayout.CENTER);
        JTextArea overview = new JTextArea("TEN SHIFTING FLOORS • THIRTY UNIQUE FOES\n\n" + status.at(4));
        overview.setEditable(false);
        overview.setOpaque(false);
        overview.setLineWrap(true);
        overview.setWrapStyleWord(true);
        overview.setFont(new Font("Dialog", Font.PLAIN, 15));
        overview.setRows(8);
        leftSide.add(overview, BorderLayout.SOUTH);
        content.add(leftSide, BorderLayout.WEST);
        JPanel rightSide = new JPanel(new BorderLayout(0, 12));
        JTextArea guide = new JTextArea(
            "Travel with your group\n\n"
                + "• Cracking ground pulls nearby party members together after four seconds.\n"
                + "• Open rifts take you to another floor; anchors resist shifting paths.\n"
                + "• Paths sometimes twist. Check your position before continuing.\n"
                + "• Unique enemies dispel combat buffs and summon up to four helpers. Helpers give no rewards.\n"
                + "• Fish at anchors, gather herbs after hunting, or take a floor mining permit.\n"
                + "• When the event closes (see the schedule or remaining time above), everyone returns to Crownfall Star. Belongings are recovered there.\n"
                + "• Normal death rules apply. Player combat is disabled here.");
        guide.setEditable(false);
        guide.setLineWrap(true);
        guide.setWrapStyleWord(true);
        guide.setOpaque(false);
        guide.setFont(new Font("Dialog", Font.PLAIN, 15));
        rightSide.add(guide, BorderLayout.CENTER);
        JPanel mobList = new JPanel(new BorderLayout(0, 8));
        JComboBox<String> floors = new JComboBox<>(FLOORS);
        // Floor 0 and floor 1 both select the first entry; floor n selects index n-1.
        floors.setSelectedIndex(Math.max(0, floor - 1));
        JPanel mobs = new JPanel(new GridLayout(1, 3, 8, 0));
        // Rebuilds the three portraits for the selected floor; for index 2 it loads mob images 6,
        // 7 and 8. revalidate and repaint are needed after removeAll.
        Runnable refreshMobs = () -> {
            mobs.removeAll();
            for (int index = 0; index < 3; index++) {
                mobs.add(art(skin, "shattered136-mob-" + (floors.getSelectedIndex() * 3 + index) + ".png", 110, 140));
            }
            mobs.revalidate();
            mobs.repaint();
        };
        floors.addActionListener(event -> refreshMobs.run());
        // Runs once directly because the listener only fires on later selection changes.
        refreshMobs.run();
        mobList.add(floors, BorderLayout.NORTH);
        mobList.add(mobs, BorderLayout.CENTER);
        rightSide.add(mobList, BorderLayout.SOUTH);
        content.add(rightSide, BorderLayout.CENTER);
        root.add(content, BorderLayout.CENTER);
        JPanel commands = new JPanel(new BorderLayout(0, 8));
        JPanel buttons = new JPanel(new GridLayout(1, 5, 7, 0));
        String[] labels = { "Enter island", "Use rift", "Mining permit", "Return to star", "Refresh" };
        String[] actions = { "enter", "rift", "mining", "leave", "status" };
        for (int index = 0; index < labels.length; index++) {
            String action = actions[index];
            JButton button = new JButton(labels[index]);
            button.setPreferredSize(new Dimension(140, 40));
            // Each button sends its own action word, captured from the per-iteration copy.
            button.addActionListener(event -> send.accept(Wire.of("ISLAND", action)));
            // Refresh is always enabled. The others need an open island, with Enter only at floor
            // 0 and the rest only above 0; at floor 3 while open, Enter is disabled and the others
            // are enabled.
            button.setEnabled(action.equals("status") || open && (action.equals("enter") ? floor == 0 : floor > 0));
            buttons.add(button);
        }
        commands.add(buttons, BorderLayout.CENTER);
        // Admin buttons appear only when a sixth field exists and is true, and each one sends only
        // after a Yes in its confirmation dialog.
        if (status.fields().size() > 5 && Boolean.parseBoolean(status.at(5))) {
            JPanel admin = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            for (String action : new String[] { "test", "close" }) {
                JButton button = new JButton(action.equals("test") ? "Open staff test" : "Close island");
                button.addActionListener(event -> {
                    if (JOptionPane.showConfirmDialog(root, action.equals("test")
                        ? "Open a staff-only island with rewards disabled?"
                        : "Close the island and evacuate everyone?", "Island administration",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        send.accept(Wire.of("ISLAND", action));
                    }
                });
                admin.add(button);
            }
            commands.add(admin, BorderLayout.SOUTH);
        }
        root.add(commands, BorderLayout.SOUTH);
        StaffStyle130.tone(root);
        // Set again after StaffStyle130.tone, so this is the face the title ends with.
        title.setFont(new Font("Georgia", Font.PLAIN, 30));
        return root;
    }

    static void show(Component anchor, ClassicSkin skin, Wire.Frame status, Consumer<Wire.Frame> send) {
        JDialog window = WINDOWS.get(anchor);
        // Open only on request, or refresh a window that is already showing.
        if (!REQUESTED.remove(anchor) && (window == null || !window.isDisplayable() || !window.isVisible())) {
            return;
        }
        // A dialog is created when none exists or the previous one was disposed, for example by
        // its Close window button; it is sized and placed only at creation.
        if (window == null || !window.isDisplayable()) {
            window = new TitanDialog(SwingUtilities.getWindowAncestor(anchor), "The Shattered Hour", Dialog.ModalityType.MODELESS);
            WINDOWS.put(anchor, window);
            window.setSize(1020, 740);
            window.setLocationRelativeTo(anchor);
        }
        // The whole content pane is replaced on every update, so buttons and text always reflect
        // the newest status.
        JPanel dialogContent = new JPanel(new BorderLayout());
        dialogContent.add(panel(skin, status, send));
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton("Close window");
        // window is reassigned above, so a final copy is captured for the close action.
        final JDialog target = window;
        close.addActionListener(event -> target.dispose());
        controls.add(close);
        dialogContent.add(controls, BorderLayout.SOUTH);
        window.setContentPane(dialogContent);
        window.revalidate();
        window.repaint();
        window.setVisible(true);
    }
}
