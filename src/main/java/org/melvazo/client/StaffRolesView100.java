/*
 * Shows the staff roster in a read-only sortable table and turns button presses into three-string
 * commands for the supplied consumer: {action, character, role}. Roster rows arrive through
 * accept, which needs a STAFF_ROSTER_BEGIN frame to clear the table before the STAFF_ROSTER rows
 * that refill it.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

/**
 * Cells are never editable, so the table only shows what the roster frames deliver.
 */
final class StaffRolesView100 extends JPanel{final DefaultTableModel model=new DefaultTableModel(new String[]{"Character","Current roles","Editable grants","Status"},0){public boolean isCellEditable(int r,int c){return false;}};
final JTable table=new JTable(model); final JTextField name=new JTextField(18); final JComboBox<String> role=new JComboBox<>(new String[]{"ADMIN","HEAD_MODERATOR","MODERATOR","DEALER","PASTOR"});
/**
 * HEAD_ADMIN is appended after construction, so it is the last entry in the role list.
 */
StaffRolesView100(Consumer<String[]> send){super(new BorderLayout(12,12));role.addItem("HEAD_ADMIN");setBorder(BorderFactory.createEmptyBorder(18,18,18,18));setPreferredSize(new Dimension(920,530));var head=new JLabel("STAFF ROLES \u2014 all staff characters, online and offline");head.setForeground(new Color(226,199,145));add(head,BorderLayout.NORTH);
// The row sorter can reorder the view, so the selected view row is converted to a model row before
// the character name is copied into the text field.
table.setRowHeight(30);table.setAutoCreateRowSorter(true);table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);table.getSelectionModel().addListSelectionListener(e->{int r=table.getSelectedRow();if(r>=0)name.setText(model.getValueAt(table.convertRowIndexToModel(r),0).toString());});var sc=new JScrollPane(table);sc.setColumnHeaderView(table.getTableHeader());add(sc);
var south=new JPanel(new BorderLayout(8,8));var ctl=new JPanel(new FlowLayout(FlowLayout.LEFT));ctl.add(new JLabel("Character"));ctl.add(name);ctl.add(role);
// A blank name sends nothing; otherwise the command goes out only when the confirmation returns 0,
// the YES option, e.g. {"remove", name, "PASTOR"}.
for(String act:new String[]{"add","remove"}){JButton b=new JButton(act.equals("add")?"Add role":"Remove role");b.addActionListener(e->{String n=name.getText().strip();if(n.isEmpty())return;if(JOptionPane.showConfirmDialog(this,(act.equals("add")?"Add ":"Remove ")+role.getSelectedItem()+" "+(act.equals("add")?"for ":"from ")+n+"?","Confirm staff change",JOptionPane.YES_NO_OPTION)==0)send.accept(new String[]{act,n,role.getSelectedItem().toString()});});ctl.add(b);}
// Refresh sends the view action with empty name and role strings.
JButton refresh=new JButton("Refresh");refresh.addActionListener(e->send.accept(new String[]{"view","",""}));ctl.add(refresh);south.add(ctl);south.add(new JLabel("Select a staff member, or enter another character to add a role. Owner/configuration roles are protected."),BorderLayout.SOUTH);add(south,BorderLayout.SOUTH);}
/**
 * Frames with any other op are ignored; each roster row fills its four columns from fields 0 to 3.
 */
void accept(Wire.Frame f){if(f.op().equals("STAFF_ROSTER_BEGIN"))model.setRowCount(0);if(f.op().equals("STAFF_ROSTER"))model.addRow(new Object[]{f.at(0),f.at(1),f.at(2),f.at(3)});}}
