/*
 * Shows an adventure board built from a stream of wire frames. A BEGIN frame resets the cards,
 * actions and run and records server time, rotation deadline and staff flag. CARD, RUN, ACTION and
 * PROJECT frames then add to that state, and END calls render. render updates the clock texts
 * every time but rebuilds the card grid, weekly list and active-run panel only when a signature of
 * the received data changes. Button clicks go back through the command callback as (verb,
 * argument) pairs, and the Map button runs the map callback.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire;

/** Adventure board: today's featured adventures, the active run, and the weekly rotation. */
final class AdventureBoardView104 extends JPanel {
    /**
     * command receives pairs such as ("start", card id), ("act", action text), ("leave", "") or
     * ("cancel_queue", "").
     */
    private final AssetStore101 assets; private final java.util.function.BiConsumer<String,String> command; private final Runnable map;
    private final JLabel heading=new JLabel("ADVENTURE BOARD"), clock=new JLabel("Loading realm schedule…"); private final JLabel runClock=new JLabel(), community=new JLabel(); private final JPanel today=new JPanel(new GridLayout(1,2,16,0)), active=new JPanel(new BorderLayout(8,8));
    /**
     * destination is field 7 of the current run, or an empty string with no run. fingerprint keeps
     * the signature of the last full rebuild.
     */
    private final DefaultListModel<String> week=new DefaultListModel<>(); private final List<Wire.Frame> cards=new ArrayList<>(); private final List<String> actions=new ArrayList<>(); private Wire.Frame run; private long serverNow,rotation; private boolean staff; private String project="0",collection="0"; private long projectUntil; String destination(){return run==null?"":run.at(7);} private String fingerprint="";
    private final Color ink=new Color(232,224,209),muted=new Color(178,164,197);
    AdventureBoardView104(Path assets,java.util.function.BiConsumer<String,String> command,Runnable map){this.assets=AssetStore101.at(assets);this.command=command;this.map=map;setLayout(new BorderLayout(12,12));setBackground(new Color(14,13,20));setBorder(BorderFactory.createEmptyBorder(20,22,20,22));setPreferredSize(new Dimension(910,690));heading.setFont(new Font("Serif",Font.BOLD,29));heading.setForeground(ink);clock.setForeground(muted);JPanel h=new JPanel(new BorderLayout());h.setOpaque(false);h.add(heading,BorderLayout.NORTH);h.add(clock,BorderLayout.SOUTH);add(h,BorderLayout.NORTH);
        JPanel body=new JPanel();body.setOpaque(false);body.setLayout(new BoxLayout(body,BoxLayout.Y_AXIS));today.setOpaque(false);today.setMaximumSize(new Dimension(Integer.MAX_VALUE,440));today.setPreferredSize(new Dimension(850,410));today.setMinimumSize(new Dimension(400,410));body.add(today);body.add(Box.createVerticalStrut(12));active.setOpaque(false);active.setMaximumSize(new Dimension(Integer.MAX_VALUE,200));body.add(active);body.add(Box.createVerticalStrut(12));JList<String> weeklyList=new JList<>(week);weeklyList.setBackground(new Color(24,20,32));weeklyList.setForeground(ink);weeklyList.setFont(new Font("SansSerif",Font.PLAIN,13));weeklyList.setFixedCellHeight(25);JScrollPane wp=new JScrollPane(weeklyList);wp.setBorder(BorderFactory.createTitledBorder("Weekly rotation · Eastern Time"));wp.setPreferredSize(new Dimension(850,200));wp.setMinimumSize(new Dimension(400,200));wp.setMaximumSize(new Dimension(Integer.MAX_VALUE,200));body.add(wp);
        JScrollPane all=new JScrollPane(body);all.setBorder(null);all.getViewport().setOpaque(false);all.setOpaque(false);all.getVerticalScrollBar().setUnitIncrement(24);add(all,BorderLayout.CENTER);community.setForeground(muted);add(community,BorderLayout.SOUTH);}
    /**
     * Frames must arrive as BEGIN, then the others, then END, because BEGIN clears what the
     * earlier frames collected. Unknown ops are ignored.
     */
    void accept(Wire.Frame f){switch(f.op()){
        // Project values are not reset here, so they carry over from earlier frame sets. Staff is
        // true only when a fourth field exists and parses as true.
        case "ADVENTURE_BOARD_BEGIN"->{cards.clear();actions.clear();run=null;serverNow=Long.parseLong(f.at(0));rotation=Long.parseLong(f.at(1));staff=f.fields().size()>3&&Boolean.parseBoolean(f.at(3));}
        case "ADVENTURE_BOARD_CARD"->cards.add(f); case "ADVENTURE_BOARD_RUN"->run=f; case "ADVENTURE_BOARD_ACTION"->actions.add(f.at(0)); case "ADVENTURE_BOARD_PROJECT"->{project=f.at(0);projectUntil=Long.parseLong(f.at(1));collection=f.at(2);}
        // Field 0 of END says whether the player is waiting in a queue.
        case "ADVENTURE_BOARD_END"->render(Boolean.parseBoolean(f.at(0))); default->{}}}
    /**
     * Time to rotation is rounded up to whole minutes and clamped at zero. For example, 61,000 ms
     * gives (61000+59999)/60000 = 2, shown as "0h 2m". 3,600,000 ms gives 60, shown as "1h 0m".
     */
    private void render(boolean queued){long m=Math.max(0,(rotation-serverNow+59_999)/60_000); clock.setText("Today's featured adventures · Rotation in "+m/60+"h "+(m%60)+"m · Eastern Time");
        // The bonus counts as active while projectUntil lies after serverNow, both in the server's
        // millisecond clock.
        community.setText("Completed adventures: "+collection+" / 14 · Realm restoration: "+project+" (20 restores unlock +10% adventure gold/XP for 24h)"+(projectUntil>serverNow?" · Bonus active":""));
        // The run timer uses field 3 of the run minus server time, in whole seconds and never
        // negative. These labels update before the signature check, so a repeat of the same data
        // still refreshes the clocks while skipping the costly rebuild. Only cards whose field 8
        // parses as true appear in today's grid.
        if(run!=null) runClock.setText("Time remaining: "+Math.max(0,(Long.parseLong(run.at(3))-serverNow)/1000)+" seconds"); String signature=cards.toString()+run+actions+queued+staff; if(signature.equals(fingerprint)) return; fingerprint=signature; today.removeAll();week.clear();for(Wire.Frame c:cards)if(Boolean.parseBoolean(c.at(8)))today.add(card(c));
        // Days 1 to 7 map to Monday to Sunday by card field 2, and names from field 1 are joined
        // with " / ". A day with no cards shows nothing after the dash, and cards with any other
        // day number appear in no row.
        String[] days={"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};for(int d=1;d<=7;d++){int day=d;week.addElement(days[d-1]+"   —   "+String.join("  /  ",cards.stream().filter(c->Integer.parseInt(c.at(2))==day).map(c->c.at(1)).toList()));}
        // Run field 5 is a zero-based checkpoint, so 0 is shown as "1 / 5". The queue message
        // appears only when no run exists. revalidate and repaint are needed after removeAll and
        // add so the changed children get laid out and drawn.
        active.removeAll(); if(run!=null){Wire.Frame r=run;JTextArea a=new JTextArea(r.at(0)+" · Checkpoint "+(Integer.parseInt(r.at(5))+1)+" / 5\n"+r.at(1)+"\nObjective tile: "+r.at(2));style(a);active.add(a,BorderLayout.CENTER);runClock.setForeground(muted);active.add(runClock,BorderLayout.NORTH);JPanel b=new JPanel(new FlowLayout(FlowLayout.LEFT));b.setOpaque(false);for(String action:actions)b.add(btn(action,()->command.accept("act",action)));b.add(btn("Map",map));b.add(btn("Leave",()->{if(JOptionPane.showConfirmDialog(this,"Leave this adventure without completing it?","Leave adventure",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)command.accept("leave","");}));active.add(b,BorderLayout.SOUTH);} else if(queued){active.add(new JLabel("Waiting for an Oathbound Arena opponent…"),BorderLayout.CENTER);active.add(btn("Cancel queue",()->command.accept("cancel_queue","")),BorderLayout.EAST);} revalidate();repaint();}
    /**
     * Card field 0 is the id sent with commands, field 1 the title and field 7 the image name. The
     * image is scaled by the larger ratio, so it fills the panel and is centred with the overflow
     * cut off. For example, a 760×200 image in a 380×150 panel uses max(0.5, 0.75) = 0.75, drawn
     * 570×150 at x = -95. While assets.image returns null, only the background shows.
     */
    private JPanel card(Wire.Frame f){JPanel p=new JPanel(new BorderLayout(8,8));p.setBackground(new Color(29,23,39));p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(107,82,133)),BorderFactory.createEmptyBorder(10,10,10,10)));JPanel art=new JPanel(new BorderLayout());art.setOpaque(false);JLabel t=new JLabel(f.at(1));t.setFont(new Font("Serif",Font.BOLD,22));t.setForeground(ink);art.add(t,BorderLayout.NORTH);JPanel img=new JPanel(){@Override protected void paintComponent(Graphics g){super.paintComponent(g);BufferedImage source=assets.image("assets/scenery/adventures104/"+f.at(7)+".png",this::repaint);if(source!=null){Graphics2D g2=(Graphics2D)g.create();g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);double scale=Math.max(getWidth()/(double)source.getWidth(),getHeight()/(double)source.getHeight());int drawWidth=(int)(source.getWidth()*scale),drawHeight=(int)(source.getHeight()*scale);g2.drawImage(source,(getWidth()-drawWidth)/2,(getHeight()-drawHeight)/2,drawWidth,drawHeight,null);g2.dispose();}}};
        img.setPreferredSize(new Dimension(380,150));img.setBackground(new Color(17,14,22));art.add(img,BorderLayout.CENTER);p.add(art,BorderLayout.NORTH);
        // Field 9 counts completions: 0 gives the full reward, 1 gives "2 left", 2 gives "1 left",
        // and 3 or more gives "claimed". Field 4 equal to "2" marks a PvP card.
        int completions=Integer.parseInt(f.at(9));String rewardNote = completions==0?"Full reward available":completions<3?"Replay reward available ("+(3-completions)+" left)":"Daily rewards claimed";JTextArea info=new JTextArea(f.at(3)+" minute limit · "+(f.at(4).equals("2")?"PvP · Opponent required":"Solo / group of up to 5")+"\n"+f.at(5)+"\n\n"+rewardNote+"\n"+f.at(6));style(info);p.add(info,BorderLayout.CENTER);
        // Paused is read only when an eleventh field exists. Start is disabled during any active
        // run or while paused. For staff, Resume sends at once, while Stop first asks for
        // confirmation through the short-circuit ||.
        JPanel b=new JPanel(new FlowLayout(FlowLayout.LEFT));b.setOpaque(false);boolean paused=f.fields().size()>10&&Boolean.parseBoolean(f.at(10));JButton start=btn(paused?"Paused":f.at(4).equals("2")?"Join queue":"Start adventure",()->command.accept("start",f.at(0)));start.setEnabled(run==null&&!paused);b.add(start);b.add(btn("Find group",()->command.accept("find",f.at(0))));if(staff)b.add(btn(paused?"Resume":"Stop",()->{if(paused||JOptionPane.showConfirmDialog(this,"Stop active runs and pause this adventure for today?","Staff adventure control",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)command.accept(paused?"resume":"stop",f.at(0));}));p.add(b,BorderLayout.SOUTH);return p;}
    private void style(JTextArea a){a.setEditable(false);a.setLineWrap(true);a.setWrapStyleWord(true);a.setOpaque(false);a.setForeground(ink);a.setFont(new Font("SansSerif",Font.PLAIN,13));}
    private JButton btn(String label,Runnable action){JButton b=new JButton(label);b.addActionListener(e->action.run());return b;}
}
