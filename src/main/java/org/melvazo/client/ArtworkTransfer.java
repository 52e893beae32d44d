/*
 * Moves uploaded artwork between this client and the server as chunked, Base64-encoded frames.
 * Every outgoing frame goes through one queue, and a Swing timer drains it one frame per 160 ms
 * tick, so downloads (ART_GET) and uploads (ART_PUT) share the same pacing. Downloads are
 * requested on demand, rebuilt from ordered ART_DATA parts, checked and handed to the skin; failed
 * keys are retried after a delay, with a cap on failures. Uploads are normalized to PNG, limited
 * to one in flight and guarded by a timeout, and reset clears all of this state at once.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Timer;

import org.melvazo.net.Wire;

final class ArtworkTransfer {

    /**
     * The skin receives finished images, send puts a frame on the wire, and repaint runs after
     * each completed download.
     */
    final ClassicSkin skin; final Consumer<Wire.Frame> send; final Runnable repaint;
    /**
     * The pump sends at most one queued frame per tick and stops itself once the queue is empty,
     * so any code that enqueues must call pump.start() again.
     */
    final Timer pump; final Deque<Wire.Frame> outgoing = new ArrayDeque<>();
    /**
     * Keys with a download in flight; request queues ART_GET only when a key is newly added here,
     * which stops duplicate requests.
     */
    final Set<String> requested = new HashSet<>();
    /**
     * retryAt holds the earliest time in milliseconds a failed key may be requested again;
     * failures counts failures per key, and three of them block the key until reset.
     */
    final Map<String, Long> retryAt = new HashMap<>(); final Map<String, Integer> failures = new HashMap<>();
    /**
     * uploadTimers maps an upload id to its 60-second confirmation timeout; uncertainUploads holds
     * ids whose timeout fired, and choose refuses those ids until reset empties the set.
     */
    final Map<String, Timer> uploadTimers = new HashMap<>(); final Set<String> uncertainUploads = new HashSet<>();
    /**
     * incoming holds the bytes received so far per key, and parts holds the index of the next
     * ART_DATA part expected.
     */
    final Map<String, ByteArrayOutputStream> incoming = new HashMap<>(); final Map<String, Integer> parts = new HashMap<>();
    /**
     * Pending upload callbacks by upload id; choose refuses a new upload while any entry remains.
     */
    final Map<String, Consumer<String>> callbacks = new HashMap<>();

    ArtworkTransfer(ClassicSkin skin, Consumer<Wire.Frame> send, Runnable repaint) {
        // Hands request to the skin as its missing hook, so keys reported there pass through the
        // same checks.
        this.skin = skin; this.send = send; this.repaint = repaint; skin.missing = this::request;
        // Frames leave in queue order, so upload chunks are sent in index order.
        pump = new Timer(160, e -> { if (outgoing.isEmpty()) ((Timer) e.getSource()).stop(); else send.accept(outgoing.removeFirst()); });
    }

    /**
     * This is the only place uncertain upload ids are released; it also clears the skin's uploaded
     * images.
     */
    void reset() { pump.stop(); uploadTimers.values().forEach(Timer::stop); uploadTimers.clear(); uncertainUploads.clear(); outgoing.clear(); requested.clear(); retryAt.clear(); failures.clear(); incoming.clear(); parts.clear(); callbacks.clear(); skin.clearUploads(); }

    /**
     * Drops partial data so the key can be fetched afresh. Example: a key failing at time T may be
     * requested from T + 10000 ms; after its third failure the count is 3 and request never queues
     * it again until reset.
     */
    void failed(String key) { requested.remove(key); incoming.remove(key); parts.remove(key); failures.merge(key, 1, Integer::sum); retryAt.put(key, System.currentTimeMillis() + 10_000L); }

    void request(String key) {
        // Only keys like upload-avatar- plus 64 lowercase hex digits plus .png qualify.
        // requested.add is the last check, so a key is marked in flight only after the pattern,
        // delay and failure checks pass.
        if (key.matches("upload-(avatar|art|clan|clanavatar|pet|mount|certificate)-[a-f0-9]{64}\\.png") && System.currentTimeMillis() >= retryAt.getOrDefault(key, 0L) && failures.getOrDefault(key, 0) < 3 && requested.add(key)) { outgoing.add(Wire.of("ART_GET", key)); pump.start(); }
    }

    /** Scales a chosen image file to the PNG artwork size for the given type. */
    static byte[] normalize(Path path, String type) throws IOException {
        // The 16,777,216-byte (16 MiB) file limit is checked before any decoding.
        if (Files.size(path) > 16_777_216L) throw new IOException("Choose an image smaller than 16 MB.");
        // Reading width and height before read(0) rejects sources over 4096 pixels on a side
        // without decoding their pixels; a file no ImageIO reader recognizes fails with the format
        // message, and the reader is disposed either way.
        final BufferedImage src; try (javax.imageio.stream.ImageInputStream stream = ImageIO.createImageInputStream(path.toFile())) { var it = ImageIO.getImageReaders(stream); if (!it.hasNext()) throw new IOException("Choose PNG, JPG, GIF or BMP artwork."); var reader = it.next(); try { reader.setInput(stream); if (reader.getWidth(0) > 4096 || reader.getHeight(0) > 4096) throw new IOException("Maximum source dimensions are 4096 x 4096."); src = reader.read(0); } finally { reader.dispose(); } }
        // Avatar, pet, clanavatar and mount become 150 × 200, clan 96 × 96, art 150 × 150, and any
        // other type, such as certificate, 75 × 75.
        boolean portrait = Set.of("avatar", "pet", "clanavatar", "mount").contains(type); int w = portrait ? 150 : type.equals("clan") ? 96 : type.equals("art") ? 150 : 75, h = portrait ? 200 : type.equals("clan") ? 96 : type.equals("art") ? 150 : 75;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); var g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        double s = Math.min(w / (double) src.getWidth(), h / (double) src.getHeight()); int tw = Math.max(1, (int) Math.round(src.getWidth() * s)), th = Math.max(1, (int) Math.round(src.getHeight() * s));
        SharpImages100.draw(g, src, 0, 0, w, h); g.dispose(); var out = new ByteArrayOutputStream(); ImageIO.write(img, "png", out);
        // The limit of 131,072 bytes applies to the encoded PNG, which keeps an upload within 22
        // chunks of 6000 bytes.
        if (out.size() > 131_072) throw new IOException("Image is too complex for upload. Save as a smaller PNG (maximum 128 KB after resizing).");
        return out.toByteArray();
    }

    void choose(Component owner, String type, Consumer<String> onUploaded) { choose(owner, type, type, onUploaded); }

    void choose(Component owner, String type, String uploadId, Consumer<String> onUploaded) {
        // A pending callback means an earlier upload still awaits ART_UPLOADED or its timeout.
        if (!callbacks.isEmpty()) { javax.swing.JOptionPane.showMessageDialog(owner, "Please wait for the current artwork upload to finish."); return; }
        // A confirmation could still arrive for this id and would then be matched to the new
        // upload's callback.
        if (uncertainUploads.contains(uploadId)) { javax.swing.JOptionPane.showMessageDialog(owner, "The previous upload was not confirmed. Reconnect before retrying to avoid applying a late reply to the wrong item."); return; }
        var chooser = new javax.swing.JFileChooser(); chooser.setDialogTitle(type.equals("clan") ? "Clan logo \u2014 96 \u00d7 96 pixels, transparent PNG recommended" : "Portrait \u2014 150 \u00d7 200 pixels (3:4), PNG recommended"); chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Image files", "png", "jpg", "jpeg", "gif", "bmp"));
        if (chooser.showOpenDialog(owner) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        try {
            // The preview is decoded from the normalized bytes, the same bytes that are chunked
            // and sent.
            var png = normalize(chooser.getSelectedFile().toPath(), type); var preview = ImageIO.read(new java.io.ByteArrayInputStream(png));
            if (javax.swing.JOptionPane.showConfirmDialog(owner, new javax.swing.JLabel("<html>Upload this image?<br>" + (type.equals("clan") ? "Clan logo: 96 \u00d7 96 px. Keep bold detail legible at 20 \u00d7 20 px." : Set.of("avatar", "pet", "clanavatar", "mount").contains(type) ? "Portrait: 150 \u00d7 200 px, 3:4 ratio. Displayed at 75 \u00d7 100 px." : "Item artwork: 150 \u00d7 150 px; displayed at 75 \u00d7 75 px.") + "<br>Aspect ratio is preserved; empty margins are transparent.</html>", new javax.swing.ImageIcon(preview), javax.swing.SwingConstants.LEFT), "Artwork preview", javax.swing.JOptionPane.OK_CANCEL_OPTION) != javax.swing.JOptionPane.OK_OPTION) return;
            // Nothing is registered or queued unless the user confirms the preview.
            callbacks.put(uploadId, onUploaded);
            // With no ART_UPLOADED within 60 seconds, the callback is dropped, the id is marked
            // uncertain and its chunks still queued are removed, so a late confirmation finds no
            // callback.
            Timer uploadTimeout = new Timer(60_000, e -> { callbacks.remove(uploadId); uploadTimers.remove(uploadId); uncertainUploads.add(uploadId); outgoing.removeIf(frame -> frame.op().equals("ART_PUT") && frame.at(0).equals(uploadId)); javax.swing.JOptionPane.showMessageDialog(owner, "Artwork upload was not confirmed. Reconnect and check the saved image before retrying."); });
            uploadTimeout.setRepeats(false); uploadTimers.put(uploadId, uploadTimeout); uploadTimeout.start();
            // Ceiling division into 6000-byte chunks. Example: a 13,500-byte PNG gives (13500 +
            // 5999) / 6000 = 3 chunks covering bytes 0–6000, 6000–12000 and 12000–13500.
            int total = (png.length + 6000 - 1) / 6000;
            for (int i = 0; i < total; i++) outgoing.add(Wire.of("ART_PUT", uploadId, Integer.valueOf(i), Integer.valueOf(total), java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(png, i * 6000, Math.min(png.length, (i + 1) * 6000)))));
            pump.start();
        } catch (IOException ex) { javax.swing.JOptionPane.showMessageDialog(owner, ex.getMessage(), "Artwork upload", javax.swing.JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Returns true for every artwork op, even when the frame is ignored or fails, and false for
     * any other op so the caller can route it elsewhere.
     */
    boolean accept(Wire.Frame frame) {
        if (frame.op().equals("ART_UPLOADED")) {
            // Stopping the timer first keeps the timeout from marking a confirmed upload
            // uncertain.
            Timer uploadTimeout = uploadTimers.remove(frame.at(0)); if (uploadTimeout != null) uploadTimeout.stop();
            // The stored key is requested so the uploaded image is downloaded too; the callback
            // fires only if one is still pending for this upload id.
            request(frame.at(1)); var callback = callbacks.remove(frame.at(0)); if (callback != null) callback.accept(frame.at(1)); return true;
        }
        if (frame.op().equals("ART_MISSING")) { failed(frame.at(0)); return true; }
        if (!frame.op().equals("ART_DATA")) return false;
        // Data for keys not currently requested is dropped without counting as a failure.
        String key = frame.at(0); if (!requested.contains(key)) return true;
        try {
            int index = Integer.parseInt(frame.at(1)), total = Integer.parseInt(frame.at(2));
            if (total < 1 || total > 24 || index < 0 || index >= total) throw new IOException("Invalid image transfer");
            // Part 0 always starts a fresh buffer, discarding any earlier partial data for the
            // key.
            if (index == 0) { incoming.put(key, new ByteArrayOutputStream()); parts.put(key, 0); }
            ByteArrayOutputStream partial = incoming.get(key);
            // Parts must arrive in order. Example: with total 3, after part 0 the expected index
            // is 1; if part 2 comes next, 1 != 2 and the key fails.
            if (partial == null || parts.get(key) != index) throw new IOException("Invalid image sequence");
            partial.write(java.util.Base64.getDecoder().decode(frame.at(3))); if (partial.size() > 131_072) throw new IOException("Image too large"); parts.put(key, index + 1);
            if (index + 1 == total) {
                // The assembled bytes must pass the cache's match check for this key before
                // decoding.
                byte[] finished = partial.toByteArray(); if (!UploadedImageCache104.matches(key, finished)) throw new IOException("Portrait checksum mismatch");
                var image = AssetStore101.decode(finished); if (image == null || image.getWidth() > 200 || image.getHeight() > 200) throw new IOException("Invalid portrait image");
                // A failed cache write is ignored, and the download still counts as done.
                skin.upload(key, image); try { UploadedImageCache104.save(skin, key, finished); } catch (IOException ignored) { }
                // The key stays in requested, so request will not fetch it again.
                failures.remove(key); retryAt.remove(key); incoming.remove(key); parts.remove(key); repaint.run();
            }
        } catch (IOException | IllegalArgumentException ignored) { failed(key); }
        return true;
    }
}
