/*
 * Collects the gift-note frames the server streams for one client panel and shows them as a
 * scrollable list of cards in a dialog. A static handler buffers the frames between a begin marker
 * and an end marker in a per-panel instance. The end marker rebuilds the dialog content from that
 * buffer. Reopening is a request through the group window's sender, and the reply comes back
 * through the same handler.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class GiftNotesView217 {
    /**
     * Keyed weakly by panel, so a discarded panel does not stay reachable through its view and
     * buffered rows.
     */
    static final Map<ClientPanel, GiftNotesView217> ALL = new WeakHashMap<>();
    final ClientPanel client; final List<Wire.Frame> rows = new ArrayList<>(); TitanDialog dialog;
    GiftNotesView217(ClientPanel client) { this.client = client; }
    /**
     * Returns false for any op outside the GIFT_NOTES_ prefix so the caller can offer the frame
     * elsewhere. Every prefixed op is consumed, even unknown ones.
     */
    static boolean receive(ClientPanel client, Wire.Frame fr) {
        if (!fr.op().startsWith("GIFT_NOTES_")) return false;
        GiftNotesView217 view = ALL.computeIfAbsent(client, GiftNotesView217::new);
        switch (fr.op()) {
            // The begin marker clears the previous list, so each begin-to-end sequence replaces
            // the notes rather than appending to them.
            case "GIFT_NOTES_BEGIN" -> view.rows.clear();
            case "GIFT_NOTES_NOTE" -> view.rows.add(fr);
            case "GIFT_NOTES_END" -> view.show();
            default -> { }
        }
        return true;
    }
    static void open(ClientPanel client) { GroupWindow209.send(client, "\\gift_notes217"); }
    JPanel content() {
        JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.add(new JLabel("Your 20 most recent wrapped gift cards. Items are already in your inventory."));
        if (rows.isEmpty()) p.add(new JLabel("No wrapped gifts received yet."));
        for (Wire.Frame fr : rows) {
            JPanel card = new JPanel(new BorderLayout(12, 8));
            // Each card's border colour comes from field 3. The body text uses fields 0, 2, 1 and
            // 4 in that order.
            card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(CharacterStyle217.colour(fr.at(3)), 2), BorderFactory.createEmptyBorder(12, 12, 12, 12)));
            JTextArea body = new JTextArea("From " + fr.at(0) + "\n" + fr.at(2) + " x " + fr.at(1) + "\n\n" + fr.at(4));
            body.setEditable(false); body.setLineWrap(true); body.setWrapStyleWord(true); body.setRows(5); card.add(body, BorderLayout.CENTER);
            // The seal image is looked up again for every card. When it is null the card simply
            // has no left-hand picture.
            BufferedImage seal = ((ClassicSkin) ProClient176.field(client, "skin")).image("item217-style-wrap.png");
            if (seal != null) card.add(new JLabel(new ImageIcon(seal.getScaledInstance(80, 80, java.awt.Image.SCALE_SMOOTH))), BorderLayout.WEST);
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 210)); p.add(Box.createVerticalStrut(12)); p.add(card);
        }
        TitanTheme.apply(p); return p;
    }
    void show() {
        // A dialog closed by the user is disposed and stops being displayable, so the next show
        // builds a fresh one. An open dialog is reused and only gets new content.
        if (dialog == null || !dialog.isDisplayable()) {
            dialog = new TitanDialog(SwingUtilities.getWindowAncestor(client), "Gift notes");
            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); dialog.setSize(700, 600);
            dialog.setLocationRelativeTo(client);
        }
        // The panel is rebuilt from the rows on every call, so repeated end markers redraw the
        // current list.
        JScrollPane scroll = new JScrollPane(content()); scroll.getVerticalScrollBar().setUnitIncrement(24);
        dialog.setContentPane(scroll); dialog.setVisible(true);
    }
}
