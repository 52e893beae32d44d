/*
 * Builds and refreshes a two-tab Swing view of guild schools, one tab for character schools and
 * one for religion schools, with a Learn button that sends a TRAIN request for the chosen school.
 * The panel-based create reads the panel's private estateGuilds list and send method by
 * reflection. It then hands the rows, a per-panel state array and a learn callback to the
 * list-based create, which builds each tab's filter, table and detail area. Each tab's refresh
 * closure is kept on the root pane so updated can rebuild every table when the guild rows change.
 * Filters, selected school ids and the chosen tab are written into the shared state array so a
 * rebuilt view reopens where the user left it.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire.Frame;

final class UniversalGuildView171 {
    /**
     * Weak keys let a panel's remembered state go once the panel is unreachable. Slots 0 and 1
     * hold each tab's filter, 2 and 3 each tab's selected school id, and 4 the selected tab index
     * as text.
     */
    static final Map<ClientPanel, String[]> choices = new WeakHashMap<>();

    static JTabbedPane create(ClientPanel panel) {
        try {
            // The guild rows and the send method are private to ClientPanel.
            Field backing = ClientPanel.class.getDeclaredField("estateGuilds");
            backing.setAccessible(true);
            JTabbedPane pane = create((List<Frame>) backing.get(panel),
                    choices.computeIfAbsent(panel, key -> new String[]{"Available","Available","","","0"}), school -> {
                        try {
                            Method send = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class);
                            send.setAccessible(true);
                            // The school id is wrapped in its own Object array because send takes
                            // varargs through reflection, and any failure is rethrown unchecked.
                            send.invoke(panel, "TRAIN", new Object[]{school});
                        } catch (Exception ex) { throw new IllegalStateException(ex); }
                    });
            // updated finds the pane under this key, so a panel only refreshes the most recent
            // pane built for it.
            panel.putClientProperty("guild.view200", pane);
            return pane;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // state: filter per tab, selected school id per tab, selected tab index
    static JTabbedPane create(List<Frame> rows, String[] state, Consumer<String> learn) {
        JTabbedPane root = new JTabbedPane();
        List<Runnable> refreshers = new ArrayList<>();
        // Each tab adds one refresh closure here, and updated reruns them all.
        root.putClientProperty("refresh200", refreshers);
        root.setPreferredSize(new Dimension(850, 540));
        // Tab 0 lists schools whose field 2 parses as false, and tab 1 lists those that parse as
        // true.
        for (int tab = 0; tab < 2; tab++) {
            int tabIndex = tab;
            JPanel page = new JPanel(new BorderLayout(10,10));
            page.setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
            JComboBox<String> filter = new JComboBox<>(new String[]{"Available","Locked","Completed","All"});
            filter.setSelectedItem(state[tabIndex]);
            JPanel top = new JPanel(new BorderLayout());
            top.add(new JLabel("Universal Guild \u2014 choose your next lesson"));
            top.add(filter, BorderLayout.EAST);
            page.add(top, BorderLayout.NORTH);

            DefaultTableModel model = new DefaultTableModel(new String[]{"School","Learned","Experience","Gold","Status"},0) {
                public boolean isCellEditable(int row, int column) { return false; }
            };
            JTable table = new JTable(model);
            table.setFont(new Font(Font.DIALOG, Font.PLAIN, 15));
            table.setRowHeight(32);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Sorting makes view rows differ from model rows, so every selection lookup below
            // converts between the two.
            table.setAutoCreateRowSorter(true);
            table.getColumnModel().getColumn(0).setPreferredWidth(240);
            JScrollPane scroll = new JScrollPane(table);
            scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
            scroll.setColumnHeaderView(table.getTableHeader());
            page.add(scroll);

            JTextArea details = new JTextArea(3,40);
            details.setFont(new Font(Font.DIALOG, Font.PLAIN, 15));
            details.setEditable(false);
            details.setLineWrap(true);
            details.setWrapStyleWord(true);
            JButton learnButton = new JButton("Learn selected lesson");
            learnButton.setEnabled(false);
            JPanel bottom = new JPanel(new BorderLayout(8,8));
            bottom.add(details);
            bottom.add(learnButton, BorderLayout.SOUTH);
            page.add(bottom, BorderLayout.SOUTH);

            // Holds the frames in the same order as the model rows, so a model index is also an
            // index into this list.
            List<Frame> visible = new ArrayList<>();
            Runnable refresh = () -> {
                // The id is read before the rows are cleared, because a state array shorter than
                // the tab's slot gives an empty id that matches no school.
                String restore = state.length > tabIndex + 2 ? state[tabIndex + 2] : "";
                visible.clear();
                model.setRowCount(0);
                // The filter is saved before the loop, which reads it back from the state array.
                state[tabIndex] = (String) filter.getSelectedItem();
                for (Frame frame : rows) {
                    String status = status(frame);
                    // field 2 marks religion schools, shown on the second tab
                    if (Boolean.parseBoolean(frame.at(2)) == (tabIndex == 1)
                            && (state[tabIndex].equals("All") || state[tabIndex].equals(status))) {
                        visible.add(frame);
                        // A frame whose field 3 is "4" shows "4 / 15" in the Learned column.
                        model.addRow(new Object[]{frame.at(1), frame.at(3) + " / 15", frame.at(4), frame.at(5), status});
                    }
                }
                details.setText(visible.isEmpty() ? "No schools match this filter. Choose All to view requirements." : "Select a school to see its benefits and requirements.");
                // Emptying the model clears the selection, so the button stays off until a row is
                // selected again.
                learnButton.setEnabled(false);
                // If the remembered school survived the filter, its model index is converted to a
                // view row and selected, which also refreshes the details and the button.
                for (int row = 0; row < visible.size(); row++) if (visible.get(row).at(0).equals(restore)) {
                    int viewRow = table.convertRowIndexToView(row);
                    table.setRowSelectionInterval(viewRow, viewRow);
                    break;
                }
            };
            refreshers.add(refresh);
            table.getSelectionModel().addListSelectionListener(event -> {
                int viewRow = table.getSelectedRow();
                // No selected row, for example after a rebuild or a sort, leaves nothing to learn.
                if (viewRow < 0) { learnButton.setEnabled(false); return; }
                Frame frame = visible.get(table.convertRowIndexToModel(viewRow));
                // The selected id is stored so the next refresh or a new pane can select it again.
                if (state.length > tabIndex + 2) state[tabIndex + 2] = frame.at(0);
                // Field 9 is shown on its own line only when the frame has more than nine fields
                // and that field is not blank.
                details.setText(frame.at(6) + "\nPrerequisite: " + frame.at(7)
                        + (frame.fields().size() > 9 && !frame.at(9).isBlank() ? "\n" + frame.at(9) : ""));
                learnButton.setEnabled(status(frame).equals("Available"));
            });
            learnButton.addActionListener(event -> {
                int viewRow = table.getSelectedRow();
                if (viewRow >= 0) {
                    Frame frame = visible.get(table.convertRowIndexToModel(viewRow));
                    // The status is checked again so the callback only receives schools that are
                    // Available.
                    if (status(frame).equals("Available")) learn.accept(frame.at(0));
                }
            });
            filter.addActionListener(event -> refresh.run());
            refresh.run();
            // When the state array has a slot for this tab, the stored school is selected once the
            // first refresh has built the rows.
            if (state.length > tabIndex + 2) for (int row = 0; row < visible.size(); row++)
                if (visible.get(row).at(0).equals(state[tabIndex + 2])) {
                    int viewRow = table.convertRowIndexToView(row);
                    table.setRowSelectionInterval(viewRow, viewRow);
                    break;
                }
            root.addTab(tabIndex == 0 ? "Character schools" : "Religion schools", page);
        }
        if (state.length > 4) {
            // An unparsable number or an out-of-range index is ignored, leaving the first tab
            // selected.
            try { root.setSelectedIndex(Integer.parseInt(state[4])); } catch (Exception ignored) {}
            // The listener is added after the restore, so each later tab switch is recorded as
            // text in slot 4.
            root.addChangeListener(event -> state[4] = "" + root.getSelectedIndex());
        }
        return root;
    }

    static void updated(ClientPanel panel) {
        // A pane that is no longer displayable is skipped.
        if (panel.getClientProperty("guild.view200") instanceof JTabbedPane root && root.isDisplayable()) {
            try {
                Field backing = ClientPanel.class.getDeclaredField("estateGuilds");
                backing.setAccessible(true);
                // The copy is an immutable snapshot, so later changes to the panel's list cannot
                // alter the stored value used for comparison.
                List<Frame> rows = List.copyOf((List<Frame>) backing.get(panel));
                // skip the refresh when the rows did not change
                if (rows.equals(root.getClientProperty("rows200"))) return;
                // The first update always refreshes, because no snapshot is stored yet and equals
                // against null is false.
                root.putClientProperty("rows200", rows);
                for (Runnable refresh : (List<Runnable>) root.getClientProperty("refresh200")) refresh.run();
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    // Without an explicit status field, a school at 15 is completed and anything else locked.
    static String status(Frame frame) { return frame.fields().size() > 8 ? frame.at(8) : frame.at(3).equals("15") ? "Completed" : "Locked"; }
}
