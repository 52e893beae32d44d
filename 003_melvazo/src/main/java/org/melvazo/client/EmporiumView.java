/*
 * Builds the shop panel that lets a player buy Titanium, rent or buy clan estates, run estate
 * actions and reach personal services. Each button turns a click into a call to the send callback
 * with an operation name and a single string payload, so the panel never talks to the network
 * itself. Server frames come back through update. It resets or fills the destination list, fills
 * the estate details and the price labels, or otherwise reads a status frame that sets which
 * buttons are enabled. The fields currentPlan, paymentReady, destinationIds and the button maps
 * are the state shared between those click handlers and update.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.melvazo.net.Wire;
import org.melvazo.shared.ClanLandPackages;
import org.melvazo.shared.TitaniumPackages;

/** Emporium window: Titanium purchases, clan estates and personal services. */
final class EmporiumView extends JPanel {
    /**
     * Receives a personal-services page index. The three-argument constructor replaces this no-op
     * with one that ignores the index and runs the personalServices callback.
     */
    IntConsumer personalPage = i -> { };
    /**
     * Called with the stripped clan name from the create form. It stays a no-op unless a caller
     * reassigns it after construction.
     */
    Consumer<String> createClan = n -> { };
    /**
     * The estate plan from the last status frame: empty means no land, "rent" counts as not owned,
     * and "keep" or "citadel" are owned plans. The lease handlers read it when they pick the
     * purchase id.
     */
    String currentPlan = "";
    /**
     * Set by the latest status frame. The buy-button unlock timer reads it when it fires, so
     * readiness revoked in the meantime keeps the button locked.
     */
    boolean paymentReady;
    final JLabel status = new JLabel("Connecting to the Emporium…");
    final JLabel estateStatus = new JLabel("Loading clan ownership…");
    final JComboBox<String> destinations = new JComboBox<>();
    /**
     * Parallel to the destinations combo box: entry i is the id sent for combo item i. Both lists
     * are always cleared and appended together so the indexes stay aligned.
     */
    final List<String> destinationIds = new ArrayList<>();
    final JLabel details = new JLabel();
    /**
     * Titanium package id to its buy button, disabled until a status frame reports payment
     * readiness.
     */
    final Map<String, JButton> buy = new LinkedHashMap<>();
    /**
     * Estate plan id to its lease button, so update can apply the per-plan enable rule.
     */
    final Map<String, JButton> lands = new LinkedHashMap<>();
    /**
     * Plan id to its price label, rewritten by ESTATE_OFFER frames and by the keep-to-citadel
     * upgrade text.
     */
    final Map<String, JLabel> landPrices = new LinkedHashMap<>();
    final JButton bossSummon = new JButton("Summon Citadel boss");
    final JButton enter = new JButton("Visit clan land"), leave = new JButton("Return to the world");

    /**
     * Uses a send callback that does nothing, so every network action in this view is a no-op.
     */
    EmporiumView(Runnable personalServices, Runnable discord) {
        this(personalServices, discord, (o, a) -> { });
    }

    EmporiumView(Runnable personalServices, Runnable discord, BiConsumer<String, String> send) {
        // The BorderLayout gaps are 12 px horizontal and 14 px vertical. The panel is transparent
        // so that paintComponent's framed background shows.
        super(new BorderLayout(12, 14));
        setOpaque(false); setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12)); setPreferredSize(new Dimension(850, 620));
        personalPage = i -> personalServices.run();

        JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
        JPanel titanium = page(); titanium.setLayout(new BorderLayout(12,12));
        JPanel shops = clear(new GridLayout(0, 3, 12, 12));
        for (TitaniumPackages.Package p : TitaniumPackages.ALL) {
            JLabel name = new JLabel(p.titanium() + " Titanium"); name.setFont(new Font("Palatino Linotype", Font.BOLD, 20)); shops.add(name);
            shops.add(new JLabel("$" + p.usd() + " USD", SwingConstants.CENTER));
            JButton b = new JButton("Buy with PayPal"); b.setEnabled(false); buy.put(p.id(), b);
            // Disables the button at once so repeated clicks cannot open several checkouts, then
            // sends EMPORIUM_BUY with the package id.
            b.addActionListener(e -> { b.setEnabled(false); status.setText("Opening secure checkout in your browser…"); send.accept("EMPORIUM_BUY", p.id());
                // A one-shot 5-second timer restores the button to whatever paymentReady holds at
                // that moment, not its state at click time.
                Timer lock = new Timer(5000, ignored -> b.setEnabled(paymentReady)); lock.setRepeats(false); lock.start(); });
            shops.add(b);
        }
        JPanel offer = clear(new BorderLayout(10, 4)); JButton adgem = new JButton("Offerwall - Earn Titanium"); adgem.setName("adgemOfferwall"); adgem.putClientProperty("titan.primary", true);
        adgem.setPreferredSize(new Dimension(275, 44)); adgem.setToolTipText("Open AdGem offers for this character in your browser");
        // Does not open anything locally: it sends the chat-style command "\offers" through the
        // SAY operation.
        adgem.addActionListener(e -> send.accept("SAY", "\\offers")); offer.add(adgem, BorderLayout.EAST);
        offer.add(new JLabel("<html>Earn Titanium through optional offers.<br>Rewards arrive after AdGem verifies completion.</html>"), BorderLayout.CENTER);
        titanium.add(offer, BorderLayout.NORTH);
        titanium.add(shops);
        JPanel bottom = clear(new GridLayout(0,1,0,6));
        bottom.add(new JLabel("10 Titanium per $1 USD · Credited after PayPal confirms payment")); bottom.add(status);
        titanium.add(bottom, BorderLayout.SOUTH); tabs.addTab("Titanium", titanium);

        JPanel clanLands = page(); clanLands.setLayout(new BorderLayout(8,12));
        // The GridLayout given to clear is replaced at once by a vertical BoxLayout, so plan rows
        // stack top to bottom.
        JPanel plans = clear(new GridLayout(0,1,0,14)); plans.setLayout(new BoxLayout(plans, BoxLayout.Y_AXIS));
        for (ClanLandPackages.Plan p : ClanLandPackages.ALL) {
            JPanel row = clear(new BorderLayout(10,4));
            row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(TitanTheme.EDGE), BorderFactory.createEmptyBorder(10, 12, 10, 12)));
            JLabel title = new JLabel(p.title() + " — " + p.cells() + " tiles · " + p.floors() + " floors");
            title.setFont(new Font("Palatino Linotype", Font.BOLD, 19)); row.add(title, BorderLayout.NORTH);
            JLabel offerPrice = new JLabel("$" + p.usd() + " USD · " + p.terms()); landPrices.put(p.id(), offerPrice);
            JPanel right = clear(new BorderLayout(0,10)); offerPrice.setForeground(TitanTheme.ACCENT); right.add(offerPrice, BorderLayout.NORTH); row.add(right);
            JLabel features = new JLabel("<html><div style=\"width:420px\">" + p.features() + "</div></html>"); features.setFont(features.getFont().deriveFont(13f)); features.setForeground(TitanTheme.TEXT); right.add(features, BorderLayout.CENTER);
            // A plan with days() > 0 is a rental and gets the renew label. A plan with zero days
            // is a permanent purchase.
            JButton lease = new JButton(p.days() > 0 ? "Rent / renew" : "Buy clan land"); lease.setEnabled(false); lands.put(p.id(), lease);
            // Sends ESTATE_BUY only when the player confirms with OK. A clan whose current plan is
            // "keep" and picks "citadel" sends "citadel-upgrade" instead of the plain plan id.
            lease.addActionListener(e -> { if (JOptionPane.showConfirmDialog(this,
                    offerPrice.getText() + "\nPay securely with PayPal in your browser.\n" + (p.days() > 0 ? "Renewal is manual. No automatic charges." : "Permanent ownership belongs to the clan."),
                    p.title(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) send.accept("ESTATE_BUY",
                            currentPlan.equals("keep") && p.id().equals("citadel") ? "citadel-upgrade" : p.id()); });
            lease.putClientProperty("titan.primary", true); lease.setPreferredSize(new Dimension(210, 42)); lease.setFont(new Font("Georgia", Font.BOLD, 15));
            JPanel actionRow = clear(new FlowLayout(FlowLayout.RIGHT,0,0)); actionRow.setBorder(BorderFactory.createEmptyBorder(10,0,0,0)); actionRow.add(lease); row.add(actionRow, BorderLayout.SOUTH);
            // Caps each row at its preferred height so BoxLayout does not stretch rows to fill
            // spare vertical space. Each row is followed by a 14 px strut.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height)); plans.add(row); plans.add(Box.createVerticalStrut(14));
        }

        JPanel myLand = clear(new BorderLayout(4,8)); myLand.add(estateStatus, BorderLayout.NORTH);
        JPanel actions = clear(new GridLayout(0,2,12,12));
        enter.addActionListener(e -> send.accept("ESTATE_ENTER", "")); leave.addActionListener(e -> send.accept("ESTATE_LEAVE", "")); actions.add(enter); actions.add(leave);
        bossSummon.addActionListener(e -> { if (JOptionPane.showConfirmDialog(this, "Citadel only. Summoning starts your clan’s five-day cooldown, even if defeated. Continue?",
                "Summon Vaelrath, the Eclipse Sovereign", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) send.accept("ESTATE_SUMMON", ""); });
        actions.add(bossSummon);
        // Maps the selected combo index to its id through destinationIds. An index of -1 (nothing
        // selected, or the list is empty) sends nothing.
        JButton go = new JButton("Visit selected facility"); go.addActionListener(e -> { int i = destinations.getSelectedIndex(); if (i >= 0) send.accept("ESTATE_TRAVEL", destinationIds.get(i)); });
        actions.add(destinations); actions.add(go);
        JButton recover = new JButton("Vault / recover stored items"); recover.addActionListener(e -> send.accept("ESTATE_RECOVER", "")); actions.add(recover);
        // Builds three config buttons from one loop. Each sends "key<TAB>value", for example
        // "name\tIronhold", after stripping the text. A cancelled or blank input sends nothing.
        for (String who : new String[]{"name", "notice", "guest"}) { JButton change = new JButton(who.equals("guest") ? "Invite courtyard visitor" : "Set estate " + who); change.addActionListener(e -> {
            String value = JOptionPane.showInputDialog(this, "New estate " + who + " (leader only)"); if (value != null && !value.isBlank()) send.accept("ESTATE_CONFIG", who + "\t" + value.strip()); }); actions.add(change); }
        // The chosen landscape goes out as "theme\t" plus the option string. Cancelling returns
        // null and sends nothing.
        JButton theme = new JButton("Estate landscape"); theme.addActionListener(e -> { Object v = JOptionPane.showInputDialog(this, "Choose a landscape (leader only)", "Estate theme",
                JOptionPane.PLAIN_MESSAGE, null, new String[]{"castle","forest","frost_town"}, "castle"); if (v != null) send.accept("ESTATE_CONFIG", "theme\t" + v); }); actions.add(theme);
        JButton preview = new JButton("Preview package layouts"); preview.addActionListener(e -> JOptionPane.showMessageDialog(this, new EstatePreview59(), "Clan estate preview", JOptionPane.PLAIN_MESSAGE)); actions.add(preview);
        JButton visit = new JButton("Visit invited courtyard"); visit.addActionListener(e -> { String clan = JOptionPane.showInputDialog(this, "Inviting clan name"); if (clan != null) send.accept("ESTATE_VISIT", clan); }); actions.add(visit);
        JButton hunt = new JButton("Hunting difficulty"); hunt.addActionListener(e -> { Object v = JOptionPane.showInputDialog(this, "Hunting strength (leader only; boss scaling is unchanged)", "Hunting difficulty",
                JOptionPane.PLAIN_MESSAGE,null,new String[]{"0.8","1.0","1.2"},"1.0"); if (v != null) send.accept("ESTATE_CONFIG", "difficulty\t" + v); }); actions.add(hunt);
        // The two tile ids are passed on as typed, with nothing checked beyond a cancelled dialog.
        JButton move = new JButton("Move a building"); move.addActionListener(e -> { String ids = JOptionPane.showInputDialog(this, "Permanent estate leader: enter source tile ID and empty courtyard tile ID, separated by a space."); if (ids != null) send.accept("ESTATE_CONFIG", "place\t" + ids); }); actions.add(move);
        JButton audit = new JButton("Vault transaction history"); audit.addActionListener(e -> send.accept("ESTATE_AUDIT", "")); actions.add(audit);
        JPanel actionArea = clear(new BorderLayout(0, 12));
        // Gives every cell in the action grid, the destination combo box included, the same 240×44
        // size. Only the buttons also get the font and the primary style flag.
        for (Component c : actions.getComponents()) {
            c.setPreferredSize(new Dimension(240, 44));
            if (c instanceof JButton b) { b.setFont(new Font("Georgia", Font.PLAIN, 14)); b.putClientProperty("titan.primary", true); }
        }
        actionArea.add(actions, BorderLayout.NORTH); actionArea.add(details, BorderLayout.SOUTH); myLand.add(actionArea, BorderLayout.NORTH);
        JPanel clanLandPage = clear(new BorderLayout(0,10)); clanLandPage.add(estateStatus, BorderLayout.NORTH); clanLandPage.add(myLand);
        myLand.add(new JLabel("All shops in every estate. Guilds and clan vaults on permanent estates only."), BorderLayout.SOUTH);
        // Putting the plans at NORTH of a BorderLayout host keeps them at their natural height at
        // the top of the scroll pane instead of spread over its viewport.
        JTabbedPane inner=new JTabbedPane(); JPanel planHost=clear(new BorderLayout()); planHost.add(plans,BorderLayout.NORTH); inner.addTab("Packages",new JScrollPane(planHost));
        inner.addTab("My estate",new JScrollPane(clanLandPage)); clanLands.add(inner); tabs.addTab("Clan estates", clanLands);

        JPanel ps = page(); JPanel head = clear(new BorderLayout(0,8)); JLabel t = new JLabel("Personal services"); t.setFont(new Font("Georgia",Font.PLAIN,25)); head.add(t,BorderLayout.NORTH);
        head.add(new JLabel("Shape your legend. New possibilities await.")); ps.add(head,BorderLayout.NORTH);
        JPanel cards = clear(new GridLayout(2,2,12,12)); JTextField clan = new JTextField();
        String[][] services={{"Create clan","Found a lasting legacy — 1,000 Titanium, first logo included."},{"Appearance","Change how you look."},{"Personal artifacts","Order unique items."},{"Change name","A new name, a new chapter."}};
        // Card i uses services[i] for its text and TitanTheme.serviceIcon(i) for its icon, with
        // the text placed below the icon.
        for(int i=0;i<services.length;i++){int k=i; JButton card=new JButton("<html><center>"+services[i][0]+"<br><br>"+services[i][1]+"</center></html>"); card.setIcon(TitanTheme.serviceIcon(i)); card.setHorizontalTextPosition(SwingConstants.CENTER); card.setVerticalTextPosition(SwingConstants.BOTTOM);
            // Card 0 moves focus to the clan-name field below. Cards 1, 2 and 3 pass page indexes
            // 1, 3 and 0 to personalPage.
            card.addActionListener(e->{if(k==0)clan.requestFocusInWindow();else personalPage.accept(k==1?1:k==2?3:0);}); cards.add(card);} ps.add(cards);
        JPanel found=clear(new BorderLayout(12,8)); found.setBorder(BorderFactory.createTitledBorder("Create clan"));
        found.add(new JLabel("<html>Choose a name — 1,000 Titanium, first logo included.<br>The logo file picker opens after creation. PNG: 96 × 96 px.</html>"),BorderLayout.NORTH); found.add(clan);
        // A blank name does nothing. Otherwise the stripped name goes to createClan.
        JButton create=new JButton("Create & upload logo…"); create.putClientProperty("titan.primary", true); create.addActionListener(e->{if(!clan.getText().isBlank())createClan.accept(clan.getText().strip());}); found.add(create,BorderLayout.EAST); ps.add(found,BorderLayout.SOUTH);
        tabs.addTab("Personal services", ps); add(tabs);

        JPanel nav = clear(new GridLayout(1,3,12,0)); JButton support=new JButton("Personal services"), distill=new JButton("Discord / support"), close=new JButton("Refresh");
        // The button held in close is labelled Refresh. It sends EMPORIUM_OPEN so the server sends
        // the current state again.
        support.addActionListener(e->personalServices.run()); distill.addActionListener(e->discord.run()); close.addActionListener(e->send.accept("EMPORIUM_OPEN","")); nav.add(support); nav.add(distill); nav.add(close); add(nav, BorderLayout.SOUTH);
    }

    /**
     * A transparent panel, so the dark backdrop drawn by paintComponent shows through nested
     * layouts.
     */
    static JPanel clear(LayoutManager layout){JPanel p=new JPanel(layout);p.setOpaque(false);return p;}
    /**
     * A transparent BorderLayout panel with 18 px vertical and 14 px horizontal padding, used as a
     * tab page.
     */
    static JPanel page(){JPanel p=clear(new BorderLayout());p.setBorder(BorderFactory.createEmptyBorder(18,14,18,14));return p;}
    /**
     * Draws the themed frame over the whole panel, then a dark fill with alpha 155 inset 25 px on
     * each side. In a 850×620 panel the fill covers 800×570.
     */
    @Override protected void paintComponent(Graphics g){TitanTheme.frame(g,0,0,getWidth(),getHeight());g.setColor(new Color(10,9,16,155));g.fillRect(25,25,getWidth()-50,getHeight()-50);}

    /**
     * Dispatches on the frame operation. The four estate operations each return early, and any
     * other operation is read as the full status frame.
     */
    void update(Wire.Frame f) {
        if (f.op().equals("ESTATE_DEST_RESET")) { destinations.removeAllItems(); destinationIds.clear(); return; }
        if (f.op().equals("ESTATE_DESTINATION")) { destinationIds.add(f.at(0)); destinations.addItem(f.at(1)); return; }
        // Field 1 is the boss-ready time in epoch milliseconds. A future time disables the summon
        // button and shows that time. Field 0 has '&' and '<' escaped before it goes into the HTML
        // label.
        if (f.op().equals("ESTATE_DETAILS")) { long ready=Long.parseLong(f.at(1)); if(ready>System.currentTimeMillis())bossSummon.setEnabled(false); details.setText("<html>"+f.at(0).replace("&","&amp;").replace("<","&lt;")+"<br>Boss: "+(ready>System.currentTimeMillis()?"ready "+new Date(ready):"available in Citadel chamber")+"</html>"); return; }
        // Fields: 0 plan id, 3 price, 4 days, where "0" means permanent. Offers for ids with no
        // price label are ignored.
        if (f.op().equals("ESTATE_OFFER")) { JLabel price=landPrices.get(f.at(0)); if(price!=null)price.setText("$"+f.at(3)+" USD · "+(f.at(4).equals("0")?"Permanent ownership":f.at(4)+" days")); return; }
        // Status fields: 0 payment ready, 1 balance, 2 the text before the estate state, 3 rank, 4
        // plan, 5 expiry or "0", 6 member access. Only the exact rank "Leader" counts as leader.
        destinations.removeAllItems(); destinationIds.clear(); boolean ready=Boolean.parseBoolean(f.at(0)); boolean leader=f.at(3).equals("Leader"); boolean members=Boolean.parseBoolean(f.at(6));
        paymentReady=ready; buy.values().forEach(b->b.setEnabled(ready)); status.setText(ready?"Balance: "+f.at(1)+" Titanium · Secure PayPal checkout":"PayPal activation pending · Titanium balance: "+f.at(1));
        // Lease buttons need payment readiness and leader rank, plus either no owned plan or a
        // keep-to-citadel upgrade. A leader on "rent" can pick every plan. On "keep" only citadel
        // is enabled, and on "citadel" none is.
        String plan=f.at(4); currentPlan=plan; bossSummon.setVisible(plan.equals("citadel")); bossSummon.setEnabled(members&&leader&&plan.equals("citadel")); boolean owned=!plan.isEmpty()&&!plan.equals("rent"); lands.forEach((p,b)->b.setEnabled(ready&&leader&&(!owned||(plan.equals("keep")&&p.equals("citadel")))));
        // Overwrites the citadel price label with the upgrade offer whenever the clan holds the
        // keep plan.
        if(plan.equals("keep"))landPrices.get("citadel").setText("$1500.00 USD · Upgrade from Nightfall Keep");
        // The estate state is "No clan land" when there is no plan and "Rental expired" when
        // member access is false. Otherwise field 5 = "0" gives permanent ownership, and any other
        // value is an epoch-millisecond end formatted like "2025-03-01 18:30".
        enter.setEnabled(members); estateStatus.setText(f.at(2)+" · "+(plan.isEmpty()?"No clan land":members?(f.at(5).equals("0")?"Permanent ownership":"Rental ends "+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(f.at(5))))):"Rental expired"));
    }
}
