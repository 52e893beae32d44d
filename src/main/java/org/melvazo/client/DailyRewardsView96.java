/*
 * Shows a 28-day reward calendar in four weekly tabs and lets the player claim, restart, or buy
 * back missed days. update takes each status frame and rewrites the text, day labels and reward
 * chooser, and it chooses which buttons are visible. buttons then narrows which of them are
 * enabled. Each button calls submit, which sends the action with the frame's first field as a
 * token, then disables every button until the next update.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire;

final class DailyRewardsView96 extends JPanel {
  private final JTextArea description = new JTextArea(7, 62);
  private final JTabbedPane weeks = new JTabbedPane();
  private final JLabel[] days = new JLabel[28];
  private final JComboBox<String> choice = new JComboBox<>();
  private final JButton claim = new JButton("Collect today's reward");
  private final JButton restart = new JButton("Restart at day 1 — free");
  private final JButton catchup = new JButton("Recover one day — 10 Titanium");
  private final Consumer<String[]> send;
  /**
   * Latest status frame, or null while signed out; every action handler returns early while it is
   * null.
   */
  private Wire.Frame status;
  /**
   * Option keys in the same order as the chooser's entries after its placeholder, so chooser index
   * k maps to keys[k - 1]; an empty array means there is no choice to make.
   */
  private String[] keys = new String[0];
  /**
   * The options text and token the chooser was last built from, compared in update so repeated
   * identical frames keep the player's selection.
   */
  private String lastOptions = "";
  private String lastToken = "";

  DailyRewardsView96(Consumer<String[]> send) {
    super(new BorderLayout(10, 10));
    this.send = send;
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    setPreferredSize(new Dimension(740, 620));
    description.setEditable(false);
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    description.setOpaque(false);
    add(description, BorderLayout.NORTH);

    var names = new String[]{"Foundations", "Elemental protection", "Combat support", "Adventuring"};
    for (var week = 0; week < 4; week++) {
      var page = new JPanel(new GridLayout(7, 1, 4, 4));
      for (var day = 0; day < 7; day++) {
        var label = new JLabel();
        label.setOpaque(true);
        label.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(TitanTheme.EDGE), BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        // Days are stored flat, so week 2 day 3 lands at index 1 * 7 + 2 = 9, the 0–27 index
        // update uses.
        days[week * 7 + day] = label;
        page.add(label);
      }
      weeks.addTab("Week " + (week + 1) + " — " + names[week], page);
    }
    add(weeks, BorderLayout.CENTER);

    var actions = new JPanel(new BorderLayout(6, 8));
    actions.add(choice, BorderLayout.NORTH);
    var row = new JPanel(new FlowLayout(FlowLayout.CENTER));
    row.add(claim);
    row.add(restart);
    row.add(catchup);
    actions.add(row, BorderLayout.CENTER);
    actions.add(new JLabel("<html>Personal rewards • Tools wear out • Resets at midnight Eastern Time (ET)<br>"
        + "Basic buffs: level 5, 15 min. Combat bonuses: +5%, 15 min. Life/Mana: restore 50%.</html>"), BorderLayout.SOUTH);
    add(actions, BorderLayout.SOUTH);

    choice.setFont(new Font("Dialog", Font.PLAIN, 16));
    choice.setName("Choose your daily reward");
    choice.addActionListener(e -> {
      // Restart is disabled after a send until the next frame, so a selection change waits for it.
      if (restart.isEnabled()) buttons();
    });
    claim.addActionListener(e -> submit("claim"));
    restart.addActionListener(e -> {
      if (JOptionPane.showConfirmDialog(this, "Restart your streak at day 1 for free?", "Restart daily rewards",
          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        submit("restart");
      }
    });
    catchup.addActionListener(e -> {
      if (status != null && JOptionPane.showConfirmDialog(this, "Spend 10 Titanium to collect ONE missed day?\n"
          + "Reward: " + status.at(6) + "\n" + (choice.isVisible() ? "Choice: " + choice.getSelectedItem() + "\n" : "")
          + "Missed days: " + status.at(3) + ". Recovering all costs " + status.at(4) + " Titanium.",
          "Recover missed reward", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        submit("catchup");
      }
    });
    // Starting with null shows the signed-out state and leaves status null, so the first real
    // frame counts as the first status.
    update((Wire.Frame) null);
  }

  private void buttons() {
    if (status == null) return;
    // Field 1 is the collected-today flag; once it is true nothing is enabled, and restart needs
    // no selection.
    var open = !Boolean.parseBoolean(status.at(1));
    // Index 0 is the placeholder prompt, so a real choice means an index above 0.
    var chosen = keys.length == 0 || choice.getSelectedIndex() > 0;
    claim.setEnabled(open && chosen);
    catchup.setEnabled(open && chosen);
    restart.setEnabled(open);
  }

  private void submit(String action) {
    if (status == null) return;
    // Claim and catch-up are ignored until a real option is picked; restart always goes through
    // with an empty key.
    if (!action.equals("restart") && keys.length > 0 && choice.getSelectedIndex() <= 0) return;
    var key = action.equals("restart") || keys.length == 0 ? "" : keys[choice.getSelectedIndex() - 1];
    send.accept(new String[]{action, status.at(0), key});
    // Disabling all three prevents a second send of the same action; the next frame re-enables
    // them.
    claim.setEnabled(false);
    restart.setEnabled(false);
    catchup.setEnabled(false);
  }

  void update(Wire.Frame status) {
    // Read before overwriting, so the week tab is auto-selected only on the first frame after the
    // signed-out state.
    var firstStatus = this.status == null;
    this.status = status;
    if (status == null) {
      description.setText("Sign in to view your daily rewards.");
      claim.setEnabled(false);
      restart.setVisible(false);
      catchup.setVisible(false);
      choice.setVisible(false);
      return;
    }
    var complete = Boolean.parseBoolean(status.at(1));
    var missed = Long.parseLong(status.at(3)) > 0;
    var total = Integer.parseInt(status.at(2));
    var nextDay = Math.floorMod(total, 28);
    // Once today is collected, the last collected day is shown instead of the next one. Total 28
    // collected gives floorMod(27, 28) + 1 = 28, so all days are ticked; total 28 not yet
    // collected gives 0, which starts a fresh cycle.
    var displayedCollected = complete ? Math.floorMod(Math.max(0, total - 1), 28) + 1 : nextDay;
    if (firstStatus) {
      // The tab uses the same rule: collected total 28 gives 27 / 7 = week 4, and uncollected
      // total 30 gives 2 / 7 = week 1.
      weeks.setSelectedIndex((complete ? Math.floorMod(Math.max(0, total - 1), 28) : nextDay) / 7);
    }
    description.setText("DAILY REWARDS — 28-DAY CYCLE\nStreak: " + total + " collected days\n"
        + (complete ? "Today's reward has been collected." : missed
            ? "Missed " + status.at(3) + " day(s). Restart free, or recover each missed day for 10 Titanium."
            : "Today's reward: " + status.at(5)) + "\n"
        + (missed ? "Restart: " + status.at(5) + "\nNext catch-up: " + status.at(6)
            + "\nFull recovery: " + status.at(4) + " Titanium"
            : "Next weekly reward: " + status.at(8)));
    // The calendar and chooser need fields 9 to 11, so shorter frames update only the text and
    // buttons.
    if (status.fields().size() > 11) {
      var labels = status.at(9).split("\n");
      for (var index = 0; index < 28; index++) {
        days[index].setText("Day " + (index + 1) + "   " + (index < displayedCollected ? "✓  " : "") + labels[index]);
        days[index].setBackground(!complete && index == nextDay ? TitanTheme.SELECT : TitanTheme.FIELD);
        days[index].setForeground(index < displayedCollected ? new Color(156, 196, 152) : TitanTheme.TEXT);
      }

      var options = status.at(10);
      if (!options.equals(lastOptions) || !status.at(0).equals(lastToken)) {
        lastOptions = options;
        lastToken = status.at(0);
        // Keys come from field 10 split on commas, and labels from field 11 split on lines, read
        // in the same order.
        keys = options.isEmpty() ? new String[0] : options.split(",");
        choice.removeAllItems();
        if (keys.length > 0) choice.addItem("Choose your reward — select one");
        if (keys.length > 0) {
          for (var label : status.at(11).split("\n")) choice.addItem(label);
        }
      }
      choice.setVisible(!complete && keys.length > 0);
    }
    // With missed days, restart and catch-up replace claim; the buttons call that follows then
    // disables actions that still lack a chosen option.
    claim.setVisible(!missed);
    claim.setEnabled(!complete);
    restart.setVisible(missed);
    catchup.setVisible(missed);
    restart.setEnabled(!complete);
    catchup.setEnabled(!complete);
    buttons();
    revalidate();
  }
}
