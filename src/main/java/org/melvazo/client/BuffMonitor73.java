/*
 * Shows the player's active effects in a read-only table and keeps a short log of dispel and
 * expiry messages. update stores a snapshot of effect frames along with the time it arrived. A
 * one-second Swing timer runs only while the panel is displayed and rebuilds the table from that
 * snapshot, so countdowns advance locally between server updates. Frame fields are read as name,
 * level or bonus, seconds remaining and layers.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class BuffMonitor73 extends JPanel {
    final DefaultTableModel model=new DefaultTableModel(new String[]{"Effect","Level / bonus","Remaining","Layers"},0){public boolean isCellEditable(int r,int c){return false;}};
    final JTextArea history=new JTextArea(5,45);final JLabel clock=new JLabel();
    List<Wire.Frame> rows=List.of();long received;boolean paused;
    final Timer timer=new Timer(1000,e->render());
    BuffMonitor73(){
        super(new BorderLayout(12,12));setBorder(BorderFactory.createEmptyBorder(14,14,14,14));JTable table=new JTable(model);table.setRowHeight(34);table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0,0));table.getColumnModel().getColumn(0).setPreferredWidth(310);table.getColumnModel().getColumn(1).setPreferredWidth(135);table.getColumnModel().getColumn(2).setPreferredWidth(160);table.getColumnModel().getColumn(3).setPreferredWidth(60);
        clock.setForeground(TitanTheme.ACCENT);add(clock,BorderLayout.NORTH);add(new JScrollPane(table));history.setEditable(false);history.setLineWrap(true);history.setWrapStyleWord(true);
        JPanel history2=new JPanel(new BorderLayout(0,6));history2.add(new JLabel("Recent dispels and expired effects"),BorderLayout.NORTH);history2.add(new JScrollPane(history));add(history2,BorderLayout.SOUTH);setPreferredSize(new Dimension(710,460));
    }
    /**
     * List.copyOf gives an unmodifiable snapshot that later caller changes cannot alter. received
     * marks the instant the countdowns start from.
     */
    void update(List<Wire.Frame> list,boolean pause){rows=List.copyOf(list);paused=pause;received=System.nanoTime();render();}
    /**
     * Only messages containing one of these keywords are logged, each prefixed with the local time
     * to the second. Once the log passes 6000 characters it is cut back to its last 5000.
     */
    void event(String text){String t=text.toLowerCase(Locale.ROOT);if(t.contains("dispel")||t.contains("expired")||t.contains("collapses")||t.contains("layers remain")||t.contains("dissipated")||t.contains("death")){history.append(LocalTime.now().withNano(0)+" "+text+"\n");if(history.getText().length()>6000)history.setText(history.getText().substring(history.getText().length()-5000));}}
    void render(){
        // keep is the whole number of seconds elapsed since the last update, truncated. If 120
        // seconds were reported and 45.7 seconds have passed, the cell shows 75, and it never
        // drops below zero.
        model.setRowCount(0);long keep=Math.max(0,(System.nanoTime()-received)/1_000_000_000L);
        clock.setText(paused?"Buff timers paused in this location":"Live effect timers — recent dispels and expiry shown below");
        // A negative field 2 marks a permanent effect. While paused, every effect shows its
        // reported time frozen, except the three listed names, which keep counting down.
        for(Wire.Frame r:rows){long s=Long.parseLong(r.at(2));String duration=s<0?"Permanent":paused&&!Set.of("Paladins Aura","Master Mentor","Academic Clan").contains(r.at(0))?DurationText.seconds(""+s)+" (paused)":DurationText.seconds(""+Math.max(0,s-keep));
            // The two listed bonus effects show field 1 as a percentage added to HP and MP. A
            // layer count of 0 is shown as a dash.
            model.addRow(new Object[]{r.at(0),Set.of("Master Mentor","Academic Clan").contains(r.at(0))?"+"+r.at(1)+"% HP / MP":r.at(1),duration,r.at(3).equals("0")?"—":r.at(3)});
        }
    }
    /**
     * Starting and stopping the timer here ties re-rendering to the panel being in a displayed
     * hierarchy.
     */
    @Override public void addNotify(){super.addNotify();timer.start();}
    @Override public void removeNotify(){timer.stop();super.removeNotify();}
}
