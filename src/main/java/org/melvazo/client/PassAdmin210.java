/*
 * Builds a Head Administrator panel for listing, granting, re-dating and removing pass records,
 * and routes the server's replies back into it. Every request goes through send, which
 * Base64-encodes both arguments into one STAFF_DESK frame. The static accept finds the panel
 * through the "passes210" client property and fills the catalog map, the table or the paging
 * state, depending on the reply tag. grant needs the catalog to have arrived first, and edit and
 * remove act on the hidden Record column of the selected row. Paging is driven by offset, which
 * both the buttons and the server's page reply update.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.melvazo.net.Wire;

final class PassAdmin210 extends JPanel {
    static void install(StaffTools tools){
        // Installs at most once per StaffTools, since the client property also marks the panel as
        // already installed; users without the Head Administrator role get nothing.
        if(!StaffWorkspace207.roles(tools.access130).contains("Head Administrator")||tools.getClientProperty("passes210")!=null)return;
        StaffWorkspace207.LOCATIONS.put("Pass Management","Head Administrator");
        PassAdmin210 panel=new PassAdmin210(tools);
        tools.putClientProperty("passes210",panel);
        tools.addSection("Pass Management",panel);
        // Referral administration is installed right after the pass section, behind the same role
        // check.
        ReferralAdmin210.install(tools);
        StaffWorkspace207.changed(tools);
    }

    final StaffTools tools;
    final JTextField search=new JTextField();
    final JLabel status=new JLabel("Refresh to load passes.");
    /**
     * Column order is fixed: accept adds only rows with exactly nine fields, edit reads index 6
     * and sends index 0, and remove shows indices 1 and 2.
     */
    final DefaultTableModel model=new DefaultTableModel(new String[]{"Record","Character","Pass / membership","Product","Status","Starts (UTC)","Expires (UTC)","Days claimed","Source"},0){public boolean isCellEditable(int r,int c){return false;}};
    final JTable table=new JTable(model);
    /**
     * Insertion order matters, because grant maps the combo index back to a key by position.
     */
    final LinkedHashMap<String,String>products=new LinkedHashMap<>(); // product id -> name

    PassAdmin210(StaffTools tools){
        super(new BorderLayout(10,10));
        this.tools=tools;setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        JPanel top=new JPanel(new BorderLayout(6,8));
        JTextArea note=new JTextArea("Head Administrator only. View passes and memberships, grant access, adjust expiry or remove access.\nChanges preserve delivered rewards and payment records. Removing access does not cancel external billing or issue a refund.");
        note.setRows(4);note.setEditable(false);note.setLineWrap(true);note.setWrapStyleWord(true);note.setOpaque(false);top.add(note,BorderLayout.NORTH);
        JPanel find=new JPanel(new BorderLayout(8,0));find.add(new JLabel("Find character or pass"),BorderLayout.WEST);find.add(search);
        JButton refresh=new JButton("Refresh");refresh.addActionListener(e->refresh());find.add(refresh,BorderLayout.EAST);top.add(find,BorderLayout.SOUTH);add(top,BorderLayout.NORTH);
        table.setRowHeight(30);table.setAutoCreateRowSorter(true);table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // a width of 0 hides the column while keeping its data in the model
        int[] widths={0,140,220,0,150,0,175,100,130};for(int i=0;i<widths.length;i++){TableColumn column=table.getColumnModel().getColumn(i);column.setPreferredWidth(widths[i]);if(widths[i]==0){column.setMinWidth(0);column.setMaxWidth(0);}}
        JScrollPane center=new JScrollPane(table);center.setColumnHeaderView(table.getTableHeader());center.setPreferredSize(new Dimension(850,350));add(center);
        JPanel bottom=new JPanel(new BorderLayout(8,8));JPanel actions=new JPanel(new FlowLayout(FlowLayout.LEFT,8,4));
        for(String label:List.of("Grant pass","Edit expiry","Remove access")){JButton b=new JButton(label);b.setPreferredSize(new Dimension(140,36));b.addActionListener(e->{if(label.equals("Grant pass"))grant();else if(label.equals("Edit expiry"))edit();else remove();});actions.add(b);} 
        previous.setEnabled(false);next.setEnabled(false);
        // Pages hold 50 records and Previous clamps at zero; loadPage disables both buttons until
        // a page reply enables them again.
        previous.addActionListener(e->{offset=Math.max(0,offset-50);loadPage();});next.addActionListener(e->{offset+=50;loadPage();});actions.add(previous);actions.add(next);
        bottom.add(actions,BorderLayout.NORTH);bottom.add(status,BorderLayout.SOUTH);add(bottom,BorderLayout.SOUTH);
        search.addActionListener(e->refresh());
    }

    final JButton previous=new JButton("Previous"),next=new JButton("Next");int offset;
    /**
     * URL-safe Base64 without padding uses only letters, digits, '-' and '_', so encoded values
     * can never contain the tab and newline separators that accept splits on.
     */
    static String enc(String s){return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));}
    static String dec(String s){return new String(Base64.getUrlDecoder().decode(s),StandardCharsets.UTF_8);}
    void send(String command,String a,String b){
        // Without the transfer channel nothing is sent, and the status explains why.
        ArtworkTransfer rail=tools.certificateTransfer161;if(rail==null){status.setText("Connect to the server first.");return;}
        status.setText("Request sent; waiting for server confirmation.");
        rail.send.accept(Wire.of("STAFF_DESK",command,enc(a),enc(b)));
    }
    void refresh(){offset=0;loadPage();}
    void loadPage(){previous.setEnabled(false);next.setEnabled(false);send("pass210_list",search.getText().strip(),""+offset);}
    /**
     * Returns the model index, converting from the view because the auto row sorter may reorder
     * rows; -1 means nothing is selected.
     */
    int selected(){int row=table.getSelectedRow();if(row<0){status.setText("Select a pass first.");return -1;}return table.convertRowIndexToModel(row);}        

    void grant(){
        if(products.isEmpty()){status.setText("Refresh to load available passes first.");return;}
        JTextField target=new JTextField(tools.target.getText().strip());
        JComboBox<String>product=new JComboBox<>(products.values().toArray(String[]::new));
        JSpinner days=new JSpinner(new SpinnerNumberModel(30,1,365,1));
        JPanel form=new JPanel(new GridLayout(0,2,10,10));form.add(new JLabel("Recipient character"));form.add(target);form.add(new JLabel("Pass / membership"));form.add(product);form.add(new JLabel("Duration (Titanium passes: 30 days)"));form.add(days);form.add(new JLabel("No payment is charged."));form.add(new JLabel("Rewards use the normal claim button."));
        if(JOptionPane.showConfirmDialog(this,form,"Grant pass",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return;
        if(target.getText().isBlank()){status.setText("Enter a recipient character.");return;}
        // products.values() and keySet() iterate in the same insertion order, so the combo index
        // picks the matching id.
        String id=new ArrayList<>(products.keySet()).get(product.getSelectedIndex());
        // The second argument packs the id, the day count (1 to 365 from the spinner) and a fresh
        // random UUID, separated by tabs, before send encodes it as one value.
        send("pass210_add",target.getText().strip(),id+"\t"+days.getValue()+"\t"+UUID.randomUUID());
    }
    void edit(){
        int row=selected();if(row<0)return;
        String exact=JOptionPane.showInputDialog(this,"Expiry in UTC, for example 2026-12-31T23:59:00Z.\nDelivered rewards stay recorded; daily Titanium remains capped at 30 days.",model.getValueAt(row,6));
        if(exact==null)return;
        // Instant.parse accepts only an ISO-8601 instant ending in Z, and its parse exception is a
        // RuntimeException, so bad input only sets the status. The expiry is sent as epoch
        // milliseconds, keyed by the Record id.
        try{send("pass210_edit",model.getValueAt(row,0).toString(),""+Instant.parse(exact.strip()).toEpochMilli());}catch(RuntimeException ex){status.setText("Enter a valid UTC date and time ending in Z.");}
    }
    void remove(){
        int row=selected();if(row<0)return;
        if(JOptionPane.showConfirmDialog(this,"Remove "+model.getValueAt(row,2)+" access for "+model.getValueAt(row,1)+"?\nThis does not refund payments or cancel external billing. Delivered rewards are retained.","Remove pass access",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.OK_OPTION)
            send("pass210_remove",model.getValueAt(row,0).toString(),"");
    }

    static boolean accept(StaffTools tools,Wire.Frame frame){
        if(ReferralAdmin210.accept(tools,frame))return true;
        // ReferralAdmin210 gets the first look at every frame, and frames that are not pass210
        // desk text are handed on to StaffArtwork207.
        if(!frame.op().equals("DESK_TEXT")||frame.fields().size()<2||!frame.at(0).startsWith("pass210")){return StaffArtwork207.accept(tools,frame);}
        // Pass frames are consumed even when no panel is installed.
        Object value=tools.getClientProperty("passes210");if(!(value instanceof PassAdmin210 panel))return true;
        if(frame.at(0).equals("pass210_page")){
            // The page reply is plain text, not Base64: offset, count and total. For example,
            // offset 50, count 20 and total 70 shows "Showing 51–70 of 70", enables Previous and
            // disables Next, since 50+20 is not below 70.
            String[]parts=frame.at(1).split("\t");if(parts.length!=3)return true;panel.offset=Integer.parseInt(parts[0]);int count=Integer.parseInt(parts[1]),total=Integer.parseInt(parts[2]);
            panel.previous.setEnabled(panel.offset>0);panel.next.setEnabled(panel.offset+count<total);panel.status.setText(total==0?"No passes match this search.":("Showing "+(count==0?0:panel.offset+1)+"–"+(panel.offset+count)+" of "+total+" matching passes."));return true;
        }
        // Catalog rows are encoded id and name pairs. The limit of -1 keeps empty fields, so
        // malformed rows fail the length check and are skipped.
        if(frame.at(0).equals("pass210_catalog")){panel.products.clear();for(String row:frame.at(1).split("\n")){String[]p=row.split("\t",-1);if(p.length==2)panel.products.put(dec(p[0]),dec(p[1]));}return true;}
        // Any other pass210 tag is treated as a list page and replaces the whole table.
        panel.model.setRowCount(0);
        for(String row:frame.at(1).split("\n")){String[]p=row.split("\t",-1);if(p.length!=9)continue;for(int i=0;i<p.length;i++)p[i]=dec(p[i]);panel.model.addRow(p);}
        panel.status.setText(panel.model.getRowCount()+" pass records loaded. Select a record to edit expiry or remove access.");return true;
    }
}
