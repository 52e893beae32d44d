/*
 * Reads a build file as strict UTF-8 text and tries to encode it as a BUILD_PREVIEW message into a
 * discarding stream before returning it.
 */
package org.melvazo.client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.melvazo.net.Wire;

/** Reads a build file and checks that its preview message can be written to the wire. */
public final class BuildImport209 {
    public static String read(Path source) throws IOException {
        byte[] bytes;
        // Reading at most one byte past the limit detects an oversized file without loading all of
        // it.
        try (InputStream input = Files.newInputStream(source)) { bytes = input.readNBytes(16001); }
        if (bytes.length > 16000)
            throw new IOException("Build file is too large. Use a UTF-8 JSON file of at most 12,277 bytes.");
        // A fresh decoder rejects malformed UTF-8 with an IOException instead of substituting
        // characters.
        String json = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        // Any IOException from this trial write is rethrown with the size message.
        try { Wire.write(new DataOutputStream(OutputStream.nullOutputStream()), Wire.of("BUILD_PREVIEW", json)); }
        catch (IOException failure) {
            throw new IOException("Build file is too large to send. Use a UTF-8 JSON file of at most 12,277 bytes.", failure);
        }
        return json;
    }
}
