package org.melvazo.client;

/** Throttles movement requests: one step in flight until acknowledged (or 2 s pass), and at least 125 ms apart (nanosecond timestamps). */
final class MovementInput91 {
    private long sentAt;
    private boolean waiting;

    boolean allow(long now) {
        if (waiting && now-sentAt<2_000_000_000L || sentAt!=0 && now-sentAt<125_000_000L) return false;
        waiting=true;
        sentAt=now;
        return true;
    }
    void acknowledge() { waiting=false; }
    void reset() { waiting=false; sentAt=0; }
}
