/*
 * Builds the clan window as a tabbed Swing panel whose buttons each send a backslash command
 * through the send consumer, usually followed by a quoted argument read from a text field when
 * clicked. Every rank-gated button is registered in the permissions map. refresh is then called
 * with the clan frame, the member frames and the viewer's name to fill labels, rebuild the shared
 * roster model and enable each button by the viewer's rank. wars separately refills the war
 * chooser. The Clan, Recruits and Treasury pages are not kept as tabs and open together in a
 * dialog instead.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.melvazo.net.Wire;

final class ClassicClan extends JPanel {
 /**
  * self holds the username from the last refresh and is the argument of the leave-clan button.
  * lastMotd holds the last server message so refresh only overwrites the editor when the server's
  * text changes.
  */
 final ClassicSkin skin; final Consumer<String> send; final JTabbedPane tabs=new JTabbedPane(); final JLabel memberTitle=new JLabel("Your clan"), memberCount=new JLabel("Select a member to manage their rank"); final JLabel title=new JLabel(), treasury=new JLabel(), progress=new JLabel(), storage=new JLabel(); final JTextArea motd=new JTextArea();
 final JTextField member=new JTextField(), gold=new JTextField(), platinum=new JTextField();
 /**
  * model backs both the roster and the recruits table, and its rows are added in the same order as
  * members. A table's model index therefore also indexes members. permissions maps each gated
  * button to the ranks that may use it, and an empty set means any rank.
  */
 final JComboBox<String> diplomacy=new JComboBox<>(); final List<Wire.Frame> warRows=new ArrayList<>(); final JTextField rival=new JTextField(); final DefaultTableModel model=new DefaultTableModel(new String[]{"Name","Rank","Status","Last online"},0){public boolean isCellEditable(int r,int c){return false;}}; final JTable roster=new JTable(model); final Map<JButton,Set<String>> permissions=new HashMap<>(); List<Wire.Frame> members=List.of(); String self="", lastMotd=null;
 /**
  * Every page is built first and the tab set is rebuilt at the end. A panel can have only one
  * parent, so pages moved into the dialog later must not stay in tabs.
  */
 ClassicClan(ClassicSkin skin, Consumer<String> send){super(new BorderLayout()); this.skin=skin; this.send=send; setPreferredSize(new Dimension(740,540));
  JButton fortress=new JButton("Monthly Fortress War"); fortress.addActionListener(e -> send.accept("\\fortress")); add(fortress,BorderLayout.SOUTH);
  JPanel clanTab=page(); clanTab.setLayout(new BorderLayout(8,8)); JPanel clanHeader=new JPanel(new GridLayout(0,1,2,2)); clanHeader.setOpaque(false); clanHeader.add(title); clanHeader.add(progress); clanTab.add(clanHeader,BorderLayout.NORTH); motd.setBackground(new Color(224,224,201)); roster.setBackground(new Color(224,224,201)); motd.setLineWrap(true); motd.setWrapStyleWord(true); clanTab.add(new JScrollPane(motd)); clanTab.add(button("Set clan message","clan_set_motd",motd::getText,Set.of("Leader")),BorderLayout.SOUTH); tabs.add("Clan",clanTab);
  // The roster can be sorted, so the view row is converted to a model row before indexing members.
  // The field receives at(0), the member's identifier, rather than the display name shown in
  // column 0.
  JPanel membersTab=page(); membersTab.setLayout(new BorderLayout(4,4)); roster.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); roster.setAutoCreateRowSorter(true); roster.getSelectionModel().addListSelectionListener(event -> {int row=roster.getSelectedRow(); if(row>=0&&roster.convertRowIndexToModel(row)<members.size())member.setText(members.get(roster.convertRowIndexToModel(row)).at(0));}); JScrollPane rosterScroll=new JScrollPane(roster); rosterScroll.setColumnHeaderView(roster.getTableHeader()); membersTab.add(rosterScroll);
  JPanel specialActions=new JPanel(new GridLayout(0,3,3,3)); specialActions.setOpaque(false); specialActions.add(member); specialActions.add(button("Invite player","clan_add",member::getText,Set.of("Leader","Deputy")));
  // Rank moves that can be granted or removed below deputy (Private, Officer, Recruit) are open to
  // Leader and Deputy, and the rest are Leader only. For example, "Private" sends
  // "\clan_set_ordinary" plus the quoted field text. Leave clan reuses clan_kick with self as its
  // argument and is offered to every rank except Leader.
  specialActions.add(button("Remove","clan_kick",member::getText,Set.of("Leader","Deputy"))); for(String[] action:new String[][]{{"Officer","clan_set_chief"},{"Private","clan_set_ordinary"},{"Deputy","clan_promote"},{"Demote deputy","clan_demote"},{"Recruit","clan_dismiss"},{"Transfer crown","clan_set_leader"}}) specialActions.add(button(action[0],action[1],member::getText,Set.of("clan_set_ordinary","clan_set_chief","clan_dismiss").contains(action[1])?Set.of("Leader","Deputy"):Set.of("Leader"))); specialActions.add(button("Silence (5 min)","clan_ban",member::getText,Set.of("Leader","Deputy","Officer","Advisor"))); specialActions.add(button("Leave clan","clan_kick",() -> self,Set.of("Deputy","Officer","Advisor","Private","Recruit")));
  // Moving the member field into the header leaves the invite button as the first action component.
  JPanel membersHeader=new JPanel(new BorderLayout(16,12)); memberTitle.setFont(new Font("Georgia",Font.PLAIN,25)); memberTitle.setVerticalAlignment(JLabel.CENTER); memberTitle.setIcon(TitanTheme.crop(TitanTheme.art,1047,170,76,110,76,110)); memberTitle.setIconTextGap(14); membersHeader.add(memberTitle); JPanel headerInvite=new JPanel(new BorderLayout(10,8)); headerInvite.setPreferredSize(new Dimension(220,110)); headerInvite.add(new JLabel("Invite player:"),BorderLayout.NORTH); headerInvite.add(member); headerInvite.add((JButton)specialActions.getComponent(0),BorderLayout.SOUTH); membersHeader.add(headerInvite,BorderLayout.EAST); membersTab.add(membersHeader,BorderLayout.NORTH); JButton actions=new JButton("Member actions…"); actions.addActionListener(event -> {JPopupMenu menu=new JPopupMenu(); for(Component component:specialActions.getComponents())if(component instanceof JButton action){JMenuItem item=new JMenuItem(action.getText()); item.setEnabled(action.isEnabled()); item.addActionListener(ignored -> action.doClick()); menu.add(item);} menu.show(actions,0,actions.getHeight());}); JPanel memberFooter=new JPanel(new BorderLayout(12,12)); memberFooter.add(memberCount); memberFooter.add(actions,BorderLayout.EAST); membersTab.add(memberFooter,BorderLayout.SOUTH); tabs.add("Members",membersTab);
  // The recruits table reads the same model through its own sorter, which keeps only rows whose
  // Rank column (index 1) is exactly "Recruit". Selection converts the filtered view row back to
  // the model row before reading members.
  JPanel recruitTab=page(); recruitTab.setLayout(new BorderLayout()); JTable recruits=new JTable(model); TableRowSorter<DefaultTableModel> sorter=new TableRowSorter<>(model); sorter.setRowFilter(RowFilter.regexFilter("^Recruit$",1)); recruits.setRowSorter(sorter); recruits.getSelectionModel().addListSelectionListener(event -> {int row=recruits.getSelectedRow(); if(row>=0)member.setText(members.get(recruits.convertRowIndexToModel(row)).at(0));}); recruitTab.add(new JScrollPane(recruits)); recruitTab.add(button("Assign selected recruit as Private","clan_set_ordinary",member::getText,Set.of("Leader")),BorderLayout.SOUTH); tabs.add("Recruits",recruitTab);
  // Vault amount buttons are open to all ranks. Storage upgrades are Leader only, rankings are
  // open, and the log button is limited to Leader, Deputy and Advisor. These fixed-command buttons
  // send no argument.
  JPanel vaultTab=page(); vaultTab.setLayout(new GridLayout(0,2,6,10)); vaultTab.add(treasury); vaultTab.add(new JLabel()); vaultTab.add(new JLabel("Gold amount")); vaultTab.add(gold); vaultTab.add(button("Deposit gold","cb_deposit",gold::getText,Set.of())); vaultTab.add(button("Withdraw gold","cb_draw",gold::getText,Set.of())); vaultTab.add(new JLabel("Titanium amount")); vaultTab.add(platinum); vaultTab.add(button("Deposit Titanium","cb_titanium_deposit",platinum::getText,Set.of())); vaultTab.add(button("Withdraw Titanium","cb_titanium_draw",platinum::getText,Set.of())); vaultTab.add(storage); vaultTab.add(new JLabel()); for(String[] action:new String[][]{{"Extend storage (30 Titanium)","cb_inncheck"},{"Upgrade storage","cb_innup"},{"Cancel renewal","cb_inncancel"},{"Clan rankings","clan_ranking"}}){JButton b=new JButton(action[0]); b.addActionListener(e -> send.accept("\\" + action[1])); permissions.put(b,action[1].equals("clan_ranking")?Set.of():Set.of("Leader")); vaultTab.add(b);} JButton log=new JButton("Clan bar / vault log"); log.addActionListener(e -> send.accept("\\clan_storage_log")); permissions.put(log,Set.of("Leader","Deputy","Advisor")); vaultTab.add(log); tabs.add("Treasury",vaultTab);
  // Choosing a war entry copies that war's at(0) into the rival field. warRows is indexed in step
  // with the combo items.
  JPanel warsTab=page(); warsTab.setLayout(new GridLayout(0,2,5,10)); warsTab.add(new JLabel("Other clan name")); warsTab.add(rival); warsTab.add(new JLabel("Challenges and active wars")); warsTab.add(diplomacy); diplomacy.addActionListener(event -> {int selected=diplomacy.getSelectedIndex(); if(selected>=0&&selected<warRows.size())rival.setText(warRows.get(selected).at(0));}); for(String[] action:new String[][]{{"Declare war","startwar"},{"Accept war","acceptwar"},{"Decline war","declinewar"},{"Offer ceasefire","ceasefire"},{"Accept ceasefire","acceptcease"},{"Decline ceasefire","declinecease"},{"Stop war","stopwar"}}) warsTab.add(button(action[0],action[1],rival::getText,Set.of("Leader","Deputy"))); JButton warList=new JButton("List wars"); warList.addActionListener(event -> send.accept("\\clan_war_list")); warsTab.add(warList); tabs.add("Wars",warsTab); tabs.setSelectedIndex(1); roster.setRowHeight(32); roster.setFont(new Font("Dialog",Font.PLAIN,13));
   // Each click places the same clan, recruit and treasury panels into a new tabbed pane. Swing
   // reparents them, so typed amounts and the message text persist between openings.
   JPanel estateTab=page(); estateTab.setLayout(new GridLayout(0,1,10,12)); for(String[] action:new String[][]{{"Enter clan estate","estate_enter"},{"Return to the world","estate_leave"}}){JButton b=new JButton(action[0]); b.addActionListener(e -> send.accept("\\" + action[1])); estateTab.add(b);} JButton administration=new JButton("Clan message, recruits and treasury…"); administration.addActionListener(ignored -> {JTabbedPane pages=new JTabbedPane(); pages.add("Clan message",clanTab); pages.add("Recruits",recruitTab); pages.add("Treasury",vaultTab); JOptionPane.showMessageDialog(this,pages,"Clan administration",JOptionPane.PLAIN_MESSAGE);}); memberFooter.add(administration,BorderLayout.WEST);
   // The final tabs are Members, Wars, Land and Sieges. Members comes first and opens on display.
   tabs.removeAll(); tabs.add("Members",membersTab); tabs.add("Wars",warsTab); tabs.add("Land",estateTab); tabs.add("Sieges",new ClanSieges(send)); add(tabs);
 }
 /**
  * An unchanged list returns early so the current choice is kept. Adding the first item selects it
  * and fires the combo listener, which overwrites rival. A non-blank value typed before the refill
  * is therefore put back. Items read as "at(0) — at(1)".
  */
 void wars(List<Wire.Frame> wars){if(warRows.equals(wars))return; String old=rival.getText(); warRows.clear(); warRows.addAll(wars); diplomacy.removeAllItems(); for(Wire.Frame war:wars)diplomacy.addItem(war.at(0)+" — "+war.at(1)); if(!old.isBlank())rival.setText(old);}
 /**
  * Each page paints the themed frame over its flat background. The 30-pixel top inset keeps
  * content clear of the frame.
  */
 JPanel page(){JPanel panel=new JPanel(){@Override protected void paintComponent(Graphics g){super.paintComponent(g); TitanTheme.frame(g,0,0,getWidth(),getHeight());}}; panel.setBackground(new Color(224,224,201)); panel.setBorder(BorderFactory.createEmptyBorder(30,20,20,20)); return panel;}
 /**
  * The argument is taken from the supplier at click time, so it reflects the field's current text.
  * The button is registered in permissions with its allowed ranks.
  */
 JButton button(String label,String command,Supplier<String> arg,Set<String> allowedRanks){JButton b=new JButton(label); b.setFont(new Font("Arial",Font.PLAIN,11)); b.addActionListener(e -> send.accept("\\" + command + " " + ClientPanel.quotedArgument(arg.get()))); permissions.put(b,allowedRanks); return b;}
 /**
  * With no clan, every registered button is disabled, even those open to all ranks. The frame's
  * field positions are: 1 name, 2 viewer's rank, 3 message, 4 gold, 5 titanium, 6 level, 7 XP, 8
  * member cap, 9 officer cap, and 10 storage details. Fields 11 and 12 name an image, and 12 wins
  * when non-empty. The member count excludes Recruits, so 5 members including 2 recruits with a
  * cap of 20 gives "Members: 3/20". The officer count covers Officer and Advisor. The roster is
  * rebuilt only when the list differs, and the member field text is restored afterwards. Online
  * state comes from parsing at(3) as a boolean.
  */
 void refresh(Wire.Frame clan,List<Wire.Frame> clanMembers,String username){this.self=username; if(clan==null){title.setText("No clan"); permissions.keySet().forEach(button->button.setEnabled(false));return;} if(clan.fields().size()>12){BufferedImage image=skin.image(!clan.at(12).isEmpty()?clan.at(12):clan.at(11)); title.setIcon(image==null?null:new ImageIcon(image));} title.setText(clan.at(1)+" — "+clan.at(2)); memberTitle.setText(clan.at(1)); memberCount.setText("Members: "+clanMembers.size()+" · Your rank: "+clan.at(2)); memberTitle.setIcon(title.getIcon()==null?TitanTheme.crop(TitanTheme.art,1047,170,76,110,76,110):title.getIcon()); treasury.setText("Gold: "+clan.at(4)+"   Titanium: "+clan.at(5)); if(clan.fields().size()>10){progress.setText("Level "+clan.at(6)+" | XP "+clan.at(7)+" | Members: "+clanMembers.stream().filter(member -> !member.at(2).equals("Recruit")).count()+"/"+clan.at(8)+" | Officers: "+clanMembers.stream().filter(member -> member.at(2).equals("Officer")||member.at(2).equals("Advisor")).count()+"/"+clan.at(9)); storage.setText("Storage details"); storage.setToolTipText(clan.at(10));} motd.setEditable(clan.at(2).equals("Leader")); if(!Objects.equals(lastMotd,clan.at(3))){lastMotd=clan.at(3); motd.setText(lastMotd);} permissions.forEach((button,allowedRanks)->button.setEnabled(allowedRanks.isEmpty()||allowedRanks.contains(clan.at(2)))); if(!members.equals(clanMembers)){String old=member.getText(); members=List.copyOf(clanMembers); model.setRowCount(0); for(Wire.Frame row:members)model.addRow(new Object[]{row.at(1),row.at(2),Boolean.parseBoolean(row.at(3))?"● Online":"● Offline",Boolean.parseBoolean(row.at(3))?"Now":"—"}); member.setText(old);}}
}
