/*
 * Keeps one framed session to the server with a sending thread and a receiving thread. The
 * receiver reads frames, records whether the server's greeting asks for device identifiers, marks
 * the session authenticated on WELCOME and passes every frame to the callback on its own thread.
 * The sender waits for that greeting, optionally sends device identifiers, then drains a bounded
 * queue that send fills without blocking. Both threads share the ConnectionBlocks state and end by
 * calling close, which runs its shutdown only once.
 */
package org.melvazo.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.melvazo.net.LongViews209;
import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

final class Connection implements AutoCloseable {
  private final CountDownLatch hello = new CountDownLatch(1);
  private volatile boolean deviceRequired;
  private final Socket socket;
  /**
   * Bounded at 32 frames; when it is full, send drops the frame and reports it through the status
   * callback.
   */
  private final BlockingQueue<Wire.Frame> queue = new ArrayBlockingQueue<>(32);
  private final AtomicBoolean closed = new AtomicBoolean();
  private Thread writer;
  private final Consumer<String> status;
  private final ConnectionBlocks stateBlocks = new ConnectionBlocks();

  /**
   * Defaults to the loopback address, and the next constructor to an empty certificate
   * fingerprint.
   */
  Connection(int port, Consumer<Wire.Frame> onFrame, Consumer<String> onStatus) throws IOException {
    this("127.0.0.1", port, onFrame, onStatus);
  }

  Connection(String host, int port, Consumer<Wire.Frame> onFrame, Consumer<String> onStatus) throws IOException {
    this(host, port, "", onFrame, onStatus);
  }

  Connection(String host, int port, String certificateSha256,
             Consumer<Wire.Frame> onFrame, Consumer<String> status) throws IOException {
    Consumer<? super Wire.Frame> frames = LongViews209.consumer(onFrame);
    this.status = status;
    socket = TransportSecurity.connect(host, port, certificateSha256);
    writer = new Thread(() -> {
      try (var out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
        // No HELLO within 15 seconds raises an IOException, which leads to close in the finally
        // block.
        if (!hello.await(15, TimeUnit.SECONDS)) throw new IOException("Server greeting timed out");
        // deviceRequired is written before the latch is released, so the value read here is the
        // one from the greeting.
        if (deviceRequired) {
          ConnectionBlocks.write(out, Wire.of("DEVICE_ID",
              (Object[]) DeviceIdentity135.identifiers()), stateBlocks);
          out.flush();
        }
        while (!closed.get()) {
          Wire.Frame frame = queue.poll(30, TimeUnit.SECONDS);
          if (frame == null) {
            // Keepalive once the session is authenticated.
            if (authenticated) frame = Wire.of("LOOK");
            else continue;
          }
          ConnectionBlocks.write(out, frame, stateBlocks);
          out.flush();
        }
      } catch (IOException | InterruptedException exception) {
        if (!closed.get())
          status.accept("Connection ended: " + exception.getMessage());
      } finally {
        close();
      }
    }, "client-send");
    writer.setDaemon(true);
    writer.start();

    var reader = new Thread(() -> {
      try (var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
        while (!closed.get()) {
          var frame = ConnectionBlocks.read(in, stateBlocks);
          if (frame.op().equals("HELLO")) {
            deviceRequired = frame.fields().contains("DEVICE_ID");
            hello.countDown();
          }
          if (frame.op().equals("WELCOME")) authenticated = true;
          frames.accept(frame);
        }
      } catch (IOException exception) {
        // Errors caused by a local close are not reported, since close already announces the
        // disconnect.
        if (!closed.get())
          status.accept("Connection ended: " + exception.getMessage());
      } finally {
        close();
      }
    }, "client-receive");
    reader.setDaemon(true);
    reader.start();
  }

  /**
   * Written by the receiving thread and read by the sending thread, hence volatile.
   */
  private volatile boolean authenticated;

  void send(Wire.Frame frame) {
    if (closed.get() || !queue.offer(frame))
      status.accept("Unable to send command; reconnect if needed.");
  }

  @Override
  public void close() {
    // Only the first caller proceeds; closing the socket unblocks the reader's blocking read, and
    // interrupting the writer wakes it from the latch wait or queue poll.
    if (!closed.compareAndSet(false, true)) return;
    try { socket.close(); } catch (IOException ignored) {}
    if (writer != null) writer.interrupt();
    status.accept("Disconnected.");
  }
}
