/*
 * Shows a searchable list of online players. refresh stores a copy of the roster, and both refresh
 * and every search edit call filter, which OnlineRoster implements to rebuild the list model. The
 * constructor first builds a plain top bar and renderer, then OnlineRoster.install replaces both,
 * so its settings win. Profile, private-message and extra menu actions are callbacks that start as
 * no-ops until callers replace them, and mentorAction attaches the right-click menu that uses
 * them.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

final class OnlinePlayers extends JPanel {
    final DefaultListModel<Wire.Frame> model = new DefaultListModel<>(); final JList<Wire.Frame> list = new JList<>(model);
    final JTextField search = new JTextField(); final JLabel playerCount = new JLabel("Online players: 0");
    /**
     * players holds the whole unfiltered roster, while the model holds only the rows that pass the
     * filter.
     */
    List<Wire.Frame> players = List.of(); final ClassicSkin skin; Consumer<String> profileAction = name -> { }, privateAction = name -> { };
    BiConsumer<JPopupMenu,String> contextActions = (menu,name) -> { };
    OnlinePlayers(ClassicSkin skin) { super(new BorderLayout(4, 4)); this.skin = skin; setBackground(TitanTheme.BACK);
        JPanel top = new JPanel(new BorderLayout()); top.add(new JLabel("Search"), BorderLayout.NORTH); top.add(search); top.add(playerCount, BorderLayout.SOUTH); add(top, BorderLayout.NORTH);
        list.setFixedCellHeight(26); list.setFont(new Font("Arial",Font.PLAIN,15)); search.setToolTipText("Find online players"); add(new JScrollPane(list));
        // This renderer and the cell height set above are overwritten by OnlineRoster.install at
        // the end of the constructor.
        list.setCellRenderer((l,value,index,selected,focus)->row(value, selected));
        // Every document change, including each typed character, runs the filter again.
        search.getDocument().addDocumentListener(new DocumentListener(){public void insertUpdate(DocumentEvent e){filter();} public void removeUpdate(DocumentEvent e){filter();} public void changedUpdate(DocumentEvent e){filter();}});
        OnlineRoster.install(this);
    }
    /**
     * Builds one popup with two fixed items, the mentor offer and view info. On each popup trigger
     * it selects the row under the pointer, trims the menu back to those two items, then adds a
     * private-message item and any contextActions items for that player. Both press and release
     * are checked because platforms raise the trigger on either. The cell-bounds check matters
     * because locationToIndex returns the nearest row even when the point lies below the last one.
     */
    void mentorAction(Consumer<String> mentor) { JPopupMenu operation=new JPopupMenu(); JMenuItem item=new JMenuItem("Offer to be mentor"); item.addActionListener(e->{Wire.Frame value=list.getSelectedValue();if(value!=null)mentor.accept(value.at(0));}); operation.add(item); JMenuItem details=new JMenuItem("View info"); details.addActionListener(e->{Wire.Frame value=list.getSelectedValue();if(value!=null)profileAction.accept(value.at(0));}); operation.add(details); list.addMouseListener(new MouseAdapter(){void show(MouseEvent e){if(!e.isPopupTrigger())return;int row=list.locationToIndex(e.getPoint());if(row<0||!list.getCellBounds(row,row).contains(e.getPoint()))return;list.setSelectedIndex(row);while(operation.getComponentCount()>2)operation.remove(2);String name=list.getSelectedValue().at(0);JMenuItem whisper=new JMenuItem("Private message");whisper.addActionListener(x->privateAction.accept(name));operation.add(whisper);contextActions.accept(operation,name);operation.show(list,e.getX(),e.getY());}@Override public void mousePressed(MouseEvent e){show(e);} @Override public void mouseReleased(MouseEvent e){show(e);} }); }
    /**
     * Returns an empty string instead of failing when the frame has too few fields, e.g. index 5
     * on a three-field frame.
     */
    static String at(Wire.Frame frame,int index){return frame.fields().size()>index?frame.at(index):"";}

    /**
     * An equal roster skips the rebuild. List.copyOf stores an immutable copy, so later changes to
     * the caller's list have no effect here.
     */
    void refresh(List<Wire.Frame> rows) { if(players.equals(rows)) return; players=List.copyOf(rows); filter(); }
    void filter() { OnlineRoster.filter(this); }

    void icon(JPanel target, String key) { icon(target, key, 40); }

    /**
     * Adds nothing when the skin has no image for the key; otherwise the image is scaled to an
     * iconSize square.
     */
    void icon(JPanel target, String key, int iconSize) {

        BufferedImage image = skin.image(key);

        if (image != null) target.add(new JLabel(new ImageIcon(image.getScaledInstance(iconSize, iconSize, Image.SCALE_SMOOTH))));

    }

    JPanel row(Wire.Frame player, boolean selected) {

        return PublicStyle223.row(PlayerRows173.row(this, player, selected), player);

    }

}
