/*
 * Builds a reset panel where the player picks a race or religion, avatar gender, four stats and
 * the levels put into each guild, then hands the choices to a submit callback. A ResetAllocation
 * holds the level points: a table model reads and writes it, a custom cell editor rejects values
 * that would overspend, and a document listener previews the budget while typing. The budget label
 * is recomputed from the allocation after each commit, cancel or clear. Apply submits only once
 * the remaining count is zero.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.melvazo.net.Wire;

/** Reset panel for race or religion, stats and guild level allocation. */
final class ClassicReset extends JPanel {
    /**
     * Kept so paintComponent can fetch the background image on each repaint.
     */
    final ClassicSkin skin;
    final JTable table; final JComboBox<String> choice, gender; final JSpinner[] stats = new JSpinner[4];
    final JLabel status = new JLabel(), budget = new JLabel(); final ResetAllocation allocation;
    final JButton confirm = new JButton("Apply reset");

    /** Parses a lesson count from 0 to 15; blank or "null" counts as 0. */
    static int lessonCount(Object value) {
        String text = value == null ? "" : value.toString().strip();
        // Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
        // for text like "abc", so callers that catch IllegalArgumentException handle both that and
        // the range error; " 7 " gives 7 and "16" fails.
        int levels = text.isEmpty() || text.equalsIgnoreCase("null") ? 0 : Integer.parseInt(text);
        if (levels < 0 || levels > 15) throw new IllegalArgumentException();
        return levels;
    }

    /** Puts prerequisite guilds ahead of their dependents. */
    static List<Wire.Frame> ordered(List<Wire.Frame> guilds) {
        List<Wire.Frame> result = new ArrayList<>(), waiting = new ArrayList<>(guilds);
        // Frames are (ID, name, prerequisite ID); sorting by name first makes guilds that become
        // ready in the same pass come out alphabetically.
        waiting.sort(Comparator.comparing(g -> g.at(1)));
        Set<String> known = new HashSet<>(); guilds.forEach(g -> known.add(g.at(0)));
        while (!waiting.isEmpty()) {
            boolean advanced = false;
            for (var it = waiting.iterator(); it.hasNext();) {
                Wire.Frame guild = it.next();
                // A guild is placed when its prerequisite is not a listed ID or is already in
                // result; e.g. Archer (no prerequisite), Bard (needs Cleric), Cleric (none): the
                // first pass places Archer and Cleric, the second places Bard.
                if (!known.contains(guild.at(2)) || result.stream().anyMatch(r -> r.at(0).equals(guild.at(2)))) {
                    result.add(guild); it.remove(); advanced = true;
                }
            }
            // A pass that places nothing means the rest wait on each other in a cycle; they are
            // appended in name order so the loop ends and no guild is dropped.
            if (!advanced) { result.addAll(waiting); break; }
        }
        return result;
    }

    @Override protected void paintComponent(java.awt.Graphics g) {
        // The skin image is stretched over the whole panel after the background is filled; if the
        // skin has no such image only the theme background shows.
        super.paintComponent(g); java.awt.image.BufferedImage b = skin.image("BigPanelBkg.Picture");
        if (b != null) g.drawImage(b, 0, 0, getWidth(), getHeight(), null);
    }

    ClassicReset(ClassicSkin skin, Wire.Frame character, List<Wire.Frame> guilds, Consumer<Object[]> submit) {
        super(new BorderLayout(8, 8)); this.skin = skin; setBackground(TitanTheme.BACK);
        setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
        // Field 0 selects the mode; in religion mode the avatar and stat controls are left off the
        // form but their values are still submitted.
        final boolean religion = character.at(0).equals("religion");
        allocation = new ResetAllocation(guilds, Integer.parseInt(character.at(9)), religion);
        choice = new JComboBox<>(religion ? new String[]{"Sun", "Moon", "Order", "Chaos"}
                : new String[]{"Human", "Drow", "Elf", "Dwarf", "Orc"});
        // The current race (field 2) or religion (field 8) is preselected; a value not in the list
        // leaves the first entry selected.
        choice.setSelectedItem(character.at(religion ? 8 : 2));
        gender = new JComboBox<>(new String[]{"Male", "Female"}); gender.setSelectedItem(character.at(3));
        JPanel top = new JPanel(new GridLayout(0, 2, 6, 6)); top.setOpaque(false);
        top.add(new JLabel(religion ? "Religion" : "Race")); top.add(choice);
        if (!religion) { top.add(new JLabel("Avatar")); top.add(gender); }
        String[] names = {"STR", "CON", "DEX", "INT"};
        for (int i = 0; i < 4; i++) {
            // Stats come from fields 4 to 7 and are clamped to 8..16 first because
            // SpinnerNumberModel rejects a starting value outside its bounds; 18 becomes 16 and 5
            // becomes 8.
            stats[i] = new JSpinner(new SpinnerNumberModel(Math.max(8, Math.min(16, Integer.parseInt(character.at(4 + i)))), 8, 16, 1));
            ((JSpinner.DefaultEditor) stats[i].getEditor()).getTextField().setBackground(TitanTheme.BACK);
            ((JSpinner.DefaultEditor) stats[i].getEditor()).getTextField().setForeground(TitanTheme.TEXT);
            if (!religion) { top.add(new JLabel(names[i])); top.add(stats[i]); }
        }
        budget.setFont(new Font(Font.DIALOG, Font.BOLD, 16)); top.add(budget); top.add(new JLabel(character.at(1) + " reset uses remain"));
        JLabel help = new JLabel(religion ? "Allocate your cult levels below." :
                "Start with basic guilds. Complete 15 levels to reveal the next schools.");
        JPanel north = new JPanel(new BorderLayout(5, 10)); north.setOpaque(false); north.add(top); north.add(help, BorderLayout.SOUTH); add(north, BorderLayout.NORTH);

        // Maps guild ID to name so the second column can show the prerequisite's name; an ID with
        // no entry shows as Basic guild.
        Map<String, String> names70 = new HashMap<>(); guilds.forEach(g -> names70.put(g.at(0), g.at(1)));
        AbstractTableModel model = new AbstractTableModel() {
            // Rows come from allocation.visible() on every call rather than a cached list, so the
            // table follows whatever the allocation currently shows.
            public int getRowCount() { return allocation.visible().size(); } public int getColumnCount() { return 3; }
            public String getColumnName(int c) { return new String[]{"School", "Requires 15 levels in", "Levels"}[c]; }
            public Object getValueAt(int r, int c) { Wire.Frame g = allocation.visible().get(r); return c == 0 ? g.at(1) :
                c == 1 ? names70.getOrDefault(g.at(2), "Basic guild") : allocation.points.get(g.at(0)); }
            public boolean isCellEditable(int r, int c) { return c == 2; }
            public void setValueAt(Object value, int r, int c) {
                if (c != 2) return;
                Wire.Frame g = allocation.visible().get(r);
                // A value rejected by lessonCount or allocation.set leaves the exception's message
                // on the status line, or a generic range message when it has none; a successful
                // set clears the line.
                try { allocation.set(g.at(0), lessonCount(value)); status.setText(" "); }
                catch (IllegalArgumentException e) {
                    status.setText(e.getMessage() == null ? "Levels must be a whole number from 0 to 15."
                            : e.getMessage());
                }
                // The refresh is deferred to a later event so the table finishes the current edit
                // before every row and the budget are reloaded from the allocation.
                SwingUtilities.invokeLater(() -> { fireTableDataChanged(); refreshBudget(); });
            }
        };
        table = new JTable(model); table.setRowHeight(30); table.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
        table.setBackground(TitanTheme.BACK); table.setForeground(TitanTheme.TEXT); table.setSelectionBackground(TitanTheme.SELECT); table.setSelectionForeground(TitanTheme.TEXT);
        JTextField level = new JTextField();
        // Validation runs here, before the value reaches setValueAt; returning false keeps the
        // editor open with the typed text.
        DefaultCellEditor levelEditor = new DefaultCellEditor(level) { @Override public boolean stopCellEditing() {
            try {
                int candidate = lessonCount(level.getText());
                int row = table.getEditingRow();
                if (row >= 0) {
                    // The row's stored levels are swapped for the candidate: with total 30, spent
                    // 25, the row at 5 and 12 typed, the result is 32, which exceeds 30 and is
                    // refused.
                    int spentAfter = allocation.spent() - (Integer) model.getValueAt(row, 2) + candidate;
                    if (spentAfter > allocation.total) throw new IllegalArgumentException("Not enough remaining levels.");
                }
            } catch (IllegalArgumentException invalid) {
                status.setText("Enter 0\u201315 without exceeding remaining levels.");
                return false;
            }
            return super.stopCellEditing();
        }};
        levelEditor.setClickCountToStart(1); table.getColumnModel().getColumn(2).setCellEditor(levelEditor);
        levelEditor.addCellEditorListener(new javax.swing.event.CellEditorListener() {
            // Nothing is needed on stop because setValueAt already schedules the refresh; a cancel
            // must undo the preview, so it redraws the budget from the stored values.
            public void editingStopped(javax.swing.event.ChangeEvent e) { }
            public void editingCanceled(javax.swing.event.ChangeEvent e) { refreshBudget(); }
        });
        // Shows the budget the typed value would give while the cell is still being edited.
        level.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { preview(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { preview(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { preview(); }
            void preview() {
                int row = table.getEditingRow(); if (row < 0) return;
                try {
                    // Same swap arithmetic as the editor check but without the limit, so typing 12
                    // in the example above shows Spent 32 and Remaining -2; text that lessonCount
                    // rejects leaves the last preview in place.
                    int next = allocation.spent() - (Integer) model.getValueAt(row, 2)
                            + lessonCount(level.getText());
                    budget.setText("Total: " + allocation.total + "   Spent: " + next + "   Remaining: " + (allocation.total - next));
                } catch (IllegalArgumentException ignored) { }
            }});
        JScrollPane scroll = new JScrollPane(table); scroll.setColumnHeaderView(table.getTableHeader());
        scroll.getVerticalScrollBar().setUnitIncrement(30); scroll.getViewport().setBackground(getBackground()); add(scroll);
        confirm.addActionListener(e -> {
            // An open edit is committed first so the value being typed counts; if the editor
            // refuses it, nothing is submitted.
            if (table.isEditing() && !table.getCellEditor().stopCellEditing()) return;
            // Any remaining count other than zero blocks the submit.
            if (allocation.remaining() != 0) {
                status.setText("Assign all " + allocation.total + " levels before applying. Remaining: " + allocation.remaining());
                return;
            }
            // The order is mode, race or religion, gender, the four stats from STR to INT, then
            // the encoded allocation.
            submit.accept(new Object[]{character.at(0), choice.getSelectedItem(), gender.getSelectedItem(),
                    stats[0].getValue(), stats[1].getValue(), stats[2].getValue(), stats[3].getValue(),
                    allocation.encode()});
        });
        JButton clear = new JButton("Clear allocation");
        clear.addActionListener(e -> {
            // The open edit is cancelled, not committed, so its pending text is dropped rather
            // than written back after the clear.
            if (table.isEditing()) table.getCellEditor().cancelCellEditing();
            allocation.clear(); model.fireTableDataChanged(); refreshBudget();
            status.setText("Allocation cleared. Your character is unchanged until Apply reset.");
        });
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT)); bottom.setOpaque(false); bottom.add(clear); bottom.add(confirm);
        JPanel south = new JPanel(new BorderLayout()); south.setOpaque(false); south.add(status); south.add(bottom, BorderLayout.SOUTH); add(south, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(1060, 790));
        refreshBudget();
    }

    /**
     * Reads only the stored allocation, so it also replaces any preview the document listener left
     * in the label.
     */
    void refreshBudget() {
        budget.setText("Total: " + allocation.total + "   Spent: " + allocation.spent() + "   Remaining: " + allocation.remaining());
    }

}
