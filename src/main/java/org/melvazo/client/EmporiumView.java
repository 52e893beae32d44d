/*
 * Swing panel for the in-game store, covering Titanium top-ups, clan estate plans with estate
 * management, and personal services. The constructor builds every tab and wires each button to the
 * send callback as an op name plus a payload string, so the panel never opens a connection itself.
 * Server frames come back through update, which enables buttons, fills the destination list,
 * rewrites prices and sets status text. The click handlers read paymentReady and currentPlan,
 * which update keeps current. embed130 replaces tab 2 and adds tab 3, so it must run after the
 * constructor.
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;
import org.melvazo.shared.ClanLandPackages;
import org.melvazo.shared.TitaniumPackages;

final class EmporiumView extends JPanel {
    /**
     * Estate customizer built with the same send callback; update forwards every ESTATE_DETAILS
     * frame to it.
     */
    final EstateEditor171 editor;
    /**
     * Uses a no-op sender, so every button in a panel built this way sends nothing.
     */
    EmporiumView(Runnable back, Runnable support) { this(back, support, (op, payload) -> {}); }
    /**
     * Receives the page index chosen from a personal-service card; the constructor replaces it
     * with a handler that runs back for every index.
     */
    IntConsumer personalPage = i -> {};
    /**
     * Receives a stripped, non-blank clan name from the Create clan form; it does nothing until
     * outside code assigns it.
     */
    Consumer<String> createClan = n -> {};
    /**
     * Plan code from the last status frame, where empty means no clan land; buying the citadel
     * while this is "keep" sends "citadel-upgrade" instead of the plan id.
     */
    String currentPlan = "";
    /**
     * The 5-second re-enable timers read paymentReady when they fire, so a status frame arriving
     * during those seconds decides the button state.
     */
    boolean paymentReady; final JLabel status = new JLabel("Connecting to the Emporium…"), estateStatus = new JLabel("Loading clan ownership…");
    /**
     * destinations and destinationIds are parallel: combo item i is a display name and
     * destinationIds.get(i) is the id sent on travel, so both must be filled and cleared together.
     */
    final JComboBox<String> destinations = new JComboBox<>(); final List<String> destinationIds = new ArrayList<>(); final JLabel details = new JLabel();
    /**
     * buy is keyed by package id plus "custom", while lands and landPrices are keyed by plan id so
     * that status and offer frames can find their button or label.
     */
    final Map<String,JButton> buy = new LinkedHashMap<>(), lands = new LinkedHashMap<>(); final Map<String,JLabel> landPrices = new LinkedHashMap<>();
    /**
     * The initial price text is set by hand, because the document listener only runs after the
     * field is edited.
     */
    final JTextField customAmount = new JTextField("50", 16); final JLabel customPrice = new JLabel("$5.00 USD", SwingConstants.CENTER); final JButton customBuy = new JButton("Buy custom amount");
    JTabbedPane tabs130;
    /**
     * nav130 is the left sidebar and services130 is the collapsible sub-menu nested inside it,
     * which embed130 fills.
     */
    final JPanel nav130 = ServiceNavigation130.sidebar(), services130 = ServiceNavigation130.sidebar();
    /**
     * Shown only for the citadel plan and enabled only for a visiting leader; an active cooldown
     * in ESTATE_DETAILS disables it until the next status frame.
     */
    final JButton bossSummon = new JButton("Summon Citadel boss");
    final JButton enter = new JButton("Visit clan land"), leave = new JButton("Return to the world");

    EmporiumView(Runnable back, Runnable support, BiConsumer<String,String> send) {
        // The editor is created here because the send callback exists only in this constructor.
        super(new BorderLayout(12, 14)); editor = new EstateEditor171(send); setOpaque(false); setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setPreferredSize(new Dimension(1180, 800));
        add(new StaffStyle130.Banner("Titan Emporium", "PERSONAL SERVICES • YOUR LEGEND, YOUR WAY", false), BorderLayout.NORTH);
        personalPage = i -> back.run();

        // Tab order is fixed at 0 Titanium, 1 Clan estates and 2 Personal services; the sidebar
        // buttons, embed130 and personal130 all select by these indexes.
        JTabbedPane tabs = new ServiceNavigation130.Tabs(); tabs130 = tabs;
        JPanel titanShop = page(); titanShop.setLayout(new BorderLayout(12, 12));
        // Three columns hold one row per package (amount, price, button), and the custom-amount
        // controls form the last row.
        JPanel grid = clear(new GridLayout(0, 3, 12, 12));
        for (TitaniumPackages.Package p : TitaniumPackages.ALL) {
            JLabel amount = new JLabel(p.titanium() + " Titanium"); amount.setFont(new Font("Palatino Linotype", Font.BOLD, 20));
            grid.add(amount); grid.add(new JLabel("$" + p.usd() + " USD", SwingConstants.CENTER));
            // Starts disabled; only a status frame reporting checkout ready enables it.
            JButton b = new JButton("Buy Titanium"); b.setEnabled(false); buy.put(p.id(), b); b.addActionListener(e -> {
                // The click disables its own button, so a second click cannot send another
                // EMPORIUM_BUY before the timer runs.
                b.setEnabled(false); status.setText("Opening secure checkout in your browser…"); send.accept("EMPORIUM_BUY", p.id());
                // A one-shot timer restores the button after 5 seconds to whatever paymentReady
                // holds at that moment.
                Timer t = new Timer(5000, ignored -> b.setEnabled(paymentReady)); t.setRepeats(false); t.start();
            }); grid.add(b);
        }
        customAmount.setName("customTitaniumAmount"); customAmount.setBackground(new Color(16, 19, 25)); customAmount.setForeground(TitanTheme.TEXT);
        customBuy.setName("customTitaniumBuy"); customPrice.setName("customTitaniumPrice"); customAmount.setFont(customAmount.getFont().deriveFont(16f));
        JPanel custom = clear(new BorderLayout(8, 4)); custom.add(new JLabel("Custom Titanium amount"), BorderLayout.NORTH); custom.add(customAmount); grid.add(custom); grid.add(customPrice); grid.add(customBuy); customBuy.setEnabled(false); buy.put("custom", customBuy);
        customAmount.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e){update();} public void removeUpdate(DocumentEvent e){update();} public void changedUpdate(DocumentEvent e){update();}
            // The text is stripped and prefixed, so " 120 " looks up "custom-120"; any exception
            // from the lookup shows the prompt instead of a price.
            void update(){try{customPrice.setText("$" + TitaniumPackages.get("custom-" + customAmount.getText().strip()).usd() + " USD");}catch(Exception x){customPrice.setText("Enter a positive whole amount");}}
        });
        // TitaniumPackages.get is called only to validate the id. If it throws, nothing is sent
        // and the button keeps its state, and otherwise the same disable-and-timer throttle as the
        // fixed packages applies.
        customBuy.addActionListener(e -> { try { String id = "custom-"+customAmount.getText().strip(); TitaniumPackages.get(id); customBuy.setEnabled(false); status.setText("Opening secure checkout in your browser…"); send.accept("EMPORIUM_BUY", id); Timer t = new Timer(5000, ignored -> customBuy.setEnabled(paymentReady)); t.setRepeats(false); t.start(); } catch (Exception x) { status.setText("Enter a positive whole Titanium amount."); }});
        JPanel shopTop = clear(new BorderLayout(10, 4));
        // The Java literal "\\offers" is the chat text \offers with one backslash, sent through
        // the SAY op.
        JButton offers = new JButton("Offerwall - Earn Titanium"); offers.setName("xsollaOfferwall"); offers.putClientProperty("titan.primary", true); offers.setPreferredSize(new Dimension(275, 44)); offers.setToolTipText("Open Xsolla offers for this character in your browser"); offers.addActionListener(e -> send.accept("SAY", "\\offers"));
        shopTop.add(offers, BorderLayout.EAST); shopTop.add(new JLabel("<html>Earn Titanium through optional offers.<br>Rewards arrive after Xsolla verifies completion.</html>"), BorderLayout.CENTER);
        titanShop.add(shopTop, BorderLayout.NORTH); titanShop.add(grid);
        JPanel shopFooter = clear(new GridLayout(0, 1, 0, 6)); shopFooter.add(new JLabel("10 Titanium per $1 USD · Credited after payment is verified")); shopFooter.add(status); titanShop.add(shopFooter, BorderLayout.SOUTH); tabs.addTab("Titanium", titanShop);
        // Added after status, so the artifact button sits at the bottom of the footer.
        JButton artifacts = new JButton("Artifact offers — purchase bonuses"); artifacts.addActionListener(e -> send.accept("ART_OFFER", "list")); shopFooter.add(artifacts);

        // Both send an empty payload; enter is enabled only while the last status frame reported
        // visiting.
        enter.addActionListener(e -> send.accept("ESTATE_ENTER", "")); leave.addActionListener(e -> send.accept("ESTATE_LEAVE", ""));
        JPanel landPage = page(); landPage.setLayout(new BorderLayout(8, 12));
        // The BoxLayout set here is the one in effect, stacking cards vertically at their own
        // heights.
        JPanel landGrid = clear(new GridLayout(0, 1, 0, 14)); landGrid.setLayout(new javax.swing.BoxLayout(landGrid, BoxLayout.Y_AXIS));
        for (ClanLandPackages.Plan plan : ClanLandPackages.ALL) {
            JPanel card = clear(new BorderLayout(10, 4)); card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(TitanTheme.EDGE), BorderFactory.createEmptyBorder(10, 12, 10, 12)));
            JLabel heading = new JLabel(plan.title() + " — " + plan.cells() + " tiles · " + plan.floors() + " floors"); heading.setFont(new Font("Palatino Linotype", Font.BOLD, 19)); card.add(heading, BorderLayout.NORTH);
            // Registered so that ESTATE_OFFER frames and the keep-to-citadel upgrade text can
            // overwrite this label later.
            JLabel price = new JLabel("$" + plan.usd() + " USD · " + plan.terms()); landPrices.put(plan.id(), price);
            JPanel details = clear(new BorderLayout(0, 10)); price.setForeground(TitanTheme.ACCENT); details.add(price, BorderLayout.NORTH); card.add(details);
            JLabel features = new JLabel("<html><div style=\"width:420px\">" + plan.features() + "</div></html>"); features.setFont(features.getFont().deriveFont(13f)); features.setForeground(TitanTheme.TEXT); details.add(features, BorderLayout.CENTER);
            // A plan with days > 0 is a rental, which sets both the button text and the wording of
            // the confirmation dialog.
            JButton buyLand = new JButton(plan.days() > 0 ? "Rent / renew" : "Buy clan land"); buyLand.setEnabled(false); lands.put(plan.id(), buyLand);
            buyLand.addActionListener(e -> {
                // currentPlan is read at click time, so the payload follows the most recent status
                // frame and not the plan at construction.
                if (JOptionPane.showConfirmDialog(this, price.getText() + "\nChoose a payment method securely in your browser.\n" + (plan.days() > 0 ? "Renewal is manual. No automatic charges." : "Permanent ownership belongs to the clan."), plan.title(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                    send.accept("ESTATE_BUY", currentPlan.equals("keep") && plan.id().equals("citadel") ? "citadel-upgrade" : plan.id());
            });
            buyLand.putClientProperty("titan.primary", true); buyLand.setPreferredSize(new Dimension(210, 42)); buyLand.setFont(new Font("Georgia", Font.BOLD, 15));
            // landGrid sits at the top of its tab at its preferred height, so BoxLayout gives each
            // card its own preferred height, also after the Emporium restyles the page in a larger
            // font, and a 14 px strut separates them.
            JPanel buyRow = clear(new FlowLayout(FlowLayout.RIGHT, 0, 0)); buyRow.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0)); buyRow.add(buyLand); card.add(buyRow, BorderLayout.SOUTH); landGrid.add(card); landGrid.add(Box.createVerticalStrut(14));
        }
        // The travel handler maps the combo index into destinationIds; with an empty list the
        // index is -1 and nothing is sent.
        JPanel ownedTab = clear(new BorderLayout(4, 8)); ownedTab.add(estateStatus, BorderLayout.NORTH); JPanel actions = clear(new GridLayout(0, 2, 12, 12)); actions.add(enter); actions.add(leave); JButton boss = bossSummon; boss.addActionListener(e -> { if (JOptionPane.showConfirmDialog(this, "Citadel only. Summoning starts your clan’s five-day cooldown, even if defeated. Continue?", "Summon Vaelrath, the Eclipse Sovereign", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) send.accept("ESTATE_SUMMON", ""); }); actions.add(boss); JButton travel = new JButton("Visit selected facility"); travel.addActionListener(e -> { int i = destinations.getSelectedIndex(); if (i >= 0) send.accept("ESTATE_TRAVEL", destinationIds.get(i)); }); actions.add(destinations); actions.add(travel);
        JButton recover = new JButton("Vault / recover stored items"); recover.addActionListener(e -> send.accept("ESTATE_RECOVER", "")); actions.add(recover);
        // Four buttons share one handler that sends type, tab and stripped value, e.g.
        // "notice\t<text>"; a cancelled (null) or blank input sends nothing.
        for (String type : new String[] {"name", "notice", "guest", "revoke"}) {
            JButton button = new JButton(type.equals("guest") ? "Invite guest (24 hours)" : type.equals("revoke") ? "Revoke guest invitation" : "Set estate " + type);
            button.addActionListener(e -> { String value = JOptionPane.showInputDialog(this, (type.equals("guest") || type.equals("revoke") ? "Character name" : "New estate " + type) + " (leader only)"); if (value != null && !value.isBlank()) send.accept("ESTATE_CONFIG", type + "\t" + value.strip()); });
            actions.add(button);
        }
        JButton guests = new JButton("Active guest invitations");
        // Uses the same ESTATE_CONFIG op with the fixed payload "guests\tlist".
        guests.addActionListener(e -> send.accept("ESTATE_CONFIG", "guests\tlist"));
        actions.add(guests);
        JButton scenery = new JButton("Randomize estate scenery");
        scenery.addActionListener(e -> { if (JOptionPane.showConfirmDialog(this, "Choose new scenery for your estate? Buildings and paths stay in place.", "Estate scenery", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) send.accept("ESTATE_CONFIG", "randomScenery\trandom"); });
        actions.add(scenery);
        JButton preview = new JButton("Preview package layouts");
        preview.addActionListener(e -> JOptionPane.showMessageDialog(this, new EstatePreview59(), "Clan estate preview", JOptionPane.PLAIN_MESSAGE));
        actions.add(preview);
        JButton visitInvited = new JButton("Visit invited estate");
        // Only cancel (null) is filtered, so an empty name is still sent as ESTATE_VISIT.
        visitInvited.addActionListener(e -> { String name = JOptionPane.showInputDialog(this, "Inviting clan name"); if (name != null) send.accept("ESTATE_VISIT", name); });
        actions.add(visitInvited);
        JButton difficulty = new JButton("Hunting difficulty");
        // The dialog offers only the three listed strings, and the chosen one is appended after
        // "difficulty\t".
        difficulty.addActionListener(e -> { Object value = JOptionPane.showInputDialog(this, "Hunting strength (leader only; boss scaling is unchanged)", "Hunting difficulty", JOptionPane.PLAIN_MESSAGE, null, new String[] {"0.8", "1.0", "1.2"}, "1.0"); if (value != null) send.accept("ESTATE_CONFIG", "difficulty\t" + value); });
        actions.add(difficulty);
        JButton move = new JButton("Move a building");
        // The entered text is not split or checked here and goes out whole after "place\t".
        move.addActionListener(e -> { String value = JOptionPane.showInputDialog(this, "Permanent estate leader: enter source tile ID and empty courtyard tile ID, separated by a space."); if (value != null) send.accept("ESTATE_CONFIG", "place\t" + value); });
        actions.add(move);
        JButton audit = new JButton("Vault transaction history"); audit.addActionListener(e -> send.accept("ESTATE_AUDIT", "")); actions.add(audit);
        JPanel ownedContent = clear(new BorderLayout(0, 12));
        // Runs after every action is added, so the combo box also gets the 240×44 size, but only
        // JButtons get the font and primary styling.
        for (Component component : actions.getComponents()) {
            component.setPreferredSize(new Dimension(240, 44));
            if (component instanceof JButton button) {
                button.setFont(new Font("Georgia", Font.PLAIN, 14));
                button.putClientProperty("titan.primary", true);
            }
        }
        // Outside the plan loop, details means the field, the label that ESTATE_DETAILS frames
        // write to.
        ownedContent.add(actions, BorderLayout.NORTH); ownedContent.add(details, BorderLayout.SOUTH); ownedTab.add(ownedContent, BorderLayout.NORTH);
        JPanel customizeTab = clear(new BorderLayout(0, 10)); customizeTab.add(estateStatus, BorderLayout.NORTH); customizeTab.add(ownedTab); ownedTab.add(new JLabel("All shops in every estate. Guilds and clan vaults on permanent estates only."), BorderLayout.SOUTH);
        JPanel pewterTab = clear(new BorderLayout()); pewterTab.add(landGrid, BorderLayout.NORTH); JTabbedPane estateTabs = new JTabbedPane();
        // The editor sits in a scroll pane as the third sub-tab under Clan estates.
        estateTabs.addTab("Packages", new JScrollPane(pewterTab)); estateTabs.addTab("My estate", new JScrollPane(customizeTab)); estateTabs.addTab("Customize estate", new JScrollPane(editor)); landPage.add(estateTabs);
        tabs.addTab("Clan estates", landPage);

        JPanel personal = page(); JPanel personalTop = clear(new BorderLayout(0, 8)); JLabel personalTitle = new JLabel("Personal services"); personalTitle.setFont(new Font("Georgia", Font.PLAIN, 25)); personalTop.add(personalTitle, BorderLayout.NORTH); personalTop.add(new JLabel("Shape your legend. New possibilities await.")); personal.add(personalTop, BorderLayout.NORTH);
        // A 2×2 grid holds exactly the four service cards defined next.
        JPanel services = clear(new GridLayout(2, 2, 12, 12)); JTextField clan = new JTextField();
        String[][] cards = {{"Create clan","Found a lasting legacy — 1,000 Titanium, first logo included."},{"Appearance","Change how you look."},{"Personal artifacts","Order unique items."},{"Change name","A new name, a new chapter."}};
        for (int i = 0; i < cards.length; i++) {
            final int index = i; JButton b = new JButton("<html><center>" + cards[i][0] + "<br><br>" + cards[i][1] + "</center></html>"); b.setIcon(TitanTheme.serviceIcon(i)); b.setHorizontalTextPosition(SwingConstants.CENTER); b.setVerticalTextPosition(SwingConstants.BOTTOM);
            // Card 0 only focuses the clan-name field, while cards 1, 2 and 3 pass pages 1, 3 and
            // 0 to personalPage; "Change name" (index 3), for example, sends 0.
            b.addActionListener(e -> { if (index == 0) clan.requestFocusInWindow(); else personalPage.accept(index == 1 ? 1 : index == 2 ? 3 : 0); }); services.add(b);
        } personal.add(services);
        JPanel clanForm = clear(new BorderLayout(12, 8)); clanForm.setBorder(BorderFactory.createTitledBorder("Create clan"));
        clanForm.add(new JLabel("<html>Choose a name — 1,000 Titanium, first logo included.<br>The logo file picker opens after creation. PNG: 96 × 96 px.</html>"), BorderLayout.NORTH);
        clanForm.add(clan);
        JButton createClan = new JButton("Create & upload logo…");
        createClan.putClientProperty("titan.primary", true);
        // this.createClan names the Consumer field, because the local JButton with the same name
        // hides it.
        createClan.addActionListener(e -> { if (!clan.getText().isBlank()) this.createClan.accept(clan.getText().strip()); });
        // The tab strip is hidden after all three tabs exist, which leaves the sidebar as the only
        // way to switch pages.
        clanForm.add(createClan, BorderLayout.EAST); personal.add(clanForm, BorderLayout.SOUTH); tabs.addTab("Personal services", personal); ServiceNavigation130.hideTabs(tabs); add(tabs);
        // The Personal Services button toggles the sub-menu and revalidates nav130 so the sidebar
        // lays itself out again.
        nav130.add(ServiceNavigation130.button("Titanium", () -> tabs.setSelectedIndex(0))); nav130.add(ServiceNavigation130.button("Clan estates", () -> tabs.setSelectedIndex(1))); nav130.add(ServiceNavigation130.button("Personal Services ▾", () -> { services130.setVisible(!services130.isVisible()); nav130.revalidate(); })); nav130.add(services130); add(new JScrollPane(nav130), BorderLayout.WEST);

        // Refresh sends EMPORIUM_OPEN with an empty payload, while the other two buttons run the
        // callbacks given to the constructor.
        JPanel nav = clear(new GridLayout(1, 3, 12, 0)); JButton personalButton = new JButton("Personal services"); JButton discord = new JButton("Discord / support"); JButton refresh = new JButton("Refresh"); personalButton.addActionListener(e -> back.run()); discord.addActionListener(e -> support.run()); refresh.addActionListener(e -> send.accept("EMPORIUM_OPEN", ""));
        nav.add(personalButton); nav.add(discord); nav.add(refresh); add(nav, BorderLayout.SOUTH);
    }
    /**
     * Replaces tab 2 with the service panel and rebuilds the sub-menu, one entry per service tab,
     * each selecting tab 2 and then its inner page. The carrying-capacity entry selects index 3,
     * which is the tab added here when the pane held exactly three tabs.
     */
    void embed130(ClassicPersonalServices service, JComponent panel) { ServiceNavigation130.hideTabs(service.tabs); tabs130.setComponentAt(2, service); services130.removeAll(); for (int i = 0; i < service.tabs.getTabCount(); i++) { final int page = i; services130.add(ServiceNavigation130.button("   " + service.tabs.getTitleAt(i), () -> { tabs130.setSelectedIndex(2); service.tabs.setSelectedIndex(page); })); } tabs130.addTab("Carrying capacity", panel); services130.add(ServiceNavigation130.button("   Carrying capacity", () -> tabs130.setSelectedIndex(3))); services130.setVisible(true); }
    /**
     * Selects the personal-services tab and expands the sub-menu.
     */
    void personal130(int page) { tabs130.setSelectedIndex(2); services130.setVisible(true);
        if (tabs130.getComponentAt(2) instanceof ClassicPersonalServices service) service.tabs.setSelectedIndex(page);
    }
    /**
     * Panels are non-opaque so the frame painted by paintComponent shows through.
     */
    static JPanel clear(LayoutManager layout){JPanel p=new JPanel(layout); p.setOpaque(false); return p;}
    static JPanel page(){JPanel p=clear(new BorderLayout()); p.setBorder(BorderFactory.createEmptyBorder(18, 14, 18, 14)); return p;}
    /**
     * Draws the themed frame, then a translucent dark fill (alpha 155) inset 25 px on every side.
     */
    @Override protected void paintComponent(Graphics g){TitanTheme.frame(g,0,0,getWidth(),getHeight()); g.setColor(new Color(10,9,16,155)); g.fillRect(25,25,getWidth()-50,getHeight()-50);}
    /**
     * Four ops are handled by name and return early; any other frame is read as a status frame
     * with fields 0 to 6.
     */
    void update(Wire.Frame f) {
        if (f.op().equals("ESTATE_DEST_RESET")) { destinations.removeAllItems(); destinationIds.clear(); return; }
        // Field 0 is the destination id and field 1 its label, appended to the two parallel lists
        // at the same index.
        if (f.op().equals("ESTATE_DESTINATION")) { destinationIds.add(f.at(0)); destinations.addItem(f.at(1)); return; }
        // Field 1 is a cooldown time in epoch milliseconds, and a future value disables summoning.
        // The ampersand is escaped before '<' so the "&lt;" produced by the second replace is not
        // escaped again.
        if (f.op().equals("ESTATE_DETAILS")) { editor.update(f); long cooldown=Long.parseLong(f.at(1)); if (cooldown>System.currentTimeMillis()) bossSummon.setEnabled(false); details.setText("<html>"+f.at(0).replace("&","&amp;").replace("<","&lt;")+"<br>Boss: "+(cooldown>System.currentTimeMillis()?"ready "+new Date(cooldown):"available in Citadel chamber")+"</html>"); return; }
        // Fields 0, 3 and 4 are plan id, price and days, where days "0" means permanent; ids not
        // in landPrices are ignored.
        if (f.op().equals("ESTATE_OFFER")) { JLabel price = landPrices.get(f.at(0)); if (price != null) price.setText("$" + f.at(3) + " USD · " + (f.at(4).equals("0") ? "Permanent ownership" : f.at(4) + " days")); return; }
        // Fields are 0 checkout ready, 1 balance, 2 estate label, 3 role, 4 plan, 5 rental end in
        // milliseconds or "0", and 6 visiting. Land buttons need ready and Leader, plus a plan
        // that is empty or "rent", or else plan "keep" with the citadel button. For a ready leader
        // on "keep", only the citadel button is enabled and its price becomes the upgrade text.
        // For the status text, an empty plan shows "No clan land", while a non-visiting frame with
        // a plan shows "Rental expired".
        destinations.removeAllItems(); destinationIds.clear(); boolean ready=Boolean.parseBoolean(f.at(0)); boolean leader=f.at(3).equals("Leader"), visiting=Boolean.parseBoolean(f.at(6)); paymentReady=ready; buy.values().forEach(b -> b.setEnabled(ready)); status.setText(ready ? "Balance: " + f.at(1) + " Titanium · Secure checkout" : "Checkout activation pending · Titanium balance: " + f.at(1)); String plan=f.at(4); currentPlan=plan; bossSummon.setVisible(plan.equals("citadel")); bossSummon.setEnabled(visiting&&leader&&plan.equals("citadel")); boolean blankClan=!plan.isEmpty()&&!plan.equals("rent"); lands.forEach((id,button)->button.setEnabled(ready&&leader&&(!blankClan||plan.equals("keep")&&id.equals("citadel")))); if(plan.equals("keep")) landPrices.get("citadel").setText("$1500.00 USD · Upgrade from Nightfall Keep"); enter.setEnabled(visiting); estateStatus.setText(f.at(2)+" · "+(plan.isEmpty()?"No clan land":visiting?f.at(5).equals("0")?"Permanent ownership":"Rental ends "+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(f.at(5)))):"Rental expired"));
    }
}
