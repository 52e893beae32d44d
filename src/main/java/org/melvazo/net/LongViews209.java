/*
 * Lets a few permitted view frames exceed Wire's frame limit by splitting them into LONG_VIEW
 * chunk frames on the sending side and reassembling them on the receiving side. encode first tries
 * ordinary framing and chunks only when that fails. Decoder keeps one transfer's state across
 * calls, accepts chunks only in order, and returns the rebuilt frame after the last one. consumer
 * wraps a downstream handler so that chunk frames are absorbed and only complete frames are passed
 * on.
 */
package org.melvazo.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public final class LongViews209 {
  /**
   * 4 MiB cap on one serialized view; with 4096-byte chunks this allows at most 1024 parts.
   */
  public static final int MAX_BYTES = 4 << 20;
  public static final int CHUNK = 4096;

  static boolean permitted(Wire.Frame frame) {
    return frame.op().equals("REALM_EVENT_VIEW")
        || (frame.op().equals("DESK_TEXT") && frame.at(0).equals("staff207_art"));
  }

  public static List<Wire.Frame> encode(List<Wire.Frame> frames) {
    var output = new ArrayList<Wire.Frame>();
    for (var frame : frames) {
      if (!permitted(frame)) {
        output.add(frame);
        continue;
      }
      try {
        // Writes into a scratch buffer only to see whether Wire accepts the frame; Wire throws
        // when the encoded frame exceeds MAX_FRAME.
        Wire.write(new DataOutputStream(new ByteArrayOutputStream()), frame);
        output.add(frame);
        continue;
      } catch (IOException ignored) {
        // A view too large for ordinary framing is sent through bounded chunks.
      }
      try {
        var encoded = new ByteArrayOutputStream();
        // Serialized as a length-prefixed op, an int field count, and each field length-prefixed,
        // matching what Decoder.accept parses.
        try (var data = new DataOutputStream(encoded)) {
          write(data, frame.op());
          data.writeInt(frame.fields().size());
          for (var field : frame.fields()) {
            write(data, field);
          }
        }
        var bytes = encoded.toByteArray();
        if (bytes.length > MAX_BYTES) {
          throw new IOException("View exceeds safe transport limit");
        }
        var id = UUID.randomUUID().toString();
        // Rounds up: 10,000 bytes gives 3 parts of 4096, 4096 and 1808 bytes. A full chunk becomes
        // 5464 Base64 characters, which stays under MAX_FRAME after Wire encodes the field again.
        var total = (bytes.length + CHUNK - 1) / CHUNK;
        for (var part = 0; part < total; part++) {
          var start = part * CHUNK;
          var end = Math.min(bytes.length, start + CHUNK);
          output.add(Wire.of("LONG_VIEW", id, part, total,
              Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, start, end))));
        }
      } catch (IOException error) {
        throw new IllegalArgumentException(error.getMessage(), error);
      }
    }
    return output;
  }

  static void write(DataOutputStream output, String value) throws IOException {
    var bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_BYTES) throw new IOException("View field too large");
    output.writeInt(bytes.length);
    output.write(bytes);
  }

  static String read(DataInputStream input) throws IOException {
    var length = input.readInt();
    // Checking against available() stops a forged length from claiming more bytes than the buffer
    // still holds.
    if (length < 0 || length > MAX_BYTES || length > input.available()) {
      throw new IOException("Invalid view field length");
    }
    return new String(input.readNBytes(length), StandardCharsets.UTF_8);
  }

  public static Consumer<Wire.Frame> consumer(Consumer<Wire.Frame> next) {
    var decoder = new Decoder();
    return frame -> {
      var complete = decoder.accept(frame);
      if (complete != null) next.accept(complete);
    };
  }

  public static final class Decoder {
    /**
     * Null when no transfer is in progress; every other field describes the current transfer only.
     */
    String id;
    int total;
    int next;
    long began;
    ByteArrayOutputStream data;

    public Wire.Frame accept(Wire.Frame frame) {
      try {
        if (!frame.op().equals("LONG_VIEW")) {
          // A transfer must finish before any other frame arrives.
          if (id != null) throw new IOException("Interrupted view transfer");
          return frame;
        }
        if (frame.fields().size() != 4) throw new IOException("Invalid view transfer");
        var sequence = Integer.parseInt(frame.at(1));
        var parts = Integer.parseInt(frame.at(2));
        // The id must have the 36-character form of a UUID string, and the part count may not
        // exceed the 1024 chunks that fit in MAX_BYTES.
        if (parts < 1 || parts > MAX_BYTES / CHUNK || sequence < 0 || sequence >= parts
            || !frame.at(0).matches("[0-9a-f-]{36}")) {
          throw new IOException("Invalid view sequence");
        }
        if (id == null) {
          if (sequence != 0) throw new IOException("Missing view start");
          id = frame.at(0);
          total = parts;
          next = 0;
          began = System.currentTimeMillis();
          data = new ByteArrayOutputStream();
        }
        if (!id.equals(frame.at(0)) || total != parts || next != sequence
            || System.currentTimeMillis() - began > 30_000) {
          throw new IOException("Invalid view order");
        }
        var bytes = Base64.getDecoder().decode(frame.at(3));
        if (bytes.length < 1 || bytes.length > CHUNK || data.size() + bytes.length > MAX_BYTES) {
          throw new IOException("Invalid view chunk");
        }
        data.write(bytes);
        // Returns null while parts are still missing, so the consumer forwards nothing.
        if (++next < total) return null;
        var input = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
        var op = read(input);
        var count = input.readInt();
        if (count < 1 || count > 16) throw new IOException("Invalid view field count");
        var fields = new ArrayList<String>();
        for (var i = 0; i < count; i++) fields.add(read(input));
        var view = new Wire.Frame(op, List.copyOf(fields));
        // Trailing bytes, or a rebuilt frame of a type that encode would not chunk, reject the
        // whole transfer.
        if (input.available() != 0 || !permitted(view)) throw new IOException("Invalid view type");
        reset();
        return view;
      } catch (IOException | RuntimeException error) {
        // Any failure, including bad numbers or Base64, drops the partial transfer, so the next
        // chunk must start again at part 0.
        reset();
        throw new IllegalArgumentException("Invalid long view response", error);
      }
    }

    void reset() {
      id = null;
      data = null;
      total = 0;
      next = 0;
    }
  }
}
