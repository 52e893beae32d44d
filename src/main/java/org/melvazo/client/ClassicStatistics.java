/*
 * Character statistics window: tabs "Schools", "Proficiencies" and "Familiars" over read-only
 * tables, and a south row with a "Skills and spells" button that runs the opener's action. The
 * Familiars tab holds two tables, the familiars and then their combat bonuses, which MenuBook
 * shows as the book's right page. Whoever opens it stores the skills ClassicAbilities as client
 * property "skillMenu" and feeds rows through refresh, one list of frames per table; each table
 * shows a row's fields in column order (name first, then level or value), a missing field blank.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class ClassicStatistics extends JPanel {
    /** MenuBook walks these tabs and moves their tables onto book pages. */
    final JTabbedPane tabs = new JTabbedPane();
    private final JTable schools = table("School", "Level"), proficiencies = table("Proficiency", "Level"),
            familiars = table("Familiar", "Level"), bonuses = table("Combat bonus", "Value");

    ClassicStatistics(Runnable openSkills) {
        super(new BorderLayout(8, 8)); setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Each table sits in a panel of its tab: the tabbed pane hides the components of the tabs
        // not shown, and MenuBook moves the tables' scroll panes out onto its pages.
        tabs.addTab("Schools", wrap(new JScrollPane(schools)));
        tabs.addTab("Proficiencies", wrap(new JScrollPane(proficiencies)));
        // The familiars table comes first, so MenuBook takes it as the main list and the bonuses
        // as the second table.
        JPanel familiarTab = new JPanel(new GridLayout(1, 2, 8, 0));
        familiarTab.add(new JScrollPane(familiars)); familiarTab.add(new JScrollPane(bonuses));
        tabs.addTab("Familiars", familiarTab);
        add(tabs);
        JButton skills = new JButton("Skills and spells"); skills.addActionListener(e -> openSkills.run());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0)); bottom.add(skills);
        add(bottom, BorderLayout.SOUTH);
    }

    private static JPanel wrap(JScrollPane scroll) {
        JPanel panel = new JPanel(new BorderLayout()); panel.add(scroll); return panel;
    }

    private static JTable table(String... headings) {
        JTable table = new JTable(new DefaultTableModel(headings, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        });
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        return table;
    }

    void refresh(List<Wire.Frame> schoolRows, List<Wire.Frame> proficiencyRows, List<Wire.Frame> familiarRows,
            List<Wire.Frame> bonusRows) {
        fill(schools, schoolRows); fill(proficiencies, proficiencyRows);
        fill(familiars, familiarRows); fill(bonuses, bonusRows);
    }

    /**
     * Replaces the rows and keeps the selected row number when it still exists, so a refresh does
     * not empty the detail page or the record browser.
     */
    private static void fill(JTable table, List<Wire.Frame> rows) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        int selected = table.getSelectedRow();
        model.setRowCount(0);
        for (Wire.Frame row : rows) {
            Object[] values = new Object[model.getColumnCount()];
            for (int column = 0; column < values.length; column++)
                values[column] = column < row.fields().size() ? row.at(column) : "";
            model.addRow(values);
        }
        if (selected >= 0 && selected < model.getRowCount()) table.setRowSelectionInterval(selected, selected);
    }
}
