/*
 * Buffers network frames and interaction tasks from any thread and replays them on the Swing
 * event-dispatch thread in arrival order. Grouped frames travel as one Snapshot, so a receiver
 * sees a whole group in a single turn. The pending deque, the half-built group and the scheduled
 * flag are all guarded by the instance lock, and schedule keeps at most one drain posted at a
 * time.
 */
package org.melvazo.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/**
 * Queues frames and tasks for the event-dispatch thread in arrival order. A BEGIN..END frame group replaces any
 * earlier queued group, and each dispatch turn handles a bounded number of items.
 */
final class UiFrameQueue90 implements Consumer<Wire.Frame> {
    private final Consumer<Wire.Frame> receiver;
    private final ArrayDeque<Object> pending = new ArrayDeque<>();
    private List<Wire.Frame> assembling;
    private boolean scheduled;

    UiFrameQueue90(Consumer<Wire.Frame> receiver) {
        this.receiver = receiver;
    }

    @Override
    public synchronized void accept(Wire.Frame frame) {
        // A BEGIN that arrives before the previous group's END throws away the frames gathered so
        // far and starts a new group.
        if (frame.op().equals("BEGIN")) {
            assembling = new ArrayList<>();
            assembling.add(frame);
            return;
        }
        if (assembling != null) {
            assembling.add(frame);
            if (!frame.op().equals("END"))
                return;
            // Only the newest finished group is kept, but ungrouped frames and tasks queued
            // earlier stay in place and still run first.
            pending.removeIf(value -> value instanceof Snapshot);
            pending.add(new Snapshot(List.copyOf(assembling)));
            assembling = null;
        } else {
            pending.add(frame);
        }
        schedule();
    }

    synchronized void submit(Runnable interaction) {
        pending.add(interaction);
        schedule();
    }

    private void schedule() {
        if (!scheduled) {
            scheduled = true;
            SwingUtilities.invokeLater(this::drain);
        }
    }

    private void drain() {
        synchronized (this) {
            // Clearing the flag before polling means anything added while this drain runs posts a
            // fresh drain instead of being left behind.
            scheduled = false;
            if (!pending.isEmpty())
                schedule();
        }
        try {
            // The budget is 6 ms or 256 items, whichever is reached first, so a flood of frames
            // cannot hold the dispatch thread for long.
            long deadline = System.nanoTime() + 6_000_000L;
            for (int processed = 0; processed < 256; processed++) {
                Object item;
                synchronized (this) { item = pending.poll(); }
                if (item == null) return;
                if (item instanceof Snapshot snapshot) {
                    for (Wire.Frame frame : snapshot.frames()) receiver.accept(frame);
                } else if (item instanceof Wire.Frame frame) {
                    receiver.accept(frame);
                } else {
                    ((Runnable) item).run();
                }
                if (System.nanoTime() >= deadline) return;
            }
        } finally {
            // This runs even when the receiver or a task throws, so the items behind it are still
            // drained on a later turn.
            synchronized (this) {
                if (!pending.isEmpty()) schedule();
            }
        }
    }

    private record Snapshot(List<Wire.Frame> frames) {}
}
