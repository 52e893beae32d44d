/*
 * Builds the clan book's estate, standing, diplomacy, siege and withdrawal-limit pages and turns
 * button presses into backslash commands sent through clan.send or clan.command. Each page method
 * adds its widgets to clan.left or clan.right, then sends a request so that the server's reply can
 * fill them. Those replies come back through receive, which updates the shared widgets and returns
 * whether it consumed the frame. Rival frames are gathered in entries between a begin frame and an
 * end frame, and are applied only at the end. The gold, titanium, storage and loadedMember fields
 * prefill and gate the limit dialogs; this class only reads them.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;

/** Estate, standing, diplomacy, siege and withdrawal-limit pages of the clan book. */
final class ClanPages {
    final ClassicClan clan;
    final EstateEditor171 editor;
    final JTextArea standing = ClassicClan.text();
    final JTextArea wars = ClassicClan.text();
    final JComboBox<String> rivals = new JComboBox<>();
    /**
     * Holds the CODEX_RIVAL frames received since the last CODEX_RIVALS_BEGIN; the combo box and
     * the wars text are rebuilt from it only when CODEX_RIVALS_END arrives.
     */
    final List<Wire.Frame> entries = new ArrayList<>();
    /**
     * estateInfo is rewritten by EMPORIUM frames, while gold and titanium are the starting values
     * shown in the withdrawal-limit dialog.
     */
    final JLabel estateInfo = ClassicClan.label("", 15); String gold = "0", titanium = "0";

    /**
     * The editor's callback reacts only to ESTATE_CONFIG and splits the value at its first tab, so
     * "theme\tforest" becomes setting("theme", "forest"). A value without a tab sends nothing.
     */
    ClanPages(ClassicClan owner) {
        clan = owner;
        editor = new EstateEditor171((type, value) -> { if (type.equals("ESTATE_CONFIG")) { String[] parts = value.split("\t", 2);
            if (parts.length == 2) setting(parts[0], parts[1]); } });
        editor.setSkin(clan.skin);
    }
    /**
     * Turning off the horizontal bar makes content fit the page width, and the unit increment
     * moves 16 pixels per wheel step instead of Swing's small default.
     */
    static JScrollPane scroll(Component content) { JScrollPane pane = new JScrollPane(content);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pane.getVerticalScrollBar().setUnitIncrement(16); return pane; }
    /**
     * The key is sent raw, but the value goes through quotedArgument so that text with spaces,
     * such as an estate notice, stays one argument.
     */
    void setting(String key, String value) { clan.send.accept("\\clan_codex_setting " + key + " "
        + ClientPanel.quotedArgument(value)); }

    /**
     * Every member gets the enter and leave buttons. Vault history needs Leader, Deputy or
     * Advisor, and the whole management column needs Leader or Deputy. The closing
     * \clan_codex_estate request is sent whatever the rank.
     */
    void estate() { JPanel left = ClassicClan.stack(); left.add(ClassicClan.label("Private estate", 18)); left.add(estateInfo);
        ClassicClan.act(left, "Enter clan estate", () -> clan.send.accept("\\estate_enter"));
        ClassicClan.act(left, "Return to the world", () -> clan.send.accept("\\estate_leave"));
        if (clan.allowed("Leader","Deputy","Advisor")) ClassicClan.act(left, "View vault history", () -> clan.open("Bar Log")); clan.left.add(scroll(left));
        if (clan.allowed("Leader","Deputy")) { clan.right.add(BookPage.header("Estate management"), BorderLayout.NORTH);
            // Each pair maps a button label to a setting key. A cancelled or blank answer sends
            // nothing, and an accepted answer is stripped before it is sent.
            JPanel settings = ClassicClan.stack(); for (String[] entry : new String[][]{{"Estate name","name"},{"Estate notice","notice"},{"Invite guest (24 hours)","guest"},{"Revoke guest","revoke"}})
                ClassicClan.act(settings, entry[0], () -> { String value = JOptionPane.showInputDialog(clan, entry[0]); if (value != null && !value.isBlank()) setting(entry[1], value.strip()); });
            ClassicClan.act(settings, "Guest list", () -> setting("guests", "list"));
            option(settings, "Estate theme", "theme", "castle", "forest", "frost_town");
            option(settings, "Hunt difficulty", "difficulty", "0.8", "1.0", "1.2");
            // A return value of 0 is JOptionPane.OK_OPTION, so only OK triggers the random scenery
            // request.
            ClassicClan.act(settings, "Randomize scenery", () -> { if (JOptionPane.showConfirmDialog(clan, "Randomize estate scenery?", "Scenery", JOptionPane.OK_CANCEL_OPTION) == 0) setting("randomScenery", "random"); });
            ClassicClan.act(settings, "Hunting, buildings and equipment artwork…", () -> JOptionPane.showMessageDialog(clan, new JScrollPane(editor), "Estate customization", JOptionPane.PLAIN_MESSAGE));
            clan.right.add(scroll(settings)); }
        clan.send.accept("\\clan_codex_estate"); }
    /**
     * The first choice is the preselected default, so a call needs at least one choice. Cancelling
     * the dialog returns null and sends nothing.
     */
    void option(JPanel panel, String label, String key, String... choices) {
        ClassicClan.act(panel, label, () -> { Object value = JOptionPane.showInputDialog(clan, label, label, JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
            if (value != null) setting(key, value.toString()); }); }

    /**
     * Emptied and refilled on every CODEX_STANDING frame, so rows never pile up across refreshes.
     */
    final JPanel scores = ClassicClan.stack();
    /**
     * The 29-pixel maximum height stops rows from stretching vertically in the stack, and the
     * one-pixel bottom border draws a divider under each row.
     */
    void score(String name, String value) { JPanel row = new JPanel(new BorderLayout()); row.setOpaque(false);
        row.setMaximumSize(new Dimension(32000, 29)); row.setBorder(BorderFactory.createMatteBorder(0,0,1,0,new Color(87,71,89)));
        row.add(ClassicClan.label(name, 15)); JLabel number = ClassicClan.label(value, 16); number.setForeground(new Color(227,197,240));
        row.add(number, BorderLayout.EAST); scores.add(row); }
    /**
     * The rankings button is placed in the south slot so that it stays visible while the score
     * list scrolls.
     */
    void overview() { clan.right.add(BookPage.header("Clan standing"), BorderLayout.NORTH); clan.right.add(scroll(scores));
        JPanel tools = ClassicClan.stack(); ClassicClan.act(tools, "Clan rankings", () -> clan.send.accept("\\clan_ranking")); clan.right.add(tools, BorderLayout.SOUTH);
        clan.send.accept("\\clan_codex_standing"); }

    /**
     * The wars text on the left is filled by CODEX_RIVALS_END. The action buttons exist only for
     * Leader or Deputy, and all of them act on the clan chosen in rivals.
     */
    void diplomacy() { clan.left.add(scroll(wars)); JPanel listing = ClassicClan.stack(); ClassicClan.act(listing, "List wars", this::listWars); clan.left.add(listing, BorderLayout.SOUTH);
        JPanel decisions = ClassicClan.stack(); clan.right.add(BookPage.header("Diplomacy"), BorderLayout.NORTH);
        decisions.add(ClassicClan.label("Other clan", 17)); decisions.add(rivals);
        // An empty combo box yields a null target, so the button then does nothing. Only stopwar
        // adds the prestige warning to its confirmation text.
        if (clan.allowed("Leader","Deputy")) for (String[] entry : new String[][]{{"Declare war","startwar"},{"Accept challenge","acceptwar"},{"Decline challenge","declinewar"},{"Offer ceasefire","ceasefire"},{"Accept ceasefire","acceptcease"},{"Decline ceasefire","declinecease"},{"Stop war","stopwar"}}) ClassicClan.act(decisions, entry[0],
            () -> { String target = (String) rivals.getSelectedItem(); if (target != null && JOptionPane.showConfirmDialog(clan, entry[0] + " — " + target + "?"
                + (entry[1].equals("stopwar") ? " This halves your clan prestige." : ""), entry[0], JOptionPane.OK_CANCEL_OPTION) == 0) warAction(entry[1], target); });
        clan.right.add(scroll(decisions)); listWars(); }
    /**
     * The war list is requested again straight after the command so that the left text shows the
     * new state once the rival frames return.
     */
    void warAction(String command, String target) { clan.command(command, target); listWars(); }
    void listWars() { clan.send.accept("\\clan_codex_wars"); }

    /**
     * The button is enabled only if, when it is built, clan.who already equals loadedMember. This
     * keeps the dialog from opening with another member's figures.
     */
    JButton limitButton; String loadedMember = "";
    /**
     * The member is read when the button is clicked, and the fields start from the gold and
     * titanium values last stored here.
     */
    void limits(JPanel controls) { limitButton = ClassicClan.act(controls, "Withdrawal limits…", () -> { String member = clan.who;
        JPanel panel = ClassicClan.stack(); panel.add(ClassicClan.label("Gold allowance", 16)); JTextField goldField = new JTextField(gold); panel.add(goldField);
        panel.add(ClassicClan.label("Titanium allowance", 16)); JTextField titaniumField = new JTextField(titanium); panel.add(titaniumField);
        if (JOptionPane.showConfirmDialog(clan, panel, "Remaining withdrawals · " + member, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        var values = new String[]{goldField.getText(), titaniumField.getText()};
        // Each field must be all digits with no spaces, so "250" passes while "-5", " 250" and ""
        // are rejected and nothing is sent.
        if (!values[0].matches("[0-9]+") || !values[1].matches("[0-9]+")) { JOptionPane.showMessageDialog(clan, "Enter a nonnegative whole number for each currency."); return; }
        saveLimits(member, values[0], values[1]); }); limitButton.setEnabled(clan.who.equals(loadedMember)); }
    String storage = "";
    /**
     * Does nothing unless the loaded details belong to the selected member and a storage value is
     * known. The reply is stripped, so " 40 " is sent as "40".
     */
    void storageLimit(JPanel controls) { ClassicClan.act(controls, "Storage limit", () -> { if (!loadedMember.equals(clan.who) || storage.isEmpty()) return;
        String member = clan.who; String nextValue = JOptionPane.showInputDialog(clan, "Clan storage withdrawal limit for " + member, storage);
        if (nextValue == null) return; if (!nextValue.strip().matches("[0-9]+")) { JOptionPane.showMessageDialog(clan, "Enter a nonnegative whole number."); return; }
        saveStorage(member, nextValue.strip()); }); }
    /**
     * After the new limit is sent, the member's details are requested again so that the shown
     * storage value refreshes.
     */
    void saveStorage(String member, String nextValue) { clan.send.accept("\\clan_storage_limit " + ClientPanel.quotedArgument(member) + " " + nextValue); clan.command("clan_codex_member", member); }
    /** Sends the gold and titanium limits, then reloads the member's details. */
    void saveLimits(String member, String goldLimit, String titaniumLimit) {
        // Spaces are placed around the quoted name so that it sits between the command word and
        // the amount.
        String quoted = " " + ClientPanel.quotedArgument(member) + " ";
        clan.send.accept("\\clan_gold_limit" + quoted + goldLimit);
        // The titanium amount goes out under the clan_platinum_limit command.
        clan.send.accept("\\clan_platinum_limit" + quoted + titaniumLimit);
        clan.command("clan_codex_member", member);
    }

    /**
     * The region text is passed to set_siege unchecked, and the spinner keeps the blackout start
     * hour between 0 and 23.
     */
    void sieges() { JPanel pad = ClassicClan.stack();
        JTextField region = new JTextField(12); pad.add(ClassicClan.label("World region", 16)); pad.add(region);
        ClassicClan.act(pad, "Declare siege in 24 hours", () -> clan.command("set_siege", region.getText()));
        ClassicClan.act(pad, "Raise flag here", () -> clan.send.accept("\\raise_flag"));
        ClassicClan.act(pad, "Move headquarters here", () -> clan.send.accept("\\set_hq"));
        ClassicClan.act(pad, "Show siege status", () -> clan.send.accept("\\siege_info"));
        pad.add(ClassicClan.label("Blackout starts (UTC)", 16)); JSpinner hour = new JSpinner(new SpinnerNumberModel(0,0,23,1)); pad.add(hour);
        ClassicClan.act(pad, "Save six-hour blackout", () -> clan.send.accept("\\siege_time " + hour.getValue()));
        ClassicClan.act(pad, "Monthly Fortress War", () -> clan.send.accept("\\fortress")); clan.right.add(scroll(pad)); }

    /** Reformats log text: four-part " | " records become two lines, indented lines become bullets, the storage-log hint is dropped. */
    static String tidy(String text) { StringBuilder builder = new StringBuilder();
        for (String line : text.split("\n")) { if (line.startsWith("Use \\clan_storage_log")) continue;
            // With a limit of 4, any further " | " stays inside parts[3]. "a | b | c | d" becomes
            // "c   ·   b" followed by "a   ·   d", and lines with fewer parts fall through to the
            // other cases.
            String[] parts = line.split(" \\| ", 4);
            if (parts.length == 4) builder.append("\n").append(parts[2]).append("   ·   ").append(parts[1]).append("\n").append(parts[0]).append("   ·   ").append(parts[3]).append("\n");
            else if (line.startsWith("  ")) builder.append("    •  ").append(line.strip()).append("\n");
            else if (!line.isBlank()) builder.append(line).append("\n"); }
        // Stripping removes the blank line that the first record adds in front of itself, along
        // with the trailing newline.
        return builder.toString().strip(); }

    /**
     * Returns true when the frame belongs to these pages; false lets other handlers also see it.
     */
    boolean receive(Wire.Frame frame) {
        switch (frame.op()) {
            case "CODEX_RIVALS_BEGIN" -> entries.clear();
            case "CODEX_RIVAL" -> entries.add(frame);
            // The previous selection is restored only if that clan still appears. Rivals "At
            // peace" stay selectable but are left out of the wars text.
            case "CODEX_RIVALS_END" -> { Object selected = rivals.getSelectedItem(); DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(); StringBuilder active = new StringBuilder();
                for (Wire.Frame entry : entries) { model.addElement(entry.at(0)); if (!entry.at(1).equals("At peace")) active.append(entry.at(0)).append("   ·   ").append(entry.at(1)).append("\n"); }
                rivals.setModel(model); if (selected != null && model.getIndexOf(selected) >= 0) rivals.setSelectedItem(selected);
                wars.setText(active.length() == 0 ? "No active wars or pending challenges." : active.toString()); }
            // The clan level comes from clan.info field 6, shown as "—" before that info has
            // arrived. The frame's fields 0–8 supply the XP, prestige, war and fortress counts.
            case "CODEX_STANDING" -> { scores.removeAll(); score("Clan level", clan.info == null ? "—" : clan.info.at(6));
                score("Experience", frame.at(0) + " XP"); score("Prestige", frame.at(1));
                scores.add(BookPage.header("Clan wars")); score("Active wars", frame.at(2)); score("Victories", frame.at(7)); score("Defeats", frame.at(8));
                scores.add(BookPage.header("Monthly Fortress War")); score("Victories", frame.at(3)); score("Defeats", frame.at(4));
                score("Championships", frame.at(5)); score("Winning streak", frame.at(6)); scores.revalidate(); scores.repaint();
                // The standing text area repeats the same figures as plain text, and it is updated
                // together with the score rows.
                standing.setText("Level   " + (clan.info == null ? "—" : clan.info.at(6)) + "\nExperience   " + frame.at(0) + " XP\nPrestige   " + frame.at(1)
                    + "\nActive clan wars   " + frame.at(2) + "\nRecorded war wins   " + frame.at(7) + "     Losses   " + frame.at(8)
                    + "\n\nMonthly Fortress War\nWins   " + frame.at(3) + "     Losses   " + frame.at(4) + "\nChampionships   " + frame.at(5) + "\nWinning streak   " + frame.at(6)); }
            // Estate frames are shared with other pages, so they are never consumed here.
            case "ESTATE_DETAILS" -> { if (clan.tab.equals("Clan Estate") && frame.fields().size() >= 6) editor.update(frame); return false; }
            // Needs more than 7 fields. Field 7 is parsed as a boolean, where only "true" in any
            // case counts, and field 5 is shown while the estate is active.
            case "EMPORIUM" -> { if (frame.fields().size() > 7) estateInfo.setText(Boolean.parseBoolean(frame.at(7)) ? "Active · " + frame.at(5) : "No active estate"); return false; }
            default -> { return false; }
        }
        return true;
    }

}
