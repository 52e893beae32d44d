/*
 * Builds a staff investigation panel that sends every request through the replaceable request
 * callback and receives replies through accept. The role string given at construction decides
 * three things: which report sections the combo box offers, which case statuses the case form
 * lists, and whether the head-admin row of bank and founder buttons exists. Loading, paging, duty
 * and the three forms all go through send, which prefixes the action, attaches the stripped target
 * text and puts the report into a loading state. Server frames then replace or extend the report
 * and rebuild the character table, and a double-clicked login in that table feeds back into the
 * target field.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Document;

import org.melvazo.net.Wire;

final class StaffInvestigationView161 extends JPanel {
    interface Request { void send(String action, String target, String argument); }

    /**
     * Defaults to a no-op, so until the owner assigns a real Request every button only shows
     * Loading… and nothing leaves the panel.
     */
    Request request = (action, target, argument) -> { };
    final JTextField target = new JTextField();
    final JComboBox<String> section;
    /**
     * The page is shown 1-based from 1 to 100000, and load subtracts one, so page 1 goes out as 0.
     */
    final JSpinner page = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 1));
    final JTextArea report = new JTextArea();
    /**
     * Rows are read-only and filled only by accept; column 0 holds the login that a double-click
     * copies into the target field.
     */
    final DefaultTableModel characters = new DefaultTableModel(new String[] { "Login", "Character", "Level", "Religion", "Status" }, 0) {
        @Override public boolean isCellEditable(final int row, final int column) { return false; }
    };
    /**
     * Insertion order is kept so the combo box lists sections in this order; the visible label is
     * the map key, and load looks up the server key by the selected label.
     */
    static final Map<String, String> SECTIONS = new LinkedHashMap<>();
    static {
        SECTIONS.put("Account & characters", "account");
        SECTIONS.put("Bank exchange allowances", "bank_status");
        SECTIONS.put("Founder’s Sovereign Offer", "founder_status");
        SECTIONS.put("Login history", "logins");
        SECTIONS.put("PvP & reward review", "pvp");
        SECTIONS.put("Economy changes", "economy");
        SECTIONS.put("Purchase history", "purchases");
        SECTIONS.put("Cases & appeals", "cases");
        SECTIONS.put("Staff activity", "audit");
        SECTIONS.put("Punishment guide", "guide");
        SECTIONS.put("Duty roster", "duty");
        SECTIONS.put("Journal diagnostics", "diagnostics");
    }

    StaffInvestigationView161(final String roles, final Document text) {
        super(new BorderLayout(12, 12));
        // The target field edits the supplied Document, so its text is shared with any other
        // component built on that same Document.
        target.setDocument(text);
        final List<String> available = new ArrayList<>();
        // Head admins see everything; payment sections are head-admin only; non-admins only see cases, guide and duty.
        for (final Map.Entry<String, String> option : SECTIONS.entrySet()) {
            // Because && binds tighter than ||, this reads as HEAD_ADMIN, or else (not a payment
            // section and (ADMIN or cases/guide/duty)). contains is a substring test, so a role
            // string with HEAD_ADMIN also passes the ADMIN test. A plain ADMIN gets nine sections
            // and a string without ADMIN gets three, so the combo box is never empty.
            if (roles.contains("HEAD_ADMIN")
                    || (!Set.of("purchases", "bank_status", "founder_status").contains(option.getValue()))
                    && (roles.contains("ADMIN")
                    || Set.of("cases", "guide", "duty").contains(option.getValue()))) {
                available.add(option.getKey());
            }
        }
        section = new JComboBox<>(available.toArray(String[]::new));
        final JPanel top = new JPanel(new BorderLayout(8, 8));
        final JPanel fields = new JPanel(new GridLayout(2, 2, 8, 8));
        fields.add(new JLabel("Character (blank = all records)")); fields.add(target);
        fields.add(section);
        final JPanel pageControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pageControls.add(new JLabel("Page")); pageControls.add(page); pageControls.add(button("Load", this::load));
        fields.add(pageControls); top.add(fields);
        final JLabel notice = new JLabel("Private evidence • Account links are confirmed; IP/device matches are clues only."); notice.setForeground(TitanTheme.ACCENT); top.add(notice, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        report.setEditable(false); report.setLineWrap(true); report.setWrapStyleWord(true); report.setFont(new Font("Dialog", Font.PLAIN, 15));
        report.setMargin(new Insets(12, 12, 12, 12));
        report.setText("""
                Select a character and load Account & characters.

                Double-click a character row to select it, then choose a history.
                New login and combat histories begin with this update.
                No punishments are applied from these reports.""");
        // Sorting is switched on, so view rows can differ from model rows; the double-click
        // handler converts the index before reading.
        final JTable roster = new JTable(characters); roster.setRowHeight(30); roster.setAutoCreateRowSorter(true);
        roster.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(final MouseEvent event) {
            if (event.getClickCount() == 2 && roster.getSelectedRow() >= 0) {
                // Copies the Login column, not the Character column, into the target field and
                // does not load anything by itself.
                target.setText(String.valueOf(StaffInvestigationView161.this.characters.getValueAt(roster.convertRowIndexToModel(roster.getSelectedRow()), 0)));
            } } });
        final JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(report), new JScrollPane(roster));
        center.setResizeWeight(0.60); center.setDividerLocation(260); roster.setMinimumSize(new Dimension(250, 140));
        roster.getTableHeader().setBackground(new Color(28, 22, 38)); roster.getTableHeader().setForeground(TitanTheme.TEXT); add(center, BorderLayout.CENTER);
        final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        // Clamped at 1, so on page 1 Previous reloads page 1 (sent as 0) instead of going below
        // the spinner minimum.
        actions.add(button("Previous", () -> { page.setValue(Math.max(1, ((Integer) page.getValue()) - 1)); load(); }));
        actions.add(button("Next", () -> { page.setValue(((Integer) page.getValue()) + 1); load(); }));
        actions.add(button("New case", () -> caseForm(false, roles)));
        actions.add(button("Update / appeal case", () -> caseForm(true, roles)));
        actions.add(button("On duty", () -> send("duty_on", ""))); actions.add(button("Off duty", () -> send("duty_off", "")));
        final JPanel foot = new JPanel(new GridLayout(0, 1, 6, 6)); foot.add(actions);
        if (roles.contains("HEAD_ADMIN")) {
            final JPanel admin = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
            admin.add(button("Bank allowance", this::bankForm));
            admin.add(button("Founder event", this::founderForm));
            foot.add(admin);
        }
        add(foot, BorderLayout.SOUTH);
        // Changing the section resets the page to 1 but does not load; the user still presses
        // Load.
        section.addActionListener(event -> page.setValue(1)); setPreferredSize(new Dimension(1000, 570));
    }
    /**
     * The width is the label's pixel width plus 36 and never below 115; the height is fixed at 36.
     */
    JButton button(final String label, final Runnable action) { final JButton result = new JButton(label); result.addActionListener(event -> action.run()); result.setPreferredSize(new Dimension(Math.max(115, result.getFontMetrics(result.getFont()).stringWidth(label) + 36), 36)); return result; }
    /**
     * commitEdit moves any typed spinner text into the model first; if that text does not parse,
     * no request is sent and the report shows an error. Example: page 3 of Login history sends
     * invest161_logins with argument 2.
     */
    void load() { try { page.commitEdit(); send(SECTIONS.get(String.valueOf(section.getSelectedItem())), String.valueOf(((Integer) page.getValue()) - 1)); } catch (final ParseException unused) { report.setText("Enter a valid page."); } }
    /**
     * The report shows a loading message until a later DESK_TEXT frame replaces it.
     */
    void send(final String sectionKey, final String pageNumber) { report.setText("Loading…"); request.send("invest161_" + sectionKey, target.getText().strip(), pageNumber); }
    /**
     * DESK_TEXT replaces the report and scrolls to the top, while DESK_APPEND adds to it.
     * INV_ACCOUNT_BEGIN clears the table so the INV_CHARACTER frames that follow rebuild it, with
     * each frame's fields becoming one row. Other ops are ignored.
     */
    void accept(final Wire.Frame frame) { switch (frame.op()) { case "DESK_TEXT" -> { report.setText(frame.at(1)); report.setCaretPosition(0); } case "DESK_APPEND" -> report.append(frame.at(1)); case "INV_ACCOUNT_BEGIN" -> characters.setRowCount(0); case "INV_CHARACTER" -> characters.addRow(frame.fields().toArray()); default -> { } } }
    /**
     * Sends one pipe-joined argument, days|alt|reason, with days forced to 0 when suspending.
     * Example: registering for 30 days with alt Alt1 and reason verified sends bank_register with
     * 30|Alt1|verified.
     */
    void bankForm() {
        final JComboBox<String> mode = new JComboBox<>(new String[] { "Register / update main and optional alt", "Suspend both exchange allowances" });
        final JSpinner days = new JSpinner(new SpinnerNumberModel(365, 1, 365, 1));
        final JTextField alt = new JTextField(); final JTextField reason = new JTextField();
        final JPanel form = new JPanel(new GridLayout(0, 1, 8, 8)); form.add(new JLabel("Selected MAIN character: " + target.getText())); form.add(mode); form.add(new JLabel("Alt character (separate account; blank removes the alt)")); form.add(alt); form.add(new JLabel("Approval days. Main 100/day + alt 100/day; usage survives edits.")); form.add(days); form.add(new JLabel("Reason / verified account ownership")); form.add(reason);
        if (JOptionPane.showConfirmDialog(this, form, "Head Admin main and alt registration", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // The pipe separates fields in the argument, so it is refused in alt and reason; a blank
        // alt still passes this check.
        if (target.getText().isBlank() || reason.getText().isBlank() || alt.getText().contains("|") || reason.getText().contains("|")) { report.setText("Select the main, enter a reason, and do not use | in fields."); return; }
        // If the days text does not parse, the dialog input is dropped without a message.
        try { days.commitEdit(); } catch (final ParseException invalid) { return; } send(mode.getSelectedIndex() == 0 ? "bank_register" : "bank_revoke", (mode.getSelectedIndex() == 0 ? days.getValue() : 0) + "|" + alt.getText().strip() + "|" + reason.getText());
    }
    /**
     * The selected index picks start, stop or status in that order, and the hours value is sent
     * for all three. Example: View status sends invest161_founder_status with 168, which is the
     * same action a Load of the founder section sends with a page number.
     */
    void founderForm() {
        final JComboBox<String> action = new JComboBox<>(new String[] { "Start one-week offer", "Stop offer", "View status" });
        final JSpinner hours = new JSpinner(new SpinnerNumberModel(168, 1, 168, 1));
        final JPanel form = new JPanel(new GridLayout(0, 1, 8, 8)); form.add(action); form.add(new JLabel("Duration in hours (maximum 168 = one week)")); form.add(hours);
        form.add(new JLabel("First eligible clan leader with $1,500 USD verified Titanium purchases during the event wins."));
        form.add(new JLabel("One winner. Existing Citadel owners excluded. No automatic start on installation."));
        if (JOptionPane.showConfirmDialog(this, form, "Founder’s Sovereign Offer", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        try { hours.commitEdit(); } catch (final ParseException invalid) { return; } send("founder_" + new String[] { "start", "stop", "status" }[action.getSelectedIndex()], String.valueOf(hours.getValue()));
    }
    /**
     * Builds a case revision as id|status|offence|reason|conflict. For a new case the id field is
     * hidden and empty, so the argument starts with a pipe, for example |Open|Spam|chat logs|None.
     */
    void caseForm(final boolean update, final String roles) {
        final JTextField id = new JTextField(); final JTextField offence = new JTextField(); final JTextField conflict = new JTextField(); final JTextArea reason = new JTextArea(5, 40); reason.setLineWrap(true); reason.setWrapStyleWord(true);
        final List<String> statuses = new ArrayList<>(List.of("Open", "Review", "Appeal", "Closed", "Emergency containment", "Permanent ban requested"));
        if (roles.contains("HEAD_ADMIN")) statuses.addAll(List.of("Permanent ban approved", "Permanent ban rejected"));
        final JComboBox<String> status = new JComboBox<>(statuses.toArray(String[]::new));
        final JPanel head = new JPanel(new GridLayout(0, 2, 8, 10)); if (update) { head.add(new JLabel("Full case ID")); head.add(id); } head.add(new JLabel("Status")); head.add(status); head.add(new JLabel("Offence")); head.add(offence); head.add(new JLabel("Conflict of interest (or None)")); head.add(conflict);
        final JPanel form = new JPanel(new BorderLayout(8, 10)); form.add(head, BorderLayout.NORTH); form.add(new JScrollPane(reason)); form.add(new JLabel("Evidence/reason required. Saves a case revision; applies no punishment."), BorderLayout.SOUTH);
        if (JOptionPane.showConfirmDialog(this, form, update ? "Update case / appeal" : "New investigation case", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        final String[] fields = { id.getText().strip(), String.valueOf(status.getSelectedItem()), offence.getText().strip(), reason.getText().strip(), conflict.getText().strip() };
        // Here && binds before ||, so a blank id blocks only updates. Every field except status
        // must be non-blank, and no field may contain the separator.
        if (target.getText().isBlank() || fields[2].isBlank() || fields[3].isBlank() || fields[4].isBlank() || update && fields[0].isBlank() || Arrays.stream(fields).anyMatch(value -> value.contains("|"))) { report.setText("Character, offence, evidence/reason and conflict declaration are required. Do not use | in case fields."); return; }
        send(update ? "case_update" : "case_add", String.join("|", fields));
    }
}
