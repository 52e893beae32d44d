/*
 * Shows the wedding chapel in a dialog, one panel per client panel, and turns its buttons into
 * backslash commands sent as SAY frames. receive takes CHAPEL_* frames in sequence: CHAPEL_VIEW
 * resets the panel and fills its header, CHAPEL_ITEM and CHAPEL_GIFT append giftable items and
 * vault gifts, and CHAPEL_END lays out and shows the dialog. The panel keeps no state beyond what
 * the latest frames put into its widgets and the wedding id.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class ChapelView187 extends JPanel {

    /**
     * toString is the text the gift list shows; wedding and id are what the claim command sends.
     */
    record Gift(String wedding, String id, String name, String amount, String donor) { public String toString(){return amount+" × "+name+" — gift from "+donor;} }
    /**
     * type is gold, titanium or item, and the id is "-" for the two currencies.
     */
    record Item(String type, String id, String name) { public String toString(){return name;} }
    /**
     * Weak keys let a view be collected with its client panel; receive replaces an entry whose
     * dialog is no longer displayable.
     */
    static final Map<ClientPanel, ChapelView187> VIEWS = new WeakHashMap<>();
    final ClientPanel client; final TitanDialog dialog; final JLabel banner = new JLabel(), title = new JLabel("Royal Wedding Chapel"), status = new JLabel();
    final JPanel staff = new JPanel(new FlowLayout(FlowLayout.LEFT)); final DefaultListModel<Gift> gifts = new DefaultListModel<>(); final JList<Gift> vault = new JList<>(gifts);
    /**
     * The spinner allows 1 up to Integer.MAX_VALUE; wedding holds the id from the latest
     * CHAPEL_VIEW.
     */
    final JComboBox<Item> items = new JComboBox<>(); final JSpinner amount = new JSpinner(new SpinnerNumberModel(1,1,Integer.MAX_VALUE,1)); final JButton accept; String wedding = "";

    /**
     * Builds the panel and its dialog without showing it; only CHAPEL_END makes the dialog
     * visible.
     */
    ChapelView187(ClientPanel client) { super(new BorderLayout(10,10)); this.client=client; dialog=new TitanDialog(SwingUtilities.getWindowAncestor(client), "Royal Wedding Chapel"); setBorder(BorderFactory.createEmptyBorder(14,14,14,14));
        JPanel top=new JPanel(new BorderLayout()); title.setFont(new Font("Segoe UI", Font.BOLD,24)); top.add(title,BorderLayout.NORTH); top.add(status,BorderLayout.SOUTH); add(top,BorderLayout.NORTH);
        JPanel center=new JPanel(new BorderLayout(8,8)); banner.setPreferredSize(new Dimension(600,235)); banner.setHorizontalAlignment(SwingConstants.CENTER); center.add(banner,BorderLayout.NORTH); vault.setFont(new Font("Segoe UI", Font.PLAIN,16)); center.add(new JScrollPane(vault),BorderLayout.CENTER); add(center,BorderLayout.CENTER);
        // commitEdit pushes typed spinner text into the value; if that text is invalid the gift is
        // dropped with no message. The item id is quoted, while type and amount go as they are.
        JPanel bottom=new JPanel(); bottom.setLayout(new BoxLayout(bottom,BoxLayout.Y_AXIS)); JPanel pick=new JPanel(new FlowLayout(FlowLayout.LEFT)); items.setPreferredSize(new Dimension(330,35)); amount.setPreferredSize(new Dimension(95,35)); pick.add(items); pick.add(amount); pick.add(button("Give gift and enter",()-> { var item=items.getSelectedItem(); if(item==null)return; try{amount.commitEdit();}catch(Exception ex){return;} if(confirm("Give "+amount.getValue()+" × "+((Item)item).name+" to this wedding?")) send("\\chapel gift "+((Item)item).type+" "+ClientPanel.quotedArgument(((Item)item).id)+" "+amount.getValue());})); bottom.add(pick);
        JPanel actions=new JPanel(new FlowLayout(FlowLayout.LEFT)); actions.add(button("Enter chapel",()->send("\\chapel enter")));
        // Enabled or disabled only by CHAPEL_VIEW, from its accept flag and a ceremony state of
        // vows.
        accept=button("I do",()-> { if (confirm("Confirm your wedding vows? The ceremony costs 100 Titanium, or 200 for elite, paid once by the first partner.")) send("\\chapel accept");}); actions.add(accept);
        actions.add(button("Withdraw vows",()-> { if (confirm("Pause your wedding vows?")) send("\\wedding_decline");}));
        // A cancelled or blank name sends nothing.
        actions.add(button("Invite guest",()-> { String name=JOptionPane.showInputDialog(this,"Guest character name"); if(name!=null && !name.isBlank()) send("\\wedding_invite "+ClientPanel.quotedArgument(name));}));
        // A claim uses the wedding id stored in the gift, not the panel's wedding field.
        actions.add(button("Claim selected gift",()-> { Gift g=vault.getSelectedValue(); if(g!=null) send("\\chapel claim "+g.wedding+" "+g.id);}));
        actions.add(button("Call of Heart",()->send("\\chapel heart"))); bottom.add(actions);
        // CHAPEL_VIEW shows or hides this whole staff row; partner names are quoted so a name with
        // spaces stays one argument.
        staff.add(button("Book wedding",()-> { JPanel f=new JPanel(new GridLayout(0,2,8,8)); JTextField p1=new JTextField(), p2=new JTextField(); JComboBox<String> service=new JComboBox<>(new String[]{"standard","elite"}); f.add(new JLabel("First partner (pays ceremony fee)")); f.add(p1); f.add(new JLabel("Second partner")); f.add(p2); f.add(new JLabel("Certificate service")); f.add(service); if(JOptionPane.showConfirmDialog(this,f,"Book wedding",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) send("\\wedding "+ClientPanel.quotedArgument(p1.getText())+" "+ClientPanel.quotedArgument(p2.getText())+" "+service.getSelectedItem());})); staff.add(button("Start / resume vows",()->send("\\chapel start"))); staff.add(button("Cancel and refund gifts",()-> { if(confirm("Cancel this unfinished ceremony and refund its entrance gifts?")) send("\\chapel cancel");})); bottom.add(staff);
        JTextArea rules=new JTextArea("Wedding Ring: +5% HP/MP. Together Forever: +5% combat XP while both spouses fight together. Call of Heart: 30-minute cooldown. Gifts remain safe in the shared vault until claimed."); rules.setEditable(false); rules.setLineWrap(true); rules.setWrapStyleWord(true); rules.setRows(3); bottom.add(rules);
        // Close only disposes the dialog; the next CHAPEL_VIEW then builds a fresh view.
        JPanel close=new JPanel(new FlowLayout(FlowLayout.RIGHT)); close.add(button("Refresh",()->send("\\chapel"))); close.add(button("Close",dialog::dispose)); bottom.add(close); add(bottom,BorderLayout.SOUTH); dialog.setContentPane(this); dialog.setMinimumSize(new Dimension(820,650)); dialog.setSize(980,800); dialog.setLocationRelativeTo(client);}
    /**
     * Closing the dialog counts as cancel.
     */
    boolean confirm(String message) { return JOptionPane.showConfirmDialog(this,message,"Confirm",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION; }

    JButton button(String text, Runnable action) { JButton b=new JButton(text); b.setFont(new Font("Segoe UI", Font.PLAIN,15)); b.addActionListener(e->action.run()); return b; }
    /** Invokes ClientPanel.send reflectively. */
    void send(String command) { try { var m=ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class); m.setAccessible(true); m.invoke(client,"SAY",new Object[]{command}); } catch(ReflectiveOperationException ex) { status.setText("Unable to send request. Reopen the chapel window."); } }
    /**
     * Uses the first registered asset store under the store class lock, passing a runnable that
     * repeats this lookup on the event thread. A found image is scaled by the smaller of 560/width
     * and 235/height: 1120 × 470 gives 0.5 and 560 × 235, while 280 × 100 gives 2 and 560 × 200.
     * With no store, the banner is left unchanged.
     */
    void art(String key) { String path="assets/scenery/wedding187/chapel-"+key+".png"; synchronized(AssetStore101.class){ if(!AssetStore101.STORES.isEmpty()){ var img=AssetStore101.STORES.values().iterator().next().image(path,()->SwingUtilities.invokeLater(()->art(key))); if(img!=null){double s=Math.min(560.0/img.getWidth(),235.0/img.getHeight()); banner.setIcon(new ImageIcon(img.getScaledInstance(Math.max(1,(int)(img.getWidth()*s)),Math.max(1,(int)(img.getHeight()*s)),Image.SCALE_SMOOTH)));}}}}
    /**
     * Off the event thread the frame is reposted there and true is returned at once. A new view is
     * built when none exists or when CHAPEL_VIEW arrives after its dialog was disposed.
     * CHAPEL_VIEW fields are 0 wedding id, 1 and 2 partner names, 3 ceremony state, 4 banner key,
     * 5 staff flag, 6 accept flag and 7 admission flag; it clears both lists and re-adds Gold and
     * Titanium before later item frames append.
     */
    static boolean receive(ClientPanel client, Wire.Frame f) { if(!Set.of("CHAPEL_VIEW","CHAPEL_ITEM","CHAPEL_GIFT","CHAPEL_END").contains(f.op())) return false; if(!SwingUtilities.isEventDispatchThread()){SwingUtilities.invokeLater(()->receive(client,f));return true;} var v=VIEWS.get(client); if(v==null || f.op().equals("CHAPEL_VIEW")&&!v.dialog.isDisplayable()) {v=new ChapelView187(client); VIEWS.put(client,v);} switch(f.op()){case "CHAPEL_VIEW"->{v.wedding=f.at(0); v.title.setText(f.at(1).isEmpty()?"Royal Wedding Chapel":f.at(1)+" & "+f.at(2)); v.status.setText("Ceremony: "+(f.at(3).isEmpty()?"No wedding booked":f.at(3))+" | "+(Boolean.parseBoolean(f.at(7))?"Admission recorded":"Guests must give one gift before entry")); v.staff.setVisible(Boolean.parseBoolean(f.at(5))); v.accept.setEnabled(Boolean.parseBoolean(f.at(6)) && f.at(3).equals("vows")); v.gifts.clear(); v.items.removeAllItems(); v.items.addItem(new Item("gold","-","Gold")); v.items.addItem(new Item("titanium","-","Titanium")); v.art(f.at(4));} case "CHAPEL_ITEM"->v.items.addItem(new Item("item",f.at(0),f.at(1))); case "CHAPEL_GIFT"->v.gifts.addElement(new Gift(f.at(0),f.at(1),f.at(2),f.at(3),f.at(4))); case "CHAPEL_END"->{v.revalidate(); v.repaint(); v.dialog.setVisible(true);} default->{} } return true; }
}
