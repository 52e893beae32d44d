/*
 * Shows the adventure board from a batch of server frames. ADVENTURE_BOARD_BEGIN resets the batch
 * and records server time, rotation time and the staff flag. CARD, RUN, ACTION and PROJECT frames
 * then accumulate, and END triggers a render. Rendering always updates the clocks and the
 * community line but rebuilds the panels only when a content signature changes, so repeated
 * identical batches do not rebuild the layout. Player and staff choices leave through the command
 * callback as a verb and an argument, the map callback shows the objective, and card art loads
 * lazily from the asset store.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire;

/** Dark-themed adventure board with launch controls and staff pause controls. */
final class AdventureBoardView104 extends JPanel {
    private final AssetStore101 assets;
    private final BiConsumer<String, String> command;
    private final Runnable map;
    private final JLabel heading = new JLabel("ADVENTURE BOARD"), clock = new JLabel("Loading realm schedule…");
    private final JLabel runClock = new JLabel();
    private final JLabel community = new JLabel();
    private final JPanel today = new JPanel(new GridLayout(1, 2, 16, 0)), active = new JPanel(new BorderLayout(8, 8));
    private final DefaultListModel<String> week = new DefaultListModel<>();
    /**
     * Every card frame in the current batch. It feeds both today's large cards and the weekly
     * list.
     */
    private final List<Wire.Frame> cards = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    /**
     * The active run frame from this batch, or null when none was sent after the last BEGIN.
     */
    private Wire.Frame run;
    /**
     * Timestamps in milliseconds from BEGIN. Countdowns are differences between server values, so
     * the local clock never enters them.
     */
    private long serverNow, rotation;
    private boolean staff;
    /**
     * Fingerprint is the last rendered signature. The project values start as "0" and are not
     * reset by BEGIN, so they carry over until a new PROJECT frame arrives.
     */
    private String fingerprint = "", project = "0", collection = "0";
    private long projectUntil;
    private final Color ink = new Color(232, 224, 209), muted = new Color(178, 164, 197);

    /** Destination for the currently active adventure, or an empty string. */
    String destination() {
        // Field 7 of a run frame; card frames use their own field 7 for the art file name instead.
        return run == null ? "" : run.at(7);
    }

    AdventureBoardView104(Path root, BiConsumer<String, String> command, Runnable map) {
        assets = AssetStore101.at(root);
        this.command = command;
        this.map = map;
        setLayout(new BorderLayout(12, 12));
        setBackground(new Color(14, 13, 20));
        setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        setPreferredSize(new Dimension(910, 690));
        heading.setFont(new Font(Font.SERIF, Font.BOLD, 29));
        heading.setForeground(ink);
        clock.setForeground(muted);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(heading, BorderLayout.NORTH);
        top.add(clock, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        // Fix today's cards at a readable height. Without an explicit maximum, two large
        // adventure cards can compress the neighbouring sections inside this vertical layout.
        today.setOpaque(false);
        // Vertical BoxLayout honours maximum sizes, so this cap and the 200 on active keep each
        // section at its own height.
        today.setMaximumSize(new Dimension(Integer.MAX_VALUE, 440));
        today.setPreferredSize(new Dimension(850, 410));
        today.setMinimumSize(new Dimension(400, 410));
        active.setOpaque(false);
        active.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        center.add(active);
        center.add(Box.createVerticalStrut(12));
        center.add(today);
        center.add(Box.createVerticalStrut(12));
        JList<String> weekList = new JList<>(week);
        weekList.setBackground(new Color(24, 20, 32));
        weekList.setForeground(ink);
        weekList.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        weekList.setFixedCellHeight(25);
        JScrollPane weekPane = new JScrollPane(weekList);
        weekPane.setBorder(BorderFactory.createTitledBorder("Weekly rotation · Eastern Time"));
        weekPane.setPreferredSize(new Dimension(850, 200));
        weekPane.setMinimumSize(new Dimension(400, 200));
        weekPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        center.add(weekPane);
        // The whole vertical stack scrolls as one, so a short window scrolls the sections instead
        // of squeezing them.
        JScrollPane scroll = new JScrollPane(center);
        scroll.setBorder(null);
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);
        community.setForeground(muted);
        add(community, BorderLayout.SOUTH);
    }

    /** Applies one board packet and refreshes only when displayed content changed. */
    void accept(Wire.Frame frame) {
        switch (frame.op()) {
            case "ADVENTURE_BOARD_BEGIN" -> {
                cards.clear();
                actions.clear();
                run = null;
                serverNow = Long.parseLong(frame.at(0));
                rotation = Long.parseLong(frame.at(1));
                // Frames with three or fewer fields, or a field 3 that is not "true", leave staff
                // controls hidden.
                staff = frame.fields().size() > 3 && Boolean.parseBoolean(frame.at(3));
            }
            case "ADVENTURE_BOARD_CARD" -> cards.add(frame);
            case "ADVENTURE_BOARD_RUN" -> run = frame;
            case "ADVENTURE_BOARD_ACTION" -> actions.add(frame.at(0));
            case "ADVENTURE_BOARD_PROJECT" -> {
                project = frame.at(0);
                projectUntil = Long.parseLong(frame.at(1));
                collection = frame.at(2);
            }
            // END's field 0 says whether the player is waiting in a queue, which render shows only
            // when there is no run.
            case "ADVENTURE_BOARD_END" -> render(Boolean.parseBoolean(frame.at(0)));
            default -> {
            }
        }
    }

    private void render(boolean queued) {
        // Rounds the remaining time up to whole minutes. For example, 3,600,001 ms gives
        // (3,600,001 + 59,999) / 60,000 = 61, shown as "1h 1m". A time that has passed shows as 0.
        long untilRotation = Math.max(0, (rotation - serverNow + 59999) / 60_000);
        clock.setText("Today's featured adventures · Rotation in " + (untilRotation / 60) + "h " + (untilRotation % 60) + "m · Eastern Time");
        // The bonus note appears only while projectUntil is still ahead of the server time from
        // this batch.
        community.setText("Completed adventures: " + collection + " / 14 · Realm restoration: " + project + " (20 restores unlock +10% adventure gold/XP for 24h)" + (projectUntil > serverNow ? " · Bonus active" : ""));
        if (run != null) {
            // Run field 3 is an end time; the remaining seconds are floored and never negative.
            // This happens before the signature check, so the countdown updates even when nothing
            // else changed.
            runClock.setText("Time remaining: " +                     Math.max(0, (Long.parseLong(run.at(3))
                            - serverNow) / 1000) + " seconds");
        }
        // Clock and project text are left out of the signature, so a batch that differs only in
        // time updates those labels without rebuilding the panels.
        String signature = cards.toString() + run + actions + queued + staff;
        if (signature.equals(fingerprint)) {
            return;
        }
        fingerprint = signature;
        today.removeAll();
        week.clear();
        for (Wire.Frame card : cards) {
            // Field 8 marks a card as featured today; only those become full cards, while every
            // card still appears in the weekly list.
            if (Boolean.parseBoolean(card.at(8))) {
                today.add(card(card));
            }
        }
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        // Field 2 is the weekday, 1 for Monday to 7 for Sunday. Card titles from field 1 are
        // joined per day, giving for example "Tuesday   —   A  /  B". Cards with any other day
        // number appear in no row.
        for (int day = 1; day <= 7; day++) {
            int selected = day;
            week.addElement(days[day - 1] + "   —   " + String.join("  /  ", cards.stream().filter(c -> Integer.parseInt(c.at(2)) == selected).map(c -> c.at(1)).toList()));
        }
        active.removeAll();
        if (run != null) {
            JTextArea current =
                    new JTextArea(run.at(0) + " · Checkpoint " + (Integer.parseInt(run.at(5)) + 1)
                            + " / 5\n" + run.at(1) + "\nObjective tile: " + run.at(2));
            styleText(current);
            active.add(current, BorderLayout.CENTER);
            runClock.setForeground(muted);
            active.add(runClock, BorderLayout.NORTH);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.setOpaque(false);
            for (String action : actions) {
                // Each server-supplied action label is sent back unchanged as the argument of
                // "act".
                buttons.add(button(action, () -> command.accept("act", action)));
            }
            buttons.add(button("Show objective on map", map));
            buttons.add(button("Leave", () -> {
                if (JOptionPane.showConfirmDialog(this, "Leave this adventure without completing it?", "Leave adventure", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    command.accept("leave", "");
                }
            }));
            active.add(buttons, BorderLayout.SOUTH);
        } else if (queued) {
            active.add(new JLabel("Waiting for an Oathbound Arena opponent…"), BorderLayout.CENTER);
            active.add(button("Cancel queue", () -> command.accept("cancel_queue", "")), BorderLayout.EAST);
        }
        revalidate();
        repaint();
    }

    private JPanel card(Wire.Frame frame) {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBackground(new Color(29, 23, 39));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(107, 82, 133)), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        JLabel title = new JLabel(frame.at(1));
        title.setFont(new Font(Font.SERIF, Font.BOLD, 22));
        title.setForeground(ink);
        top.add(title, BorderLayout.NORTH);
        JPanel image = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Load lazily only when the card is displayed; a missing file remains dark.
                BufferedImage art = assets.image("assets/scenery/adventures104/" + frame.at(7) + ".png", this::repaint);
                if (art != null) {
                    // Drawing uses a copy of the graphics context so the interpolation hint does
                    // not leak to other painting; the copy is disposed afterwards.
                    Graphics2D render = (Graphics2D) g.create();
                    render.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    // Cover scaling: the larger factor fills the panel and centres the overflow.
                    // For example, a 760×200 image in a 380×150 panel gets zoom max(0.5, 0.75) =
                    // 0.75, so it is drawn 570×150 starting at x = −95.
                    double zoom = Math.max(getWidth() / (double) art.getWidth(), getHeight() / (double) art.getHeight());
                    int width = (int) (art.getWidth() * zoom), height = (int) (art.getHeight() * zoom);
                    render.drawImage(art, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
                    render.dispose();
                }
            }
        };
        image.setPreferredSize(new Dimension(380, 150));
        image.setBackground(new Color(17, 14, 22));
        top.add(image, BorderLayout.CENTER);
        panel.add(top, BorderLayout.NORTH);
        // Field 9 counts today's completions. Zero means the full reward, 1 or 2 leave 3 minus
        // that many replays (1 gives "2 left"), and 3 or more means all rewards are claimed.
        int completions = Integer.parseInt(frame.at(9));
        String claimText = completions == 0 ? "Full reward available" :
                completions < 3 ? "Replay reward available (" + (3 - completions) + " left)" : "Daily rewards claimed";
        // Field 3 is the minute limit, and a field 4 of "2" marks the PvP mode, which also renames
        // the start button.
        JTextArea details = new JTextArea(frame.at(3) + " minute limit · " + (frame.at(4).equals("2") ? "PvP · Opponent required" : "Solo / group of up to 5") + "\n" + frame.at(5) + "\n\n" + claimText + "\n" + frame.at(6));
        styleText(details);
        panel.add(details, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.setOpaque(false);
        // Field 10 is optional; without it the card counts as not paused.
        boolean stopped = frame.fields().size() > 10 && Boolean.parseBoolean(frame.at(10));
        JButton start = button(stopped ? "Paused" : frame.at(4).equals("2") ? "Join queue" : "Start adventure", () -> command.accept("start", frame.at(0)));
        // Starting is blocked while any run is active or while this adventure is paused.
        start.setEnabled(run == null && !stopped);
        buttons.add(start);
        buttons.add(button("Find group", () -> command.accept("find", frame.at(0))));
        if (staff) {
            buttons.add(button(stopped ? "Resume" : "Stop", () -> {
                // Resuming is sent at once; stopping needs a confirmation first because it ends
                // active runs.
                if (stopped || JOptionPane.showConfirmDialog(this, "Stop active runs and pause this adventure for today?", "Staff adventure control", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    command.accept(stopped ? "resume" : "stop", frame.at(0));
                }
            }));
        }
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private void styleText(JTextArea area) {
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(ink);
        area.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
    }

    private JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }
}
