/*
 * Shows quest records from the source supplier as a filterable, sorted list with a detail pane,
 * and sends accept, claim or abandon commands for the selected quest. refresh pulls fresh frames
 * and applies, in order, the giver, region, status-filter and search filters. It then sorts the
 * result, rebuilds the list model, restores the previous selection by quest id (field 0) and calls
 * describe. describe fills the text and enables the buttons. Frames are read by position through
 * at(n), and rows must stay index-aligned with names because send and describe index both with the
 * list selection.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire;

/** Review/accept/turn-in quest panel. */
final class ClassicQuests extends JPanel {
    final DefaultListModel<String> names = new DefaultListModel<>();
    final JList<String> list = new JList<>(names); final JTextArea details = new JTextArea();
    final JCheckBox nearby = new JCheckBox("Current region only", false);
    final JButton accept = new JButton("Accept"), complete = new JButton("Claim reward"), abandon = new JButton("Abandon");
    final javax.swing.JComboBox<String> filter = new javax.swing.JComboBox<>(new String[]{"Active & available", "Available", "Available here", "Active", "Ready to claim", "Completed", "Unavailable", "All"});
    final javax.swing.JTextField search = new javax.swing.JTextField(18); final JLabel count = new JLabel();
    /**
     * rows is replaced wholesale on each refresh, never mutated; selected keeps the last described
     * quest id so a selection survives a refresh that starts with nothing selected.
     */
    List<Wire.Frame> rows = List.of(); final java.util.function.Supplier<List<Wire.Frame>> source; final java.util.function.Supplier<String> room;
    /**
     * An empty giver disables the giver restriction in refresh.
     */
    final BiConsumer<String, String> command; String selected = "", giver = "";
    /**
     * An id prefixed "superpower:" counts as active whatever its status field says.
     */
    boolean active(Wire.Frame q) { return q.at(7).equals("active") || q.at(0).startsWith("superpower:"); }
    /**
     * Example: status "complete", field 12 "true", field 13 "0" and a 19-field frame with field 18
     * "true" gives available, which label shows as "Available again".
     */
    boolean available(Wire.Frame q) {
        // A stale repeatable turn-in record is not "Completed"; real server readiness decides availability.
        return !active(q) && Boolean.parseBoolean(q.at(12)) && q.at(13).equals("0") && (!q.at(7).equals("complete") || q.fields().size() > 18 && Boolean.parseBoolean(q.at(18)));
    }
    /**
     * Progress (8) and target (9) are compared as strings, so a quest with field 8 "3" and field 9
     * "3" is ready.
     */
    boolean ready(Wire.Frame q) { return active(q) && Boolean.parseBoolean(q.at(12)) && q.at(8).equals(q.at(9)); }
    /**
     * Case numbers follow the combo entries' order; index 7, "All", falls to default.
     */
    boolean matches(Wire.Frame q) { boolean a=active(q), av=available(q); return switch(filter.getSelectedIndex()) { case 0->a||av; case 1->av; case 2->av&&acceptHere(q); case 3->a; case 4->ready(q); case 5->q.at(7).equals("complete"); case 6->!a&&!av; default->true; }; }
    /**
     * Precedence is ready, then active, then available; only quests in none of these are shown as
     * Completed, Failed or Unavailable.
     */
    String label(Wire.Frame q) { return ready(q)?"Ready to claim":active(q)?"Active":available(q)?(q.at(7).equals("complete")?"Available again":"Available"):(q.at(7).equals("complete")?"Completed":q.at(7).equals("failed")?"Failed":"Unavailable"); }

    /**
     * Frames with more than 22 fields carry an explicit flag at 21; shorter ones compare location
     * field 3 with the current room.
     */
    boolean acceptHere(Wire.Frame q) { return q.fields().size() > 22 ? Boolean.parseBoolean(q.at(21)) : q.at(3).equals(room.get()); }

    boolean completeHere(Wire.Frame q) {
        // In shorter layouts field 15 must exist, so a frame of 15 fields or fewer is never
        // completable here.
        return q.fields().size() > 22 ? Boolean.parseBoolean(q.at(22)) : q.fields().size() > 15 && q.at(15).equals(room.get());
    }

    void giver(String giver) {
        // Reapplies all filters right away so the list reflects the new giver.
        this.giver = giver; refresh();
    }

    ClassicQuests(ClassicSkin skin, java.util.function.Supplier<List<Wire.Frame>> source,
            java.util.function.Supplier<String> room, BiConsumer<String, String> command) {
        this.source = source; this.room = room; this.command = command; setLayout(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); setBackground(new Color(16, 19, 24)); setPreferredSize(new Dimension(820, 520)); nearby.setOpaque(false);
        var controls=new JPanel(new GridLayout(0,1,4,4)); controls.setOpaque(false);
        var row=new JPanel(new FlowLayout(FlowLayout.LEFT,8,0)); row.setOpaque(false); row.add(new JLabel("Show")); row.add(filter); row.add(new JLabel("Search")); row.add(search);
        var sub=new JPanel(new FlowLayout(FlowLayout.LEFT,8,0)); sub.setOpaque(false); sub.add(nearby); sub.add(count); controls.add(row); controls.add(sub); add(controls, BorderLayout.NORTH);
        search.setToolTipText("Search quest name or quest giver");
        filter.setToolTipText("Available checks requirements and cooldown; Available here also checks your region.");
        details.setEditable(false); details.setLineWrap(true); details.setWrapStyleWord(true); details.setBackground(getBackground());
        details.setFont(new Font("Arial", Font.PLAIN, 14));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(details)); split.setDividerLocation(300); split.setResizeWeight(0.4); list.setFont(details.getFont()); add(split);
        JPanel b = new JPanel(); b.setOpaque(false); b.add(accept); b.add(complete); b.add(abandon); add(b, BorderLayout.SOUTH);
        // Adjusting selection events are skipped so describe runs once per settled selection.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) describe(); }); nearby.addActionListener(e -> refresh()); filter.addActionListener(e -> refresh());
        search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener(){public void insertUpdate(javax.swing.event.DocumentEvent e){refresh();}public void removeUpdate(javax.swing.event.DocumentEvent e){refresh();}public void changedUpdate(javax.swing.event.DocumentEvent e){refresh();}});
        accept.addActionListener(e -> send("QUEST_ACCEPT")); complete.addActionListener(e -> send("QUEST_COMPLETE")); abandon.addActionListener(e -> send("QUEST_ABANDON"));
        // Fills the list and button states before the panel is first shown.
        refresh();
    }

    /**
     * Bounds check on rows guards against a selection that no longer matches the current rows
     * list.
     */
    void send(String verb) { int i = list.getSelectedIndex(); if (i >= 0 && i < rows.size()) command.accept(verb, rows.get(i).at(0)); }

    void refresh() {
        // The id is captured before rows is replaced, since the old index is meaningless
        // afterwards.
        int index = list.getSelectedIndex(); String retained = index >= 0 && index < rows.size() ? rows.get(index).at(0) : selected;
        List<Wire.Frame> all = source.get();
        // A giver matches quests it offers that can be accepted here, or quests whose turn-in
        // giver (16) it is and that can be completed here; the search is a case-insensitive
        // substring match over name and giver, and blank text matches everything.
        rows = all.stream().filter(q -> giver.isEmpty() || q.at(2).equals(giver) && acceptHere(q) || q.fields().size() > 16 && q.at(16).equals(giver) && completeHere(q))
                .filter(q -> !nearby.isSelected() || acceptHere(q) || q.fields().size()>15&&completeHere(q)).filter(this::matches).filter(q->(q.at(1)+" "+q.at(2)).toLowerCase(java.util.Locale.ROOT).contains(search.getText().strip().toLowerCase(java.util.Locale.ROOT)))
                .sorted(java.util.Comparator.comparingInt((Wire.Frame q)->ready(q)?0:active(q)?1:available(q)?2:3).thenComparing(q->q.at(1),String.CASE_INSENSITIVE_ORDER)).toList();
        count.setText(rows.size()+" quests shown"); names.clear();
        for (Wire.Frame q : rows) names.addElement(q.at(1) + " — " + label(q));
        // Restores the earlier quest by id even if its position moved after sorting.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).at(0).equals(retained)) { list.setSelectedIndex(i); break; }
        // Falls back to the first row when the earlier quest was filtered out.
        if (list.getSelectedIndex()<0&&!rows.isEmpty())list.setSelectedIndex(0);
        describe();
    }

    void describe() {
        // With no valid selection, every button is disabled so no command can target a stale row.
        int i = list.getSelectedIndex(); if (i < 0 || i >= rows.size()) { details.setText("No quests match these filters. Choose All, clear Search, or uncheck Current region only. Available quests meet your requirements and cooldown; travel to their acceptance region to take them."); accept.setEnabled(false); complete.setEnabled(false); abandon.setEnabled(false); return; } Wire.Frame q = rows.get(i); selected=q.at(0); boolean hereAccept=acceptHere(q), activeQuest=active(q), periodic=Boolean.parseBoolean(q.at(12));
        // Frames with more than 20 fields supply ready-made region text in 19 and 20; shorter ones
        // show raw giver and location fields, and time-left and cooldown lines appear only when
        // nonzero.
        details.setText(q.at(1) + "\nStatus: " + label(q) + "\n\n" + (q.fields().size()>20?"Accept in: "+q.at(19):q.at(2)+" — location #"+q.at(3)) + "\nLevel: " + q.at(4) + (q.at(5).isEmpty()?"":"; " + q.at(5) + " religion level " + q.at(6)) + "\n\n" + q.at(10) + "\n\nProgress: " + q.at(8) + " / " + q.at(9) + "\nReward: " + q.at(11) + (q.fields().size()>16?"\nTurn in: "+(q.fields().size()>20?q.at(20):q.at(16)+" at #"+q.at(15)):"") + (q.fields().size()>17&&!q.at(17).equals("0")?"\nTime left: "+DurationText.seconds(q.at(17)):"") + (q.at(14).isEmpty() ? "" : "\nPrerequisite: " + q.at(14)) + (q.at(13).equals("0") ? "" : "\nAvailable in: " + DurationText.seconds(q.at(13))));
        details.setCaretPosition(0);
        // Accepting needs both the right region and availability, so an available quest elsewhere
        // shows but cannot be taken.
        accept.setEnabled(hereAccept&&available(q));
        // Claiming uses the turn-in region check when field 15 exists, otherwise the accept
        // region; abandon stays disabled for "superpower:" quests even though they count as
        // active.
        complete.setEnabled((q.fields().size()>15?completeHere(q):hereAccept)&&periodic&&activeQuest&&q.at(8).equals(q.at(9))); abandon.setEnabled(activeQuest&&!q.at(0).startsWith("superpower:"));
    }
}
