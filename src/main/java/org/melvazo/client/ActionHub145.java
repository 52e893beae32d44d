/*
 * Turns the items of a popup menu into a searchable, categorised grid of cards inside a scrolling
 * panel. The constructor copies the menu's top-level items once and builds a category sidebar and
 * a search field. Both the sidebar buttons and the callback handed to ServiceUi145.search rebuild
 * the grid through refresh. The shared state is the selected category, the search text and the
 * copied item list. Each card's button acts on the original menu item, and submenus are handed to
 * the nested callback.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

final class ActionHub145 extends JPanel {
    /**
     * Content holder for the scroll pane that always matches the viewport's width, so the cards
     * wrap into the visible width and scroll only vertically.
     */
    static final class WidthPanel extends JPanel implements Scrollable {
        WidthPanel(){super(new BorderLayout());setBackground(ServiceUi145.BG);} public Dimension getPreferredScrollableViewportSize(){return getPreferredSize();}
        /**
         * A page step is the viewport height less one 24-pixel line, never below 24; a 400-pixel
         * view pages by 376.
         */
        public int getScrollableUnitIncrement(Rectangle v,int o,int d){return 24;} public int getScrollableBlockIncrement(Rectangle v,int o,int d){return Math.max(24,v.height-24);}
        public boolean getScrollableTracksViewportWidth(){return true;} public boolean getScrollableTracksViewportHeight(){return false;}
    }
    /**
     * A GridLayout with zero rows grows by as many rows as needed; the resize listener switches
     * its column count between one and two.
     */
    final JTextField search=new JTextField(); final JPanel cards=ServiceUi145.panel(new GridLayout(0,2,12,12)); private JScrollPane scroller;
    /**
     * category starts as the first sidebar name, so that button begins selected. items holds the
     * menu entries copied in the constructor and is not added to anywhere else.
     */
    private String category="Events & activities"; private final List<JMenuItem> items=new ArrayList<>(); private final Consumer<JMenu> nested;
    /**
     * Keyword tests run in order and the first hit wins, so "Admin event" is Staff and "Clan map"
     * is Clan & social; a name matching none falls into Combat & character. Lower-casing with the
     * root locale keeps matching independent of the user's locale.
     */
    static String category(String n){var x=n.toLowerCase(Locale.ROOT); if(x.contains("staff")||x.contains("admin"))return"Staff"; if(x.contains("event")||x.contains("shattered")||x.contains("expedition")||x.contains("adventure")||x.contains("fortress")||x.contains("competition"))return"Events & activities"; if(x.contains("clan")||x.contains("player")||x.contains("chat")||x.contains("social"))return"Clan & social"; if(x.contains("mount")||x.contains("road home")||x.contains("map")||x.contains("travel"))return"Travel & mounts"; if(x.contains("recipe")||x.contains("bestiary")||x.contains("buyback")||x.contains("profession")||x.contains("inventory")||x.contains("loot"))return"Crafting & discovery"; return"Combat & character";}
    /**
     * Only direct JMenuItem children are taken, so separators and other components are skipped;
     * submenus count as items because JMenu extends JMenuItem.
     */
    ActionHub145(JPopupMenu menu,Consumer<JMenu>nested){super(new BorderLayout(16,16)); this.nested=nested; setBackground(ServiceUi145.BG); setBorder(BorderFactory.createEmptyBorder(14,14,14,14)); setPreferredSize(new Dimension(1080,670)); add(ServiceUi145.heading("More actions","Activities, combat, travel and services in one place"),BorderLayout.NORTH); for(var c:menu.getComponents())if(c instanceof JMenuItem it)items.add(it);
        // The Staff button is left out when no copied item classifies as Staff. The ButtonGroup
        // keeps one button selected, and each click stores its name and rebuilds the grid.
        var nav=ServiceUi145.panel(new GridLayout(0,1,0,8)); var group=new ButtonGroup(); for(var name:List.of("Events & activities","Combat & character","Travel & mounts","Crafting & discovery","Clan & social","Staff","All actions")){if(name.equals("Staff")&&items.stream().noneMatch(it->category(it.getText()).equals(name)))continue; JToggleButton b=new JToggleButton(name); b.setFont(new Font("Dialog",Font.PLAIN,16)); b.setMargin(new Insets(12,8,12,8)); b.setSelected(name.equals(category)); ServiceUi145.nav(b); group.add(b); nav.add(b); b.addActionListener(e->{category=name; refresh();});} var side=ServiceUi145.panel(new BorderLayout()); side.setPreferredSize(new Dimension(205,0)); side.add(nav,BorderLayout.NORTH); add(side,BorderLayout.WEST);
        // The viewport listener picks one column below 600 pixels of width and two otherwise. It
        // revalidates only when the count actually changes, so repeated resizes with the same
        // result trigger no extra layout. The closing refresh fills the grid before first display.
        var main=ServiceUi145.panel(new BorderLayout(10,10)); search.setName("Find an action"); search.setToolTipText("Search every category"); var top=ServiceUi145.panel(new BorderLayout(10,0)); top.add(ServiceUi145.label("Find an action",14),BorderLayout.WEST); top.add(search); main.add(top,BorderLayout.NORTH); var content=new WidthPanel(); content.add(cards,BorderLayout.NORTH); scroller=new JScrollPane(content); scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); scroller.getVerticalScrollBar().setUnitIncrement(24); scroller.getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE); scroller.getViewport().addComponentListener(new ComponentAdapter(){public void componentResized(ComponentEvent e){GridLayout g=(GridLayout)cards.getLayout(); int cols=scroller.getViewport().getWidth()<600?1:2; if(g.getColumns()!=cols){g.setColumns(cols);cards.revalidate();}}}); main.add(scroller); add(main); ServiceUi145.search(search,this::refresh); refresh();}
    void refresh(){cards.removeAll(); var q=search.getText().strip().toLowerCase(Locale.ROOT);
        // A non-empty query searches every category and ignores the selected one; an empty query
        // matches every text, so the category alone filters. Open passes a JMenu to the nested
        // consumer and clicks any other item. The button's enabled state is copied only when the
        // card is built.
        for(var it:items)if(it.getText().toLowerCase(Locale.ROOT).contains(q)&&(!q.isEmpty()||category.equals("All actions")||category(it.getText()).equals(category))){var panel=ServiceUi145.panel(new BorderLayout(8,10)); panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(84,66,103)),BorderFactory.createEmptyBorder(16,16,16,16))); var title=ServiceUi145.prose(it.getText()); title.setForeground(ServiceUi145.TEXT); title.setFont(new Font("Georgia",Font.PLAIN,21)); title.setRows(2); title.setFocusable(false); panel.add(title,BorderLayout.NORTH); panel.add(ServiceUi145.label(category(it.getText()),13)); var open=ServiceUi145.button("Open",()->{if(it instanceof JMenu m)nested.accept(m); else it.doClick();}); open.setName(it.getText()); open.setEnabled(it.isEnabled()); panel.add(open,BorderLayout.SOUTH); cards.add(panel);}
        // The scroll reset runs on a later event-queue turn, after the revalidation queued here,
        // so a new result list starts at the top.
        if(cards.getComponentCount()==0)cards.add(ServiceUi145.label("No matching actions.",16)); cards.revalidate(); cards.repaint(); SwingUtilities.invokeLater(()->{if(scroller!=null)scroller.getViewport().setViewPosition(new Point(0,0));});}
}
