/*
 * Buildings, services and activities from the program's start against the stand-in:
 * Enter in shops, banks, guilds, player shops, point exchanges, the Adventure Board and the chapel;
 * the quest journal, daily rewards, competitions, realm events, the island, adventure contracts
 * and the cooking hearth; then the rules the shop window rests on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

/**
 * Drives the signed-in client through each town building and service, and checks both the frames
 * it sends and the text or state it shows. Every test starts with enter, which builds a Session
 * script: the script answers the sign-in with a room, the character and one carried item, then
 * appends the test's own answers, where each when line names an outgoing frame and the indented
 * lines under it are the replies. Tests press buttons, keys or mouse points on the Swing event
 * thread, read what was sent with received, and poll with Session.until, shown and text until the
 * windows reflect the reply or a pushed frame. Windows are searched across Window.getWindows, so a
 * test sees any dialog the panel opens.
 */
class BuildingsTest {
  static final String SELF = "SELF\tAldric\tHuman\tMale\t80\t120\t5400\t12500\t300\t12\t0\t0\t0\t0\t\tportrait-Human.png\t7";
  /**
   * Room fields for a shop, used as enter's room argument by tests that need no particular
   * building.
   */
  static final String SHOP = "20\tCrownfall Smithy\tSHOP\tCrownfall\t0\t7";
  /**
   * Answer to \enter that stocks one offer, o1 Iron Sword; the shop tests rely on its 100 and 40
   * reappearing as the sell and pay prices.
   */
  static final String SHELF = """
      when\tSAY\t\\enter
      \tOFFER\to1\tIron Sword\t100\t40\tWEAPON\t\tGOLD\tSharp\ttrue\t0
      """;

  @Test
  void enterOpensTheShopThatBuysAndShowsPrices() throws Exception {
    // Appending a BUY_STACK answer makes the purchase reply with the bought item, which the window
    // reports as a completed transaction.
    try (var session = enter(SHOP, SHELF + "when\tBUY_STACK\n\tITEM\to1\tIron Sword\t1\tWEAPON\tfalse\n")) {
      // L sends the same \enter as the Enter button.
      GameViewTest.key(session.panel, KeyEvent.VK_L);
      assertEquals("\\enter", session.received("SAY").at(0));
      var shop = shown(ClassicServices.class);
      Session.until(() -> session.panel.offers.size() == 1);
      // Point (20, 40) in the window lands on the o1 offer row, whose prices then show in the
      // status text.
      mouse(shop, 20, 40);
      Session.until(() -> text("Shop sells: 100 gold each; shop pays: 40 gold each"));
      press(session, "BUY");
      assertEquals("o1\t1", session.received("BUY_STACK").at(0));
      Session.until(() -> text("Completed 1 item transaction."));
      // Point (446, 40) selects the Iron Dagger carried since sign-in; its ITEM description begins
      // 'Shop pays: 15 gold each', so this text comes from the carried item, not from the shelf.
      mouse(shop, 446, 40);
      Session.until(() -> text("Shop pays: 15 gold each"));
    }
  }

  @Test
  void theBankMovesGoldAndTitanium() throws Exception {
    // The BANK_TITANIUM reply fills the bank before the greeting event arrives.
    try (var session = enter("2003\tCrownfall Bank\tBANK\tCrownfall\t0\t16", """
        when\tSAY\t\\enter
        \tBANK_TITANIUM\t100\t7
        \tEVENT\tThe clerk greets you.
        """)) {
      press(session, "Enter");
      var bank = shown(ClassicServices.class);
      Session.until(() -> text("The clerk greets you."));
      // Switches the first combo box found to its second entry, after which DEPOSIT goes out as
      // DEPOSIT_TITANIUM.
      Session.edt(() -> { Session.find(bank, JComboBox.class, c -> true).setSelectedIndex(1); return null; });
      // With the amount field blank the deposit sends 7, the second BANK_TITANIUM number.
      press(session, "DEPOSIT");
      assertEquals("7", session.received("DEPOSIT_TITANIUM").at(0));
      Session.edt(() -> {
        Session.find(bank, JComboBox.class, c -> true).setSelectedIndex(0);
        // A non-number amount is refused in the window with a message; the first WITHDRAW frame
        // read afterwards carries 250, not abc.
        Session.find(bank, JTextField.class, f -> "Bank amount".equals(f.getName())).setText("abc");
        return null;
      });
      press(session, "WITHDRAW");
      Session.until(() -> text("Enter a positive whole number, or leave blank for all."));
      Session.edt(() -> { Session.find(bank, JTextField.class, f -> "Bank amount".equals(f.getName())).setText("250"); return null; });
      press(session, "WITHDRAW");
      assertEquals("250", session.received("WITHDRAW").at(0));
    }
  }

  @Test
  void theGuildTrainsTheNextLesson() throws Exception {
    // Two LESSON rows, l1 already LEARNED and l2 READY, so the panel shows l2's next-lesson text
    // and LEVEL UP trains l2.
    try (var session = enter("30\tWarriors' Guild\tGUILD\tCrownfall\t0\t5", """
        when\tSAY\t\\enter
        \tLESSON\tl1\tSwordplay\t100\t50\t0\t\t\tLearned.\tLEARNED
        \tLESSON\tl2\tParry\t200\t80\t1\t\t\tNext lesson: Parry\tREADY
        """)) {
      press(session, "Enter");
      shown(ClassicServices.class);
      Session.until(() -> text("Next lesson: Parry"));
      press(session, "LEVEL UP");
      assertEquals("l2", session.received("TRAIN").at(0));
    }
  }

  @Test
  void playerShopManagementAndBuyingOrders() throws Exception {
    // In this room Enter sends \shop_status rather than \enter, and its answer opens
    // ClassicMerchant; \shop_orders answers with one buying order.
    try (var session = enter("40\tAldric's Stall\tSHOP\tCrownfall\t0\t34", """
        when\tSAY\t\\shop_status
        \tSHOP_STATUS\tAldric\tshop\ttrue\t5000\t12\t0\t0\t1
        \tSHOP_STOCK\ti1\tIron Dagger
        \tSHOP_LEDGER\ti9\tOld Boots
        when\tSAY\t\\shop_orders
        \tSHOP_BUY_BEGIN\ttrue\tAldric\t5000\ttrue
        \tSHOP_BUY_ORDER\to1\tIron Ore\t10\t5\ttrue
        \tSHOP_BUY_END
        """)) {
      press(session, "Enter");
      assertEquals("\\shop_status", session.received("SAY").at(0));
      var merchant = shown(ClassicMerchant.class);
      // Waits until the items box holds two entries before acting.
      Session.until(() -> merchant.items.getItemCount() == 2);
      Session.edt(() -> {
        // The other combo box is the action chooser; Deposit gold with the amount left as it is
        // sends \shop_fund GOLD 1.
        Session.find(merchant, JComboBox.class, c -> c != merchant.items).setSelectedItem("Deposit gold");
        return null;
      });
      press(session, "Apply");
      assertEquals("\\shop_fund GOLD 1", session.received("SAY").at(0));
      press(session, "Shop buying orders");
      assertEquals("\\shop_orders", session.received("SAY").at(0));
      // The SHOP_BUY_ORDER numbers 10 and 5 become '10 wanted at 5 gold each'.
      Session.until(() -> text("Iron Ore — 10 wanted at 5 gold each"));
      press(session, "Cancel order");
      // The order id is sent in quotes.
      assertEquals("\\shop_buycancel \"o1\"", session.received("SAY").at(0));
    }
  }

  @Test
  void thePointExchangeRedeemsRewards() throws Exception {
    // POINT_BALANCE carries both point totals; the one POINT_REWARD is a Quest Points reward
    // listed in the first table.
    try (var session = enter("50\tQuest & Point Exchange\tSHOP\tCrownfall\t0\t38", """
        when\tSAY\t\\enter
        \tPOINT_BALANCE\t12\t3
        \tPOINT_REWARD\tQuest Points\tfeed1\tMount feed (1 day)\t1\tfeed-art.png\tBasic travel feed.\tBound
        """)) {
      press(session, "Enter");
      assertEquals("\\enter", session.received("SAY").at(0));
      var shop = shown(PointShop.class);
      // 12 and 3 appear as Quest Points and Tournament Points in that order.
      Session.until(() -> shop.balance.getText().equals("Quest Points: 12     |     Tournament Points: 3")
          && shop.models.get(0).getRowCount() == 1);
      Session.edt(() -> { shop.tables.get(0).setRowSelectionInterval(0, 0); return null; });
      // Redeeming asks for confirmation; only after OK is the reward id sent, quoted, to
      // \quest_reward.
      confirm(session, "Redeem with Quest Points", "OK");
      assertEquals("\\quest_reward \"feed1\"", session.received("SAY").at(0));
    }
  }

  @Test
  void competitionsListTournamentsKeepOneEventPerKindAndReopenOnANewList() throws Exception {
    // The \tournament answer brings quest points, the point totals, one schedule row and one hunt
    // world event.
    try (var session = enter(SHOP, """
        when\tSAY\t\\tournament
        \tTOURNAMENT_QP\t4
        \tTOURNAMENT_POINTS\t5\t1000\tfalse\t10\t30
        \tTOURNAMENT\t10\t30\tRegistration\t600\t4
        \tWORLD_EVENT\thunt\tDoommark Hunt\tBoar\tCrownfall\t20 min\t\t0
        """)) {
      GameViewTest.moreAction(session, "Competitions, events and rewards");
      assertEquals("\\tournament", session.received("SAY").at(0));
      var view = shown(ClassicTournaments.class);
      Session.until(() -> view.schedule.getRowCount() == 1 && view.events.getRowCount() == 1);
      // TOURNAMENT_POINTS 5, 1000 and 10, 30 become the points, the entry gold and the 10–30
      // opponent range.
      assertEquals("Points: 5   Entry: 1000 gold   Opponents: 10–30", view.balance.getText());
      press(session, "JOIN");
      assertEquals("\\tournament_join", session.received("SAY").at(0));
      // Two soul events in a row: the second replaces the first, so the table keeps the hunt row
      // plus one soul row naming Ashen Wyrm.
      for (var boss : List.of("Vaelrath", "Ashen Wyrm"))
        session.server.push(Wire.of("WORLD_EVENT", "soul", "Demon Soul", boss, "Crownfall", "1 h", "", "2"));
      Session.until(() -> view.events.getRowCount() == 2 && view.events.getValueAt(1, 1).equals("Ashen Wyrm"));
      // World events must not touch the tournament schedule.
      assertEquals(1, view.schedule.getRowCount());
      // Closing the window shows that a later TOURNAMENT_QP alone reopens it, fresh, with quest
      // points 6 and an empty schedule.
      Session.edt(() -> { SwingUtilities.getWindowAncestor(view).dispose(); return null; });
      session.server.push(Wire.of("TOURNAMENT_QP", 6));
      var reopened = shown(ClassicTournaments.class);
      Session.until(() -> reopened.questBalance.getText().startsWith("Quest points: 6") && reopened.schedule.getRowCount() == 0);
    }
  }

  @Test
  void theQuestsButtonOpensTheJournalThatAcceptsAndFollowsQuestRows() throws Exception {
    // One QUEST row template whose status is filled with open at sign-in and active in the
    // QUEST_ACCEPT answer, shown as Available and Active.
    String quest = "QUEST\tq1\tWolf Hunt\tGuard Olen\t1\t5\t\t0\t%s\t0\t10\tKill ten wolves.\t500 gold\ttrue\t0\t";
    // The quest row rides after the room fields because enter places the room string just before
    // the SELF line.
    try (var session = enter("1\tCrownfall Square\tTOWN\tCrownfall\t0\t0\n\t" + quest.formatted("open"),
        "when\tQUEST_ACCEPT\n\t" + quest.formatted("active") + "\n")) {
      press(session, "Quests");
      var journal = shown(ClassicQuests.class);
      // The journal must sit inside a MenuBook in its window.
      assertTrue(Session.edt(() -> Session.find(SwingUtilities.getWindowAncestor(journal), MenuBook.class, b -> true) != null));
      Session.until(() -> journal.names.size() == 1 && journal.names.get(0).equals("Wolf Hunt — Available"));
      press(session, "Accept");
      assertEquals("q1", session.received("QUEST_ACCEPT").at(0));
      Session.until(() -> journal.names.get(0).equals("Wolf Hunt — Active"));
    }
  }

  @Test
  void dailyRewardsBesideTheLanguageControlsClaimAndSignOut() throws Exception {
    // Twenty-eight identical day names, joined by newlines, fill the reward calendar field.
    String days = String.join("\n", java.util.Collections.nCopies(28, "Small Life Elixir"));
    try (var session = enter(SHOP, "")) {
      // The field 3 shows as 'Day 4' with today's reward Small Life Elixir; token1 is echoed back
      // in the claim.
      session.server.push(Wire.of("DAILY_REWARDS", "token1", false, 3, 0, 0, "Small Life Elixir", "", "", "Furnace", days, "", ""));
      press(session, "Daily rewards");
      var view = shown(DailyRewardsView96.class);
      Session.until(() -> text("Day 4   Small Life Elixir"));
      press(session, "Collect today's reward");
      // A claim with no choices sends claim, the token and an empty choice.
      assertEquals(List.of("claim", "token1", ""), session.received("DAILY_REWARDS").fields());
      // The same calendar with choices a,b and their names one per line; the view then gains a
      // combo box with three entries.
      session.server.push(Wire.of("DAILY_REWARDS", "token2", false, 3, 0, 0, "Small Life Elixir", "", "", "Furnace", days, "a,b", "Elixir A\nElixir B"));
      var choice = Session.until(() -> Session.find(view, JComboBox.class, c -> c.getItemCount() == 3));
      // Index 1 is the first choice, so the claim carries a.
      Session.edt(() -> { choice.setSelectedIndex(1); return null; });
      press(session, "Collect today's reward");
      assertEquals(List.of("claim", "token2", "a"), session.received("DAILY_REWARDS").fields());
      Session.edt(() -> { choice.setSelectedIndex(2); return null; });
      // The button stays disabled until the server answers the claim, so changing the choice
      // cannot send a second claim.
      assertFalse(Session.edt(() -> session.button(w -> true, "Collect today's reward").isEnabled()), "no second claim before the answer");
      // Closing the connection on the event thread resets the view to its signed-out text.
      Session.edt(() -> { session.panel.connection.close(); return null; });
      Session.until(() -> Session.find(view, JTextArea.class, a -> true).getText().equals("Sign in to view your daily rewards."));
    }
  }

  @Test
  void enterAtTheAdventureBoardShowsTodaysCards() throws Exception {
    // The BEGIN times 1000 and 3601000 differ by 3600000 ms, shown as 'Rotation in 1h 0m'; the
    // EMAIL_SELECT answer adds map cells for rooms 1997 and 1990.
    try (var session = enter("1990\tCrownfall Adventure Board\tADVENTURE_BOARD\tCrownfall\t0\t0", """
        when\tSAY\t\\enter
        \tADVENTURE_BOARD_BEGIN\t1000\t3601000\t\tfalse
        \tADVENTURE_BOARD_CARD\tc1\tWolf Den\t1\t30\t1\tClear the den.\tGold and XP\tden\ttrue\t0
        \tADVENTURE_BOARD_END\tfalse
        when\tEMAIL_SELECT
        \tMAP_BEGIN
        \tMAP_CELL\t1997\tCrownfall Bank\tBANK\t10\t11\tCrownfall\t1990\tN:1990\t0\t-1\t16\ttrue\ttrue\tORDER
        \tMAP_CELL\t1990\tCrownfall Adventure Board\tADVENTURE_BOARD\t10\t10\tCrownfall\t1997\tS:1997\t0\t-1\t0\ttrue\ttrue\tORDER
        \tMAP_END
        """)) {
      press(session, "Enter");
      shown(AdventureBoardView104.class);
      Session.until(() -> text("Today's featured adventures · Rotation in 1h 0m · Eastern Time"));
      press(session, "Start adventure");
      // Start sends start and the card id c1.
      assertEquals(List.of("start", "c1"), session.received("ADVENTURE_BOARD").fields());
      // A pushed run whose last field is room 1997 turns the board into a running adventure, so
      // the objective button can point the map there.
      for (var frame : List.of(Wire.of("ADVENTURE_BOARD_BEGIN", 1000, 3601000, "", false),
          Wire.of("ADVENTURE_BOARD_RUN", "Wolf Den", "Clear the den.", "Crownfall Bank", 61000, "", 0, "", 1997),
          Wire.of("ADVENTURE_BOARD_END", false)))
        session.server.push(frame);
      press(session, "Show objective on map");
      Session.until(() -> session.panel.worldMap.isShowing() && session.panel.worldMap.selected == 1997);
    }
  }

  @Test
  void adventureContractsShowAtTheirEndAndClaimTasks() throws Exception {
    try (var session = enter(SHOP, "")) {
      // MARKS_TASK t1 at 5 of 5 with a reward of 10 shows as the button 'Slay wolves — 5 / 5 — 10
      // Marks'.
      for (var frame : List.of(Wire.of("MARKS_BEGIN", 40, 10), Wire.of("MARKS_TASK", "t1", "Slay wolves", 5, 5, 10, false),
          Wire.of("MARKS_END")))
        session.server.push(frame);
      var task = Session.until(() -> session.button(w -> true, "Slay wolves — 5 / 5 — 10 Marks"));
      // Counts sibling buttons with the same text to catch a row added twice.
      assertEquals(1, Session.edt(() -> Arrays.stream(task.getParent().getComponents())
          .filter(c -> c instanceof javax.swing.JButton b && b.getText().equals(task.getText())).count()), "each row once");
      press(session, task.getText());
      // Claims go out as a REALM_EVENT frame: marks claim and the task id.
      assertEquals("marks claim t1", session.received("REALM_EVENT").at(0));
    }
  }

  @Test
  void realmEventsFromMoreActionsShowTheEventText() throws Exception {
    // The REALM_EVENT view answer carries the event text for the details area.
    try (var session = enter(SHOP, """
        when\tREALM_EVENT\tview
        \tREALM_EVENT_VIEW\tCaravan Defence: registration opens at 7:00 PM ET.
        """)) {
      GameViewTest.moreAction(session, "Realm events");
      assertEquals("view", session.received("REALM_EVENT").at(0));
      var view = shown(RealmEventsView97.class);
      Session.until(() -> view.details.getText().equals("Caravan Defence: registration opens at 7:00 PM ET."));
      // Weekly events asks for the weekly list through its own REALM_EVENT field.
      press(session, "Weekly events");
      assertEquals("weekly", session.received("REALM_EVENT").at(0));
    }
  }

  @Test
  void theShatteredHourOpensOnItsStatus() throws Exception {
    // ISLAND_STATUS time 1830000 ms is 30.5 minutes, shown as '30 minutes remaining'; floor 0
    // shows the star entrance.
    try (var session = enter(SHOP, """
        when\tISLAND\tstatus
        \tISLAND_STATUS\ttrue\t1830000\t0\tfalse\tThe rifts are open.
        """)) {
      GameViewTest.moreAction(session, "The Shattered Hour");
      assertEquals("status", session.received("ISLAND").at(0));
      Session.until(() -> text("OPEN • 30 minutes remaining   |   CROWNFALL STAR ENTRANCE"));
      press(session, "Enter island");
      assertEquals("enter", session.received("ISLAND").at(0));
      // The refresh after entering: 1770000 ms (29.5 minutes) reads 29 minutes, and floor 1
      // replaces the entrance.
      session.server.push(Wire.of("ISLAND_STATUS", true, 1770000, 1, false, "You are on the island."));
      Session.until(() -> text("OPEN • 29 minutes remaining   |   FLOOR 1"));
      // After a status refresh the dialog titled The Shattered Hour still has its × close button.
      assertTrue(Session.edt(() -> session.button(w -> w instanceof TitanDialog d && d.getTitle().equals("The Shattered Hour"), "×") != null), "title bar after a refresh");
    }
  }

  @Test
  void theCookingHearthOpensOnItsDeskText() throws Exception {
    try (var session = enter(SHOP, "")) {
      // Typing the command into chat and clicking say sends it unchanged as a SAY frame.
      Session.edt(() -> { session.panel.chat.setText("\\cooking view"); session.panel.say.doClick(); return null; });
      assertEquals("\\cooking view", session.received("SAY").at(0));
      // DESK_TEXT frames tagged begin, row and end build the hearth; the row's first field, stew,
      // is the recipe id Cook sends.
      for (var frame : List.of(Wire.of("DESK_TEXT", "cooking198.begin", "The hearth is warm."),
          Wire.of("DESK_TEXT", "cooking198.row", "stew\tHearty Stew\t10\tRestores HP\t30\tMeat x2\t15\t0\tstew-art\t40"),
          Wire.of("DESK_TEXT", "cooking198.end")))
        session.server.push(frame);
      Session.until(() -> text("The hearth is warm."));
      press(session, "Cook");
      // Cook sends the id stew followed by 1.
      assertEquals("\\cooking cook stew 1", session.received("SAY").at(0));
    }
  }

  @Test
  void enterAtTheChapelAsksForItsView() throws Exception {
    // Enter at this chapel sends \chapel, and CHAPEL_VIEW's two names show joined as 'Aldric &
    // Mirel'.
    try (var session = enter("60\tRoyal Wedding Chapel\tCHAPEL\tCrownfall\t0\t40", """
        when\tSAY\t\\chapel
        \tCHAPEL_VIEW\tw1\tAldric\tMirel\tvows\troyal\tfalse\ttrue\tfalse
        \tCHAPEL_END
        """)) {
      press(session, "Enter");
      assertEquals("\\chapel", session.received("SAY").at(0));
      Session.until(() -> text("Aldric & Mirel"));
      press(session, "Enter chapel");
      assertEquals("\\chapel enter", session.received("SAY").at(0));
    }
  }

  @Test
  void anErrorStopsTheShopQueueAndLeavingClosesTheShop() throws Exception {
    // The BUY_STACK answer is an ERROR, so the window must show it and enable BUY again.
    try (var session = enter(SHOP, SHELF + "when\tBUY_STACK\n\tERROR\tYou cannot carry more.\n")) {
      press(session, "Enter");
      // Consumes the \enter frame so later reads start after it.
      session.received("SAY");
      var shop = shown(ClassicServices.class);
      Session.until(() -> session.panel.offers.size() == 1);
      mouse(shop, 20, 40);
      press(session, "BUY");
      session.received("BUY_STACK");
      Session.until(() -> text("You cannot carry more.") && session.button(w -> true, "BUY").isEnabled());
      // A ROOM frame for another room must close the open shop.
      session.server.push(Wire.of("ROOM", "21", "Forge Lane", "TOWN"));
      Session.until(() -> !shop.isDisplayable());
      press(session, "Enter");
      assertEquals("\\enter", session.received("SAY").at(0));
      // Pressing Enter again still sends \enter, yet afterwards no showing window holds a
      // ClassicServices panel.
      assertTrue(Session.edt(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing()
          && Session.find(w, ClassicServices.class, s -> true) != null)));
    }
  }

  /** Signs in standing in a room (ROOM fields, then more state lines) with the given answers. */
  static Session enter(String room, String answers) throws Exception {
    // The script answers EMAIL_SELECT with BEGIN, the ROOM line built from room, the SELF line and
    // one carried Iron Dagger, then END; the test's answers follow unchanged, and an empty string
    // leaves only the sign-in.
    var session = new Session("when\tEMAIL_SELECT\n\tBEGIN\n\tROOM\t" + room + "\n\t" + SELF
        + "\n\tITEM\ti1\tIron Dagger\t2\tWEAPON\tfalse\t\t10\tShop pays: 15 gold each; Damage 3\t0\ttrue\n\tEND\n" + answers);
    // Waiting for panel.self ensures the sign-in state has been applied before the test acts.
    session.start().signIn();
    Session.until(() -> session.panel.self != null);
    return session;
  }

  /** Waits for a showing component of that type in any window. */
  static <T extends Component> T shown(Class<T> type) throws Exception {
    // Session.until repeats the search until it finds a match; only showing windows and showing
    // components count, so closed dialogs are ignored.
    return Session.until(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
        .map(w -> Session.find(w, type, Component::isShowing)).filter(c -> c != null).findFirst().orElse(null));
  }

  /** True when a showing window holds a label or text with exactly that text. */
  static boolean text(String text) {
    // Labels must match exactly, while text components only need to contain the text, so a log or
    // text area matches on any part of it.
    return Arrays.stream(Window.getWindows()).filter(Window::isShowing)
        .anyMatch(w -> Session.find(w, JLabel.class, l -> text.equals(l.getText())) != null
            || Session.find(w, JTextComponent.class, t -> t.getText().contains(text)) != null);
  }

  /**
   * Waits for a button with that text in any window, then clicks it on the event thread.
   */
  static void press(Session session, String text) throws Exception {
    var button = Session.until(() -> session.button(w -> true, text));
    Session.edt(() -> { button.doClick(); return null; });
  }

  /** Presses a button that asks for confirmation, then the dialog's answer. */
  static void confirm(Session session, String text, String answer) throws Exception {
    var button = Session.until(() -> session.button(w -> true, text));
    // doClick is queued with invokeLater because a button that opens a modal dialog blocks the
    // event thread until the dialog closes; the test thread can then find and press the answer.
    SwingUtilities.invokeLater(button::doClick);
    press(session, answer);
  }

  /**
   * Sends a press and a release with button 1 at (x, y) straight to the target; no MOUSE_CLICKED
   * follows, so the target must react to press or release.
   */
  static void mouse(Component target, int x, int y) throws Exception {
    Session.edt(() -> {
      for (int type : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        target.dispatchEvent(new MouseEvent(target, type, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
      return null;
    });
  }
}
