/*
 * Shows a non-modal cooking hearth window filled from server DESK_TEXT frames and turns button
 * presses into cooking chat commands. receive keeps one panel per ClientPanel as a client property
 * and expects frames in order: begin sets the status and clears the list, each row adds one
 * ten-field recipe, and end opens or reuses the dialog and selects the first recipe. Choosing a
 * recipe fills the details text and the preview art through update.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.melvazo.net.Wire;

final class CookingPanel198 extends JPanel{
    final ClientPanel client;
    /**
     * Each element is one ten-field recipe row: r[0] is the id sent in commands, r[1] the name,
     * r[2] the value shown after "Cooking", r[8] the preview art key, and the rest feed the
     * details text.
     */
    final DefaultListModel<String[]>model=new DefaultListModel<>();
    final JList<String[]>list=new JList<>(model);
    final JTextArea details=new JTextArea();final JLabel status=new JLabel();
    /**
     * Scales the art to fit a 64-pixel square while keeping its aspect ratio, then centres it; a
     * 128x64 image gets factor 0.5 and is drawn 64x32. Nothing is drawn until update has set both
     * the skin and art properties and the image loads.
     */
    final JLabel preview=new JLabel(){protected void paintComponent(Graphics g){super.paintComponent(g);ClassicSkin z=(ClassicSkin)getClientProperty("skin");String art=(String)getClientProperty("art");if(z==null||art==null)return;Image i=z.image(art);if(i==null)return;double s=Math.min(64.0/i.getWidth(null),64.0/i.getHeight(null));int w=(int)(i.getWidth(null)*s),h=(int)(i.getHeight(null)*s);g.drawImage(i,(getWidth()-w)/2,(getHeight()-h)/2,w,h,null);}};
    /**
     * Servings start at 1 and range from 1 to 100 in steps of 1.
     */
    final JSpinner quantity=new JSpinner(new SpinnerNumberModel(1,1,100,1));
    JDialog window;
    /**
     * Actions that need a recipe do nothing when no row is selected. The feast host name is sent
     * Base64url-encoded without padding, so a name with spaces stays one token in the
     * space-separated command. The HP, MP and Carry choices map to stew, chowder and bake.
     */
    CookingPanel198(ClientPanel owner){super(new BorderLayout(8,8));client=owner;setBorder(BorderFactory.createEmptyBorder(10,10,10,10));add(status,BorderLayout.NORTH);list.setCellRenderer((l,v,i,s,f)->{JLabel x=new JLabel(v[1]+" (Cooking "+v[2]+")");x.setOpaque(true);x.setBackground(s?new Color(80,42,110):new Color(17,20,27));x.setForeground(Color.WHITE);x.setBorder(BorderFactory.createEmptyBorder(6,5,6,5));return x;});details.setEditable(false);details.setLineWrap(true);details.setWrapStyleWord(true);JPanel right=new JPanel(new BorderLayout());preview.setPreferredSize(new Dimension(72,72));right.add(preview,BorderLayout.NORTH);right.add(new JScrollPane(details));JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,new JScrollPane(list),right);split.setResizeWeight(.35);add(split);JPanel buttons=new JPanel(new FlowLayout(FlowLayout.LEFT));buttons.add(new JLabel("Servings:"));buttons.add(quantity);addButton(buttons,"Cook",()->{String[]r=list.getSelectedValue();if(r!=null)send(client,"cook "+r[0]+" "+quantity.getValue());});addButton(buttons,"Eat / place feast",()->{String[]r=list.getSelectedValue();if(r!=null)send(client,"eat "+r[0]);});addButton(buttons,"Replace meal",()->{String[]r=list.getSelectedValue();if(r!=null&&JOptionPane.showConfirmDialog(this,"Replace your current meal with "+r[1]+"?","Replace meal",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)send(client,"replace "+r[0]);});addButton(buttons,"Refresh",()->send(client,"view"));addButton(buttons,"Take feast serving",()->{String host=JOptionPane.showInputDialog(this,"Feast host's character name:");if(host==null||host.isBlank())return;String choice=(String)JOptionPane.showInputDialog(this,"Choose a serving","Titan Banquet",JOptionPane.QUESTION_MESSAGE,null,new String[]{"HP","MP","Carry"},"HP");if(choice!=null)send(client,"feast "+Base64.getUrlEncoder().withoutPadding().encodeToString(host.getBytes(StandardCharsets.UTF_8))+" "+(choice.equals("HP")?"stew":choice.equals("MP")?"chowder":"bake"));});add(buttons,BorderLayout.SOUTH);list.addListSelectionListener(e->update());setPreferredSize(new Dimension(900,580));}
    static void addButton(JPanel panel,String text,Runnable action){JButton b=new JButton(text);b.addActionListener(e->action.run());panel.add(b);}
    /**
     * Calls ClientPanel's declared send(String, Object...) through reflection and passes a SAY
     * frame whose argument is the text prefixed with \cooking. Any reflection failure is rethrown
     * as IllegalStateException.
     */
    static void send(ClientPanel panel,String text){try{var method=ClientPanel.class.getDeclaredMethod("send",String.class,Object[].class);method.setAccessible(true);method.invoke(panel,"SAY",new Object[]{"\\cooking "+text});}catch(ReflectiveOperationException e){throw new IllegalStateException(e);}}
    /**
     * Reads the client's skin field reflectively and hands it to the preview together with the
     * row's art key. If reflection fails, only the icon is cleared and the earlier preview
     * properties stay in place.
     */
    void update(){String[]r=list.getSelectedValue();if(r==null)return;details.setText(r[3]+"\nDuration: "+r[4]+" minutes\n\nIngredients per serving:\n"+r[5]+"\n\nGold per serving: "+r[6]+"\nOwned servings: "+r[7]+"\nRecipe XP before 80% progression rate: "+r[9]+"\n\nCook at an inn/bar hearth. Materials are taken from inventory first, then your Bag of Holding. One meal at a time. Existing stronger bonuses are preserved.");details.setCaretPosition(0);try{var f=ClientPanel.class.getDeclaredField("skin");f.setAccessible(true);ClassicSkin z=(ClassicSkin)f.get(client);preview.putClientProperty("skin",z);preview.putClientProperty("art",r[8]);preview.repaint();}catch(ReflectiveOperationException e){preview.setIcon(null);}}
    /**
     * Returns false for frames it does not handle, so callers can try other handlers. The -1 split
     * limit keeps trailing empty fields, so a row counts as ten fields even when its last fields
     * are empty; rows with any other count are dropped. A new dialog is built only when none
     * exists or the last one was disposed on close.
     */
    static boolean receive(ClientPanel panel,Wire.Frame frame){if(!frame.op().equals("DESK_TEXT")||!frame.at(0).startsWith("cooking198."))return false;CookingPanel198 p=(CookingPanel198)panel.getClientProperty("cooking198");if(p==null){p=new CookingPanel198(panel);panel.putClientProperty("cooking198",p);}switch(frame.at(0)){case"cooking198.begin"->{p.status.setText(frame.at(1));p.model.clear();}case"cooking198.row"->{String[]r=frame.at(1).split("\t",-1);if(r.length==10)p.model.addElement(r);}case"cooking198.end"->{if(p.window==null||!p.window.isDisplayable()){p.window=new JDialog(SwingUtilities.getWindowAncestor(panel),"Cooking Hearth",Dialog.ModalityType.MODELESS);p.window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);p.window.add(p);p.window.pack();p.window.setLocationRelativeTo(panel);}if(!p.model.isEmpty())p.list.setSelectedIndex(0);p.window.setVisible(true);}}return true;}
}
