/*
 * Help, settings and window chrome through Client.main and the stand-in server: the
 * handbook and the settings book with their pages and frames, the "More actions" pages, the game
 * dialogs, popups, screen modes, the title bar and seasonal skins, and the board key routing; then
 * the rules they rest on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

/**
 * Unlike ChatTest, each test here opens and closes its own session with try-with-resources, so
 * settings and windows do not carry over.
 */
class ChromeTest {
  /**
   * After sign-in the player stands in room 1998 with one mob. A MOVE N is answered with an
   * ADVENTURE_BOARD room.
   */
  static final String WORLD = """
      when\tEMAIL_SELECT
      \tBEGIN
      \tROOM\t1998\tThe Oathstone\tSTAR\tCrownfall\t0\t4
      \tSELF\tAldric\tHuman\tMale\t80\t120\t5400\t12500\t300\t12\t0\t0\t0\t0\t\tportrait-Human.png\t7
      \tMOB\tm1\tGrey Wolf\tmob-wolf.png\t100
      \tEND
      when\tMOVE\tN
      \tROOM\t1990\tCrownfall Adventure Board\tADVENTURE_BOARD\tCrownfall\t0\t0
      """;

  @Test
  void helpOpensTheHandbookBookAndItsActions() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      GameViewTest.press(session, "Help");
      var help = dialog(panel, ClientPanel.HELP);
      var handbook = Session.edt(() -> Session.find(help, RealmHelp.class, h -> true));
      var book = Session.edt(() -> Session.find(help, MenuBook.class, b -> true));
      // The book shows its tabs in this order.
      assertEquals(List.of("Handbook", "Favorites", "Recently viewed"), List.copyOf(book.buttons.keySet()));
      // The handbook has 53 topics.
      assertEquals(53, handbook.topics.size());
      assertEquals("World & Exploration", Session.edt(() -> {
        // This searches "stable", opens the first result and marks it as a favorite, then raises
        // the font once. The category of the section that opened is returned.
        handbook.search.setText("stable");
        handbook.filter();
        var mounts = handbook.results.get(0);
        handbook.show(mounts, true);
        click(help, "Add favorite");
        click(help, "A+");
        return handbook.sections.get(mounts.id()).category();
      }));
      var saved = Files.readString(session.state.resolve("runtime/handbook194.properties"));
      // Both the favorite's id and the new font size 19 are written to the handbook properties
      // file.
      assertTrue(saved.contains("favorites=mounts-and-stable") && saved.contains("font=19"), saved);
      Session.edt(() -> { click(help, "Crafting guide"); return null; });
      // Guide buttons send REALM_EVENT keys, while the cooking entry sends a SAY command.
      assertEquals("craftguide", session.received("REALM_EVENT").at(0));
      Session.edt(() -> { click(help, "Adventure contracts"); return null; });
      assertEquals("marks", session.received("REALM_EVENT").at(0));
      Session.edt(() -> { click(help, "Cooking hearth"); return null; });
      assertEquals("\\cooking view", session.received("SAY").at(0));
      var tree = handbook.tree;
      // This finds the first category row that is still collapsed.
      int row = Session.edt(() -> {
        for (int r = 0; r < tree.getRowCount(); r++)
          if (!tree.getModel().isLeaf(tree.getPathForRow(r).getLastPathComponent()) && !tree.isExpanded(r)) return r;
        return -1;
      });
      // Selecting a category opens it, and selecting it again closes it.
      Session.edt(() -> { tree.setSelectionRow(row); return null; });
      assertTrue(Session.edt(() -> tree.isExpanded(row)));
      Session.edt(() -> { tree.setSelectionRow(row); return null; });
      assertFalse(Session.edt(() -> tree.isExpanded(row)), "a second click on a category closes it");
      // The tree's own "selectNext" action stands in for the down arrow.
      Session.edt(() -> { tree.getActionMap().get("selectNext").actionPerformed(new java.awt.event.ActionEvent(tree, 0, "")); return null; });
      assertEquals(row + 1, Session.edt(tree::getLeadSelectionRow), "the arrow keys go on from the category");
      GameViewTest.press(session, "Help");
      // Pressing Help again reuses the dialog; only one displayable help window exists.
      assertEquals(1, Session.edt(() -> Arrays.stream(Window.getWindows())
          .filter(w -> w.isDisplayable() && w instanceof TitanDialog d && d.getTitle().equals(ClientPanel.HELP)).count()));
    }
  }

  @Test
  void settingsBookAppliesItsControlsAndRunsTheAccountPages() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      GameViewTest.press(session, "Settings");
      var settings = dialog(panel, ClientPanel.SETTINGS);
      var book = Session.edt(() -> Session.find(settings, MenuBook.class, b -> true));
      // The settings book shows its pages in this order.
      assertEquals(List.of("Appearance", "Controls", "Gameplay", "Chat"), List.copyOf(book.buttons.keySet()));
      // The dialog's root pane keeps the panel under "menu.game".
      assertEquals(panel, settings.getRootPane().getClientProperty("menu.game"));
      Session.edt(() -> {
        book.buttons.get("Controls").doClick();
        assertTrue(Session.find(book.left, JLabel.class, l -> l.getText().startsWith("N: Up · S: Down")) != null);
        // This sets the first slider on the Controls page to 70.
        Session.find(book.left, JSlider.class, s -> true).setValue(70);
        book.buttons.get("Gameplay").doClick();
        var sliders = sliders(book.left);
        // The Gameplay page's second slider already shows 70, so both sliders drive one volume.
        assertEquals(70, sliders.get(1).getValue(), "both sound sliders share one volume");
        // The Gameplay page's first slider sets the log font size, here to 18.
        sliders.get(0).setValue(18);
        return null;
      });
      assertEquals(List.of(70, 18), List.of(panel.sounds.volume, panel.log.getFont().getSize()));
      Session.edt(() -> { click(settings, "Link email account"); return null; });
      var account = Session.edt(() -> SettingsPages.current(panel).account);
      Session.edt(() -> {
        account.email.setText("hero@example.com");
        account.password.setText("secret");
        click(settings, "Send verification code");
        return null;
      });
      // The request carries LINK, the email address and the password as three fields.
      assertEquals(List.of("LINK", "hero@example.com", "secret"), session.received("EMAIL_REQUEST").fields());
      Session.until(() -> account.status.getText().startsWith("Code requested."));
      Session.edt(() -> { account.code.setText("123456"); click(settings, "Link email"); return null; });
      Session.until(() -> account.status.getText().equals("Email linked."));
      // The test goes back to the main settings page before opening the character creator.
      Session.edt(() -> { click(settings, "Back to Settings"); click(settings, "Create a new character"); return null; });
      var creator = Session.edt(() -> SettingsPages.current(panel).account);
      Session.edt(() -> {
        creator.character.setText("Brenna");
        Session.find(settings, AbstractButton.class, b -> String.valueOf(b.getText()).startsWith("Create character")).doClick();
        return null;
      });
      assertEquals("Brenna", session.received("EMAIL_CREATE").at(0));
      Session.until(() -> creator.status.getText().equals("Created Brenna. Your current character is still online."));
      Session.edt(() -> { settings.dispose(); return null; });
      // With settings closed, an EMAIL_ERROR still reaches the main log.
      session.server.push(Wire.of("EMAIL_ERROR", "Mailbox unavailable."));
      Session.until(() -> panel.log.getText().contains("Mailbox unavailable."));
    }
  }

  @Test
  void moreActionsOpenAsSettingsPagesGroupedByCategory() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      GameViewTest.press(session, "More actions");
      var settings = dialog(panel, ClientPanel.SETTINGS);
      var groups = Session.edt(() -> Session.find(settings, JList.class, l -> true));
      Session.edt(() -> {
        // The category list swaps the buttons shown on the page. The second selection brings in
        // the combat entries clicked next.
        groups.setSelectedValue("Events & activities", false);
        assertTrue(Session.find(settings, AbstractButton.class, b -> String.valueOf(b.getText()).startsWith("High-level expeditions")) != null);
        groups.setSelectedValue("Combat & character", false);
        click(settings, "Fishing — cast again / stop");
        return null;
      });
      assertEquals("\\fish", session.received("SAY").at(0));
    }
  }

  @Test
  void gameDialogsReadableLockableAndReopenedWhereTheyWere() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      GameViewTest.press(session, "More actions");
      GameViewTest.open(session, "Combat window");
      var combat = dialog(panel, "Combat window");
      Session.edt(() -> {
        // The combat window is a plain game dialog, not a book.
        assertNull(Session.find(combat, MenuBook.class, b -> true), "only the book titles become books");
        assertTrue(panel.combatLog.text.getFont().getSize() >= 16);
        click(combat, "Lock");
        // Lock makes the dialog fixed and no longer resizable; Unlock frees it so it can be moved.
        assertTrue(combat.locked100() && !combat.isResizable());
        click(combat, "Unlock");
        combat.setLocation(40, 30);
        click(combat, "×");
        return null;
      });
      Session.until(() -> !combat.isDisplayable());
      GameViewTest.open(session, "Combat window");
      var again = dialog(panel, "Combat window");
      // Reopening builds a new dialog but places it where the closed one last stood.
      assertNotEquals(combat, again);
      assertEquals(new Point(40, 30), Session.edt(again::getLocation));
    }
  }

  @Test
  void popupMenusCloseOnceTheirInvokerIsGone() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      // A first key press is sent before the menu exists.
      GameViewTest.key(panel, KeyEvent.VK_SHIFT);
      var menu = Session.edt(() -> {
        var popup = new JPopupMenu();
        popup.add("Whisper");
        popup.show(panel.chat, 0, 0);
        // The invoker is hidden after the menu shows, yet the menu stays visible until the next
        // key event.
        panel.chat.setVisible(false);
        return popup;
      });
      assertTrue(Session.edt(menu::isVisible));
      GameViewTest.key(panel, KeyEvent.VK_SHIFT);
      // That key event closes the menu and empties the menu selection path.
      assertEquals(0, Session.edt(() -> MenuSelectionManager.defaultManager().getSelectedPath().length));
      assertFalse(Session.edt(menu::isVisible));
    }
  }

  @Test
  void altEnterSwitchesToTheBorderlessScreenAndBack() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var frame = (JFrame) Session.edt(() -> SwingUtilities.getWindowAncestor(session.panel));
      var bounds = Session.edt(frame::getBounds);
      var bar = Session.edt(() -> Session.find(frame, RealmChrome127.TitleBar.class, t -> true));
      // The runnable looks up the action bound to Alt+Enter in the root pane's focused-window
      // input map and runs it directly.
      Runnable altEnter = () -> frame.getRootPane().getActionMap()
          .get(frame.getRootPane().getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("alt ENTER")))
          .actionPerformed(null);
      Session.edt(() -> {
        altEnter.run();
        // Borderless mode fills the screen's bounds, hides the title bar and installs the scaled
        // repaint manager. A second toggle restores the earlier bounds.
        assertEquals(frame.getGraphicsConfiguration().getBounds(), frame.getBounds());
        assertFalse(bar.isVisible());
        assertTrue(javax.swing.RepaintManager.currentManager(frame) instanceof ScaledRepaint201);
        altEnter.run();
        assertEquals(bounds, frame.getBounds());
        assertTrue(bar.isVisible());
        return null;
      });
    }
  }

  @Test
  void titleBarClosesTheClientAndTheSkinFollowsTheSeason() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var panel = session.panel;
      var frame = Session.edt(() -> SwingUtilities.getWindowAncestor(panel));
      try {
        // On December 24 the panel pixel and the crest's corner both read 0x606060 once alpha is
        // masked off.
        assertEquals(List.of(0x606060, 0x606060), Session.edt(() -> {
          HolidaySkins206.checkDate(LocalDate.of(2026, 12, 24));
          return List.of(pixel(panel), RealmChrome127.crest.getRGB(0, 0) & 0xffffff);
        }));
        // The border changes some time after the date check, so the test waits for it.
        Session.until(() -> panel.logScroll.getBorder() instanceof javax.swing.border.EmptyBorder);
        assertNotEquals(0x606060, Session.edt(() -> {
          HolidaySkins206.checkDate(LocalDate.of(2026, 7, 1));
          return pixel(panel);
        }));
      } finally {
        // Today's date in the skin's zone is restored, so the current season applies again.
        HolidaySkins206.checkDate(LocalDate.now(HolidaySkins206.ZONE));
      }
      var bar = Session.edt(() -> Session.find((Container) frame, RealmChrome127.TitleBar.class, t -> true));
      // The close button is found by its component name, not its text.
      Session.edt(() -> { Session.find(bar, AbstractButton.class, b -> "Close client".equals(b.getName())).doClick(); return null; });
      // Closing ends both the frame and the connection.
      Session.until(() -> !frame.isDisplayable() && panel.connection == null);
    }
  }

  @Test
  void seasonsFollowTheTorontoCalendar() {
    // Each row holds a month, a day and the expected schedule value for 2026. Apr 13 gives 0, and
    // Mar 29 and Apr 12, a week on either side of that year's Easter, give 3.
    int[][] days = {{12, 24, 7}, {12, 29, 6}, {1, 3, 6}, {1, 4, 0}, {10, 15, 2}, {11, 1, 2}, {11, 2, 0}, {11, 15, 1},
        {2, 7, 4}, {2, 16, 0}, {3, 17, 5}, {3, 29, 3}, {4, 12, 3}, {4, 13, 0}};
    for (var day : days) assertEquals(day[2], HolidaySkins206.schedule(LocalDate.of(2026, day[0], day[1])), day[0] + "/" + day[1]);
    assertEquals(LocalDate.of(2026, 4, 5), HolidaySkins206.easter(2026));
  }

  @Test
  void serviceWindowsCloseFromTheirButtonOrEscape() throws Exception {
    try (var session = new Session(WORLD).start().signIn()) {
      var owner = Session.edt(() -> SwingUtilities.getWindowAncestor(session.panel));
      var dialogs = Session.edt(() -> {
        // Two dialogs are built the same way so each closing path can be tested on its own.
        var made = new TitanDialog[2];
        for (int i = 0; i < 2; i++) {
          var panel = PremiumControls226.panel("Pet");
          panel.add(new JLabel("Pet equipment"));
          made[i] = new TitanDialog(owner, "Pet equipment");
          ServiceWindow226.set(made[i], panel);
          made[i].pack();
          made[i].setVisible(true);
          WindowTypography226.apply(made[i]);
        }
        // Typography turns the label into size 38.
        assertEquals(38, Session.find(made[0], JLabel.class, l -> l.getText().equals("Pet equipment")).getFont().getSize());
        click(made[0], "Close");
        // This finds the chrome panel that binds Escape in its focused-window input map and runs
        // that action.
        var chrome = Session.find(made[1], JPanel.class, p -> p.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("ESCAPE")) != null);
        chrome.getActionMap().get(chrome.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("ESCAPE"))).actionPerformed(null);
        return made;
      });
      Session.until(() -> !dialogs[0].isDisplayable() && !dialogs[1].isDisplayable());
    }
  }

  @Test
  void boardKeysTakeNumpadDigitsAndLeaveOpenMenusAlone() throws Exception {
    var saved = MovementKeys172.prefs();
    try (var session = new Session(WORLD)) {
      // The binding is stored before start, so sign-in already maps numpad 8 to N.
      saved.put("N", "pressed 8");
      session.start().signIn();
      var panel = session.panel;
      GameViewTest.key(panel, KeyEvent.VK_NUMPAD8);
      assertEquals("N", session.received("MOVE").at(0));
      var menu = Session.edt(() -> {
        var popup = new JPopupMenu();
        popup.add("Whisper");
        popup.show(panel, 10, 10);
        return popup;
      });
      // The G key is pressed while a popup menu shows. Z is pressed after the menu is hidden, and
      // it sends \rest.
      GameViewTest.key(panel, KeyEvent.VK_G);
      Session.edt(() -> { menu.setVisible(false); return null; });
      GameViewTest.key(panel, KeyEvent.VK_Z);
      assertEquals("\\rest", session.received("SAY").at(0));
    } finally {
      // Removing the preference node restores the default keys for other tests.
      saved.removeNode();
    }
  }

  /** The open game dialog with that title, once it shows. */
  static TitanDialog dialog(ClientPanel panel, String title) throws Exception {
    return Session.until(() -> {
      // This returns null until a matching dialog exists and shows.
      var found = TitanDialog.find(SwingUtilities.getWindowAncestor(panel), title);
      return found != null && found.isShowing() ? found : null;
    });
  }

  /** Clicks the showing button with that text in the window (on the event thread). */
  static void click(Window window, String text) {
    // The search includes only buttons that are showing, so hidden pages with the same label are
    // skipped.
    Session.find(window, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()).doClick();
  }

  /**
   * The search is depth first in component order, so list indexes follow the layout order.
   */
  static List<JSlider> sliders(Container root) {
    var found = new java.util.ArrayList<JSlider>();
    for (var child : root.getComponents()) {
      if (child instanceof JSlider slider) found.add(slider);
      if (child instanceof Container nested) found.addAll(sliders(nested));
    }
    return found;
  }

  /** The painted colour near the bottom right of the Location column. */
  static int pixel(ClientPanel panel) {
    var picture = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    var g = picture.createGraphics();
    // The panel is painted into an off-screen RGB image of its own size.
    panel.paint(g);
    g.dispose();
    // The sample point is 60 pixels left of the right edge and 40 pixels above topHeight. Alpha is
    // masked off.
    return picture.getRGB(panel.getWidth() - 60, panel.topHeight() - 40) & 0xffffff;
  }
}
