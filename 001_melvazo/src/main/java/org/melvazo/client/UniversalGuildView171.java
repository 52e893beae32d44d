/*
 * Builds the guild lesson window as two tabs, character and religion schools, each a filtered
 * table over one shared list of lesson frames. For a ClientPanel it reaches the panel's private
 * estateGuilds list and send method by reflection, caches the built tabs as a client property, and
 * on later calls reruns each page's refresh instead of rebuilding. The learn button passes the
 * selected frame's field 0 to the consumer, which for a panel sends TRAIN with it.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

/** Universal Guild lesson browser: filtered character and religion school tabs with a learn button. */
final class UniversalGuildView171{
 /**
  * Per-panel filter choices, index 0 for the character tab and 1 for the religion tab; weak keys
  * let a discarded panel's entry be dropped, and the array is written on every filter change so a
  * rebuilt view starts on the last choice.
  */
 static final Map<ClientPanel,String[]> choices=new WeakHashMap<>();
 /**
  * The list is passed by reference, so a later refresh sees whatever the panel has put in it
  * since; any reflection or send failure surfaces as IllegalStateException.
  */
 static JTabbedPane create(ClientPanel p){try{Field f=ClientPanel.class.getDeclaredField("estateGuilds");f.setAccessible(true); JTabbedPane canonical=(JTabbedPane)p.getClientProperty("guild.view172"); if(canonical!=null){refresh(canonical); return canonical;} JTabbedPane made=create((List<Wire.Frame>)f.get(p),choices.computeIfAbsent(p,k->new String[]{"Available","Available"}),school->{try{Method m=ClientPanel.class.getDeclaredMethod("send",String.class,Object[].class);m.setAccessible(true);m.invoke(p,"TRAIN",new Object[]{school});}catch(Exception ex){throw new IllegalStateException(ex);}});p.putClientProperty("guild.view172",made); return made;}catch(Exception e){throw new IllegalStateException(e);}}
 /**
  * Frames are read by position: 0 id sent to learn, 1 school name, 2 "true" for religion, 3
  * learned count out of 15, 4 experience, 5 gold, 6 description, 7 prerequisite, optional 8 status
  * and 9 note. Refresh remembers the selected id, rebuilds rows only when the filtered list
  * differs so an unchanged selection is kept, and reselects the same id through the sorter's view
  * index. The learn button disables itself before sending and stays off until a refresh finds an
  * Available row selected.
  */
 static JTabbedPane create(List<Wire.Frame> all,String[] filters,Consumer<String> learn){JTabbedPane tabs=new JTabbedPane();tabs.setPreferredSize(new Dimension(850,540));for(int kind=0;kind<2;kind++){int pane=kind;JPanel page=new JPanel(new BorderLayout(10,10));page.setBorder(BorderFactory.createEmptyBorder(16,16,16,16));JComboBox<String> filter=new JComboBox<>(new String[]{"Available","Locked","Completed","All"});filter.setSelectedItem(filters[pane]);JPanel top=new JPanel(new BorderLayout());top.add(new JLabel("Universal Guild \u2014 choose your next lesson"));top.add(filter,BorderLayout.EAST);page.add(top,BorderLayout.NORTH);DefaultTableModel model=new DefaultTableModel(new String[]{"School","Learned","Experience","Gold","Status"},0){public boolean isCellEditable(int r,int c){return false;}};JTable table=new JTable(model);table.setFont(new Font(Font.DIALOG,Font.PLAIN,15));table.setRowHeight(32);table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);table.setAutoCreateRowSorter(true);table.getColumnModel().getColumn(0).setPreferredWidth(240);JScrollPane sp=new JScrollPane(table);sp.setColumnHeaderView(table.getTableHeader());page.add(sp);JTextArea info=new JTextArea(3,40);info.setFont(new Font(Font.DIALOG,Font.PLAIN,15));info.setEditable(false);info.setLineWrap(true);info.setWrapStyleWord(true);JButton train=new JButton("Learn selected lesson");train.setEnabled(false);JPanel bottom=new JPanel(new BorderLayout(8,8));bottom.add(info);bottom.add(train,BorderLayout.SOUTH);page.add(bottom,BorderLayout.SOUTH);List<Wire.Frame> visible=new ArrayList<>();table.getSelectionModel().addListSelectionListener(e->{int r=table.getSelectedRow();if(r<0){train.setEnabled(false);return;}Wire.Frame g=visible.get(table.convertRowIndexToModel(r));info.setText(g.at(6)+"\nPrerequisite: "+g.at(7)+(g.fields().size()>9&&!g.at(9).isBlank()?"\n"+g.at(9):""));train.setEnabled(status(g).equals("Available"));});train.addActionListener(e->{int r=table.getSelectedRow();if(r>=0){Wire.Frame g=visible.get(table.convertRowIndexToModel(r));if(status(g).equals("Available")){train.setEnabled(false);learn.accept(g.at(0));}}});Runnable refreshState=()->{String prior=null;int pr=table.getSelectedRow();if(pr>=0&&table.convertRowIndexToModel(pr)<visible.size())prior=visible.get(table.convertRowIndexToModel(pr)).at(0);filters[pane]=(String)filter.getSelectedItem();List<Wire.Frame> next=new ArrayList<>();for(Wire.Frame g:all){String st=status(g);if(Boolean.parseBoolean(g.at(2))!=(pane==1))continue;if(filters[pane].equals("All")||filters[pane].equals(st))next.add(g);}if(!next.equals(visible)){visible.clear();model.setRowCount(0);visible.addAll(next);for(Wire.Frame g:visible)model.addRow(new Object[]{g.at(1),g.at(3)+" / 15",g.at(4),g.at(5),status(g)});if(prior!=null)for(int i=0;i<visible.size();i++)if(visible.get(i).at(0).equals(prior)){int row=table.convertRowIndexToView(i);table.setRowSelectionInterval(row,row);break;}}int r=table.getSelectedRow();if(r>=0){Wire.Frame g=visible.get(table.convertRowIndexToModel(r));info.setText(g.at(6)+"\nPrerequisite: "+g.at(7)+(g.fields().size()>9&&!g.at(9).isBlank()?"\n"+g.at(9):""));train.setEnabled(status(g).equals("Available"));}else{info.setText(visible.isEmpty()?"No schools match this filter. Choose All to view requirements.":"Select a school to see its benefits and requirements.");train.setEnabled(false);}};page.putClientProperty("guild.refresh172",refreshState);filter.addActionListener(e->refreshState.run());refreshState.run();tabs.addTab(pane==0?"Character schools":"Religion schools",page);}return tabs;}
 /**
  * Each tab page carries its refresh Runnable in a client property; updated does nothing when no
  * view was cached for the panel.
  */
 static void updated(ClientPanel p){if(p.getClientProperty("guild.view172") instanceof JTabbedPane t)refresh(t);} static void refresh(JTabbedPane t){for(Component c:t.getComponents())if(c instanceof JComponent j&&j.getClientProperty("guild.refresh172") instanceof Runnable r)r.run();}
/**
 * A ninth field wins when present; otherwise a count of exactly "15" gives Completed and anything
 * else Locked, so such a frame never shows as Available, e.g. eight fields with at(3) "12" give
 * Locked.
 */
static String status(Wire.Frame g){return g.fields().size()>8?g.at(8):g.at(3).equals("15")?"Completed":"Locked";}}
