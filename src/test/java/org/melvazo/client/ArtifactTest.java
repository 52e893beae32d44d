/*
 * Artifacts from the program's start: the artifact configurator of a Titanium equipment
 * shop (Enter), the storefront's Artifacts page and the personal artifacts with their order,
 * owned list and hooks, the artifact reforge and its equipment-type change (More actions), the
 * staff's artifact offers dialog; then the formula and reforge rules they rest on.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactFormula;
import org.melvazo.shared.ArtifactFormula.Spec;
import org.melvazo.shared.Reforge141;

class ArtifactTest {
  static final String BLADE = "artifact~15~380~40~7~9~0~0";
  static final String SCENARIO = """
      when\tEMAIL_SELECT
      \tROOM\t1998\tThe Oathstone\tSTAR\tCrownfall\t0\t4
      \tSELF\tAldric\tHuman\tMale\t80\t120\t5400\t12500\t300\t12\t0\t0\t0\t0\t\tportrait-Human.png\t7
      \tITEM\tartifact~15~380~40~7~9~0~0\tMoonblade\t1\tWEAPON\tfalse
      \tITEM\tpersonal~YXJ0aWZhY3R-M340MDB-MTAwfjB-MTZ-MH4x\tDawn Aegis\t1\tARMOR\tfalse
      when\tEMPORIUM_OPEN
      \tEMPORIUM\ttrue\t7\tMoonlit Order\tLeader\t\t0\tfalse
      when\tSAY\t\\artifact_types "artifact~15~380~40~7~9~0~0"
      \tARTIFACT_TYPE_OPTION\tartifact~15~380~40~7~9~0~0\t10\tAxe
      \tARTIFACT_TYPE_OPTION\tartifact~15~380~40~7~9~0~0\t11\tDagger
      \tARTIFACT_TYPES_END
      when\tSAY\t\\artifact_type_quote "artifact~15~380~40~7~9~0~0" 10
      \tARTIFACT_TYPE_QUOTE\tartifact~15~380~40~7~9~0~0\t10\t0\t0\tSword\tAxe\tDamage and accuracy stay.
      when\tSAY\t\\artifact_type_apply "artifact~15~380~40~7~9~0~0" 10 0
      \tARTIFACT_TYPE_DONE\tartifact~10~380~40~7~9~0~0\t10\tAxe\t0\t0
      when\tSAY\t\\artifact_offers
      \tART_OFFER_RESET\ttrue
      \tART_OFFER_ROW\ta1\tWinter arms\t75000\tartifact~0~380~40~0~16~1~6,artifact~3~380~40~0~16~1~6;artifact~15~380~40~7~9~0~0\t0\t0\tDRAFT
      """;
  static Session session;

  @BeforeAll
  static void signIn() throws Exception {
    session = new Session(SCENARIO).start().signIn();
    Session.until(() -> session.panel.items.size() == 2);
  }

  @AfterAll
  static void close() throws Exception {
    session.close();
  }

  @Test
  void enterInATitaniumEquipmentShopConfiguresAndBuysAnArtifactOrItsScroll() throws Exception {
    session.server.push(Wire.of("ROOM", "1970", "Crownfall Armoury", "SHOP", "Crownfall", "0", "25"));
    Session.until(() -> session.panel.room.at(0).equals("1970"));
    Session.edt(() -> { session.panel.open("Enter"); return null; });
    GameViewTest.open(session, "Configure artifact");
    var shop = Session.until(() -> find(ArtifactShop.class));
    assertEquals(List.of("Axe", "Dagger", "Maul", "Spear", "Staff", "Sword"),
        Session.edt(() -> java.util.stream.IntStream.range(0, shop.type.getItemCount()).mapToObj(shop.type::getItemAt).toList()));
    assertTrue(Session.edt(shop.preview::getText).startsWith("Axe (level 100, modifier 0.40)\n\nStrength: +40\nDexterity: +40\n\nPrice: 80 Titanium"));
    Session.edt(() -> { shop.buy.doClick(); button(shop, "BUY CRAFTING SCROLL").doClick(); return null; });
    expect("BUY", "artifact~10~100~40~7~9~0~0");
    expect("BUY", "artscroll~10~7~9~0~0");
    session.server.push(Wire.of("ROOM", "1998", "The Oathstone", "STAR", "Crownfall", "0", "4"));
  }

  @Test
  void artifactsPageOrdersAPersonalArtifactAndListsTheOwnedOnes() throws Exception {
    var store = storefront();
    Session.edt(() -> { store.buttons.get(4).doClick(); return null; });
    var editor = Session.until(() -> store.artifactEditor178);
    assertEquals("<html>Base 80 + service 200 Titanium<br>Total: 280 Titanium per piece</html>", Session.edt(editor.quote::getText));
    Session.edt(() -> { editor.name.setText("Starfall"); return null; });
    Session.click(Session.edt(() -> button(store.content, "Add to order")));
    session.answer("OK");
    Session.edt(() -> { button(store.content, "Pending orders").doClick(); return null; });
    session.drain("SAY");
    Session.edt(() -> { button(store.content, "Submit complete order").doClick(); return null; });
    expect("SAY", "\\personal_order \"artifact~15~100~40~7~9~0~0\" \"Starfall\" \"item-artifact-sword.png\"");
    Session.click(Session.edt(() -> button(store.content, "My artifacts")));
    var owned = Session.until(() -> store.personal.artifactList143.isShowing() ? store.personal.artifactList143 : null);
    assertEquals("Dawn Aegis — Armor (level 400, modifier 1.00)", Session.edt(() -> owned.getModel().getElementAt(0)));
    session.server.push(Wire.of("ITEM", "personal~YXJ0aWZhY3R-MX4yMDB-NzV-MX4xNn4yfjM", "Star Circlet", "1", "JEWEL", "true"));
    Session.until(() -> owned.getModel().getSize() == 2);
    assertEquals("Star Circlet — Necklace (level 200, modifier 0.75) (equipped; unequip to change)", Session.edt(() -> owned.getModel().getElementAt(1)));
    // The order form of the personal artifacts: its configurator quotes the service fee.
    var tabs = Session.edt(() -> Session.find(store.content, javax.swing.JTabbedPane.class, t -> t.indexOfTab("New order") >= 0));
    Session.edt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("New order")); return null; });
    Session.click(Session.edt(() -> button(store.content, "Configure item")));
    var use = Session.until(() -> session.button(w -> w instanceof JDialog d && d.getTitle().equals("Personal artifact configuration"), "USE CONFIGURATION"));
    var configurator = Session.edt(() -> (ArtifactShop) use.getParent().getParent());
    assertTrue(Session.edt(configurator.preview::getText).endsWith("Base item: 80 Titanium\nCustom service fee: 200 Titanium\nTotal: 280 Titanium per piece. Paid on dealer approval."));
    Session.edt(() -> { use.doClick(); return null; });
    Session.until(() -> button(store.content, "Add piece to order").isEnabled());
  }

  @Test
  void personalServicesChangeTheCharacterName() throws Exception {
    var store = storefront();
    Session.edt(() -> { store.buttons.get(8).doClick(); return null; });
    session.drain("SAY");
    Session.click(Session.edt(() -> button(store.content, "Review")));
    session.answer("OK", "Aldwin");
    expect("SAY", "\\character_rename \"Aldwin\"");
  }

  @Test
  void moreActionsReforgeAShopArtifactForTheQuotedCharge() throws Exception {
    var view = reforge();
    var text = Session.edt(() -> Session.find(view, JTextArea.class, a -> true));
    assertTrue(Session.edt(text::getText).startsWith("CURRENT: Sword (level 380, modifier 0.40) — value 304 Titanium\nStrength: +152; Dexterity: +152"));
    Session.edt(() -> { combo(view, 100).setSelectedItem(400); return null; });
    assertTrue(Session.edt(text::getText).contains("value 320 Titanium\nStrength: +160; Dexterity: +160\n\nPay now: 16 Titanium\nRemaining item credit: 0 Titanium"));
    session.drain("SAY");
    Session.click(Session.edt(() -> button(view, "Confirm reforging")));
    session.answer("Yes");
    expect("SAY", "\\artifact_reforge \"" + BLADE + "\" 400 40 16");
    Session.until(() -> !view.isShowing());
  }

  @Test
  void reforgeWindowChangesTheEquipmentTypeThroughItsQuote() throws Exception {
    var view = reforge();
    session.drain("SAY");
    Session.edt(() -> { button(view, "Change equipment type").doClick(); return null; });
    expect("SAY", "\\artifact_types \"" + BLADE + "\"");
    var types = "Change artifact equipment type";
    Session.click(Session.until(() -> session.button(w -> w instanceof JDialog d && d.getTitle().equals(types), "Axe")));
    expect("SAY", "\\artifact_type_quote \"" + BLADE + "\" 10");
    var confirm = Session.until(() -> session.button(w -> w instanceof JDialog d && d.getTitle().equals(types), "Confirm equipment type change"));
    assertTrue(Session.edt(() -> session.button(w -> w instanceof JDialog d && d.getTitle().equals(types), "×") != null), "title bar after the quote");
    Session.click(confirm);
    expect("SAY", "\\artifact_type_apply \"" + BLADE + "\" 10 0");
    Session.until(() -> Session.find(EmporiumTest.window(types), JTextArea.class, a -> a.getText().startsWith("Equipment type changed to Axe.")) != null);
    Session.edt(() -> { SwingUtilities.getWindowAncestor(view).dispose(); EmporiumTest.window(types).dispose(); return null; });
  }

  @Test
  void staffPackageEditorOpensTheArtifactOffersDialogAndStaffReviewArtwork() throws Exception {
    session.server.push(Wire.of("STAFF_ACCESS", "HEAD_ADMIN"));
    Session.until(() -> session.panel.staffTools != null);
    var sales = Session.edt(() -> {
      session.panel.open("Staff tools");
      var workspace = (StaffWorkspace207) session.panel.staffTools.getClientProperty("workspace207");
      workspace.find.setText("Sales & bonuses");
      Session.find(workspace.menu, AbstractButton.class, b -> "Sales & bonuses".equals(b.getText())).doClick();
      return session.panel.staffTools.pages.get("Sales & bonuses");
    });
    session.drain("SAY");
    var packages = Session.until(() -> button(sales, "Create / edit packages"));
    Session.edt(() -> { packages.doClick(); return null; });
    expect("SAY", "\\artifact_offers");
    var offers = Session.until(() -> find(ArtifactOffersView166.class));
    Session.until(() -> offers.picks.size() == 2 && offers.editor.isVisible());
    assertEquals(2, Session.edt(() -> offers.picks.get(0).getItemCount()));
    Session.edt(() -> {
      ((javax.swing.JTabbedPane) offers.editor.getClientProperty("tabs")).setSelectedIndex(1);
      button(offers, "Load selected").doClick();
      return null;
    });
    var table = Session.edt(() -> Session.find(offers, JTable.class, t -> true));
    assertEquals(List.of("1 / 2", "Armor (level 380, modifier 0.40)"), Session.edt(() -> List.of(table.getValueAt(1, 0),
        ((String) table.getValueAt(1, 1)).split(" — ")[0])));
    assertTrue(Session.edt(offers.total::getText).contains("Original artifact total: 532 Titanium |"));
    Session.edt(() -> { button(offers, "Announce selected").doClick(); return null; });
    expect("ART_OFFER", "announce\ta1");
    session.server.push(Wire.of("ART_OFFER_RESULT", "Package delivered: Winter arms"));
    Session.until(() -> offers.result.getText().contains("Package delivered"));
    // The Emporium's personal services bring a reviewing dealer to the staff tools' artwork workshop.
    var store = storefront();
    Session.edt(() -> { store.personal.reviewArtwork.run(); return null; });
    Session.until(() -> session.panel.staffTools.pages.get("Artwork workshop").isShowing());
  }

  // ---- the rules ----

  @Test
  void idsReadBackAndOnlyWellFormedKnownIdsParse() {
    var helm = new Spec(0, 380, 40, 0, 16, 0, 1);
    assertEquals("artifact~0~380~40~0~16~0~1", helm.id());
    assertEquals(helm, ArtifactFormula.parse(helm.id()));
    assertEquals(new Spec(15, 390, 50, 7, 9, 0, 0), ArtifactFormula.parse("artifact~15~390~50~7~9~0~0"), "level and modifier are checked by playable");
    for (var bad : List.of("artifact~16~380~40~0~1~0~1", "artifact~0~380~40~17~1~0~1", "artifact~0~380~40~0~1~0", "artscroll~0~0~1~0~1", "personal~YWJj"))
      assertNull(ArtifactFormula.parse(bad), bad);
  }

  @Test
  void playableRefusesUnofferedLevelsModifiersAndMisplacedStats() {
    for (var spec : List.of(new Spec(0, 390, 40, 0, 16, 0, 1), new Spec(0, 380, 50, 0, 16, 0, 1), new Spec(0, 380, 40, 16, 1, 0, 1),
        new Spec(0, 380, 40, 0, 1, 16, 1), new Spec(15, 380, 40, 7, 16, 0, 0), new Spec(15, 380, 40, 7, 9, 1, 0), new Spec(-1, 380, 40, 0, 1, 0, 1)))
      assertTrue(!assertThrows(IllegalArgumentException.class, () -> ArtifactFormula.playable(spec)).getMessage().isBlank(), spec.id());
    assertEquals(540, ArtifactFormula.playable(new Spec(9, 540, 100, 0, 16, 2, 3)).price(), "base absorption on any armour piece");
  }

  @Test
  void priceFollowsLevelModifierAndTypeButNotTheStats() {
    assertEquals(1000, ArtifactFormula.calculate(new Spec(10, 500, 100, 7, 9, 0, 0)).price());
    assertEquals(400, ArtifactFormula.calculate(new Spec(9, 400, 100, 0, 16, 0, 1)).price());
    assertEquals(228, ArtifactFormula.calculate(new Spec(0, 380, 40, 0, 16, 0, 1)).price());
    assertEquals(228, ArtifactFormula.calculate(new Spec(0, 380, 40, 3, 4, 5, 6)).price());
    assertEquals(428, ArtifactFormula.calculate(new Spec(0, 380, 75, 0, 16, 0, 1)).price(), "427.5 rounds half up");
    assertEquals("Armor: +190; Maximum HP: +38; Absorption: +76",
        ArtifactFormula.description(ArtifactFormula.calculate(new Spec(0, 380, 40, 0, 16, 0, 1))));
  }

  @Test
  void reforgeChargesTheRiseAndLeavesTheDropAsItemCredit() {
    String enchanted = "ench~" + b64("inst~b64_" + b64(BLADE) + "~7731");
    assertEquals(ArtifactFormula.parse(BLADE), Reforge141.spec(enchanted));
    assertNull(Reforge141.spec("personal~" + b64(BLADE)));
    assertNull(Reforge141.spec("artifact~15~390~40~7~9~0~0"));
    assertNull(Reforge141.spec("sword"));
    assertEquals(new Reforge141.Quote(304, 1000, 696, 0), Reforge141.quote(enchanted, 500, 100));
    assertEquals(new Reforge141.Quote(304, 80, 0, 224), Reforge141.quote(BLADE, 100, 40));
    assertThrows(IllegalArgumentException.class, () -> Reforge141.quote(BLADE, 390, 40));
    assertThrows(IllegalArgumentException.class, () -> Reforge141.quote("sword", 400, 40));
  }

  // ---- helpers ----

  static String b64(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  static ArtifactReforgeView141 reforge() throws Exception {
    GameViewTest.moreAction(session, "Artifact reforge");
    return Session.until(() -> find(ArtifactReforgeView141.class));
  }

  /** The first showing component of that type in any window. */
  static <T extends java.awt.Component> T find(Class<T> type) {
    for (var window : java.awt.Window.getWindows()) {
      var found = window.isShowing() ? Session.find(window, type, c -> c.isShowing()) : null;
      if (found != null) return found;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  static JComboBox<Object> combo(java.awt.Container root, Object first) {
    return Session.find(root, JComboBox.class, c -> c.getItemCount() > 0 && first.equals(c.getItemAt(0)));
  }

  static Emporium178 storefront() throws Exception {
    Session.edt(() -> { session.panel.emporiumButton.doClick(); return null; });
    return Session.until(() -> {
      var store = Emporium178.of(session.panel);
      return store != null && store.isShowing() ? store : null;
    });
  }

  static AbstractButton button(java.awt.Container root, String text) {
    return Session.find(root, AbstractButton.class, b -> text.equalsIgnoreCase(b.getText()) && b.isShowing());
  }




  /** Waits for a frame with this op and these fields, passing over earlier frames of the op. */
  static void expect(String op, String... fields) throws Exception {
    while (!session.received(op).fields().equals(List.of(fields))) {}
  }
}
