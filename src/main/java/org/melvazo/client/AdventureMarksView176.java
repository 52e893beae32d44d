/*
 * Gathers a run of MARKS_ frames into one dialog per client panel and turns them into claim and
 * redeem buttons. frame routes each frame: BEGIN resets state, TASK and REWARD rows accumulate,
 * and END redraws and shows the dialog. request sends a command and blocks further ones until the
 * next BEGIN clears pending.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class AdventureMarksView176 {
    /**
     * Weak keys let a view be dropped once its ClientPanel is no longer referenced elsewhere.
     */
    static final Map<ClientPanel,AdventureMarksView176> VIEWS=new WeakHashMap<>();
    final ClientPanel player; final TitanDialog dialog; final JPanel body=new JPanel(); final List<Wire.Frame> tasks=new ArrayList<>(),rewards=new ArrayList<>();
    /**
     * pending holds the one outstanding command; an empty string means none is in flight.
     */
    String balance="0",earned="0",pending="";
    AdventureMarksView176(ClientPanel player){this.player=player; dialog=new TitanDialog(SwingUtilities.getWindowAncestor(player),"Adventure contracts & rewards"); body.setLayout(new BoxLayout(body,BoxLayout.Y_AXIS)); body.setBorder(BorderFactory.createEmptyBorder(16,16,16,16)); dialog.setContentPane(new JScrollPane(body)); dialog.setSize(780,650);}
    /**
     * Any other op returns false so the caller can route it elsewhere; any MARKS_ op, even an
     * unknown one, counts as handled.
     */
    static boolean frame(ClientPanel panel,Wire.Frame frame){if(!frame.op().startsWith("MARKS_")) return false; var view=VIEWS.computeIfAbsent(panel,AdventureMarksView176::new);
        switch(frame.op()){case"MARKS_BEGIN"->{view.tasks.clear();view.rewards.clear();view.balance=frame.at(0);view.earned=frame.at(1);view.pending="";} case"MARKS_TASK"->view.tasks.add(frame); case"MARKS_REWARD"->view.rewards.add(frame); case"MARKS_END"->{view.draw(); view.dialog.setVisible(true);}} return true;}
    void draw(){body.removeAll(); body.add(new JLabel("Adventure Marks: "+balance+"  |  Earned this week: "+earned+" / 500")); body.add(new JLabel("Shared by your linked characters. Daily reset: midnight Eastern; weekly reset: Monday.")); body.add(Box.createVerticalStrut(16));
        // Task fields are id, name, progress, goal, reward and claimed flag. A task is claimable
        // only when it is unclaimed and progress has reached goal, so 3 / 5 is disabled and 5 / 5
        // is enabled; non-numeric progress throws here.
        for(var task:tasks){var b=new JButton(task.at(1)+" — "+task.at(2)+" / "+task.at(3)+" — "+task.at(4)+" Marks"+(Boolean.parseBoolean(task.at(5))?" (claimed)":"")); b.setEnabled(!Boolean.parseBoolean(task.at(5))&&Integer.parseInt(task.at(2))>=Integer.parseInt(task.at(3))); b.addActionListener(e->request("marks claim "+task.at(0))); body.add(b);} body.add(Box.createVerticalStrut(16)); body.add(new JLabel("Personal rewards — cannot be traded or sold"));
        // Each confirmed redemption carries a fresh 32-hex-digit token. Refresh resends the stored
        // pending string, token included, or plain "marks" when nothing is pending.
        for(var reward:rewards){var b=new JButton(reward.at(1)+" — "+reward.at(2)+" Marks"); b.setEnabled(Integer.parseInt(balance)>=Integer.parseInt(reward.at(2))); b.addActionListener(e->{if(pending.isEmpty()&&JOptionPane.showConfirmDialog(dialog,"Redeem "+reward.at(1)+" for "+reward.at(2)+" Adventure Marks?","Confirm reward",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)request("marks redeem "+reward.at(0)+" "+UUID.randomUUID().toString().replace("-",""));}); body.add(b);} var refresh=new JButton("Refresh / retry pending request"); refresh.addActionListener(e->ProClient176.send(player,pending.isEmpty()?"marks":pending)); body.add(Box.createVerticalStrut(12)); body.add(refresh);
        TitanTheme.apply(body); for(var comp:body.getComponents()){comp.setFont(new Font("Dialog",Font.PLAIN,16)); if(comp instanceof JButton b){b.setAlignmentX(0); b.setMaximumSize(new Dimension(850,38)); b.setPreferredSize(new Dimension(720,38));}} body.revalidate(); body.repaint();}
    /**
     * Drops the command while another is still pending.
     */
    void request(String command){if(!pending.isEmpty())return; pending=command; ProClient176.send(player,command);}
}
