/*
 * Shows the realm's event screen: a festival list beside a text and artwork pane, with buttons
 * that send plain text commands through the send consumer. Server replies arrive as whole text
 * blocks through update. update parses festival headers into Festival records, rebuilds the list
 * only when it differs, then calls selected to refresh the balance, buttons and artwork for the
 * chosen festival. A reward redemption stays in pending until a reply line echoing its request id
 * arrives, and a one-second timer re-arms the button for a resend meanwhile.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class RealmEventsView97 extends JPanel{
final Consumer<String>send;
final JTextArea details=new JTextArea();
final DefaultListModel<Festival>model=new DefaultListModel<>();
/**
 * Tracking the viewport width makes the list shrink with the split pane, so the renderer's
 * l.getWidth() follows the visible width and long names wrap instead of scrolling sideways.
 */
final JList<Festival>festivals=new JList<>(model){@Override public boolean getScrollableTracksViewportWidth(){return true;}};
final JPanel top=new JPanel(new FlowLayout(FlowLayout.LEFT)),seasonal=new JPanel(new BorderLayout(10,10));
final JComboBox<String>rewards=new JComboBox<>(new String[]{"25 Mandrake Root — 10 tokens","25 Garlic — 10 tokens","25 Ginseng — 10 tokens","25 Nightshade — 10 tokens","25 Thistle — 10 tokens","Vitality: +10% HP / 30 minutes — 10 tokens","Clarity: +10% MP / 30 minutes — 10 tokens","Burdenbearer: +25% capacity / 60 minutes — 10 tokens","Festival keepsake — 20 tokens","Holiday familiar — 60 tokens / free bond"});
/**
 * Server reward ids, matched to the rewards combo entries by index: redeem reads
 * IDS[rewards.getSelectedIndex()], so both arrays must keep the same order and length.
 */
static final String[]IDS={"herbs","garlic","ginseng","nightshade","thistle","vitality","clarity","burdenbearer","keepsake","pet"};
final JLabel tokenBalance=new JLabel("Festival tokens: select a festival"),feedback=new JLabel("Choose a festival to see its activities and rewards."),art=new JLabel();
final JButton join,redeem;String introduction="";
final Map<String,ImageIcon>artwork=new HashMap<>();
/**
 * calendar records whether the last update was the seasonal listing, and updating mutes the
 * selection listener while update rebuilds the model. pending holds the request id of an
 * unconfirmed redemption and is empty when there is none. pendingCommand is the exact command to
 * resend, and sentAt is when it was last sent.
 */
boolean calendar,updating;String pending="",pendingCommand="";long sentAt;final Timer retry;
RealmEventsView97(Consumer<String>send,Runnable map){super(new BorderLayout(12,12));this.send=send;setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
top.add(button("Seasonal events",()->send.accept("seasonal")));top.add(button("Weekly events",()->send.accept("weekly")));add(top,BorderLayout.NORTH);
details.setOpaque(true);details.setBackground(new Color(14,17,23));details.setForeground(new Color(235,232,225));details.setEditable(false);details.setLineWrap(true);details.setWrapStyleWord(true);details.setFont(new Font("Segoe UI",Font.PLAIN,18));details.setMargin(new Insets(12,12,12,12));
// Each cell is an HTML label whose div width is the list width less 24 px, but never under 150: a
// 300 px list gives 276 px, a 100 px list gives 150. Names and statuses are escaped before going
// into the markup.
festivals.setFont(new Font("Segoe UI",Font.PLAIN,17));festivals.setFixedCellHeight(70);festivals.setFixedCellWidth(260);festivals.setCellRenderer((l,f,i,s,h)->{JLabel c=new JLabel("<html><div style=\"width:"+Math.max(150,l.getWidth()-24)+"px\">"+RealmHelp.escape(f.name())+"<br><small>"+RealmHelp.escape(f.status())+"</small></div></html>");c.setBorder(BorderFactory.createEmptyBorder(6,10,6,8));c.setOpaque(true);c.setBackground(s?new Color(76,40,103):new Color(17,21,28));c.setForeground(Color.WHITE);c.setFont(new Font(Font.DIALOG,Font.PLAIN,16));return c;});
// Ignoring adjusting events and programmatic rebuilds makes selected run once for each real user
// choice.
festivals.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);festivals.addListSelectionListener(e->{if(!e.getValueIsAdjusting()&&!updating)selected();});
JPanel right=new JPanel(new BorderLayout(8,8));right.setMinimumSize(new Dimension(260,200));art.setPreferredSize(new Dimension(300,150));art.setMinimumSize(new Dimension(0,150));art.setHorizontalAlignment(SwingConstants.CENTER);right.add(art,BorderLayout.NORTH);JScrollPane text=new JScrollPane(details);text.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);text.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);text.getViewport().setOpaque(true);right.add(text,BorderLayout.CENTER);JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,new JScrollPane(festivals),right);split.setResizeWeight(.30);split.setDividerLocation(245);split.getLeftComponent().setMinimumSize(new Dimension(170,100));split.setBorder(null);add(split,BorderLayout.CENTER);
join=button("Join festival",()->{Festival f=festivals.getSelectedValue();if(f!=null)send.accept("seasonal join "+f.key());});redeem=button("Redeem reward",this::redeem);JPanel choice=new JPanel(new BorderLayout(10,8));choice.add(rewards,BorderLayout.CENTER);choice.add(redeem,BorderLayout.EAST);
tokenBalance.setFont(new Font("Segoe UI",Font.BOLD,19));tokenBalance.setForeground(new Color(227,192,255));seasonal.add(tokenBalance,BorderLayout.NORTH);
seasonal.add(choice,BorderLayout.CENTER);seasonal.add(join,BorderLayout.EAST);JPanel south=new JPanel(new BorderLayout(8,10));south.add(seasonal,BorderLayout.NORTH);feedback.setFont(new Font("Segoe UI",Font.PLAIN,16));south.add(feedback,BorderLayout.CENTER);JPanel actions=new JPanel(new FlowLayout(FlowLayout.LEFT));
// Refresh asks again for whichever view is showing. Leave sends only when the confirm dialog
// returns 0, the YES option.
actions.add(button("Gather / interact",()->send.accept("interact")));actions.add(button("Map",map));actions.add(button("Refresh",()->send.accept(calendar?"seasonal":"view")));actions.add(button("Join weekly event",()->send.accept("join")));actions.add(button("Leave event",()->{if(JOptionPane.showConfirmDialog(this,"Leave this event? Today's entry will remain used.","Leave event",JOptionPane.YES_NO_OPTION)==0)send.accept("leave");}));south.add(actions,BorderLayout.SOUTH);add(south,BorderLayout.SOUTH);
rewards.setFont(new Font("Segoe UI",Font.PLAIN,17));rewards.setPreferredSize(new Dimension(340,42));rewards.setMinimumSize(new Dimension(150,42));setPreferredSize(new Dimension(1040,660));
// offers a retry once a redemption has gone unconfirmed for ten seconds
retry=new Timer(1000,e->{if(!pending.isEmpty()&&System.currentTimeMillis()-sentAt>=10000){redeem.setEnabled(true);redeem.setText("Retry same request");feedback.setText("Waiting for confirmation. Retry safely; tokens cannot be charged twice.");}});}
@Override protected void paintComponent(Graphics g){g.setColor(new Color(14,17,23));g.fillRect(0,0,getWidth(),getHeight());super.paintComponent(g);}
/**
 * Tying the timer to addNotify and removeNotify keeps it ticking only while the panel sits in a
 * displayable hierarchy.
 */
@Override public void addNotify(){super.addNotify();retry.start();}@Override public void removeNotify(){retry.stop();super.removeNotify();}
JButton button(String text,Runnable action){JButton b=new JButton(text);b.setFont(new Font("Segoe UI",Font.PLAIN,16));b.setMargin(new Insets(9,13,9,13));b.addActionListener(e->action.run());return b;}
/**
 * Adds a stop button to the top bar behind a confirm dialog; each call adds one more button.
 */
void staffStop(Consumer<String>send){top.add(button("Stop weekly event",()->{if(JOptionPane.showConfirmDialog(this,"Stop the weekly event?","Confirm",JOptionPane.YES_NO_OPTION)==0)send.accept("stop");}));}
void redeem(){
// While a redemption is pending, the button resends the same command and request id instead of
// starting a new one, and restarts the ten-second wait. Otherwise it needs a selected festival and
// a YES in the confirm dialog.
if(!pending.isEmpty()){sentAt=System.currentTimeMillis();redeem.setEnabled(false);send.accept(pendingCommand);return;}Festival selected=festivals.getSelectedValue();if(selected==null)return;String reward=(String)rewards.getSelectedItem();if(JOptionPane.showConfirmDialog(this,"Redeem "+reward+"?","Confirm reward",JOptionPane.YES_NO_OPTION)!=0)return;
// request id lets the server recognise a resent redemption
pending=UUID.randomUUID().toString().replace("-","");pendingCommand="seasonal redeem "+selected.key()+" "+IDS[rewards.getSelectedIndex()]+" "+pending;sentAt=System.currentTimeMillis();
// The reward choice, festival list and button stay disabled until update sees the matching REQUEST
// reply, so the pending command cannot change before a resend.
redeem.setEnabled(false);rewards.setEnabled(false);festivals.setEnabled(false);redeem.setText("Processing…");feedback.setText("Redeeming your selected reward…");send.accept(pendingCommand);}
/**
 * Takes the token balance from a details line starting "Tokens: N.", so "Tokens: 40." shows 40.
 * The text is replaced only when it changed, with the caret clamped to the new length so the
 * reading position survives refreshes. Keys starting christmas-nightmare- hide seasonal's second
 * component, the reward chooser, and turn Join into a directions button. Artwork is cached by the
 * key without its dash and four-digit suffix. On a miss it asks the first asset store, passing a
 * callback that reruns selected on the event thread.
 */
void selected(){Festival f=festivals.getSelectedValue();if(calendar&&f!=null){Matcher m=Pattern.compile("(?m)^Tokens: ([0-9]+)\\.").matcher(f.details());tokenBalance.setText(m.find()?"Festival tokens: "+m.group(1):"Festival tokens: unavailable — Refresh");String text=introduction+f.name()+"\n"+f.details();if(!details.getText().equals(text)){int caret=details.getCaretPosition();details.setText(text);details.setCaretPosition(Math.min(caret,details.getDocument().getLength()));}join.setEnabled(f.status().equals("LIVE"));redeem.setEnabled(pending.isEmpty()&&!f.status().equals("UPCOMING"));boolean stockings=f.key().startsWith("christmas-nightmare-");seasonal.getComponent(1).setVisible(!stockings);if(stockings){Matcher stockingBalance=Pattern.compile("Stockings held: ([0-9]+)").matcher(f.details());tokenBalance.setText(stockingBalance.find()?"Christmas stockings: "+stockingBalance.group(1):"Christmas stockings");redeem.setEnabled(false);rewards.setEnabled(false);join.setText("Entrance directions");join.setEnabled(true);}else{join.setText("Join festival");rewards.setEnabled(pending.isEmpty());}String key=f.key().replaceFirst("-[0-9]{4}$","");if(artwork.containsKey(key))art.setIcon(artwork.get(key));else{art.setIcon(null);synchronized(AssetStore101.class){if(!AssetStore101.STORES.isEmpty()){BufferedImage image=AssetStore101.STORES.values().iterator().next().image(key.equals("christmas-nightmare")?"assets/scenery/titan45/christmas189_village.jpg":"assets/scenery/events98/holiday175_"+key+".png",()->SwingUtilities.invokeLater(this::selected));if(image!=null){ImageIcon icon=new ImageIcon(image.getScaledInstance(300,150,Image.SCALE_SMOOTH));artwork.put(key,icon);art.setIcon(icon);}}}}}}
/**
 * Calls from other threads are reposted to the event thread. A reply line "REQUEST <pending>
 * <message>" ends the pending redemption and shows the message, and selected later re-enables the
 * redeem button. Any block not starting "SEASONAL EVENTS" is shown verbatim with the art hidden.
 */
void update(String value){if(!SwingUtilities.isEventDispatchThread()){SwingUtilities.invokeLater(()->update(value));return;}calendar=value.startsWith("SEASONAL EVENTS");seasonal.setVisible(calendar);festivals.setVisible(calendar);if(!pending.isEmpty())for(String line:value.split("\\n"))if(line.startsWith("REQUEST "+pending+" ")){feedback.setText(line.substring(("REQUEST "+pending+" ").length()));pending="";pendingCommand="";rewards.setEnabled(true);festivals.setEnabled(true);redeem.setText("Redeem reward");break;}if(!calendar){if(!details.getText().equals(value))details.setText(value);art.setIcon(null);art.setVisible(false);revalidate();repaint();return;}art.setVisible(true);introduction="";List<Festival>next=new ArrayList<>();String selectedKey="",id="",name="",status="";StringBuilder text=new StringBuilder();
// A festival header is "key | name | status", where key is lowercase letters and dashes ending in
// a dash and four digits; the split limit of 3 keeps any further " | " inside the status. Lines
// before the first header become introduction, later lines become the previous festival's details,
// and REQUEST lines are dropped.
for(String line:value.split("\\n")){String[]item=line.split(" \\| ",3);if(item.length==3&&item[0].matches("[a-z-]+-[0-9]{4}")){if(!id.isEmpty())next.add(new Festival(id,name,status,text.toString()));if(id.isEmpty())introduction=text.toString();id=item[0];name=item[1];status=item[2];text.setLength(0);}else if(!line.startsWith("REQUEST "))text.append(line).append('\n');}
// Sorting puts LIVE first, REDEEM second and everything else last, and because the sort is stable,
// server order holds within each group. The model is rebuilt only if its size or any record
// differs. The old selection is restored by key and falls back to index 0, then selected runs once
// with updating already cleared.
if(!id.isEmpty())next.add(new Festival(id,name,status,text.toString()));next.sort(Comparator.comparingInt(f->f.status().equals("LIVE")?0:f.status().equals("REDEEM")?1:2));selectedKey=festivals.getSelectedValue()==null?"":festivals.getSelectedValue().key();boolean changed=model.size()!=next.size();for(int i=0;!changed&&i<next.size();i++)changed=!model.get(i).equals(next.get(i));if(changed){updating=true;model.clear();next.forEach(model::addElement);int restore=0;for(int i=0;i<model.size();i++)if(model.get(i).key().equals(selectedKey))restore=i;if(!model.isEmpty())festivals.setSelectedIndex(restore);updating=false;}selected();revalidate();repaint();}
/**
 * update detects changes through record equality over all four fields; toString joins name and
 * status.
 */
record Festival(String key,String name,String status,String details){@Override public String toString(){return name+"  ·  "+status;}}}
