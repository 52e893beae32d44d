/*
 * A staff tab for approving or declining pending referrals. install adds it to StaffTools once and
 * stores it in the "referrals210" client property, where accept finds it. Refresh and decision
 * actions send STAFF_DESK frames carrying an encoded criterion. Replies come back as DESK_TEXT
 * frames tagged referrals210, and their tab-separated rows replace the table contents. A decision
 * sends the hidden key of the selected row.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.melvazo.net.Wire;

final class ReferralAdmin210 extends JPanel {
    final StaffTools tools;final JTextField search=new JTextField();
    final JLabel status=new JLabel("Refresh to load referrals awaiting a decision.");
    /**
     * Cells are read-only. Column 0 holds the key that decisions send back.
     */
    final DefaultTableModel model=new DefaultTableModel(new String[]{"Key","New player","Inviter","Status","Review note"},0){
        public boolean isCellEditable(int r,int c){return false;}
    };
    final JTable table=new JTable(model);

    static void install(StaffTools tools){
        // The client property guard makes repeated installs do nothing.
        if(tools.getClientProperty("referrals210")!=null)return;
        // The section name is recorded under "Head Administrator" in StaffWorkspace207.LOCATIONS
        // before the section is added.
        StaffWorkspace207.LOCATIONS.put("Referral Management","Head Administrator");
        ReferralAdmin210 tab=new ReferralAdmin210(tools);
        tools.putClientProperty("referrals210",tab);
        tools.addSection("Referral Management",tab);
    }

    ReferralAdmin210(StaffTools owner){
        super(new BorderLayout(8,8));tools=owner;setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        JPanel top=new JPanel(new BorderLayout(8,8));
        JTextArea help=new JTextArea("Head Administrator only. Shared network/device information is a review signal, not proof of household membership. Check the players before approving. Both qualifying accounts receive 50 ordinary Titanium; approvals do not bypass email verification, level 50 or duplicate-payment protection.",4,50);
        help.setEditable(false);help.setLineWrap(true);help.setWrapStyleWord(true);help.setOpaque(false);
        top.add(help,BorderLayout.NORTH);
        JPanel searching=new JPanel(new BorderLayout(8,8));
        searching.add(new JLabel("Find either character"),BorderLayout.WEST);searching.add(search);
        JButton refresh=new JButton("Refresh");refresh.addActionListener(e->refresh());
        // Pressing Enter in the search field also refreshes.
        search.addActionListener(e->refresh());searching.add(refresh,BorderLayout.EAST);
        top.add(searching,BorderLayout.SOUTH);
        add(top,BorderLayout.NORTH);
        table.setRowHeight(30);table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorting makes view rows differ from model rows, which is why decide converts the index.
        // AUTO_RESIZE_OFF keeps the preferred widths and scrolls horizontally instead.
        table.setAutoCreateRowSorter(true);table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for(int i=0;i<5;i++){
            TableColumn column=table.getColumnModel().getColumn(i);
            // The widths are indexed by column. Index 0 is the key column.
            column.setPreferredWidth(new int[]{0,130,130,220,430}[i]);
            // The key column stays hidden; it is only sent back with decisions.
            if(i==0){column.setMinWidth(0);column.setMaxWidth(0);}
        }
        JScrollPane scroll=new JScrollPane(table);scroll.setColumnHeaderView(table.getTableHeader());add(scroll);
        JPanel bottom=new JPanel(new BorderLayout(8,8));
        JPanel buttons=new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The button label picks the decision: only "Approve referral" starts with "Approve".
        for(String label:new String[]{"Approve referral","Decline referral"}){JButton b=new JButton(label);b.addActionListener(e->decide(label.startsWith("Approve")));buttons.add(b);}    
        bottom.add(buttons,BorderLayout.NORTH);bottom.add(status,BorderLayout.SOUTH);add(bottom,BorderLayout.SOUTH);
    }

    void send(String operation,String criterion){
        // Without a certificate transfer connection nothing is sent and the status line explains
        // why.
        if(tools.certificateTransfer161==null){status.setText("Connect to the server first.");return;}
        // The frame fields are the operation, the encoded criterion and an empty field. The
        // waiting status stays until accept replaces it.
        tools.certificateTransfer161.send.accept(Wire.of("STAFF_DESK",operation,PassAdmin210.enc(criterion),""));
        status.setText("Waiting for server confirmation.");
    }
    /**
     * The search text is stripped, and an empty search is sent as it is.
     */
    void refresh(){send("pass210_referrals",search.getText().strip());}
    void decide(boolean approve){
        int row=table.getSelectedRow();if(row<0){status.setText("Select a referral first.");return;}
        // After sorting, the selected view row must be mapped to its model row before cells are
        // read.
        int modelRow=table.convertRowIndexToModel(row);
        int answer=JOptionPane.showConfirmDialog(this,(approve?"Approve":"Decline")+" the referral for "+model.getValueAt(modelRow,1)+" from "+model.getValueAt(modelRow,2)+"?","Referral decision",JOptionPane.OK_CANCEL_OPTION);
        // The key is sent only after OK. Cancel or closing the dialog sends nothing.
        if(answer==JOptionPane.OK_OPTION)send(approve?"pass210_referral_approve":"pass210_referral_reject",model.getValueAt(modelRow,0).toString());
    }
    static boolean accept(StaffTools tools,Wire.Frame frame){
        // Other operations, frames with fewer than three fields, or other tags return false so
        // other handlers can take them.
        if(!frame.op().equals("DESK_TEXT")||frame.fields().size()<3||!frame.at(0).equals("referrals210"))return false;
        // If the tab was never installed, the frame is still consumed.
        if(!(tools.getClientProperty("referrals210") instanceof ReferralAdmin210 tab))return true;
        tab.model.setRowCount(0);
        // Only lines with exactly five tab-separated cells are kept. The limit of -1 keeps an
        // empty trailing review note. Each cell is decoded with PassAdmin210.dec, in column order.
        for(String line:frame.at(1).split("\n")){String[] cells=line.split("\t",-1);if(cells.length==5){for(int i=0;i<5;i++)cells[i]=PassAdmin210.dec(cells[i]);tab.model.addRow(cells);}}
        // Field 2 is the total number of matches, shown beside the number of rows received.
        tab.status.setText("Showing "+tab.model.getRowCount()+" of "+frame.at(2)+" matching referrals. Use search to narrow results above 50.");
        return true;
    }
}
