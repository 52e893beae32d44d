/*
 * Draws a clan's member list and its action tiles over fixed artwork, with transparent buttons
 * placed on the painted rows, tiles and page arrows. The filter widgets and page buttons rebuild
 * the filtered list through sync, which also requests any missing member details by id. got stores
 * each reply and repaints. selected must be given the portal whose buttons become the action
 * tiles, because the tile hotspots only forward clicks to those buttons. All geometry is written
 * in artwork coordinates that doLayout and paintComponent scale from a 1237-unit width.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

final class MemberSpread extends JPanel {
    final ClassicClan clan;
    final JTextField search = new JTextField() {@Override protected void paintComponent(Graphics g) {super.paintComponent(g); if (getText().isEmpty() && !hasFocus()) {g.setColor(new Color(186,177,189)); g.drawString("Search members…",6,(getHeight()+getFontMetrics(getFont()).getAscent())/2-1);}}};
    final JComboBox<String> role = new JComboBox<>(new String[]{"All roles","Leader","Deputy","Advisor","Private"});
    final JComboBox<String> status = new JComboBox<>(new String[]{"All status","Online","Offline"});
    /**
     * boxes keeps each child's unscaled bounds for doLayout. details holds fetched detail frames
     * by member id. pending holds ids already requested, so each id is asked for at most once
     * until its reply arrives.
     */
    final Map<Component,Rectangle> boxes = new LinkedHashMap<>(); final Map<String,Wire.Frame> details = new HashMap<>(); final Set<String> pending = new HashSet<>();
    /**
     * filtered is the result of the latest sync, shown eight per page, and page is a zero-based
     * index into it. rows are the eight row hotspots and actions the eight tile hotspots; both are
     * hidden when their slot is empty.
     */
    final List<Wire.Frame> filtered = new ArrayList<>(); final List<JButton> tiles = new ArrayList<>(); final JButton[] rows = new JButton[8], actions = new JButton[8]; int page;
    MemberSpread(ClassicClan c) {
        clan=c; setOpaque(false); setLayout(null); put(role,349,263,104,34); put(status,464,263,102,34); put(search,577,263,166,34);
        search.putClientProperty("JTextField.placeholderText","Search members…"); search.setToolTipText("Search members"); search.getAccessibleContext().setAccessibleName("Search members");
        // Rows sit 59 units apart, and the tile hotspots form a 4-by-2 grid: slot 5 lands at x
        // 940, y 784, and clicking it forwards to tiles.get(5).
        for (int i=0;i<8;i++) {int n=i; rows[i]=hot("Select member",107,355+59*i,637,57,()->select(n)); actions[i]=hot("Clan action",813+127*(i%4),673+111*(i/4),119,100,()->tiles.get(n).doClick());}
        // First page moves by -page to reach zero. Last page adds more than the page count and
        // relies on turn's clamp: with 17 members it adds 3 and is clamped to page 2.
        hot("First page",317,853,36,39,()->turn(-page)); hot("Previous page",353,853,37,39,()->turn(-1)); hot("Next page",480,853,36,39,()->turn(1)); hot("Last page",516,853,37,39,()->turn(filtered.size()/8+1));
        // Every filter edit, including each keystroke, returns to the first page and reselects.
        role.addActionListener(v->reset()); status.addActionListener(v->reset()); search.getDocument().addDocumentListener(new DocumentListener() {public void changedUpdate(DocumentEvent e){reset();} public void insertUpdate(DocumentEvent e){reset();} public void removeUpdate(DocumentEvent e){reset();}});
    }
    /**
     * The upper bound (size-1)/8 is the last page index; for an empty list it is -1/8, which Java
     * truncates to 0.
     */
    void reset(){page=0; sync(true);} void turn(int delta){page=Math.max(0,Math.min(page+delta,Math.max(0,(filtered.size()-1)/8))); sync(true);}
    // Positions are given in artwork coordinates; the panel's origin sits at (82,184) of the artwork.
    void put(JComponent c,int x,int y,int w,int h){boxes.put(c,new Rectangle(x-82,y-184,w,h)); add(c);}
    /**
     * Creates an invisible hotspot with no fill, border or focus ring, so only the painted artwork
     * shows, while the tooltip and accessible name still describe it.
     */
    JButton hot(String name,int x,int y,int w,int h,Runnable action){JButton b=new JButton(); b.setOpaque(false); b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false); b.setToolTipText(name); b.getAccessibleContext().setAccessibleName(name); b.addActionListener(e->action.run()); put(b,x,y,w,h); return b;}
    /**
     * Both axes use the width factor. The filter fonts scale from 16 but never drop below 10
     * points.
     */
    @Override public void doLayout(){double s=getWidth()/1237.0; boxes.forEach((c,r)->{c.setBounds((int)(r.x*s),(int)(r.y*s),(int)(r.width*s),(int)(r.height*s)); if(c==search||c==role||c==status)c.setFont(new Font("Serif",0,Math.max(10,(int)(16*s))));});}
    /**
     * Maps a visible row to its absolute filtered index and selects the same frame in the roster
     * by its position in visibleMembers.
     */
    void select(int i){int n=page*8+i; if(n<filtered.size())clan.roster.setSelectedIndex(clan.visibleMembers.indexOf(filtered.get(n)));}
    /**
     * The Recruits tab hides the role filter and forces it back to All roles; that change fires
     * the role listener, which runs a nested reset before this pass continues. A member passes
     * when the role matches field 2, the status matches field 3 parsed as a boolean (index 1
     * meaning online), and the stripped search text, ignoring case, occurs in field 1; an empty
     * search matches everyone. The page is then clamped, and detail requests go out only for
     * members on the visible page.
     */
    void sync(boolean selectFirst){boolean recruits=clan.tab.equals("Recruits");role.setVisible(!recruits);if(recruits&&role.getSelectedIndex()!=0)role.setSelectedIndex(0);filtered.clear();for(Wire.Frame m:clan.visibleMembers) if((role.getSelectedIndex()<=0||m.at(2).equals(role.getSelectedItem()))&&(status.getSelectedIndex()<=0||Boolean.parseBoolean(m.at(3))==(status.getSelectedIndex()==1))&&m.at(1).toLowerCase(Locale.ROOT).contains(search.getText().strip().toLowerCase(Locale.ROOT)))filtered.add(m);page=Math.min(page,Math.max(0,(filtered.size()-1)/8));for(int i=0;i<8;i++){int n=page*8+i;rows[i].setVisible(n<filtered.size());if(n<filtered.size()){Wire.Frame m=filtered.get(n);String id=m.at(0);rows[i].setToolTipText(m.at(1));rows[i].getAccessibleContext().setAccessibleName(m.at(1));if(!details.containsKey(id)&&pending.add(id))clan.command("clan_codex_member",id);}}if(selectFirst){if(filtered.isEmpty())clan.roster.clearSelection();else select(0);}repaint();}
    /**
     * Rebuilds tiles from the portal's buttons and adds an Invite player tile for leaders and
     * deputies on the Recruits tab. A cancelled dialog returns null and sends nothing. Only the
     * first eight tiles get hotspots.
     */
    void selected(JPanel portal){tiles.clear();for(Component c:portal.getComponents())if(c instanceof JButton b)tiles.add(b);if(clan.allowed("Leader","Deputy")&&clan.tab.equals("Recruits")){JButton b=new JButton("Invite player");b.addActionListener(e->{String n=JOptionPane.showInputDialog(clan,"Character to invite");if(n!=null)clan.command("clan_add",n);});tiles.add(b);}for(int i=0;i<8;i++){actions[i].setVisible(i<tiles.size());if(i<tiles.size()){actions[i].setToolTipText(tiles.get(i).getText());actions[i].getAccessibleContext().setAccessibleName(tiles.get(i).getText());}}repaint();}
    static void paintIcon(Graphics2D g,String n,int x,int y){fill(g,x,y,111,54);ClanEmblem.draw(g,n,x,y,111,54);}
    /**
     * got clears the pending mark and caches the frame under its field 0. date returns a dash when
     * the frame, field or text is missing or the text is not an ISO instant; otherwise it returns
     * the local date in the system time zone.
     */
    void got(Wire.Frame f){pending.remove(f.at(0));details.put(f.at(0),f);repaint();} static String date(Wire.Frame f,int i){if(f==null||f.fields().size()<=i||f.at(i).isBlank())return"—";try{return Instant.parse(f.at(i)).atZone(ZoneId.systemDefault()).toLocalDate().toString();}catch(DateTimeException e){return"—";}}
    /**
     * text always uses Serif, and the flag chooses bold. clipText limits drawing to w units wide,
     * from size above the baseline to 5 below, then restores the previous clip. avatar fits the
     * image inside the box, keeping its aspect, and centres it: a 100 by 50 image in a 72 by 51
     * box scales by 0.72 to 72 by 36 and is offset 7 down.
     */
    static void fill(Graphics2D g,int x,int y,int w,int h){g.setPaint(new GradientPaint(x,y,new Color(29,25,32),x+w,y+h,new Color(16,15,19)));g.fillRect(x,y,w,h);} static void text(Graphics2D g,String s,int x,int y,int size,boolean serif){g.setColor(ClassicClan.IVORY);g.setFont(new Font("Serif",serif?1:0,size));g.drawString(s,x,y);} static void clipText(Graphics2D g,String s,int x,int y,int w,int size){Shape old=g.getClip();g.clipRect(x,y-size,w,size+5);text(g,s,x,y,size,false);g.setClip(old);} static void avatar(Graphics2D g,BufferedImage image,int x,int y,int w,int h){fill(g,x,y,w,h);if(image==null)return;double s=Math.min(w/(double)image.getWidth(),h/(double)image.getHeight());int iw=(int)(image.getWidth()*s),ih=(int)(image.getHeight()*s);g.drawImage(image,x+(w-iw)/2,y+(h-ih)/2,iw,ih,null);}
    /**
     * Works on a copy of the graphics so the scale and translate don't leak into other painting;
     * the copy is disposed at the end. The scale maps 1237 by 715 artwork units onto the panel,
     * and the translate makes artwork point (82,184) the panel origin, matching put.
     */
    @Override protected void paintComponent(Graphics raw){Graphics2D g=(Graphics2D)raw.create();g.scale(getWidth()/1237.0,getHeight()/715.0);g.translate(-82,-184);g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // On the Recruits tab the role filter's slot is painted over, since sync hides that box.
        if(clan.tab.equals("Recruits")){fill(g,346,261,110,39);fill(g,208,199,172,48);text(g,"Recruits",212,236,36,true);}
        // The title count is the filtered size. On the Members tab, once info is loaded, it is
        // followed by clan.info field 8.
        fill(g,152,264,188,34);text(g,clan.tab+" ("+filtered.size()+(clan.info!=null&&clan.tab.equals("Members")?" / "+clan.info.at(8):"")+")",157,289,20,true);fill(g,111,315,631,31);int[] hx={123,299,356,435,525,624};String[] hs={"Member","Level","Race","Rank","Status","Last online"};for(int i=0;i<hx.length;i++)text(g,hs[i],hx[i],337,17,false);
        // The current user's row gets a purple highlight. Name and rank come from the roster
        // frame. Skin, race, level and last-online date come from the detail frame and show as
        // dashes until it arrives.
        for(int i=0;i<8;i++){int y=355+59*i,n=page*8+i;fill(g,88,y,658,59);g.setColor(ClassicClan.EDGE);g.drawLine(110,y+57,738,y+57);if(n<filtered.size()){Wire.Frame m=filtered.get(n);Wire.Frame d=details.get(m.at(0));if(m.at(0).equals(clan.who)){g.setPaint(new GradientPaint(100,y,new Color(82,45,103),730,y+56,new Color(43,29,54)));g.fillRoundRect(102,y,641,56,9,9);g.setColor(new Color(184,129,215));g.drawRoundRect(102,y,641,56,9,9);}avatar(g,d==null?null:clan.skin.image(d.at(1)),111,y+3,72,51);clipText(g,m.at(1),198,y+25,113,21);clipText(g,m.at(2),198,y+47,113,15);text(g,d==null?"—":d.at(3),299,y+35,19,false);clipText(g,d==null?"—":d.at(2),356,y+35,76,18);clipText(g,m.at(2),435,y+35,87,17);boolean on=Boolean.parseBoolean(m.at(3));g.setColor(on?new Color(116,201,76):Color.GRAY);g.fillOval(525,y+23,10,10);text(g,on?"Online":"Offline",542,y+35,16,false);text(g,on?"Now":date(d,7),624,y+35,16,false);}}
        // The page count rounds up and is at least one: 17 members give (17+7)/8 = 3.
        fill(g,393,853,77,38);text(g,(page+1)+" / "+Math.max(1,(filtered.size()+7)/8),409,879,20,false);
        // The side card uses the roster frame whose id equals clan.who; without it, only the
        // portrait and empty panels are drawn.
        Wire.Frame me=clan.visibleMembers.stream().filter(m->m.at(0).equals(clan.who)).findFirst().orElse(null);avatar(g,clan.portrait.image,819,222,178,198);fill(g,1020,203,184,216);fill(g,1204,326,55,85);if(me!=null){clipText(g,me.at(1),1025,245,174,31);text(g,me.at(2),1026,277,21,false);Wire.Frame d=details.get(clan.who);if(d!=null){clipText(g,"Level "+d.at(3)+"   "+d.at(2),1031,312,165,18);text(g,"Member since",1031,341,16,false);text(g,date(d,6),1031,365,18,false);}text(g,Boolean.parseBoolean(me.at(3))?"● Online":"○ Offline",1031,399,18,false);}
        // Rights are ticked from the user's rank alone and laid out in two columns of three; a
        // missing or unknown rank ticks none.
        fill(g,821,482,468,115);String rank=me==null?"":me.at(2);boolean leader=rank.equals("Leader"),deputy=rank.equals("Deputy"),advisor=rank.equals("Advisor");String[] rights={"Manage members","Approve recruits","Set allowances","Manage estate","Declare wars","View bar log"};boolean[] allowed={leader||deputy,leader||deputy,leader,leader||deputy,leader||deputy,leader||deputy||advisor};for(int i=0;i<6;i++){int x=848+i/3*221,y=508+i%3*33;g.setColor(ClassicClan.EDGE);g.drawRect(x,y-15,17,17);if(allowed[i])text(g,"✓",x+1,y,19,true);text(g,rights[i],x+27,y,17,false);}
        // Each label splits at its first space: the first word is drawn bold and the rest is
        // clipped beneath it, while a one-word label sits lower in the tile. Unused slots are
        // painted blank.
        fill(g,866,619,268,35);text(g,"Clan actions"+(me==null?"":" · "+me.at(1)),873,644,22,true);for(int i=0;i<8;i++){int x=813+i%4*127,y=673+i/4*111;if(i>=tiles.size())fill(g,x,y,120,101);else{String n=tiles.get(i).getText();paintIcon(g,n,x+4,y+4);fill(g,x+4,y+56,111,39);String[] p=n.replace("…","").split(" ",2);text(g,p[0],x+8,y+(p.length>1?74:82),17,true);if(p.length>1)clipText(g,p[1],x+10,y+91,101,16);}}g.dispose();}
}
