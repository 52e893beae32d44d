/*
 * Shows one Bag of Holding dialog per ClientPanel for moving crafting materials between main
 * inventory and the bag, or from the bag into the laboratory. Frames whose op starts with
 * MATERIAL_BAG rebuild it in order: MATERIAL_BAG resets the lists and stores ownership and the
 * revision, MATERIAL_BAG_ITEM rows fill a list, and MATERIAL_BAG_END enables the buttons and shows
 * the dialog. Every put, take or lab request sends the last revision received.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** Bag of Holding storage for crafting materials. */
final class MaterialBagView176 extends JPanel {
  /**
   * One view per ClientPanel, created on that panel's first MATERIAL_BAG frame.
   */
  static final Map<ClientPanel, MaterialBagView176> ALL = new WeakHashMap<>();
  final ClientPanel owner;
  final TitanDialog dialog;
  final JLabel status = new JLabel(), capacity = new JLabel();
  /**
   * Rows are raw frames: field 1 is the id sent in requests, 2 the name, 3 the available quantity
   * as text, and 4 the image name.
   */
  final DefaultListModel<Wire.Frame> main = new DefaultListModel<>(), stored = new DefaultListModel<>();
  final JList<Wire.Frame> left = new JList<>(main), right = new JList<>(stored);
  /**
   * The minimum of 1 means a committed quantity is never zero or negative.
   */
  final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
  final JButton lab = new JButton("Add to laboratory"), put = new JButton("Deposit →"), take = new JButton("← Withdraw");
  /**
   * Taken from field 3 of MATERIAL_BAG and appended to every put, take and lab request.
   */
  long revision;
  /**
   * Read from field 0 of MATERIAL_BAG; it decides whether put and take are enabled at
   * MATERIAL_BAG_END.
   */
  boolean owned;

  MaterialBagView176(ClientPanel owner) {
    super(new BorderLayout(12, 12));
    this.owner = owner;
    dialog = new TitanDialog(SwingUtilities.getWindowAncestor(owner), "Bag of Holding");
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JPanel header = new JPanel(new GridLayout(0, 1, 0, 7));
    header.add(new JLabel("BAG OF HOLDING — crafting materials"));
    header.add(capacity);
    header.add(new JLabel("Separate capacity • Safe on death • Add stored materials directly to your laboratory"));
    JPanel top = new JPanel(new BorderLayout(16, 0));
    // The header icon is optional; a null image just leaves the WEST slot empty.
    BufferedImage icon = ((ClassicSkin) ProClient176.field(owner, "skin")).image("item-pro176-material-bag.png");
    if (icon != null) top.add(new JLabel(new ImageIcon(icon.getScaledInstance(96, 96, Image.SCALE_SMOOTH))), BorderLayout.WEST);
    top.add(header); add(top, BorderLayout.NORTH);
    JPanel lists = new JPanel(new GridLayout(1, 2, 14, 0));
    lists.add(side("Main inventory — eligible materials", left));
    lists.add(side("Stored materials", right));
    add(lists);
    JPanel footer = new JPanel(new BorderLayout(8, 8));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    buttons.add(new JLabel("Quantity"));
    quantity.setPreferredSize(new Dimension(100, 34));
    buttons.add(quantity); buttons.add(put); buttons.add(take); buttons.add(lab);
    // Refresh sends the same bare request as the inventory button, which makes the server resend
    // the whole bag.
    JButton refresh = new JButton("Refresh"); refresh.addActionListener(e -> send("materialbag"));
    buttons.add(refresh); footer.add(buttons, BorderLayout.NORTH); footer.add(status);
    add(footer, BorderLayout.SOUTH);
    put.addActionListener(e -> move(true));
    // Lab acts on the stored-side selection. An amount above the row's quantity is silently not
    // sent, and the buttons stay enabled.
    lab.addActionListener(e -> {
      Wire.Frame item = right.getSelectedValue(); if (item == null) return;
      try {
        // commitEdit moves typed text into the model, and text it cannot parse raises
        // ParseException.
        quantity.commitEdit(); int amount = ((Number) quantity.getValue()).intValue();
        if (amount >= 1 && amount <= Integer.parseInt(item.at(3)))
          send("materialbag lab " + item.at(1) + " " + amount + " " + revision);
      } catch (ParseException ex) { status.setText("Enter a whole quantity."); } });
    take.addActionListener(e -> move(false));
    dialog.setContentPane(this); dialog.setMinimumSize(new Dimension(780, 440));
    dialog.setSize(960, 620); TitanTheme.apply(this); readable(this);
  }

  /**
   * Sets a 16-point plain dialog font on every descendant, overriding TitanTheme; it runs in the
   * constructor and again at each MATERIAL_BAG_END.
   */
  static void readable(Container container) {
    for (Component child : container.getComponents()) {
      child.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
      if (child instanceof Container nested) readable(nested);
    }
  }

  JPanel side(String title, JList<Wire.Frame> list) {
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setFixedCellHeight(50);
    // A fresh label is built and the skin image is looked up on every render call.
    list.setCellRenderer((ignored, item, index, selected, focus) -> {
      JLabel row = new JLabel(item.at(2) + "  ×" + item.at(3)); row.setOpaque(true);
      row.setBackground(selected ? new Color(75, 42, 102) : new Color(16, 20, 26));
      row.setForeground(Color.WHITE); row.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
      row.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
      BufferedImage image = ((ClassicSkin) ProClient176.field(owner, "skin")).image(item.at(4));
      if (image != null) row.setIcon(new ImageIcon(image.getScaledInstance(38, 38, Image.SCALE_SMOOTH)));
      return row; });
    JPanel panel = new JPanel(new BorderLayout(8, 8)); panel.add(new JLabel(title), BorderLayout.NORTH);
    panel.add(new JScrollPane(list)); return panel;
  }

  void send(String body) { ProClient176.send(owner, body); }

  /**
   * true deposits the left (main) selection and false withdraws the right (stored) one. With 12
   * available, 15 is rejected with a message. Both buttons stay disabled until the next
   * MATERIAL_BAG_END enables them again if the bag is owned.
   */
  void move(boolean enter) {
    Wire.Frame item = (enter ? left : right).getSelectedValue();
    if (item == null) { status.setText("Select a material first."); return; }
    try {
      quantity.commitEdit(); int amount = (Integer) quantity.getValue();
      if (amount > Integer.parseInt(item.at(3))) { status.setText("Choose no more than the available quantity."); return; }
      put.setEnabled(false); take.setEnabled(false);
      send("materialbag " + (enter ? "put" : "take") + " " + item.at(1) + " " + amount + " " + revision);
    } catch (ParseException e) { status.setText("Enter a whole quantity."); }
  }

  /**
   * Any op starting with MATERIAL_BAG is consumed and returns true, even one not listed below.
   */
  static boolean frame(ClientPanel owner, Wire.Frame frame) {
    if (!frame.op().startsWith("MATERIAL_BAG")) return false;
    MaterialBagView176 view = ALL.computeIfAbsent(owner, MaterialBagView176::new);
    switch (frame.op()) {
      case "MATERIAL_BAG" -> {
        // Fields: 0 owned flag, 1 and 2 used and maximum weight, 3 revision, 4 status text shown
        // only when owned.
        view.main.clear(); view.stored.clear(); view.owned = Boolean.parseBoolean(frame.at(0));
        view.revision = Long.parseLong(frame.at(3));
        view.capacity.setText("Material weight: " + frame.at(1) + " / " + frame.at(2)
            + " — main inventory capacity is separate");
        view.status.setText(view.owned ? frame.at(4)
            : "Available in the Titanium Pro Shop for 500 Purchased Titanium.");
      }
      // Rows whose field 0 is "main" go left; any other value goes to the stored list.
      case "MATERIAL_BAG_ITEM" -> (frame.at(0).equals("main") ? view.main : view.stored).addElement(frame);
      case "MATERIAL_BAG_END" -> {
        view.put.setEnabled(view.owned); view.take.setEnabled(view.owned);
        // The dialog is shown again at every list end, and fonts are reset for any new components.
        view.dialog.setVisible(true); readable(view);
      }
      default -> { }
    }
    return true;
  }

  /**
   * Returns a wrapper that puts the Bag of Holding button above the given inventory component.
   */
  static JComponent inventory(ClientPanel owner, JComponent inventory) {
    JPanel wrapper = new JPanel(new BorderLayout(0, 6));
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton button = new JButton("Bag of Holding");
    button.setToolTipText("Open separate crafting-material storage");
    button.addActionListener(e -> ProClient176.send(owner, "materialbag"));
    panel.add(button); wrapper.add(panel, BorderLayout.NORTH); wrapper.add(inventory);
    return wrapper;
  }
}
