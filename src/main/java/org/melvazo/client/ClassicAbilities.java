/*
 * A Swing panel that lists the character's skills and spells, narrows them by category and name,
 * and shows details for the selected entry. From there the user can cast or toggle the entry, or
 * bind it to a hotkey slot. Callers push state through refresh (skills and the Layered Defense
 * frame), magic (spells, effects, mana, targets) and modes (skill modes and the combat flag), and
 * each of these ends in describe, which rebuilds the detail text and decides which buttons are
 * enabled. The callback fields configure, pressKey and openMacros, and the bindings map, default
 * to no-ops or empty and are meant to be reassigned by the owner. Frames are read by position, and
 * at(0) is always the entry's name.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.melvazo.net.SkillStatus;
import org.melvazo.net.Wire;

final class ClassicAbilities extends JPanel {
  final ClassicSkin skin;
  final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
  final JList<Wire.Frame> list = new JList<>(model);
  final JComboBox<String> filter = new JComboBox<>(
      new String[] {"All", "Spells", "Active skills", "Passive skills"});
  final JTextField search = new JTextField();
  /**
   * Full unfiltered list from the last refresh; model holds only the subset that passes the
   * current filter and search text.
   */
  List<Wire.Frame> allSkills = List.of();
  final JTextArea detail = new JTextArea();
  final JButton activate = new JButton("ACTIVATE");
  final JComboBox<String> binding = new JComboBox<>(new String[] {"AUTO",
      "6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME",
      "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"});
  final JButton assign = new JButton("SET");
  final JButton clear = new JButton("CLEAR");
  /**
   * Receives (slot, spell name); CLEAR sends an empty name for the selected slot.
   */
  BiConsumer<String, String> configure = (slot, name) -> {};
  Consumer<String> pressKey = key -> {};
  /**
   * Maps a slot such as "F1" or "AUTO" to a spell name; read by the cell renderer and describe but
   * never written in this class.
   */
  Map<String, String> bindings = Map.of();
  Runnable openMacros = () -> {};
  /**
   * Layered Defense state: at(1) must be positive to activate, at(2) is absorption and at(4) the
   * remaining cooldown in seconds.
   */
  Wire.Frame layered;
  Wire.Frame mana;
  List<Wire.Frame> spells = List.of();
  List<Wire.Frame> effects = List.of();
  List<Wire.Frame> modes = List.of();
  /**
   * Set by modes; mode skills other than Backstab and Stealth can be activated only while this is
   * true.
   */
  boolean fighting;
  final JLabel manaLabel = new JLabel();
  final JComboBox<String> target = new JComboBox<>(
      new String[] {"Self / current opponent"});

  /**
   * Components get absolute bounds here, but organize later discards that null layout and re-adds
   * them to nested border and grid layouts.
   */
  ClassicAbilities(ClassicSkin skin, Consumer<String> onActivate) {
    this.skin = skin;
    setName("Magic and skills");
    setLayout(null);
    setPreferredSize(new Dimension(300, 402));
    var title = new JLabel("Magic and skills", JLabel.CENTER);
    title.setBounds(25, 10, 250, 20);
    add(title);
    manaLabel.setBounds(25, 30, 250, 18);
    add(manaLabel);
    list.setBackground(new Color(224, 224, 201));
    list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
          int index, boolean selected, boolean focused) {
        var frame = (Wire.Frame) value;
        // Cell text is name, the second field in brackets, then every slot bound to that name,
        // sorted, e.g. "Fireball  [3]  F1, F6".
        return super.getListCellRendererComponent(list,
            frame.at(0) + "  [" + frame.at(1) + "]  "
                + String.join(", ", bindings.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(frame.at(0)))
                    .map(Map.Entry::getKey).sorted().toList()),
            index, selected, focused);
      }
    });
    filter.setBounds(25, 51, 118, 22);
    search.setBounds(148, 51, 127, 22);
    search.setToolTipText("Search skills and spells");
    add(filter);
    add(search);
    // The combo box and every document edit both refilter, so each keystroke in the search field
    // rebuilds the visible list.
    filter.addActionListener(event -> filterSkills());
    search.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent event) {filterSkills();}
      @Override public void removeUpdate(DocumentEvent event) {filterSkills();}
      @Override public void changedUpdate(DocumentEvent event) {filterSkills();}
    });
    var scroll = new JScrollPane(list);
    scroll.setBounds(25, 77, 250, 110);
    add(scroll);
    target.setBounds(25, 193, 250, 23);
    add(target);
    detail.setEditable(false);
    detail.setLineWrap(true);
    detail.setWrapStyleWord(true);
    detail.setOpaque(false);
    detail.setBounds(25, 223, 250, 87);
    detail.setFont(new Font("Arial", Font.PLAIN, 12));
    add(detail);
    activate.setBounds(75, 317, 150, 24);
    activate.addActionListener(event -> {
      var selected = list.getSelectedValue();
      // isEnabled is checked again because describe may have disabled the button after the click
      // was queued.
      if (selected != null && activate.isEnabled()) onActivate.accept(selected.at(0));
    });
    add(activate);
    binding.setBounds(25, 344, 90, 20);
    assign.setBounds(118, 344, 70, 20);
    clear.setBounds(191, 344, 84, 20);
    add(binding);
    add(assign);
    add(clear);
    assign.addActionListener(event -> {
      var selected = list.getSelectedValue();
      if (selected != null) configure.accept((String) binding.getSelectedItem(), selected.at(0));
    });
    clear.addActionListener(event -> configure.accept((String) binding.getSelectedItem(), ""));
    for (var key : List.of("6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME",
        "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12")) {
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires while any child has focus; the action ignores the
      // key when a text field owns focus, so typing "6" into the search box does not press slot 6.
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), key);
      getActionMap().put(key, new AbstractAction() {
        @Override public void actionPerformed(ActionEvent event) {
          if (!(KeyboardFocusManager.getCurrentKeyboardFocusManager()
              .getFocusOwner() instanceof JTextComponent)) pressKey.accept(key);
        }
      });
    }
    var macros = new JButton("MACROS");
    macros.setBounds(75, 373, 150, 23);
    macros.addActionListener(event -> openMacros.run());
    add(macros);
    // Changing the slot reruns describe because whether SET is enabled depends on whether AUTO is
    // chosen.
    binding.addActionListener(event -> describe());
    list.addListSelectionListener(event -> describe());
    // Must run after every component above exists, since it re-adds them; the final describe then
    // sets the initial button states.
    organize(macros);
    describe();
  }

  /** Rearranges the list, details and controls into a border layout. */
  private void organize(JButton macros) {
    // Detaches everything added by the constructor; the title label and first scroll pane are
    // dropped, while the field components are added again below.
    removeAll();
    setLayout(new BorderLayout(14, 14));
    setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
    setPreferredSize(new Dimension(770, 490));

    var left = new JPanel(new BorderLayout(6, 8));
    var filters = new JPanel(new BorderLayout(6, 0));
    filters.add(filter, BorderLayout.WEST);
    filters.add(search);
    search.setToolTipText("Type to find a spell or skill");
    left.add(filters, BorderLayout.NORTH);
    list.setFixedCellHeight(29);
    list.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
    left.add(new JScrollPane(list));
    left.setPreferredSize(new Dimension(350, 400));
    add(left, BorderLayout.WEST);

    var right = new JPanel(new BorderLayout(8, 12));
    var header = new JPanel(new GridLayout(0, 1, 4, 6));
    header.add(manaLabel);
    header.add(new JLabel("Cast on"));
    header.add(target);
    right.add(header, BorderLayout.NORTH);
    detail.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
    detail.setMargin(new Insets(10, 10, 10, 10));
    right.add(new JScrollPane(detail));

    var actions = new JPanel(new GridLayout(0, 1, 6, 8));
    activate.setText("Cast selected spell");
    actions.add(activate);
    var hotkeys = new JPanel(new GridLayout(0, 1, 4, 6));
    hotkeys.add(new JLabel("Spell hotkey"));
    hotkeys.add(binding);
    var buttonRow = new JPanel(new GridLayout(1, 2, 6, 0));
    assign.setText("Assign hotkey");
    clear.setText("Clear hotkey");
    buttonRow.add(assign);
    buttonRow.add(clear);
    hotkeys.add(buttonRow);
    actions.add(hotkeys);
    macros.setText("Open named macros…");
    actions.add(macros);
    right.add(actions, BorderLayout.SOUTH);
    add(right);
  }

  void refresh(List<Wire.Frame> skills, Wire.Frame layered) {
    // Skipping the refilter when the list is equal keeps the current selection and scroll position
    // on repeated identical pushes.
    var changed = !allSkills.equals(skills);
    allSkills = List.copyOf(skills);
    this.layered = layered;
    if (changed) filterSkills(); else describe();
  }

  void filterSkills() {
    // Selection is remembered by name, so it survives the model being cleared and refilled.
    var selected = list.getSelectedValue();
    var selectedName = selected == null ? "" : selected.at(0);
    var filtered = new ArrayList<Wire.Frame>();
    for (var skill : allSkills) {
      var name = skill.at(0);
      // A skill counts as a spell only if magic has supplied a spell with the same name; before
      // that the "Spells" category shows nothing.
      var spell = spells.stream().anyMatch(candidate -> candidate.at(0).equals(name));
      // Only these five names are active skills; any other non-spell entry is treated as passive.
      var active =
          List.of("Layered Defense", "Backstab", "Stealth", "Attack Focus",
              "Sleight of Hand").contains(name);
      var category = (String) filter.getSelectedItem();
      // Case-insensitive substring match on the trimmed search text; an empty search matches every
      // entry.
      if (!name.toLowerCase(Locale.ROOT).contains(
              search.getText().strip().toLowerCase(Locale.ROOT))) continue;
      if (category.equals("Spells") && !spell) continue;
      if (category.equals("Active skills") && (spell || !active)) continue;
      if (category.equals("Passive skills") && (spell || active)) continue;
      filtered.add(skill);
    }
    // If the filtered entries equal the model element by element, the model is left alone to avoid
    // selection events and flicker.
    var unchanged = model.size() == filtered.size() && IntStream.range(0, filtered.size())
        .allMatch(index -> model.get(index).equals(filtered.get(index)));
    if (unchanged) { describe(); return; }
    model.clear();
    filtered.forEach(model::addElement);
    // If several entries share the remembered name, the last one wins.
    for (var index = 0; index < model.size(); index++)
      if (model.get(index).at(0).equals(selectedName)) list.setSelectedIndex(index);
    // Falls back to the first row so that describe always has a selection when the list is
    // non-empty.
    if (list.getSelectedIndex() < 0 && !model.isEmpty()) list.setSelectedIndex(0);
    describe();
  }

  void magic(List<Wire.Frame> spells, List<Wire.Frame> effects, Wire.Frame mana,
      List<String> targets) {
    this.spells = List.copyOf(spells);
    this.effects = List.copyOf(effects);
    this.mana = mana;
    manaLabel.setText(mana == null ? "" : "MP: " + mana.at(0) + " / " + mana.at(1));
    var selected = target.getSelectedItem();
    target.removeAllItems();
    target.addItem("Self / current opponent");
    for (var name : targets) target.addItem(name);
    // Restores the previous target only if it is still offered; otherwise the combo box stays on
    // the fixed first entry.
    if (targets.contains(selected)) target.setSelectedItem(selected);
    describe();
  }
  String targetName() {
    // Index 0 is the fixed "Self / current opponent" entry, which is reported as an empty name.
    return target.getSelectedIndex() > 0 ? (String) target.getSelectedItem() : "";
  }
  void modes(List<Wire.Frame> modes, boolean fighting) {
    this.modes = List.copyOf(modes);
    this.fighting = fighting;
    describe();
  }

  private void describe() {
    var selected = list.getSelectedValue();
    // Both buttons start disabled; each branch below may re-enable activate, and later branches
    // override earlier ones.
    activate.setEnabled(false);
    assign.setEnabled(false);
    if (selected == null) {
      detail.setText("Learn skills and spells in a guild or school.");
      return;
    }
    var name = SkillStatus.ordinary(selected.at(0));
    var spell = spells.stream().filter(candidate -> candidate.at(0).equals(selected.at(0)))
        .findFirst().orElse(null);
    // SET needs a spell and either a numbered or function-key slot, or AUTO with an enemy spell
    // other than Web or Distracted Gaze; a friendly spell with AUTO selected leaves it disabled.
    assign.setEnabled(spell != null && (!binding.getSelectedItem().equals("AUTO")
        || spell.at(2).equals("enemy") && !Set.of("Web", "Distracted Gaze")
            .contains(spell.at(0))));
    activate.setText(spell == null ? "ACTIVATE" : "CAST");
    // A target can be picked only for friendly spells.
    target.setEnabled(spell != null && spell.at(2).equals("friendly"));
    if (spell != null) {
      name = "Mana: " + spell.at(1) + " | Cooldown: "
          + DurationText.seconds(spell.at(3));
      name += spell.at(2).equals("enemy")
          ? "\nSelect a creature in the main window, then cast."
          : "\nCast on yourself or a nearby group member.";
      // Casting needs known mana at least the spell cost (at(1)) and a cooldown (at(3)) of exactly
      // zero, e.g. 12 MP against a cost of 15 stays disabled; non-numeric fields throw
      // NumberFormatException.
      activate.setEnabled(mana != null && Integer.parseInt(mana.at(0)) >= Integer.parseInt(spell.at(1))
          && Long.parseLong(spell.at(3)) == 0L);
    }
    if (selected.at(0).equals("Cure") || selected.at(0).equals("Heal"))
      name += "\nMana scales with health restored; partial healing uses available mana.";
    // at(2) of a matching effect is its remaining duration in seconds; Iron Skin also reports
    // layers from at(3).
    for (var effect : effects)
      if (effect.at(0).equals(selected.at(0)))
        name += "\nActive: " + DurationText.seconds(effect.at(2)) + (effect.at(0).equals("Iron Skin")
            ? "; layers: " + effect.at(3) : "");
    if (selected.at(0).equals("Layered Defense") && layered != null) {
      name += "\nAbsorption: " + layered.at(2) + "\nCooldown: "
          + DurationText.seconds(layered.at(4));
      activate.setEnabled(Integer.parseInt(layered.at(1)) > 0
          && Long.parseLong(layered.at(4)) == 0L);
    }
    for (var mode : modes) {
      // Modes whose level at(1) is zero or negative are skipped entirely.
      if (!mode.at(0).equals(selected.at(0)) || Integer.parseInt(mode.at(1)) <= 0) continue;
      var enabled = Boolean.parseBoolean(mode.at(2));
      name += "\n" + (enabled ? "Enabled / prepared" : "Inactive");
      // Backstab and Stealth are toggles, so the button is always enabled and its label shows the
      // opposite of the current state.
      if (mode.at(0).equals("Backstab") || mode.at(0).equals("Stealth")) {
        activate.setText(enabled ? "DISABLE" : "ENABLE");
        activate.setEnabled(true);
      } else {
        // The cost falls with level and is capped at index 5: level 1 costs 10, level 3 costs 8,
        // level 7 costs 5; index 0 is never reached because those modes were skipped.
        var costs = new int[] {0, 10, 9, 8, 7, 5};
        var cost = costs[Math.min(5, Integer.parseInt(mode.at(1)))];
        name += "\nMana: " + cost;
        activate.setEnabled(fighting && !enabled && mana != null
            && Integer.parseInt(mana.at(0)) >= cost);
      }
    }
    if (selected.at(0).equals("Sleight of Hand")) {
      // Overrides any earlier decision: Sleight of Hand only needs more than zero mana.
      activate.setEnabled(mana != null && Integer.parseInt(mana.at(0)) > 0);
      name += "\nSelect a creature in the main window.";
    }
    // Joins every slot bound to the selected name, sorted, e.g. "F2, F6"; an empty result is shown
    // as "None".
    var assigned = bindings.entrySet().stream().filter(entry -> entry.getValue()
        .equals(selected.at(0))).map(Map.Entry::getKey).sorted().collect(Collectors.joining(", "));
    detail.setText(name + "\nAssigned to this spell: " + (assigned.isEmpty() ? "None" : assigned)
        + "\nAutomatic spell: " + bindings.getOrDefault("AUTO", "")
        + "\nAUTO selects one attack spell only; choosing a slot does not assign it.");
  }

  /**
   * Adds nothing to the default painting.
   */
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
  }
}
