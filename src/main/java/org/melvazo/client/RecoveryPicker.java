/*
 * Shows a non-modal dialog that lists the player's personal artifacts and sends a recovery command
 * for the one chosen. Each dialog gets a random token, registers itself in a static map and asks
 * the server for the list, tagged with that token. The accept method routes RECOVERY_ITEM frames
 * to the dialog with the matching token, where they append rows. A RECOVERY_END frame sets the
 * status text and preselects the entry whose serial equals the one given when the dialog was
 * built. Closing the dialog removes its token, so frames that arrive later are dropped.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.melvazo.net.Wire;

final class RecoveryPicker {
    /**
     * Supplies the serial to preselect when a picker opens.
     */
    interface Selection { String selectedSerial(); }
    /**
     * One list row, labelled by toString with the name, the first eight characters of the serial
     * and the status. accept admits only 32-character hex serials, so the substring always has
     * enough characters. The available flag decides whether the Recover button can be enabled.
     */
    private record Entry(String serial,String name,String status,boolean available){public String toString(){return name+" ["+serial.substring(0,8)+"] — "+status;}}
    /**
     * Pickers still on screen, keyed by token. accept looks them up by frame field 0, and
     * windowClosed removes them.
     */
    private static final Map<String,RecoveryPicker> open=new HashMap<>();
    final DefaultListModel<Entry> model=new DefaultListModel<>();
    final JList<Entry> items=new JList<>(model);
    final JButton recover=new JButton("Recover selected item");
    final JLabel status=new JLabel("Loading your artifacts…");
    /**
     * token ties server replies to this dialog. initial is the serial to select once the list is
     * complete.
     */
    final String token=UUID.randomUUID().toString(),initial;
    final JDialog dialog;
 /**
  * The picker is put into open before the list request is sent, so no reply can arrive for an
  * unknown token. Recover starts disabled and the selection listener enables it only for an
  * available entry. The action checks this again, sends the text "\personal_recover " followed by
  * the serial, and disposes the dialog. DISPOSE_ON_CLOSE makes windowClosed fire for both the
  * Close button and the window frame, so the token is always unregistered.
  */
 RecoveryPicker(Component owner,java.util.function.Consumer<String> send,String current){initial=current;dialog=new JDialog(SwingUtilities.getWindowAncestor(owner),"Recover personal artifact",Dialog.ModalityType.MODELESS);dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);JPanel panel=new JPanel(new BorderLayout(8,8));panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));panel.add(status,BorderLayout.NORTH);panel.add(new JScrollPane(items),BorderLayout.CENTER);JPanel bar=new JPanel();JButton cancel=new JButton("Close");bar.add(recover);bar.add(cancel);panel.add(bar,BorderLayout.SOUTH);items.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);recover.setEnabled(false);items.addListSelectionListener(e->{Entry selected=items.getSelectedValue();recover.setEnabled(selected!=null&&selected.available());});recover.addActionListener(e->{Entry selected=items.getSelectedValue();if(selected!=null&&selected.available()){send.accept("\\personal_recover "+selected.serial());dialog.dispose();}});cancel.addActionListener(e->dialog.dispose());dialog.addWindowListener(new WindowAdapter(){public void windowClosed(WindowEvent e){open.remove(token);}});dialog.setContentPane(panel);dialog.setSize(530,330);dialog.setLocationRelativeTo(owner);open.put(token,this);dialog.setVisible(true);send.accept("\\personal_recovery_list "+token);}
    /** Unwraps up to six layers of "inst"/"ench" encoding until a "personal" id yields its serial. */
    static String serial(List<Wire.Frame> history,int index){
        // An index out of range gives an empty string instead of an exception.
        if(index<0||index>=history.size())return"";
        String id=history.get(index).at(0);
        // Each round either returns a serial, gives up with an empty string, or unwraps one layer.
        // An id still wrapped after six layers are removed gives an empty string.
        for(int n=0;n<=6;n++){
            // The limit of -1 keeps trailing empty parts. For example, "personal~a~" splits into
            // three parts and yields an empty serial.
            String[] p=id.split("~",-1);
            // Example: "personal~x~abc" splits into personal, x, abc and returns "abc".
            if(p.length>2&&p[0].equals("personal"))return p[2];
            if(p.length<2)return"";
            String body=p[1];
            // An inst layer must carry the b64_ prefix, which is removed before decoding. An ench
            // body is decoded as it is. Any other tag, or inst without the prefix, ends with an
            // empty string.
            if(p[0].equals("inst")&&body.startsWith("b64_"))body=body.substring(4);
            else if(!p[0].equals("ench"))return"";
            // Uses the URL-safe Base64 alphabet. Malformed input returns an empty string, and the
            // decoded text becomes the id for the next round.
            try{id=new String(Base64.getUrlDecoder().decode(body),StandardCharsets.UTF_8);}catch(IllegalArgumentException bad){return"";}
        }
        return"";
    }
    /**
     * Every click builds a new picker with its own token, so several pickers can be open at the
     * same time.
     */
    static void install(JPanel host,java.util.function.Consumer<String> send,Selection selection){JButton open=new JButton("Recover item…");host.add(open);open.addActionListener(e->new RecoveryPicker(host,send,selection.selectedSerial()));}
    static boolean accept(Wire.Frame frame){
        // false means the frame is not a recovery frame and the caller should route it elsewhere.
        // Every other path returns true.
        if(!frame.op().equals("RECOVERY_ITEM")&&!frame.op().equals("RECOVERY_END"))return false;
        // Off the event thread, the frame is reposted onto it and reported as handled at once, so
        // the Swing models are changed only on the event thread.
        if(!SwingUtilities.isEventDispatchThread()){SwingUtilities.invokeLater(()->accept(frame));return true;}
        RecoveryPicker picker=open.get(frame.at(0));
        // Frames for a closed or unknown token are consumed and ignored.
        if(picker==null)return true;
        // End of the list. The first entry whose serial equals initial is selected and scrolled
        // into view. The selection listener then enables Recover if that entry is available.
        if(!frame.op().equals("RECOVERY_ITEM")){picker.status.setText(picker.model.isEmpty()?"No registered personal artifacts.":"Select the artifact you want to recover.");for(int n=0;n<picker.model.size();n++)if(picker.model.get(n).serial().equals(picker.initial)){picker.items.setSelectedIndex(n);picker.items.ensureIndexIsVisible(n);break;}return true;}
        // Rows whose field 1 is not exactly 32 lowercase hex characters are dropped.
        // Boolean.parseBoolean treats anything other than "true", in any letter case, as
        // unavailable.
        if(frame.at(1).matches("[0-9a-f]{32}"))picker.model.addElement(new Entry(frame.at(1),frame.at(2),frame.at(3),Boolean.parseBoolean(frame.at(4))));
        return true;
    }
}
