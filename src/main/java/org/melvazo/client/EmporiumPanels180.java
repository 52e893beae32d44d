/*
 * Builds the Swing pages and rows for the emporium screens: the offer list and offer details, the
 * monthly pass page, artifact package pickers, and a read-only text inspection dialog. Offer
 * frames are read by field index: 0 is the id, 1 the category, 2 the title, 3 the summary and 4
 * the end time in epoch milliseconds. Every button works the same way: it changes state on the
 * owner (offerTab, selectedOffer180, message) and then calls owner.drawOffers(), which rebuilds
 * the whole page through offers(). Package claims and pass actions leave through owner.send and
 * owner.request.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactFormula;

/**
 * Offers, pass and collection panels, plus a scroll panel that tracks the viewport width.
 */
final class EmporiumPanels180 {
    /**
     * A scroll pane content panel that follows the viewport's width, so rows stretch or wrap to
     * the visible width instead of scrolling sideways, while its height stays free so content
     * scrolls vertically.
     */
    static class WidthPanel extends JPanel implements Scrollable {
        WidthPanel() { setOpaque(true); setBackground(EmporiumArt178.BG); }
        @Override protected void addImpl(Component c, Object constraints, int index) {
            // Every JComponent child is forced to left alignment before it is added, so stacked
            // rows line up along the left edge in layouts that honour alignmentX; other components
            // are added unchanged.
            if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
            super.addImpl(c, constraints, index);
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return new Dimension(750, 550); }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
        @Override public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 24; }
        /**
         * A page scroll moves one viewport height less one 24-pixel unit, so one unit of overlap
         * stays on screen; the floor of 24 keeps a small viewport, such as 30 pixels tall, moving
         * 24 rather than 6.
         */
        @Override public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return Math.max(24, v.height - 24); }
    }

    /**
     * One column keeps the area's own preferred width tiny, so the surrounding layout decides its
     * width; the minimum height is rows times 20, so 3 rows reserve 60 pixels.
     */
    static JTextArea copy(String s, int rows) {
        JTextArea a = EmporiumArt178.paragraph(s); a.setRows(rows); a.setColumns(1);
        a.setMinimumSize(new Dimension(0, rows * 20)); return a;
    }

    /**
     * Builds a fixed 255-pixel-tall row with 110-pixel art on the left, and the title, summary and
     * controls on the right; the maximum width is unbounded so the row fills the width of a
     * WidthPanel.
     */
    static JPanel collectionRow(String name, String file, String summary, JPanel controls) {
        JPanel row = EmporiumArt178.panel(new BorderLayout(16, 10));
        row.setBorder(BorderFactory.createCompoundBorder(new EmporiumExact178.FrameBorder(9),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        JPanel art = EmporiumArt178.panel(new java.awt.GridBagLayout()); art.add(EmporiumArt178.art(file,110,110));
        row.add(art, BorderLayout.WEST);
        JPanel text = EmporiumArt178.panel(new BorderLayout(4,5));
        JTextArea title = copy(name,2);
        title.setForeground(EmporiumArt178.GOLD); title.setFont(EmporiumArt178.FONT.deriveFont(21f));
        text.add(title,BorderLayout.NORTH); text.add(copy(summary,3));
        // The caller's layout on controls is replaced; zero rows lets the grid grow by rows of
        // two, so five controls fill three rows.
        controls.setLayout(new GridLayout(0,2,8,8));
        text.add(controls,BorderLayout.SOUTH); row.add(text);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setPreferredSize(new Dimension(700,255)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE,255));
        row.setMinimumSize(new Dimension(0,255)); return row;
    }

    static JPanel offerRow(Emporium178 owner, Wire.Frame offer) {
        JPanel row = EmporiumArt178.panel(new BorderLayout(12,6));
        row.setBorder(BorderFactory.createCompoundBorder(new EmporiumExact178.FrameBorder(9), BorderFactory.createEmptyBorder(8,8,8,8)));
        // The picture is chosen by category first and only then by the id "double"; any other
        // offer gets the castle image.
        String file = offer.at(1).equals("Artifact packages") ? "item-pro176-weapons-eclipse.png" : offer.at(0).equals("double") ? "shattered136-titanium.png" : "command-castle130.png";
        JPanel art = EmporiumArt178.panel(new java.awt.GridBagLayout()); art.add(EmporiumArt178.art(file,70,70));
        row.add(art,BorderLayout.WEST);
        JPanel text = EmporiumArt178.panel(new BorderLayout(4,2));
        JTextArea title = copy(offer.at(2),1); title.setFont(EmporiumArt178.FONT.deriveFont(21f)); title.setForeground(EmporiumArt178.GOLD);
        text.add(title,BorderLayout.NORTH);
        // A summary longer than 125 characters is cut to its first 122 plus "...", so it comes out
        // at exactly 125; for example, a 200-character summary shows 122 characters and the dots.
        String summary = offer.at(3); text.add(copy(summary.length() > 125 ? summary.substring(0,122)+"..." : summary,2));
        JPanel bottom = EmporiumArt178.panel(new BorderLayout(8,0));
        bottom.add(EmporiumArt178.text("Ends " + Emporium178.date(offer.at(4)),15));
        // Stores this offer's id as the selection and redraws; offers() then shows the detail view
        // only if the offer has not ended by the time of that redraw.
        bottom.add(EmporiumArt178.button("View details", () -> { owner.selectedOffer180 = offer.at(0); owner.drawOffers(); }), BorderLayout.EAST);
        text.add(bottom,BorderLayout.SOUTH);
        row.add(text); row.setPreferredSize(new Dimension(700,154)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE,154));
        row.setMinimumSize(new Dimension(0,154)); return row;
    }

    static JPanel inspection(String text) {
        JPanel panel = EmporiumArt178.panel(new BorderLayout());
        JTextArea area = copy(text, 12); area.setFocusable(true);
        panel.add(EmporiumArt178.scroll(area));
        panel.setPreferredSize(new Dimension(560,330));
        return panel;
    }

    /**
     * Application-modal, so setVisible blocks the caller until Close or the window's close button
     * disposes the dialog.
     */
    static void inspect(Component owner, String title, String text) {
        Window parent = SwingUtilities.getWindowAncestor(owner);
        JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel content = EmporiumArt178.panel(new BorderLayout(12,12));
        content.setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
        content.add(inspection(text));
        content.add(EmporiumArt178.button("Close", dialog::dispose), BorderLayout.SOUTH);
        dialog.setContentPane(content); dialog.pack();
        Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The packed size is overridden with at most 620 by 460, shrunk to the usable screen area
        // minus 40 and 60 pixels; on a 500-pixel-wide screen area the width becomes 460. Centring
        // comes after sizing so it uses the final size.
        dialog.setSize(Math.min(620,b.width - 40), Math.min(460,b.height - 60));
        dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
    }

    static JPanel pass(Emporium178 owner) {
        JPanel panel = owner.page("Monthly Titanium Pass", "One simple pass. No automatic billing.");
        JPanel offer = EmporiumArt178.panel(new BorderLayout(16,12));
        offer.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        offer.add(EmporiumArt178.art("item-pro176-frame-eclipse.png",120,120), BorderLayout.WEST);
        offer.add(copy("250 Titanium total\n100 immediately + 5 daily for 30 days\n$15.00 USD",4));
        offer.setMaximumSize(new Dimension(Integer.MAX_VALUE,165)); panel.add(offer);
        panel.add(copy("Collect missed days together. Claims remain available for 30 days after expiry. Additional purchases extend your schedule. Double-Titanium and artifact purchase promotions do not apply.",5));
        // The checkout request is sent only on YES; NO or closing the prompt does nothing.
        JButton buy = EmporiumArt178.button("Review pass purchase", () -> { if (JOptionPane.showConfirmDialog(owner, "Open secure checkout for a $15 USD pass? No automatic renewal.", "Monthly Titanium Pass", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) owner.request("pass checkout"); });
        // Buying stays disabled until owner.passReady is true, while the claim button below is
        // always enabled.
        buy.setEnabled(owner.passReady); panel.add(buy);
        panel.add(Box.createVerticalStrut(16)); panel.add(EmporiumArt178.text("Pass status",23));
        JScrollPane passStatus = EmporiumArt178.scroll(copy(owner.passText,5));
        passStatus.setPreferredSize(new Dimension(600,130)); passStatus.setMaximumSize(new Dimension(Integer.MAX_VALUE,130)); panel.add(passStatus);
        panel.add(EmporiumArt178.button("Collect available Titanium", () -> owner.request("pass claim")));
        return panel;
    }

    static void offers(Emporium178 owner) {
        // One timestamp is captured so that the expired count, the selected offer check and the
        // list filter all agree on which offers have ended.
        long now = System.currentTimeMillis();
        // An offer counts as expired when its end time is at or before now; a non-numeric end
        // field throws NumberFormatException here.
        owner.expiredCount = owner.offers.stream().filter(o -> Long.parseLong(o.at(4)) <= now).count();
        JPanel panel = owner.page("Current Offers", "Castle deals, artifact packages and Double Titanium in one place.");
        JPanel categories = EmporiumArt178.panel(new GridLayout(0,2,8,8));
        for (String c : List.of("All offers","Castle deals","Artifact packages","Double Titanium")) {
            // Switching tabs clears the selection, so any open detail view falls back to the list.
            JButton b = EmporiumArt178.button(c, () -> { owner.offerTab = c; owner.selectedOffer180 = ""; owner.drawOffers(); });
            if (c.equals(owner.offerTab)) b.setBackground(EmporiumArt178.PURPLE); categories.add(b);
        }
        categories.setMaximumSize(new Dimension(Integer.MAX_VALUE,96)); panel.add(categories); panel.add(Box.createVerticalStrut(10));
        if (!owner.message.isBlank()) panel.add(copy(owner.message,2));
        // A selection applies only while its offer is still active; a selected offer that has
        // expired is ignored and the list is shown instead.
        Wire.Frame selected = owner.offers.stream().filter(o -> o.at(0).equals(owner.selectedOffer180) && Long.parseLong(o.at(4)) > now).findFirst().orElse(null);
        if (selected != null) {
            panel.add(EmporiumArt178.button("Back to offers", () -> { owner.selectedOffer180 = ""; owner.drawOffers(); }));
            panel.add(copy(selected.at(2),2)); panel.add(copy(selected.at(3) + "\nEnds " + Emporium178.date(selected.at(4)),5));
            // The detail action follows the same order as the image choice in offerRow: the
            // artifact category first, then the id "double", then castle offers.
            if (selected.at(1).equals("Artifact packages")) packageDetails(owner, panel, selected);
            else if (selected.at(0).equals("double")) panel.add(EmporiumArt178.button("Buy Titanium", () -> owner.show(1)));
            else panel.add(EmporiumArt178.button("View clan estates", () -> owner.show(5)));
        } else {
            int shown = 0;
            // Lists offers that have not ended and that match the active tab, or every such offer
            // under "All offers"; shown counts them for the empty case.
            for (Wire.Frame offer : owner.offers) if (Long.parseLong(offer.at(4)) > now && (owner.offerTab.equals("All offers") || owner.offerTab.equals(offer.at(1)))) { shown++; EmporiumArt178.panel(new GridLayout(1,1)).add(EmporiumArt178.button("View details", () -> { owner.selectedOffer180 = offer.at(0); owner.drawOffers(); })); panel.add(offerRow(owner,offer)); panel.add(Box.createVerticalStrut(10)); }
            // The placeholder depends on whether the owner's message begins with "Loading".
            if (shown == 0) panel.add(copy(owner.message.startsWith("Loading") ? "Loading active offers…" : "No active offers in this category.",2));
        }
        owner.mount(EmporiumArt178.scroll(panel));
    }

    /**
     * Looks up the full package offer by id among owner.artifactOffers' combo items; if several
     * share the id, the last match is used.
     */
    static void packageDetails(Emporium178 owner, JPanel panel, Wire.Frame basic) {
        ArtifactOffersView166.Offer o = null;
        for (int i = 0; i < owner.artifactOffers.offers.getItemCount(); i++) if (owner.artifactOffers.offers.getItemAt(i).id().equals(basic.at(0))) o = owner.artifactOffers.offers.getItemAt(i);
        if (o == null) { panel.add(copy("Package details are loading. Please refresh.",2)); return; }
        // A final copy of the found offer, so the claim lambda below can capture it.
        ArtifactOffersView166.Offer offer = o;
        List<JComboBox<ArtifactFormula.Spec>> pickers = new ArrayList<>(); int n = 0;
        // Slots are separated by semicolons and the alternatives in a slot by commas, so "a,b;c"
        // makes two pickers, the first offering two items. Ids that ArtifactFormula.parse rejects
        // are dropped; if a slot ends up empty the method stops, and rows already added stay on
        // the panel.
        for (String s : offer.slots().split(";")) {
            JComboBox<ArtifactFormula.Spec> choices = new JComboBox<>();
            for (String id : s.split(",")) { ArtifactFormula.Spec spec = ArtifactFormula.parse(id); if (spec != null) choices.addItem(spec); }
            if (choices.getItemCount() == 0) { panel.add(copy("This package has an unavailable item. Contact support.",2)); return; }
            choices.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean selected,boolean focus) {
                    // The item's name is shown, or blank for anything that is not a Spec, such as
                    // a null value.
                    return super.getListCellRendererComponent(list, value instanceof ArtifactFormula.Spec spec ? spec.name() : "", index, selected, focus);
                }
            });
            JPanel row = EmporiumArt178.panel(new BorderLayout(8,8));
            row.setBorder(BorderFactory.createEmptyBorder(10,0,10,0));
            row.add(EmporiumArt178.text("Item " + (++n),18),BorderLayout.NORTH);
            row.add(choices);
            // Shows the description for the first selected item; the listener below refreshes it
            // whenever the choice changes.
            JTextArea details = copy(ArtifactFormula.description(ArtifactFormula.playable((ArtifactFormula.Spec)choices.getSelectedItem())),4);
            choices.addActionListener(e -> details.setText(ArtifactFormula.description(ArtifactFormula.playable((ArtifactFormula.Spec)choices.getSelectedItem()))));
            row.add(details,BorderLayout.SOUTH);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE,190)); row.setPreferredSize(new Dimension(650,190)); panel.add(row); pickers.add(choices);
        }
        panel.add(EmporiumArt178.button("Claim selected package", () -> {
            // The end time is checked at click time, not when the page was built, so a package
            // that expires while on screen clears the selection and shows the ended message.
            if (System.currentTimeMillis() >= offer.end()) { owner.message = "This offer has ended."; owner.selectedOffer180 = ""; owner.drawOffers(); return; }
            if (JOptionPane.showConfirmDialog(owner, "Claim this bonus package?\nYour purchased Titanium stays in your balance.\nQualifying payments can fund only one package.", "Confirm package", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                // One chosen id per picker, joined with semicolons in slot order, matching the
                // layout of the slots string.
                String chosen = String.join(";", pickers.stream().map(p -> ((ArtifactFormula.Spec)p.getSelectedItem()).id()).toList());
                // A tab-separated payload: the word claim, the offer id, the chosen ids, and the
                // request id that owner.artifactOffers is holding.
                owner.send.accept("ART_OFFER", "claim\t" + offer.id() + "\t" + chosen + "\t" + owner.artifactOffers.requestId);
            }
        }));
        // The last claim result is shown below the claim button, if there is one.
        String result = owner.artifactOffers.result.getText();
        if (result != null && !result.isBlank()) panel.add(copy(result,3));
    }
}
