/*
 * Shows artifact bonus packages in a modeless dialog. Players pick one item per slot of an offer
 * and claim it, and admins draft, save, activate, announce and stop offers. All requests go out
 * through send as the op ART_OFFER with a tab-separated payload. Replies come back through the
 * static accept, which reuses one view per parent component and updates it from reset, row and
 * result frames. The draft is held in items, a list of slots each holding alternative specs;
 * render rebuilds the table from it, and Save serialises it as spec ids joined by commas within a
 * slot and semicolons between slots.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactFormula;

final class ArtifactOffersView166 extends JPanel {
  /**
   * Keyed weakly by parent component, so an entry can go once the parent is no longer strongly
   * referenced elsewhere.
   */
  static final Map<Component, ArtifactOffersView166> VIEWS = new WeakHashMap<>();
  final BiConsumer<String, String> send;
  /**
   * cents is a whole number of cents as text, and slots uses the same comma and semicolon encoding
   * as a draft. start is 0 until the offer is activated, and an end of 0 marks it as a draft in
   * select.
   */
  record Offer(String id, String title, String cents, String slots,
    long start, long end, String status) {
    /**
     * Used by the combo box to label each offer.
     */
    public String toString() {
      return title + " — " + status;
    }
  }
  final JComboBox<Offer> offers = new JComboBox<>();
  final JTextArea details = new JTextArea(7, 70);
  final JLabel result = new JLabel(" ");
  final JPanel editor = new JPanel(new BorderLayout(8, 8));
  final JPanel choices = new JPanel(new GridLayout(0, 1, 6, 6));
  final JTextField title = new JTextField(25), usd = new JTextField("750.00", 12);
  /**
   * Duration between 1 and 720 hours, default 24; it is sent only when an offer is activated, not
   * when a draft is saved.
   */
  final JSpinner hours = new JSpinner(new SpinnerNumberModel(24, 1, 720, 1));
  final DefaultTableModel rows = new DefaultTableModel(
    new String[]{"Slot / alternative", "Item configuration", "Original Titanium"}, 0) {
    @Override
    public boolean isCellEditable(int row, int col) {
      return false;
    }
  };
  final javax.swing.JTable table = new javax.swing.JTable(rows);
  /**
   * Outer index is the slot and the inner list holds its alternatives; picks holds one combo box
   * per slot of the selected offer, in slot order.
   */
  final List<List<ArtifactFormula.Spec>> items = new ArrayList<>();
  final List<JComboBox<ArtifactFormula.Spec>> picks = new ArrayList<>();
  final JLabel total = new JLabel("Original total: 0 Titanium");
  /**
   * 32 hex characters sent with every claim and replaced only after a result starting with
   * "Package delivered:", so repeated claims before that carry the same id.
   */
  String requestId = java.util.UUID.randomUUID().toString().replace("-", "");
  /**
   * Id of the stored draft being edited, or empty for a new draft or a copy of a started offer.
   */
  String editing = "";
  boolean admin;
  TitanDialog dialog;

  ArtifactOffersView166(BiConsumer<String, String> send) {
    super(new BorderLayout(12, 12));
    this.send = send;
    // Replaces the GridLayout given at construction so slot rows stack vertically at their own
    // height.
    choices.setLayout(new javax.swing.BoxLayout(choices, javax.swing.BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
    setPreferredSize(new Dimension(1050, 780));
    var top = new JPanel(new BorderLayout(8, 8));
    var heading = new JLabel("Artifact offers — keep your Titanium, choose your bonus");
    heading.setFont(new Font("Georgia", Font.BOLD, 23));
    top.add(heading, BorderLayout.NORTH);
    top.add(offers);
    var refresh = new JButton("Refresh offers");
    refresh.addActionListener(e -> send.accept("ART_OFFER", "list"));
    top.add(refresh, BorderLayout.EAST);
    add(top, BorderLayout.NORTH);

    details.setEditable(false);
    details.setLineWrap(true);
    details.setWrapStyleWord(true);
    details.setFont(new Font(Font.DIALOG, Font.PLAIN, 15));
    var store = new JPanel(new BorderLayout(8, 8));
    store.add(new JScrollPane(details), BorderLayout.NORTH);
    store.add(new JScrollPane(choices));
    var claim = new JButton("Claim selected package with verified purchases");
    claim.addActionListener(e -> {
      var selected = (Offer) offers.getSelectedItem();
      if (selected == null) {
        return;
      }
      // Takes the chosen spec id from every slot box in order, e.g. "a;c" for two slots, to send
      // as the claim's third field.
      var selection = String.join(";", picks.stream().map(box -> ((ArtifactFormula.Spec) box.getSelectedItem()).id()).toList());
      if (JOptionPane.showConfirmDialog(this, "Claim " + selected.title + "?\n"
        + "Your purchased Titanium stays in your balance.\n"
        + "The qualifying payments cannot be used for another package.\n"
        + "Only unused qualifying payments count.",
        "Confirm bonus package", JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION) {
        send.accept("ART_OFFER", "claim\t" + selected.id + "\t" + selection + "\t" + requestId);
      }
    });
    store.add(claim, BorderLayout.SOUTH);
    var tabs = new JTabbedPane();
    tabs.addTab("Available packages", store);
    tabs.addTab("Manage offers", editor);
    add(tabs);
    // The editor stays hidden and its tab disabled until a reset frame reports admin; the tabs are
    // stored on the editor so accept can reach them.
    editor.setVisible(false);
    tabs.setEnabledAt(1, false);
    editor.putClientProperty("tabs", tabs);
    var form = new JPanel(new GridLayout(0, 2, 8, 8));
    form.add(new JLabel("Offer name"));
    form.add(title);
    form.add(new JLabel("Required Titanium purchases — USD"));
    form.add(usd);
    form.add(new JLabel("Run for hours after activation"));
    form.add(hours);
    editor.add(form, BorderLayout.NORTH);
    table.setRowHeight(34);
    table.getColumnModel().getColumn(0).setPreferredWidth(100);
    table.getColumnModel().getColumn(1).setPreferredWidth(750);
    table.getColumnModel().getColumn(2).setPreferredWidth(190);
    table.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
    editor.add(new JScrollPane(table));
    var actions = new JPanel(new GridLayout(0, 3, 6, 6));
    var barButtons = new JPanel(new BorderLayout(6, 6));
    button(actions, "New draft", () -> {
      editing = "";
      title.setText("");
      items.clear();
      render();
    });
    button(actions, "Load selected", () -> {
      var selected = (Offer) offers.getSelectedItem();
      if (selected != null) {
        // An offer never started (start 0) is edited in place under its id; a started one loads as
        // a new draft titled with " copy".
        editing = selected.start == 0 ? selected.id : "";
        title.setText(selected.title + (selected.start == 0 ? "" : " copy"));
        // Cents become dollars at scale 2, e.g. "75000" becomes "750.00".
        usd.setText(new java.math.BigDecimal(new java.math.BigInteger(selected.cents), 2).toPlainString());
        items.clear();
        for (var slot : selected.slots.split(";")) {
          var alternatives = new ArrayList<ArtifactFormula.Spec>();
          for (var token : slot.split(",")) {
            alternatives.add(ArtifactFormula.parse(token));
          }
          items.add(alternatives);
        }
        render();
      }
    });
    button(actions, "Add item", () -> configure(false));
    button(actions, "Add full set", this::configureSet);
    button(actions, "Add alternative", () -> configure(true));
    button(actions, "Remove slot", () -> {
      int row = table.getSelectedRow();
      if (row >= 0) {
        // Row labels read "slot / option" counting from 1, so "3 / 2" gives index 2, and the whole
        // slot with all its alternatives is removed.
        int slot = Integer.parseInt(rows.getValueAt(row, 0).toString().split(" / ")[0]) - 1;
        items.remove(slot);
        render();
      }
    });
    button(actions, "Save draft", () -> {
      if (items.isEmpty()) {
        result.setText("Add items first.");
        return;
      }
      String spec = String.join(";", items.stream().map(list -> String.join(",",
        list.stream().map(ArtifactFormula.Spec::id).toList())).toList());
      // The payload is save, editing id, title, dollar text and spec, tab-separated; the dollar
      // amount is sent as typed.
      send.accept("ART_OFFER", "save\t" + editing + "\t" + title.getText().strip()
        + "\t" + usd.getText().strip() + "\t" + spec);
    });
    button(actions, "Activate selected", () -> {
      var selected = (Offer) offers.getSelectedItem();
      if (selected != null && JOptionPane.showConfirmDialog(this,
        "Activate " + selected.title + " for " + hours.getValue()
          + " hours?\nPublished prices and items cannot be edited.",
        "Activate offer", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        send.accept("ART_OFFER", "start\t" + selected.id + "\t" + hours.getValue());
      }
    });
    button(actions, "Announce selected", () -> {
      var selected = (Offer) offers.getSelectedItem();
      if (selected != null) {
        send.accept("ART_OFFER", "announce\t" + selected.id);
      }
    });
    button(actions, "Stop selected", () -> {
      var selected = (Offer) offers.getSelectedItem();
      if (selected != null && JOptionPane.showConfirmDialog(this, "Stop "
        + selected.title + " now?", "Stop offer", JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION) {
        send.accept("ART_OFFER", "stop\t" + selected.id);
      }
    });
    barButtons.add(total, BorderLayout.NORTH);
    barButtons.add(actions);
    editor.add(barButtons, BorderLayout.SOUTH);

    add(result, BorderLayout.SOUTH);
    // Runs after all children are added, so everything built here is raised to at least 14 points.
    readable(this);
    offers.addActionListener(e -> select());
    // Every edit of the dollar field recomputes the total line.
    usd.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      public void insertUpdate(javax.swing.event.DocumentEvent e) {
        renderTotal();
      }
      public void removeUpdate(javax.swing.event.DocumentEvent e) {
        renderTotal();
      }
      public void changedUpdate(javax.swing.event.DocumentEvent e) {
        renderTotal();
      }
    });
  }

  /**
   * Walks the component tree depth-first and only enlarges fonts, e.g. 12 to 14; larger fonts are
   * kept.
   */
  static void readable(java.awt.Container parent) {
    for (var child : parent.getComponents()) {
      if (child.getFont() != null && child.getFont().getSize() < 14) {
        child.setFont(child.getFont().deriveFont(14f));
      }
      if (child instanceof java.awt.Container nested) {
        readable(nested);
      }
    }
  }

  static void button(JPanel panel, String label, Runnable action) {
    var button = new JButton(label);
    button.addActionListener(e -> action.run());
    panel.add(button);
  }

  /**
   * The slot argument is passed through to ArtifactShop unchanged; the no-op callback means the
   * choice is read back from selected once the dialog closes.
   */
  ArtifactShop itemEditor(int slot) {
    // The shop panel doubles as an item editor; its purchase controls are hidden.
    var shop = new ArtifactShop(new ClassicSkin(java.nio.file.Path.of(
      System.getProperty("ds.home", "."))), slot, spec -> {});
    shop.buy.setVisible(false);
    var actions = shop.buy.getParent();
    if (actions != null) {
      actions.setVisible(false);
    }
    shop.setPreferredSize(new Dimension(680, 610));
    TitanTheme.apply(shop);
    readable(shop);
    return shop;
  }

  void configure(boolean alternative) {
    int row = table.getSelectedRow();
    // The slot index comes from the selected table row's label, and is -1 when no row is selected.
    int slot = row < 0 ? -1
      : Integer.parseInt(rows.getValueAt(row, 0).toString().split(" / ")[0]) - 1;
    if (alternative && slot < 0) {
      result.setText("Select a slot for the alternative item.");
      return;
    }
    var kinds = new String[]{"Weapons", "Heavy armour", "Light armour", "Jewellery"};
    var kind = (String) JOptionPane.showInputDialog(this, "Item category",
      "Configure artifact", JOptionPane.PLAIN_MESSAGE, null, kinds, kinds[0]);
    if (kind == null) {
      return;
    }
    var editor = itemEditor(java.util.List.of(kinds).indexOf(kind) + 25);
    if (JOptionPane.showConfirmDialog(this, editor,
      "Select level, modifier and stats — original shop price shown",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
      || editor.selected == null) {
      return;
    }
    // A new item always becomes its own slot at the end; an alternative joins the slot of the
    // selected row.
    if (alternative) {
      items.get(slot).add(editor.selected);
    } else {
      items.add(new ArrayList<>(java.util.List.of(editor.selected)));
    }
    render();
  }

  void configureSet() {
    var dialogContent = new ArtifactSet168();
    if (JOptionPane.showConfirmDialog(this, dialogContent, "Add full artifact set",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    if (dialogContent.selected.isEmpty()) {
      result.setText("Choose a valid set configuration.");
      return;
    }
    // Rejects the whole set if the total would pass 16 slots, e.g. 12 slots plus a 5-piece set;
    // nothing is added in that case.
    if (items.size() + dialogContent.selected.size() > 16) {
      result.setText("A package can contain at most 16 items. Remove slots or use a new draft.");
      return;
    }
    for (var item : dialogContent.selected) {
      items.add(new ArrayList<>(java.util.List.of(item)));
    }
    render();
  }

  void render() {
    rows.setRowCount(0);
    // One row per alternative, labelled 1-based as slot / option; prices come from
    // ArtifactFormula.playable, the same figure renderTotal sums.
    for (int slot = 0; slot < items.size(); slot++) {
      for (int option = 0; option < items.get(slot).size(); option++) {
        var spec = items.get(slot).get(option);
        rows.addRow(new Object[]{(slot + 1) + " / " + (option + 1),
          spec.name() + " — " + ArtifactFormula.description(
            ArtifactFormula.playable(spec)),
          ArtifactFormula.playable(spec).price() + " Titanium"});
      }
    }
    renderTotal();
  }

  void renderTotal() {
    // min adds the cheapest alternative of each slot and max the dearest, e.g. slots {100, 300}
    // and {200} give 300–500; equal bounds show one number.
    long min = 0, max = 0;
    for (var alternatives : items) {
      min += alternatives.stream().mapToInt(s -> ArtifactFormula.playable(s).price()).min().orElse(0);
      max += alternatives.stream().mapToInt(s -> ArtifactFormula.playable(s).price()).max().orElse(0);
    }
    var text = "Original artifact total: " + min + (min == max ? "" : "–" + max) + " Titanium";
    try {
      var purchase = new java.math.BigDecimal(usd.getText());
      // Zero or negative amounts fall into the same catch as unparseable text.
      if (purchase.signum() <= 0) {
        throw new NumberFormatException();
      }
      // Ten base Titanium per dollar: $750.00 gives 7500.00, shown as 7500.
      var required = purchase.multiply(java.math.BigDecimal.TEN);
      text += " | Purchase: $" + purchase.toPlainString() + " USD → " +
        required.stripTrailingZeros().toPlainString() + " base Titanium, plus artifacts";
      if (min > 0) {
        // The bonus share uses the minimum total, rounded half-up to one decimal: 3000 against
        // 7500 gives 40.0%.
        text += " | Artifact bonus value: " + java.math.BigDecimal.valueOf(min)
          .multiply(java.math.BigDecimal.valueOf(100))
          .divide(required, 1, java.math.RoundingMode.HALF_UP) + "% of purchased Titanium";
      }
    } catch (Exception invalid) {
      // An invalid amount leaves only the artifact total shown.
    }
    // The HTML wrapping lets the label break onto a second line.
    total.setText("<html>" + text + "<br>Prices use the standard artifact formula. "
      + "Active double-Titanium sales apply separately.</html>");
  }

  void select() {
    // Rebuilds the slot pickers from scratch each time the selected offer changes, so picks always
    // matches the offer's slots.
    var selected = (Offer) offers.getSelectedItem();
    choices.removeAll();
    picks.clear();
    if (selected != null) {
      // The end time is shown in the fixed America/Toronto zone, not the viewer's zone; an end of
      // 0 shows the offer as a draft.
      details.setText(selected.title + "\n" + selected.status + " — $" +
        new java.math.BigDecimal(new java.math.BigInteger(selected.cents), 2) +
        " USD in Titanium purchases\n" + (selected.end > 0
          ? "Ends: " + java.time.Instant.ofEpochMilli(selected.end)
            .atZone(java.time.ZoneId.of("America/Toronto"))
          : "Draft — not purchasable") +
        "\nChoose one item for each slot. Each payment can fund only one package. "
          + "Paid Titanium is kept. Bank exchanges, gifts and Offerwall earnings do not qualify.");
      int number = 0;
      for (var slot : selected.slots.split(";")) {
        var box = new JComboBox<ArtifactFormula.Spec>();
        for (var token : slot.split(",")) {
          box.addItem(ArtifactFormula.parse(token));
        }
        // Lists each alternative with its normal formula price; a null spec renders as an empty
        // line.
        box.setRenderer(new DefaultListCellRenderer() {
          public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            var spec = (ArtifactFormula.Spec) value;
            return super.getListCellRendererComponent(list, spec == null ? ""
              : spec.name() + " — normal price "
                + ArtifactFormula.playable(spec).price() + " Titanium", index, isSelected, cellHasFocus);
          }
        });
        var slotPanel = new JPanel(new BorderLayout(8, 0));
        slotPanel.add(new JLabel("Item " + (++number)), BorderLayout.WEST);
        slotPanel.add(box);
        var detail = new JLabel("<html>" + ArtifactFormula.description(
          ArtifactFormula.playable((ArtifactFormula.Spec) box.getSelectedItem())) + "</html>");
        // Keeps the description under the box in step with the chosen alternative.
        box.addActionListener(e -> detail.setText("<html>" + ArtifactFormula.description(
          ArtifactFormula.playable((ArtifactFormula.Spec) box.getSelectedItem())) + "</html>"));
        slotPanel.add(detail, BorderLayout.SOUTH);
        slotPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        slotPanel.setPreferredSize(new Dimension(950, 90));
        slotPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        choices.add(slotPanel);
        picks.add(box);
      }
    }
    // Needed because rows are replaced in a panel that may already be on screen.
    choices.revalidate();
    choices.repaint();
  }

  /**
   * Finds the view for parent, and creates a fresh one with its own dialog when none exists or the
   * old dialog is no longer displayable, e.g. after disposal. The dialog is packed and then
   * clamped to the usable screen area less 32 pixels each way.
   */
  static void accept(Component parent, Wire.Frame frame, BiConsumer<String, String> send) {
    var find = VIEWS.get(parent);
    if (find == null || find.dialog == null || !find.dialog.isDisplayable()) {
      find = new ArtifactOffersView166(send);
      find.dialog = new TitanDialog(SwingUtilities.getWindowAncestor(parent),
        "Artifact offers", Dialog.ModalityType.MODELESS);
      find.dialog.setContentPane(find);
      find.dialog.pack();
      var bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      find.dialog.setSize(Math.min(find.dialog.getWidth(), bounds.width - 32),
        Math.min(find.dialog.getHeight(), bounds.height - 32));
      find.dialog.setLocationRelativeTo(parent);
      find.dialog.setVisible(true);
      VIEWS.put(parent, find);
      var created = find;
      find.dialog.addWindowListener(new java.awt.event.WindowAdapter() {
        @Override
        public void windowClosed(java.awt.event.WindowEvent e) {
          VIEWS.remove(parent, created);
        }
      });
    }
    var view = find;
    if (frame.op().equals("ART_OFFER_RESET")) {
      // Reset takes the admin flag from the first field, where "true" in any letter case enables
      // it, and empties the offer list.
      view.admin = Boolean.parseBoolean(frame.at(0));
      ((JTabbedPane) view.editor.getClientProperty("tabs")).setEnabledAt(1, view.admin);
      view.editor.setVisible(view.admin);
      view.offers.removeAllItems();
    } else if (frame.op().equals("ART_OFFER_ROW")) {
      // Row fields are id, title, cents, slots, start, end and status in that order; start and end
      // are parsed as longs.
      view.offers.addItem(new Offer(frame.at(0), frame.at(1), frame.at(2), frame.at(3),
        Long.parseLong(frame.at(4)), Long.parseLong(frame.at(5)), frame.at(6)));
    } else if (frame.op().equals("ART_OFFER_RESULT")) {
      // A delivered package starts a new claim id, so the next claim is sent as a separate
      // request.
      if (frame.at(0).startsWith("Package delivered:")) {
        view.requestId = java.util.UUID.randomUUID().toString().replace("-", "");
      }
      // & is escaped before < so the ampersands of &lt; are not escaped again; the message then
      // shows as literal text inside the HTML label.
      view.result.setText("<html>" + frame.at(0).replace("&", "&amp;")
        .replace("<", "&lt;") + "</html>");
    }
    // Every frame brings the dialog to the front, not only the one that created it.
    view.dialog.toFront();
  }
}
