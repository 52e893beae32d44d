/*
 * Presents a building's services as one Swing panel that acts as a shop, a bank or a guild
 * trainer, chosen from the room frame's third field when the panel is built. Each action becomes a
 * string command passed to the injected BiConsumer. Results come back only as new State snapshots
 * through refresh, which re-derives selections, pages, completion of the in-flight trade and guild
 * status. Shop trades go through a queue drained by a 150 ms Swing timer, one pending request at a
 * time; a trade finishes when the bag count of its id changes and fails after five seconds without
 * one. After close has run, refresh, begin and the queue do nothing more.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

/**
 * close stops the timer, drops queued and pending trades and unregisters the panel from the shared
 * tooltip manager.
 */
final class ClassicServices extends JPanel implements AutoCloseable {
    private final ClassicSkin skin;
    private final BiConsumer<String, String> command;
    private final String location;
    /**
     * SHOP for rooms whose type is SCRIBE or DUMP, else the room type unchanged; it picks layout,
     * painting and message colours, while the raw room type still decides scribe-only controls.
     */
    private final String kind;
    private State state;

    /**
     * The compact constructor copies the three lists with List.copyOf, so later changes to the
     * caller's lists are not seen here, and a null list or null element throws.
     */
    record State(Wire.Frame room, Wire.Frame self, List<Wire.Frame> items,
            List<Wire.Frame> offers, List<Wire.Frame> lessons) {
        State {
            items = List.copyOf(items);
            offers = List.copyOf(offers);
            lessons = List.copyOf(lessons);
        }
    }

    /**
     * The two-argument form fixes quantity at 1; quantity is only put on the wire for the stack
     * operations.
     */
    private record Purchase(String operation, String id, int quantity) {
        Purchase(String operation, String id) { this(operation, id, 1); }
    }

    private final JComboBox<String> recipeFilter =
            new JComboBox<>(RecipeFilter.TYPES);
    private final JTextField shelfSearch72 = new JTextField();
    /**
     * Memo of the last offers() result and the inputs it was built from; a null source means
     * nothing has been cached yet.
     */
    private List<Wire.Frame> offerSource90;
    private List<Wire.Frame> offerCache90 = List.of();
    private String offerQuery90 = "";
    private String offerKind90 = "";
    private String offerFilter90 = "";

    /**
     * Returns the visible shelf list. For scribe rooms only offers matching the selected category
     * are kept, sorted by RecipeFilter.compare; other rooms keep server order, because the
     * comparator returns 0 and stream sorting is stable. The search text matches
     * case-insensitively against fields 0 and 1 joined by a space. The list is rebuilt only when
     * query, room type, category or the offers list (compared with equals) changes, since
     * painting, mouse and tooltip code call this repeatedly.
     */
    private List<Wire.Frame> offers() {
        String query = shelfSearch72.getText().strip()
                .toLowerCase(java.util.Locale.ROOT);
        String kind = state.room.at(2);
        String filter = String.valueOf(recipeFilter.getSelectedItem());
        if (offerSource90 != null && offerQuery90.equals(query)
                && offerKind90.equals(kind)
                && offerFilter90.equals(filter)
                && offerSource90.equals(state.offers)) {
            // Keeps the newest list instance even when it equals the cached one.
            offerSource90 = state.offers;
            return offerCache90;
        }
        offerQuery90 = query;
        offerKind90 = kind;
        offerFilter90 = filter;
        offerSource90 = state.offers;
        offerCache90 = state.offers.stream().filter(frame -> !kind.equals("SCRIBE")
                || RecipeFilter.matches(recipeFilter.getSelectedItem(), frame.at(1)))
                .filter(frame -> query.isEmpty()
                        || (frame.at(0) + " " + frame.at(1)).toLowerCase(java.util.Locale.ROOT)
                                .contains(query))
                .sorted((first, second) -> kind.equals("SCRIBE")
                        ? RecipeFilter.compare(first.at(1), second.at(1)) : 0)
                .toList();
        return offerCache90;
    }
    /**
     * Pages are zero-based with 25 tiles each; selectedBag -1 means nothing is picked in the bag.
     */
    private int shelfPage;
    private int bagPage;
    private int selectedShelf;
    private int selectedBag = -1;
    private final JLabel status = new JLabel(" "), price = new JLabel();
    /**
     * Trades waiting to be sent; pending is the one sent but not yet seen in a refresh,
     * previousCount its bag count before sending, and sentAt its send time for the five-second
     * timeout.
     */
    private final ArrayDeque<Purchase> queue = new ArrayDeque<>();
    private final Timer timer;
    private Purchase pending;
    private int previousCount;
    private int completed;
    private int total;
    private long sentAt;
    private boolean closed;
    /**
     * Quantity for buy and sell, bounded to 1 .. Integer.MAX_VALUE; unparsable typed text is
     * caught through commitEdit in purchase.
     */
    private final JSpinner quantity =
            new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    /**
     * Buttons disabled while a trade is busy; in a guild the Level up button is instead enabled
     * only when some lesson can be trained.
     */
    private final List<JButton> transactions = new ArrayList<>();
    private final JTextField exchangeAmount = new JTextField("1");
    private BigInteger bankTitanium = BigInteger.ZERO;
    private BigInteger walletTitanium = BigInteger.ZERO;

    private final JComboBox<String> bankCurrency =
            new JComboBox<>(new String[] { "Gold", "Titanium" });

    /**
     * Stores the titanium balances shown and used when Titanium is selected; each string must be a
     * decimal integer or BigInteger throws NumberFormatException.
     */
    void bankTitanium(String bank, String wallet) {
        bankTitanium = new BigInteger(bank);
        walletTitanium = new BigInteger(wallet);
        repaint();
    }

    private final JTextField amount = new JTextField();
    private final DefaultListModel<String> lessonNames = new DefaultListModel<>();
    private final JList<String> lessonList = new JList<>(lessonNames);
    /**
     * Press point, kept only when the press landed on an item tile, for drag-to-trade across the
     * centre line.
     */
    private java.awt.Point dragStart;

    /**
     * Places every control at absolute positions (null layout) for the chosen layout, then runs
     * refresh once so lists, pages and status match the given state.
     */
    ClassicServices(ClassicSkin skin, State state, BiConsumer<String, String> command) {
        this.skin = skin;
        this.command = command;
        this.state = state;
        location = state.room.at(0);
        kind = Set.of("SCRIBE", "DUMP").contains(state.room.at(2)) ? "SHOP" : state.room.at(2);
        setLayout(null);
        setBackground(new Color(19, 30, 27));
        setFont(new Font("Arial", Font.PLAIN, 12));
        // Created here but only started by begin; each tick polls the queue.
        timer = new Timer(150, event -> processQueue());
        status.setForeground(new Color(230, 224, 185));
        status.setFont(getFont());
        if (kind.equals("SHOP")) {
            setPreferredSize(new Dimension(852, 548)); setName("Classic shop");
            shelfSearch72.setBounds(270,4,145,24); shelfSearch72.setToolTipText("Search item name, ID or blueprint level"); add(shelfSearch72);
            // Any edit returns to the first page and clears the shelf selection, because indices
            // into the old filtered list no longer point at the same offer.
            shelfSearch72.getDocument().addDocumentListener(new DocumentListener() {
                void update(){shelfPage=0;selectedShelf=-1;repaint();}
                @Override public void insertUpdate(DocumentEvent event){update();}
                @Override public void removeUpdate(DocumentEvent event){update();}
                @Override public void changedUpdate(DocumentEvent event){update();}
            });
            // Only scribe rooms get the category box; choosing a category selects the first tile
            // of page one.
            if(state.room.at(2).equals("SCRIBE")){recipeFilter.setName("Scroll category");recipeFilter.setBounds(10,4,250,24);recipeFilter.addActionListener(event->{shelfPage=0;selectedShelf=0;repaint();});add(recipeFilter);}
            addControl("Previous shelf", "<", 8, 448, 30,
                    () -> { shelfPage = Math.max(0, shelfPage - 1); repaint(); });
            // The limit is computed from the filtered list so the arrow stops at the last visible
            // page.
            addControl("Next shelf", ">", 45, 448, 30,
                    () -> { shelfPage = Math.min(lastPage(offers()), shelfPage + 1); repaint(); });
            addControl("Previous bag", "<", 434, 448, 30,
                    () -> { bagPage = Math.max(0, bagPage - 1); repaint(); });
            addControl("Next bag", ">", 471, 448, 30,
                    () -> { bagPage = Math.min(lastPage(this.state.items), bagPage + 1); repaint(); });
            quantity.setBounds(155, 448, 64, 24); quantity.setName("Quantity"); add(quantity);
            transactions.add(addControl("Buy", "BUY", 232, 448, 84, () -> purchase(true)));
            transactions.add(addControl("Sell", "SELL", 572, 448, 84, () -> purchase(false)));
            transactions.add(addControl("Sell stack", "SELL STACK", 670, 448, 168, this::sellStack));
            transactions.add(addControl("Sell all eligible", "SELL ALL", 434, 484, 180,
                    this::sellAll));
            addControl("Cancel remaining", "CANCEL REMAINING", 650, 484, 188, this::cancel);
            // Sends READ_RECIPE with the selected offer's id; ignored while closed or while a
            // trade is in flight.
            if(state.room.at(2).equals("SCRIBE"))addControl("Read recipe","READ RECIPE",232,484,130,()->{if(!closed&&!busy()){if(selectedShelf>=0&&selectedShelf<offers().size())command.accept("READ_RECIPE",offers().get(selectedShelf).at(0));else feedback("Select a recipe scroll first.",true);}});
            // Rooms whose sixth field is one of the four listed values get an extra modeless
            // dialog; each artifact chosen there is sent straight as BUY, outside the queue and
            // its completion tracking.
            if(state.room.fields().size()>5&&Set.of("25","26","27","28").contains(state.room.at(5)))addControl("Configure artifact","LEVEL / MODIFIER OPTIONS",12,484,205,()->{JDialog dialog=new TitanDialog(SwingUtilities.getWindowAncestor(this),"Titanium equipment",Dialog.ModalityType.MODELESS);dialog.setContentPane(new ArtifactShop(skin,Integer.parseInt(state.room.at(5)),id->{command.accept("BUY",id);feedback("Artifact purchase requested. Check your inventory and balance.",false);}));dialog.pack();dialog.setLocationRelativeTo(this);dialog.setVisible(true);});
            status.setBounds(12, 515, 825, 24); add(status);
            price.setForeground(status.getForeground()); price.setFont(getFont()); add(price);
            // The shop is split at x = 426, shelf left and bag right. A double-click on a tile
            // buys from the shelf or sells from the bag; pressing on a tile and releasing on a
            // slot of the other half does the same for the half where the press began.
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent event) {
                    dragStart = hasItem(event.getPoint()) ? event.getPoint() : null;
                    // Selection has to happen before the double-click check, since purchase acts
                    // on the current selection.
                    select(event.getPoint());
                    if (event.getClickCount() == 2 && hasItem(event.getPoint()))
                        purchase(event.getX() < 426);
                }
                @Override public void mouseReleased(MouseEvent event) {
                    if (dragStart != null && slot(event.getPoint()) >= 0
                            && (dragStart.x < 426) != (event.getX() < 426))
                        purchase(dragStart.x < 426);
                    dragStart = null;
                }
            });
            // One wheel notch moves one page, clamped to 0 .. lastPage on the half under the
            // pointer.
            addMouseWheelListener(event -> {
                if (event.getX() < 426)
                    shelfPage = Math.max(0, Math.min(lastPage(offers()),
                            shelfPage + event.getWheelRotation()));
                else
                    bagPage = Math.max(0, Math.min(lastPage(this.state.items),
                            bagPage + event.getWheelRotation()));
                repaint();
            });
            ToolTipManager.sharedInstance().registerComponent(this);
        } else if (kind.equals("BANK")) {
            setName("Classic bank"); setPreferredSize(new Dimension(450, 250));
            bankCurrency.setBounds(35, 128, 115, 24);
            bankCurrency.addActionListener(event -> repaint());
            add(bankCurrency);
            amount.setName("Bank amount"); amount.setHorizontalAlignment(JTextField.CENTER);
            amount.setBounds(161, 128, 128, 19); add(amount);
            addControl("Withdraw", "WITHDRAW", 82, 174, 96, () -> bank(false));
            addControl("Deposit", "DEPOSIT", 275, 174, 96, () -> bank(true));
            status.setForeground(new Color(126, 224, 143)); status.setBounds(35, 196, 385, 24); add(status);
            // The titanium exchange section is added for the location id shown or any room named
            // Clan Bank, and the panel grows taller to fit it.
            if(location.equals("2003")||state.room.at(1).equals("Clan Bank")){setPreferredSize(new Dimension(450,365));JLabel label=new JLabel("1 Titanium = 150,000 Gold — buy or sell",SwingConstants.CENTER);label.setBounds(20,229,410,24);add(label);JLabel label2=new JLabel("Titanium amount:");label2.setBounds(48,265,145,25);add(label2);exchangeAmount.setName("Titanium exchange amount");exchangeAmount.setHorizontalAlignment(JTextField.CENTER);exchangeAmount.setBounds(200,265,180,25);add(exchangeAmount);JButton buy=new JButton("Buy Titanium"),sell=new JButton("Sell Titanium");buy.setBounds(35,301,180,32);sell.setBounds(235,301,180,32);buy.addActionListener(event->exchange(true));sell.addActionListener(event->exchange(false));add(buy);add(sell);JLabel fee=new JLabel("Uses carried Gold and Titanium. No exchange fee.",SwingConstants.CENTER);fee.setBounds(20,337,410,22);add(fee);}
        } else {
            // Covers GUILD and every other room type; only non-guild types get the plain lesson
            // list and the not-implemented notice, while guilds paint their own table.
            setName("Classic guild");
            ToolTipManager.sharedInstance().registerComponent(this);
            setPreferredSize(new Dimension(700, 545));
            lessonList.setBackground(new Color(222, 222, 201));
            lessonList.setForeground(new Color(20, 40, 30));
            lessonList.setFont(getFont());
            // Colours each lesson red when current XP (self field 5) is below its XP cost, purple
            // when XP suffices but gold (self field 6) is short, green otherwise. The index check
            // keeps the call from failing when the list model and state.lessons differ in size.
            lessonList.setCellRenderer(new DefaultListCellRenderer() {
                @Override public Component getListCellRendererComponent(JList<?> list,
                        Object value, int index, boolean selected, boolean focused) {
                    Component component = super.getListCellRendererComponent(
                            list, value, index, selected, focused);
                    if (index >= 0 && index < ClassicServices.this.state.lessons.size()) {
                        Wire.Frame lesson = ClassicServices.this.state.lessons.get(index);
                        boolean xp = new BigInteger(ClassicServices.this.state.self.at(5))
                                .compareTo(new BigInteger(lesson.at(2))) >= 0;
                        boolean gold = new BigInteger(ClassicServices.this.state.self.at(6))
                                .compareTo(new BigInteger(lesson.at(3))) >= 0;
                        component.setForeground(!xp ? new Color(245, 130, 118)
                                : !gold ? new Color(199, 144, 239)
                                : new Color(126, 224, 143));
                    }
                    return component;
                }
            });
            JScrollPane listHost = new JScrollPane(lessonList);
            listHost.setBounds(25, 56, 530, 175);
            if(!kind.equals("GUILD"))add(listHost);
            // Trains the first lesson not marked LEARNED, so the order of lessons in the state
            // decides which one.
            if(kind.equals("GUILD"))transactions.add(addControl("Level up","LEVEL UP",280,458,140,()->{Wire.Frame next=this.state.lessons.stream().filter(lesson->!lessonStatus(lesson).equals("LEARNED")).findFirst().orElse(null);if(next==null)feedback("All 15 lessons in this guild are learned.",false);else command.accept("TRAIN",next.at(0));}));
            // Asks for confirmation except when headless, then sends TRAIN_DOWN for the first
            // lesson in the list; with no lessons nothing is sent.
            if(kind.equals("GUILD"))addControl("Level down","LEVEL DOWN",445,458,140,()->{if(!this.state.lessons.isEmpty()&&(GraphicsEnvironment.isHeadless()||JOptionPane.showConfirmDialog(this,"Remove one lesson? No gold or experience is refunded. You can do this only once per day.","Level down",JOptionPane.YES_NO_OPTION)==0))command.accept("TRAIN_DOWN",this.state.lessons.get(0).at(0));});
            status.setBounds(25, 514, 650, 25); add(status);
            if(!kind.equals("GUILD"))feedback("This building's services have not been implemented yet.",true);
        }
        refresh(state);
    }

    /**
     * Creates a styled 24-pixel-high button at the given position, adds it to the panel and
     * returns it so callers can put it into transactions.
     */
    private JButton addControl(String name, String text, int x, int y, int width,
            Runnable action) {
        JButton button = new JButton(text); button.setName(name); button.setToolTipText(name);
        button.setFont(new Font("Arial", Font.PLAIN, 11));
        button.setForeground(new Color(25, 37, 29));
        button.setBackground(new Color(216, 219, 196));
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(140, 149, 131)),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        button.setFocusPainted(false);
        button.setBounds(x, y, width, 24); button.addActionListener(event -> action.run()); add(button);
        return button;
    }

    /**
     * Replaces the snapshot and carries UI state over; a null room or a room at another location
     * closes the panel instead. The bank-change check and the selected bag id must be read before
     * this.state is replaced. The bag selection follows the item id, so a selected stack that
     * moves from index 3 to 1 stays selected, and it is cleared when that id is gone.
     */
    void refresh(State state) {
        if (closed) return;
        if (state.room == null || !location.equals(state.room.at(0))) {
            close(); return;
        }
        // Self fields 6 and 7 are carried and banked gold, as drawn in paintComponent.
        boolean bankChanged=kind.equals("BANK")&&(!this.state.self.at(6).equals(state.self.at(6))||!this.state.self.at(7).equals(state.self.at(7)));
        String selectedName=selectedBag>=0&&selectedBag<this.state.items.size()?this.state.items.get(selectedBag).at(0):null;
        this.state = state;
        selectedBag=-1;for(int index=0;index<this.state.items.size();index++)if(this.state.items.get(index).at(0).equals(selectedName)){selectedBag=index;break;}
        if(bankChanged)feedback("Bank balance updated.",false);
        // Clamps pages and selections after lists shrink; a shelf selection of -1 stays -1 because
        // the minimum with a value of at least 0 keeps it.
        shelfPage = Math.min(shelfPage, lastPage(offers()));
        bagPage = Math.min(bagPage, lastPage(this.state.items));
        selectedShelf = Math.min(selectedShelf, Math.max(0, offers().size() - 1));
        selectedBag = Math.min(selectedBag, Math.max(0, this.state.items.size() - 1));
        // Any change in the bag count of the pending id, up or down, counts as the trade
        // finishing; the next queued trade goes out on the next timer tick.
        if (pending != null && count(pending.id) != previousCount) {
            pending = null; completed++;
            if (queue.isEmpty()) {
                timer.stop();
                feedback("Completed " + completed + " item transaction"
                        + (completed == 1 ? "." : "s."), false);
            }
        }
        // Rebuilds lesson names, keeping the previous selection index clamped to the new size; a
        // previous -1 becomes 0.
        int selected = lessonList.getSelectedIndex();
        lessonNames.clear();
        for (Wire.Frame lesson : this.state.lessons)
            lessonNames.addElement(lesson.at(1) + "     " + lesson.at(2) + " XP / "
                    + lesson.at(3) + " gold");
        if (!lessonNames.isEmpty())
            lessonList.setSelectedIndex(Math.max(0,
                    Math.min(selected, lessonNames.size() - 1)));
        for (JButton button : transactions) button.setEnabled(!busy());
        // The guild ignores busy: Level up is enabled when any lesson has fewer than 8 fields or
        // reports READY. The status shows the server text in field 7 of the next lesson when
        // present, otherwise its number (field 4 plus 1) out of 15 and its XP and gold costs.
        if(kind.equals("GUILD")){boolean ready=state.lessons.stream().anyMatch(lesson->lesson.fields().size()<8||lessonStatus(lesson).equals("READY"));for(JButton button:transactions)button.setEnabled(ready);Wire.Frame next=state.lessons.stream().filter(lesson->!lessonStatus(lesson).equals("LEARNED")).findFirst().orElse(null);status.setText(next==null?"All 15 lessons completed.":next.fields().size()>7&&!next.at(7).isEmpty()?next.at(7):"Next lesson: "+(Integer.parseInt(next.at(4))+1)+" / 15     "+next.at(2)+" XP and "+next.at(3)+" gold");}
        repaint();
    }

    private boolean busy() { return pending != null || !queue.isEmpty(); }
    /**
     * Sums field 2 across every bag stack with this id, so split stacks add up.
     */
    private int count(String id) {
        return state.items.stream().filter(item -> item.at(0).equals(id))
                .mapToInt(item -> Integer.parseInt(item.at(2))).sum();
    }

    /**
     * Runs on each timer tick and once directly from begin. While a trade is pending it only
     * checks the five-second timeout, whose failure feedback clears the queue; otherwise it sends
     * the next trade and remembers its bag count for refresh. Stack operations send id and
     * quantity separated by a tab, others just the id.
     */
    private void processQueue() {
        if (closed) { timer.stop(); return; }
        if (pending != null) {
            if (System.currentTimeMillis() - sentAt > 5000)
                feedback("No transaction response; remaining actions cancelled. Check your connection.", true);
            return;
        }
        if (queue.isEmpty()) { timer.stop(); return; }
        pending = queue.remove(); previousCount = count(pending.id);
        sentAt = System.currentTimeMillis();
        status.setText("Processing " + (completed + 1) + " / " + total + "...");
        command.accept(pending.operation,
                Set.of("SELL_STACK","BUY_STACK").contains(pending.operation)
                        ? pending.id + "\t" + pending.quantity : pending.id);
    }

    /**
     * Starts a batch only when idle; completed and total feed the "Processing n / total" status
     * text.
     */
    private void begin(List<Purchase> purchases) {
        if (closed || busy()) return;
        if (purchases.isEmpty()) {
            feedback("No unequipped items available to sell.", true); return;
        }
        queue.addAll(purchases); completed = 0; total = purchases.size();
        for (JButton button : transactions) button.setEnabled(false);
        timer.start(); processQueue();
    }

    /**
     * fromShelf chooses buying from the filtered shelf or selling from the bag, acting on the
     * current selection.
     */
    private void purchase(boolean fromShelf) {
        if (closed || busy()) return;
        List<Wire.Frame> source = fromShelf ? offers() : state.items;
        int index = fromShelf ? selectedShelf : selectedBag;
        if (index < 0 || index >= source.size()) {
            feedback("Select an item first.", true); return;
        }
        // commitEdit turns typed spinner text into its value, so unparsable text stops here
        // instead of silently using the old value.
        try { quantity.commitEdit(); }
        catch (ParseException invalid) {
            feedback("Enter a positive whole quantity.", true); return;
        }
        Wire.Frame item = source.get(index);
        int requested = ((Number) quantity.getValue()).intValue();
        // Selling is capped at unequipped copies: a stack of 5 with 2 equipped and a request of 10
        // sells 3; a fully equipped stack gives 0 and stops.
        if (!fromShelf) {
            requested = Math.min(requested, Integer.parseInt(item.at(2))
                    - EquipmentSlots.count(item));
            if (requested <= 0) {
                feedback("Unequip that item before selling it.", true); return;
            }
        }
        // Price (field 2) times quantity is compared in BigInteger so large quantities cannot
        // overflow, e.g. 1,200 × 3 = 3,600 must not exceed the balance. Offers marked PLATINUM are
        // checked against self field 15, or 0 when self has no such field; others against gold in
        // self field 6.
        if(fromShelf&&BigInteger.valueOf(Integer.parseInt(item.at(2))).multiply(BigInteger.valueOf(requested)).compareTo(new BigInteger(item.fields().size()>6&&item.at(6).equals("PLATINUM")?state.self.fields().size()>15?state.self.at(15):"0":state.self.at(6)))>0){feedback("Not enough currency for that quantity.",true);return;}
        if (!fromShelf) {
            begin(List.of(new Purchase("SELL_STACK", item.at(0), requested)));
            return;
        }
        begin(List.of(new Purchase("BUY_STACK", item.at(0), requested)));
    }

    /**
     * A stack counts as eligible when it has unequipped copies and a field 6 of zero or more. The
     * count only feeds the prompt: the server receives SELL_ALL with an empty argument, outside
     * the queue.
     */
    private void sellAll() {
        if (closed || busy()) return;
        int eligible = (int) state.items.stream().filter(item ->
                Integer.parseInt(item.at(2)) > EquipmentSlots.count(item)
                        && item.fields().size() > 6 && Integer.parseInt(item.at(6)) >= 0).count();
        if (eligible == 0) { feedback("This shop cannot buy any of your unequipped items.", true); return; }
        // Headless runs skip the confirmation and go ahead.
        if (!GraphicsEnvironment.isHeadless() && JOptionPane.showConfirmDialog(this,
                "Sell all " + eligible + " eligible unequipped stacks? This shop keeps "
                        + "only its normal purchase rules. Equipped and unaccepted items stay "
                        + "in your bag.", "Sell all eligible items", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) return;
        command.accept("SELL_ALL", ""); feedback("Sell all requested.", false);
    }

    /**
     * Fills the quantity with every unequipped copy of the selected bag stack and sells through
     * purchase; with no bag selection nothing happens.
     */
    private void sellStack() {
        if(closed||busy()||selectedBag<0||selectedBag>=state.items.size())return;
        Wire.Frame item=state.items.get(selectedBag);int available=Integer.parseInt(item.at(2))-EquipmentSlots.count(item);
        if(available<=0){feedback("No unequipped copy is available.",true);return;}
        quantity.setValue(available);purchase(false);
    }

    /**
     * Accepts digits only, then a value above zero; the Gold figure is amount × 150,000 grouped in
     * US style, so 3 shows as 450,000. The command carries only the Titanium amount.
     */
    private void exchange(boolean buy){String raw=exchangeAmount.getText().strip();try{if(!raw.matches("[0-9]+"))throw new NumberFormatException();BigInteger amount=new BigInteger(raw);if(amount.signum()<=0)throw new NumberFormatException();String gold=String.format(Locale.US,"%,d",amount.multiply(BigInteger.valueOf(150000)));if(JOptionPane.showConfirmDialog(this,buy?"Pay "+gold+" carried Gold for "+amount+" Titanium?":"Sell "+amount+" carried Titanium for "+gold+" Gold?","Confirm Titanium exchange",JOptionPane.YES_NO_OPTION)==0){command.accept(buy?"TITANIUM_EXCHANGE":"TITANIUM_SELL",amount.toString());feedback("Exchange requested.",false);}}catch(NumberFormatException e){feedback("Enter a positive whole Titanium amount.",true);}}

    /**
     * A blank amount means everything on the source side: deposit takes carried funds (self field
     * 6 or walletTitanium), withdraw takes banked ones (self field 7 or bankTitanium). The value
     * must be digits above zero, so a blank amount with a zero balance is rejected. _TITANIUM is
     * appended to the command for titanium.
     */
    private void bank(boolean deposit) {
        boolean titanium=bankCurrency.getSelectedIndex()==1;
        String value = amount.getText().strip();
        if (value.isEmpty())value=titanium?(deposit?walletTitanium:bankTitanium).toString():state.self.at(deposit ? 6 : 7);
        try {
            if(!value.matches("[0-9]+")||new BigInteger(value).signum()<=0)throw new NumberFormatException();
            command.accept((deposit?"DEPOSIT":"WITHDRAW")+(titanium?"_TITANIUM":""),value);
            feedback("Request sent to the bank.", false);
        } catch (NumberFormatException invalid) {
            feedback("Enter a positive whole number, or leave blank for all.", true);
        }
    }

    /**
     * A failure aborts the whole batch: queued and pending trades are dropped and buttons
     * re-enabled unless closed. Banks use green and red, other rooms cream and salmon; the message
     * is also set as tooltip so the full text shows on hover.
     */
    void feedback(String message, boolean failure) {
        if (failure) {
            queue.clear(); pending = null; timer.stop();
            for (JButton button : transactions) button.setEnabled(!closed);
        }
        status.setForeground(kind.equals("BANK")
                ? failure ? new Color(245, 130, 118) : new Color(126, 224, 143)
                : failure ? new Color(255, 159, 138) : new Color(230, 224, 185));
        status.setText(message); status.setToolTipText(message);
    }

    /**
     * Drops only trades not yet sent; a pending one keeps the timer running so its completion or
     * timeout is still noticed, and buttons stay disabled until then.
     */
    private void cancel() {
        queue.clear();
        if (pending == null) timer.stop();
        feedback("Remaining actions cancelled; a sent transaction may still complete.", false);
        for (JButton button : transactions) button.setEnabled(!busy());
    }

    @Override public void close() {
        closed = true; queue.clear(); pending = null; timer.stop();
        ToolTipManager.sharedInstance().unregisterComponent(this);
    }
    /**
     * Index of the last 25-tile page, 0 for an empty list: 0 items gives 0, 25 gives 0, 26 gives
     * 1.
     */
    private static int lastPage(List<?> items) { return Math.max(0, (items.size() - 1) / 25); }
    /**
     * Maps a point to a tile index on the current page of its half. Each half is 426 wide with a 5
     * × 5 grid from (10, 32), 81 pixels apart with 76-pixel tiles, so the 5-pixel gaps return -1.
     * Example: (100, 120) gives local 90 and row 88, tile 1 on each axis, so index = page × 25 + 5
     * + 1 = 6.
     */
    private int slot(java.awt.Point point) {
        int local = point.x % 426 - 10, row = point.y - 32;
        if (point.x < 0 || point.x >= 852 || local < 0 || local >= 405
                || row < 0 || row >= 405 || local % 81 >= 76 || row % 81 >= 76) return -1;
        return (point.x < 426 ? shelfPage : bagPage) * 25
                + row / 81 * 5 + local / 81;
    }
    /**
     * True only when the slot exists and its half's list has an item there, since the last page
     * can be partly empty.
     */
    private boolean hasItem(java.awt.Point point) {
        int index = slot(point);
        return index >= 0 && index < (point.x < 426 ? offers() : state.items).size();
    }
    /**
     * Clicking a bag tile also presets the quantity to its unequipped copies, at least 1; the
     * price label is updated for either half.
     */
    private void select(java.awt.Point point) {
        int index = slot(point); if (index < 0) return;
        if (point.x < 426 && index < offers().size()) selectedShelf = index;
        else if (point.x >= 426 && index < state.items.size()) {
            selectedBag = index; Wire.Frame item = state.items.get(index);
            quantity.setValue(Math.max(1, Integer.parseInt(item.at(2)) - EquipmentSlots.count(item)));
        }
        ShopPrice223.selected(price, offers(), state.items, selectedShelf, selectedBag, point.x);
        repaint();
    }

    /**
     * Guild rows are 24 pixels high from y = 88, matching text baselines at 102 + 24 × index, so y
     * = 120 lands on row 1. Bag tiles use EquipmentSlots.description directly.
     */
    @Override public String getToolTipText(MouseEvent event) {
        if(kind.equals("GUILD")){int row=(event.getY()-88)/24;return event.getY()<88||row>=state.lessons.size()?null:state.lessons.get(row).at(1)+" — "+(state.lessons.get(row).fields().size()>7?state.lessons.get(row).at(7):"");}
        int index = slot(event.getPoint());
        List<Wire.Frame> source = event.getX() < 426 ? offers() : state.items;
        if(index<0||index>=source.size())return null;
        Wire.Frame item=source.get(index);
        if(event.getX()>=426)return EquipmentSlots.description(item);
        // Shelf offers are described through a synthetic unequipped ITEM frame.
        String text=(item.fields().size()>7?item.at(7):"")+"; Price: "+item.at(2)+(item.fields().size()>6&&item.at(6).equals("PLATINUM")?" Titanium":" gold")+(item.fields().size()>8?"; Requirements: "+(Boolean.parseBoolean(item.at(8))?"Met":"Not met"):"");return EquipmentSlots.description(Wire.of("ITEM",item.at(0),item.at(1),1,item.at(4),false,item.at(5),item.at(3),text,0));
    }

    /**
     * Picks a picture in three steps: uploaded images by name, known item file names through
     * skin.item, then a fallback by id or by the type of a bag item with the same id. For the
     * file-name case OFFER frames pass field 4 and others field 3.
     */
    private BufferedImage itemImage(Wire.Frame entry) {
        if(entry.fields().size()>5&&entry.at(5).startsWith("upload-"))return skin.image(entry.at(5));
        if(entry.fields().size()>5&&entry.at(5).matches("(?:item-|brew90_|mount99-)[a-z0-9_-]+\\.(gif|png|jpg)"))return skin.item(entry.at(5),entry.op().equals("OFFER")?entry.at(4):entry.at(3),entry.at(1));
        String id=entry.at(0);
        Wire.Frame local=state.items.stream().filter(item->item.at(0).equals(id)).findFirst().orElse(null);
        String type=local==null?"":local.at(3);
        return skin.image(id.equals("practice_axe")?"item-titan40-000.png":id.equals("practice_blade")||type.equals("WEAPON")?"item-titan40-005.png":id.equals("test_potion")||type.equals("POTION")?"item-titan41-264.png":"NullItem.Picture");
    }

    /**
     * Draws on a copy of the Graphics and disposes it, so font, hint and clip changes do not reach
     * the caller.
     */
    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D graphics2d = (Graphics2D) graphics.create();
        graphics2d.setFont(getFont());
        graphics2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (kind.equals("SHOP")) {
            skin.draw(graphics2d, "ShopsBg.Picture", 0, 0);
            skin.draw(graphics2d, "InventoryBar.Picture", 426, 9);
            // Covers the lower strip from y = 437 so the controls sit on a plain background below
            // the shop picture.
            graphics2d.setColor(getBackground()); graphics2d.fillRect(0, 437, 852, 111);
            graphics2d.setColor(new Color(213, 219, 195));
            graphics2d.drawString("SHOP SHELVES", 12, 20); graphics2d.drawString("YOUR BAG", 438, 20);
            paintItems(graphics2d, offers(), shelfPage, selectedShelf, 0, true);
            paintItems(graphics2d, state.items, bagPage, selectedBag, 426, false);
            graphics2d.setColor(new Color(213, 219, 195));
            graphics2d.drawString("Qty", 126, 464);
            graphics2d.drawString("Gold: " + state.self.at(6), 12, 500);
            graphics2d.drawString("Shelf " + (shelfPage + 1) + " / "
                            + (lastPage(offers()) + 1) + "    Bag " + (bagPage + 1)
                            + " / " + (lastPage(state.items) + 1), 235, 540);
        }
        else if (kind.equals("BANK")) {
            TitanTheme.inset(graphics2d, 0, 0, getWidth(), getHeight());
            graphics2d.setColor(TitanTheme.TEXT);
            boolean titanium=bankCurrency.getSelectedIndex()==1;
            graphics2d.drawString(titanium?"BANK TITANIUM":"BANK GOLD",65,59);graphics2d.drawString(titanium?bankTitanium.toString():state.self.at(7),245,59);
            graphics2d.drawString(titanium?"CARRIED TITANIUM":"CARRIED GOLD",65,91);graphics2d.drawString(titanium?walletTitanium.toString():state.self.at(6),245,91);graphics2d.setFont(new Font("Arial",Font.PLAIN,10));
            graphics2d.drawString("Choose currency. Leave amount blank to transfer all.", 65, 27);
        } else if (kind.equals("GUILD")) {
            Shape clip;
            graphics2d.drawImage(skin.image("BigPanelBkg.Picture"), 0, 0,
                    getWidth(), getHeight(), null);
            graphics2d.setColor(TitanTheme.TEXT);
            graphics2d.drawString(state.room.at(1), 65, 35);
            graphics2d.drawString("Gold: " + state.self.at(6) + "     XP: "
                    + state.self.at(5), 65, 52);
            graphics2d.drawString("Lesson", 65, 78);
            graphics2d.drawString("Discipline", 125, 78);
            graphics2d.drawString("Experience", 430, 78);
            graphics2d.drawString("Gold", 550, 78);
            // Draws at most 15 rows; each discipline name is clipped to 295 pixels so it ends
            // before the Experience column at x = 430, and the previous clip is restored for each
            // row.
            for (int index = 0; index < state.lessons.size()&&index<15; index++) {
                Wire.Frame lesson = state.lessons.get(index); String phase=lessonStatus(lesson);
                Color cost = switch (phase) {case "READY" -> new Color(126, 224, 143);
                    case "LEARNED" -> new Color(141, 181, 245);case "GOLD" -> new Color(199, 144, 239);default -> new Color(245, 130, 118);};
                graphics2d.setColor(cost); int row=102 + index * 24;
                graphics2d.drawString(""+(Integer.parseInt(lesson.at(4))+1), 77, row);clip=graphics2d.getClip();graphics2d.clipRect(125, row-14, 295, 20);graphics2d.drawString(lesson.at(1), 125, row);graphics2d.setClip(clip);
                graphics2d.drawString(phase.equals("LEARNED")?"Learned":lesson.at(2), 430, row);
                graphics2d.drawString(phase.equals("LEARNED")?"-":lesson.at(3), 550, row);
            }
        } else {
            graphics2d.setColor(new Color(213, 219, 195));
            graphics2d.drawString(state.room.at(1), 25, 30);
        }
        graphics2d.dispose();
    }

    /**
     * A ninth field from the server wins; otherwise the status is derived as XP when current XP is
     * short, GOLD when gold is short, else READY, so LEARNED can only come from that field.
     */
    private String lessonStatus(Wire.Frame lesson) {
        if(lesson.fields().size()>8)return lesson.at(8);
        return new BigInteger(state.self.at(5)).compareTo(new BigInteger(lesson.at(2)))<0?"XP":new BigInteger(state.self.at(6)).compareTo(new BigInteger(lesson.at(3)))<0?"GOLD":"READY";
    }

    /**
     * Draws one page, indices page × 25 up to the list end, with the same grid as slot so clicks
     * and pictures line up.
     */
    private void paintItems(Graphics2D graphics2d, List<Wire.Frame> items, int page,
            int selected, int offset, boolean shop) {
        for (int i = page * 25; i < Math.min(items.size(), (page + 1) * 25); i++) {
            Wire.Frame item = items.get(i); int relative = i % 25;
            int x = offset + 10 + relative % 5 * 81;
            int y = 32 + relative / 5 * 81;
            BufferedImage image = itemImage(item);
            if (image != null)
                SharpImages100.draw(graphics2d, image, x + 1, y + 1, 74, 74);
            graphics2d.setColor(new Color(0, 0, 0, 180));
            graphics2d.fillRect(x + 1, y + 57, 74, 18);
            graphics2d.setColor(new Color(250,237,168));
            // Shelf tiles show the price with its currency, bag tiles the count; the font shrinks
            // a point at a time until the label fits 70 pixels or reaches 7 points, then the
            // original font is restored for the next tile.
            String label=shop?item.at(2)+(item.fields().size()>6&&item.at(6).equals("PLATINUM")?" Titanium":" g"):"x"+item.at(2); Font font=graphics2d.getFont();while(graphics2d.getFontMetrics().stringWidth(label)>70&&graphics2d.getFont().getSize()>7)graphics2d.setFont(graphics2d.getFont().deriveFont(graphics2d.getFont().getSize()-1f));graphics2d.drawString(label, x + 4, y + 70);graphics2d.setFont(font);
            // Shelf stock count and blueprint level are drawn over the tile.
            if(shop&&item.fields().size()>9&&!item.at(9).equals("0")){graphics2d.setColor(new Color(235,232,203));graphics2d.drawString("Stock "+item.at(9),x+3,y+13);}
            // substring(10) drops the ten-character "blueprint~" prefix, leaving the level text.
            if(shop&&item.at(0).startsWith("blueprint~")){graphics2d.setColor(new Color(43,20,61,235));graphics2d.fillRoundRect(x+2,y+2,58,18,5,5);graphics2d.setColor(new Color(235,215,255));graphics2d.drawString("Lv "+item.at(0).substring(10),x+6,y+15);}
            // Field 4 set to true marks an equipped bag stack.
            if(!shop&&Boolean.parseBoolean(item.at(4))){graphics2d.setColor(new Color(144,225,161));graphics2d.drawString("E",x+61,y+14);}
            // Outlines the selected tile; selected is a list index, so it only matches on its own
            // page.
            if (i == selected) {
                graphics2d.setColor(new Color(226, 212, 151));
                graphics2d.drawRect(x, y, 76, 76);
            }
        }
    }

}
