/*
 * Command-line check that loads client.properties from the ds.userhome directory and requires one
 * fixed host and port. It then builds a ClientPanel and writes its login view as a PNG to the path
 * given as the first argument. All Swing work runs inside invokeAndWait, so the panel is built,
 * laid out, painted and closed on the event thread before the pass line is printed.
 */
package org.melvazo.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Renders the packaged client's login view to an image after checking the configured endpoint. */
public final class PackageCheck {
    public static void main(String[] args) throws Exception {
        Path home = Path.of(System.getProperty("ds.home"));
        Path state = Path.of(System.getProperty("ds.userhome"));
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(state.resolve("client.properties"))) { properties.load(input); }
        // Throws AssertionError unless both values match exactly; the port is then passed below as
        // a literal.
        if (!properties.getProperty("host").equals("203.0.113.10") || !properties.getProperty("port").equals("7777")) throw new AssertionError("Wrong server endpoint");
        SwingUtilities.invokeAndWait(() -> {
            ClientPanel panel = new ClientPanel(home, properties.getProperty("host"), 7777, properties.getProperty("tls.certificateSha256"));
            // close runs in finally, so the panel is released even when rendering or writing the
            // image fails.
            try {
                // Size and layout are set by hand because the panel is never shown in a window;
                // printAll then paints the laid-out components into the image.
                panel.setSize(900, 727);
                panel.doLayout();
                panel.updateStatus(65, "Downloading client update — 65%");
                panel.createLoginView();
                BufferedImage image = new BufferedImage(900, 727, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics(); panel.printAll(graphics); graphics.dispose();
                try { ImageIO.write(image, "png", Path.of(args[0]).toFile()); } catch (Exception exception) { throw new RuntimeException(exception); }
            } finally { panel.close(); }
        });
        System.out.println("PASS: packaged runtime loads client/login artwork, public endpoint and updater strip.");
    }
}
