/*
 * Shows chat in one tab per channel and sends typed lines for the selected tab through the send
 * callback. append routes each incoming line by its bracketed prefix and writes it into its own
 * tab and also into World, so World mirrors every visible channel. It also marks player names as
 * clickable text. The owner replaces the callback fields after construction. linkPane reads the
 * attributes append stores to decide which callback a click triggers.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class ChannelChat extends JPanel{
    /**
     * The defaults do nothing and link no names, so the panel works before real behaviour is wired
     * in.
     */
    Predicate<String> knownName=name->false;Consumer<String> privateAction=name->{},infoAction=name->{},publicAction=name->{};BiConsumer<JPopupMenu,String> contextActions=(menu,name)->{};Supplier<String> selfName=()->"";
    /**
     * Clicks are resolved through character attributes, not text, so only spans that append tagged
     * with a player name react.
     */
    void linkPane(JTextPane pane){pane.addMouseListener(new MouseAdapter(){public void mouseClicked(MouseEvent e){int at=pane.viewToModel2D(e.getPoint());if(at<0||!(pane.getStyledDocument().getCharacterElement(at).getAttributes().getAttribute("player69") instanceof String name))return;
        // A left click on a name in a private line messages the stored other party, and elsewhere
        // it triggers publicAction. A right click offers private message and information entries,
        // then lets contextActions add more before the menu shows.
        if(SwingUtilities.isLeftMouseButton(e))if(pane.getStyledDocument().getCharacterElement(at).getAttributes().getAttribute("private123") instanceof String who)privateAction.accept(who);else publicAction.accept(name);
        else if(SwingUtilities.isRightMouseButton(e)){JPopupMenu menu=new JPopupMenu();JMenuItem send=new JMenuItem("Private message "+name),view=new JMenuItem("View information");send.addActionListener(event->privateAction.accept(name));view.addActionListener(event->infoAction.accept(name));menu.add(send);menu.add(view);contextActions.accept(menu,name);menu.show(pane,e.getX(),e.getY());}}});}
    final JTabbedPane tabs=new JTabbedPane();final Map<String,JTextPane> panes=new LinkedHashMap<>();final JTextField input=new JTextField();final JButton say=new JButton("SAY");
    ChannelChat(BiConsumer<String,String> send){
        super(new BorderLayout());setBackground(TitanTheme.FIELD);
        // All eight panes exist from the start even when their tab is hidden, so access changes
        // only attach or detach a tab.
        for(String name:List.of("World","Trade","Private","Party","Clan","Alliance","Staff","Council")){JTextPane pane=new JTextPane();pane.setEditable(false);pane.setFont(new Font("Segoe UI Emoji",Font.PLAIN,13));pane.setBackground(getBackground());linkPane(pane);panes.put(name,pane);tabs.addTab(name,new JScrollPane(pane));}
        setStaffAccess(false);setCouncilAccess(false);add(tabs);JPanel bar=new JPanel(new BorderLayout());bar.add(say,BorderLayout.WEST);bar.add(input);bar.add(ChatEmoji.button(input),BorderLayout.EAST);add(bar,BorderLayout.SOUTH);
        // The selected tab's title is used as the channel. Input that is blank after stripping is
        // ignored, and the field is cleared only after a send.
        Runnable s=()->{String text=input.getText().strip();if(!text.isEmpty()){send.accept(tabs.getTitleAt(tabs.getSelectedIndex()),text);input.setText("");}};
        // The SAY popup is rebuilt each time it opens so it lists exactly the tabs present then.
        // It selects by title because indexes shift when the Staff or Council tab comes and goes.
        JPopupMenu menu=new JPopupMenu();menu.addPopupMenuListener(new PopupMenuListener(){public void popupMenuCanceled(PopupMenuEvent e){}public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}public void popupMenuWillBecomeVisible(PopupMenuEvent e){menu.removeAll();for(int i=0;i<tabs.getTabCount();i++){String name=tabs.getTitleAt(i);JMenuItem item=new JMenuItem(name);item.addActionListener(event->tabs.setSelectedIndex(tabs.indexOfTab(name)));menu.add(item);}}});say.setComponentPopupMenu(menu);say.addActionListener(e->s.run());input.addActionListener(e->s.run());
    }
    /**
     * Matches either a bare tag or a tag followed by a colon and detail, so a line starting with
     * the Clan tag plus a colon goes to Clan. The Group tag maps to Party, and any other line goes
     * to World.
     */
    static String channel(String text){for(String name:List.of("Trade","Private","Clan","Alliance","Staff","Council"))if(text.startsWith("["+name+"]")||text.startsWith("["+name+": "))return name;return text.startsWith("[Group]")?"Party":"World";}
    boolean staffAccess,councilAccess;
    /**
     * Revoking access, as opposed to merely keeping it off, also clears World, because World holds
     * copies of staff lines. A re-added tab goes to the end of the tab row.
     */
    void setStaffAccess(boolean enabled){boolean revoked=staffAccess&&!enabled;staffAccess=enabled;int i=tabs.indexOfTab("Staff");if(!enabled&&i>=0)tabs.removeTabAt(i);else if(enabled&&i<0)tabs.addTab("Staff",new JScrollPane(panes.get("Staff")));if(!enabled){panes.get("Staff").setText("");if(revoked)panes.get("World").setText("");}}
    /**
     * revoked implies that enabled is false, so clearing World outside that branch behaves the
     * same as in setStaffAccess.
     */
    void setCouncilAccess(boolean enabled){boolean revoked=councilAccess&&!enabled;councilAccess=enabled;int i=tabs.indexOfTab("Council");if(!enabled&&i>=0)tabs.removeTabAt(i);else if(enabled&&i<0)tabs.addTab("Council",new JScrollPane(panes.get("Council")));if(!enabled)panes.get("Council").setText("");if(revoked)panes.get("World").setText("");}
    void clear(){for(JTextPane pane:panes.values())pane.setText("");input.setText("");}
    void append(String text,Color color){append(text,color,"");}
    /**
     * Lines for a hidden Staff or Council channel are dropped entirely and never reach World.
     * World lines are written into World once; all other lines go through the loop below.
     */
    void append(String text,Color color,String prefix){if(channel(text).equals("Staff")&&!staffAccess||channel(text).equals("Council")&&!councilAccess)return;if(channel(text).equals("World")){JTextPane pane=panes.get("World");StyledDocument document=pane.getStyledDocument();SimpleAttributeSet a=new SimpleAttributeSet();StyleConstants.setForeground(a,color);try{int before=document.getLength();ChatEmoji.insert(document,prefix+text+"\n",a);
            // Names come from the text before the first colon-space, after the leading tag is
            // stripped, split on the arrow. Private lines link every name, while other lines link
            // only names knownName accepts. If the reader is Beta, the line Alpha → Beta links
            // both names to Alpha, so either click replies to the other party. Offsets use the
            // name's first occurrence in the stripped text, shifted past the prefix and tag.
            String clean=text.replaceFirst("^\\[[^\\]]+\\] ","");int colon=clean.indexOf(": ");if(colon>0)for(String name:clean.substring(0,colon).split(" → "))if(channel(text).equals("Private")||knownName.test(name)){SimpleAttributeSet link=new SimpleAttributeSet(a);link.addAttribute("player69",name);if(channel(text).equals("Private")){String[] names=clean.substring(0,colon).split(" → ",2);String other=name;if(name.equalsIgnoreCase(selfName.get())&&names.length==2)other=names[0].equalsIgnoreCase(name)?names[1]:names[0];link.addAttribute("private123",other);}StyleConstants.setUnderline(link,true);StyleConstants.setForeground(link,new Color(176,145,237));document.setCharacterAttributes(before+prefix.length()+text.length()-clean.length()+clean.indexOf(name),name.length(),link,false);}
            // Once a pane passes 40000 characters, its oldest 10000 are removed. An invalid offset
            // is rethrown as IllegalStateException.
            if(document.getLength()>40000)document.remove(0,10000);}catch(BadLocationException e){throw new IllegalStateException(e);}ClientPanel.followChat(pane);return;}
        // Non-World lines go to their own pane and to World. Each pane gets its own attribute set
        // and its own offset base.
        for(String name:List.of(channel(text),"World")){JTextPane pane=panes.get(name);StyledDocument document=pane.getStyledDocument();SimpleAttributeSet a=new SimpleAttributeSet();StyleConstants.setForeground(a,color);try{int before=document.getLength();ChatEmoji.insert(document,prefix+text+"\n",a);
            String clean=text.replaceFirst("^\\[[^\\]]+\\] ","");int colon=clean.indexOf(": ");if(colon>0)for(String playerName:clean.substring(0,colon).split(" → "))if(channel(text).equals("Private")||knownName.test(playerName)){SimpleAttributeSet link=new SimpleAttributeSet(a);link.addAttribute("player69",playerName);if(channel(text).equals("Private")){String[] names=clean.substring(0,colon).split(" → ",2);String other=playerName;if(playerName.equalsIgnoreCase(selfName.get())&&names.length==2)other=names[0].equalsIgnoreCase(playerName)?names[1]:names[0];link.addAttribute("private123",other);}StyleConstants.setUnderline(link,true);StyleConstants.setForeground(link,new Color(176,145,237));document.setCharacterAttributes(before+prefix.length()+text.length()-clean.length()+clean.indexOf(playerName),playerName.length(),link,false);}
            // The same trimming and follow step runs for each of the two panes.
            if(document.getLength()>40000)document.remove(0,10000);}catch(BadLocationException e){throw new IllegalStateException(e);}ClientPanel.followChat(pane);}}
}
