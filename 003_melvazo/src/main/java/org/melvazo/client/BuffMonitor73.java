/*
 * Shows the active effect timers sent as frames in a table that counts down locally, plus a short
 * log of dispel and expiry messages. update stores a copy of the frames and the time they arrived,
 * and render rebuilds every row from that snapshot, both at once and every second from a Swing
 * timer that runs only while the panel is displayed. Each frame is read by position: effect name,
 * level, remaining seconds as text, and layer count.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class BuffMonitor73 extends JPanel {
    final DefaultTableModel model = new DefaultTableModel(new String[]{"Effect", "Level", "Remaining", "Layers"}, 0) {
        @Override public boolean isCellEditable(int r, int c) {
            return false;
        }
    };
    final JTextArea history = new JTextArea(5, 45);
    final JLabel clock = new JLabel();
    List<Wire.Frame> rows = List.of();
    /**
     * System.nanoTime of the last update; render subtracts it to keep counting down between
     * frames.
     */
    long received;
    boolean paused;
    final Timer timer = new Timer(1_000, event -> render());

    BuffMonitor73() {
        super(new BorderLayout(8, 8));
        JTable table = new JTable(model);
        table.setRowHeight(26);
        add(clock, BorderLayout.NORTH);
        add(new JScrollPane(table));
        history.setEditable(false);
        history.setLineWrap(true);
        history.setWrapStyleWord(true);
        add(new JScrollPane(history), BorderLayout.SOUTH);
        setPreferredSize(new Dimension(660, 440));
    }

    void update(List<Wire.Frame> frames, boolean paused) {
        rows = List.copyOf(frames);
        this.paused = paused;
        received = System.nanoTime();
        render();
    }

    void event(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // Only messages mentioning a dispel, expiry or collapse, in any letter case, are logged;
        // all others are dropped.
        if (!lower.contains("dispel") && !lower.contains("expired") && !lower.contains("collapses")) {
            return;
        }
        history.append(LocalTime.now().withNano(0) + " " + text + "\n");
        // Once the log passes 6,000 characters it keeps only the last 5,000, so it stays bounded
        // without trimming on every append.
        if (history.getText().length() > 6_000) {
            history.setText(history.getText().substring(history.getText().length() - 5_000));
        }
    }

    void render() {
        model.setRowCount(0);
        // Whole seconds since the last update, never negative; for example 2.7 seconds gives 2.
        long elapsed = Math.max(0, (System.nanoTime() - received) / 1_000_000_000L);
        clock.setText(paused ? "Buff timers paused in this location" : "Live effect timers — recent dispels and expiry shown below");
        for (Wire.Frame frame : rows) {
            long seconds = Long.parseLong(frame.at(2));
            // Negative seconds mean permanent. While paused, every effect except the one named
            // "Paladins Aura" shows its received value frozen; otherwise the countdown stops at
            // zero, so 90 received with 30 elapsed shows 60.
            String remaining = seconds < 0 ? "Permanent"
                    : paused && !frame.at(0).equals("Paladins Aura") ? DurationText.seconds(seconds + "") + " (paused)"
                    : DurationText.seconds(Math.max(0, seconds - elapsed) + "");
            // A layer count of "0" is shown as a dash.
            model.addRow(new Object[]{frame.at(0), frame.at(1), remaining, frame.at(3).equals("0") ? "—" : frame.at(3)});
        }
    }

    /**
     * The timer runs only while the panel is part of a displayable hierarchy, so a hidden panel
     * stops re-rendering.
     */
    @Override public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }
}
