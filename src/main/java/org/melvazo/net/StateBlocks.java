/*
 * Replaces repeated runs of QUEST or ONLINE_PLAYER frames with a short reuse marker when the same
 * run was already sent. Encoder remembers the last run sent for each op and emits either a save
 * header followed by the frames, or a reuse header alone. Decoder reads the stream, stores saved
 * runs, and replays stored runs one frame per call. Decoding is allowed only after a HELLO frame
 * that lists CAP; optIn adds CAP to an outgoing DEVICE_ID frame.
 */
package org.melvazo.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StateBlocks {
  public static final String CAP = "STATE_BLOCK_1";

  private static final String SAVE = "STATE_BLOCK_SAVE";
  private static final String REUSE = "STATE_BLOCK_REUSE";
  static final int LIMIT = 1024;

  static boolean supported(String op) {
    return op.equals("QUEST") || op.equals("ONLINE_PLAYER");
  }

  public static final class Encoder {
    private final Map<String, List<Wire.Frame>> previous = new HashMap<>();

    public List<Wire.Frame> encode(List<Wire.Frame> frames) {
      List<Wire.Frame> out = null;
      // Groups consecutive frames with the same op. A copy of the input is made only when the
      // first block is rewritten, so input with no qualifying block is returned unchanged.
      for (var index = 0; index < frames.size();) {
        var op = frames.get(index).op();
        if (!supported(op)) {
          if (out != null) out.add(frames.get(index));
          index++;
          continue;
        }
        var end = index + 1;
        while (end < frames.size() && frames.get(end).op().equals(op)) end++;
        var block = frames.subList(index, end);
        // Runs of fewer than 4 or more than LIMIT frames are copied through as they are.
        if (block.size() < 4 || block.size() > LIMIT) {
          if (out != null) out.addAll(block);
        } else {
          if (out == null) out = new ArrayList<>(frames.subList(0, index));
          if (block.equals(previous.get(op))) {
            // For example, [A, Q, Q, Q, Q, B] whose four QUEST frames equal the last saved block
            // becomes [A, REUSE(QUEST, 4), B].
            out.add(Wire.of(REUSE, op, block.size()));
          } else {
            out.add(Wire.of(SAVE, op, block.size()));
            out.addAll(block);
            previous.put(op, List.copyOf(block));
          }
        }
        index = end;
      }
      return out == null ? frames : out;
    }
  }

  public static final class Decoder {
    private final Map<String, List<Wire.Frame>> previous = new HashMap<>();
    private List<Wire.Frame> pending = List.of();
    private int pos;
    public boolean advertised;
    public long blocksReused;
    public long framesReused;

    public Wire.Frame read(DataInputStream input) throws IOException {
      // Frames still pending from a saved or reused block are handed out before the stream is read
      // again.
      if (pos < pending.size()) return pending.get(pos++);
      var frame = Wire.read(input);
      // A HELLO without CAP turns support off again.
      if (frame.op().equals("HELLO")) advertised = frame.fields().contains(CAP);
      if (!frame.op().equals(SAVE) && !frame.op().equals(REUSE)) return frame;
      if (!advertised || frame.fields().size() != 2 || !supported(frame.at(0))) {
        throw new IOException("Unexpected state block");
      }
      int count;
      try {
        count = Integer.parseInt(frame.at(1));
      } catch (NumberFormatException error) {
        throw new IOException("Invalid state block count", error);
      }
      // Uses the same bounds as Encoder, so only blocks it could have produced are accepted.
      if (count < 4 || count > LIMIT) throw new IOException("Invalid state block length");
      var op = frame.at(0);
      if (frame.op().equals(SAVE)) {
        var saved = new ArrayList<Wire.Frame>(count);
        for (var index = 0; index < count; index++) {
          var member = Wire.read(input);
          // All members of a saved block are read at once and must share the header's op.
          if (!op.equals(member.op())) throw new IOException("Unexpected state block member");
          saved.add(member);
        }
        pending = List.copyOf(saved);
        previous.put(op, pending);
      } else {
        pending = previous.get(op);
        // A reuse marker needs a stored block of exactly the stated size.
        if (pending == null || pending.size() != count) {
          throw new IOException("Missing state block history");
        }
        blocksReused++;
        framesReused += count;
      }
      // The first frame is returned now, and the remaining frames are returned by the following
      // calls.
      pos = 1;
      return pending.get(0);
    }
  }

  public static Wire.Frame optIn(Wire.Frame frame, boolean enabled) {
    if (!enabled || !frame.op().equals("DEVICE_ID")) return frame;
    var fields = new ArrayList<>(frame.fields());
    fields.add(CAP);
    return new Wire.Frame(frame.op(), fields);
  }
}
