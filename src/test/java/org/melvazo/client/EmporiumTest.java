/*
 * Emporium, Pro Shop and premium from the program's start: the TITAN EMPORIUM board
 * button opens the storefront, whose pages send their requests and show the stand-in's answers;
 * the shop-family frames outside the storefront (monthly pass, Pro collection, gift notes, Pro
 * overlays); the Titanium Pro Shop that Enter opens in room 1996; then the rules they rest on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

/**
 * Drives the client against a scripted server to check the Titan Emporium storefront, the shop
 * frames that open their own dialogs, and the Pro Shop reached by moving east into room 1996 and
 * pressing Enter. SCENARIO answers each request op with fixed frames. Tests click on the EDT
 * through Session.edt, answer dialogs with session.answer and read sent frames with expect, which
 * passes over older frames of an op. All tests share one signed-in Session, so most start with
 * storefront(), and tests needing other windows first close the Emporium.
 */
class EmporiumTest {
  /** The stand-in's answers; checkout is ready and 300 Titanium are purchased ones here, in the tests alone. */
  static final String SCENARIO = """
      when\tEMAIL_SELECT
      \tMAP_BEGIN
      \tMAP_CELL\t1964\tCrownfall Stables\tSTABLE\t9\t10\tCrownfall\t1998\tE:1998\t0\t-1\t0\ttrue\ttrue\tORDER
      \tMAP_END
      \tROOM\t1998\tThe Oathstone\tSTAR\tCrownfall\t0\t4
      \tSELF\tAldric\tHuman\tMale\t80\t120\t5400\t12500\t300\t12\t0\t0\t0\t0\t\tportrait-Human.png\t7
      when\tEMPORIUM_OPEN
      \tEMPORIUM\ttrue\t7\tMoonlit Order\tLeader\t\t0\tfalse
      when\tREALM_EVENT\tpass
      \tMONTHLY_PASS\tNo pass is active.\ttrue
      when\tREALM_EVENT\tmemberships
      \tMEM194_BEGIN
      \tMEM194_PRODUCT\tpass194_90\tTitanium Pass\tCharacter\tPREPAID_90\t1499\ttitaniumDaily=5\ttrue\tpaypal,xsolla
      \tMEM194_END
      when\tREALM_EVENT\temporium178 collection
      \tEMP178_CATALOG_BEGIN
      \tEMP178_PRODUCT\tframe_eclipse\tEclipse frame\tAppearance\t250\titem-pro176-frame-eclipse.png\tA violet frame.\ttrue\t0
      \tEMP178_CATALOG_END
      when\tREALM_EVENT\tcollection
      \tCOLLECTION_BEGIN
      \tCOLLECTION_ITEM\tframe_eclipse\tEclipse frame
      \tCOLLECTION_END
      when\tREALM_EVENT\temporium178 history
      \tEMP178_BEGIN\thistory
      \tEMP178_HISTORY\t1700000000000\tAldric\t100 Titanium\tUnpaid\tPayPal\t100
      \tEMP178_END\thistory
      when\tREALM_EVENT\temporium178 offers
      \tEMP178_BEGIN\toffers
      \tEMP178_OFFER\tdouble\tDouble Titanium\tDouble Titanium weekend\tEvery package credits twice.\t4102444800000
      \tEMP178_END\toffers
      when\tFLOWER_QUOTE\tgifts203
      \tFLOWER_QUOTE\t0\t0\t0\tgifts203\t2\t0\tSame-stat gifts add up.
      when\tSAY\t\\gift_notes217
      \tGIFT_NOTES_BEGIN
      \tGIFT_NOTES_NOTE\tMirel\tSnow owl\t1\tamethyst\tHappy winter!
      \tGIFT_NOTES_END
      when\tMOVE\tE
      \tROOM\t1996\tTitanium Pro Shop\tSHOP\tCrownfall\t0\t39
      when\tMOVE\tW
      \tROOM\t1998\tThe Oathstone\tSTAR\tCrownfall\t0\t4
      when\tREALM_EVENT\tpro
      \tPRO_BEGIN\t300\t0\t0\t0\ttrue\t0\t1\t0\t\tWelcome to the Pro Shop.
      \tPRO_OFFER\tfamiliar_owl\tSnow owl\tFamiliars\t250\titem-pro176-chest.png\tA white owl.\tfalse\t0
      \tPRO_END
      """;
  /**
   * One session for the whole class, so the room, open windows and pushed Pro state carry over
   * between tests.
   */
  static Session session;

  @BeforeAll
  static void signIn() throws Exception {
    session = new Session(SCENARIO).start().signIn();
    // Sign-in is complete for these tests once the SELF frame has set panel.self.
    Session.until(() -> session.panel.self != null);
  }

  @AfterAll
  static void close() throws Exception {
    session.close();
  }

  @Test
  void boardButtonOpensTheStorefrontWhoseBuyButtonsOrderTitanium() throws Exception {
    var store = storefront();
    // The balance shows 7, the Titanium field of the reply to EMPORIUM_OPEN.
    Session.until(() -> store.balance.getText().equals("7"));
    page(0);
    // View packages switches the storefront to page 1, which store.selected reports.
    Session.edt(() -> { button(store.content, "View packages").doClick(); return null; });
    assertEquals(1, store.selected);
    var buy = Session.edt(() -> button(store.content, "Buy"));
    Session.edt(() -> { buy.doClick(); return null; });
    // The first Buy on the packages page orders the ti50 package.
    expect("EMPORIUM_BUY", "ti50");
    assertFalse(Session.edt(buy::isEnabled), "a second order waits for the 5-second throttle");
    // The custom amount is trimmed before it is read, so " 120 " becomes 120 Titanium priced at
    // $12.00, ten cents each, and ordered as custom-120.
    Session.edt(() -> { store.host.customAmount.setText(" 120 "); return null; });
    assertEquals("$12.00 USD", Session.edt(store.host.customPrice::getText));
    Session.edt(() -> { button(store.content, "Review custom purchase").doClick(); return null; });
    expect("EMPORIUM_BUY", "custom-120");
    // Zero, a negative number and a word each give the same refusal instead of a price.
    for (var refused : List.of("0", "-5", "ten")) {
      Session.edt(() -> { store.host.customAmount.setText(refused); return null; });
      assertEquals("Enter a positive whole amount", Session.edt(store.host.customPrice::getText));
    }
    page(12);
    // The Xsolla button on page 12 sends the offers command as a SAY frame.
    Session.edt(() -> { button(store.content, "Open Xsolla offers").doClick(); return null; });
    expect("SAY", "\\offers");
  }

  @Test
  void onlyTheEmporiumStatusFrameUpdatesIt() throws Exception {
    var store = storefront();
    // An EMPORIUM frame with checkout false and balance 3 shows the pending status and disables
    // the ti50 Buy button.
    session.server.push(Wire.of("EMPORIUM", "false", "3", "Moonlit Order", "Member", "", "0", "false"));
    String pending = "Checkout activation pending · Titanium balance: 3";
    Session.until(() -> store.host.status.getText().equals(pending));
    assertFalse(Session.edt(() -> store.host.buy.get("ti50").isEnabled()));
    // An EVENT frame with the same fields reaches only the log, and the status must stay as the
    // EMPORIUM frame left it.
    session.server.push(Wire.of("EVENT", "true", "99", "Moonlit Order", "Leader", "", "0", "false"));
    Session.until(() -> session.panel.log.getText().contains("true"));
    assertEquals(pending, Session.edt(store.host.status::getText));
    // A ready EMPORIUM frame enables buying again for the tests after this one.
    session.server.push(Wire.of("EMPORIUM", "true", "7", "Moonlit Order", "Leader", "", "0", "false"));
    Session.until(() -> store.host.buy.get("ti50").isEnabled());
  }

  @Test
  void giftPaidTitaniumAsksForTheRecipientAndConfirmation() throws Exception {
    var store = storefront();
    page(1);
    Session.click(Session.edt(() -> button(store.content, "Gift Paid Titanium")));
    // The recipient prompt comes first and the confirmation second. The order id carries the
    // recipient in an encoded form between gift207 and the package key.
    session.answer("OK", "Mirel");
    session.answer("OK");
    expect("EMPORIUM_BUY", "gift207:TWlyZWw:ti50");
  }

  @Test
  void storefrontChromeRefreshesAndLocksTheWindow() throws Exception {
    var store = storefront();
    var dialog = Session.edt(() -> (TitanDialog) SwingUtilities.getWindowAncestor(store));
    // The storefront marks its dialog's root pane with the emporium178.chrome property.
    assertEquals(Boolean.TRUE, dialog.getRootPane().getClientProperty("emporium178.chrome"));
    Session.edt(() -> { hit(store, "Refresh").doClick(); return null; });
    // Refresh must send EMPORIUM_OPEN again, and received takes that frame.
    session.received("EMPORIUM_OPEN");
    Session.edt(() -> { hit(store, "Lock or unlock Emporium").doClick(); return null; });
    // The lock hit area toggles locked100: one click locks the window and a second unlocks it.
    assertTrue(Session.edt(dialog::locked100));
    Session.edt(() -> { hit(store, "Lock or unlock Emporium").doClick(); return null; });
    assertFalse(Session.edt(dialog::locked100));
  }

  @Test
  void passesPageListsMembershipsAndChecksOutWithTheChosenProvider() throws Exception {
    var store = storefront();
    page(2);
    // Opening page 2 sends two requests, pass and then memberships.
    expect("REALM_EVENT", "pass");
    expect("REALM_EVENT", "memberships");
    var review = Session.until(() -> button(store.content, "Review purchase"));
    Session.click(review);
    // The review is answered OK and then Yes. The checkout names product pass194_90 and provider
    // paypal, the first entry of the product's list "paypal,xsolla".
    session.answer("OK");
    session.answer("Yes");
    expect("REALM_EVENT", "memberships checkout pass194_90 paypal");
    Session.edt(() -> { button(store.content, "My memberships").doClick(); return null; });
    // My memberships shows the text of the MONTHLY_PASS reply.
    Session.until(() -> text(store.content).contains("No pass is active."));
  }

  @Test
  void monthlyPassOutsideTheStorefrontOpensItsDialog() throws Exception {
    closeEmporium();
    // With the Emporium closed, MONTHLY_PASS opens its own dialog, and with this frame the 30-day
    // buy button is disabled.
    session.server.push(Wire.of("MONTHLY_PASS", "Pass active: 12 days left.", "false"));
    var claim = Session.until(() -> session.button(w -> w instanceof TitanDialog d && d.getTitle().equals("Monthly Titanium Pass"),
        "Collect available Titanium"));
    assertFalse(Session.edt(() -> session.button(w -> true, "Buy 30 days — $15 USD (PayPal)").isEnabled()));
    // Collect sends the claim request as a REALM_EVENT.
    Session.edt(() -> { claim.doClick(); return null; });
    expect("REALM_EVENT", "pass claim");
  }

  @Test
  void proCollectionGoesToTheStorefrontPageElseToItsDialogWithGiftNotes() throws Exception {
    var store = storefront();
    page(3);
    // Page 3 asks for both the catalog and the owned collection, in that order.
    expect("REALM_EVENT", "emporium178 collection");
    expect("REALM_EVENT", "collection");
    var apply = Session.until(() -> button(store.content, "Apply"));
    Session.edt(() -> { apply.doClick(); return null; });
    // Apply sends the owned item's key with its underscore turned into a space: frame_eclipse
    // becomes "frame eclipse".
    expect("REALM_EVENT", "collection apply frame eclipse");
    Session.edt(() -> { button(store.content, "Appearances").doClick(); return null; });
    var style = Session.until(() -> button(store.content, "Character style"));
    Session.edt(() -> { style.doClick(); return null; });
    // Character style sends the style command as a SAY frame.
    expect("SAY", "\\style217");
    closeEmporium();
    // With the Emporium closed, a collection reply opens the Pro collection dialog instead of a
    // storefront page.
    session.server.push(Wire.of("COLLECTION_BEGIN"));
    session.server.push(Wire.of("COLLECTION_ITEM", "theme_frostbound", "Frostbound theme"));
    session.server.push(Wire.of("COLLECTION_END"));
    var notes = Session.until(() -> session.button(w -> w instanceof TitanDialog d && d.getTitle().equals("Pro collection"), "Gift notes"));
    var effects = Session.edt(() -> Session.find(SwingUtilities.getWindowAncestor(notes), JCheckBox.class, b -> true));
    // The dialog's checkbox toggles proEffects176 on the panel. The first click stores FALSE, and
    // the second click in the next block restores it before Gift notes is pressed.
    Session.edt(() -> { effects.doClick(); return null; });
    assertEquals(Boolean.FALSE, session.panel.getClientProperty("proEffects176"));
    Session.edt(() -> { effects.doClick(); notes.doClick(); return null; });
    expect("SAY", "\\gift_notes217");
    // The GIFT_NOTES_NOTE fields become "From Mirel" and "1 x Snow owl" in the notes window's text
    // areas.
    Session.until(() -> window("Gift notes") != null && text(window("Gift notes")).contains("From Mirel\n1 x Snow owl"));
  }

  @Test
  void servicePagesSendPersonalCommandsAndReviewPremiumOnes() throws Exception {
    var store = storefront();
    page(10);
    // Earlier SAY frames are drained so that the first SAY read below is one this test sent.
    session.drain("SAY");
    Session.click(Session.edt(() -> button(store.content, "Review storage extension")));
    // Cancelling the storage review must send nothing, so the invitation below is the first SAY
    // after the drain.
    session.answer("Cancel");
    page(9);
    Session.edt(() -> {
      Session.fields(store.content).get(0).setText("Mirel");
      button(store.content, "Send invitation").doClick();
      return null;
    });
    assertEquals("\\wedding_invite \"Mirel\"", session.received("SAY").at(0), "a cancelled review sends nothing");
    page(10);
    Session.click(Session.edt(() -> button(store.content, "Review storage extension")));
    // Confirming the storage review sends the inncheck command.
    session.answer("Confirm purchase");
    expect("SAY", "\\inncheck");
    page(6);
    // The Elf Male portrait hit area shows its preview, labelled Standard artwork.
    Session.edt(() -> { hit(store.content, "Elf Male portrait").doClick(); return null; });
    Session.until(() -> Session.find(store.content, javax.swing.JLabel.class, l -> "Standard artwork".equals(l.getText())) != null);
  }

  @Test
  void purchaseHistoryListsRecordsAndShowsErrors() throws Exception {
    var store = storefront();
    page(13);
    expect("REALM_EVENT", "emporium178 history");
    // The history table is the JTable with one row, the EMP178_HISTORY record, whose second column
    // is the buyer.
    var table = Session.until(() -> Session.find(store.content, JTable.class, t -> t.getRowCount() == 1));
    assertEquals("Aldric", Session.edt(() -> table.getValueAt(0, 1)));
    // An EMP178_ERROR for the history page shows its message as a label on that page.
    session.server.push(Wire.of("EMP178_ERROR", "history", "History is unavailable right now."));
    Session.until(() -> Session.find(store.content, javax.swing.JLabel.class,
        l -> "History is unavailable right now.".equals(l.getText())) != null);
  }

  @Test
  void currentOffersListOffersArtifactPackagesAndTheChristmasTab() throws Exception {
    var store = storefront();
    page(14);
    expect("REALM_EVENT", "emporium178 offers");
    // Page 14 also asks for artifact offers with an ART_OFFER list request.
    expect("ART_OFFER", "list");
    var details = Session.until(() -> button(store.content, "View details"));
    // View details and then Buy Titanium lead back to page 1, the packages.
    Session.edt(() -> { details.doClick(); button(store.content, "Buy Titanium").doClick(); return null; });
    assertEquals(1, store.selected);
    page(14);
    // The end time is one hour from now, so the pushed row has not yet ended.
    long end = System.currentTimeMillis() + 3_600_000;
    // The row's price field 1999 appears as $19.99 at the start of the offer's fourth column,
    // under the Artifact packages category.
    session.server.push(Wire.of("ART_OFFER_ROW", "a1", "Winter arms", "1999", "artifact~0~380~100~1~3~4~7", "0", String.valueOf(end), "LIVE"));
    Session.until(() -> store.offers.stream().anyMatch(o -> o.at(0).equals("a1") && o.at(1).equals("Artifact packages")
        && o.at(3).startsWith("Qualifying Titanium purchases: $19.99 USD.")));
    var now = Instant.now();
    var tab = Session.edt(() -> button(store.content, "Christmas Demigods — packages and artwork"));
    // The Christmas tab exists only inside the time window checked here. Outside it the lookup
    // returns null and the test stops.
    if (now.isBefore(Instant.parse("2026-12-07T05:00:00Z")) || !now.isBefore(Instant.parse("2027-01-01T05:00:00Z"))) {
      assertTrue(tab == null);
      return;
    }
    Session.edt(() -> {
      tab.doClick();
      var pane = Session.find(store.content, JEditorPane.class, p -> true);
      assertNotNull(Session.find(store.content, javax.swing.JLabel.class, l -> l.getIcon() != null));
      // A buy: link in the tab's page orders the package named after the colon, prefixed with
      // xmas26-.
      pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "buy:pack1"));
      return null;
    });
    expect("EMPORIUM_BUY", "xmas26-pack1");
  }

  @Test
  void giftsAndBlessingsQuoteOpensThePickerThatBuysAGift() throws Exception {
    var store = storefront();
    page(8);
    Session.edt(() -> { button(store.content, "Choose a gift").doClick(); return null; });
    // Choose a gift sends the quote request, and the reply opens the Gifts & Blessings picker.
    expect("FLOWER_QUOTE", "gifts203");
    var review = Session.until(() -> session.button(w -> w instanceof JDialog d && d.getTitle().equals("Gifts & Blessings"), "REVIEW PURCHASE"));
    Session.click(review);
    session.answer("OK");
    var buy = session.received("FLOWER_BUY").fields();
    // Only the first five fields of FLOWER_BUY are checked.
    assertEquals(List.of("59", "5", "5", "hp", "1"), buy.subList(0, 5));
    // After this later quote with different values, the picker's REVIEW PURCHASE button is
    // disabled.
    session.server.push(Wire.of("FLOWER_QUOTE", "0", "0", "0", "gifts203", "5", "0"));
    Session.until(() -> {
      var disabled = session.button(w -> w instanceof JDialog d && d.getTitle().equals("Gifts & Blessings"), "REVIEW PURCHASE");
      return disabled != null && !disabled.isEnabled();
    });
  }

  @Test
  void enterInRoom1996OpensTheProShopThatBuysAndGifts() throws Exception {
    closeEmporium();
    // Moving east is answered with room 1996, the Titanium Pro Shop.
    Session.edt(() -> { session.panel.move("E"); return null; });
    Session.until(() -> session.panel.room.at(0).equals("1996"));
    // Enter in room 1996 sends the pro request instead of opening another window.
    Session.edt(() -> { session.panel.open("Enter"); return null; });
    expect("REALM_EVENT", "pro");
    // Waits for the Pro Shop window and then for the shelf inside it.
    var shelf = Session.until(() -> window("Titanium Pro Shop") == null ? null
        : Session.find(window("Titanium Pro Shop"), ProShopShelf176.class, s -> true));
    Session.edt(() -> {
      shelf.refresh(); // the shelf's 500-ms refresh, run now
      // A left press at this point on the shop selects its one offer, the Snow owl.
      shelf.shop.dispatchEvent(new MouseEvent(shelf.shop, MouseEvent.MOUSE_PRESSED, 0, 0, 48, 70, 1, false, MouseEvent.BUTTON1));
      return null;
    });
    Session.click(Session.edt(() -> button(shelf, "BUY")));
    session.answer("Yes");
    // The buy request ends with an order token after "paid ", and the notice reads Processing
    // while that order is pending.
    var order = expectStart("REALM_EVENT", "pro buy familiar_owl 1 paid ");
    assertTrue(Session.edt(() -> shelf.owner.notice.getText().startsWith("Processing")));
    // The token is the last space-separated word of the request.
    String token = order.substring(order.lastIndexOf(' ') + 1);
    // Echoing the token in PRO_BEGIN's token field marks that order as answered.
    session.server.push(Wire.of("PRO_BEGIN", "50", "0", "0", "0", "true", "0", "1", "0", token, "Snow owl delivered."));
    session.server.push(Wire.of("PRO_OFFER", "familiar_owl", "Snow owl", "Familiars", "250", "item-pro176-chest.png", "A white owl.", "true", "0"));
    session.server.push(Wire.of("PRO_END"));
    // The pending order clears once the reply with the matching token has been read to PRO_END.
    Session.until(() -> shelf.owner.pending.isEmpty());
    Session.click(Session.edt(() -> button(shelf, "Buy as gift")));
    // The gift dialog is answered Place order with Mirel. The gift request carries the recipient
    // in an encoded form, followed by none and a dash.
    session.answer("Place order", "Mirel");
    expectStart("REALM_EVENT", "pro gift familiar_owl 1 TWlyZWw none - ");
    // Moving west returns to room 1998 so later tests start where sign-in left them.
    Session.edt(() -> { session.panel.move("W"); return null; });
    Session.until(() -> session.panel.room.at(0).equals("1998"));
  }

  @Test
  void proVisualPaintsOverTheSceneryAndFramesTrailIconsOnTheMap() throws Exception {
    session.server.push(Wire.of("PRO_VISUAL", "true", "eclipse", "", "0", "", "", "Crownfall"));
    // Waits until ProVisual176.ALL holds an entry for this panel.
    Session.until(() -> ProVisual176.ALL.get(session.panel) != null);
    var panel = session.panel;
    // Compares the same region of the painted panel with effects on and then off. The region's
    // size comes from the panel's map edge and top height.
    int width = panel.mapLeft() - 190, height = panel.topHeight() - 7;
    int[] on = Session.edt(() -> paint(panel).getRGB(184, 5, width, height, null, 0, width));
    Session.edt(() -> { panel.putClientProperty("proEffects176", false); return null; });
    int[] off = Session.edt(() -> paint(panel).getRGB(184, 5, width, height, null, 0, width));
    Session.edt(() -> { panel.putClientProperty("proEffects176", true); return null; });
    assertFalse(java.util.Arrays.equals(on, off), "the arrival art is drawn only while effects are on");
    var node = Session.edt(() -> panel.worldMap.nodes.get(1964));
    // The stable at map cell 1964 gets a prolook176 frame prefix ahead of its forged-stable icon
    // name.
    String icon = Session.edt(() -> ForgedIcons.location(node));
    assertEquals("prolook176_frame_celestial__forged-stable", icon);
    var composed = Session.edt(() -> panel.skin.image(icon));
    assertNotNull(composed);
    // The skin composes a separate image for the prefixed name, not the plain stable image.
    assertNotSame(Session.edt(() -> panel.skin.image("forged-stable")), composed);
    session.server.push(Wire.of("PRO_VISUAL", "false", "", "", "0", "", ""));
    // A PRO_VISUAL frame with false turns the trail flag off.
    Session.until(() -> !ProVisual176.trail);
  }

  // ---- helpers ----

  /** Opens the Titan Emporium from its board button and returns its storefront. */
  static Emporium178 storefront() throws Exception {
    // Old EMPORIUM_OPEN frames are drained first so that the received call below matches this
    // click.
    session.drain("EMPORIUM_OPEN");
    Session.edt(() -> { session.panel.emporiumButton.doClick(); return null; });
    session.received("EMPORIUM_OPEN");
    // Returns the storefront once it exists and is showing.
    return Session.until(() -> {
      var store = Emporium178.of(session.panel);
      return store != null && store.isShowing() ? store : null;
    });
  }

  static void page(int index) throws Exception {
    // Pages are chosen by their index in the storefront's page buttons, not by title.
    Session.edt(() -> { Emporium178.of(session.panel).buttons.get(index).doClick(); return null; });
  }

  static void closeEmporium() throws Exception {
    // Disposes the Titan Emporium if it is open and does nothing otherwise.
    Session.edt(() -> {
      var open = TitanDialog.find(SwingUtilities.getWindowAncestor(session.panel), "Titan Emporium");
      if (open != null) open.dispose();
      return null;
    });
  }

  static java.awt.Window window(String title) {
    // Searches all windows for a showing dialog with exactly this title, and returns null when
    // none matches.
    for (var window : java.awt.Window.getWindows())
      if (window.isShowing() && window instanceof java.awt.Dialog d && d.getTitle().equals(title)) return window;
    return null;
  }

  static BufferedImage paint(ClientPanel panel) {
    // Paints the panel into an RGB image of its current size so pixels can be compared, disposing
    // the graphics afterwards.
    var image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    var g = image.createGraphics();
    panel.paint(g);
    g.dispose();
    return image;
  }

  /** A button by its text, ignoring case (the storefront shows its action buttons in capitals). */
  static AbstractButton button(Container root, String text) {
    // Only showing buttons match, so buttons on pages not in view are skipped.
    return Session.find(root, AbstractButton.class, b -> text.equalsIgnoreCase(b.getText()) && b.isShowing());
  }

  /** One of the storefront's invisible hit areas, found by its accessible name. */
  static AbstractButton hit(Container root, String name) {
    // Unlike button(), this lookup does not check that the hit area is showing.
    return Session.find(root, AbstractButton.class, b -> name.equals(b.getAccessibleContext().getAccessibleName()));
  }

  static String text(Component root) {
    // Joins the text of every JTextArea in the tree, each followed by a newline, depth-first in
    // child order.
    var all = new StringBuilder();
    if (root instanceof JTextArea area) all.append(area.getText()).append('\n');
    if (root instanceof Container container) for (var child : container.getComponents()) all.append(text(child));
    return all.toString();
  }





  /** Waits for a frame with this op and these fields, passing over earlier frames of the op. */
  static void expect(String op, String... fields) throws Exception {
    // The whole field list must equal the given fields, so a frame of the op with extra fields is
    // skipped.
    while (true) {
      var frame = session.received(op);
      if (frame.fields().equals(List.of(fields))) return;
    }
  }

  /** Waits for a frame with this op whose field 0 starts with the text; returns that field. */
  static String expectStart(String op, String start) throws Exception {
    // Returns field 0 so that the caller can read the order token at its end.
    while (true) {
      var frame = session.received(op);
      if (frame.at(0).startsWith(start)) return frame.at(0);
    }
  }
}
