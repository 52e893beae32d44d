/*
 * Shows a 28-day daily reward calendar split into four weekly tabs and turns button presses into
 * string-array requests for the supplied sender. The host pushes server status frames into update.
 * Each frame rewrites the summary text, the day labels, the choice list and the button states.
 * submit disables all three action buttons until the next update sets their state again. The last
 * frame is kept in status and read by both the dialogs and submit, so nothing is sent before a
 * frame has arrived.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

/** 28-day rewards page with free reset, Titanium catch-up, and choice selector. */
final class DailyRewardsView96 extends JPanel {
  private final Consumer<String[]> send;
  private final JTextArea description = new JTextArea(7, 62);
  private final JTabbedPane weeks = new JTabbedPane();
  /**
   * One label per cycle day, filled week by week, so index week * 7 + day holds the label for Day
   * index + 1.
   */
  private final JLabel[] days = new JLabel[28];
  private final JComboBox<String> choice = new JComboBox<>();
  private final JButton claim = new JButton("Collect today's reward");
  private final JButton restart = new JButton("Restart at day 1 — free");
  private final JButton catchup = new JButton("Recover one day — 10 Titanium");
  private Wire.Frame status;
  /**
   * Option keys sent to the server, parallel to the items in the choice box; empty when the
   * current day offers no choice.
   */
  private String[] keys = new String[0];
  /**
   * Last raw option string; the combo box is only rebuilt when this changes, so a user's pick
   * survives repeated status refreshes.
   */
  private String lastOptions = "";

  DailyRewardsView96(Consumer<String[]> send) {
    super(new BorderLayout(10, 10));
    this.send = send;
    setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
    setPreferredSize(new Dimension(740, 620));
    description.setEditable(false); description.setLineWrap(true); description.setWrapStyleWord(true);
    description.setOpaque(false);
    add(description, BorderLayout.NORTH);
    String[] titles = {"Foundations", "Elemental protection", "Combat support", "Adventuring"};
    for (int week = 0; week < 4; week++) {
      JPanel page = new JPanel(new GridLayout(7,1,4,4));
      for (int day = 0; day < 7; day++) {
        JLabel label = new JLabel();
        label.setOpaque(true); label.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(TitanTheme.EDGE), BorderFactory.createEmptyBorder(8,12,8,12)));
        days[week * 7 + day] = label; page.add(label);
      }
      weeks.addTab("Week " + (week + 1) + " — " + titles[week], page);
    }
    add(weeks, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout(6, 8));
    south.add(choice, BorderLayout.NORTH);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(claim); buttons.add(restart); buttons.add(catchup);
    south.add(buttons, BorderLayout.CENTER);
    south.add(new JLabel("<html>Personal rewards • Tools wear out • Resets at midnight Eastern Time (ET)<br>Basic buffs: level 5, 15 min. Combat bonuses: +5%, 15 min. Life/Mana: restore 50%.</html>"), BorderLayout.SOUTH);
    add(south, BorderLayout.SOUTH);
    claim.addActionListener(e -> submit("claim"));
    restart.addActionListener(e -> { if (JOptionPane.showConfirmDialog(this, "Restart your streak at day 1 for free?", "Restart daily rewards", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) submit("restart"); });
    catchup.addActionListener(e -> {
      if (status != null && JOptionPane.showConfirmDialog(this, "Spend 10 Titanium to collect ONE missed day?\nReward: " + status.at(6) + "\n" + (choice.isVisible() ? "Choice: " + choice.getSelectedItem() + "\n" : "") + "Missed days: " + status.at(3) + ". Recovering all costs " + status.at(4) + " Titanium.", "Recover missed reward", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) submit("catchup");
    });
    // Starts in the signed-out state, which hides the restart, catch-up and choice controls until
    // a real frame arrives.
    update(null);
  }

  private void submit(String action) {
    if (status == null) return;
    // Restart never carries a choice. With nothing selected the index is -1, and Math.max falls
    // back to the first key.
    String selected = action.equals("restart") || keys.length == 0 ? "" : keys[Math.max(0, choice.getSelectedIndex())];
    // The request is the action word, the frame's first field and the chosen key, in that order.
    send.accept(new String[]{ action, status.at(0), selected });
    claim.setEnabled(false); restart.setEnabled(false); catchup.setEnabled(false);
  }

  void update(Wire.Frame newStatus) {
    // first is true whenever the previous frame was null, so the week tab jumps to the current day
    // only after sign-in, not on every refresh.
    boolean first = status == null; status = newStatus;
    if (status == null) { description.setText("Sign in to view your daily rewards."); claim.setEnabled(false); restart.setVisible(false); catchup.setVisible(false); choice.setVisible(false); return; }
    // Field 1 is the collected flag and field 3 the missed-day count; a non-numeric count or
    // streak throws NumberFormatException.
    boolean collected = Boolean.parseBoolean(status.at(1)), missed = Long.parseLong(status.at(3)) > 0;
    int streak = Integer.parseInt(status.at(2)), cycleDay = Math.floorMod(streak, 28);
    // Once collected, the streak already includes today, so the count uses streak - 1 to keep a
    // finished week full. Streak 28 gives floorMod(27, 28) + 1 = 28 ticks instead of 0, and streak
    // 30 gives 2. Uncollected streak 30 gives cycleDay 2, which ticks days 1 and 2 and highlights
    // Day 3.
    int collectedDays = collected ? Math.floorMod(Math.max(0, streak - 1), 28) + 1 : cycleDay;
    if (first) weeks.setSelectedIndex((collected ? Math.floorMod(Math.max(0, streak - 1), 28) : cycleDay) / 7);
    description.setText("DAILY REWARDS — 28-DAY CYCLE\n" + "Streak: " + streak + " collected days\n" + (collected ? "Today's reward has been collected." : missed ? "Missed " + status.at(3) + " day(s). Restart free, or recover each missed day for 10 Titanium." : "Today's reward: " + status.at(5)) + "\n" + (missed ? "Restart: " + status.at(5) + "\nNext catch-up: " + status.at(6) + "\nFull recovery: " + status.at(4) + " Titanium" : "Next weekly reward: " + status.at(8)));
    // Calendar and choice fields are applied only when the frame carries at least twelve fields;
    // shorter frames update just the text and buttons.
    if (status.fields().size() > 11) {
      // Field 9 holds one reward label per day, separated by newlines, and is read as 28 entries.
      String[] sequence = status.at(9).split("\n");
      for (int i=0;i<28;i++) { days[i].setText("Day " + (i+1) + "   " + (i < collectedDays ? "✓  " : "") + sequence[i]); days[i].setBackground(!collected && i == cycleDay ? TitanTheme.SELECT : TitanTheme.FIELD); days[i].setForeground(i < collectedDays ? new Color(156,196,152) : TitanTheme.TEXT); }
      String options = status.at(10);
      // Field 10 is comma-separated keys and field 11 the matching newline-separated labels, in
      // the same order.
      if (!options.equals(lastOptions)) { lastOptions=options; keys=options.isEmpty()?new String[0]:options.split(","); choice.removeAllItems(); if (keys.length>0) for (String label: status.at(11).split("\n")) choice.addItem(label); }
      choice.setVisible(!collected && keys.length>0);
    }
    // Missed days swap the collect button for restart and catch-up, and all three stay disabled
    // once today is collected.
    claim.setVisible(!missed); claim.setEnabled(!collected); restart.setVisible(missed); catchup.setVisible(missed); restart.setEnabled(!collected); catchup.setEnabled(!collected);
  }
}
