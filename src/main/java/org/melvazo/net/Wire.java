/*
 * Defines the Frame message type and its wire format. Each frame is sent as an int length followed
 * by the op and tab-separated fields. Each field is UTF-8 text in URL-safe Base64 without padding,
 * so fields can never contain a tab. Both directions enforce the MAX_FRAME byte limit and the
 * MAX_FIELDS field limit.
 */
package org.melvazo.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

public final class Wire {
  public static final int VERSION = 1;
  public static final int MAX_FRAME = 16 * 1024;
  public static final int MAX_FIELDS = 64;

  public static final class Frame {
    private final String op;
    private final List<String> fields;
    /**
     * Cache of the encoded bytes. Two threads may race to fill it, but both compute the same
     * bytes.
     */
    private volatile byte[] payload;

    public Frame(String op, List<String> fields) {
      this.op = Objects.requireNonNull(op);
      this.fields = List.copyOf(fields);
    }

    public String op() {
      return op;
    }

    public List<String> fields() {
      return fields;
    }

    public String at(int index) {
      return fields.get(index);
    }

    @Override
    public boolean equals(Object value) {
      // Compares only op and fields; the cached payload plays no part.
      return value instanceof Frame other && op.equals(other.op)
          && fields.equals(other.fields);
    }

    @Override
    public int hashCode() {
      return Objects.hash(op, fields);
    }

    @Override
    public String toString() {
      return "Frame[op=" + op + ", fields=" + fields + "]";
    }

    private byte[] encoded() throws IOException {
      var value = payload;
      if (value != null) return value;
      var base64 = Base64.getUrlEncoder().withoutPadding();
      var line = new StringBuilder(op);
      for (var field : fields) {
        line.append('\t').append(base64.encodeToString(field.getBytes(StandardCharsets.UTF_8)));
      }
      value = line.toString().getBytes(StandardCharsets.UTF_8);
      // Limits are checked on the finished encoding, and write callers such as LongViews209 rely
      // on the resulting IOException.
      if (value.length > MAX_FRAME || fields.size() > MAX_FIELDS) {
        throw new IOException("Frame too large");
      }
      payload = value;
      return value;
    }
  }

  public static Frame of(String op, Object... fields) {
    // Turns each argument into a field with String.valueOf, so ints become decimal text.
    return new Frame(op, Arrays.stream(fields).map(String::valueOf).toList());
  }

  public static void write(DataOutputStream output, Frame frame) throws IOException {
    var payload = frame.encoded();
    output.writeInt(payload.length);
    output.write(payload);
  }

  public static Frame read(DataInputStream input) throws IOException {
    var length = input.readInt();
    if (length < 1 || length > MAX_FRAME) throw new IOException("Invalid frame length");
    var payload = new byte[length];
    input.readFully(payload);
    // The -1 limit keeps trailing empty fields: "OP\t" yields one empty field, while "OP" alone
    // yields none.
    var encoded = new String(payload, StandardCharsets.UTF_8).split("\t", -1);
    // The op must match the allowed pattern, and at most MAX_FIELDS fields may follow it.
    if (!encoded[0].matches("(?:[0-9A-Z_]{1,24}|EMP178_(?:CATALOG_BEGIN|PRODUCT|CATALOG_END|BEGIN|OFFER|HISTORY|END|ERROR)|MEM194_(?:BEGIN|PRODUCT|STATUS|EQUIPMENT|CRAFT|TRAVEL|COSMETIC|CLAN|CLAN_ERROR|SUPPLY|STORAGE_BEGIN|STORAGE|STORAGE_END|END))") || encoded.length > MAX_FIELDS + 1) {
      throw new IOException("Invalid frame");
    }
    var fields = new ArrayList<String>();
    try {
      for (var index = 1; index < encoded.length; index++) {
        fields.add(new String(Base64.getUrlDecoder().decode(encoded[index]), StandardCharsets.UTF_8));
      }
    } catch (IllegalArgumentException error) {
      // Malformed Base64 is reported as an IOException, the same way as other framing errors.
      throw new IOException("Invalid field encoding", error);
    }
    return new Frame(encoded[0], fields);
  }

  private Wire() {
  }
}
