/*
 * Clan, estates and fortress from the program's start: the clan book of the Clan button
 * on the clan state the stand-in sends after sign-in, each page's requests and replies, the clan
 * estate frames of the Emporium, the clan invitation, the Monthly Fortress War and the Universal
 * Guild of Enter; then the rules of the clan state and ranks.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

/**
 * Drives the client through a scripted server conversation to check the clan book, the Emporium's
 * clan estate page, clan invitations, the fortress war window and the guild window. SCENARIO pairs
 * each client request with the frames sent back. CLAN is pushed once after sign-in, so the tests
 * begin from a leader's clan with three members and one war. All tests share one static Session,
 * so windows opened and state pushed by one test remain for the next. Each test therefore reopens
 * the book through book() and waits for its requests with expect(), which passes over older frames
 * of the same op.
 */
class ClanTest {
  /**
   * Each "when" line names a request op and its leading fields, and the indented lines under it
   * are the frames answered to it. The EMAIL_SELECT block answers sign-in with a guild room, the
   * player and two guild lessons: one Available at 4 of 15 and one Completed. Only the Available
   * one later appears as a row in the guild table.
   */
  static final String SCENARIO = """
      when\tEMAIL_SELECT
      \tBEGIN
      \tROOM\t7\tUniversal Guild of Moon Hall\tGUILD\t\t0\t0
      \tSELF\tAldric\tHuman\tMale\t80\t120
      \tESTATE_GUILD\tswords\tSchool of Swords\tfalse\t4\t900\t1200\tSharper blades.\tNone\tAvailable
      \tESTATE_GUILD\tprayer\tSchool of Prayer\ttrue\t15\t0\t0\tDevotion.\tNone\tCompleted
      \tEND
      when\tSAY\t\\clan_codex_standing
      \tCODEX_STANDING\t1200\t340\t1\t2\t1\t0\t1\t5\t3
      when\tSAY\t\\clan_codex_member "Mirel"
      \tCLAN_CODEX_PORTRAIT\tMirel\tportrait-Human.png\tHuman\t9\t500\t5\t2025-06-11T18:00:00Z\t2026-01-04T20:00:00Z\t3
      when\tSAY\t\\clan_codex_log 1
      \tCODEX_LOG_BEGIN\t1\t2
      \tCODEX_LOG_LINE\t2026-01-04 20:15 | Mirel | Bar | Deposit
      \tCODEX_LOG_LINE\t3 x Small Life Elixir (2 to 5)
      \tCODEX_LOG_END
      when\tSAY\t\\clan_codex_wars
      \tCODEX_RIVALS_BEGIN
      \tCODEX_RIVAL\tIronclaw\tAt war
      \tCODEX_RIVAL\tDawnguard\tAt peace
      \tCODEX_RIVALS_END
      when\tSAY\t\\clan_codex_lands
      \tCODEX_LANDS_BEGIN
      \tCODEX_LAND\tCrownfall\tTown\tMoonlit Order\tIronclaw\t1998\t1767312000000\t1767333600000
      \tCODEX_LANDS_END
      when\tSAY\t\\clan_codex_estate
      \tEMPORIUM\ttrue\t40\tMoonlit Order\tLeader\tkeep\tNightfall Keep\t0\ttrue
      when\tSAY\t\\fortress
      \tFORT_BEGIN\tSeason 3\t0\t\tMoonlit Order\tLeader\tfalse
      \tFORT_MATERIAL\t42174\tIron\t120\t5
      \tFORT_REWARD\tr1\t2
      """;
  /** The clan state the stand-in sends after sign-in: CLAN_INFO, then its members and wars. */
  static final List<Wire.Frame> CLAN = List.of(
      Wire.of("CLAN_INFO", "c1", "Moonlit Order", "Leader", "Hunt at dusk.", 25000, 40, 3, 1200, 20, 4, "Storage: 12 of 50", "", ""),
      Wire.of("CLAN_MEMBER", "Aldric", "Aldric", "Leader", true), Wire.of("CLAN_MEMBER", "Mirel", "Mirel", "Deputy", true),
      Wire.of("CLAN_MEMBER", "Tobin", "Tobin", "Recruit", false), Wire.of("CLAN_WAR", "Ironclaw", "At war"));
  /**
   * One session for the whole class, opened in signIn and closed in close, so windows and pushed
   * clan state carry over from test to test.
   */
  static Session session;

  @BeforeAll
  static void signIn() throws Exception {
    // Starting and signing in makes the client send EMAIL_SELECT, which the scenario answers with
    // the room, player and lessons.
    session = new Session(SCENARIO).start().signIn();
    // The clan state goes out as plain frames after sign-in, and
    // clanInfoStartsTheClanStateAndTheRankGatesTheBook pushes the same list again to restore it.
    CLAN.forEach(session.server::push);
    // Waits for all three members and the one war before any test runs. The Members page later
    // lists only Aldric and Mirel, the two member frames whose last field is true.
    Session.until(() -> session.panel.clanMembers.size() == 3 && session.panel.clanWars.size() == 1);
  }

  @AfterAll
  static void close() throws Exception {
    session.close();
  }

  @Test
  void clanButtonOpensTheBookOnTheClanStateAndManagesMembers() throws Exception {
    // Opening on Overview sends the standing request, and its CODEX_STANDING reply fills the
    // standing text, where 340 appears as prestige.
    var clan = book("Overview");
    expect("SAY", "\\clan_codex_standing");
    assertEquals("Clan — Moonlit Order", clan.heading.getText());
    Session.until(() -> clan.pagesUI.standing.getText().contains("Prestige   340"));
    tab(clan, "Members");
    // m.at(1) reads the second field of each member frame. Tobin, whose frame ends in false, is
    // not among the visible members.
    assertEquals(List.of("Aldric", "Mirel"), clan.visibleMembers.stream().map(m -> m.at(1)).toList());
    Session.edt(() -> {
      // Clicking row 0 and then row 1 leaves Mirel selected, so the detail request and the later
      // kick both name Mirel.
      clan.spread.rows[0].doClick();
      clan.spread.rows[1].doClick();
      return null;
    });
    expect("SAY", "\\clan_codex_member \"Mirel\"");
    // The portrait reply's race and level fields, Human and 9, make up this detail line.
    Session.until(() -> clan.detailText.getText().equals("Human   ·   Level 9"));
    Session.click(Session.edt(() -> clan.spread.tiles.stream().filter(b -> b.getText().equals("Kick")).findFirst().orElseThrow()));
    // Kick first asks for confirmation, and only answering OK lets the kick command go out.
    session.answer("OK");
    expect("SAY", "\\clan_kick \"Mirel\"");
    tab(clan, "Treasury");
    Session.edt(() -> {
      // The filter accepts any text field, so this takes the field Session.find returns from the
      // left treasury page, and the amount 500 goes out quoted.
      Session.find(clan.left, JTextField.class, f -> true).setText("500");
      button(clan.left, "Deposit Gold").doClick();
      return null;
    });
    expect("SAY", "\\cb_deposit \"500\"");
  }

  @Test
  void barLogPagesThroughTheClanHistory() throws Exception {
    var clan = book("Bar Log");
    expect("SAY", "\\clan_codex_log 1");
    // The log line "3 x Small Life Elixir (2 to 5)" is shown with a multiplication sign and
    // padding before the range. CODEX_LOG_BEGIN 1 2 gives the page line "Page 1 of 2".
    Session.until(() -> clan.log.getText().contains("3 × Small Life Elixir     (2 to 5)"));
    assertEquals("Page 1 of 2   ·   Eastern time", clan.logPage.getText());
    Session.edt(() -> { clan.next.doClick(); return null; });
    expect("SAY", "\\clan_codex_log 2");
    // Page two arrives as a SCROLL_TEXT frame. Its first text line, "Page 2 of 2", is not left in
    // the log, only the item line is. Being the last page, it enables Previous and disables Next.
    session.server.push(Wire.of("SCROLL_TEXT", "", "Page 2 of 2\n9 x Iron (1 to 10)", "2", "2", "clan_storage_log"));
    Session.until(() -> clan.log.getText().equals("9 × Iron     (1 to 10)") && clan.prev.isEnabled() && !clan.next.isEnabled());
  }

  @Test
  void warsPageListsRivalsAndDeclaresWar() throws Exception {
    var clan = book("Wars");
    expect("SAY", "\\clan_codex_wars");
    // Both CODEX_RIVAL entries fill the rival picker, while the wars text holds one line per war,
    // with name and state joined by a dot.
    Session.until(() -> clan.pagesUI.rivals.getItemCount() == 2);
    assertEquals("Ironclaw   ·   At war\n", clan.pagesUI.wars.getText());
    Session.click(Session.edt(() -> button(clan.right, "Declare war")));
    session.answer("OK");
    // After the declaration the page asks for the rivals list again. A pushed CLAN_WAR frame makes
    // it ask once more, as the expectation after the push shows.
    expect("SAY", "\\startwar \"Ironclaw\"");
    expect("SAY", "\\clan_codex_wars");
    session.server.push(Wire.of("CLAN_WAR", "Dawnguard", "Challenged"));
    expect("SAY", "\\clan_codex_wars");
  }

  @Test
  void siegesPageShowsTheClanLandsAndItsActions() throws Exception {
    var clan = book("Sieges");
    expect("SAY", "\\clan_codex_lands");
    // The land's two millisecond fields appear as ISO instants on the Start and End lines. The
    // land's last numeric field before them, 1998, appears as the flag square.
    Session.until(() -> clan.territory.getText().startsWith("Crownfall — Town\nOwner: Moonlit Order    Attacker: Ironclaw"
        + "\nFlag square: 1998\nStart: 2026-01-02T00:00:00Z\nEnd: 2026-01-02T06:00:00Z"));
    Session.edt(() -> {
      Session.find(clan.right, JTextField.class, f -> true).setText("Crownfall");
      button(clan.right, "Declare siege in 24 hours").doClick();
      // Both buttons are clicked in one EDT block, so the siege command for the typed land is sent
      // before siege_time 0.
      button(clan.right, "Save six-hour blackout").doClick();
      return null;
    });
    expect("SAY", "\\set_siege \"Crownfall\"");
    expect("SAY", "\\siege_time 0");
  }

  @Test
  void settingsAndMemberLimitsGoOutAsClanCommands() throws Exception {
    var clan = book("Clan Estate");
    Session.click(Session.edt(() -> button(clan.right, "Estate name")));
    // The name prompt is answered OK with "Moon Hall", which is quoted into the setting command.
    session.answer("OK", "Moon Hall");
    expect("SAY", "\\clan_codex_setting name \"Moon Hall\"");
    tab(clan, "Members");
    Session.edt(() -> { clan.spread.rows[1].doClick(); return null; });
    // The limits tile can exist before it is enabled, so the wait returns it only once it is
    // enabled, after Mirel's row is selected.
    var limits = Session.until(() -> {
      var tile = clan.spread.tiles.stream().filter(b -> b.getText().equals("Withdrawal limits…")).findFirst();
      return tile.isPresent() && tile.get().isEnabled() ? tile.get() : null;
    });
    Session.click(limits);
    // The two prompts get 250 gold and then 5 platinum, and these go out as two separate commands
    // in that order.
    session.answer("OK", "250", "5");
    expect("SAY", "\\clan_gold_limit \"Mirel\" 250");
    expect("SAY", "\\clan_platinum_limit \"Mirel\" 5");
  }

  @Test
  void estateTabShowsTheEstateAndItsCustomizerSendsSettings() throws Exception {
    var clan = book("Clan Estate");
    expect("SAY", "\\clan_codex_estate");
    // The EMPORIUM reply's active flag and estate name Nightfall Keep make up this line.
    Session.until(() -> clan.pagesUI.estateInfo.getText().equals("Active · Nightfall Keep"));
    // The third field holds tab-separated service rows joined by newlines. The editor takes its
    // level from 120 and its selected creature from the wolf entry.
    session.server.push(Wire.of("ESTATE_DETAILS", "Nightfall Keep", "0", "12\t0\tSHOP\tMarket\n40\t0\tPATH\tSanctuary Walk",
        "wolf\tMoon wolf", "120", "wolf"));
    var editor = clan.pagesUI.editor;
    Session.until(() -> editor.level.getValue().equals(120) && editor.to.getItemCount() == 1);
    assertEquals("Moon wolf", editor.creatures.getSelectedItem().toString());
    Session.click(Session.edt(() -> button(clan.right, "Hunting, buildings and equipment artwork…")));
    // The customizer opens in a dialog. Moving the service sends the place setting with 12 and 40,
    // the leading numbers of the two service rows.
    var save = Session.until(() -> session.button(w -> w instanceof JDialog, "Move selected service"));
    Session.edt(() -> { save.doClick(); return null; });
    expect("SAY", "\\clan_codex_setting place \"12 40\"");
    // The notice shown after the move is answered so that the dialog does not stay open.
    session.answer("OK");
  }

  @Test
  void emporiumClanEstatesTabGetsTheEstateFrames() throws Exception {
    var panel = session.panel;
    Session.edt(() -> { panel.emporiumButton.doClick(); return null; });
    // The storefront is looked up from the panel on every poll until it exists and is showing.
    var store = Session.until(() -> Emporium178.of(panel) != null && Emporium178.of(panel).isShowing() ? Emporium178.of(panel) : null);
    Session.edt(() -> {
      // The Clan Estates page button is found by its position in Emporium178.NAMES, not by its
      // text.
      store.buttons.get(List.of(Emporium178.NAMES).indexOf("Clan Estates")).doClick();
      button(store, "MANAGE MY CLAN ESTATE").doClick();
      return null;
    });
    var view = panel.emporiumView;
    // A reset, then one destination, one offer and details whose name contains "<". The details
    // text shows that character escaped as "&lt;".
    for (var frame : List.of(Wire.of("ESTATE_DEST_RESET"), Wire.of("ESTATE_DESTINATION", "inn", "Estate inn"),
        Wire.of("ESTATE_OFFER", "keep", "Nightfall Keep", "", "1400.00", "0"),
        Wire.of("ESTATE_DETAILS", "Keep <3", "0", "", "", "380", "", "", "Moon blade\tA blade\tportrait-Human.png\t380")))
      session.server.push(frame);
    Session.until(() -> view.destinations.getItemCount() == 1 && view.details.getText().contains("Keep &lt;3"));
    assertTrue(Session.edt(() -> store.estates.isShowing() && view.landPrices.get("keep").isShowing()));
    // Restyled in the Emporium's larger font, each package card still gets its full height.
    var card = view.landPrices.get("keep").getParent().getParent();
    // Layout can settle after the restyling, so the wait repeats until the card's height equals
    // its preferred height.
    Session.until(() -> card.getHeight() == card.getPreferredSize().height);
    assertEquals("$1400.00 USD · Permanent ownership", view.landPrices.get("keep").getText());
    // The Emporium's customizer has no skin: its preview card is read from ds.home instead.
    Session.until(() -> Session.find(view.editor.previews, javax.swing.JLabel.class, l -> l.getIcon() != null) != null);
    Session.edt(() -> { button(view, "Visit selected facility").doClick(); return null; });
    // Visit sends ESTATE_TRAVEL with the selected destination's key, inn, as its first field.
    assertEquals("inn", session.received("ESTATE_TRAVEL").at(0));
    Session.click(Session.edt(() -> button(view, "Preview package layouts")));
    var preview = Session.until(() -> session.button(w -> w instanceof JDialog d && d.getTitle().equals("Clan estate preview"), "OK"));
    var layouts = Session.edt(() -> Session.find(SwingUtilities.getWindowAncestor(preview), EstatePreview59.class, p -> p.isShowing()));
    // The layouts panel must end up exactly at its preferred size inside the preview dialog.
    assertEquals(layouts.getPreferredSize(), Session.edt(layouts::getSize));
    Session.edt(() -> {
      preview.doClick();
      // Closing the preview and disposing the Titan Emporium leaves no store window open for later
      // tests.
      TitanDialog.find(SwingUtilities.getWindowAncestor(panel), "Titan Emporium").dispose();
      return null;
    });
  }

  @Test
  void clanInvitationSendsTheAnswerAndCloses() throws Exception {
    session.server.push(Wire.of("CLAN_INVITE", "Ironclaw"));
    var decline = Session.until(() -> session.button(w -> w instanceof TitanDialog d && d.getTitle().equals("Clan invitation"), "Decline"));
    Session.edt(() -> { decline.doClick(); return null; });
    // Declining sends the inviting clan's name and false as the answer's two fields, then closes
    // the dialog.
    assertEquals(List.of("Ironclaw", "false"), session.received("CLAN_INVITE_ANSWER").fields());
    assertFalse(Session.edt(decline::isShowing));
  }

  @Test
  void fortressWarOpensOnTheAnswerToFortressAndSendsItsRequests() throws Exception {
    var clan = book("Sieges");
    Session.edt(() -> { button(clan.right, "Monthly Fortress War").doClick(); return null; });
    expect("SAY", "\\fortress");
    // Waits until the fortress window shows and its single FORT_REWARD row has arrived, which is
    // the reply's last frame.
    var fortress = Session.until(() -> session.panel.fortress != null && session.panel.fortress.isShowing()
        && session.panel.fortress.rewards.getRowCount() == 1 ? session.panel.fortress : null);
    assertEquals("Fortress War — Season 3 | —", fortress.heading.getText());
    // The material name comes from FORT_MATERIAL. The reward row's second column reads Silver,
    // although the frame carries only r1 and 2.
    assertEquals(List.of("Iron", "Silver"), List.of(fortress.materials.getValueAt(0, 1), fortress.rewards.getValueAt(0, 1)));
    // Head Admin is disabled while FORT_BEGIN's last field is false, and the later push with true
    // enables it.
    assertFalse(fortress.tabs.isEnabledAt(fortress.tabs.indexOfTab("Head Admin")));
    Session.edt(() -> {
      button(fortress, "Check in").doClick();
      button(fortress, "Start registered war").doClick();
      button(fortress, "Refresh").doClick();
      return null;
    });
    // The next two FORT frames are checkin and then view, so Start registered war sent no FORT
    // frame between them.
    assertEquals(List.of("checkin", "", ""), session.received("FORT").fields());
    assertEquals(List.of("view", "", ""), session.received("FORT").fields(), "admin actions stay unsent");
    // A new FORT_BEGIN empties the materials table, and with rank Private, Register clan is
    // disabled.
    session.server.push(Wire.of("FORT_BEGIN", "Season 3", "0", "", "Moonlit Order", "Private", "true"));
    Session.until(() -> fortress.materials.getRowCount() == 0 && fortress.tabs.isEnabledAt(fortress.tabs.indexOfTab("Head Admin")));
    assertFalse(Session.edt(() -> button(fortress, "Register clan").isEnabled()));
  }

  @Test
  void universalGuildOpensWithEnterAndTeachesItsLessons() throws Exception {
    var panel = session.panel;
    // In the guild room, Enter opens the Universal Guild window from the lessons sent at sign-in.
    press("Enter");
    var table = Session.until(() -> {
      var window = TitanDialog.find(SwingUtilities.getWindowAncestor(panel), "Universal Guild");
      return window == null ? null : Session.find(window, JTable.class, JTable::isShowing);
    });
    // The swords lesson shows its level as 4 / 15, and the Completed prayer lesson does not take a
    // row before it.
    assertEquals(List.of("School of Swords", "4 / 15"), Session.edt(() -> List.of(table.getValueAt(0, 0), table.getValueAt(0, 1))));
    Session.edt(() -> {
      table.setRowSelectionInterval(0, 0);
      button(table.getTopLevelAncestor(), "Learn selected lesson").doClick();
      return null;
    });
    // TRAIN carries the lesson's key, not its display name.
    assertEquals("swords", session.received("TRAIN").at(0));
    session.server.push(Wire.of("ESTATE_GUILD", "swords", "School of Swords", "false", "15", "0", "0", "Sharper blades.", "None", "Completed"));
    // Once swords is pushed as Completed, no lesson is left to list.
    Session.until(() -> table.getRowCount() == 0);
    // In a TOWN room Enter no longer opens the guild window but sends the enter command.
    session.server.push(Wire.of("ROOM", "8", "Moon Hall courtyard", "TOWN"));
    Session.until(() -> panel.room.at(0).equals("8"));
    press("Enter");
    expect("SAY", "\\enter");
  }

  @Test
  void clanInfoStartsTheClanStateAndTheRankGatesTheBook() throws Exception {
    var clan = book("Overview");
    // A CLAN_INFO with rank Private, then one member, replaces the member list and clears the
    // wars.
    session.server.push(Wire.of("CLAN_INFO", "c1", "Moonlit Order", "Private", "Hunt at dusk.", "25000", "40", "3", "1200", "20",
        "4", "Storage: 12 of 50", "", ""));
    session.server.push(Wire.of("CLAN_MEMBER", "Aldric", "Aldric", "Private", "true"));
    Session.until(() -> clan.rank.equals("Private") && clan.members.size() == 1);
    assertTrue(session.panel.clanWars.isEmpty());
    // Private rank has no Set clan message button, so the lookup returns null.
    assertNull(Session.edt(() -> button(clan, "Set clan message")));
    tab(clan, "Bar Log");
    // The Bar Log page shows this refusal in place of the history at this rank.
    assertEquals("Only the clan leader, deputy and advisor can read this history.", clan.log.getText());
    tab(clan, "Members");
    assertNotNull(Session.edt(() -> clan.spread.tiles.stream().filter(b -> b.getText().equals("Leave clan")).findFirst().orElse(null)));
    // A CLAN_INFO with no fields ends the clan state, so the heading falls back to "Clan" and the
    // members empty.
    session.server.push(Wire.of("CLAN_INFO"));
    Session.until(() -> clan.heading.getText().equals("Clan") && clan.members.isEmpty());
    // Pushing CLAN again restores the leader state with three members and one war.
    CLAN.forEach(session.server::push);
    Session.until(() -> clan.rank.equals("Leader") && session.panel.clanWars.size() == 1);
  }

  /** Opens the clan book with the Clan button (or brings it forward) and shows one of its pages. */
  static ClassicClan book(String page) throws Exception {
    // The book is taken from panel.clanView only once it is showing, so a click that has not yet
    // opened it is waited out.
    press("Clan");
    var clan = Session.until(() -> session.panel.clanView != null && session.panel.clanView.isShowing() ? session.panel.clanView : null);
    tab(clan, page);
    return clan;
  }

  /**
   * Pages are looked up by title in clan.index, so a title with no entry there gives no button to
   * click and the test fails.
   */
  static void tab(ClassicClan clan, String page) throws Exception {
    Session.edt(() -> { clan.index.get(page).doClick(); return null; });
  }

  /**
   * Clicks the first navigation button whose text matches exactly, and orElseThrow fails the test
   * when none does.
   */
  static void press(String navigation) throws Exception {
    Session.edt(() -> {
      session.panel.navigation.stream().filter(b -> b.getText().equals(navigation)).findFirst().orElseThrow().doClick();
      return null;
    });
  }

  /**
   * The text must match exactly. Whatever Session.find returns is passed back, including null,
   * which the rank test relies on.
   */
  static AbstractButton button(Container root, String text) {
    return Session.find(root, AbstractButton.class, b -> text.equals(b.getText()));
  }



  /** The next frame with that op whose first fields are these (earlier ones are skipped). */
  static Wire.Frame expect(String op, String... first) throws Exception {
    // Each received call yields a further frame of the op, so frames that do not match are
    // consumed and later waits cannot see them. Only as many leading fields as are given are
    // compared: ("SAY", "\\clan_codex_log 1") matches any SAY frame whose first field is that
    // text.
    while (true) {
      var frame = session.received(op);
      var fields = frame.fields();
      if (fields.size() >= first.length && fields.subList(0, first.length).equals(List.of(first))) return frame;
    }
  }
}
