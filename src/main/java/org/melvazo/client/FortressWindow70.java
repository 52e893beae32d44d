/*
 * Builds a tabbed Swing panel for a clan fortress war, covering stockpile donations, construction,
 * roster registration, battlefield actions, statistics, rewards, a manual and a head-admin tab.
 * Every user action becomes a three-element Object[] {action, first, second} handed to the send
 * consumer through command(), which drops admin_ actions unless headAuthorized is set. Incoming
 * data arrives in refresh() as a list of Wire.Frame objects. refresh() empties every table model
 * and then rebuilds rows and labels frame by frame. Leader-only buttons and the Head Admin tab are
 * switched on or off from the FORT_BEGIN frame, and the admin tab starts disabled until a frame
 * grants it.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class FortressWindow70 extends JPanel {
    /**
     * Every table here uses this read-only model, so cells change only through refresh() and never
     * through user edits in the grid.
     */
    static DefaultTableModel table(String... columns) {
        return new DefaultTableModel(columns, 0) {
            @Override public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }
    /**
     * Receives each outgoing request as {action, first, second}; the shown callers pass empty
     * strings for unused arguments.
     */
    final Consumer<Object[]> send;
    /**
     * The heading keeps its loading text until a FORT_BEGIN frame replaces it.
     */
    final JLabel heading = new JLabel("Loading fortress…"), budget = new JLabel();
    final JTabbedPane tabs = new JTabbedPane();
    /**
     * Column 0 of materials and upgrades holds the ID that commands send; the constructor hides it
     * from the table view, but it stays in the model.
     */
    final DefaultTableModel materials = table("ID", "Material", "Stockpile", "Carried");
    final DefaultTableModel upgrades = table("ID", "Upgrade", "Tier", "Effect", "Next cost", "Hours");
    final DefaultTableModel logs = table("Time", "Member", "Action");
    final DefaultTableModel matches = table("Match", "Clan A", "Clan B", "Stage",
            "Until", "Winner", "Fighters", "Ready A", "Ready B");
    final DefaultTableModel ranks = table("Clan", "Level", "Draw",
            "Donated", "Titles", "Streak", "Wins", "Losses");
    final DefaultTableModel history = table("Hall of Conquerors");
    final DefaultTableModel rewards = table("Receipt", "Chest");
    final DefaultTableModel config = table("Setting", "Value", "Minimum", "Maximum");
    final DefaultTableModel contributors = table("Member", "Donated materials");
    final DefaultTableModel scores = table("Fighter", "Kills", "Deaths",
            "Damage", "Healing", "Repairs", "Objectives", "Active seconds");
    final JTable materialsTable = new JTable(materials), upgradesTable = new JTable(upgrades),
            matchesTable = new JTable(matches), rewardsTable = new JTable(rewards), configTable = new JTable(config);
    final JTextArea roster = new JTextArea(5, 35);
    final JPanel management = new JPanel(new FlowLayout()), head = new JPanel(new FlowLayout());
    /**
     * Filled by leader(); FORT_BEGIN enables or disables every button in this list together
     * according to the member's rank.
     */
    final java.util.List<JButton> leaderButtons = new ArrayList<>();
    final JLabel battle = new JLabel("Not checked in"), projects = new JLabel();
    /**
     * headAuthorized gates every admin_ command and the Head Admin tab; member records whether
     * FORT_BEGIN carried a non-empty field 3.
     */
    boolean member, headAuthorized;
    FortressWindow70(Consumer<Object[]> send) {
        super(new BorderLayout(8, 8)); this.send = send;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        setPreferredSize(new Dimension(1040, 730));
        JPanel north = new JPanel(new GridLayout(0, 1, 5, 5));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 18f));
        north.add(heading); north.add(budget); north.add(projects); add(north, BorderLayout.NORTH);
        add(tabs);
        JPanel stockpile = new JPanel(new BorderLayout(5, 5));
        stockpile.add(scroll(materialsTable));
        stockpile.add(button("Donate selected material", () -> {
            // The table is sortable (see scroll()), so the selected view row must be mapped to a
            // model row before the hidden ID and the name are read.
            int viewRow = materialsTable.getSelectedRow();
            if (viewRow < 0) return;
            int row = materialsTable.convertRowIndexToModel(viewRow);
            // Cancelling the dialog returns null and nothing is sent; otherwise the typed text
            // goes out as the quantity without being parsed here.
            String quantity = JOptionPane.showInputDialog(this, "Quantity to donate (cannot be withdrawn):", "1");
            // The material name from model column 1 appears in the confirmation, while model
            // column 0, the ID, is what command() sends with the quantity.
            if (quantity != null && JOptionPane.showConfirmDialog(this, "Donate " + quantity + " " + materials.getValueAt(row, 1) + " to the shared fortress stockpile?", "Confirm donation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                command("donate", materials.getValueAt(row, 0).toString(), quantity);
        }), BorderLayout.SOUTH);
        tabs.addTab("Stockpile", stockpile);
        JPanel construction = new JPanel(new BorderLayout(5, 5));
        construction.add(scroll(upgradesTable));
        JPanel actions = new JPanel();
        // selected() supplies the upgrade ID from model column 0; build sends an empty second
        // argument.
        actions.add(leader("Build selected upgrade", () -> selected(upgradesTable, upgrades,
                id -> command("build", id, ""))));
        actions.add(leader("Cancel level project", () -> confirm("cancel", "level", "Cancel and refund the unfinished level project?")));
        actions.add(leader("Cancel defense project", () -> confirm("cancel", "defense", "Cancel and refund the unfinished defense project?")));
        actions.add(leader("Prepare 10 supplies", () -> confirm("supplies", "", "Spend 50 Iron, 25 Coal, 25 Ginseng and 25 Mandrake Root?")));
        JTextArea effect = new JTextArea(4, 50);
        effect.setEditable(false); effect.setLineWrap(true); effect.setWrapStyleWord(true);
        effect.setMargin(new Insets(8, 8, 8, 8));
        effect.setText("Select an upgrade to read its effect and full next-tier material cost.");
        // Runs on every selection change; model columns 1, 3, 4 and 5 are name, effect, next cost
        // and hours, unaffected by the hidden ID column. A cleared selection leaves the previous
        // text in place.
        upgradesTable.getSelectionModel().addListSelectionListener(event -> {
            int view = upgradesTable.getSelectedRow(); if (view >= 0) {
                int row = upgradesTable.convertRowIndexToModel(view);
                effect.setText(upgrades.getValueAt(row, 1) + " — " + upgrades.getValueAt(row, 3) +
                        "\nNext tier: " + upgrades.getValueAt(row, 4) + "\nConstruction: " + upgrades.getValueAt(row, 5) + " hours. Defense tiers also use one development point.");
            }
        });
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JScrollPane(effect));
        south.add(actions, BorderLayout.SOUTH);
        construction.add(south, BorderLayout.SOUTH);
        tabs.addTab("Construction", construction);
        JPanel registration = new JPanel(new BorderLayout(5, 5));
        roster.setLineWrap(true);
        registration.add(new JLabel("Leader: enter full clan members, separated by commas. First ready names take the equal-team slots; others are reserves."), BorderLayout.NORTH);
        registration.add(new JScrollPane(roster));
        management.add(leader("Register clan", () -> command("register","","")));
        // Sends the whole text area as one string; refresh() skips overwriting this area while it
        // has focus, so an edit in progress survives a refresh.
        management.add(leader("Save roster", () -> command("roster", roster.getText(), "")));
        registration.add(management, BorderLayout.SOUTH);
        tabs.addTab("Registration", registration);
        JPanel battlefield = new JPanel(new BorderLayout(5, 5));
        battlefield.add(scroll(matchesTable));
        JPanel wartime = new JPanel(new GridLayout(0, 4, 5, 5));
        // The outgoing and incoming names travel together as one free-text string in the first
        // argument.
        wartime.add(leader("Substitute fighter", () -> { String names = JOptionPane.showInputDialog(this, "Outgoing character, incoming reserve (during preparation)"); if (names != null) command("substitute", names, ""); }));
        wartime.add(button("Check in", () -> command("checkin","","")));
        wartime.add(button("Channel throne", () -> command("throne","","")));
        // Surrounding whitespace is stripped from the typed structure ID, but an empty entry is
        // still sent.
        wartime.add(button("Repair structure", () -> { String id = JOptionPane.showInputDialog(this, "Structure ID: gate, towerW, towerE, barracks, mage, shrine, workshop, ward"); if (id != null) command("repair", id.strip(), ""); }));
        // Each button captures its own loop value, so the action name is the ability word itself,
        // e.g. pressing "Activate shrine" sends action "shrine".
        for (String ability : java.util.List.of("guards", "shrine", "ward")) wartime.add(button("Activate " + ability, () -> command(ability, "", "")));
        // Only the leading digit of the chosen label is sent, e.g. "5 — East" becomes "5", with
        // the emplacement name as the action.
        for (String emplacement : java.util.List.of("barricade", "ballista")) wartime.add(button("Deploy " + emplacement,
                () -> { var choice = JOptionPane.showInputDialog(this, "Choose the control-point position where you stand", "Deploy", JOptionPane.QUESTION_MESSAGE, null, new String[]{"4 — West", "5 — East", "6 — North"}, "4 — West"); if (choice != null) command(emplacement, choice.toString().substring(0, 1), ""); }));
        // leave and surrender send the literal argument CONFIRM only after the dialog is accepted.
        wartime.add(button("Leave assault", () -> confirm("leave","CONFIRM", "Leave this assault? Your slot will remain empty.")));
        wartime.add(leader("Surrender match", () -> confirm("surrender","CONFIRM", "Surrender the entire matchup?")));
        JPanel warSouth = new JPanel(new BorderLayout());
        warSouth.add(battle, BorderLayout.NORTH);
        warSouth.add(wartime);
        battlefield.add(warSouth, BorderLayout.SOUTH);
        tabs.addTab("Battlefields", battlefield);
        JPanel worker = new JPanel(new GridLayout(2, 1, 5, 5));
        // The contributors table sits above the activity log in a two-row grid.
        worker.add(scroll(new JTable(contributors))); worker.add(scroll(new JTable(logs)));
        tabs.addTab("Contributions", worker);
        tabs.addTab("Battle statistics", scroll(new JTable(scores)));
        tabs.addTab("Rankings", scroll(new JTable(ranks)));
        tabs.addTab("History", scroll(new JTable(history)));
        JPanel rewardPanel = new JPanel(new BorderLayout());
        rewardPanel.add(scroll(rewardsTable));
        rewardPanel.add(button("Claim selected chest", () -> selected(rewardsTable, rewards, receipt -> {
            // Cancelling the potion choice aborts the claim before the material dialog appears.
            var potion = JOptionPane.showInputDialog(this, "Choose your potions", "Chest", JOptionPane.QUESTION_MESSAGE, null, new String[]{"35023 — Tiger's Strength", "35024 — Feline Grace", "35025 — Steel Body", "35027 — Wisdom of the Owl", "35028 — Bear's Blood"}, "35023 — Tiger's Strength");
            if (potion == null) return;
            // Both choices are required; picking Tiger's Strength and Iron sends the receipt with
            // second argument "35023,42174".
            var material = JOptionPane.showInputDialog(this, "Choose your materials", "Chest", JOptionPane.QUESTION_MESSAGE, null, new String[]{"42174 — Iron", "42177 — Calx", "42173 — Copper", "42169 — Coal", "18456 — Ginseng", "18492 — Garlic", "18606 — Mandrake Root", "18546 — Nightshade", "18643 — Thistle"}, "42174 — Iron");
            // The first five characters of each choice are the item ID
            if (material != null) command("claim", receipt, potion.toString().substring(0, 5) + "," + material.toString().substring(0, 5));
        })), BorderLayout.SOUTH);
        tabs.addTab("Rewards", rewardPanel);
        JTextArea manual = new JTextArea("""
MONTHLY CLAN FORTRESS WAR

First Sunday of every month, 5 PM Eastern Time, starting November 1, 2026. Registration and full-member rosters lock Friday at 5 PM. Clan estates are unrelated. At least four clans, ten fighters each; equal teams up to twenty, with registered reserves.

Donate listed existing materials. Leaders choose level and defense construction. One level queue and one defense queue continue offline. Level 10 provides ten total defense points. Each defense tier costs one point. Cancel unfinished projects for a full material refund; completed upgrades are permanent for this season. Stockpiles cannot be withdrawn.

Each matchup has two alternating twenty-minute assaults, each with two minutes of preparation. Breach the main gate, hold two of three control points, defeat the Guardian, then channel the throne for sixty uninterrupted seconds. Control points take fifteen uncontested seconds.

Defending leaders, advisors and officers operate defenses using up to 100 supplies. Standing structures only may be repaired. Damage interrupts repairs and throne capture. Fortress defenses and prepared supplies reset for every assault; personal consumables stay spent.

Deaths have escalating 10/20/30/45-second respawns without normal death penalties. Protected refuges cannot be re-entered after leaving. Outsiders cannot participate.

Placement gives eligible full clan members +15%, +10% or +5% maximum HP and MP until Saturday 5 PM before the next monthly war. Meaningful fighters earn chests. Clan treasury and XP prizes, a 100 Titanium MVP prize and an extra Champion Chest are awarded automatically. Claim pending chests here.

After the completed war, all seasonal fortress progress and materials reset. History and earned rewards remain. Insufficient registration cancels the event and retains stockpiled materials. No bonus is extended.
""");
        manual.setEditable(false); manual.setLineWrap(true); manual.setWrapStyleWord(true);
        manual.setMargin(new Insets(15, 15, 15, 15));
        tabs.addTab("How to play", new JScrollPane(manual));
        // These admin buttons use button() rather than leader(), so the FORT_BEGIN rank check
        // leaves them alone; setHeadAuthorized enables or disables them, and command() drops their
        // admin_ actions while unauthorized.
        head.add(button("Start registered war", () -> confirm("admin_start","", "Start now using the registered clans and locked rosters? This is a real event with rewards.")));
        head.add(button("Return from spectator", () -> command("admin_return", "", "")));
        head.add(button("Pause event", () -> confirm("admin_stop","", "Pause the war? Interrupted assaults restart fresh; completed results remain.")));
        // The typed date text is sent unparsed; the dialog only describes the expected form.
        head.add(button("Resume later", () -> { String date = JOptionPane.showInputDialog(this, "UTC date/time to resume paused matches (bonuses still expire on the original schedule)"); if (date != null) command("admin_resume_at", date, ""); }));
        head.add(button("Resume event", () -> command("admin_resume", "", "")));
        head.add(button("Schedule", () -> { String date = JOptionPane.showInputDialog(this, "UTC date/time, e.g. 2026-10-31T21:00:00Z. Only before registration locks."); if (date != null) command("admin_schedule", date, ""); }));
        // Sends the value in model column 0 of the selected match row.
        head.add(button("Visit selected match", () -> selected(matchesTable, matches, id -> command("admin_visit", id, ""))));
        JPanel settings = new JPanel(new BorderLayout());
        settings.add(scroll(configTable));
        // The setting key comes from model column 0 and the new value is sent as typed.
        settings.add(button("Change selected setting", () -> selected(configTable, config, key -> {
            String value = JOptionPane.showInputDialog(this, "New value for " + key + " (before registration lock)");
            if (value != null) command("admin_config", key, value);
        })), BorderLayout.SOUTH);
        // Move the admin buttons added so far into a grid above the settings table
        head.setLayout(new BorderLayout());
        JPanel actionRows = new JPanel(new GridLayout(0, 3, 5, 5));
        // getComponents() returns a snapshot array, and adding a button to actionRows removes it
        // from head, so moving them while looping over the snapshot is well defined.
        for (var component : head.getComponents()) actionRows.add(component);
        head.add(actionRows, BorderLayout.NORTH);
        head.add(settings);
        tabs.addTab("Head Admin", head);
        // removeColumn changes only the view; model column 0 stays readable by the donate and
        // build handlers.
        materialsTable.removeColumn(materialsTable.getColumnModel().getColumn(0));
        upgradesTable.removeColumn(upgradesTable.getColumnModel().getColumn(0));
        // These are view indexes after the ID column was removed, so 0 is Upgrade and 4 is Hours.
        upgradesTable.getColumnModel().getColumn(0).setPreferredWidth(170);
        upgradesTable.getColumnModel().getColumn(1).setPreferredWidth(45);
        upgradesTable.getColumnModel().getColumn(2).setPreferredWidth(330);
        upgradesTable.getColumnModel().getColumn(3).setPreferredWidth(330);
        upgradesTable.getColumnModel().getColumn(4).setPreferredWidth(50);
        add(button("Refresh", () -> command("view","","")), BorderLayout.SOUTH);
        // Starts with the admin tab and its controls disabled; this must follow addTab for head,
        // since setHeadAuthorized looks the tab up by component.
        setHeadAuthorized(false);
    }

    JScrollPane scroll(JTable table) {
        // Every table gets a row sorter here, which is why the selection handlers convert view
        // rows to model rows; the scroll unit equals the row height, so one step moves one row.
        table.setRowHeight(28); table.setAutoCreateRowSorter(true);
        JScrollPane result = new JScrollPane(table);
        result.setColumnHeaderView(table.getTableHeader());
        result.getVerticalScrollBar().setUnitIncrement(28);
        return result;
    }

    JButton button(String text, Runnable action) {
        JButton result = new JButton(text); result.addActionListener(event -> action.run()); return result;
    }

    /**
     * Same as button(), but also records the button so FORT_BEGIN can toggle it by rank.
     */
    JButton leader(String text, Runnable action) { JButton result = button(text, action); leaderButtons.add(result); return result; }

    void selected(JTable table, DefaultTableModel model, java.util.function.Consumer<String> action) {
        // Does nothing without a selection; otherwise passes model column 0 as a string, which
        // holds the ID, match, receipt or setting key in the tables that use it.
        int view = table.getSelectedRow(); if (view >= 0) action.accept(model.getValueAt(table.convertRowIndexToModel(view), 0).toString());
    }

    void command(String action, String first, String second) {
        // Admin actions are dropped silently while not authorized, a second guard alongside the
        // disabled admin controls.
        if (action.startsWith("admin_") && !headAuthorized) return;
        send.accept(new Object[]{action, first, second});
    }
    void confirm(String action, String argument, String question) {
        // Only an OK answer sends; the second argument is always empty.
        if (JOptionPane.showConfirmDialog(this, question, "Fortress War", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
            command(action, argument, "");
    }

    /**
     * Turns an epoch-millisecond string into a short time in the America/Toronto zone; "0" shows
     * as "—", and text that fails to parse, such as "abc", is returned unchanged.
     */
    String date(String millis) {
        try {
            long value = Long.parseLong(millis);
            return value == 0 ? "—" : Instant.ofEpochMilli(value)
                    .atZone(ZoneId.of("America/Toronto"))
                    .format(DateTimeFormatter.ofPattern("MMM d HH:mm z"));
        } catch (Exception ignored) { return millis; }
    }

    void setHeadAuthorized(boolean value) {
        headAuthorized = value;
        int index = tabs.indexOfComponent(head);
        // Moves off the admin tab before disabling it, so the user is not left viewing a disabled
        // tab.
        if (!value && tabs.getSelectedComponent() == head) tabs.setSelectedIndex(0);
        tabs.setEnabledAt(index, value);
        // Also reaches the nested action grid, settings table and its button.
        setControlsEnabled(head, value);
    }

    static void setControlsEnabled(Component component, boolean enabled) {
        // Recurses through every nested container, so all descendants end up in the same enabled
        // state.
        component.setEnabled(enabled);
        if (component instanceof Container container)
            for (Component child : container.getComponents()) setControlsEnabled(child, enabled);
    }

    void refresh(java.util.List<Wire.Frame> frames) {
        // Clears all ten models first, so each call must carry the full state; labels such as
        // heading, budget and battle keep their old text if no frame updates them.
        for (var model : java.util.List.of(materials, upgrades, logs, matches, ranks, history,
                rewards, config, contributors, scores)) model.setRowCount(0);
        for (Wire.Frame frame : frames) switch (frame.op()) {
            case "FORT_BEGIN" -> {
                // Field 0 is shown as sent and field 1 is formatted through date().
                heading.setText("Fortress War — " + frame.at(0) + " | " + date(frame.at(1)));
                member = !frame.at(3).isEmpty();
                // Leader buttons are enabled only for the exact rank text "Leader"; any other
                // value disables them.
                leaderButtons.forEach(button -> button.setEnabled(frame.at(4).equals("Leader")));
                // Boolean.parseBoolean grants access only for "true" in any letter case; anything
                // else revokes it.
                setHeadAuthorized(Boolean.parseBoolean(frame.at(5)));
            }
            case "FORT_STATUS" -> {
                budget.setText("Fortress level " + frame.at(0) + " / 10" + "     Available defense points: "
                        + frame.at(1) + "     War supplies: " + frame.at(2) + " / 100");
                // Field 4 replaces the roster text only when the area lacks focus.
                if (!roster.isFocusOwner()) roster.setText(frame.at(4));
                // An empty project name shows "none"; otherwise the name is shown with its time
                // field passed through date().
                projects.setText("Level project: " + (frame.at(5).isEmpty() ? "none" : frame.at(5) + " — " + date(frame.at(6)))
                        + "    Defense project: " + (frame.at(7).isEmpty() ? "none" : frame.at(7) + " — " + date(frame.at(8))));
            }
            // These frames are copied field for field, so their field order must match the table's
            // column order.
            case "FORT_CONTRIBUTOR" -> contributors.addRow(frame.fields().toArray());
            case "FORT_SCORE" -> scores.addRow(frame.fields().toArray());
            case "FORT_CONFIG" -> config.addRow(frame.fields().toArray());
            case "FORT_MATERIAL" -> materials.addRow(frame.fields().toArray());
            case "FORT_UPGRADE" -> upgrades.addRow(frame.fields().toArray());
            // Only the first field is reformatted as a time; member and action are shown as sent.
            case "FORT_LOG" -> logs.addRow(new Object[]{date(frame.at(0)), frame.at(1), frame.at(2)});
            case "FORT_RANK" -> ranks.addRow(frame.fields().toArray());
            case "FORT_HISTORY" -> history.addRow(frame.fields().toArray());
            // Tier codes 1, 2 and 3 map to Champion, Silver and Bronze; any other value, including
            // an unknown code, shows Participation.
            case "FORT_REWARD" -> rewards.addRow(new Object[]{frame.at(0), switch(frame.at(1)){case "1"->"Champion";case "2"->"Silver";case "3"->"Bronze";default->"Participation";}});
            // Fields 7 and 8 are optional: a frame with only seven fields leaves Ready A and Ready
            // B blank.
            case "FORT_MATCH" -> matches.addRow(new Object[]{frame.at(0), frame.at(1), frame.at(2),
                    frame.at(3), date(frame.at(4)), frame.at(5), frame.at(6),
                    frame.fields().size() > 7 ? frame.at(7) : "",
                    frame.fields().size() > 8 ? frame.at(8) : ""});
            // Replaces the whole battle line with fields 0 to 6 from the latest FORT_BATTLE frame.
            case "FORT_BATTLE" -> battle.setText("Match " + frame.at(0) + " — " + frame.at(1)
                    + " | Supplies " + frame.at(2) + " | Points A/B " + frame.at(3) + "/"
                    + frame.at(4) + " | Gate HP " + frame.at(5) + " | Guardian HP " + frame.at(6));
            // Frames with any other op are ignored.
            default -> {}
        }
    }
}
