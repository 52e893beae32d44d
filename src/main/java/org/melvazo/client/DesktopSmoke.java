/*
 * Checks that a real desktop session with fonts and audio is available. It then builds the offline
 * map on the Swing event thread, lays it out without a window and writes a 1100×760 PNG snapshot
 * two directories above the cache root. Any failure surfaces as an exception from run.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Native desktop verification; renders the offline map to native-smoke.png (Xvfb on Linux). */
public final class DesktopSmoke {
  public static void run(Path cacheRoot) throws Exception {
    if (GraphicsEnvironment.isHeadless()) throw new IllegalStateException("A desktop session is required (Xvfb on Linux).");
    if (GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames().length == 0) throw new IllegalStateException("No desktop fonts found.");
    // Queries the audio mixers so that a broken sound setup fails here rather than later.
    AudioSystem.getMixerInfo();
    SwingUtilities.invokeAndWait(() -> {
      TitanTheme.install(cacheRoot);
      JComponent map = HistoricalAtlas.create(cacheRoot);
      if (!(map instanceof LiveWorldMap)) throw new IllegalStateException("Signed offline map could not be loaded.");
      map.setSize(1100, 760);
      // The map is never shown in a window, so layout is driven by hand before printing.
      layout(map);
      BufferedImage buffer = new BufferedImage(1100, 760, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = buffer.createGraphics();
      map.printAll(graphics);
      graphics.dispose();
      try { ImageIO.write(buffer, "png", cacheRoot.getParent().getParent().resolve("native-smoke.png").toFile()); }
      catch (IOException exception) { throw new IllegalStateException(exception); }
    });
  }

  /**
   * Lays out each container before its children, so every child is sized by its parent first.
   */
  private static void layout(Container container) { container.doLayout(); for (Component child : container.getComponents()) if (child instanceof Container nested) layout(nested); }
}
