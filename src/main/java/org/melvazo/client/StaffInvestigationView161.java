/*
 * Staff investigation desk that sends paged report requests and shows the replies. The section
 * list is built from the staff role. Load, the paging buttons, duty toggles and the forms all go
 * through send, which prefixes the kind with "invest161_" and passes the stripped target text to
 * the Request callback. Server frames come back through accept, which replaces or appends report
 * text and refills the character table. Form fields are joined with "|" into one argument, so
 * every form rejects "|" in typed input. Double-clicking a table row copies its Login column into
 * the target field for the next load.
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
  interface Request { void send(String kind, String target, String page); }
  /**
   * Starts as a no-op, so loads and form submissions go nowhere until the owner assigns a real
   * sender.
   */
  Request request = (kind,target,page)->{};
  final JTextField target = new JTextField();
  /**
   * The page is shown one-based from 1 to 100000 and sent as a zero-based offset, so page 1 is
   * sent as "0".
   */
  final JComboBox<String> section; final JSpinner page = new JSpinner(new SpinnerNumberModel(1,1,100000,1));
  final JTextArea report = new JTextArea();
  final DefaultTableModel characters = new DefaultTableModel(new String[]{"Login","Character","Level","Religion","Status"},0) { public boolean isCellEditable(int r,int c){return false;} };
  /**
   * Keys are the labels shown in the combo box and values are the suffixes sent to the server. The
   * LinkedHashMap keeps insertion order, so the menu lists sections in the order they are put
   * here.
   */
  static final Map<String,String> SECTIONS = new LinkedHashMap<>();
  static { SECTIONS.put("Account & characters","account"); SECTIONS.put("Bank exchange allowances","bank_status"); SECTIONS.put("Founder’s Sovereign Offer","founder_status"); SECTIONS.put("Login history","logins"); SECTIONS.put("PvP & reward review","pvp"); SECTIONS.put("Economy changes","economy"); SECTIONS.put("Purchase history","purchases"); SECTIONS.put("Cases & appeals","cases"); SECTIONS.put("Staff activity","audit"); SECTIONS.put("Punishment guide","guide"); SECTIONS.put("Duty roster","duty"); SECTIONS.put("Journal diagnostics","diagnostics"); }
  /**
   * Visibility test: a role containing HEAD_ADMIN sees every section. Any other role never sees
   * purchases, bank_status or founder_status. A role containing ADMIN sees the rest, and every
   * other role sees only cases, guide and duty. For example, "MODERATOR" gets Cases & appeals,
   * Punishment guide and Duty roster. Previous clamps the page at 1 before loading. Changing
   * section resets the page to 1 but does not load. The bank and founder buttons are added only
   * for HEAD_ADMIN.
   */
  StaffInvestigationView161(String staffRole, Document targetFilter) { super(new BorderLayout(12,12)); target.setDocument(targetFilter); ArrayList<String> visible=new ArrayList<>(); for(var e:SECTIONS.entrySet()) if(staffRole.contains("HEAD_ADMIN")||(!Set.of("purchases","bank_status","founder_status").contains(e.getValue())&&(staffRole.contains("ADMIN")||Set.of("cases","guide","duty").contains(e.getValue())))) visible.add(e.getKey()); section=new JComboBox<>(visible.toArray(String[]::new)); JPanel top=new JPanel(new BorderLayout(8,8)); JPanel grid=new JPanel(new GridLayout(2,2,8,8)); grid.add(new JLabel("Character (blank = all records)")); grid.add(target); grid.add(section); JPanel page2=new JPanel(new FlowLayout(FlowLayout.LEFT,8,0)); page2.add(new JLabel("Page")); page2.add(page); page2.add(button("Load",this::load)); grid.add(page2); top.add(grid); JLabel warning=new JLabel("Private evidence • Account links are confirmed; IP/device matches are clues only."); warning.setForeground(TitanTheme.ACCENT); top.add(warning,BorderLayout.SOUTH); add(top,BorderLayout.NORTH); report.setEditable(false); report.setLineWrap(true); report.setWrapStyleWord(true); report.setFont(new Font(Font.DIALOG,Font.PLAIN,15)); report.setMargin(new Insets(12,12,12,12)); report.setText("Select a character and load Account & characters.\n\nDouble-click a character row to select it, then choose a history.\nNew login and combat histories begin with this update.\nNo punishments are applied from these reports."); JTable table=new JTable(characters); table.setRowHeight(30); table.setAutoCreateRowSorter(true); table.addMouseListener(new MouseAdapter(){public void mouseClicked(MouseEvent e){if(e.getClickCount()==2&&table.getSelectedRow()>=0)target.setText(String.valueOf(characters.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()),0)));}}); JSplitPane split=new JSplitPane(JSplitPane.VERTICAL_SPLIT,new JScrollPane(report),new JScrollPane(table)); split.setResizeWeight(.60); split.setDividerLocation(260); table.setMinimumSize(new Dimension(250,140)); table.getTableHeader().setBackground(new Color(28,22,38)); table.getTableHeader().setForeground(TitanTheme.TEXT); add(split); JPanel actionRows=new JPanel(new GridLayout(0,1,6,6)); JPanel toolbar=new JPanel(new FlowLayout(FlowLayout.LEFT,8,6)); toolbar.add(button("Previous",()->{page.setValue(Math.max(1,((Integer)page.getValue())-1));load();})); toolbar.add(button("Next",()->{page.setValue(((Integer)page.getValue())+1);load();})); toolbar.add(button("New case",()->caseForm(false,staffRole))); toolbar.add(button("Update / appeal case",()->caseForm(true,staffRole))); toolbar.add(button("On duty",()->send("duty_on",""))); toolbar.add(button("Off duty",()->send("duty_off",""))); actionRows.add(toolbar); if(staffRole.contains("HEAD_ADMIN")){JPanel owner=new JPanel(new FlowLayout(FlowLayout.LEFT,8,6)); owner.add(button("Bank allowance",this::bankForm)); owner.add(button("Founder event",this::founderForm)); actionRows.add(owner);} add(actionRows,BorderLayout.SOUTH); section.addActionListener(e->page.setValue(1)); setPreferredSize(new Dimension(1000,570)); SalesPanel185.removeFounder(this); }
  /**
   * Width is the text width plus 36 pixels of padding, but never below 115. Text 100 pixels wide
   * gives 136, and text 60 pixels wide gives 115. Height is always 36.
   */
  JButton button(String text,Runnable action){JButton button=new JButton(text); button.addActionListener(e->action.run()); int width=Math.max(115,button.getFontMetrics(button.getFont()).stringWidth(text)+36); button.setPreferredSize(new Dimension(width,36)); return button;}
  /**
   * commitEdit first parses any text still being typed in the spinner, so the visible page is the
   * one sent. If that text does not parse, a message is shown and nothing is sent. The selected
   * label is mapped back to its key, so "Login history" on page 3 sends kind "invest161_logins"
   * with offset "2".
   */
  void load(){try{page.commitEdit(); send(SECTIONS.get(String.valueOf(section.getSelectedItem())),String.valueOf(((Integer)page.getValue())-1));}catch(ParseException ignored){report.setText("Enter a valid page.");}}
  /**
   * Shows "Loading…" until a DESK_TEXT reply replaces it. Duty buttons pass an empty offset, and
   * the forms pass their "|"-joined payload in this slot instead of a page number.
   */
  void send(String which,String offset){report.setText("Loading…"); request.send("invest161_"+which,target.getText().strip(),offset);}
  /**
   * DESK_TEXT replaces the report and scrolls it back to the top, while DESK_APPEND adds to the
   * end. INV_ACCOUNT_BEGIN empties the table so a new account listing does not stack on the
   * previous one. Each INV_CHARACTER frame's fields become one row in column order. Any other op
   * is ignored.
   */
  void accept(Wire.Frame f){switch(f.op()){case "DESK_TEXT"->{report.setText(f.at(1)); report.setCaretPosition(0);} case "DESK_APPEND"->report.append(f.at(1)); case "INV_ACCOUNT_BEGIN"->characters.setRowCount(0); case "INV_CHARACTER"->characters.addRow(f.fields().toArray()); default->{}}}
  /**
   * The dialog is cancelled or rejected before anything is sent. It requires a selected main and a
   * reason, and allows no "|" in the alt or reason. Days range from 1 to 365. Register sends
   * days|alt|reason, so 30 days, alt "Bob" and reason "verified" give "30|Bob|verified". Suspend
   * always sends 0 for days. A blank alt is sent as an empty middle field.
   */
  void bankForm(){JComboBox<String> action=new JComboBox<>(new String[]{"Register / update main and optional alt","Suspend both exchange allowances"}); JSpinner days=new JSpinner(new SpinnerNumberModel(365,1,365,1)); JTextField alt=new JTextField(); JTextField reason=new JTextField(); JPanel form=new JPanel(new GridLayout(0,1,8,8)); form.add(new JLabel("Selected MAIN character: "+target.getText())); form.add(action); form.add(new JLabel("Alt character (separate account; blank removes the alt)")); form.add(alt); form.add(new JLabel("Approval days. Main 100/day + alt 100/day; usage survives edits.")); form.add(days); form.add(new JLabel("Reason / verified account ownership")); form.add(reason); if(StaffWorkspace207.confirm(this,form,"Head Admin main and alt registration",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return; if(target.getText().isBlank()||reason.getText().isBlank()||alt.getText().contains("|")||reason.getText().contains("|")){report.setText("Select the main, enter a reason, and do not use | in fields.");return;} try{days.commitEdit();}catch(ParseException ignored){return;} send(action.getSelectedIndex()==0?"bank_register":"bank_revoke",(action.getSelectedIndex()==0?days.getValue():0)+"|"+alt.getText().strip()+"|"+reason.getText());}

  void founderForm(){FounderControls180.show(this);}

  /**
   * When StaffWorkspace207.caseForm returns true, it has taken over, and this built-in form is
   * skipped. Only HEAD_ADMIN is offered the approved and rejected ban statuses. The payload order
   * is caseId|status|offence|notes|conflict, so a new case sends an empty first field. Updates
   * also require the case ID. Every field is stripped and checked for "|" before joining.
   */
  void caseForm(boolean update,String role){if(StaffWorkspace207.caseForm(this,update,role))return; JTextField caseId=new JTextField(),offence=new JTextField(),coi=new JTextField(); JTextArea notes=new JTextArea(5,40); notes.setLineWrap(true); notes.setWrapStyleWord(true); ArrayList<String> options=new ArrayList<>(List.of("Open","Review","Appeal","Closed","Emergency containment","Permanent ban requested")); if(role.contains("HEAD_ADMIN"))options.addAll(List.of("Permanent ban approved","Permanent ban rejected")); JComboBox<String> status=new JComboBox<>(options.toArray(String[]::new)); JPanel form=new JPanel(new GridLayout(0,2,8,10)); if(update){form.add(new JLabel("Full case ID")); form.add(caseId);} form.add(new JLabel("Status")); form.add(status); form.add(new JLabel("Offence")); form.add(offence); form.add(new JLabel("Conflict of interest (or None)")); form.add(coi); JPanel body=new JPanel(new BorderLayout(8,10)); body.add(form,BorderLayout.NORTH); body.add(new JScrollPane(notes)); body.add(new JLabel("Evidence/reason required. Saves a case revision; applies no punishment."),BorderLayout.SOUTH); if(StaffWorkspace207.confirm(this,body,update?"Update case / appeal":"New investigation case",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return; String[] payload=new String[]{caseId.getText().strip(),String.valueOf(status.getSelectedItem()),offence.getText().strip(),notes.getText().strip(),coi.getText().strip()}; if(target.getText().isBlank()||payload[2].isBlank()||payload[3].isBlank()||payload[4].isBlank()||(update&&payload[0].isBlank())||Arrays.stream(payload).anyMatch(v->v.contains("|"))){report.setText("Character, offence, evidence/reason and conflict declaration are required. Do not use | in case fields.");return;} send(update?"case_update":"case_add",String.join("|",payload));}
}
