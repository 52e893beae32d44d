/*
 * Staff tools from the program's start: a Head Admin login (STAFF_ACCESS after
 * EMAIL_SELECT) opens the staff tools from their More actions entries, reaches each section through
 * "Find a staff tool", and the stand-in answers the requests; then the role rules: who gets the
 * tools and which entries, the admin reminder once per login.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

/**
 * Signs in once as a head administrator against a scripted game server and drives the staff tools
 * the way a user would, then checks the frames the client sends back. The shared session opened in
 * signIn serves most tests: each reaches its page through open (a role tab or the workspace
 * search) or entry (a More actions entry), changes widgets on the event thread, and checks
 * outgoing frames with expect. Frames received pile up across tests in any order, so expect
 * matches on leading fields and skips what other tests left behind. The two role tests build their
 * own session from a one-line scenario.
 */
class StaffTest {
  /**
   * Tab-separated script: each when line is followed by indented frames that the tests later see
   * reflected in the views. Inside the text block, \t is a tab and \\ a single backslash, so
   * "\\owner_items_menu" reaches the server as the chat command \owner_items_menu.
   */
  static final String SCENARIO = """
      when\tEMAIL_SELECT
      \tSTAFF_ACCESS\tHEAD_ADMIN\tfalse\tfalse
      when\tSAY\t\\owner_items_menu
      \tOWNER_ITEMS_BEGIN\t0\t2
      \tOWNER_ITEM\t11639\tReturner\tScroll
      \tOWNER_ITEM\t45537\tBlacksmith Oil\tMaterial
      when\tSTAFF_ROSTER\tview
      \tSTAFF_ROSTER_BEGIN
      \tSTAFF_ROSTER\tSeraphine\tHEAD_ADMIN\tADMIN\tOnline
      \tSTAFF_ROSTER\tMirel\tADMIN\tMODERATOR\tOffline
      when\tFAIRPLAY\tview
      \tFAIRPLAY_BEGIN\t
      \tFAIRPLAY_ROW\tf1\t1700000000000\tMallory\tRepetitive shopping\tSame purchase 400 times\tOpen
      when\tCLAN_ADMIN\tview
      \tCLAN_ADMIN_BEGIN
      \tCLAN_ADMIN_ROW\t7\tMoonlit\tMirel\t12\tyes\tno
      when\tPAYMENT_REVIEW\tview
      \tPAYMENT_REVIEW_BEGIN
      \tPAYMENT_REVIEW_ROW\tp1\tMallory\t9.99\tPending\tORDER-1\tMissing capture\t0\t
      \tPAYMENT_REVIEW_END
      when\tSTAFF_DESK\tpayment193_receipts_0
      \tDESK_PAYMENT193_BEGIN\tpayment193_receipts_0|Mallory\tDate\tEntitlement
      \tDESK_PAYMENT193_ROW\tpayment193_receipts_0|Mallory\t2026-01-02\tPro pass
      \tDESK_PAYMENT193_END\tpayment193_receipts_0|Mallory\treceipts\t2\ttrue
      when\tSTAFF_DESK\tinvest161_account
      \tDESK_TEXT\tinvest161_account\tMallory: one account, two characters.
      \tINV_ACCOUNT_BEGIN
      \tINV_CHARACTER\tmallory\tMallory\t120\tSun\tOnline
      when\tSAY\t\\access_list
      \tACCESS_LIST_BEGIN
      \tACCESS_ENTRY\tr1\tAccount\tMallory\t\t\tpermanent\tCheating
      \tACCESS_LIST_END
      when\tSTAFF_PASSWORD
      \tSTAFF_PASSWORD_RESULT\tPassword changed for Mirel.
      when\tSAY\t\\owner_estates status
      \tESTATE_RESET\t1700000000000
      \tESTATE_ROW\te1\tMoonlit\tMirel\trent\t1700086400000\tNov 15\t0
      \tESTATE_END
      when\tSAY\t\\owner_sales status
      \tSALES_ROW\tdouble\tDouble gameplay rewards\tActive — 3 hours left
      """;
  /**
   * Shared by every test except the two role tests, which close their own sessions.
   */
  static Session session;

  @BeforeAll
  static void signIn() throws Exception {
    session = new Session(SCENARIO).start().signIn();
    // Being online does not yet prove that the STAFF_ACCESS reply has built the tools, so tests
    // would otherwise risk a null staffTools.
    Session.until(() -> session.panel.staffTools != null);
  }

  @AfterAll
  static void close() throws Exception {
    // Disposes the client's windows and non-frame windows before stopping the server.
    session.close();
  }

  @Test
  void commandBoardSendsCommandFormsAndCurrencyAdjustment() throws Exception {
    var tools = open("Currency adjustments");
    Session.edt(() -> { tools.target.setText("Mallory"); return null; });
    // Clicked through invokeLater because the button opens a modal dialog; invokeAndWait would
    // block until that dialog closed, so answer polls for it instead.
    Session.click(button(tools.pages.get("Currency adjustments"), "Add / remove currency"));
    // Fills the dialog's text fields in layout order, so the three typed values map to its first
    // three fields.
    session.answer("OK", "Mallory", "500", "");
    expect("SAY", "\\currency_adjust \"Mallory\" \"500\" \"0\"");
    // An owner's form has no reason row: the reason goes out as "Owner action".
    open("Moderation");
    // The target typed on the previous page is still in tools.target, so the warning goes out for
    // that player without retyping it.
    Session.click(button(tools.pages.get("Moderation"), "Warn player"));
    session.answer("OK");
    expect("SAY", "\\warn \"Mallory\" \"Owner action\"");
  }

  @Test
  void workspaceSortsSectionsOntoRoleTabsAndInspectsTheTarget() throws Exception {
    var tools = open("Overview");
    var workspace = (StaffWorkspace207) tools.getClientProperty("workspace207");
    // Own workspace first, then one tab per role from head administrator down, for a HEAD_ADMIN
    // account.
    assertEquals(List.of("My workspace", "Head Administrator", "Administrator", "Head Moderator", "Moderator",
        "Dealer", "Pastor"), Session.edt(() -> IntStream.range(0, workspace.tabs.getTabCount())
            .mapToObj(workspace.tabs::getTitleAt).toList()));
    var moderator = Session.edt(() -> {
      // Index 4 is "Moderator" in the list just asserted, so menu reads the sections that tab
      // offers.
      workspace.tabs.setSelectedIndex(4);
      return menu(workspace);
    });
    assertTrue(moderator.contains("Moderation") && !moderator.contains("Clan Lands"), moderator.toString());
    open("Overview");
    Session.edt(() -> {
      tools.target.setText("Mallory");
      // Clicked synchronously inside edt; a modal dialog opened here would block invokeAndWait.
      button(tools.pages.get("Overview"), "Inspect").doClick();
      return null;
    });
    expect("SAY", "\\player_inspect \"Mallory\"");
  }

  @Test
  void itemBrowserOpensOnTheServerReplyAndGives() throws Exception {
    // No tab is titled "Head Admin", so open falls through to the search and clicks the matching
    // menu button.
    var tools = open("Head Admin");
    Session.edt(() -> { button(tools.pages.get("Head Admin"), "Items — browse, search and give").doClick(); return null; });
    var menu = (ItemMenu69) tools.pages.get("Item catalogue");
    // The items button sends \owner_items_menu, whose scripted reply carries two OWNER_ITEM rows,
    // so two rows mean the reply has been applied.
    Session.until(() -> menu.isShowing() && menu.model.getRowCount() == 2);
    Session.edt(() -> {
      menu.table.setRowSelectionInterval(0, 0);
      menu.player.setText("Mirel");
      // Row 0 is the first OWNER_ITEM (11639) and the count becomes the trailing 2 of the give
      // command.
      menu.count.setValue(2);
      return null;
    });
    Session.click(button(menu, "Give selected item"));
    session.answer("Yes");
    expect("SAY", "\\owner_item_give \"Mirel\" \"11639\" 2");
  }

  @Test
  void staffRolesListTheRosterAndRemoveARole() throws Exception {
    // entry first closes the staff tools window, then clicks the More actions entry, which shows
    // this page.
    entry("Staff roles");
    var roles = (StaffRolesView100) session.panel.staffTools.pages.get("Staff & permissions");
    Session.until(roles::isShowing);
    Session.edt(() -> { button(roles, "Refresh").doClick(); return null; });
    Session.until(() -> roles.model.getRowCount() == 2);
    // Row 1 is the second roster row; the remove frame carries its name and its first role column,
    // ADMIN.
    Session.edt(() -> { roles.table.setRowSelectionInterval(1, 1); return null; });
    Session.click(button(roles, "Remove role"));
    session.answer("Yes");
    expect("STAFF_ROSTER", "remove", "Mirel", "ADMIN");
  }

  @Test
  void securityReviewResolvesSignalsAndPlayersAnswerVerification() throws Exception {
    entry("Security review");
    var review = (FairPlayView101) session.panel.staffTools.pages.get("Security review");
    Session.until(review::isShowing);
    Session.edt(() -> { button(review, "Refresh").doClick(); return null; });
    // The scripted FAIRPLAY reply has one row, id f1, which Mark reviewed sends back with
    // "Reviewed".
    Session.until(() -> review.rows.getRowCount() == 1);
    Session.edt(() -> {
      review.table.setRowSelectionInterval(0, 0);
      button(review, "Mark reviewed").doClick();
      return null;
    });
    expect("FAIRPLAY", "resolve", "f1", "Reviewed");
    // Pushed without a request; the client shows a dialog whose Send response button returns the
    // typed code.
    session.server.push(Wire.of("FAIRPLAY_CHALLENGE", "K7Q2"));
    session.answer("Send response", "K7Q2");
    expect("FAIRPLAY_RESPONSE", "K7Q2");
  }

  @Test
  void clanAdministrationListsClansAndCreatesOne() throws Exception {
    var tools = open("Clan administration");
    var clans = (ClanAdminView104) tools.pages.get("Clan administration");
    Session.edt(() -> { button(clans, "Refresh").doClick(); return null; });
    Session.until(() -> clans.model.getRowCount() == 1);
    Session.click(button(clans, "Create clan & add logo…"));
    // The create dialog's two fields go out in order as owner then clan name.
    session.answer("OK", "Mirel", "Moonlit");
    expect("CLAN_ADMIN", "create", "Mirel", "Moonlit");
  }

  @Test
  void contentEditorSearchesATableAndSavesARecord() throws Exception {
    // Content editor sits on the head administrator tab; clickMenu clicks it later because it
    // opens modal dialogs.
    open("Head Administrator");
    clickMenu("Content editor");
    // Accepts the first dialog as it stands; the expected frame shows that default choice as
    // "Items".
    session.answer("OK");
    session.answer("OK", "Returner");
    expect("CONTENT_LIST", "Items", "Returner");
    // The header frame carries tab-joined column names and a token, r7, that the client returns
    // unchanged in CONTENT_SAVE.
    session.server.push(Wire.of("CONTENT_BEGIN", "Items", "id\tname\tprice", "r7"));
    session.server.push(Wire.of("CONTENT_ROW", "11639", "11639\tReturner\t10"));
    session.server.push(Wire.of("CONTENT_END"));
    selectList("Edit selected");
    session.answer("Edit selected");
    // The edit dialog's fields follow the columns id, name, price; changing price to 12 gives the
    // saved row "11639\tReturner\t12".
    session.answer("OK", "11639", "Returner", "12");
    expect("CONTENT_SAVE", "Items", "11639", "r7", "11639\tReturner\t12");
  }

  @Test
  void paymentReviewListsOrdersAndPausesChecks() throws Exception {
    entry("Payment review");
    // Showing the page sends the view request itself; the scripted reply holds one order, p1.
    expect("PAYMENT_REVIEW", "view");
    // selectList picks the first order in the dialog holding Pause checks before that button is
    // pressed.
    selectList("Pause checks");
    session.answer("Pause checks");
    session.answer("OK", "Checked with the merchant");
    expect("PAYMENT_REVIEW", "pause", "p1", "Checked with the merchant");
  }

  @Test
  void paymentHistoryShowsOnlyRepliesToTheCurrentRequest() throws Exception {
    var tools = open("Payment history");
    var history = (PaymentReviewPanel193) tools.pages.get("Payment history");
    Session.edt(() -> {
      tools.target.setText("Mallory");
      history.load.doClick();
      return null;
    });
    // The reply frames are tagged "payment193_receipts_0|" plus the target, which ties them to
    // this request.
    expect("STAFF_DESK", "payment193_receipts_0", "Mallory", "");
    // BEGIN, one ROW and an END carrying "2" and "true" produce this status.
    Session.until(() -> history.status.getText().equals("Page 1 — 2 records"));
    // Tagged with another request (audit), so the row must be dropped: the count below stays at 1.
    session.server.push(Wire.of("DESK_PAYMENT193_ROW", "payment193_audit_0|Mallory", "late", "row"));
    // An error tagged with the current request replaces the status text.
    session.server.push(Wire.of("DESK_PAYMENT193_ERROR", "payment193_receipts_0|Mallory", "Done."));
    Session.until(() -> history.status.getText().equals("Done."));
    assertEquals(1, Session.edt(history.model::getRowCount));
    assertTrue(Session.edt(history.next::isEnabled));
  }

  @Test
  void investigationsDeskLoadsAnAccountReport() throws Exception {
    var tools = open("Investigations");
    var desk = (StaffInvestigationView161) tools.pages.get("Investigations");
    Session.edt(() -> {
      tools.target.setText("Mallory");
      button(desk, "Load").doClick();
      return null;
    });
    // The trailing "0" is part of the load request; the scripted reply fills the report text and
    // one character row.
    expect("STAFF_DESK", "invest161_account", "Mallory", "0");
    Session.until(() -> desk.characters.getRowCount() == 1);
    assertEquals("Mallory: one account, two characters.", Session.edt(desk.report::getText));
  }

  @Test
  void accessRestrictionsPreviewAppliesAndListsBans() throws Exception {
    var tools = open("Overview");
    // Pushed without a request; the preview makes the body offer the apply button, which is looked
    // for by polling.
    session.server.push(Wire.of("ACCESS_PREVIEW", "Mallory", "Mallory", "Account", "Mallory, Mal2", "", "", "false", ""));
    var apply = Session.until(() -> button(tools.body, "Review and apply restriction"));
    Session.click(apply);
    session.answer("OK");
    // The restriction type comes from the preview's "Account" field; an owner sends "Owner action"
    // as the reason.
    expect("SAY", "\\access_apply \"Mallory\" account 7 \"Owner action\"");
    Session.edt(() -> { button(tools.body, "Manage existing restrictions").doClick(); return null; });
    // Manage existing restrictions sends \access_list; the scripted reply has one entry, whose
    // name lands in column 1.
    var table = Session.until(() -> Session.find(tools.body, JTable.class, t -> t.getRowCount() == 1));
    assertEquals("Mallory", Session.edt(() -> table.getValueAt(0, 1)));
  }

  @Test
  void passwordResetSendsTheNewPasswordAndShowsTheResult() throws Exception {
    var tools = open("Account recovery");
    var reset = (StaffPasswordView109) tools.pages.get("Account recovery");
    Session.edt(() -> {
      reset.name.setText("Mirel");
      reset.password.setText("newpass123");
      reset.confirm.setText("newpass123");
      return null;
    });
    Session.click(button(reset, "Change password"));
    session.answer("Yes");
    expect("STAFF_PASSWORD", "Mirel", "newpass123");
    // The status shows the text of the scripted STAFF_PASSWORD_RESULT.
    Session.until(() -> reset.status.getText().equals("Password changed for Mirel."));
  }

  @Test
  void clanLandsLoadWhenShownAndAddRentalDays() throws Exception {
    var tools = open("Clan Lands");
    // Showing the page sends the status command with no button press.
    expect("SAY", "\\owner_estates status");
    var lands = (EstateStaffPanel187) tools.pages.get("Clan Lands");
    Session.until(() -> lands.model.getRowCount() == 1);
    Session.edt(() -> { lands.table.setRowSelectionInterval(0, 0); return null; });
    Session.click(button(lands, "Add days"));
    session.answer("OK");
    // The last argument repeats the time field of the selected scripted ESTATE_ROW; the dialog's
    // defaults give the 1.
    expect("SAY", "\\owner_estates add \"e1\" 1 1700086400000");
  }

  @Test
  void salesLoadStatusWhenShownAndStartAPromotion() throws Exception {
    var tools = open("Sales & bonuses");
    expect("SAY", "\\owner_sales status");
    var sales = (SalesPanel185) tools.pages.get("Sales & bonuses");
    // Labels are keyed by the first SALES_ROW field, and the key "double" shows the row's third
    // field.
    Session.until(() -> sales.labels.get("double").getText().equals("Active — 3 hours left"));
    // button returns the first Start in component order, which here sends the lottery start.
    Session.edt(() -> { button(sales, "Start").doClick(); return null; });
    expect("SAY", "\\owner_sales lottery start 1");
  }

  @Test
  void personalArtifactTransferOpensInlineAndSends() throws Exception {
    var tools = open("Owner controls");
    Session.edt(() -> { button(tools.pages.get("Owner controls"), "Transfer personal artifact").doClick(); return null; });
    var act = Session.until(() -> button(tools.body, "Transfer ownership..."));
    Session.edt(() -> {
      // Session.fields lists the inline form's plain text fields in layout order, skipping spinner
      // editors.
      var fields = Session.fields(tools.body);
      fields.get(0).setText("Mirel");
      fields.get(1).setText("Mallory");
      fields.get(2).setText("A-100");
      return null;
    });
    Session.click(act);
    session.answer("OK");
    // The first two typed values come out in reverse order in the command.
    expect("SAY", "\\owner_art_transfer \"Mallory\" \"Mirel\" \"A-100\" \"Owner action\"");
  }

  @Test
  void proChestSaleTypedInChatLeavesAsRealmEvent() throws Exception {
    Session.edt(() -> {
      // A chat command typed and said like normal chat goes out as a REALM_EVENT frame, not as
      // SAY.
      session.panel.chat.setText("\\owner_pro_sale 48");
      session.panel.say.doClick();
      return null;
    });
    expect("REALM_EVENT", "pro sale 48");
  }

  @Test
  void passManagementListsPassRecords() throws Exception {
    var tools = open("Pass Management");
    var passes = (PassAdmin210) tools.pages.get("Pass Management");
    Session.edt(() -> { button(passes, "Refresh").doClick(); return null; });
    // Desk arguments are encoded with PassAdmin210.enc, so the page number "0" is compared in that
    // form.
    expect("STAFF_DESK", "pass210_list", "", PassAdmin210.enc("0"));
    session.server.push(Wire.of("DESK_TEXT", "pass210", encoded("r1", "Mirel", "Pro pass", "pro", "Active", "", "2026-12-31", "3", "Shop")));
    // The page frame "0\t1\t1" yields the status "Showing 1–1 of 1 matching passes."
    session.server.push(Wire.of("DESK_TEXT", "pass210_page", "0\t1\t1"));
    Session.until(() -> passes.status.getText().equals("Showing 1–1 of 1 matching passes."));
    // Column 1 shows the second encoded cell.
    assertEquals("Mirel", Session.edt(() -> passes.model.getValueAt(0, 1)));
  }

  @Test
  void referralManagementApprovesTheSelectedReferral() throws Exception {
    var tools = open("Referral Management");
    var referrals = (ReferralAdmin210) tools.pages.get("Referral Management");
    Session.edt(() -> { button(referrals, "Refresh").doClick(); return null; });
    expect("STAFF_DESK", "pass210_referrals", "", "");
    session.server.push(Wire.of("DESK_TEXT", "referrals210", encoded("k9", "Newbie", "Mirel", "Pending", ""), "1"));
    Session.until(() -> referrals.model.getRowCount() == 1);
    Session.edt(() -> { referrals.table.setRowSelectionInterval(0, 0); return null; });
    Session.click(button(referrals, "Approve referral"));
    session.answer("OK");
    // The approve request carries the selected row's id, k9, encoded.
    expect("STAFF_DESK", "pass210_referral_approve", PassAdmin210.enc("k9"), "");
  }

  @Test
  void artworkRequestsGoToTheWorkshopOrCertificateApprovals() throws Exception {
    var tools = open("Artwork workshop");
    expect("STAFF_DESK", "staff207_art_list", "", "");
    // Two encoded rows, one per line: an avatar request and a certificate request.
    session.server.push(Wire.of("DESK_TEXT", "staff207_art",
        encoded("q1", "avatar", "Mirel", "", "Ann", "Pending", "upload-avatar-1.png", "650")
            + "\n" + encoded("q2", "certificate", "Mirel", "Us", "Ann", "Pending", "upload-certificate-2.png", "0")));
    var workshop = (StaffArtwork207) tools.pages.get("Artwork workshop");
    var certificates = (StaffArtwork207) tools.pages.get("Certificate approvals");
    // The same reply feeds two pages, each keeping only its own kind, so each shows one row.
    Session.until(() -> workshop.model.getRowCount() == 1 && certificates.model.getRowCount() == 1);
    assertEquals("certificate", Session.edt(() -> certificates.model.getValueAt(0, 1)));
  }

  @Test
  void treasureTidesLoadsOnItsEventsTab() throws Exception {
    var tools = open("Events");
    var tides = (TreasureTidesPanel197) tools.getClientProperty("tides197");
    // Tab 1 of the Events page holds the tides panel; selecting it sends the status and an empty
    // search.
    Session.edt(() -> { ((JTabbedPane) tools.pages.get("Events")).setSelectedIndex(1); return null; });
    expect("SAY", "\\tides status");
    expect("SAY", "\\tides search \"\"");
    session.server.push(Wire.of("DESK_TEXT", "tides197.catalog.begin", ""));
    session.server.push(Wire.of("DESK_TEXT", "tides197.catalog.row", "45537\tBlacksmith Oil\t\tSharpens a blade."));
    // One catalogue row after the begin frame gives one available item.
    Session.until(() -> tides.available.size() == 1);
    Session.edt(() -> { button(tides, "Save reward pool").doClick(); return null; });
    // The saved pool ends with the id of the catalogue row just loaded.
    expect("SAY", "\\tides pool 11639,42973,42974,42975,42976,42977,42978,lot48_horn,lot48_snack,45537");
  }

  @Test
  void dealerGalleryEntryRunsItsCommand() throws Exception {
    open("Overview");
    clickMenu("My dealer gallery");
    expect("SAY", "\\dealer_gallery");
  }

  @Test
  void staffServicesPageOfficiatesAWedding() throws Exception {
    var tools = open("Staff services");
    var page = tools.pages.get("Staff services");
    Session.edt(() -> {
      Session.fields(page).get(0).setText("Ann");
      Session.fields(page).get(1).setText("Ben");
      button(page, "Standard — 100 Titanium").doClick();
      return null;
    });
    expect("SAY", "\\wedding \"Ann\" \"Ben\" \"standard\"");
  }

  @Test
  void adminReminderTurnsProtectionsOffOncePerLogin() throws Exception {
    // An ADMIN account with both flags true gets the reminder when it signs in.
    try (var admin = new Session("when\tEMAIL_SELECT\n\tSTAFF_ACCESS\tADMIN\ttrue\ttrue\n").start().signIn()) {
      var own = Session.edt(() -> SwingUtilities.getWindowAncestor(admin.panel));
      // Only a reminder owned by this client's window counts; root100 maps a window to its owning
      // root.
      var play = Session.until(() -> admin.button(w -> TitanDialog.root100(w) == own, "Play normally"));
      Session.edt(() -> { play.doClick(); return null; });
      // Play normally sends two SAY frames in order, and at(0) is each frame's first field.
      assertEquals("\\invul", admin.received("SAY").at(0));
      assertEquals("\\invis", admin.received("SAY").at(0));
      // The same STAFF_ACCESS again; the EVENT pushed after it acts as a marker, and waiting for
      // its log text gives the repeat time to be handled.
      admin.server.push(Wire.of("STAFF_ACCESS", "ADMIN", "true", "true"));
      admin.server.push(Wire.of("EVENT", "Roles refreshed."));
      Session.until(() -> admin.panel.log.getText().contains("Roles refreshed."));
      // No second reminder within the same login.
      assertNull(Session.edt(() -> admin.button(w -> TitanDialog.root100(w) == own, "Play normally")));
    }
  }

  @Test
  void staffToolsOpenOnlyForStaffRolesAndShowOnlyTheirTools() throws Exception {
    try (var player = new Session("when\tEMAIL_SELECT\n\tSTAFF_ACCESS\tPLAYER\tfalse\tfalse\n").start().signIn()) {
      // EVENT marker: once its text is logged, the player's STAFF_ACCESS reply has had time to
      // apply.
      player.server.push(Wire.of("EVENT", "Signed in."));
      Session.until(() -> player.panel.log.getText().contains("Signed in."));
      assertFalse(moreActions(player).contains("Staff tools"));
      // A role frame with no flags grants moderator tools mid-session.
      player.server.push(Wire.of("STAFF_ACCESS", "MODERATOR"));
      Session.until(() -> player.panel.staffTools != null);
      var entries = moreActions(player);
      assertTrue(entries.contains("Staff tools") && !entries.contains("Security review") && !entries.contains("Payment review"), entries.toString());
      var tools = player.panel.staffTools;
      var workspace = (StaffWorkspace207) tools.getClientProperty("workspace207");
      assertEquals(List.of("My workspace", "Moderator"), Session.edt(() -> List.of(workspace.tabs.getTitleAt(0),
          workspace.tabs.getTitleAt(1))));
      assertEquals(2, Session.edt(workspace.tabs::getTabCount));
      // Pages hold only the moderator's actions: warning, but no ban and no security review.
      assertTrue(Session.edt(() -> onSomePage(tools, "Warn player") && !onSomePage(tools, "Ban player")
          && !tools.pages.containsKey("Security review")));
      // An empty role takes the tools away again.
      player.server.push(Wire.of("STAFF_ACCESS", ""));
      Session.until(() -> player.panel.staffTools == null);
      player.server.push(Wire.of("STAFF_ACCESS", "ADMIN"));
      Session.until(() -> player.panel.staffTools != null);
      entries = moreActions(player);
      // Admins get the security review and roles entries, but the content editor stays with head
      // administrators.
      assertTrue(entries.containsAll(List.of("Staff tools", "Security review", "Staff roles")) && !entries.contains("Content editor"), entries.toString());
    }
  }

  /** The entries of every More actions page, as the settings book lists them. */
  static List<String> moreActions(Session session) throws Exception {
    // Opens the settings book, which lists the entry groups on its showing JList.
    Session.edt(() -> { session.panel.moreActions.doClick(); return null; });
    var groups = Session.until(() -> {
      var book = TitanDialog.find(SwingUtilities.getWindowAncestor(session.panel), ClientPanel.SETTINGS);
      return book == null ? null : Session.find(book, JList.class, JList::isShowing);
    });
    return Session.edt(() -> {
      var names = new ArrayList<String>();
      for (int i = 0; i < groups.getModel().getSize(); i++) {
        // Selecting each group in turn shows its page, and only showing Command buttons are
        // collected.
        groups.setSelectedIndex(i);
        for (var button : MenuBook.allButtons(SwingUtilities.getWindowAncestor(groups)))
          if (button instanceof BookPage.Command && button.isShowing()) names.add(button.getText());
      }
      // Disposed so the next call opens a fresh book.
      SwingUtilities.getWindowAncestor(groups).dispose();
      return names;
    });
  }

  /** Opens the staff tools (the More actions entry's action) and shows a section or role tab found by searching. */
  static StaffTools open(String section) throws Exception {
    return Session.edt(() -> {
      // Runs the More actions entry's action, which shows the staff tools window.
      session.panel.open("Staff tools");
      var tools = session.panel.staffTools;
      var workspace = (StaffWorkspace207) tools.getClientProperty("workspace207");
      // An exact role tab title is shown directly; any other name goes through the workspace
      // search.
      int tab = workspace.tabs.indexOfTab(section);
      if (tab >= 0) {
        workspace.tabs.setSelectedIndex(tab);
        return tools;
      }
      workspace.find.setText(section);
      // Clicked inside edt, so the section must not open a modal dialog.
      button(workspace.menu, section).doClick();
      // Cleared so later calls and menu() see the full menu again.
      workspace.find.setText("");
      return tools;
    });
  }

  /** Clicks a More actions entry, with the staff tools window closed so that only the entry answers. */
  static void entry(String name) throws Exception {
    Session.edt(() -> {
      // With the window closed, the entry's own action reopens it and shows its page.
      var open = TitanDialog.find(SwingUtilities.getWindowAncestor(session.panel), "Staff tools");
      if (open != null) open.dispose();
      return null;
    });
    GameViewTest.moreAction(session, name);
  }

  /** Clicks a menu entry whose action opens a modal dialog. */
  static void clickMenu(String entry) throws Exception {
    var workspace = (StaffWorkspace207) session.panel.staffTools.getClientProperty("workspace207");
    // Looked up on the event thread, then clicked later because the action opens a modal dialog.
    Session.click(Session.edt(() -> button(workspace.menu, entry)));
  }

  static List<String> menu(StaffWorkspace207 workspace) {
    var names = new ArrayList<String>();
    // Only direct JButton children, in menu order.
    for (var child : workspace.menu.getComponents()) if (child instanceof JButton b) names.add(b.getText());
    return names;
  }

  static AbstractButton button(Container root, String text) {
    // Depth-first through children and owned windows, returning the first match; unlike
    // Session.button, it does not check that the button is showing.
    return Session.find(root, AbstractButton.class, b -> text.equals(b.getText()));
  }

  static boolean onSomePage(StaffTools tools, String text) {
    // True when any page holds a button with exactly that text.
    return tools.pages.values().stream().anyMatch(page -> button(page, text) != null);
  }




  /** Selects the first entry of the list in the showing dialog that has this button. */
  static void selectList(String button) throws Exception {
    // Polls until a dialog holding that button is showing, then works in that dialog.
    var dialog = Session.until(() -> {
      var found = session.button(w -> w instanceof JDialog, button);
      return found == null ? null : SwingUtilities.getWindowAncestor(found);
    });
    // Selects the first JList found in the dialog.
    Session.edt(() -> { Session.find(dialog, JList.class, l -> true).setSelectedIndex(0); return null; });
  }

  /** The next frame the server received with that op whose first fields are these (earlier ones are skipped). */
  static Wire.Frame expect(String op, String... first) throws Exception {
    while (true) {
      // Each call waits up to five seconds for the next frame of that op and fails the test if
      // none comes.
      var frame = session.received(op);
      var fields = frame.fields();
      // Frames with the right op but other leading fields are consumed and lost to later expect
      // calls; for example, a leftover \tides status frame is skipped by a wait for \tides search.
      if (fields.size() >= first.length && fields.subList(0, first.length).equals(List.of(first))) return frame;
    }
  }

  /** One desk row: each cell URL-safe Base64 without padding, joined by tabs. */
  static String encoded(String... cells) {
    var row = new ArrayList<String>();
    // Uses the platform charset for the bytes; for example, "k9" encodes to "azk".
    for (var cell : cells) row.add(Base64.getUrlEncoder().withoutPadding().encodeToString(cell.getBytes()));
    return String.join("\t", row);
  }
}
