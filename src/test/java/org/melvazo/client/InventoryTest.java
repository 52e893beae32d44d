/*
 * Inventory, items and crafting through Client.main and the stand-in server: the
 * inventory that I opens with its item popup and bag tools, potion keys, automatic potions,
 * chests, tools dropped on items, storage rooms and laboratories reached with Enter, the
 * crafting guide, the Bag of Holding, carrying capacity, the herb sack and artifact recovery.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class InventoryTest {
  /**
   * Id of the Oath Ring item, spliced into WORLD below; tool drops carry it whole, while the
   * recovery frames later use only the part after the last tilde.
   */
  static final String RING = "personal~ring~0123456789abcdef0123456789abcdef";
  /**
   * Tab-separated frames the scripted server answers with; the EMAIL_SELECT block holds nine ITEM
   * rows, the count inventory() waits for, so slot 0 is the life elixir, 1 the sword, 2 the
   * lottery chests, 3 the pro chest, 4 the oil, 5 the bones, 6 the Extractor, 7 the mana elixir
   * and 8 the ring.
   */
  static final String WORLD = """
      when\tEMAIL_SELECT
      \tBEGIN
      \tROOM\t1\tCrownfall Square\tTOWN
      \tSELF\tAldric\tHuman\tMale\t80\t120
      \tITEM\telixir_small_life\tSmall Life Elixir\t5\tPOTION\tfalse\t
      \tITEM\tsword\tIron Sword\t1\tWEAPON\ttrue\t\t\tDamage: 12; Weight: 4\t1\ttrue
      \tITEM\ttitan_lottery\tFatebound Lottery Chest\t3\tOTHER\tfalse\t
      \tITEM\tpro176_chest\tPro Chest\t1\tOTHER\tfalse\t
      \tITEM\t45537\tBlacksmith Oil\t2\tMATERIAL\tfalse\t
      \tITEM\tbones\tOld Bones\t4\tJUNK\tfalse\t
      \tITEM\t47640\tExtractor\t1\tTOOL\tfalse\t
      \tITEM\telixir_small_mana\tSmall Mana Elixir\t3\tPOTION\tfalse\t
      \tITEM\t%s\tOath Ring\t1\tARMOR\tfalse\titem-forged-42954.png
      \tAUTOPOTION\thealth\t\t0
      \tEND
      when\tSAY\t\\autopotion health "elixir_small_life" 25
      \tAUTOPOTION\thealth\telixir_small_life\t25
      when\tREALM_EVENT\tmaterialbag
      \tMATERIAL_BAG\ttrue\t3\t100\t7\tReady
      \tMATERIAL_BAG_ITEM\tmain\tsilk\tSilk\t7\t
      \tMATERIAL_BAG_END
      when\tREALM_EVENT\tcraftguide
      \tCRAFT_GUIDE\t\tSilk Tonic: brew at any laboratory.
      """.formatted(RING);

  @Test
  void iOpensTheInventoryWhosePopupFollowsTheSelectedItem() throws Exception {
    try (var session = start()) {
      var grid = inventory(session);
      // Slot 1 holds the sword; its tooltip must be HTML and must report the equipped state.
      assertEquals("<html>", Session.edt(() -> grid.getToolTipText(at(grid, 1, 1))).substring(0, 6));
      assertTrue(Session.edt(() -> grid.getToolTipText(at(grid, 1, 1))).contains("Equipped: 1"));
      // A point near the top of the grid, away from the slot centres, answers with the plain text
      // HEAD instead of an item tooltip.
      assertEquals("HEAD", Session.edt(() -> grid.getToolTipText(new MouseEvent(grid, 0, 0, 0, 140, 20, 0, false))));
      popup(grid, 1);
      assertEquals("sword", session.panel.selectedItem);
      // A right-click only selects the item; the drag property stays unset.
      assertNull(grid.getClientProperty("drag.item"), "a right-click does not drag");
      // Menu entries stay in the popup and are only hidden, so visibility is what shows which
      // actions fit the item's kind.
      assertTrue(shown(grid, "Melt selected items into gold bars") && shown(grid, "Repair at…"));
      assertFalse(shown(grid, "Open all"), "no chest");
      click(entry(grid, "Use"));
      assertEquals("\\use \"sword\"", session.received("SAY").at(0));
      popup(grid, 5);
      assertFalse(shown(grid, "Repair at…"), "junk is not repaired");
      // Queued with invokeLater rather than run through Session.edt, because the confirmation it
      // opens is modal and would hold that call until answer() presses OK.
      SwingUtilities.invokeLater(() -> entry(grid, "Melt selected").doClick());
      answer(null, "OK");
      assertEquals("\\melt \"bones\"", session.received("SAY").at(0));
      // The ring is the last item and names its art file; itemArt must return the very image
      // cached for the current skin, which is why this compares with == rather than equals.
      var forged = Session.edt(() -> session.panel.itemArt(session.panel.items.getLast()));
      assertTrue(forged != null && forged == RecipeArt207.CACHE.get(session.panel.skin).get("item-forged-42954.png"));
    }
  }

  @Test
  void stacksSplitMoveToPagesAndArrange() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      var grid = inventory(session);
      // Slot 2 holds the lottery chests, a stack of 3.
      popup(grid, 2);
      SwingUtilities.invokeLater(() -> entry(grid, "Split stack").doClick());
      // Splitting off 3 leaves nothing behind, so the grid refuses it and shows a status line
      // instead.
      answer("3", "OK");
      Session.until(() -> grid.status.getText().equals("Choose a quantity smaller than the stack."));
      SwingUtilities.invokeLater(() -> entry(grid, "Split stack").doClick());
      answer("1", "OK");
      // After splitting off 1, slot 2 keeps 2 and the new stack takes slot 9, the first free slot
      // after the nine items; the third field of a bag slot is its count.
      assertEquals(List.of("2", "1"), Session.edt(() -> List.of(panel.bagSlots().get(2).at(2), panel.bagSlots().get(9).at(2))));
      popup(grid, 1);
      SwingUtilities.invokeLater(() -> entry(grid, "Move to page").doClick());
      answer("2", "OK");
      // Page 2 has index 1 and begins at layout slot 25, so a page holds 25 slots; the sword's old
      // slot 1 becomes empty.
      Session.until(() -> panel.bagPage == 1 && "sword".equals(panel.bagLayout.get(25)) && panel.bagLayout.get(1).isEmpty());
      GameViewTest.press(session, "Arrange");
      // Arrange packs the ten stacks into slots 0 to 9 in layout order, which puts the sword, now
      // last at slot 25, into slot 9.
      assertEquals("sword", Session.edt(() -> panel.bagLayout.get(9)));
      GameViewTest.press(session, "Sort");
      // Sort puts the ten stacks in a set order that keeps the two lottery stacks next to each
      // other.
      assertEquals(List.of("elixir_small_life", RING, "bones", "45537", "titan_lottery", "titan_lottery", "pro176_chest", "elixir_small_mana", "47640", "sword"),
          Session.edt(() -> panel.bagLayout.stream().map(BagStacks146::id).toList()));
    }
  }

  @Test
  void draggingTurnsThePageMovesItemsAndDropsToolsOnItems() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      var grid = inventory(session);
      mouse(grid, MouseEvent.MOUSE_PRESSED, slot(1), MouseEvent.BUTTON1);
      // Dragging to this point turns the grid to the next page while the button is still held.
      mouse(grid, MouseEvent.MOUSE_DRAGGED, new java.awt.Point(500, 430), MouseEvent.BUTTON1);
      Session.until(() -> panel.bagPage == 1);
      mouse(grid, MouseEvent.MOUSE_RELEASED, slot(0), MouseEvent.BUTTON1);
      assertEquals("sword", Session.edt(() -> panel.bagLayout.get(25)));
      // Resets the page directly on the EDT so the next slots refer to page 0 again.
      Session.edt(() -> { panel.bagPage = 0; return null; });
      mouse(grid, MouseEvent.MOUSE_PRESSED, slot(4), MouseEvent.BUTTON1);
      mouse(grid, MouseEvent.MOUSE_RELEASED, slot(8), MouseEvent.BUTTON1);
      // Dropping slot 4, the oil, onto slot 8, the ring, sends TOOL_DROP with the tool id first
      // and the target id second.
      assertEquals(List.of("45537", RING), session.received("TOOL_DROP").fields());
    }
  }

  @Test
  void repairAtOffersCarriedToolsAndTheExtractorAsksFirst() throws Exception {
    try (var session = start()) {
      var grid = inventory(session);
      popup(grid, 8);
      SwingUtilities.invokeLater(() -> entry(grid, "Repair at").doClick());
      // Picking the Extractor opens a second question before anything is sent; the first attempt
      // is cancelled there.
      answer("Extractor", "OK");
      answer(null, "Cancel");
      SwingUtilities.invokeLater(() -> entry(grid, "Repair at").doClick());
      answer("Extractor", "OK");
      answer(null, "OK");
      // received() takes the single TOOL_DROP from the second attempt; an await with no wait then
      // finds nothing more queued.
      assertEquals(List.of("47640", RING), session.received("TOOL_DROP").fields());
      assertNull(session.server.await("TOOL_DROP", Duration.ZERO), "the cancelled extraction was not sent");
    }
  }

  @Test
  void potionKeysUseTheFirstPotionOfTheirColumn() throws Exception {
    try (var session = start()) {
      // Potion keys count grid columns: key 3 is column index 2, where slot 7 holds the mana
      // elixir (7 % 5 = 2).
      GameViewTest.key(session.panel, KeyEvent.VK_3);
      assertEquals("\\use \"elixir_small_mana\"", session.received("SAY").at(0));
      GameViewTest.key(session.panel, KeyEvent.VK_2);
      // Column 1 holds only the sword (slot 1) and the Extractor (slot 6), so key 2 sends nothing
      // and the next SAY comes from key 1, the elixir in slot 0.
      GameViewTest.key(session.panel, KeyEvent.VK_1);
      assertEquals("\\use \"elixir_small_life\"", session.received("SAY").at(0), "column 2 holds no potion");
    }
  }

  @Test
  void chestsOpenOneOnUseAndAllAfterConfirming() throws Exception {
    try (var session = start()) {
      var grid = inventory(session);
      // A double press on slot 3 opens the single pro chest at once, with no confirmation.
      mouse(grid, MouseEvent.MOUSE_PRESSED, slot(3), MouseEvent.BUTTON1, 2);
      // The request carries the chest id, the count and a fresh 32-character hex token.
      assertTrue(session.received("REALM_EVENT").at(0).matches("chest208 one pro176_chest 1 [0-9a-f]{32}"));
      popup(grid, 2);
      assertTrue(shown(grid, "Open all"));
      SwingUtilities.invokeLater(() -> entry(grid, "Open all").doClick());
      // Open all on the stack of three lottery chests asks first in a TitanDialog before sending.
      var confirm = Session.until(() -> TitanDialog.find(SwingUtilities.getWindowAncestor(session.panel), "Open all chests"));
      Session.edt(() -> { Session.find(confirm, JButton.class, b -> b.getText().equals("Open all")).doClick(); return null; });
      assertTrue(session.received("REALM_EVENT").at(0).matches("chest208 all titan_lottery 3 [0-9a-f]{32}"));
    }
  }

  @Test
  void automaticPotionsLoadTheSettingsAndSaveACard() throws Exception {
    try (var session = start()) {
      GameViewTest.moreAction(session, "Automatic potions");
      var view = Session.until(() -> session.panel.automaticPotions != null && session.panel.automaticPotions.isShowing() ? session.panel.automaticPotions : null);
      var health = view.rows.get("health");
      // Health already has a status from the AUTOPOTION row sent at sign-in, so its save button is
      // on; mana has none.
      assertTrue(Session.edt(() -> health.save.isEnabled() && !view.rows.get("mana").save.isEnabled()), "mana has no saved status yet");
      Session.edt(() -> {
        health.enabled.doClick();
        health.percent.setValue(25);
        health.save.doClick();
        return null;
      });
      // The text matches the SAY line that WORLD scripts, so the server answers with an AUTOPOTION
      // row at 25 and the status below updates from that answer.
      assertEquals("\\autopotion health \"elixir_small_life\" 25", session.received("SAY").at(0));
      Session.until(() -> health.status.getText().equals("Saved: uses at 25% or below."));
    }
  }

  @Test
  void enterOpensInnStorageThatClosesWithItsWindow() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      arrive(session, "7", "Crownfall Inn", "INN");
      // Enter opens the building's workshop for the room just entered.
      GameViewTest.key(panel, KeyEvent.VK_ENTER);
      var take = Session.until(() -> {
        var button = GameViewTest.named(session, "Take");
        return button != null && button.isEnabled() ? button : null;
      });
      Session.edt(() -> {
        // A press near the top left of the workshop selects the stored Silk, which enables Take
        // for it.
        panel.workshop.dispatchEvent(new MouseEvent(panel.workshop, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 40, 1, false, MouseEvent.BUTTON1));
        take.doClick();
        GameViewTest.named(session, "Extend storage").doClick();
        return null;
      });
      // Take sends the stored id and the full stored count of 7.
      assertEquals(List.of("s1", "7"), session.received("STORE_TAKE").fields());
      assertEquals("\\inncheck", session.received("SAY").at(0));
      // The button is looked up while the workshop is open, since it cannot be found after the
      // window is disposed.
      var storeAll = GameViewTest.named(session, "Store all");
      Session.edt(() -> { SwingUtilities.getWindowAncestor(panel.workshop).dispose(); return null; });
      Session.edt(() -> {
        storeAll.doClick();
        // A later SAY shows when the click has been handled; STORE_ALL would have reached the
        // server before it, so its absence afterwards proves nothing was sent.
        panel.send("SAY", "\\look");
        return null;
      });
      assertEquals("\\look", session.received("SAY").at(0));
      assertNull(session.server.await("STORE_ALL", Duration.ZERO), "a closed workshop sends nothing");
    }
  }

  @Test
  void enterOpensTheLaboratoryWithTheCraftingGuide() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      arrive(session, "8", "Crownfall Laboratory", "LAB");
      GameViewTest.press(session, "Enter");
      var prepare = Session.until(() -> {
        var button = GameViewTest.named(session, "Prepare recipe");
        return button != null && button.isEnabled() ? button : null;
      });
      Session.edt(() -> { prepare.doClick(); return null; });
      // Prepare sends the recipe id from the RECIPE frame and a quantity of 1.
      assertEquals(List.of("brew~silk", "1"), session.received("LAB_PREPARE").fields());
      GameViewTest.press(session, "Clear table");
      assertEquals(List.of(), session.received("LAB_CLEAR").fields());
      GameViewTest.press(session, "Crafting guide");
      // The guide asks with a REALM_EVENT, and the scripted CRAFT_GUIDE reply fills its text.
      assertEquals("craftguide", session.received("REALM_EVENT").at(0));
      var guide = Session.until(() -> CraftGuideView176.VIEWS.get(panel));
      Session.until(() -> guide.dialog().isShowing() && guide.text().getText().startsWith("Silk Tonic"));
      session.server.push(Wire.of("ROOM", "1", "Crownfall Square", "TOWN"));
      // Leaving for a town room closes the workshop and clears the building and the stored items.
      Session.until(() -> !panel.workshop.isDisplayable() && panel.building == null && panel.stored.isEmpty());
    }
  }

  @Test
  void bagOfHoldingAndArtifactRecoveryFromTheInventory() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      var grid = inventory(session);
      GameViewTest.press(session, "Bag of Holding");
      assertEquals("materialbag", session.received("REALM_EVENT").at(0));
      var bag = Session.until(() -> {
        var view = MaterialBagView176.ALL.get(panel);
        return view != null && view.isShowing() && view.put.isEnabled() ? view : null;
      });
      // Selects the first row of the left list, the Silk that the scripted MATERIAL_BAG reply
      // lists, and puts it in the bag.
      Session.edt(() -> { bag.left.setSelectedIndex(0); bag.put.doClick(); return null; });
      assertEquals("materialbag put silk 1 7", session.received("REALM_EVENT").at(0));
      // Selecting slot 8, the ring, picks the item that Recover item… works on.
      mouse(grid, MouseEvent.MOUSE_PRESSED, slot(8), MouseEvent.BUTTON1);
      GameViewTest.press(session, "Recover item…");
      // The list request ends in a token that the RECOVERY frames must repeat to be matched to it.
      String token = session.received("SAY").at(0).substring("\\personal_recovery_list ".length());
      session.server.push(Wire.of("RECOVERY_ITEM", token, "0123456789abcdef0123456789abcdef", "Oath Ring", "Lost", "true"));
      session.server.push(Wire.of("RECOVERY_END", token));
      var recover = Session.until(() -> {
        var button = session.button(w -> true, "Recover selected item");
        return button != null && button.isEnabled() ? button : null;
      });
      Session.edt(() -> { recover.doClick(); return null; });
      assertEquals("\\personal_recover 0123456789abcdef0123456789abcdef", session.received("SAY").at(0));
    }
  }

  @Test
  void carryingCapacityAndTheHerbSackAnswerTheirFrames() throws Exception {
    try (var session = start()) {
      var panel = session.panel;
      // Pushed before the herb frame; the carrying view is checked after the herbs are collected.
      session.server.push(Wire.of("CARRYING", "25", "0", "1200", "40"));
      session.server.push(Wire.of("HERB_SELECTION", "sack", "tok", "200", "sage", "Sage", "mint", "Mint"));
      var herbs = Session.until(() -> {
        var window = TitanDialog.find(SwingUtilities.getWindowAncestor(panel), "Choose your herbs");
        return window == null ? null : Session.find(window, HerbSelection151.class, h -> true);
      });
      var sage = ((javax.swing.JSpinner.DefaultEditor) herbs.quantities.get("sage").getEditor()).getTextField();
      Session.edt(() -> { sage.selectAll(); return null; });
      // Types 1, 2 and 0 into the selected spinner text one key at a time, as a player would,
      // giving 120.
      for (String key : new String[] {"1", "2", "0"}) Session.edt(() -> { sage.replaceSelection(key); return null; });
      Session.edt(() -> {
        herbs.quantities.get("mint").setValue(80);
        herbs.collect.doClick();
        return null;
      });
      // The answer is the token followed by each herb and its amount; here 120 and 80 add up to
      // the 200 in the frame.
      assertEquals("tok:sage=120,mint=80", session.received("HERB_SELECTION").at(0));
      var carrying = Session.edt(panel::carryingView);
      assertTrue(carrying.status.getText().startsWith("Capacity: 1200 · Titanium: 40 · +25% until"));
      var buttons = carrying.tiers.entrySet();
      // Each tier button maps to its percentage; only the 25% tier from the CARRYING frame is
      // enabled.
      assertTrue(buttons.stream().allMatch(b -> b.getKey().isEnabled() == (b.getValue() == 25)), "only the active tier renews");
      var month = buttons.stream().filter(b -> b.getValue() == 25 && b.getKey().getText().startsWith("30")).findFirst().orElseThrow().getKey();
      SwingUtilities.invokeLater(month::doClick);
      // Renewal asks for confirmation before the SAY is sent.
      answer(null, "Yes");
      assertEquals("\\carrying 25 30", session.received("SAY").at(0));
    }
  }

  static Session start() throws Exception {
    return new Session(WORLD).start().signIn();
  }

  /** Arrives in a storage room: its ROOM, then its building, one stored item and one recipe. */
  static void arrive(Session session, String id, String name, String kind) throws Exception {
    for (var frame : List.of(Wire.of("ROOM", id, name, kind), Wire.of("BUILDING", kind, 40, 1, ""),
        Wire.of("STORED", "s1", "Silk", 7, "MATERIAL", false, ""), Wire.of("RECIPE", "brew~silk", "Silk Tonic", "s1", "", "", "A tonic.")))
      session.server.push(frame);
    // The RECIPE frame is pushed last, so one recipe on the panel means all four frames have been
    // handled.
    Session.until(() -> session.panel.recipes.size() == 1);
  }

  /** Presses I and returns the inventory grid once it shows the bag. */
  static ClientPanel.InventoryGrid inventory(Session session) throws Exception {
    Session.until(() -> session.panel.items.size() == 9);
    GameViewTest.key(session.panel, KeyEvent.VK_I);
    return Session.until(() -> session.panel.inventoryGrid != null && session.panel.inventoryGrid.isShowing() ? session.panel.inventoryGrid : null);
  }

  /** The middle of a slot of the page shown. */
  static java.awt.Point slot(int index) {
    // Five columns of 81 px by rows of 74 px, offset to the slot centre; for example slot 7 is
    // column 2, row 1, giving LEFT + 200 and TOP + 109.
    return new java.awt.Point(ClientPanel.InventoryGrid.LEFT + index % 5 * 81 + 38, ClientPanel.InventoryGrid.TOP + index / 5 * 74 + 35);
  }

  static MouseEvent at(JComponent grid, int index, int clicks) {
    var point = slot(index);
    return new MouseEvent(grid, MouseEvent.MOUSE_MOVED, 0, 0, point.x, point.y, clicks, false);
  }

  static void mouse(JComponent grid, int id, java.awt.Point point, int button, int... clicks) throws Exception {
    Session.edt(() -> {
      // With no click count given the event counts one click; popup() passes its own right-button
      // event instead.
      grid.dispatchEvent(new MouseEvent(grid, id, System.currentTimeMillis(), 0, point.x, point.y, clicks.length > 0 ? clicks[0] : 1, false, button));
      return null;
    });
  }

  /** Right-clicks a slot: selects it and shows the item popup. */
  static void popup(ClientPanel.InventoryGrid grid, int index) throws Exception {
    var point = slot(index);
    Session.edt(() -> {
      // Marked as the popup trigger and sent with button 3, so the grid treats it as a
      // right-click.
      grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, 0, point.x, point.y, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    Session.until(() -> grid.menu.isShowing());
  }

  static JMenuItem entry(ClientPanel.InventoryGrid grid, String prefix) {
    // Takes the first menu item whose text starts with the prefix and throws if there is none, so
    // a missing entry fails the test.
    return Arrays.stream(grid.menu.getComponents()).filter(c -> c instanceof JMenuItem item && item.getText().startsWith(prefix))
        .map(JMenuItem.class::cast).findFirst().orElseThrow();
  }

  static boolean shown(ClientPanel.InventoryGrid grid, String text) throws Exception {
    return Session.edt(() -> entry(grid, text).isVisible());
  }

  static void click(JMenuItem item) throws Exception {
    Session.edt(() -> { item.doClick(); return null; });
  }

  /** Answers the showing option pane: types or picks the value (if any), then presses the button. */
  static void answer(String value, String button) throws Exception {
    var pane = Session.until(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
        .map(w -> Session.find(w, JOptionPane.class, p -> p.isShowing())).filter(Objects::nonNull).findFirst().orElse(null));
    Session.edt(() -> {
      // A combo box is preferred when the pane has one; otherwise the value goes into its text
      // field.
      if (value != null && Session.find(pane, JComboBox.class, c -> true) instanceof JComboBox<?> choice) choice.setSelectedItem(value);
      else if (value != null) Session.find(pane, JTextField.class, f -> true).setText(value);
      Session.find(pane, JButton.class, b -> b.getText().equals(button)).doClick();
      return null;
    });
    // Waits for the pane to close so the next step does not find the same dialog.
    Session.until(() -> !pane.isShowing());
  }
}
