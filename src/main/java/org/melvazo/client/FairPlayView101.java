/*
 * Lets staff read fair-play signals in a sortable table and send review actions, and lets a player
 * answer a staff verification code. accept handles server frames: FAIRPLAY_BEGIN clears the table
 * and sets the header text, and each FAIRPLAY_ROW appends one signal. The data list keeps each
 * row's frame in model order, so button and selection handlers can look up its id, character and
 * details. Each action goes to the send callback as a three-string array of action, target and
 * value. The static challenge method is separate and replaces any open verification dialog in the
 * same window.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

/** Review panel for fair-play signals with non-punitive staff verification. */
final class FairPlayView101 extends JPanel {
    /**
     * Cells are read-only, so the table only displays signals and edits happen through the action
     * buttons.
     */
    final DefaultTableModel rows=new DefaultTableModel(new String[]{"Time","Character","Signal","Review"},0){@Override public boolean isCellEditable(int r,int c){return false;}};
    /**
     * data.get(i) is the frame behind model row i. The two are always reset and appended together.
     */
    final JTable table=new JTable(rows); final List<Wire.Frame> data=new ArrayList<>();
    final JTextArea details=new JTextArea(); final JLabel state=new JLabel("Review only — detection never automatically bans or suspends a player.");

    FairPlayView101(Consumer<String[]> send){super(new BorderLayout(8,8));setBorder(BorderFactory.createEmptyBorder(16,16,16,16));setPreferredSize(new Dimension(1000,620));add(state,BorderLayout.NORTH);
        table.setRowHeight(28); table.setAutoCreateRowSorter(true); table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane tableScroll=new JScrollPane(table); tableScroll.setColumnHeaderView(table.getTableHeader()); details.setEditable(false); details.setLineWrap(true); details.setWrapStyleWord(true);
        JSplitPane split=new JSplitPane(JSplitPane.VERTICAL_SPLIT,tableScroll,new JScrollPane(details)); split.setResizeWeight(.65); add(split);
        // The row sorter can reorder the view, so the selected view row is converted to a model
        // index before reading the frame. Field 4 is the details text.
        table.getSelectionModel().addListSelectionListener(e->{int r=table.getSelectedRow();if(r>=0)details.setText(data.get(table.convertRowIndexToModel(r)).at(4));});
        JPanel buttons=new JPanel(new FlowLayout(FlowLayout.LEFT));
        for(String label:List.of("Refresh","Dismiss signal","Mark reviewed","Request verification")){JButton b=new JButton(label);buttons.add(b);b.addActionListener(e->{
            // Refresh sends {"view","",""} and needs no selection. The other actions do nothing
            // while no row is selected.
            if(label.equals("Refresh")){send.accept(new String[]{"view","",""});return;}int r=table.getSelectedRow();if(r<0)return;Wire.Frame f=data.get(table.convertRowIndexToModel(r));
            // Verification targets the character in field 2, and is sent only when the dialog
            // returns YES (index 0).
            if(label.equals("Request verification")){if(JOptionPane.showConfirmDialog(this,"Send a non-blocking verification to "+f.at(2)+"? No timeout penalty will apply.","Staff verification",JOptionPane.YES_NO_OPTION)==0)send.accept(new String[]{"challenge",f.at(2),""});}
            else send.accept(new String[]{"resolve",f.at(0),label.equals("Dismiss signal")?"Dismissed":"Reviewed"});});}
        add(buttons,BorderLayout.SOUTH);
    }
    /**
     * A blank begin message falls back to the built-in notice. Row fields are 1 epoch-millisecond
     * time, shown in the local zone, 2 character, 3 signal and 5 review state.
     */
    void accept(Wire.Frame f){if(f.op().equals("FAIRPLAY_BEGIN")){rows.setRowCount(0);data.clear();state.setText(f.at(0).isBlank()?"Review only — no automatic punishments. Built-in combat automation is excluded.":f.at(0));}
        else if(f.op().equals("FAIRPLAY_ROW")){data.add(f);rows.addRow(new Object[]{Instant.ofEpochMilli(Long.parseLong(f.at(1))).atZone(ZoneId.systemDefault()).toLocalDateTime().toString(),f.at(2),f.at(3),f.at(5)});}}

    /**
     * Only one dialog titled "Staff verification" stays per window, since an existing one is
     * disposed first. The new dialog is modeless, so play continues while it is open.
     */
    static void challenge(Component parent,String nonce,Consumer<String> reply){Window w=SwingUtilities.getWindowAncestor(parent);String title="Staff verification";TitanDialog old=TitanDialog.find(w,title);if(old!=null)old.dispose();TitanDialog d=new TitanDialog(w,title,Dialog.ModalityType.MODELESS);JPanel body=new JPanel(new BorderLayout(12,12));body.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        // Every press sends the stripped typed text, even a wrong one. The dialog closes only when
        // that text equals the nonce exactly.
        body.add(new JLabel("<html>A staff member requests a quick check.<br>Type this code: <b>"+nonce+"</b><br>No countdown or automatic penalty applies.</html>"),BorderLayout.NORTH);JTextField code=new JTextField(12);body.add(code);JButton send=new JButton("Send response");send.addActionListener(e->{reply.accept(code.getText().strip());if(code.getText().strip().equals(nonce))d.dispose();});body.add(send,BorderLayout.SOUTH);d.setContentPane(body);d.pack();d.setLocationRelativeTo(parent);d.setVisible(true);}
}
