/*
 * Swing panel for a storage room, either personal or clan, with an alternate laboratory view,
 * driven entirely by string frames from the server. When field 2 of the room frame is "LAB", the
 * whole view is handed to a Laboratory145 child and this class only forwards refresh, feedback and
 * close to it. Otherwise it lays out two paged 5x5 grids, storage on the left and bag on the
 * right, over the current State. The grid contents are recomputed by shown() on every paint and
 * click, so search, category and sort changes need only a repaint. Button clicks, double-clicks
 * and drags across the middle become command names plus string fields passed to the send callback,
 * but only after command() checks that the panel is open and the building frame reports no error.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

final class ClassicWorkshop extends JPanel implements AutoCloseable {
    /**
     * Non-null only in LAB rooms; refresh, feedback, paintComponent and close all test it first
     * and delegate or stop early.
     */
    private Laboratory145 laboratory145;
    private final JLabel carryLabel = new JLabel();

    /**
     * Fields 0 and 1 of the player's own frame are shown as carried and maximum weight; a null
     * frame blanks the label.
     */
    void carrying125(Wire.Frame self) {
        carryLabel.setText(self == null ? "" : "Carry weight: " + self.at(0) + " / " + self.at(1));
    }
    /**
     * One immutable snapshot of what the server last reported; refresh swaps in a new one rather
     * than mutating it.
     */
    record State(Wire.Frame room, Wire.Frame self, Wire.Frame building, List<Wire.Frame> bag,
                 List<Wire.Frame> stored, List<Wire.Frame> recipes) {
        /**
         * List.copyOf detaches the lists from the caller, so later changes to the caller's lists
         * cannot reach the panel; a null list or null element throws NullPointerException here.
         */
        State(Wire.Frame room, Wire.Frame self, Wire.Frame building, List<Wire.Frame> bag,
              List<Wire.Frame> stored, List<Wire.Frame> recipes) {
            this.room = room; this.self = self; this.building = building;
            this.bag = List.copyOf(bag); this.stored = List.copyOf(stored); this.recipes = List.copyOf(recipes);
        }
    }
    private final ClassicSkin skin;
    /**
     * Receives a command type such as "STORE_PUT" plus its string arguments; called only through
     * command().
     */
    private final BiConsumer<String, String[]> send;
    private final boolean lab;
    private final String room;
    /**
     * Zero-based page indexes with 25 items per page, always kept between 0 and last(shown(...)).
     */
    private int bagPage, storePage;
    /**
     * Hold item ids (frame field 0) rather than indexes, so a selection survives re-sorting and
     * filtering; an empty string means nothing is selected.
     */
    private String selectedBag = "", selectedStore = "";
    private final JTextField searchStore = new JTextField(), searchBag = new JTextField();
    private String sortStore = "Original", sortBag = "Original";
    private String storeCategory = "All", bagCategory = "All";
    /**
     * Once set by close(), refresh and command return immediately, so late server updates or
     * clicks send nothing.
     */
    private boolean closed;
    private final JLabel status = new JLabel(" ");
    /**
     * The minimum of 1 keeps a typed transfer amount positive; fillQuantity overwrites the value
     * whenever an item is picked.
     */
    private final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JSpinner batches = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    private final JComboBox<String> recipeFilter = new JComboBox<>(RecipeFilter.TYPES);
    private List<Wire.Frame> visibleRecipes = List.of();
    private final JComboBox<String> recipeChoice = new JComboBox<>();
    private final DefaultListModel<String> tableNames = new DefaultListModel<>();
    private final JList<String> table = new JList<>(tableNames);
    /**
     * Buttons that refresh enables or disables as a group; paging buttons are left out so the
     * grids stay browsable while the building is unavailable.
     */
    private final List<JButton> commands = new ArrayList<>();
    private State state;
    /**
     * Press point kept only when the press lands on an item, so mouseReleased can tell whether a
     * drag started on a real cell.
     */
    private Point drag;

    ClassicWorkshop(ClassicSkin skin, State state, BiConsumer<String, String[]> send) {
        this.skin = skin;
        this.state = state;
        this.send = send;
        // Field 2 of the room frame is the room kind and field 0 its id; the id is kept so refresh
        // can detect that the player has left.
        lab = state.room.at(2).equals("LAB");
        room = state.room.at(0);
        setName(lab ? "Classic laboratory" : state.room.at(2).equals("BAR") ? "Classic clan storage" : "Classic inn");
        if (lab) {
            setLayout(new BorderLayout());
            laboratory145 = new Laboratory145(state, send);
            add(laboratory145);
            setPreferredSize(new Dimension(1120, 680));
            return;
        }
        // Absolute layout: every setBounds value below must line up with the coordinates that
        // paintComponent, hit and drawItems use.
        setLayout(null);
        setBackground(new Color(18, 30, 27));
        setFont(new Font("Arial", Font.PLAIN, 11));
        setPreferredSize(new Dimension(lab ? 586 : 852, lab ? 554 : 660));

        carryLabel.setName("Carry weight");
        carryLabel.setBounds(550, 0, 290, 28);
        carryLabel.setForeground(TitanTheme.TEXT);
        carryLabel.setFont(new Font("Dialog", Font.BOLD, 13));
        // The carry label sits above the bag grid at the top right and is filled by carrying125.
        if (!lab) add(carryLabel);
        status.setForeground(new Color(230, 226, 191));
        status.setBounds(12, lab ? 516 : 630, lab ? 562 : 828, 28);
        status.setFont(getFont());
        add(status);
        quantity.setName("Transfer quantity");
        quantity.setBounds(lab ? 58 : 157, lab ? 184 : 452, 65, 24);
        add(quantity);
        if (lab) {
            recipeFilter.setName("Recipe category");
            recipeFilter.setBounds(8, 4, 144, 24);
            recipeFilter.setFont(getFont());
            recipeFilter.addActionListener(event -> refresh(this.state));
            add(recipeFilter);
            batches.setName("Brewing batches");
            batches.setBounds(66, 452, 70, 24);
            add(batches);
            control("Place recipe ingredients", "PREPARE", 18, 153, 126, () -> recipe("LAB_PREPARE"));
            recipeChoice.setName("Recipe");
            recipeChoice.setFont(getFont());
            recipeChoice.setBounds(8, 31, 144, 24);
            add(recipeChoice);
            recipeChoice.addActionListener(event -> {
                updateBatches();
                int selected = recipeChoice.getSelectedIndex();
                if (selected >= 0 && selected < visibleRecipes.size())
                    recipeChoice.setToolTipText("<html>" + visibleRecipes.get(selected).at(5).replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\n", "<br>") + "</html>");
                repaint(); });
            table.setBackground(new Color(218, 220, 198));
            table.setFont(getFont());
            JScrollPane tableScroll = new JScrollPane(table);
            tableScroll.setBounds(8, 251, 144, 135);
            add(tableScroll);
            table.addListSelectionListener(event -> {
                int row = table.getSelectedIndex();
                if (row >= 0 && row < this.state.stored.size()) {
                    selectedStore = this.state.stored.get(row).at(0);
                    fillQuantity(this.state.stored.get(row), false);
                }
            });
            control("Read recipe", "READ", 10, 216, 64, () -> recipe("LAB_READ"));
            control("Clear table", "CLEAR", 80, 216, 69, () -> command("LAB_CLEAR"));
            control("Cook", "BREW", 42, 420, 87, () -> recipe("LAB_COOK"));
            control("Take", "TAKE", 44, 394, 85, () -> transfer(false, false));
            control("Put", "PUT", 437, 452, 120, () -> transfer(true, false));
            // Paging is clamped against the filtered list, so with 30 visible items Next stops at
            // page index 1.
            control("Previous bag", "<", 170, 452, 32, () -> { bagPage = Math.max(0, bagPage - 1); repaint(); });
            control("Next bag", ">", 208, 452, 32, () -> {
                bagPage = Math.min(last(shown(true)), bagPage + 1);
                repaint(); });
        } else {
            // Storage-side buttons start at x 10 and bag-side buttons at x 436, mirroring the two
            // grids split at bagX() = 426.
            control("Previous storage", "<", 10, 452, 32, () -> { storePage = Math.max(0, storePage - 1); repaint(); });
            control("Next storage", ">", 48, 452, 32, () -> {
                storePage = Math.min(last(shown(false)), storePage + 1);
                repaint(); });
            control("Take", "TAKE", 232, 452, 110, () -> transfer(false, false));
            control("Previous bag", "<", 436, 452, 32, () -> { bagPage = Math.max(0, bagPage - 1); repaint(); });
            control("Next bag", ">", 474, 452, 32, () -> {
                bagPage = Math.min(last(shown(true)), bagPage + 1);
                repaint(); });
            control("Put", "PUT", 562, 452, 110, () -> transfer(true, false));
            control("Store all", "STORE ALL", 693, 452, 145, () -> command("STORE_ALL"));
            // Category toggles and search/sort rows are built once per side; their listeners store
            // into the side's own fields.
            addCategories(false, 10); addCategories(true, 436);
            addSearch(false, 10); addSearch(true, 436);
            // Clan storage, room kind "BAR", uses the cb_ variants of the chat commands, sent as
            // SAY lines through the same gate as other commands.
            boolean clan = state.room.at(2).equals("BAR");
            control("Extend storage", "Extend (30 Titanium)", 12, 596, 150, () -> command("SAY", clan ? "\\cb_inncheck" : "\\inncheck"));
            control("Cancel storage renewal", "Cancel renewal", 174, 596, 150, () -> command("SAY", clan ? "\\cb_inncancel" : "\\inncancel"));
            if (clan) control("Upgrade clan storage", "Upgrade", 336, 596, 150, () -> command("SAY", "\\cb_innup"));
            else control("Storage subscription status", "Subscription status", 336, 596, 150, () -> command("SAY", "\\innstatus"));
        }
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) {
                // A press on a gap or outside the grids clears drag, so the release that follows
                // does nothing.
                drag = hit(event.getPoint()) == null ? null : event.getPoint();
                Wire.Frame item = hit(event.getPoint());
                if (item == null) {
                    return;
                }
                // The side is decided only by x against bagX(), the same split that hit uses.
                boolean bag = event.getX() >= bagX();
                if (bag) {
                    selectedBag = item.at(0);
                } else {
                    selectedStore = item.at(0);
                }
                // The spinner is prefilled with the item's moveable count so a single Put or Take
                // moves the whole stack by default.
                fillQuantity(item, bag);
                repaint();
                // A double-click transfers with all = true, sending the full moveable amount
                // instead of the spinner value.
                if (event.getClickCount() == 2) {
                    transfer(bag, !ClassicWorkshop.this.lab);
                }
            }

            // A drag counts only when press and release lie on opposite sides of bagX(); for
            // example, pressing at x 100 and releasing at x 500 calls transfer(false, false), a
            // STORE_TAKE of the spinner quantity.
            @Override public void mouseReleased(MouseEvent event) {
                if (drag == null) return;
                boolean source = drag.x >= bagX();
                if (source != event.getX() >= bagX()) transfer(drag.x >= bagX(), false);
                drag = null;
            }
        });
        // Wheel rotation pages the grid under the pointer, clamped at both ends; a rotation of -3
        // on page 1 lands on page 0.
        addMouseWheelListener(event -> {
            if (event.getX() >= bagX()) bagPage = Math.max(0, Math.min(last(shown(true)), bagPage + event.getWheelRotation()));
            else if (!lab) storePage = Math.max(0, Math.min(last(shown(false)), storePage + event.getWheelRotation()));
            repaint();
        });
        // Registration makes Swing ask getToolTipText for each hover position, which gives each
        // item cell its own tooltip.
        ToolTipManager.sharedInstance().registerComponent(this);
        // Running the first refresh here applies the same page clamps, default selection and
        // button enabling as later updates.
        refresh(state);
    }

    /**
     * Five mutually exclusive toggles, with "All" selected initially; picking one resets that
     * side's page and selection, since old indexes and the old selection may not belong to the new
     * filtered list.
     */
    private void addCategories(boolean bag, int originX) {
        JPanel buttons = new JPanel(new GridLayout(1, 5, 2, 0));
        buttons.setBounds(originX, 516, 404, 26);
        ButtonGroup group = new ButtonGroup();
        for (String name : new String[] {"All", "Gear", "Quest", "Materials", "Scrolls"}) {
            JToggleButton button = new JToggleButton(name);
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setFont(new Font("Dialog", Font.PLAIN, 10));
            button.setSelected(name.equals("All"));
            group.add(button);
            buttons.add(button);
            button.addActionListener(event -> {
                if (bag) { bagCategory = name; bagPage = 0; selectedBag = ""; }
                else { storeCategory = name; storePage = 0; selectedStore = ""; }
                repaint();
            });
        }
        add(buttons);
    }

    /**
     * Builds the search field and the sort box for one side, side by side at y 566 starting from
     * originX.
     */
    private void addSearch(boolean bag, int originX) {
        JTextField field = bag ? searchBag : searchStore;
        field.setName(bag ? "Search carried items" : "Search stored items");
        field.getAccessibleContext().setAccessibleName(field.getName());
        field.setToolTipText("Search item name or type");
        JLabel label = new JLabel(bag ? "Search carried items" : "Search stored items");
        label.setBounds(originX, 546, 245, 18);
        add(label);
        field.setBounds(originX, 566, 245, 26);
        add(field);
        JComboBox<String> sort = new JComboBox<>(new String[] {"Original", "Name", "Type", "Quantity"});
        sort.setName(bag ? "Sort carried items" : "Sort stored items");
        sort.getAccessibleContext().setAccessibleName(sort.getName());
        JLabel sortLabel = new JLabel("Sort by");
        sortLabel.setBounds(originX + 252, 546, 152, 18);
        add(sortLabel);
        sort.setBounds(originX + 252, 566, 152, 26);
        add(sort);
        // Any edit or sort change resets that side to page 0 and clears its selection; the
        // filtering itself happens later in shown() during repaint.
        Runnable update = () -> {
            if (bag) { bagPage = 0; selectedBag = ""; } else { storePage = 0; selectedStore = ""; }
            repaint();
        };
        // All three document events route to the same reset, so typing, deleting and attribute
        // changes behave alike.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { update.run(); }
            @Override public void removeUpdate(DocumentEvent event) { update.run(); }
            @Override public void changedUpdate(DocumentEvent event) { update.run(); }
        });
        sort.addActionListener(event -> { if (bag) sortBag = (String) sort.getSelectedItem(); else sortStore = (String) sort.getSelectedItem(); update.run(); });
    }

    /**
     * Returns the items one grid shows. Outside LAB it filters by search text, then by category,
     * then orders the result, so page and cell indexes always refer to this derived list, never to
     * the raw state lists.
     */
    private List<Wire.Frame> shown(boolean bag) {
        List<Wire.Frame> source = bag ? state.bag : state.stored;
        if (lab) {
            return source;
        }
        String category = bag ? bagCategory : storeCategory;
        // The needle is trimmed and lower-cased in the ROOT locale; an empty needle is contained
        // in every string, so all items pass.
        String needle = (bag ? searchBag : searchStore).getText().strip().toLowerCase(Locale.ROOT);
        // Search matches name (field 1) and type (field 3) joined by a space; the needle "wea"
        // keeps a WEAPON-type item whatever its name.
        return ordered(source.stream()
            .filter(item -> (item.at(1) + " " + item.at(3)).toLowerCase(Locale.ROOT).contains(needle))
            .filter(item -> switch (category) {
                case "All" -> true;
                case "Materials" -> Set.of("MATERIAL", "HERB", "ESSENCE", "SEED").contains(item.at(3));
                case "Scrolls" -> Set.of("RECIPE", "SCROLL", "RUNE").contains(item.at(3));
                case "Quest" -> item.at(3).equals("QUEST");
                // "Gear" falls to the default branch: an item counts if its description mentions
                // "Min level" or its type is a weapon, armour or equipment kind.
                default -> EquipmentSlots.description(item).contains("Min level")
                    || Set.of("WEAPON", "ARMOR", "EQUIPMENT").contains(item.at(3));
            }).toList(), bag ? sortBag : sortStore);
    }

    /**
     * "Original" keeps server order; every other value sorts case-insensitively by name, with
     * "Type" first comparing type case-sensitively and "Quantity" first putting larger counts
     * first.
     */
    private static List<Wire.Frame> ordered(List<Wire.Frame> items, String sort) {
        if (sort.equals("Original")) return items;
        Comparator<Wire.Frame> comparator = Comparator.comparing(item -> item.at(1), String.CASE_INSENSITIVE_ORDER);
        if (sort.equals("Type")) comparator = Comparator.<Wire.Frame, String>comparing(item -> item.at(3)).thenComparing(comparator);
        // Negating the parsed count gives descending order, so stacks of 12, 3 and 40 come out as
        // 40, 12, 3; a non-numeric count throws NumberFormatException.
        if (sort.equals("Quantity")) comparator = Comparator.<Wire.Frame>comparingInt(item -> -Integer.parseInt(item.at(2))).thenComparing(comparator);
        return items.stream().sorted(comparator).toList();
    }

    private void sort(boolean bag) {
        Object value = JOptionPane.showInputDialog(this, "Sort by", "Sort " + (bag ? "bag" : "storage"), JOptionPane.PLAIN_MESSAGE,
            null, new String[] {"Name", "Type", "Quantity"}, "Name");
        if (value == null) return;
        if (bag) { sortBag = value.toString(); bagPage = 0; } else { sortStore = value.toString(); storePage = 0; }
        refresh(state);
    }

    /**
     * Moveable count is the stack size minus EquipmentSlots.count for bag items; a bag stack of 5
     * with 2 counted gives 5, and the clamp forces at least 1 even when the result is 0.
     */
    private void fillQuantity(Wire.Frame item, boolean bag) {
        int moveable = Integer.parseInt(item.at(2)) - (bag ? EquipmentSlots.count(item) : 0);
        if (lab && bag) {
            moveable -= state.stored.stream().filter(stored -> stored.at(0).equals(item.at(0)))
                .mapToInt(stored -> Integer.parseInt(stored.at(2))).sum();
        }
        quantity.setValue(Math.max(1, Math.min(lab ? 999 : Integer.MAX_VALUE, moveable)));
    }

    /**
     * Creates a styled button at a fixed position; the name doubles as its accessible identity and
     * decides whether refresh may disable it.
     */
    private void control(String name, String label, int x, int y, int width, Runnable action) {
        JButton button = new JButton(label);
        button.setName(name);
        button.setFont(getFont());
        button.setForeground(new Color(25, 37, 29));
        button.setBackground(new Color(216, 219, 196));
        button.setMargin(new Insets(1, 3, 1, 3));
        button.setBounds(x, y, width, 24);
        button.addActionListener(event -> action.run());
        add(button);
        if (!name.startsWith("Previous") && !name.startsWith("Next")) {
            commands.add(button);
        }
    }

    /**
     * commitEdit pushes any typed text into the model before reading; on unparsable text the user
     * is told and 0 is returned, which callers treat as no valid amount.
     */
    private int quantity() {
        try {
            quantity.commitEdit();
            return ((Number) quantity.getValue()).intValue();
        } catch (ParseException invalid) {
            feedback("Enter a positive whole quantity.", true);
            return 0;
        }
    }

    /**
     * Gatekeeper for all outgoing commands: nothing is sent after close, without a building frame,
     * or while building field 3 holds a message, which is then shown in place of sending.
     */
    private void command(String type, String... fields) {
        if (closed) {
            return;
        }
        if (state.building == null) {
            feedback("This server needs the building-services update.", true);
            return;
        }
        if (!state.building.at(3).isEmpty()) {
            feedback(state.building.at(3), true);
            return;
        }
        send.accept(type, fields);
    }

    /**
     * Looks up the selected id only among currently shown items, so a selected item hidden by
     * search or category is reported as not selected.
     */
    private void transfer(boolean bag, boolean all) {
        String id = bag ? selectedBag : selectedStore;
        Wire.Frame item = (lab ? (bag ? state.bag : state.stored) : shown(bag)).stream()
            .filter(candidate -> candidate.at(0).equals(id)).findFirst().orElse(null);
        if (item == null) {
            feedback("Select an item first.", true);
            return;
        }
        // With all set, the amount is the stack minus equipped copies; for example, a bag stack of
        // 5 with 2 equipped sends "3", while 1 of 1 equipped gives 0 and is rejected below.
        int amount = all ? Math.min(lab ? 999 : Integer.MAX_VALUE,
            Integer.parseInt(item.at(2)) - (bag ? EquipmentSlots.count(item) : 0)) : quantity();
        if (amount <= 0) {
            if (all) feedback("An equipped item cannot be transferred.", true);
            return;
        }
        // Sends the item id and amount as strings; the direction follows the side the item came
        // from, so bag items are PUT and storage items are TAKEN.
        command(lab ? (bag ? "LAB_PUT" : "LAB_TAKE") : (bag ? "STORE_PUT" : "STORE_TAKE"), id, String.valueOf(amount));
    }

    /**
     * True when the selected visible recipe's id carries one of three prefixes; a missing or
     * out-of-range selection counts as false.
     */
    private boolean singleUse() {
        int selected = recipeChoice.getSelectedIndex();
        if (selected < 0 || selected >= visibleRecipes.size()) {
            return false;
        }
        String id = visibleRecipes.get(selected).at(0);
        return id.startsWith("legacy_enchant~") || id.startsWith("runework~") || id.startsWith("essencebrew~");
    }

    /**
     * Forces and locks the batch spinner at 1 for single-use recipes, re-enabling it for the rest.
     */
    private void updateBatches() {
        boolean single = singleUse();
        if (single) {
            batches.setValue(1);
        }
        batches.setEnabled(!single);
    }

    /**
     * Acts on the recipe at the combo box index in visibleRecipes. LAB_READ shows field 5 as
     * wrapped text when a display exists before sending; other types commit the batch spinner and
     * send the recipe id with a batch count.
     */
    private void recipe(String type) {
        int selected = recipeChoice.getSelectedIndex();
        if (selected < 0 || selected >= visibleRecipes.size()) {
            feedback("No recipe selected.", true);
            return;
        }
        Wire.Frame recipe = visibleRecipes.get(selected);
        if (type.equals("LAB_READ")) {
            JTextArea text = new JTextArea(recipe.at(5));
            text.setLineWrap(true); text.setWrapStyleWord(true); text.setEditable(false);
            text.setBackground(new Color(224, 224, 201)); text.setRows(7); text.setColumns(38);
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(this, new JScrollPane(text), recipe.at(1), JOptionPane.PLAIN_MESSAGE);
            }
            command(type, recipe.at(0));
        } else {
            try {
                if (!singleUse()) batches.commitEdit();
                int count = singleUse() ? 1 : ((Number) batches.getValue()).intValue();
                command(type, recipe.at(0), String.valueOf(count));
            } catch (ParseException invalid) {
                feedback("Enter a batch count from 1 to 999.", true);
            }
        }
    }

    /**
     * Takes a new server snapshot. A missing room or a different room id closes the panel;
     * otherwise state is replaced, pages are clamped, stale selections fall back to the first
     * item, and command buttons follow the building's readiness.
     */
    void refresh(State next) {
        if (closed) {
            return;
        }
        if (laboratory145 != null) {
            if (next.room() == null || !room.equals(next.room().at(0))) close();
            else laboratory145.refresh(next);
            return;
        }
        if (next.room == null || !room.equals(next.room.at(0))) {
            close();
            return;
        }
        // Copying through the constructor again snapshots the lists, so the caller may reuse its
        // own lists after this call.
        state = new State(next.room, next.self, next.building, next.bag, next.stored, next.recipes);
        // Clamping against the filtered lists keeps the current page valid when items disappear;
        // for example, dropping from 30 to 10 shown items moves page 1 back to 0.
        bagPage = Math.min(bagPage, last(shown(true)));
        storePage = Math.min(storePage, last(shown(false)));
        // The fallback picks the first item of the raw list, not of the filtered one, and an empty
        // list clears the selection.
        if (state.bag.stream().noneMatch(item -> item.at(0).equals(selectedBag))) {
            selectedBag = state.bag.isEmpty() ? "" : state.bag.get(0).at(0);
        }
        if (state.stored.stream().noneMatch(item -> item.at(0).equals(selectedStore))) {
            selectedStore = state.stored.isEmpty() ? "" : state.stored.get(0).at(0);
        }
        if (lab) {
            int selected = recipeChoice.getSelectedIndex();
            String selectedId = selected >= 0 && selected < visibleRecipes.size() ? visibleRecipes.get(selected).at(0) : "";
            List<Wire.Frame> brewable = state.recipes.stream()
                .filter(recipe -> RecipeFilter.matches(recipeFilter.getSelectedItem(), recipe.at(1)))
                .filter(recipe -> state.bag.stream().anyMatch(item -> item.at(0).equals(recipe.at(2)) && Integer.parseInt(item.at(2)) > 0))
                .toList();
            if (!brewable.equals(visibleRecipes)) {
                visibleRecipes = brewable;
                recipeChoice.removeAllItems();
                for (Wire.Frame recipe : brewable) {
                    String description = recipe.at(5);
                    int start = description.indexOf("Ingredients:\n");
                    int end = description.indexOf("\n1 x recipe scroll");
                    String ingredients = start >= 0 && end > start ? description.substring(start + 13, end).replace("\n", ", ") : "";
                    recipeChoice.addItem(recipe.at(1) + " — " + ingredients);
                }
                for (int index = 0; index < brewable.size(); index++) {
                    if (brewable.get(index).at(0).equals(selectedId)) {
                        recipeChoice.setSelectedIndex(index);
                    }
                }
            }
            updateBatches();
            if (brewable.isEmpty()) {
                recipeChoice.setToolTipText("Carry a recipe scroll to brew.");
            }
            String selectedTableId = selectedStore;
            tableNames.clear();
            state.stored.forEach(item -> tableNames.addElement(item.at(2) + " x " + item.at(1)));
            for (int index = 0; index < state.stored.size(); index++) {
                if (state.stored.get(index).at(0).equals(selectedTableId)) {
                    table.setSelectedIndex(index);
                }
            }
        }
        // Ready means a building frame exists and its field 3 is empty; any other value there is
        // the message shown to the user.
        boolean ready = state.building != null && state.building.at(3).isEmpty();
        for (JButton button : commands) {
            button.setEnabled(ready);
        }
        if (!ready) {
            feedback(state.building == null ? "Server building-services update required." : state.building.at(3), true);
        }
        repaint();
    }

    /**
     * Problems are tinted reddish, ordinary notes use the normal status colour; in LAB the message
     * goes to the child view instead.
     */
    void feedback(String message, boolean problem) {
        if (laboratory145 != null) { laboratory145.feedback(message, problem); return; }
        status.setText(message);
        status.setToolTipText(message);
        status.setForeground(problem ? new Color(255, 162, 141) : new Color(230, 226, 191));
    }
    /**
     * X where the right-hand grid begins; it also splits clicks, drags and wheel events between
     * the two sides.
     */
    private int bagX() { return lab ? 160 : 426; }
    private int rowY() { return lab ? 17 : 32; }
    /**
     * Index of the last page at 25 items per page, never below 0: 25 items give 0 and 26 give 1.
     */
    private static int last(List<?> items) { return Math.max(0, (items.size() - 1) / 25); }
    /**
     * Maps a pixel to an item in the 5x5 grid of 76-pixel cells on an 81-pixel pitch, returning
     * null on gaps, outside the grid, or past the list end. In storage, (200, 120) gives x 190 and
     * y 88, so column 2 and row 1, which is index 7 on page 0.
     */
    private Wire.Frame hit(Point point) {
        boolean bag = point.x >= bagX();
        if (lab && !bag) {
            return null;
        }
        int relativeX = point.x - (bag ? bagX() : 0) - 10;
        int y = point.y - rowY();
        if (relativeX < 0 || relativeX >= 405 || y < 0 || y >= 405 || relativeX % 81 >= 76 || y % 81 >= 76) {
            return null;
        }
        int index = (bag ? bagPage : storePage) * 25 + y / 81 * 5 + relativeX / 81;
        List<Wire.Frame> items = shown(bag);
        return index < items.size() ? items.get(index) : null;
    }

    /**
     * Tooltip shows name and count, plus an equipped marker when field 4 parses as true.
     */
    @Override public String getToolTipText(MouseEvent event) {
        Wire.Frame item = hit(event.getPoint());
        return item == null ? null : item.at(1) + " x" + item.at(2) + (Boolean.parseBoolean(item.at(4)) ? " (equipped)" : "");
    }

    /**
     * Field 5, when present, picks the art: an "upload-" name is fetched as-is, a plain image file
     * name is resolved with the item's type and name, and anything else falls back to a fixed
     * image chosen by id or type.
     */
    private BufferedImage artwork(Wire.Frame item) {
        if (item.fields().size() > 5 && item.at(5).startsWith("upload-")) {
            return skin.image(item.at(5));
        }
        if (item.fields().size() > 5 && item.at(5).matches("[a-zA-Z0-9_-]+\\.(gif|png|jpg)")) {
            return skin.item(item.at(5), item.at(3), item.at(1));
        }
        String fallback = item.at(0).equals("practice_axe") ? "item-titan40-000.png"
            : item.at(3).equals("WEAPON") ? "item-titan40-005.png"
            : item.at(3).equals("POTION") ? "item-titan41-264.png" : "NullItem.Picture";
        return skin.image(fallback);
    }
    /**
     * Paints on a copy of the Graphics so font and colour changes don't leak to other painting;
     * the copy is disposed at the end.
     */
    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (laboratory145 != null) {
            return;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        g.setFont(getFont());
        g.setColor(new Color(224, 228, 207));
        if (lab) {
            skin.draw(g, "LabBackground.Picture", 0, 0);
            skin.draw(g, "ShopsBg.Picture", 160, -15);
            g.setColor(getBackground()); g.fillRect(160, 422, 426, 132); g.setColor(new Color(224, 228, 207));
            skin.draw(g, "LabCell.Picture", 37, 71);
            int selected = recipeChoice.getSelectedIndex();
            if (selected >= 0 && selected < visibleRecipes.size()) {
                String id = visibleRecipes.get(selected).at(2);
                Wire.Frame item = state.bag.stream().filter(candidate -> candidate.at(0).equals(id)).findFirst().orElse(null);
                if (item != null) {
                    BufferedImage art = artwork(item);
                    if (art != null) g.drawImage(art, 42, 76, 75, 75, null);
                }
            }
            g.drawString("Qty", 29, 200); g.drawString("Batches", 12, 468); g.drawString("Table selection", 31, 247);
            g.drawString("Selected ingredients remain in your bag until brewing.", 170, 493);
        } else {
            skin.draw(g, "ShopsBg.Picture", 0, 0); skin.draw(g, "ShopsBg.Picture", 426, 0);
            // Filling this strip covers whatever the background images draw below the grids, so
            // the labels and controls sit on the plain panel colour.
            g.setColor(getBackground()); g.fillRect(0, 437, 852, 117); g.setColor(new Color(224, 228, 207));
            g.drawString(state.room.at(2).equals("BAR") ? "CLAN STORAGE" : "PERSONAL STORAGE", 12, 20);
            g.drawString("YOUR BAG", 438, 20);
            drawItems(g, shown(false), storePage, selectedStore, 0);
            g.drawString("Qty", 130, 468);
            if (state.building != null)
                g.drawString("Stacks: " + state.building.at(2) + " / " + state.building.at(1) + "    Storage page " + (storePage + 1) + " / " + (last(shown(false)) + 1), 12, 498);
        }
        // The bag grid is drawn on both paths at bagX(), using the same filtered list and page
        // that hit reads.
        drawItems(g, shown(true), bagPage, selectedBag, bagX());
        g.setColor(new Color(224, 228, 207));
        g.drawString("Bag page " + (bagPage + 1) + " / " + (last(shown(true)) + 1), lab ? 255 : 600, lab ? 467 : 498);
        g.dispose();
    }
    /**
     * Draws only the current page's slots with the same 81-pixel geometry as hit, so what is drawn
     * is what a click selects; slot 27 on page 1 lands in cell 2 of the top row.
     */
    private void drawItems(Graphics2D g, List<Wire.Frame> items, int page, String selectedId, int startX) {
        for (int slot = page * 25; slot < Math.min(items.size(), (page + 1) * 25); slot++) {
            Wire.Frame item = items.get(slot); int index = slot % 25;
            int x = startX + 10 + index % 5 * 81, y = rowY() + index / 5 * 81;
            BufferedImage art = artwork(item);
            if (art != null) g.drawImage(art, x + 1, y + 1, 74, 74, null);
            // A translucent bar at the bottom of each cell keeps the count readable over any
            // artwork.
            g.setColor(new Color(0, 0, 0, 175)); g.fillRect(x + 1, y + 58, 74, 17);
            g.setColor(new Color(245, 231, 179)); g.drawString("x" + item.at(2), x + 4, y + 71);
            if (Boolean.parseBoolean(item.at(4))) g.drawString("E", x + 63, y + 14);
            if (item.at(0).equals(selectedId)) {
                g.setColor(new Color(233, 214, 133)); g.drawRect(x, y, 76, 76);
            }
        }
    }

    /**
     * Sets closed on this panel and on any LAB child so later refreshes and commands stop, and
     * detaches the tooltip registration made in the constructor.
     */
    @Override public void close() {
        closed = true;
        if (laboratory145 != null) laboratory145.closed = true;
        ToolTipManager.sharedInstance().unregisterComponent(this);
    }
}
