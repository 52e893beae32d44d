/*
 * Builds the Swing pages of the emporium's service section: clan estates, personal services, inn
 * storage, earning Titanium, marriage, portraits, clan artwork and carrying capacity. Each page
 * gets its buttons in one of two ways. Some send a chat-style command through the Consumer held in
 * the personal page's "send" field. Others mirror a button found by its text inside the client's
 * existing service panels, so the new button clicks the old one and follows its enabled state.
 * Listeners attached to existing components register their removal in e.cleanup178. find and combo
 * search e.servicePages, so those panels must already be built before these pages are.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.melvazo.shared.ClanLandPackages;

/** Service pages wired to the commands and controls already implemented by the client. */
final class EmporiumServices178 {
    /**
     * Builds a line made of a backslash, the command name, and each argument passed through
     * ClientPanel.quotedArgument, all joined by single spaces. For example, command(e,
     * "clan_create", "Night Wolves") sends "\clan_create " followed by the quoted form of the
     * name. If the "send" field is not a Consumer (including when it is null), nothing is sent and
     * no error is raised. The raw Consumer pattern is what needs the unchecked and rawtypes
     * suppression.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void command(Emporium178 e, String name, String... arguments) {
        if (Emporium178.field178(e.personal, "send") instanceof java.util.function.Consumer send) {
            // The Java literal "\\" is a single backslash character.
            StringBuilder builder = new StringBuilder("\\").append(name);
            for (String argument : arguments) builder.append(' ').append(ClientPanel.quotedArgument(argument));
            send.accept(builder.toString());
        }
    }

    /**
     * Returns a new button whose click forwards to original.doClick(). A null original gives a
     * button that starts disabled and does nothing when pressed.
     */
    static JButton mirror(Emporium178 e, String label, JButton original) {
        JButton mirrored = EmporiumExact178.action(label, () -> { if (original != null) original.doClick(); });
        mirrored.setEnabled(original != null && original.isEnabled());
        if (original != null) {
            // Keeps the mirrored button's enabled state matched to the original's. The removal is
            // queued in e.cleanup178 so the listener can be detached from the long-lived original
            // when that list is run.
            java.beans.PropertyChangeListener update = event -> mirrored.setEnabled(original.isEnabled());
            original.addPropertyChangeListener("enabled", update);
            e.cleanup178.add((Runnable) () -> original.removePropertyChangeListener("enabled", update));
        }
        return mirrored;
    }

    /**
     * Depth-first, pre-order search that returns the first JButton whose text contains the
     * fragment, compared case-insensitively with Locale.ROOT. The root itself is checked first,
     * and buttons with null text are skipped. It returns null when nothing matches, which mirror
     * turns into a disabled button. A null fragment throws.
     */
    static JButton find(java.awt.Component root, String textFragment) {
        if (root instanceof JButton button && button.getText() != null
                && button.getText().toLowerCase(java.util.Locale.ROOT).contains(textFragment.toLowerCase(java.util.Locale.ROOT))) return button;
        if (root instanceof java.awt.Container container) for (java.awt.Component child : container.getComponents()) {
            JButton found = find(child, textFragment); if (found != null) return found;
        }
        return null;
    }

    /**
     * Lays cards out three per row, 375 px apart horizontally and 416 px apart vertically,
     * starting at y 99. For example, index 4 gives x 375, y 515. The title is escaped, but terms
     * go into the HTML as they are, so callers may pass markup such as <br>.
     */
    static JPanel offer(JPanel page, int index, String title, String price, String icon, String terms, JButton button) {
        JPanel card = EmporiumExact178.box(page, (index % 3) * 375, 99 + (index / 3) * 416, 358, 396);
        EmporiumExact178.add(card, EmporiumArt178.art(icon, 300, 120), 29, 29, 300, 120);
        EmporiumExact178.label(card, "<html><center>" + EmporiumArt178.escape(title) + "</center></html>", 29, 164, 300, 50, 24, EmporiumArt178.GOLD, true);
        EmporiumExact178.label(card, price, 29, 225, 300, 30, 23, EmporiumArt178.TEXT, true);
        EmporiumExact178.label(card, "<html><center>" + terms + "</center></html>", 29, 265, 300, 50, 17, EmporiumArt178.TEXT, true);
        EmporiumExact178.add(card, button, 29, 327, 300, 47);
        return card;
    }

    /**
     * Makes one card per ClanLandPackages plan, in list order. Each card's button mirrors the land
     * button stored in e.host.lands under the plan's id, and is disabled when no such entry
     * exists. Plans with a positive day count are labelled as rentals.
     */
    static JPanel estates(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Clan Estates", "Choose your clan’s home. Review the package before purchasing.", 1000);
        int index = 0;
        for (ClanLandPackages.Plan plan : ClanLandPackages.ALL) {
            String terms = plan.cells() + " tiles · " + plan.floors() + " floors<br>" + plan.terms();
            offer(page, index++, plan.title(), "$" + plan.usd() + " USD", "command-castle130.png", terms,
                    mirror(e, plan.days() > 0 ? "Rent / renew" : "Review estate", e.host.lands.get(plan.id())));
        }
        JPanel guidance = EmporiumExact178.box(page, 0, 521, 1108, 180);
        EmporiumExact178.label(guidance, "Compare before purchasing", 33, 33, 1042, 32, 25, EmporiumArt178.GOLD, false);
        EmporiumExact178.label(guidance, "<html>Review shops, storage, hunting facilities, customization and access rules.<br>Sovereign Citadel includes the exclusive clan boss.</html>", 33, 82, 1042, 60, 18, EmporiumArt178.TEXT, false);
        // Shows the existing e.estates panel in a scroll pane in place of this page, after styling
        // it.
        EmporiumExact178.add(page, EmporiumExact178.action("Manage my clan estate", () -> { EmporiumArt178.style(e.estates); e.mount(EmporiumArt178.scroll(e.estates)); }), 0, 726, 358, 47);
        return page;
    }

    /**
     * The four arrays are read in parallel by index, so they must stay the same length and order.
     * The loop always builds six cards, which fill two rows of three.
     */
    static JPanel personal(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Personal Services", "Character and familiar services, with clear prices before confirmation.", 940);
        String[] titles = {"Change character name", "Create a clan", "Rename familiar", "Familiar portrait", "Personal portrait", "Artifact artwork"};
        String[] prices = {"100 Titanium", "1,000 Titanium", "100 Titanium", "650 Titanium", "250 Titanium", "60 Titanium"};
        String[] icons = {"item-pro176-appearance.png", "item-pro176-banner-eclipse.png", "portrait-Elf-Female-1.png", "item-pro176-appearance.png", "portrait-Human-Female-1.png", "item-pro176-weapons-eclipse.png"};
        String[] terms = {"Choose a new character name.", "First clan logo included.", "Give your familiar a new name.", "Submit custom familiar artwork.", "Charged after artwork approval.", "Change an owned artifact’s image."};
        String[] commands = {"Change name", "Create clan", "Pet name", "Pet portrait"};
        for (int i = 0; i < 6; i++) {
            // Holds a final copy of i so the lambda below can use it.
            final int destination = i;
            // Index 1 asks for a clan name; a cancelled dialog returns null, and both null and
            // blank input are ignored. Indexes 0, 2 and 3 mirror buttons found in servicePages[0]
            // by commands[i]; commands[1] is never read. Index 4 opens view 6 and index 5 opens
            // view 4.
            JButton button = i == 1 ? EmporiumExact178.action("Review", () -> { String name = JOptionPane.showInputDialog(e, "Clan name — 1,000 Titanium, first logo included"); if (name != null && !name.isBlank()) command(e, "clan_create", name.strip()); })
                    : i < 4 ? mirror(e, "Review", find(e.servicePages[0], commands[i]))
                    : EmporiumExact178.action(i == 4 ? "Browse" : "My artifacts", () -> e.show(destination == 4 ? 6 : 4));
            offer(page, i, titles[i], prices[i], icons[i], terms[i], button);
        }
        return page;
    }

    /**
     * Two side-by-side boxes. Each button sends an argument-free command (inncheck, innstatus,
     * inncancel), and whatever the server replies to them is not handled here.
     */
    static JPanel inn(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Inn Storage", "Review storage and renewal details before extending.", 700);
        JPanel storage = EmporiumExact178.box(page, 0, 99, 545, 540); JPanel subscription = EmporiumExact178.box(page, 563, 99, 545, 540);
        EmporiumExact178.add(storage, EmporiumArt178.art("item-pro176-material-bag.png", 479, 160), 33, 33, 479, 160);
        EmporiumExact178.label(storage, "Expanded inn storage", 33, 215, 479, 35, 26, EmporiumArt178.GOLD, true); EmporiumExact178.label(storage, "30 Titanium · 30 days", 33, 275, 479, 35, 25, EmporiumArt178.TEXT, true); EmporiumExact178.label(storage, "Then 1 Titanium per day.", 33, 325, 479, 30, 18, EmporiumArt178.TEXT, true); EmporiumExact178.add(storage, EmporiumExact178.action("Review storage extension", () -> command(e, "inncheck")), 33, 397, 479, 47);
        EmporiumExact178.label(subscription, "Subscription status", 33, 33, 479, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.label(subscription, "<html>Check your current service and expiry.<br>The server reports your status in chat.</html>", 33, 90, 479, 70, 18, EmporiumArt178.TEXT, false); EmporiumExact178.add(subscription, EmporiumExact178.action("Refresh status", () -> command(e, "innstatus")), 33, 180, 280, 47);
        EmporiumExact178.label(subscription, "Renewal controls", 33, 275, 479, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.label(subscription, "Keep your belongings when changing renewal.", 33, 333, 479, 30, 17, EmporiumArt178.TEXT, false); EmporiumExact178.add(subscription, EmporiumExact178.action("Cancel automatic renewal", () -> command(e, "inncancel")), 33, 397, 479, 47);
        return page;
    }

    /**
     * The left box's only live control mirrors e.offerwall; it is disabled when that field is
     * null. The right box is text only.
     */
    static JPanel earn(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Earn Titanium", "Optional Xsolla offers, separate from purchasing Titanium.", 700);
        JPanel left = EmporiumExact178.box(page, 0, 99, 390, 508); JPanel right = EmporiumExact178.box(page, 408, 99, 700, 508);
        EmporiumExact178.add(left, EmporiumArt178.art("shattered136-titanium.png", 312, 150), 39, 39, 312, 150); EmporiumExact178.label(left, "Xsolla Offerwall", 39, 213, 312, 35, 25, EmporiumArt178.GOLD, true); EmporiumExact178.label(left, "<html><center>Complete eligible offers and earn<br>Titanium after verification.</center></html>", 39, 275, 312, 70, 18, EmporiumArt178.TEXT, true); EmporiumExact178.add(left, mirror(e, "Open Xsolla offers", e.offerwall), 39, 409, 312, 47);
        EmporiumExact178.label(right, "How rewards arrive", 33, 33, 634, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.label(right, "<html>1. Choose an offer and read its requirements.<br><br>2. Complete it with your linked game account.<br><br>3. Receive Titanium after provider verification.<br><br>Earned Titanium works in the normal Titanium shop<br>and Emporium.<br><br>The Pro Shop uses eligible Purchased Titanium.</html>", 33, 103, 634, 330, 18, EmporiumArt178.TEXT, false);
        return page;
    }

    /**
     * The left box holds the marriage command buttons, and the right box reuses the older marriage
     * panel, servicePages[4].
     */
    static JPanel marriage(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Marriage", "Your partner, invitations and certificate in one place.", 840);
        JPanel left = EmporiumExact178.box(page, 0, 99, 545, 650); JPanel right = EmporiumExact178.box(page, 563, 99, 545, 650);
        EmporiumExact178.label(left, "Your marriage", 33, 33, 479, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.add(left, EmporiumExact178.action("View spouse & status", () -> command(e, "spouse")), 33, 85, 479, 47);
        // An invitation whose text is empty or whitespace sends nothing; otherwise the stripped
        // text becomes the single command argument.
        EmporiumExact178.label(left, "Invite a character", 33, 154, 479, 30, 18, EmporiumArt178.TEXT, false); JTextField invitation = new JTextField(); EmporiumArt178.style(invitation); EmporiumExact178.add(left, invitation, 33, 197, 479, 48); EmporiumExact178.add(left, EmporiumExact178.action("Send invitation", () -> { if (!invitation.getText().isBlank()) command(e, "wedding_invite", invitation.getText().strip()); }), 33, 267, 479, 47);
        EmporiumExact178.add(left, EmporiumExact178.action("Accept wedding", () -> command(e, "wedding_accept")), 33, 336, 230, 47); EmporiumExact178.add(left, EmporiumExact178.action("Decline", () -> command(e, "wedding_decline")), 282, 336, 230, 47); EmporiumExact178.label(left, "Elite upgrade · 100 Titanium", 33, 421, 479, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.add(left, EmporiumExact178.action("Review upgrade", () -> command(e, "wedding_upgrade")), 33, 490, 479, 47);
        // "View certificate" mirrors that panel's "View spouse" button. "More marriage options"
        // styles the old panel and mounts it whole in a scroll pane.
        EmporiumExact178.label(right, "Wedding certificate", 33, 33, 479, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.label(right, "<html><center>Your existing certificate and artwork<br>are available from your marriage details.</center></html>", 33, 120, 479, 160, 21, EmporiumArt178.TEXT, true); EmporiumExact178.add(right, mirror(e, "View certificate", find(e.servicePages[4], "View spouse")), 33, 320, 479, 47); EmporiumExact178.label(right, "<html>A pastor arranges the ceremony.<br>Certificate services follow marriage eligibility.</html>", 33, 406, 479, 80, 18, EmporiumArt178.TEXT, false); EmporiumExact178.add(right, EmporiumExact178.action("More marriage options", () -> { Component old = e.servicePages[4]; EmporiumArt178.style(old); e.mount(EmporiumArt178.scroll(old)); }), 33, 524, 479, 47);
        return page;
    }

    /**
     * Depth-first search that returns the first JComboBox at or under root, or null if there is
     * none.
     */
    static javax.swing.JComboBox<?> combo(java.awt.Component root) {
        if (root instanceof javax.swing.JComboBox<?> box) return box;
        if (root instanceof java.awt.Container container) for (java.awt.Component child : container.getComponents()) { javax.swing.JComboBox<?> found = combo(child); if (found != null) return found; }
        return null;
    }

    /**
     * Three tab buttons switch to view 6, to service 1, or to view 3 with the Appearances
     * collection tab selected.
     */
    static JPanel portraits(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Portrait & Appearance", "Choose a portrait, upload your artwork or manage your purchased look.", 980);
        JPanel tabs = EmporiumArt178.panel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0)); tabs.add(EmporiumExact178.action("Portraits", () -> e.show(6))); tabs.add(EmporiumExact178.action("Personal avatar", () -> e.service(1))); tabs.add(EmporiumExact178.action("Frames & effects", () -> { e.collectionTab = "Appearances"; e.show(3); })); EmporiumExact178.add(page, tabs, 0, 99, 1108, 42);
        // The combo box is cached on e under "portraitChoices178". Adding a Swing component to the
        // page later detaches it from servicePages[1], so a second search of that panel would no
        // longer find it.
        Component service = e.servicePages[1]; JComboBox<?> choices = (JComboBox<?>) e.getClientProperty("portraitChoices178"); if (choices == null) { choices = combo(service); e.putClientProperty("portraitChoices178", choices); } JComboBox<?> selected = choices;
        JPanel details = EmporiumExact178.box(page, 755, 158, 353, 740); EmporiumExact178.label(details, "Portrait preview", 33, 33, 287, 34, 25, EmporiumArt178.GOLD, true);
        // Draws the image named by the selected item, scaled to fit while keeping its aspect
        // ratio, and centred. For example, a 150×200 image in the 200×267 label uses scale
        // min(1.333, 1.335) = 1.333 and is drawn at 200×266 with offsets 0 and 0. Nothing is drawn
        // when there is no selection source or no image.
        JLabel preview = new JLabel() { @Override protected void paintComponent(Graphics graphics) { java.awt.image.BufferedImage image = selected == null ? null : EmporiumArt178.image(String.valueOf(selected.getSelectedItem())); if (image != null) { double scale = Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight()); int width = (int) (image.getWidth() * scale), height = (int) (image.getHeight() * scale); graphics.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null); } } };
        // Repaints the preview whenever the combo fires an action. The removal is queued in
        // e.cleanup178 because the combo outlives this page.
        EmporiumExact178.add(details, preview, 76, 90, 200, 267); if (selected != null) { java.awt.event.ActionListener update = event -> preview.repaint(); selected.addActionListener(update); e.cleanup178.add((Runnable) () -> selected.removeActionListener(update)); }
        // Both action buttons mirror buttons found in servicePages[1] by text, and stay disabled
        // if that text is missing.
        EmporiumExact178.label(details, "Personal portrait", 33, 375, 287, 30, 20, EmporiumArt178.TEXT, true); EmporiumExact178.label(details, "250 Titanium", 33, 418, 287, 36, 26, EmporiumArt178.GOLD, true); EmporiumExact178.label(details, "Charged when artwork is approved.", 20, 470, 313, 30, 16, EmporiumArt178.TEXT, true); EmporiumExact178.add(details, mirror(e, "Choose artwork", find(service, "Upload portrait")), 33, 515, 287, 47); EmporiumExact178.add(details, mirror(e, "Request portrait", find(service, "Request selected")), 33, 580, 287, 47); EmporiumExact178.label(details, "150 × 200 px · PNG recommended", 20, 651, 313, 30, 16, EmporiumArt178.TEXT, true);
        // Eight thumbnails, one for each race and gender pair, in four columns of two rows. A
        // transparent hit button covers each card. Z-order 0 puts it in front of the artwork so it
        // receives the clicks. A click selects the matching file name in the combo, even one the
        // combo does not list (PortraitSelection209.select), which in turn refreshes the preview.
        int thumb = 0; for (String race : java.util.List.of("Human", "Elf", "Drow", "Dwarf")) for (String gender : java.util.List.of("Female", "Male")) { String name = "portrait-" + race + "-" + gender + "-1.png"; JPanel card = EmporiumExact178.box(page, (thumb % 4) * 184, 158 + (thumb / 4) * 250, 168, 230); EmporiumExact178.add(card, EmporiumArt178.art(name, 144, 192), 12, 12, 144, 192); JButton hit = EmporiumExact178.hit(race + " " + gender + " portrait", () -> { if (selected != null) PortraitSelection209.select(selected, name); }); EmporiumExact178.add(card, hit, 0, 0, 168, 230); card.setComponentZOrder(hit, 0); thumb++; }
        // Moves the shared combo onto this page; it is skipped entirely when none was found.
        if (selected != null) { EmporiumArt178.style(selected); EmporiumExact178.add(page, selected, 0, 680, 720, 48); }
        EmporiumExact178.add(page, mirror(e, "Use purchased portrait", find(service, "Use purchased")), 0, 755, 350, 47); EmporiumExact178.add(page, mirror(e, "Standard racial portrait", find(service, "Use standard")), 370, 755, 350, 47); EmporiumExact178.add(page, mirror(e, "Cancel pending request", find(service, "Cancel pending")), 0, 825, 350, 47);
        return page;
    }

    /**
     * Tabs open view 7, mirror the old panel's "Clan portrait" button, or open view 3 on the
     * Appearances collection tab.
     */
    static JPanel clanArtwork(Emporium178 e) {
        JPanel page = EmporiumExact178.page("Clan Artwork", "Keep clan identity and artwork requests together.", 900); Component service = e.servicePages[2];
        JPanel tabs = EmporiumArt178.panel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0)); tabs.add(EmporiumExact178.action("Clan logo", () -> e.show(7))); tabs.add(mirror(e, "Clan portrait", find(service, "Clan portrait"))); tabs.add(EmporiumExact178.action("Decorative banners", () -> { e.collectionTab = "Appearances"; e.show(3); })); EmporiumExact178.add(page, tabs, 0, 99, 1108, 42);
        // Four display-only banner cards in a two-by-two grid, 277 px by 310 px apart, to the left
        // of the logo box.
        int i = 0; for (String name : java.util.List.of("eclipse", "infernal", "frostbound", "celestial")) { JPanel card = EmporiumExact178.box(page, (i % 2) * 277, 158 + (i / 2) * 310, 259, 290); EmporiumExact178.add(card, EmporiumArt178.art("item-pro176-banner-" + name + ".png", 201, 180), 29, 29, 201, 180); EmporiumExact178.label(card, "<html><center>Existing " + name + "<br>banner artwork</center></html>", 29, 220, 201, 50, 17, EmporiumArt178.TEXT, true); i++; }
        // The upload and portrait buttons mirror servicePages[2] controls by text, and the price
        // text is static.
        JPanel logo = EmporiumExact178.box(page, 563, 158, 545, 620); EmporiumExact178.label(logo, "Clan logo request", 33, 33, 479, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.label(logo, "<html>First logo is included with clan creation.<br><br>Replacement: 200 Titanium<br><br>Clan portrait: 650 Titanium<br><br>Use clan portrait: 100 Titanium per member</html>", 33, 100, 479, 240, 18, EmporiumArt178.TEXT, false); EmporiumExact178.add(logo, mirror(e, "Upload clan logo", find(service, "Upload clan logo")), 33, 361, 479, 47); EmporiumExact178.add(logo, mirror(e, "Use clan portrait", find(service, "Use clan portrait")), 33, 428, 479, 47); EmporiumExact178.label(logo, "<html>96 × 96 px transparent PNG.<br>Decorative banners do not replace approved logos.</html>", 33, 504, 479, 70, 17, EmporiumArt178.TEXT, false);
        return page;
    }

    static JPanel carrying(Emporium178 e) {
        // Until e.carrying is a CarryingView120, only a loading label is returned. A later rebuild
        // of the page is needed to show the offers.
        JPanel page = EmporiumExact178.page("Carrying Capacity", "Select a capacity boost and duration. No automatic renewal.", 860); if (!(e.carrying instanceof CarryingView120 view)) { EmporiumExact178.label(page, "Loading carrying service…", 0, 99, 1108, 40, 20, EmporiumArt178.TEXT, false); return page; }
        // Scans view.tiers for every button mapped to this percentage. Text starting with "7 "
        // marks the week tier and any other text marks the month tier. If more than one button
        // matches, the last one visited wins.
        int col = 0; for (int pct : new int[]{10, 25, 50}) { JButton week = null, month = null; for (Map.Entry<JButton,Integer> entry : view.tiers.entrySet()) if (entry.getValue() == pct) { if (entry.getKey().getText().startsWith("7 ")) week = entry.getKey(); else month = entry.getKey(); }
            // Week prices are 5, 10 or 20 Titanium for 10, 25 or 50 percent, and the month card
            // shows three times the base; for example, 25% gives 10 weekly and 30 monthly. Month
            // cards sit in a row at y 521, under the week cards.
            int base = pct == 10 ? 5 : pct == 25 ? 10 : 20; offer(page, col, "+" + pct + "% carrying capacity", base + " Titanium", "carrying-service120.png", "7 days", mirror(e, "Review 7 days", week)); JPanel monthCard = EmporiumExact178.box(page, col * 375, 521, 358, 205); EmporiumExact178.label(monthCard, "+" + pct + "% · 30 days", 33, 33, 292, 35, 25, EmporiumArt178.GOLD, false); EmporiumExact178.label(monthCard, base * 3 + " Titanium", 33, 88, 292, 30, 20, EmporiumArt178.TEXT, false); EmporiumExact178.add(monthCard, mirror(e, "Review 30 days", month), 33, 135, 292, 47); col++; }
        // Adding view.status to this page takes it out of its previous Swing parent.
        EmporiumArt178.style(view.status); EmporiumExact178.add(page, view.status, 0, 758, 1108, 48); return page;
    }
}
