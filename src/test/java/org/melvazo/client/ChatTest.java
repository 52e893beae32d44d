/*
 * Chat and social from the program's start: channel chat in the main view (typed lines
 * out over SAY, CHAT lines in, name links, Staff and Council tabs from the login roles), emoji,
 * web and trade-item links, the online players list (P), player menus for Head Admins, notice and
 * announcement colours, chat translation through the translation stand-in, and the combat window's
 * saved colour rules.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class ChatTest {
  static final String SCENARIO = """
      when\tEMAIL_SELECT
      \tBEGIN
      \tSELF\tAldric\tHuman\tMale\t80\t120
      \tITEM\ti1\tSmall Life Elixir\t5\tPOTION\tfalse\tportrait-Human.png\t\t\t0\ttrue
      \tONLINE_PLAYER\tAldric\t12\tHuman\tSun\t2\t\tLions\tOfficer
      \tONLINE_PLAYER\tMirel\t40\tHuman\tMoon\t0\tMODERATOR\tLions\tLeader
      \tONLINE_PLAYER\tSeraphine\t90\tElf\t\t\tHEAD_ADMIN
      \tEND
      """;
  static Session session;
  static ClientPanel panel;

  @BeforeAll
  static void signIn() throws Exception {
    session = new Session(SCENARIO).start().signIn();
    panel = session.panel;
    Session.until(() -> panel.onlinePlayers.size() == 3);
  }

  @AfterAll
  static void close() throws Exception {
    session.close();
  }

  @Test
  void typedLinesLeaveOverSayForTheSelectedChannel() throws Exception {
    // With World selected the line goes out with no channel tag, and the ":)" shortcut is replaced
    // by ☺.
    assertEquals("hello ☺", say("hello :)"));
    // Choosing Trade in the destination box also selects the Trade tab, as the next assertion
    // checks.
    Session.edt(() -> { panel.chatDestination123.setSelectedItem("Trade"); return null; });
    assertEquals("Trade", Session.edt(() -> panel.chatTabs.getTitleAt(panel.chatTabs.getSelectedIndex())));
    // Trade lines gain a "[Trade] " prefix, and ":sun:" becomes ☀.
    assertEquals("[Trade] selling rope ☀", say("selling rope :sun:"));
    // A line starting with a backslash goes out unchanged, even with Trade selected.
    assertEquals("\\look", say("\\look"));
    // A line that is already addressed as "[Name]: " keeps its own form and gets no Trade prefix.
    assertEquals("[Mirel]: hi", say("[Mirel]: hi"));
    // The class shares one panel, so the destination is set back to World for the other tests.
    Session.edt(() -> { panel.chatDestination123.setSelectedItem("World"); return null; });
  }

  @Test
  void chatLinesGoToTheirTabAndWorldWhoseNamesAnswer() throws Exception {
    session.server.push(Wire.of("CHAT", "[Clan] Mirel: Dinner at the hall."));
    var clan = pane("Clan");
    // The Clan line fills the Clan pane alone and is also copied into World.
    Session.until(() -> clan.getText().equals("[Clan] Mirel: Dinner at the hall.\n") && pane("World").getText().contains("[Clan] Mirel"));
    Session.edt(() -> { panel.chatTabs.setSelectedIndex(panel.chatTabs.indexOfTab("Clan")); return null; });
    // Selecting a tab puts that channel's pane into the shared log viewport.
    assertEquals(clan, panel.logScroll.getViewport().getView());
    click(clan, clan.getText().indexOf("Mirel"), MouseEvent.BUTTON3);
    press("View information");
    // "View information" sends \inspect with the player's name in quotes.
    assertEquals("\\inspect \"Mirel\"", session.received("SAY").at(0));
    click(clan, clan.getText().indexOf("Mirel"), MouseEvent.BUTTON3);
    press("Private message Mirel");
    // "Private message" fills the chat field with the "[Mirel]: " address form and switches the
    // destination to Private.
    assertEquals("[Mirel]: ", panel.chat.getText());
    assertEquals("Private", Session.edt(() -> panel.chatDestination123.getSelectedItem()));
    // The field is cleared and World is reselected so later tests start from the default state.
    Session.edt(() -> { panel.chat.setText(""); panel.chatTabs.setSelectedIndex(0); return null; });
    session.server.push(Wire.of("CHAT", "[Private: Mirel] Mirel: See you there."));
    var direct = pane("Private");
    Session.until(() -> direct.getText().contains("See you there."));
    // The search uses "Mirel:" because the "[Private: Mirel]" tag also contains the name; only the
    // sender's name carries the player69 attribute.
    assertEquals("Mirel", Session.edt(() -> direct.getStyledDocument().getCharacterElement(direct.getText().indexOf("Mirel:"))
        .getAttributes().getAttribute("player69")), "the sender's name, not the tag, is the link");
  }

  @Test
  void staffAndCouncilTabsFollowTheLoginRoles() throws Exception {
    // The roles arrive as one comma-separated field. The test waits for indexes above 0 because
    // indexOfTab gives -1 for a missing tab, and World holds index 0.
    session.server.push(Wire.of("STAFF_ACCESS", "MODERATOR, COUNCIL", false, false));
    Session.until(() -> panel.chatTabs.indexOfTab("Council") > 0 && panel.chatTabs.indexOfTab("Staff") > 0);
    // Eight destinations are the six base channels listed below plus Staff and Council.
    assertEquals(8, panel.chatDestination123.getItemCount());
    session.server.push(Wire.of("CHAT", "[Staff] Mirel: shift change"));
    Session.until(() -> pane("Staff").getText().contains("shift change") && pane("World").getText().contains("shift change"));
    // An empty role field removes the staff tabs again.
    session.server.push(Wire.of("STAFF_ACCESS", "", false, false));
    session.server.push(Wire.of("CHAT", "[Staff] Mirel: not for players"));
    // This ordinary line is pushed after the staff line, so seeing "back" in World means the staff
    // frame was already handled.
    session.server.push(Wire.of("CHAT", "Mirel: back"));
    Session.until(() -> pane("World").getText().contains("back"));
    assertEquals(List.of("World", "Trade", "Private", "Party", "Clan", "Alliance"), Session.edt(() ->
        java.util.stream.IntStream.range(0, panel.chatTabs.getTabCount()).mapToObj(panel.chatTabs::getTitleAt).toList()));
    // World ends up holding neither the staff line sent after access was removed nor the one it
    // showed before.
    assertFalse(pane("World").getText().contains("not for players") || pane("World").getText().contains("shift change"));
  }

  @Test
  void emojiPickerAndShortcutsInsertIntoTheChatLine() throws Exception {
    Session.edt(() -> {
      panel.chat.setText("");
      // Ctrl+E is dispatched straight to the chat field, which opens the emoji picker.
      panel.chat.dispatchEvent(new KeyEvent(panel.chat, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_E, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    var skull = Session.until(() -> GameViewTest.named(session, "emoji-skull"));
    // The skull button's container holds 83 components.
    assertEquals(83, Session.edt(() -> skull.getParent().getComponentCount()));
    Session.edt(() -> {
      skull.doClick();
      // Ctrl+Alt+1 is a shortcut that inserts ☺ after the emoji the picker just added.
      panel.chat.dispatchEvent(new KeyEvent(panel.chat, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK,
          KeyEvent.VK_1, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    assertEquals("💀☺", panel.chat.getText());
    Session.edt(() -> { panel.chat.setText(""); return null; });
  }

  @Test
  void webLinksInChatAreMarkedAndShowAHand() throws Exception {
    Session.edt(() -> { panel.chatTabs.setSelectedIndex(0); return null; });
    // The second address has "me@" before its host, and the assertions below show it is left
    // unmarked.
    session.server.push(Wire.of("CHAT", "Mirel: rules at https://realm.example/rules.html. Not https://me@evil.example/x"));
    var world = pane("World");
    Session.until(() -> world.getText().contains("evil"));
    int at = Session.edt(() -> world.getText().indexOf("https://realm"));
    // Offset at+3 falls inside the first link. The URL attribute ends at ".html", without the
    // sentence's full stop.
    assertEquals("https://realm.example/rules.html", Session.edt(() ->
        world.getStyledDocument().getCharacterElement(at + 3).getAttributes().getAttribute(ChatLinks223.URL)));
    assertEquals(null, Session.edt(() -> world.getStyledDocument().getCharacterElement(world.getText().indexOf("evil"))
        .getAttributes().getAttribute(ChatLinks223.URL)));
    Session.edt(() -> {
      var point = world.modelToView2D(at + 3).getBounds();
      // A mouse move over the link, rather than a click, is what switches the cursor.
      world.dispatchEvent(new MouseEvent(world, MouseEvent.MOUSE_MOVED, 0, 0, point.x + 1, point.y + 2, 0, false));
      return null;
    });
    assertEquals(Cursor.HAND_CURSOR, world.getCursor().getType());
  }

  @Test
  void tradeChatListsItemsAndOpensListedItems() throws Exception {
    var menu = Session.edt(() -> {
      var popup = new JPopupMenu();
      Inventory201.attach(panel, popup);
      // The selected item is set before the popup shows, and the test then waits for the trade
      // entry to become visible.
      panel.selectedItem = "i1";
      popup.show(panel, 10, 10);
      return popup;
    });
    var add = Session.until(() -> Session.find(menu, javax.swing.JMenuItem.class, i -> i.getText().equals("Add to Trade chat…") && i.isVisible()));
    // The popup is hidden first so the click acts like a menu choice that closes the menu.
    Session.edt(() -> { menu.setVisible(false); add.doClick(); return null; });
    // The entry inserts an outgoing "[item:i1] " reference and switches to the Trade channel.
    assertEquals("[item:i1] ", panel.chat.getText());
    assertEquals("Trade", Session.edt(() -> panel.chatTabs.getTitleAt(panel.chatTabs.getSelectedIndex())));
    assertEquals("[Trade] [item:i1] cheap", say("[item:i1] cheap"));
    // The first token has all four fields, including an icon; the second has three fields and an
    // empty icon.
    session.server.push(Wire.of("CHAT", "[Trade] Mirel: selling " + token("Small Life Elixir", "portrait-Human.png", "POTION", "Restores 50 HP.")
        + " and " + token("Rope", "", "OTHER")));
    var trade = pane("Trade");
    // The Rope token still shows its raw "[item194:" text after " and ".
    Session.until(() -> trade.getText().contains("and [item194:"));
    int at = Session.edt(() -> trade.getText().indexOf("[Small Life Elixir]"));
    // The character just before the bracketed name carries an icon, so at must be past the start
    // of the line.
    assertTrue(at > 0 && StyleConstants.getIcon(trade.getStyledDocument().getCharacterElement(at - 1).getAttributes()) != null);
    // A left click inside the name opens the "Listed item" dialog.
    click(trade, at + 3, MouseEvent.BUTTON1);
    var shown = Session.until(() -> dialog("Listed item") == null ? null : Session.find(dialog("Listed item"), javax.swing.JTextArea.class, area -> true));
    // The dialog shows the name, a blank line, the type and then the description.
    assertEquals("Small Life Elixir\n\nPOTION\nRestores 50 HP.", shown.getText());
    // The dialog is closed, and the chat field and tab are reset for the tests that follow.
    Session.edt(() -> { SwingUtilities.getWindowAncestor(shown).dispose(); panel.chat.setText(""); panel.chatTabs.setSelectedIndex(0); return null; });
  }

  @Test
  void playersKeyOpensTheOnlineListWithItsMenu() throws Exception {
    Session.edt(panel::requestFocusInWindow);
    // The P key only reaches the panel once the panel owns the focus.
    Session.until(panel::isFocusOwner);
    GameViewTest.key(panel, KeyEvent.VK_P);
    var list = Session.until(() -> panel.onlineList != null && panel.onlineList.isShowing() ? panel.onlineList : null);
    assertEquals("3 online", list.playerCount.getText());
    // List rows are the ONLINE_PLAYER frames themselves, with the name at field 0, in an order
    // different from the scenario's.
    assertEquals(List.of("Mirel", "Seraphine", "Aldric"), Session.edt(() -> List.of(list.model.toArray()).stream().map(f -> ((Wire.Frame) f).at(0)).toList()));
    // A frame with only a name and one more field is still added as a row.
    session.server.push(Wire.of("ONLINE_PLAYER", "Odo", "7"));
    Session.until(() -> list.playerCount.getText().equals("4 online"));
    Session.edt(() -> {
      var row = list.list.getCellBounds(0, 0);
      // This is a popup-trigger right press on row 0, which is Mirel.
      list.list.dispatchEvent(new MouseEvent(list.list, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    press("Offer to be mentor");
    assertEquals("\\mentor \"Mirel\"", session.received("SAY").at(0));
    Session.edt(() -> { list.search.setText("se"); return null; });
    // Only Seraphine matches "se", and only when letter case is ignored; the count becomes "1 of 4
    // online".
    assertEquals("1 of 4 online", list.playerCount.getText());
    // The search is cleared before the window is closed so the filter does not carry over.
    Session.edt(() -> { list.search.setText(""); SwingUtilities.getWindowAncestor(list).dispose(); return null; });
  }

  @Test
  void headAdminsGetTheirSubmenuOnPlayerNames() throws Exception {
    // A single-field STAFF_ACCESS frame, unlike the four-field one above, creates the staff tools.
    session.server.push(Wire.of("STAFF_ACCESS", "HEAD_ADMIN"));
    Session.until(() -> panel.staffTools != null);
    Session.edt(() -> { panel.openStaffTools(); panel.staffTools.target.setText("Mirel"); return null; });
    var label = Session.until(() -> Session.find(panel.staffTools, JLabel.class, l -> "Mirel".equals(l.getText()) && l.isShowing()));
    Session.edt(() -> {
      label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    // The test searches every showing window because the popup holding the Head Admin submenu may
    // be its own window.
    var admin = Session.until(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).filter(java.awt.Window::isShowing)
        .map(w -> Session.find(w, JMenu.class, m -> m.isShowing() && "Head Admin".equals(m.getText()))).filter(m -> m != null).findFirst().orElse(null));
    // The same menu still offers the ordinary player actions beside the admin submenu.
    assertTrue(session.button(w -> true, "Private message") != null && session.button(w -> true, "View info") != null);
    Session.edt(() -> {
      item(admin, "Teleport to player…").doClick();
      item(admin, "Login history").doClick();
      // Clearing the selected path closes the popup that stays open after the doClick calls.
      javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
      return null;
    });
    assertEquals("\\goto \"Mirel\"", session.received("SAY").at(0));
    // Login history sends a STAFF_DESK frame with the page key, the target name and "0", and opens
    // the Investigations page.
    assertEquals(List.of("invest161_logins", "Mirel", "0"), session.received("STAFF_DESK").fields());
    assertTrue(Session.edt(() -> panel.staffTools.pages.get("Investigations").isShowing()));
    Session.edt(() -> { SwingUtilities.getWindowAncestor(panel.staffTools).dispose(); return null; });
    // An empty role field drops the staff tools, so the field becomes null again.
    session.server.push(Wire.of("STAFF_ACCESS", "", false, false));
    Session.until(() -> panel.staffTools == null);
  }

  @Test
  void noticeAndAnnouncementColours() throws Exception {
    // A plain EVENT notice, an Alliance chat line and two announcements are pushed. Announcements
    // carry the text, the sender and a type that picks their colour.
    session.server.push(Wire.of("EVENT", "Stored 5 logs"));
    session.server.push(Wire.of("CHAT", "[Alliance] Ann: hold the gate"));
    session.server.push(Wire.of("ANNOUNCEMENT", "Realm restart at noon", "Seraphine", "ADMIN_WORLD"));
    session.server.push(Wire.of("ANNOUNCEMENT", "Double rewards tonight", "Events", "EVENT"));
    // The test waits on the last frame pushed, so the earlier ones have been shown too.
    Session.until(() -> pane("World").getText().contains("Double rewards"));
    assertEquals(new Color(255, 220, 90), colour("Stored 5 logs"));
    assertEquals(new Color(157, 207, 255), colour("[Alliance] Ann"));
    assertEquals(Announcement197.GREEN, colour("Realm restart"));
    assertEquals(Color.RED, colour("Double rewards"));
  }

  @Test
  void chatTranslationShowsATranslatedCopy() throws Exception {
    // The test waits until the language box has more than one entry.
    var chooser = Session.until(() -> {
      var box = Session.find(panel.languages, JComboBox.class, b -> true);
      return box.getItemCount() > 1 ? box : null;
    });
    try {
      Session.edt(() -> {
        for (int i = 0; i < chooser.getItemCount(); i++) if (chooser.getItemAt(i).toString().equals("Deutsch")) chooser.setSelectedIndex(i);
        Session.find(panel.languages, JCheckBox.class, b -> true).doClick();
        return null;
      });
      session.server.push(Wire.of("CHAT", "[Trade] Mirel: hello friend"));
      // The Trade line is shown as a translated copy marked "[de]".
      Session.until(() -> pane("Trade").getText().contains("[Trade] Mirel: [de] hallo Freund"));
      // The interface strings switch to the chosen language as well.
      Session.until(() -> Language86.INSTANCE.text("Search players").equals("Suche Spieler"));
      assertTrue(Files.readString(session.state.resolve("runtime/language.properties")).contains("language=de"));
    } finally {
      // The first language is restored and translation is turned off, so later tests see
      // untranslated chat.
      Session.edt(() -> {
        chooser.setSelectedIndex(0);
        var chat = Session.find(panel.languages, JCheckBox.class, b -> true);
        if (chat.isSelected()) chat.doClick();
        return null;
      });
    }
  }

  @Test
  void combatColourRulesAreSavedUnderRuntime() throws Exception {
    GameViewTest.moreAction(session, "Combat window");
    var colours = Session.until(() -> session.button(w -> true, "Colours / custom rules"));
    // invokeLater is used because the click opens a modal dialog that would block this call if it
    // ran on the event thread.
    SwingUtilities.invokeLater(colours::doClick);
    var ok = Session.until(() -> dialog("Combat colours") == null ? null : Session.find(dialog("Combat colours"), javax.swing.JButton.class, b -> "OK".equals(b.getText())));
    Session.edt(() -> { Session.fields(SwingUtilities.getWindowAncestor(ok)).getFirst().setText("wolf"); ok.doClick(); return null; });
    var saved = session.state.resolve("runtime/combat-colors.properties");
    Session.until(() -> Files.exists(saved));
    // The first custom rule is stored under the key rule.0.
    assertTrue(Files.readString(saved).contains("rule.0=wolf"));
    session.server.push(Wire.of("EVENT", "The Grey Wolf misses you."));
    session.server.push(Wire.of("EVENT", "You hit the rat for 3 damage."));
    var text = panel.combatLog.text;
    Session.until(() -> text.getText().contains("rat"));
    // The rule "wolf" colours "Grey Wolf" red despite the capital letter. The rat line keeps the
    // default combat colour checked next.
    assertEquals(Color.RED, Session.edt(() -> StyleConstants.getForeground(
        text.getStyledDocument().getCharacterElement(text.getText().indexOf("Grey Wolf")).getAttributes())));
    assertEquals(new Color(161, 194, 255), Session.edt(() -> StyleConstants.getForeground(
        text.getStyledDocument().getCharacterElement(text.getText().indexOf("the rat")).getAttributes())));
  }

  /** Types a line into the chat field, presses Enter and returns the SAY text the server got. */
  static String say(String text) throws Exception {
    // postActionEvent fires the field's action just as Enter would.
    Session.edt(() -> { panel.chat.setText(text); panel.chat.postActionEvent(); return null; });
    var frame = session.received("SAY");
    // A SAY frame always has exactly one field: the whole rewritten line.
    assertEquals(1, frame.fields().size());
    return frame.at(0);
  }

  static JTextPane pane(String channel) {
    // The panes are keyed by tab title, so the key must match a tab name exactly.
    return panel.channelChat.panes.get(channel);
  }

  static Color colour(String text) throws Exception {
    var world = pane("World");
    // The colour is read from the first character of the first place the text appears in World.
    return Session.edt(() -> StyleConstants.getForeground(world.getStyledDocument().getCharacterElement(world.getText().indexOf(text)).getAttributes()));
  }

  /** Clicks the text at that offset of a showing chat pane (later, as a click may open a modal dialog). */
  static void click(JTextPane pane, int offset, int button) throws Exception {
    // The glyph's bounds are read on the event thread. The click lands 1 pixel right and 2 pixels
    // down so it falls inside the glyph.
    var point = Session.edt(() -> pane.modelToView2D(offset).getBounds());
    // The modifier mask is chosen to match the button, so listeners that test either one see a
    // consistent right or left click.
    SwingUtilities.invokeLater(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0,
        button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, point.x + 1, point.y + 2, 1, false, button)));
  }

  /** Clicks the showing menu item or button with that text. */
  static void press(String text) throws Exception {
    var item = Session.until(() -> session.button(w -> true, text));
    Session.edt(() -> {
      item.doClick();
      // Clearing the selected path closes any popup left open by the clicked item.
      javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
      return null;
    });
  }

  static String token(String... fields) {
    // The fields are joined by NUL characters and encoded as UTF-8, then as URL-safe Base64
    // without '=' padding, so the token uses only letters, digits, '-' and '_'.
    return "[item194:" + Base64.getUrlEncoder().withoutPadding().encodeToString(String.join("\0", fields).getBytes(StandardCharsets.UTF_8)) + "]";
  }

  /** The showing dialog with that title. */
  static java.awt.Dialog dialog(String title) {
    // The first matching dialog in window order is returned.
    for (var window : java.awt.Window.getWindows())
      if (window instanceof java.awt.Dialog shown && shown.isShowing() && title.equals(shown.getTitle())) return shown;
    return null;
  }

  /** The item with that text anywhere in a menu's submenus. */
  static javax.swing.JMenuItem item(JMenu menu, String text) {
    for (var entry : menu.getMenuComponents()) {
      // Submenus are searched depth first before their own text is compared. A JMenu is also a
      // JMenuItem, so a submenu with the wanted text is returned only when none of its children
      // match.
      if (entry instanceof JMenu nested && item(nested, text) != null) return item(nested, text);
      if (entry instanceof javax.swing.JMenuItem found && text.equals(found.getText())) return found;
    }
    return null;
  }
}
