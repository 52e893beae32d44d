/*
 * Starts the desktop client by reading user preferences and then building the window on the Swing
 * event thread. Any stored host, port or update address is stripped from the preferences, so the
 * endpoint comes only from the ds.host, ds.port and ds.updates settings, which default to the fixed
 * one. Startup stops when a certificate fingerprint is required but absent. The window is an
 * undecorated frame with a painted title bar, custom buttons and drag-to-move handling, wrapping a
 * ClientPanel that gets the host, port and fingerprint. An updater exists only when an install path
 * is given, and it and the panel are closed together when the frame is disposed.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Client {
  public static void main(String[] args) throws Exception {
    // Turns off Java2D's Direct3D pipeline before any window is created, since the setting has to
    // be in place before rendering starts.
    System.setProperty("sun.java2d.d3d", "false");
    var home = Path.of(System.getProperty("ds.home", "."));
    var values = new Properties();
    // Preferences live under ds.userhome, which falls back to ds.home, which in turn falls back to
    // the working directory.
    var userHome = Path.of(System.getProperty("ds.userhome", home.toString()));
    var preferences = userHome.resolve("client.properties");
    if (Files.exists(preferences)) try (var reader = Files.newBufferedReader(preferences)) {
      values.load(reader);
    }
    Path userPreferences = Path.of(System.getProperty("ds.userhome", home.toString())).resolve("client.properties");
    // Endpoint keys are removed and the file is rewritten, so a stored value can never override
    // the host and port settings; if the rewrite fails, the in-memory copy is still cleaned.
    if (values.containsKey("host") || values.containsKey("port") || values.containsKey("updates.url")) {
      values.remove("host");
      values.remove("port");
      values.remove("updates.url");
      try (var writer = Files.newBufferedWriter(userPreferences)) {
        values.store(writer, "Titan client preferences");
      } catch (IOException ignored) {}
    }
    int port = Integer.getInteger("ds.port", 7777);
    String host = System.getProperty("ds.host", "203.0.113.10");
    String certificate = values.getProperty("tls.certificateSha256", "").strip();
    // tls.required defaults to true, so a blank or missing fingerprint aborts startup before any
    // UI appears unless the preference explicitly sets it to false.
    if (Boolean.parseBoolean(values.getProperty("tls.required", "true")) && certificate.isEmpty())
      throw new IllegalStateException("Missing server certificate fingerprint");
    DesktopBranding.refresh(home);
    SwingUtilities.invokeLater(() -> {
      TitanTheme.install(home);
      var frame = new JFrame(Boolean.getBoolean("ds.preview") ? "TitanSwords & Sorcery — UI REVIEW" : "TitanSwords & Sorcery");
      var panel = new ClientPanel(home, host, port, certificate);
      if (Boolean.getBoolean("ds.preview")) panel.updateStatus(100, "UI review — automatic updates disabled");
      // ds.version defaults to 1 and must parse as a long, or construction fails on the event
      // thread.
      var updates = System.getProperty("ds.install") == null ? null : new ClientUpdates(
          Path.of(System.getProperty("ds.install")), System.getProperty("ds.updates", "http://203.0.113.10:7778/"),
          Long.parseLong(System.getProperty("ds.version", "1")), panel::updateStatus);
      try {
        frame.setIconImage(ImageIO.read(home.resolve("assets/classic/ApplicationIcon.png").toFile()));
      } catch (Exception ignored) {}
      // Disposing rather than exiting makes windowClosed fire, which is where the panel and
      // updater get closed.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent event) {
          panel.close();
          if (updates != null) updates.close();
        }
      });
      // With no native decorations, the title panel below provides the caption buttons and window
      // dragging.
      frame.setUndecorated(true);
      var content = new JPanel(new BorderLayout());
      var title = new JPanel(new BorderLayout()) {
        @Override
        protected void paintComponent(java.awt.Graphics g) {
          TitanTheme.frame(g, 0, 0, getWidth(), getHeight());
        }
      };
      var label = new JLabel("  TitanSwords & Sorcery");
      label.setFont(new java.awt.Font("Georgia", java.awt.Font.PLAIN, 23));
      title.setPreferredSize(new Dimension(100, 40));
      title.add(label);
      var caption = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
      caption.setOpaque(false);
      for (var symbol : new String[] {"−", "×"}) {
        var button = new JButton(symbol);
        button.setPreferredSize(new Dimension(29, 29));
        button.addActionListener(event -> {
          // Only the minus symbol iconifies; any other button disposes the frame.
          if (symbol.equals("−")) frame.setState(Frame.ICONIFIED);
          else if (symbol.equals("□")) frame.setExtendedState(frame.getExtendedState() == Frame.MAXIMIZED_BOTH
              ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
          else frame.dispose();
        });
        caption.add(button);
      }
      title.add(caption, BorderLayout.EAST);
      // start is the press point relative to the pressed component, so the frame's new origin is
      // the pointer's screen position minus that offset, e.g. press at (30,10), pointer at
      // (500,300) moves the frame to (470,290).
      var drag = new MouseAdapter() {
        Point start;
        @Override
        public void mousePressed(MouseEvent event) {start = event.getPoint();}
        @Override
        public void mouseDragged(MouseEvent event) {
          // Dragging is ignored while maximized or before any press has been recorded.
          if (start == null || frame.getExtendedState() == Frame.MAXIMIZED_BOTH) return;
          var point = event.getLocationOnScreen();
          frame.setLocation(point.x - start.x, point.y - start.y);
        }
      };
      title.addMouseListener(drag);
      title.addMouseMotionListener(drag);
      label.addMouseListener(drag);
      label.addMouseMotionListener(drag);
      content.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 6));
      frame.setResizable(false);
      content.add(title, BorderLayout.NORTH);
      content.add(panel);
      // RealmChrome127's painted title bar (minimize, maximize, close) takes this title's place.
      RealmChrome127.installTitle(frame, content);
      frame.setContentPane(content);
      frame.pack();
      frame.setSize(new Dimension(1360, 940));
      frame.setMinimumSize(new Dimension(1360, 940));
      TitanTheme.apply(content);
      // Runs after the fixed 1360x940 size is set, passing that design size so the frame can be
      // fitted to the screen.
      ScreenFit60.fit(frame, content, new Dimension(1360, 940));
      panel.showLoginDialog();
    });
  }
}
