/*
 * Builds the seasonal offers view of the emporium, sharing the selected tab through e.offerTab.
 * When that tab is selected, offers mounts a page with a back button over a scrollable HTML pane
 * of Christmas packages, the stocking artwork (Stocking233) beside it. Otherwise it draws the
 * normal offers through EmporiumPanels180. While the season is active, it then wraps that result
 * under a header that switches to the Christmas tab.
 * details loads the bundled HTML fragment and turns "buy:" links into purchase callbacks.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.function.Consumer;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

final class ChristmasEmporium {
  static final String TAB = "Christmas Demigods";

  static void offers(Emporium178 e) {
    Instant now = Instant.now();
    // The Christmas tab is only offered during the seasonal window.
    boolean active = !now.isBefore(Instant.parse("2026-12-07T05:00:00Z"))
        && now.isBefore(Instant.parse("2027-01-01T05:00:00Z"));
    // Outside the window a remembered Christmas tab is reset, so the user never lands on an
    // expired page.
    if (!active && TAB.equals(e.offerTab)) e.offerTab = "All offers";
    if (TAB.equals(e.offerTab)) {
      var page = new JPanel(new BorderLayout());
      page.setOpaque(false);
      page.add(EmporiumExact178.action("Back to current offers", () -> {
        e.offerTab = "All offers";
        e.drawOffers();
      }), BorderLayout.NORTH);
      // A link "buy:pack1" sends EMPORIUM_BUY with "xmas26-pack1".
      page.add(new JScrollPane(details(id -> e.send.accept("EMPORIUM_BUY", "xmas26-" + id))), BorderLayout.CENTER);
      page.add(new javax.swing.JLabel(new javax.swing.ImageIcon(Stocking233.IMAGE)), BorderLayout.WEST);
      e.mount(page);
      // Returning here skips drawing the normal offers underneath the Christmas page.
      return;
    }
    EmporiumPanels180.offers(e);
    if (active) {
      // Takes the first child that EmporiumPanels180.offers left in e.content; adding it to intro
      // moves it out of its old parent before intro is mounted.
      Component current = e.content.getComponent(0);
      var intro = new JPanel(new BorderLayout());
      intro.setOpaque(false);
      intro.add(EmporiumExact178.action("Christmas Demigods \u2014 packages and artwork", () -> {
        e.offerTab = TAB;
        e.drawOffers();
      }), BorderLayout.NORTH);
      intro.add(current, BorderLayout.CENTER);
      e.mount(intro);
    }
  }

  static JEditorPane details(Consumer<String> buy) {
    final var pane = new JEditorPane("text/html", "");
    pane.setEditable(false);
    final URL url = ChristmasEmporium.class.getResource("/christmas-offers.html");
    try (InputStream in = url.openStream()) {
      ((javax.swing.text.html.HTMLDocument) pane.getDocument()).setBase(url);
      pane.setText("<html><head><style>"
                   + "body{background:#17131e;color:#eee1cc;font-family:serif;margin:16px}"
                   + "h1,h2{color:#efd6a0}a{color:#dcc3ff}</style></head><body>"
                   + new String(in.readAllBytes(), StandardCharsets.UTF_8)
                   + "</body></html>");
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    // Moves the caret to the top so the scroll pane starts at the beginning rather than wherever
    // setText left it.
    pane.setCaretPosition(0);
    pane.addHyperlinkListener(event -> {
      // getDescription returns the raw href text, so a custom "buy:" reference still works even
      // though it is not a usual web URL.
      final String reference = event.getDescription();
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && reference != null
          && reference.startsWith("buy:")) {
        buy.accept(reference.substring("buy:".length()));
      }
    });
    return pane;
  }
}
