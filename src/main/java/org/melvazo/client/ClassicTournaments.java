/*
 * A Swing panel shows the tournament schedule, the personal and quest reward shelves, the monthly
 * standings and world events in five tabs, and turns button presses into backslash command strings
 * passed to the send consumer. refresh rebuilds every table from a list of Wire frames chosen by
 * op, and keeps the selected reward row selected by its hidden key column. World-event rows that
 * carry countdowns are registered in clocks, and a one-second Swing timer recomputes their
 * remaining times from elapsed nanoTime. The button handlers test tab indices 0 to 4 directly, so
 * the order in which the constructor adds tabs matters.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class ClassicTournaments extends JPanel {
	/**
	 * Every model built here refuses cell edits, so users can only select rows, and cell values
	 * change only through refresh and tick.
	 */
	static DefaultTableModel table(String... headings) {
		return new DefaultTableModel(headings, 0) {
			@Override public boolean isCellEditable(int row, int column) { return false; }
		};
	}
	final DefaultTableModel standings = table("Rank", "Player", "Monthly points");
	final DefaultTableModel schedule = table("Your opponent levels", "Stage", "Remaining", "Players");
	final DefaultTableModel rewards = table("Potion", "Points", "Item");
	final DefaultTableModel questRewards = table("Reward", "QP", "Ownership", "Key");
	/**
	 * tick rewrites columns 3 and 4 of this model every second for rows with an entry in clocks.
	 */
	final DefaultTableModel events = table("Event", "Target", "Region", "Event remaining", "Target changes", "Souls", "Skip cost");
	// event row -> {event seconds, target seconds, nanoTime when received}
	final Map<Integer, long[]> clocks = new HashMap<>();
	final Timer eventClock = new Timer(1000, event -> tick());
	/**
	 * For each registered row, whole seconds elapsed since receipt are subtracted from the stored
	 * seconds, floored at zero. For example, an event received with 125 seconds left, 3.7 seconds
	 * ago, gives elapsed 3 and shows 122 seconds.
	 */
	void tick() {
		long now = System.nanoTime();
		for (var entry : clocks.entrySet()) {
			// Entries whose row no longer exists are skipped, so setValueAt never gets an
			// out-of-range index.
			if (entry.getKey() >= events.getRowCount()) continue;
			long elapsed = Math.max(0L, (now - entry.getValue()[2]) / 1_000_000_000L);
			events.setValueAt(DurationText.seconds(Long.toString(Math.max(0L, entry.getValue()[0] - elapsed))), entry.getKey(), 3);
			events.setValueAt(DurationText.seconds(Long.toString(Math.max(0L, entry.getValue()[1] - elapsed))), entry.getKey(), 4);
		}
	}
	/**
	 * The countdown timer runs only while the panel is part of a displayable hierarchy, and stops
	 * when it is removed.
	 */
	@Override public void addNotify() { super.addNotify(); eventClock.start(); }
	@Override public void removeNotify() { eventClock.stop(); super.removeNotify(); }
	final JTable shelf = new JTable(rewards);
	final JTable questShelf = new JTable(questRewards);
	final JTabbedPane tabs = new JTabbedPane();
	final JLabel balance = new JLabel();
	final JLabel questBalance = new JLabel();
	final JLabel eventBalance = new JLabel();
	final JButton join = new JButton("JOIN");
	final JButton leave = new JButton("LEAVE");
	final JButton buy = new JButton("REDEEM");
	/**
	 * Converts the selected view row to a model row so the value is read correctly even if the
	 * view is sorted; returns null when nothing is selected.
	 */
	static Object selected(JTable table, DefaultTableModel model, int column) {
		return table.getSelectedRow() < 0 ? null
				: model.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), column); }
	/**
	 * Selects the first model row whose column equals value. A null value does nothing, and a row
	 * hidden from the view (view index below zero) is left unselected.
	 */
	static void restore(JTable table, DefaultTableModel model, int column, Object value) {
		if (value == null) return;
		for (int row = 0; row < model.getRowCount(); row++) if (value.equals(model.getValueAt(row, column))) {
			int view = table.convertRowIndexToView(row); if (view >= 0) table.setRowSelectionInterval(view, view); break; } }
	ClassicTournaments(Consumer<String> send) {
		super(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		setBackground(new Color(224, 224, 201));
		setPreferredSize(new Dimension(940, 480));
		add(balance, BorderLayout.NORTH);
		tabs.addTab("Tournaments", new JScrollPane(new JTable(schedule)));
		tabs.addTab("Personal rewards", new JScrollPane(shelf));
		JPanel questTab = new JPanel(new BorderLayout());
		questTab.add(questBalance, BorderLayout.NORTH);
		questTab.add(new JScrollPane(questShelf));
		// Only the view column is removed; the model keeps the Key column, and the REDEEM handler
		// reads it from model column 3.
		questShelf.removeColumn(questShelf.getColumnModel().getColumn(3));
		tabs.addTab("Quest rewards", questTab);
		tabs.addTab("Monthly ranking", new JScrollPane(new JTable(standings)));
		JPanel eventTab = new JPanel(new BorderLayout(6, 6));
		eventTab.setOpaque(false);
		eventTab.add(eventBalance, BorderLayout.NORTH);
		eventTab.add(new JScrollPane(new JTable(events)));
		JPanel controls = new JPanel(new java.awt.GridLayout(0, 1, 4, 4));
		controls.setOpaque(false);
		controls.add(new JLabel("Spheres: collect all five types and visit the Healer at The Wayfarer's Well."));
		JPanel actions = new JPanel();
		actions.setOpaque(false);
		// Each pair is a button label and the exact command string sent when that button is
		// clicked.
		for (String[] action : new String[][]{{"Claim pending rewards", "\\event_claim"},
				{"Skip Demon Soul \u2014 1 Titanium", "\\skip_soul"},
				{"Skip Doommark Hunt \u2014 1 Titanium", "\\skip_hunt"}}) {
			JButton button = new JButton(action[0]);
			button.addActionListener(event -> send.accept(action[1]));
			actions.add(button);
		}
		controls.add(actions);
		eventTab.add(controls, BorderLayout.SOUTH);
		tabs.addTab("World events", eventTab);
		// The Item column is hidden from view but stays in the model as column 2, which
		// tournament_buy sends inside quotes.
		shelf.removeColumn(shelf.getColumnModel().getColumn(2));
		add(tabs);
		JPanel bar = new JPanel();
		bar.setOpaque(false);
		bar.add(join); bar.add(leave);
		JButton refresh = new JButton("REFRESH"); bar.add(buy); bar.add(refresh);
		join.addActionListener(event -> send.accept("\\tournament_join"));
		leave.addActionListener(event -> send.accept("\\tournament_leave"));
		// Tab 4 is World events, which has its own info command; every other tab refreshes through
		// the tournament command.
		refresh.addActionListener(event -> send.accept(tabs.getSelectedIndex() == 4 ? "\\event_info" : "\\tournament"));
		// On tab 2 the hidden quest key is sent, on tab 1 the quoted item; with no row selected or
		// on any other tab, nothing is sent.
		buy.addActionListener(event -> {
			if (tabs.getSelectedIndex() == 2 && questShelf.getSelectedRow() >= 0)
				send.accept("\\quest_reward " + questRewards.getValueAt(
						questShelf.convertRowIndexToModel(questShelf.getSelectedRow()), 3));
			else if (tabs.getSelectedIndex() == 1 && shelf.getSelectedRow() >= 0)
				send.accept("\\tournament_buy \"" + rewards.getValueAt(
						shelf.convertRowIndexToModel(shelf.getSelectedRow()), 2) + "\"");
		});
		// REDEEM works only on the two reward tabs, and JOIN and LEAVE show only on the
		// Tournaments tab.
		tabs.addChangeListener(event -> {
			buy.setEnabled(tabs.getSelectedIndex() == 1 || tabs.getSelectedIndex() == 2);
			join.setVisible(tabs.getSelectedIndex() == 0);
			leave.setVisible(tabs.getSelectedIndex() == 0);
		});
		// The change listener does not fire for the initial tab 0, so REDEEM's starting state is
		// set here.
		buy.setEnabled(false);
		add(bar, BorderLayout.SOUTH);
	}
	/**
	 * Selections are read before the rows are cleared and restored after the rebuild, because
	 * setRowCount(0) drops them. clocks is cleared first so no countdown points at a stale row.
	 */
	void refresh(java.util.List<Wire.Frame> frames) {
		clocks.clear();
		Object selectedToken = selected(shelf, rewards, 2);
		Object selectedKey = selected(questShelf, questRewards, 3);
		for (DefaultTableModel model : java.util.List.of(questRewards, schedule, rewards, standings, events)) model.setRowCount(0);
		for (var frame : frames) switch (frame.op()) {
			case "TOURNAMENT_QP" -> questBalance.setText("Quest points: " + frame.at(0) + " \u2014 Redeem at a Quest & Point Exchange in a major town");
			case "WORLD_EVENT_PENDING" -> eventBalance.setText("Pending rewards: " + frame.at(0) + " \u2014 leave inventory space, then claim.");
			case "WORLD_EVENT" -> {
				// The row count before addRow is the index the new row will get, which is the key
				// used in clocks.
				int row = events.getRowCount();
				// More than 8 fields means fields 7 and 8 hold the event and target seconds; with
				// fewer, field 4 is shown as-is and target changes stay blank.
				boolean advanced = frame.fields().size() > 8;
				events.addRow(new Object[]{frame.at(1), frame.at(2), frame.at(3),
						advanced ? DurationText.seconds(frame.at(7)) : frame.at(4),
						advanced ? DurationText.seconds(frame.at(8)) : "",
						frame.at(0).equals("soul") ? frame.at(6) + " / 13" : "\u2014",
						"1 Titanium (3 required)"});
				// A non-numeric seconds field throws NumberFormatException and ends the refresh
				// partway through.
				if (advanced) clocks.put(row, new long[]{Long.parseLong(frame.at(7)),
						Long.parseLong(frame.at(8)), System.nanoTime()});
			}
			case "TOURNAMENT_QREWARD" -> questRewards.addRow(new Object[]{frame.at(1), frame.at(2), frame.at(3), frame.at(0)});
			case "TOURNAMENT_POINTS" -> {
				balance.setText("Points: " + frame.at(0) + "   Entry: " + frame.at(1) + " gold"
						+ (frame.fields().size() > 4 ? "   Opponents: " + frame.at(3) + "\u2013" + frame.at(4) : ""));
				// Field 2 is the joined flag; parseBoolean is true only for "true" ignoring case,
				// so any other text enables JOIN and disables LEAVE.
				join.setEnabled(!Boolean.parseBoolean(frame.at(2)));
				leave.setEnabled(Boolean.parseBoolean(frame.at(2)));
			}
			// Field 3 is parsed and turned back into text, so a non-numeric remaining time throws
			// here.
			case "TOURNAMENT" -> schedule.addRow(new Object[]{frame.at(0) + "\u2013" + frame.at(1),
					frame.at(2), DurationText.seconds(Long.toString(Long.parseLong(frame.at(3)))), frame.at(4)});
			case "TOURNAMENT_RANK" -> standings.addRow(new Object[]{frame.at(0), frame.at(1), frame.at(2)});
			case "TOURNAMENT_REWARD" -> rewards.addRow(new Object[]{frame.at(1), frame.at(2), frame.at(0)});
			// Ops not listed are ignored.
			default -> { }
		}
		restore(questShelf, questRewards, 3, selectedKey);
		restore(shelf, rewards, 2, selectedToken);
	}
}
