/*
 * Builds a Swing panel where the player moves items between a carried-items grid and a worktable
 * grid, picks a recipe and sends lab commands through the injected sender. The constructor lays
 * out both lists, the search field, the quantity and batch spinners and the Prepare and Brew
 * buttons, then hands the initial state to refresh. refresh is the one entry point for new
 * snapshots: it compares the bag and station parts with the last state, edits the list models in
 * place, runs detect to choose which recipes to offer and calls selection to set button states and
 * hint text. Every outgoing action passes through command, which does nothing once closed is set
 * and only sends while the building frame's field 3 is empty.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** Laboratory panel: worktable on the left, carried items on the right. */
final class Laboratory145 extends JPanel {
  /**
   * Backing models for the two grids; update edits them row by row instead of replacing them.
   */
  private final DefaultListModel<Wire.Frame> bagModel = new DefaultListModel<>();
  private final DefaultListModel<Wire.Frame> tableModel = new DefaultListModel<>();
  final JList<Wire.Frame> bag = new JList<>(bagModel);
  final JList<Wire.Frame> table = new JList<>(tableModel);
  final JTextField bagSearch = new JTextField();
  final JComboBox<String> operation = new JComboBox<>();
  final JSpinner quantity = new JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 999, 1));
  /**
   * Batch count sent with LAB_PREPARE and LAB_COOK; selection forces it to 1 and disables it for
   * recipes accepted by single.
   */
  final JSpinner batches = new JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 999, 1));
  final JButton execute;
  final JButton prepare;
  final JLabel status = ServiceUi145.label(
      "Double-click items to move them. Prepare fills the selected recipe; Brew makes it.", 16);
  private final JLabel hint = ServiceUi145.label(
      "Add ingredients and a tool. Essence upgrade: Extractor + 2 or 5 matching essences.", 16);
  /**
   * Receives an action name and its field array; replies come back only as later refresh or
   * feedback calls.
   */
  private final BiConsumer<String, String[]> send;
  /**
   * Recipes currently listed in the operation combo, index-aligned with its items, so selected can
   * map a combo index straight to a recipe.
   */
  private List<Wire.Frame> candidates = List.of();
  /**
   * Lowercased filter last applied to the bag; refresh compares it with the search text so typing
   * rebuilds the bag even when the bag itself is unchanged.
   */
  private String query = "";
  /**
   * Set while refresh rebuilds the combo so its action listener skips selection during
   * programmatic changes.
   */
  private boolean refreshing;
  /**
   * Once true, refresh and command return immediately.
   */
  boolean closed;
  /**
   * Last applied snapshot; stays null until a non-null state reaches refresh.
   */
  private ClassicWorkshop.State state;

  Laboratory145(ClassicWorkshop.State initial, BiConsumer<String, String[]> sender) {
    super(new BorderLayout(12, 12));
    send = sender;
    setBackground(ServiceUi145.BG);
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    add(ServiceUi145.heading("Laboratory",
        "Place your ingredients on the worktable, then click Brew. Read scrolls from your inventory."), BorderLayout.NORTH);
    setup(bag);
    setup(table);
    bag.setName("Carried laboratory items");
    table.setName("Laboratory table");
    bagSearch.setName("Search carried items");
    // Re-runs refresh with the current state; the new text no longer equals query, so only the bag
    // list is refiltered.
    ServiceUi145.search(bagSearch, () -> refresh(state));
    JPanel tablePanel = ServiceUi145.panel(new BorderLayout(8, 8));
    tablePanel.add(hint, BorderLayout.NORTH);
    tablePanel.add(new JScrollPane(table));
    JPanel buttons = ServiceUi145.panel(new GridLayout(1, 2, 8, 0));
    buttons.add(ServiceUi145.button("Remove selected", () -> transfer(false)));
    buttons.add(ServiceUi145.button("Clear table", () -> command("LAB_CLEAR")));
    tablePanel.add(buttons, BorderLayout.SOUTH);

    JPanel bagPanel = ServiceUi145.panel(new BorderLayout(8, 8));
    bagPanel.add(bagSearch, BorderLayout.NORTH);
    bagPanel.add(new JScrollPane(bag));
    JPanel bagActions = ServiceUi145.panel(new BorderLayout(8, 0));
    bagActions.add(ServiceUi145.button("← Place on table", () -> transfer(true)));
    // Amount moved per transfer.
    JPanel amount = ServiceUi145.panel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    amount.add(ServiceUi145.label("Quantity", 16));
    amount.add(quantity);
    bagActions.add(amount, BorderLayout.EAST);
    bagPanel.add(bagActions, BorderLayout.SOUTH);

    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
        ServiceUi145.box("Worktable", tablePanel),
        ServiceUi145.box("Your inventory", bagPanel));
    // Extra width is split evenly between the two sides, starting with the divider at 520 pixels.
    split.setResizeWeight(.5); split.setDividerLocation(520); split.setBorder(null);
    add(split);

    JPanel controls = ServiceUi145.panel(new BorderLayout(8, 12));
    JPanel chooser = ServiceUi145.panel(new BorderLayout(10, 0));
    operation.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
    operation.setName("Detected operation");
    operation.addActionListener(event -> { if (!refreshing) selection(); });
    chooser.add(operation);
    JPanel runtime = ServiceUi145.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    runtime.add(ServiceUi145.label("Batches", 16)); runtime.add(batches);
    prepare = ServiceUi145.button("Prepare", () -> recipeCommand("LAB_PREPARE"));
    prepare.setName("Prepare recipe");
    prepare.setToolTipText("Place the selected recipe and its ingredients on the worktable.");
    runtime.add(prepare);
    execute = ServiceUi145.button("Brew", this::brew);
    execute.putClientProperty("titan.primary", true);
    execute.setPreferredSize(new Dimension(150, 40)); runtime.add(execute);
    chooser.add(runtime, BorderLayout.EAST);
    controls.add(chooser, BorderLayout.NORTH);
    controls.add(status, BorderLayout.SOUTH);
    add(controls, BorderLayout.SOUTH);
    // With state still null, both change flags in refresh are true, so this first call fills both
    // grids, the combo and the button states.
    refresh(initial);
  }

  /**
   * For ids starting with "tool~" returns the second "~" segment, e.g. "tool~47640~3" becomes
   * "47640"; any other id is returned unchanged.
   */
  static String base(String id) { return id.startsWith("tool~") ? id.split("~")[1] : id; }

  /**
   * Recipes with these prefixes, or exactly repair~oil, always run as one batch; selection and
   * recipeCommand force the count to 1 for them.
   */
  static boolean single(String id) {
    return id.startsWith("essencebrew~") || id.startsWith("runework~")
        || id.startsWith("legacy_enchant~") || id.equals("repair~oil");
  }

  /**
   * Shared setup for both grids: single selection, wrapped 116×110 tiles, the ItemCell renderer, a
   * hover tooltip and double-click transfer.
   */
  private void setup(JList<Wire.Frame> list) {
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setBackground(ServiceUi145.BG); list.setForeground(ServiceUi145.TEXT);
    list.setSelectionBackground(ServiceUi145.PURPLE);
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    list.setVisibleRowCount(-1); list.setFixedCellWidth(116); list.setFixedCellHeight(110);
    list.setCellRenderer(new ItemCell(list));
    list.addMouseMotionListener(new MouseMotionAdapter() {
      @Override public void mouseMoved(MouseEvent event) {
        // locationToIndex can return a cell even when the pointer is past the last tile, so the
        // bounds check makes sure the pointer is really over that cell before field 1 becomes the
        // tooltip.
        int row = list.locationToIndex(event.getPoint());
        Wire.Frame item = row >= 0 && list.getCellBounds(row, row).contains(event.getPoint())
            ? list.getModel().getElementAt(row) : null;
        list.setToolTipText(item == null ? null : item.at(1));
      }
    });
    // Double-click moves the item to the other list.
    list.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
          int row = list.locationToIndex(event.getPoint());
          if (row >= 0 && list.getCellBounds(row, row).contains(event.getPoint()))
            transfer(list == bag);
        }
      }
    });
  }

  /** Icon-above-text renderer. */
  static final class ItemCell extends JPanel implements ListCellRenderer<Wire.Frame> {
    /**
     * One instance per list paints every cell; owner is handed to the asset store as the repaint
     * callback for icon loads.
     */
    final JList<Wire.Frame> owner; Wire.Frame item; boolean selected;
    /**
     * Asset root comes from the ds.home system property, defaulting to the working directory.
     */
    final AssetStore101 assets = AssetStore101.at(java.nio.file.Path.of(System.getProperty("ds.home", ".")));
    ItemCell(JList<Wire.Frame> owner) { this.owner = owner; setFont(new Font(Font.DIALOG, Font.PLAIN, 13)); }
    @Override public Component getListCellRendererComponent(JList<? extends Wire.Frame> list,
        Wire.Frame value, int index, boolean isSelected, boolean hasFocus) {
      // Only records the row's item and selection state; all drawing happens in paintComponent
      // using these fields.
      item = value; selected = isSelected; return this;
    }
    @Override protected void paintComponent(Graphics graphics) {
      graphics.setColor(selected ? ServiceUi145.PURPLE : ServiceUi145.BG);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(new Color(0x74, 0x5e, 0x8b)); graphics.drawRect(3, 3, getWidth() - 7, getHeight() - 7);
      if (item == null) return;
      String artwork = item.at(5);
      // Field 5 is the artwork path under assets/classic; when it is blank or no image is
      // returned, a dark square with a bullet is drawn in its place.
      BufferedImage icon = artwork.isBlank() ? null : assets.image("assets/classic/"+artwork, owner::repaint);
      if (icon != null) graphics.drawImage(icon, (getWidth()-48)/2, 8, 48, 48, null);
      else {
        graphics.setColor(new Color(0x32, 0x29, 0x3f)); graphics.fillRect((getWidth()-44)/2, 10, 44, 44);
        graphics.setColor(ServiceUi145.TEXT); graphics.drawString("•", getWidth()/2 - 3, 36);
      }
      graphics.setFont(getFont()); graphics.setColor(ServiceUi145.TEXT);
      FontMetrics metrics = graphics.getFontMetrics();
      // Wrap the name over two lines, truncating the second.
      String line1 = item.at(1), line2;
      // Drops characters from the end until the first line fits the cell width minus 14, e.g. 102
      // pixels in a 116-pixel cell, keeping at least one character.
      while (line1.length() > 1 && metrics.stringWidth(line1) > getWidth()-14)
        line1 = line1.substring(0, line1.length()-1);
      // The second line is whatever the first did not show, stripped and then cut to width minus
      // 20, so any further text is dropped.
      line2 = item.at(1).substring(line1.length()).strip();
      while (line2.length() > 1 && metrics.stringWidth(line2) > getWidth()-20)
        line2 = line2.substring(0, line2.length()-1);
      graphics.drawString(line1, (getWidth()-metrics.stringWidth(line1))/2, 72);
      graphics.drawString(line2, (getWidth()-metrics.stringWidth(line2))/2, 87);
      // Field 2 is the stack count; "· worn" is appended when EquipmentSlots.count reports the
      // item as equipped.
      String quantity = "× " + item.at(2) + (EquipmentSlots.count(item) > 0 ? " · worn" : "");
      graphics.drawString(quantity, (getWidth()-metrics.stringWidth(quantity))/2, 102);
    }
  }

  /**
   * Edits the model in place so unchanged rows fire no events: rows past the end are appended,
   * unequal rows replaced and the tail trimmed, e.g. model [A,B,C] with snapshot [A,D] sets row 1
   * to D and removes C. The old selection is then restored by item id in field 0 if that id is
   * still present.
   */
  static void update(DefaultListModel<Wire.Frame> model, List<Wire.Frame> snapshot,
      JList<Wire.Frame> list) {
    // Keep the selection by item id across updates.
    String selectedId = list.getSelectedValue() == null ? "" : list.getSelectedValue().at(0);
    for (int row = 0; row < snapshot.size(); row++)
      if (row >= model.size()) model.addElement(snapshot.get(row));
      else if (!model.get(row).equals(snapshot.get(row))) model.set(row, snapshot.get(row));
    while (model.size() > snapshot.size()) model.remove(model.size() - 1);
    if (!selectedId.isEmpty()) for (int row = 0; row < model.size(); row++)
      if (model.get(row).at(0).equals(selectedId)) { list.setSelectedIndex(row); return; }
  }

  void refresh(ClassicWorkshop.State next) {
    if (closed || next == null) return;
    String filter = bagSearch.getText().strip().toLowerCase(Locale.ROOT);
    // Bag changes, including a new filter, only refresh the bag grid; the table, recipes and
    // building decide whether the combo and buttons are recomputed below.
    boolean bagChanged = state == null || !state.bag().equals(next.bag()) || !filter.equals(query);
    boolean stationChanged = state == null || !state.stored().equals(next.stored())
        || !state.recipes().equals(next.recipes())
        || !java.util.Objects.equals(state.building(), next.building());
    // Stored before any update so the helpers called below read the new snapshot.
    state = next; query = filter;
    if (bagChanged)
      update(bagModel, state.bag().stream().filter(item -> item.at(1).toLowerCase(Locale.ROOT).contains(filter)).toList(), bag);
    if (!stationChanged) return;
    update(tableModel, state.stored(), table);
    List<Wire.Frame> detected = detect(state);
    // When nothing on the table matches, every recipe is offered so the player can still Prepare
    // one.
    List<Wire.Frame> options = detected.isEmpty() ? state.recipes() : detected;
    // Rebuild the operation list only when the candidates change.
    if (!options.equals(candidates)) {
      // The previous recipe id is remembered so the same recipe stays selected if it survives the
      // rebuild.
      Wire.Frame old = selected(); String oldKey = old == null ? "" : old.at(0);
      candidates = options; refreshing = true; operation.removeAllItems();
      for (Wire.Frame recipe : options) operation.addItem(recipe.at(1));
      operation.setSelectedIndex(-1);
      for (int row = 0; row < options.size(); row++) if (options.get(row).at(0).equals(oldKey))
        operation.setSelectedIndex(row);
      // A single detected recipe is always selected, overriding the restored one.
      if (detected.size() == 1) operation.setSelectedIndex(0);
      // Several merge-only matches clear the selection so the player must pick Combine 2 or
      // Combine 5; selection keeps Brew disabled until then.
      if (detected.size() > 1 && detected.stream().allMatch(r -> r.at(0).startsWith("essencebrew~merge")))
        operation.setSelectedIndex(-1);
      refreshing = false;
    }
    // Covers an unchanged candidate list that has lost its selection; the flag keeps the listener
    // quiet because selection runs just below anyway.
    if (detected.size() == 1 && operation.getSelectedIndex() < 0) { refreshing = true;
      operation.setSelectedIndex(0); refreshing = false; }
    selection();
  }

  /**
   * Collects table ids whose field 2 count is above zero, derives the 47640, 45896, scroll_chtc
   * and essence flags from them, then keeps each recipe whose needs are met. Ids of the form
   * essencebrew~kind~x~y need the essence id essence~x~y; other recipes need their field 2 id on
   * the table, and runework recipes other than runework~cast are skipped while scroll_chtc is
   * present.
   */
  static List<Wire.Frame> detect(ClassicWorkshop.State state) {
    Set<String> available = new HashSet<>();
    for (Wire.Frame item : state.stored()) if (Integer.parseInt(item.at(2)) > 0) available.add(item.at(0));
    boolean extractor = available.stream().anyMatch(id -> base(id).equals("47640"));
    boolean demon = available.contains("45896"), scroll = available.contains("scroll_chtc"),
        anyEssence = available.stream().anyMatch(id -> id.startsWith("essence~"));
    List<Wire.Frame> results = new ArrayList<>();
    for (Wire.Frame recipe : state.recipes()) {
      String op = recipe.at(0); boolean matches;
      if (op.startsWith("essencebrew~")) {
        String[] p = op.split("~");
        // Only four-part ids name an essence; shorter ones leave essence empty.
        String essence = p.length == 4 ? "essence~" + p[2] + "~" + p[3] : "";
        matches = switch (p[1]) {
          case "extract" -> extractor && !anyEssence && !demon;
          case "apply" -> !demon && !extractor && available.contains(essence);
          case "merge", "merge_two" -> {
            int needed = p[1].equals("merge_two") ? 2 : 5;
            // The count must come from a single stack, e.g. merge_two needs one essence~x~y entry
            // with at least 2; two stacks of 1 do not qualify.
            matches = extractor && !demon && available.contains(essence) && state.stored().stream()
                .anyMatch(item -> item.at(0).equals(essence)
                    && Integer.parseInt(item.at(2)) >= needed);
            yield matches;
          }
          case "change" -> demon && available.contains(essence);
          default -> false;
        };
      } else matches = available.contains(recipe.at(2))
          && (!scroll || !op.startsWith("runework~") || op.equals("runework~cast"));
      if (matches) results.add(recipe);
    }
    // Returned as an immutable list and later compared with candidates by equals.
    return List.copyOf(results);
  }

  private Wire.Frame selected() {
    int index = operation.getSelectedIndex();
    // A cleared combo (-1) or an index beyond candidates yields null.
    return index < 0 || index >= candidates.size() ? null : candidates.get(index);
  }

  private void selection() {
    Wire.Frame recipe = selected();
    // The same building test as command, so the buttons are enabled exactly when a command would
    // be sent.
    boolean ready = state.building() != null && state.building().at(3).isEmpty();
    // Several merge candidates with none chosen; Brew stays disabled so the merge size is never
    // picked implicitly.
    boolean merging = recipe == null && candidates.size() > 1 && candidates.stream()
        .allMatch(item -> item.at(0).startsWith("essencebrew~merge"));
    execute.setEnabled(ready && !merging); prepare.setEnabled(ready && recipe != null);
    operation.setEnabled(!candidates.isEmpty());
    if (recipe != null && single(recipe.at(0))) batches.setValue(1);
    batches.setEnabled(recipe == null || !single(recipe.at(0)));
    hint.setText(recipe == null ? "Add items, or choose a recipe below and Prepare."
        : recipe.at(0).equals("essencebrew~extract")
            ? "Extract up to 100 items together. Every selected item is destroyed, even on failure."
            : "Selected: " + recipe.at(1));
    // Merge recipes state how many essences they consume.
    if (recipe != null && recipe.at(0).startsWith("essencebrew~merge")) {
      // The merge_two prefix means 2 essences, any other merge recipe 5.
      int needed = recipe.at(0).startsWith("essencebrew~merge_two~") ? 2 : 5;
      hint.setText("Consumes " + needed + " matching essences + 1 Extractor use.");
      execute.setText("Brew " + needed + " essences");
    } else { execute.setText("Brew");
      if (merging) hint.setText("Choose Combine 2 or Combine 5 below before brewing."); }
    hint.setToolTipText(hint.getText());
  }

  /**
   * Extraction first shows a confirmation listing every table item except base id 47640 as "name ×
   * count"; cancelling or closing the dialog sends nothing, and every other recipe goes straight
   * to LAB_COOK.
   */
  private void brew() {
    Wire.Frame recipe = selected();
    if (recipe != null && recipe.at(0).equals("essencebrew~extract")) {
      String contents = state.stored().stream().filter(item -> !base(item.at(0)).equals("47640"))
          .map(item -> item.at(1) + " × " + item.at(2)).collect(Collectors.joining("\n"));
      JTextArea warning = new JTextArea("Extract these items?\n"
          + "Every selected item will be destroyed, including failed extractions.\n"
          + "Normal extraction chances and tool uses apply.\n\n" + contents, 12, 48);
      warning.setEditable(false); warning.setLineWrap(true); warning.setWrapStyleWord(true);
      if (JOptionPane.showConfirmDialog(this, new JScrollPane(warning), "Confirm extraction",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;
    }
    recipeCommand("LAB_COOK");
  }

  /**
   * commitEdit turns typed spinner text into its value before it is read; if parsing fails, the
   * status line shows an error and nothing is sent. Sends the recipe id, or an empty id when none
   * is chosen, plus the batch count, always "1" for single recipes.
   */
  private void recipeCommand(String action) {
    Wire.Frame recipe = selected();
    try {
      batches.commitEdit();
      command(action, recipe == null ? "" : recipe.at(0),
          recipe != null && single(recipe.at(0)) ? "1" : batches.getValue().toString());
    } catch (ParseException exception) { feedback("Enter a whole batch count.", true); }
  }

  private void transfer(boolean fromBag) {
    Wire.Frame item = (fromBag ? bag : table).getSelectedValue();
    if (item == null) { feedback("Select an item first.", true); return; }
    // Sends the selected item's id with the committed quantity, LAB_PUT from the bag or LAB_TAKE
    // from the table.
    try { quantity.commitEdit(); command(fromBag ? "LAB_PUT" : "LAB_TAKE", item.at(0), quantity.getValue().toString()); }
    catch (ParseException exception) { feedback("Enter a whole quantity.", true); }
  }

  private void command(String action, String... fields) {
    if (closed) return;
    if (state.building() != null && state.building().at(3).isEmpty()) send.accept(action, fields);
    else feedback("Laboratory unavailable.", true);
  }

  void feedback(String message, boolean problem) {
    status.setText(message); status.setToolTipText(message);
    // Problems are shown in a salmon tint; the tooltip repeats the message so long text can still
    // be read.
    status.setForeground(problem ? new Color(0xff, 0xa6, 0x91) : ServiceUi145.TEXT);
  }
}
