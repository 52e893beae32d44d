/*
 * Serializes messages as frames made of a 4-byte big-endian length followed by UTF-8 text: an
 * operation name, then tab-separated fields in unpadded URL-safe Base64. write encodes a Frame
 * once and caches the bytes on it. read reverses this, checking the length, operation name and
 * field count before decoding the fields into a new Frame.
 */
package org.melvazo.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/** Length-prefixed frame wire format: one compact operation and Base64-encoded fields per message. */
public final class Wire {
    public static final int VERSION = 1;
    public static final int MAX_FRAME = 16 * 1024;   // hard cap on a single message
    public static final int MAX_FIELDS = 64;

    public static final class Frame {
        private final String op;
        private final List<String> fields;
        /**
         * Holds the encoded body after the first write; volatile so other threads see the cached
         * array.
         */
        private volatile byte[] payload;

        public Frame(String op, List<String> fields) {
            this.op = Objects.requireNonNull(op);
            this.fields = List.copyOf(fields);    // defensive immutable copy
        }

        public String op()               { return op; }
        public List<String> fields()     { return fields; }
        public String at(int i)          { return fields.get(i); }

        @Override public boolean equals(Object o) {
            return o instanceof Frame f && op.equals(f.op) && fields.equals(f.fields);
        }
        @Override public int hashCode() { return java.util.Objects.hash(op, fields); }
        @Override public String toString() { return "Frame[op=" + op + ", fields=" + fields + "]"; }

        /** Lazily encode once and reuse the bytes on later writes. */
        private byte[] encoded() throws IOException {
            // Reads the field once so the null check and the return use the same reference;
            // concurrent first calls may each encode, producing equal arrays.
            var cached = payload;
            if (cached != null) return cached;
            var enc = Base64.getUrlEncoder().withoutPadding();
            StringBuilder body = new StringBuilder(op);
            // Base64 stops tabs in field values from splitting the frame; for example, op MOVE
            // with field "a" becomes MOVE\tYQ, which is 7 bytes.
            for (var field : fields) body.append('\t').append(enc.encodeToString(field.getBytes(StandardCharsets.UTF_8)));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Limits are checked before caching, so a rejected frame throws again on every write.
            if (bytes.length > MAX_FRAME || fields.size() > MAX_FIELDS) throw new IOException("Frame too large");
            return payload = bytes;
        }
    }

    /** Convenience factory; varargs are stringified. */
    public static Frame of(String op, Object... fields) {
        return new Frame(op, java.util.Arrays.stream(fields).map(String::valueOf).toList());
    }

    /** Write exactly one frame. */
    public static void write(DataOutputStream out, Frame frame) throws IOException {
        byte[] bytes = frame.encoded();
        // The length prefix lets read allocate exactly the body and know where the next frame
        // starts.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Read exactly one frame. */
    public static Frame read(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Rejects zero, negative and oversized lengths before allocating, so the buffer never
        // exceeds MAX_FRAME bytes.
        if (len < 1 || len > MAX_FRAME) throw new IOException("Invalid frame length");
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        // Limit -1 keeps trailing empty strings, so empty fields survive the round trip.
        String[] parts = new String(bytes, StandardCharsets.UTF_8).split("\t", -1);
        // The operation must be 1 to 24 uppercase letters or underscores, or one of the listed
        // EMP178_ names, and at most MAX_FIELDS fields may follow it.
        if (!parts[0].matches("(?:[A-Z_]{1,24}|EMP178_(?:CATALOG_BEGIN|PRODUCT|CATALOG_END|BEGIN|OFFER|HISTORY|END|ERROR))") || parts.length > MAX_FIELDS + 1) throw new IOException("Invalid frame");
        java.util.ArrayList<String> fields = new java.util.ArrayList<>();
        try {
            for (int i = 1; i < parts.length; i++)
                fields.add(new String(Base64.getUrlDecoder().decode(parts[i]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid field encoding", e);
        }
        // A frame built by read has no cached payload until it is written.
        return new Frame(parts[0], fields);
    }

    private Wire() { }
}
