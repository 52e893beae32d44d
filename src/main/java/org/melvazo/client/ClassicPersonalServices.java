/*
 * Builds a tabbed Swing panel of paid character services: personal and clan services, portraits,
 * personal artifacts, marriage, the inn, and a rank-gated staff page. Most buttons turn into
 * backslash-prefixed text commands passed to the `send` consumer; uploads go through the optional
 * `ArtworkTransfer`, and some actions call replaceable `Runnable`/`Consumer` hooks. Owned personal
 * artifacts are kept in `eligible`, which is mirrored index-for-index by the `owned` combo box. A
 * searchable list shows a filtered view of that list, with a row-to-index map and a `syncing143`
 * flag stopping the two selections from feeding back into each other. `inventory` must run
 * whenever the item list changes so that all three views stay consistent.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

final class ClassicPersonalServices extends JPanel {
    /**
     * Tab order matters: the service cards in `personal()` jump to index 1 (Portrait) and index 3
     * (Personal artifacts), so reordering the `tabs.add` calls in the constructor breaks those
     * shortcuts.
     */
    final JTabbedPane tabs = new ServiceNavigation130.Tabs();
    private final ClassicSkin skin;
    private final Consumer<String> send;
    /**
     * Stays null unless the five-argument constructor is used, and it is assigned only after every
     * page is built; upload buttons read it at click time and do nothing while it is null.
     */
    private ArtworkTransfer transfer;
    /**
     * Hooks start as no-ops and are meant to be replaced by the owner; each is read when its
     * button fires, so replacing it after construction still takes effect.
     */
    Runnable reviewArtwork = () -> {};

    Runnable buyFlower = () -> {};
    Consumer<String> changeName = s -> {};
    Consumer<List<String>> submitSet = parts -> {};
    /**
     * Its item indices always match `eligible`, and every owned-artifact action reads its selected
     * index to find the frame, so it is the single source of the current selection.
     */
    final JComboBox<String> owned = new JComboBox<>();
    private List<Wire.Frame> eligible = List.of();
    /**
     * Null until `artifacts()` creates it; `inventory` runs earlier during construction, which is
     * why it checks for null.
     */
    private JButton upgrade;

    private final DefaultListModel<String> artifactNames143 = new DefaultListModel<>();
    final JList<String> artifactList143 = new JList<>(artifactNames143);
    /**
     * Maps each visible row of `artifactList143` to an index in `eligible`; for example, rows
     * [Blade, Bow] taken from [Blade, Ring, Bow] map to [0, 2].
     */
    private final List<Integer> artifactIndices143 = new ArrayList<>();
    final JTextField artifactSearch143 = new JTextField();
    final JLabel artifactSummary143 = new JLabel();
    final List<JButton> artifactActions143 = new ArrayList<>();
    /**
     * True only while `refreshArtifacts143` rebuilds the list, so the selection listener ignores
     * the list's own churn and leaves `owned` alone.
     */
    private boolean syncing143;

    /**
     * Rebuilds the filtered list from `eligible` with a case-insensitive substring match; an empty
     * search matches every label. Example: labels Blade, Ring, Bow, search "b" and `owned` on
     * index 2 give rows [Blade, Bow], indices [0, 2] and visible selection 1.
     */
    private void refreshArtifacts143() {
        syncing143 = true;
        artifactNames143.clear(); artifactIndices143.clear();
        String needle = artifactSearch143.getText().strip().toLowerCase(java.util.Locale.ROOT);
        int indicatedSelection = owned.getSelectedIndex(), visibleSelection = -1;
        for (int index=0; index<eligible.size(); index++) if (itemLabel(eligible.get(index)).toLowerCase(java.util.Locale.ROOT).contains(needle)) {
            if (index == indicatedSelection) visibleSelection = artifactNames143.size();
            artifactIndices143.add(index); artifactNames143.addElement(itemLabel(eligible.get(index)));
        }
        // This selection is made while `syncing143` is still set, so the listener skips it; that
        // is why `updateArtifact143` is called directly in the else branch.
        artifactList143.setSelectedIndex(visibleSelection); syncing143 = false;
        // If the current item is filtered out, selecting row 0 fires the listener with syncing
        // off, which moves `owned` to that item and refreshes the detail pane.
        if (visibleSelection < 0 && artifactNames143.size() > 0) artifactList143.setSelectedIndex(0); else updateArtifact143();
    }

    /**
     * Enables the detail buttons only for a valid row, then shows the item's name, its decoded
     * configuration name and whether it is equipped (field 4 parsed as a boolean).
     */
    private void updateArtifact143() {
        int row = artifactList143.getSelectedIndex();
        boolean available = row >= 0 && row < artifactIndices143.size();
        for (JButton button : artifactActions143) button.setEnabled(available);
        if (!available) { artifactSummary143.setText("Select an artifact from the list."); return; }

        Wire.Frame selected = eligible.get(artifactIndices143.get(row));
        ArtifactFormula.Spec spec = ownedSpec(selected.at(0));
        // Escapes `&` first and then `<`, so that a name containing markup cannot change the HTML
        // label; reversing the order would double-escape the `&lt;` entities.
        String name = selected.at(1).replace("&", "&amp;").replace("<", "&lt;");
        artifactSummary143.setText("<html><h2>" + name + "</h2>" + (spec == null ? "" : spec.name()) + "<br><br>" +
                (Boolean.parseBoolean(selected.at(4)) ? "Equipped — unequip to modify" : "In inventory") +
                "<br><br>Review the Titanium charge or return before confirming.</html>");
    }

    /**
     * Unwraps `inst~b64_` and `ench~` layers by URL-safe Base64 decoding until a `personal~`
     * prefix appears. The prefix is checked only at depths 0–3, so at most three wrappers are
     * recognised. Example: `ench~` plus the encoding of `personal~X` decodes once and returns true
     * at depth 1.
     */
    static boolean personal(String raw) {
        String current = raw;
        for (int depth = 0; depth < 4; depth++) {
            if (current.startsWith("personal~")) return true;
            String[] parts = current.split("~", -1);
            try {
                if (parts.length > 1 && parts[0].equals("inst") && parts[1].startsWith("b64_"))
                    current = new String(Base64.getUrlDecoder().decode(parts[1].substring(4)), StandardCharsets.UTF_8);
                else if (parts.length > 1 && parts[0].equals("ench"))
                    current = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                else return false;
            } catch (IllegalArgumentException corrupt) { return false; }
        }
        return false;
    }

    /**
     * Filters incoming frames down to personal artifacts and rebuilds `owned` and the searchable
     * list, keeping the previous choice by its id in field 0, not by position.
     */
    void inventory(List<Wire.Frame> items) {
        // Relies on `owned` and `eligible` being parallel; the id must be read before `eligible`
        // is replaced.
        String previous = owned.getSelectedIndex() < 0 ? "" : eligible.get(owned.getSelectedIndex()).at(0);
        List<Wire.Frame> nextItems = items.stream().filter(item -> personal(item.at(0))).toList();
        // Identical lists return early, so an unchanged refresh keeps the user's selection and
        // search view as they are.
        if (nextItems.equals(eligible)) return;
        eligible = nextItems;
        owned.removeAllItems();
        for (Wire.Frame item : eligible) owned.addItem(itemLabel(item));
        // Reselects by id; if the old item is gone, the selection stays where the default combo
        // model left it after the items were re-added, normally the first item.
        for (int item = 0; item<eligible.size(); item++) if (eligible.get(item).at(0).equals(previous)) {
            owned.setSelectedIndex(item);
            break;
        }
        if (upgrade != null) upgrade.setEnabled(!eligible.isEmpty());
        // Must run after `owned` is repopulated, because the filtered list copies its selection
        // from `owned`.
        refreshArtifacts143();
    }

    /**
     * Builds every tab at once; `artifacts(items)` also loads the initial inventory.
     */
    ClassicPersonalServices(ClassicSkin skin, List<Wire.Frame> items, String rank, Consumer<String> send) {
        super(new BorderLayout());
        this.skin = skin; this.send = send;
        setPreferredSize(new Dimension(820, 600));
        tabs.add("Personal", personal());
        tabs.add("Portrait", portraits());
        tabs.add("Clan artwork", clanArtwork());
        tabs.add("Personal artifacts", artifacts(items));
        tabs.add("Marriage", marriage());
        tabs.add("Inn", inn());
        add(tabs);
    }

    ClassicPersonalServices(ClassicSkin skin, List<Wire.Frame> items, String rank, Consumer<String> send,
                            ArtworkTransfer transfer) {
        // The page builders have already run by the time `transfer` is set, but their lambdas read
        // the field when clicked, so uploads work from this constructor.
        this(skin, items, rank, send); this.transfer = transfer;
    }

    /**
     * Shared padded card container used as the base of each tab page.
     */
    private JPanel page() {
        JPanel panel = StaffStyle130.card("");
        panel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        return panel;
    }

    /**
     * Two-column grid whose rows grow as buttons are added; the button index order inside
     * `artifacts()` depends on this insertion order.
     */
    private JPanel buttons() {
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.setOpaque(false);
        return panel;
    }


    private JButton button(String label, Runnable action) {
        JButton button = new JButton(label);
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Produces a line such as `\pet_rename <arg>`: a single backslash, the command, then each
     * argument stripped and passed through `ClientPanel.quotedArgument`, separated by spaces.
     */
    private void command(String command, String... arguments) {
        StringBuilder line = new StringBuilder("\\").append(command);
        for (String argument : arguments) line.append(' ').append(ClientPanel.quotedArgument(argument.strip()));
        send.accept(line.toString());
    }

    /**
     * Landing page with four large service cards, the clan-creation form, and pet and flower
     * buttons.
     */
    private JPanel personal() {
        JPanel form = page();
        JPanel services = new JPanel(new GridLayout(1, 4, 12, 12));
        JTextField newClan = new JTextField();
        newClan.setName("New clan name");
        JPanel creator = new JPanel(new BorderLayout(8, 8));
        creator.setBorder(BorderFactory.createTitledBorder("Create clan"));
        creator.add(new JLabel("<html>Choose a name — 1,000 Titanium, first logo included.<br>The logo file picker opens after creation. PNG: 96 × 96 px.</html>"), BorderLayout.NORTH);
        // A blank clan name sends nothing; the creation command carries the raw field text, and
        // `command` strips it.
        creator.add(newClan); creator.add(button("Create & upload logo…", () -> { if (!newClan.getText().isBlank()) command("clan_create", newClan.getText()); }), BorderLayout.EAST);
        // This card only moves keyboard focus to the clan name field below; the charge happens
        // through the Create button.
        services.add(card("Create clan", "1,000 Titanium", () -> newClan.requestFocusInWindow()));
        services.add(card("Appearance", "Choose your portrait", () -> tabs.setSelectedIndex(1)));
        services.add(card("Personal artifacts", "Order and manage unique items", () -> tabs.setSelectedIndex(3)));
        services.add(card("Change name", "100 Titanium", () -> {
            String name = JOptionPane.showInputDialog(this, "New character name — costs 100 Titanium");
            if (name != null && !name.isBlank()) changeName.accept(name);
        }));
        services.setPreferredSize(new Dimension(850, 185));
        form.add(services, BorderLayout.NORTH);
        JPanel hint = StaffStyle130.card("Personal Services"); hint.add(new JLabel("Choose a service above, or expand Personal Services on the left.")); form.add(hint);
        JPanel more = new JPanel(new GridLayout(0, 1, 8, 8));
        more.add(creator);
        JPanel legacy = new JPanel(new GridLayout(0, 2, 6, 6));
        // The upload callback is a no-op; only the transfer itself acts on the chosen pet
        // portrait.
        legacy.add(button("Pet portrait — 650 Titanium", () -> { if (transfer != null) transfer.choose(this, "pet", ignored -> {}); }));
        legacy.add(button("Pet name — 100 Titanium", () -> { String name = JOptionPane.showInputDialog(this, "Rename your selected familiar — 100 Titanium"); if (name != null && !name.isBlank()) command("pet_rename", name); }));
        legacy.add(button("Flower gift", () -> buyFlower.run()));
        more.add(legacy); form.add(more, BorderLayout.SOUTH); return form;
    }

    private JButton card(String title, String detail, Runnable action) {
        JButton button = button("<html><center><b>" + title + "</b><br><br>" + detail + "</center></html>", action);
        // Icon index comes from the title: Create clan 0, Appearance 1, Personal artifacts 2, and
        // every other title, such as Change name, 3.
        button.setPreferredSize(new Dimension(215, 130)); button.setIcon(TitanTheme.serviceIcon(title.equals("Create clan") ? 0 : title.equals("Appearance") ? 1 : title.equals("Personal artifacts") ? 2 : 3));
        button.setHorizontalTextPosition(SwingConstants.CENTER); button.setVerticalTextPosition(SwingConstants.BOTTOM); return button;
    }

    /**
     * Portrait choices are the matching custom avatar files in the skin root, sorted by name,
     * followed by the skin's own portrait list.
     */
    private JPanel portraits() {
        JPanel form = page();
        form.add(new JLabel("<html>Personal portrait: 150 × 200 px (3:4), PNG recommended; shown at 75 × 100 px.<br>250 Titanium, charged when your dealer approves.</html>"), BorderLayout.NORTH);
        JComboBox<String> portrait = new JComboBox<>();
        // `Files.list` returns a stream that holds a directory handle, so try-with-resources
        // closes it; a listing failure leaves only the skin's own portraits.
        try (var paths = Files.list(skin.root)) {
            paths.map(path -> path.getFileName().toString())
                    .filter(name -> name.matches("custom-avatar-[a-zA-Z0-9_-]+\\.(png|jpg|gif)"))
                    .sorted().forEach(portrait::addItem);
        } catch (IOException ignored) { }
        for (String entry : skin.portraits) portrait.addItem(entry);
        JPanel previewPanel = new JPanel(new BorderLayout(8, 8));
        previewPanel.setOpaque(false);
        JLabel preview = new JLabel("No custom portraits installed", SwingConstants.CENTER) {
            // Draws the selected image centred; when the skin has no image for the entry, it falls
            // back to the label's normal text painting.
            @Override protected void paintComponent(java.awt.Graphics graphics) {
                BufferedImage image = skin.image(String.valueOf(portrait.getSelectedItem()));
                if (image == null) super.paintComponent(graphics);
                else graphics.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, null);
            }
        };
        portrait.addActionListener(action -> {
            BufferedImage image = skin.image(String.valueOf(portrait.getSelectedItem()));
            preview.setText(image == null ? "Portrait unavailable" : "");
            preview.setIcon(image == null ? null : new ImageIcon(image));
        });
        previewPanel.add(portrait, BorderLayout.NORTH);
        previewPanel.add(preview);
        form.add(previewPanel);
        JPanel input = buttons();
        JButton requestPortrait = button("Request selected portrait", () -> command("avatar_request", String.valueOf(portrait.getSelectedItem())));
        JButton usePortrait = button("Use purchased portrait", () -> command("avatar_use", String.valueOf(portrait.getSelectedItem())));
        // With no portraits listed, request and use stay disabled until an upload callback adds an
        // entry and enables them.
        requestPortrait.setEnabled(portrait.getItemCount() > 0);
        usePortrait.setEnabled(portrait.getItemCount() > 0);
        input.add(button("Upload portrait — 150 × 200 px…", () -> { if (transfer != null) transfer.choose(this, "avatar", filename -> {
            portrait.addItem(filename); portrait.setSelectedItem(filename); requestPortrait.setEnabled(true); usePortrait.setEnabled(true);
        }); }));
        input.add(requestPortrait);
        input.add(usePortrait);
        input.add(button("Cancel pending request", () -> command("avatar_cancel")));
        input.add(button("Use standard racial portrait", () -> command("avatar_standard")));
        // Selecting index 0 after the listener is attached fires it, so the preview is filled in
        // for the first entry.
        form.add(input, BorderLayout.SOUTH); if (portrait.getItemCount() > 0) portrait.setSelectedIndex(0);
        return form;
    }

    /**
     * Builds the artifact sub-tabs: a new-order form that collects several configured pieces and
     * an owned-artifacts browser. Buttons are first created in one grid and then moved into their
     * final panels by index.
     */
    private JPanel artifacts(List<Wire.Frame> items) {
        JPanel panel = page();
        JPanel input = buttons();
        JComboBox<String> category = new JComboBox<>(new String[] {"Weapons", "Clothing", "Armor", "Jewelry"});
        JTextField nameField = new JTextField(), artworkField = new JTextField();
        input.add(new JLabel("Equipment category")); input.add(category);
        input.add(new JLabel("Personal item name")); input.add(nameField);
        input.add(new JLabel("Approved artwork filename")); input.add(artworkField);
        input.add(button("Upload item artwork…", () -> { if (transfer != null) transfer.choose(this, "art", artworkField::setText); }));
        panel.add(input, BorderLayout.NORTH);
        // `parts` is a flat list of triples (spec, name, artwork) per piece, in the same order as
        // `currentItems`; removal and submission depend on that layout.
        JLabel summary = new JLabel("Choose a configuration to see the total price."); List<String> parts = new ArrayList<>(); DefaultListModel<String> currentItems = new DefaultListModel<>(); JList<String> pending = new JList<>(currentItems); JPanel summaryPanel = new JPanel(new BorderLayout()); summaryPanel.add(summary, BorderLayout.NORTH); summaryPanel.add(new JScrollPane(pending)); panel.add(summaryPanel);
        // A one-element array lets the lambdas below replace the configured spec. `inventory` runs
        // here before `upgrade` exists, which is why it null-checks that button.
        String[] currentSpec = new String[] { "" }; inventory(items);
        // Adds one triple only after a configuration exists and a name is entered; the cap is 12
        // pieces, so `parts` never holds more than 36 entries.
        JPanel singleActions = buttons(); JButton add = button("Add piece to order", () -> { if (nameField.getText().isBlank()) { summary.setText("Enter the personal item name before submitting."); return; } if (!currentSpec[0].isEmpty()) { if (currentItems.size() >= 12) { summary.setText("Maximum 12 pieces per order."); return; } parts.add(currentSpec[0]); parts.add(nameField.getText()); parts.add(artworkField.getText()); currentItems.addElement(nameField.getText()); summary.setText(currentItems.size() + " pieces in this order."); } }); add.setEnabled(false);
        // Category index becomes the shop section: Weapons 25, Clothing 26, Armor 27, Jewelry 28.
        // The service fee is 200 for type 10 and above, 100 for types 1 and 9, and 150 otherwise;
        // for example, type 9 with a formula price of 400 shows a total of 500. An uploaded
        // artwork name (prefix `upload-art-`) is kept instead of the generated image.
        singleActions.add(button("Configure item", () -> { JDialog modal=new TitanDialog(SwingUtilities.getWindowAncestor(this),"Personal artifact configuration",Dialog.ModalityType.MODELESS); ArtifactShop configurator=new ArtifactShop(skin,25+category.getSelectedIndex(),spec->{ ArtifactFormula.Spec parsed=ArtifactFormula.parse(spec); if(parsed==null) return; currentSpec[0]=spec; if(!artworkField.getText().startsWith("upload-art-")) artworkField.setText(ArtifactArtwork.image(parsed)); int servicePrice=parsed.type()>=10?200:parsed.type()==1||parsed.type()==9?100:150; summary.setText("<html>"+parsed.name()+"<br>Total: "+(ArtifactFormula.calculate(parsed).price()+servicePrice)+" Titanium<br>Custom service fee: "+servicePrice+" Titanium; paid on dealer approval.</html>"); add.setEnabled(true); modal.dispose(); }); configurator.buy.setText("USE CONFIGURATION"); for(java.awt.Component component:((JPanel)configurator.buy.getParent()).getComponents()) if(component instanceof JButton && component!=configurator.buy) component.setVisible(false); modal.setContentPane(configurator); modal.pack(); modal.setLocationRelativeTo(this); modal.setVisible(true); }));
        // Removing piece i deletes index i*3 three times, because each removal shifts the rest of
        // the triple down into that slot. Submission passes a copy, so later edits do not change
        // what was sent.
        singleActions.add(add); singleActions.add(button("Remove selected piece", () -> { int i=pending.getSelectedIndex(); if(i>=0){ for(int j=0;j<3;j++) parts.remove(i*3); currentItems.remove(i); } })); singleActions.add(button("Submit complete order", () -> { if(!parts.isEmpty()) submitSet.accept(List.copyOf(parts)); }));
        singleActions.add(button("Cancel pending order", () -> command("personal_cancel"))); singleActions.add(button("List owned artifacts", () -> command("personal_list")));
        singleActions.add(owned);
        // Initially enabled only when some personal artifact is owned; `inventory` keeps this
        // state current.
        upgrade = button("Upgrade selected item…", () -> editOwned(false)); upgrade.setEnabled(!eligible.isEmpty()); singleActions.add(upgrade); singleActions.add(button("Downgrade selected item…", () -> editOwned(true)));
        singleActions.add(button("Dissolve selected item (50%)", () -> { int j = owned.getSelectedIndex(); if (j >= 0 && JOptionPane.showConfirmDialog(this, "Permanently destroy " + eligible.get(j).at(1) + "? Refund: 50% of its current configuration and creation fee. It cannot be restored.", "Dissolve personal artifact", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) command("personal_dissolve", eligible.get(j).at(0)); }));
        singleActions.add(button("Rename item — 10 Titanium…", () -> { int j = owned.getSelectedIndex(); if (j >= 0) { String replacement = JOptionPane.showInputDialog(this, "New artifact name — 10 Titanium"); if (replacement != null && !replacement.isBlank()) command("personal_rename", eligible.get(j).at(0), replacement); }}));
        singleActions.add(button("Change image — 60 Titanium…", () -> { int j = owned.getSelectedIndex(); if (j >= 0 && transfer != null) { String uniqueId = eligible.get(j).at(0); transfer.choose(this, "art", filename -> command("personal_image", uniqueId, filename)); }}));
        // Component indices follow insertion order: 0 Configure, 1 Add, 2 Remove, 3 Submit, 4
        // Cancel order, 5 List owned, 6 `owned`, 7 Upgrade, 8 Downgrade, 9 Dissolve, 10 Rename, 11
        // Change image. Inserting a button above shifts every index used below.
        Component[] legacy = singleActions.getComponents();
        JPanel actions = buttons();
        // Adding a component to another container takes it out of `singleActions`, so each button
        // ends up in exactly one panel.
        for (int k : new int[] {0, 1, 2, 3, 4}) actions.add(legacy[k]);
        panel.add(actions, BorderLayout.SOUTH);
        JPanel ownedPage = page(); JPanel detail = StaffStyle130.card("Selected artifact"); JPanel listPanel = new JPanel(new BorderLayout(8,10)); JLabel title = new JLabel("Your artifacts"); title.setFont(new Font("Georgia", Font.PLAIN, 25)); ownedPage.add(title, BorderLayout.NORTH);
        listPanel.setOpaque(true); listPanel.setBackground(new Color(15,18,24)); artifactSearch143.setToolTipText("Search your personal artifacts"); JPanel find = new JPanel(new BorderLayout(4,4)); find.setOpaque(true); find.setBackground(new Color(15,18,24)); find.add(new JLabel("Search artifacts"),BorderLayout.NORTH); find.add(artifactSearch143); listPanel.add(find,BorderLayout.NORTH); artifactList143.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); artifactList143.setFixedCellHeight(58); listPanel.add(new JScrollPane(artifactList143)); listPanel.setPreferredSize(new Dimension(240,320));
        // Ignores mid-drag and rebuild events; a real user selection moves `owned` to the mapped
        // `eligible` index, which all owned-item actions read.
        artifactList143.addListSelectionListener(event -> { if (!event.getValueIsAdjusting() && !syncing143) { int row = artifactList143.getSelectedIndex(); if (row >= 0 && row < artifactIndices143.size()) owned.setSelectedIndex(artifactIndices143.get(row)); updateArtifact143(); }});
        // Every keystroke or deletion in the search field refilters the list immediately.
        artifactSearch143.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { refreshArtifacts143(); } public void removeUpdate(DocumentEvent e) { refreshArtifacts143(); } public void changedUpdate(DocumentEvent e) { refreshArtifacts143(); } });
        artifactSummary143.setVerticalAlignment(SwingConstants.TOP); detail.add(artifactSummary143);
        // Upgrade, Downgrade, Rename and Change image go to the detail grid, Dissolve goes alone
        // to the lower right, and all five join `artifactActions143` so they are enabled only
        // while a row is selected. Only the captions change, not the actions.
        JPanel detailActions = buttons(); for(int k:new int[]{7,8,10,11}){JButton moved=(JButton)legacy[k]; artifactActions143.add(moved); moved.setPreferredSize(new Dimension(220,42)); detailActions.add(moved);} ((JButton)legacy[7]).setText("Upgrade…"); ((JButton)legacy[8]).setText("Downgrade / change…"); ((JButton)legacy[11]).setText("Change artwork — 60 Titanium…"); JPanel detailControls=new JPanel(new BorderLayout(8,18)); detailControls.setOpaque(false); detailControls.add(detailActions,BorderLayout.NORTH); JPanel previewActions=new JPanel(new FlowLayout(FlowLayout.RIGHT)); previewActions.setOpaque(false); previewActions.add(legacy[9]); artifactActions143.add((JButton)legacy[9]); detailControls.add(previewActions,BorderLayout.SOUTH); detail.add(detailControls,BorderLayout.SOUTH); JSplitPane ownedSplit=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,listPanel,detail); ownedSplit.setBackground(new Color(15,18,24)); ownedSplit.setResizeWeight(0.30); ownedSplit.setDividerLocation(240); ownedSplit.setBorder(null); ownedPage.add(ownedSplit); JPanel ownedActions=new JPanel(new FlowLayout(FlowLayout.LEFT)); ownedActions.setOpaque(false); ownedActions.add(legacy[5]); ownedPage.add(ownedActions,BorderLayout.SOUTH);
        // The final refresh runs after `artifactActions143` is filled, so the buttons' enabled
        // state matches the first selection.
        JTabbedPane editor=new JTabbedPane(); editor.addTab("Owned artifacts", ownedPage); editor.addTab("New order", panel); JPanel wrapper=new JPanel(new BorderLayout()); wrapper.add(editor); refreshArtifacts143(); return wrapper;
    }

    /**
     * Walks up to six `inst~`/`ench~` layers to a `personal~` payload and parses its decoded
     * second field. Unlike `personal`, the `inst` branch drops four characters without checking
     * the `b64_` prefix. A missing `~`, bad Base64 or any other runtime error yields null.
     */
    static ArtifactFormula.Spec ownedSpec(String name) {
        try {
            String current = name;
            for (int depth = 0; depth < 6; depth++) {
                String[] parts = current.split("~", -1);
                if (parts[0].equals("personal")) return ArtifactFormula.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (parts[0].equals("inst")) current = new String(Base64.getUrlDecoder().decode(parts[1].substring(4)), StandardCharsets.UTF_8);
                else if (parts[0].equals("ench")) current = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                else return null;
            }
            return null;
        } catch (RuntimeException corrupt) { return null; }
    }

    /**
     * Display name plus the decoded configuration name when one parses, plus an equipped warning
     * when field 4 parses as true.
     */
    static String itemLabel(Wire.Frame item) {
        ArtifactFormula.Spec spec = ownedSpec(item.at(0));
        return item.at(1) + (spec == null ? "" : " — " + spec.name())
                + (Boolean.parseBoolean(item.at(4)) ? " (equipped; unequip to change)" : "");
    }

    /**
     * Opens an `ArtifactShop` preloaded with an owned item's configuration for changing it. The
     * section follows the type: 10 and above 25; 0, 2, 3 or 5 give 26; 1 or 9 give 28; all others
     * 27.
     */
    ArtifactShop ownedEditor(Wire.Frame selected, boolean offerOnly, Consumer<String> submit) {
        ArtifactFormula.Spec current = ownedSpec(selected.at(0));
        // Throws for items whose configuration cannot be decoded; `editOwned` does not catch this.
        if (current == null) throw new IllegalArgumentException("Invalid personal artifact configuration.");
        int category = current.type() >= 10 ? 25 : Set.of(0,2,3,5).contains(current.type()) ? 26 :
                Set.of(1,9).contains(current.type()) ? 28 : 27;
        ArtifactShop editor = new ArtifactShop(skin, category, submit);
        editor.type.setSelectedItem(ArtifactFormula.TYPES[current.type()]);
        // The model is replaced with the full type list and the current type selected again, so
        // the item's own type appears whatever list the section first offered.
        editor.type.setModel(new DefaultComboBoxModel<>(ArtifactFormula.TYPES));
        editor.type.setSelectedItem(ArtifactFormula.TYPES[current.type()]); editor.type.setEnabled(true);
        editor.level.setSelectedItem(current.level()); editor.grade.setSelectedItem(current.grade());
        // Stat rows 0–3 take the configuration's a, b, c and d values as combo indices.
        for (int row = 0; row < 4; row++) editor.stat[row].setSelectedIndex(new int[] { current.a(), current.b(), current.c(), current.d() }[row]);
        // `original` and `downgrade` are set before `refresh()` so the shop works out its state
        // from the starting configuration and the direction of change.
        editor.original = current; editor.downgrade = offerOnly; editor.refresh();
        editor.buy.setText(offerOnly ? "APPLY DOWNGRADE" : "APPLY UPGRADE");
        // Leaves only the apply button visible among its siblings.
        for (java.awt.Component component : ((JPanel) editor.buy.getParent()).getComponents())
            if (component != editor.buy) component.setVisible(false);
        return editor;
    }

    /**
     * Opens a non-modal dialog to pick an owned item and adjust it. Each change in the item picker
     * rebuilds the embedded shop for that item.
     */
    private void editOwned(boolean offerOnly) {
        if (eligible.isEmpty()) { JOptionPane.showMessageDialog(this, "You do not own any personal artifacts."); return; }
        JDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(this),
                offerOnly ? "Downgrade personal artifact" : "Upgrade personal artifact",
                Dialog.ModalityType.MODELESS);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        JPanel shopHolder = new JPanel(new BorderLayout());
        JComboBox<String> choices = new JComboBox<>(eligible.stream().map(ClassicPersonalServices::itemLabel).toArray(String[]::new));
        // A snapshot, so inventory updates that arrive while the dialog is open cannot shift the
        // indices `choices` relies on.
        List<Wire.Frame> items = List.copyOf(eligible);
        // Starts on the item chosen in `owned`, or the first item when nothing is selected.
        choices.setSelectedIndex(Math.max(0, owned.getSelectedIndex()));
        JLabel feedback = new JLabel("Choose the item, then change its level, modifier or stats.");
        Runnable rebuild = () -> {
            Wire.Frame selected = items.get(choices.getSelectedIndex());
            shopHolder.removeAll();
            ArtifactShop shop = ownedEditor(selected, offerOnly, spec -> {
                if (Boolean.parseBoolean(selected.at(4))) { feedback.setText("Unequip this item before changing it."); return; }
                // A downgrade needs level and price not higher than before, and an upgrade needs
                // both not lower. The refund is half the price drop with integer division: a drop
                // of 151 refunds 75. An unchanged configuration is refused.
                ArtifactFormula.Spec before = ownedSpec(selected.at(0)); ArtifactFormula.Spec after = ArtifactFormula.parse(spec); int delta = ArtifactFormula.calculate(after).price() - ArtifactFormula.calculate(before).price(); if (after.equals(before)) { feedback.setText("Change the level, modifier or stats first."); return; } if (offerOnly ? after.level() > before.level() || delta > 0 : after.level() < before.level() || delta < 0) { feedback.setText(offerOnly ? "Choose an equal or lower level and value." : "Choose an equal or higher level and value."); return; } String cost = offerOnly ? "Refund: " + (-delta / 2) + " Titanium." : "Cost: " + delta + " Titanium.";
                // The confirm dialog is parented to the editor dialog. The command sends the item
                // id and the new spec text, and the editor closes only after confirmation.
                if (JOptionPane.showConfirmDialog(dialog, itemLabel(selected) + "\n" + after.name() + "\n" + cost, "Confirm item change", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { command(offerOnly ? "personal_downgrade" : "personal_upgrade", selected.at(0), spec); dialog.dispose(); }
            });
            // Equipped items get a disabled apply button and an explanation in the feedback line;
            // the submit callback also refuses them.
            if (Boolean.parseBoolean(selected.at(4))) { shop.buy.setEnabled(false); shop.buy.addActionListener(event -> feedback.setText("Unequip the item before changing it.")); feedback.setText("Unequip the item before changing it."); } else feedback.setText("Choose the item, then change its level, modifier or stats.");
            shopHolder.add(shop); shopHolder.revalidate(); shopHolder.repaint();
        };
        // The listener is attached after the initial selection, so the explicit `rebuild.run()`
        // below builds the first shop once.
        choices.addActionListener(event -> rebuild.run()); content.add(choices, BorderLayout.NORTH); content.add(shopHolder); content.add(feedback, BorderLayout.SOUTH);
        rebuild.run(); dialog.setContentPane(content); dialog.pack(); dialog.setLocationRelativeTo(this); dialog.setVisible(true);
    }

    private JPanel clanArtwork() {
        JPanel page = page();
        page.add(new JLabel("<html>Leader: first clan logo included in the 1,000 Titanium creation fee.<br>Replacement logo: 200 Titanium; clan portrait: 650 Titanium.<br>Each member pays 100 Titanium to use the clan portrait while in the clan.<br>Clan portrait: 150 × 200 px (3:4). Clan logo: 96 × 96 px transparent PNG.<br>Logos also appear at 20 × 20 px: use a bold symbol and avoid tiny text.</html>"), BorderLayout.NORTH);
        // `status` is updated by the upload callbacks below to confirm what was submitted.
        JPanel actions = buttons(); JLabel status = new JLabel("Artwork is previewed before upload; charged only on approval."); page.add(status);
        actions.add(button("Clan name — 200 Titanium", () -> { String name=JOptionPane.showInputDialog(this,"New clan name — 200 Titanium (leader only)"); if(name!=null&&!name.isBlank()) command("clan_rename",name); }));
        actions.add(button("Upload clan logo — 96 × 96 px…", () -> { if(transfer!=null) transfer.choose(this,"clan",file->status.setText("Logo submitted. First logo included; replacements cost 200 Titanium on approval.")); }));
        actions.add(button("Clan portrait — 150 × 200 px / 650 Titanium…", () -> { if(transfer!=null) transfer.choose(this,"clanavatar",file->status.setText("Clan portrait submitted — 650 Titanium, includes leader access.")); }));
        // Sends the command only after the user confirms the charge.
        actions.add(button("Use clan portrait — 100 Titanium", () -> { if(JOptionPane.showConfirmDialog(this,"Pay 100 Titanium from your own balance? Already purchased access is free to reactivate. Access ends when you leave the clan.","Clan portrait",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) command("clan_avatar_use"); }));
        actions.add(button("Use my personal portrait", () -> command("clan_avatar_off")));
        page.add(actions,BorderLayout.SOUTH); return page;
    }

    private JPanel marriage() {
        JPanel panel = page();
        panel.add(new JLabel("A pastor arranges the ceremony. Approve only your intended service."), BorderLayout.NORTH);
        JPanel input = buttons();
        input.add(button("Accept wedding", () -> command("wedding_accept")));
        input.add(button("Decline wedding", () -> command("wedding_decline")));
        input.add(button("View spouse", () -> command("spouse")));
        input.add(button("Elite upgrade — 100 Titanium", () -> command("wedding_upgrade")));
        JTextField target = new JTextField();
        input.add(target);
        // A blank invitee sends nothing; the other marriage buttons send argument-less commands.
        input.add(button("Send wedding invitation", () -> { if (!target.getText().isBlank()) command("wedding_invite", target.getText()); }));
        input.add(button("Accept divorce — 25 Titanium", () -> command("divorce_accept")));
        input.add(button("Decline divorce", () -> command("divorce_decline")));
        panel.add(input, BorderLayout.SOUTH); return panel;
    }

    /**
     * Inn storage page: three argument-less subscription commands.
     */
    private JPanel inn() {
        JPanel panel = page();
        panel.add(new JLabel("Expanded storage: 30 days for 30 Titanium, then 1 Titanium per day."), BorderLayout.NORTH);
        JPanel input = buttons(); input.add(button("Subscription status", () -> command("innstatus")));
        input.add(button("Extend storage — 30 Titanium", () -> command("inncheck")));
        input.add(button("Cancel automatic renewal", () -> command("inncancel")));
        panel.add(input, BorderLayout.SOUTH); return panel;
    }

    /**
     * Builds the staff page from substring checks on the rank text: ADMIN sees every row, DEALER
     * adds artwork review, and PASTOR adds wedding, divorce and certificate tools. The Character
     * field is shared by every row that needs a target.
     */
    JPanel staff(String rank) {
        JPanel panel = page();
        JPanel grid = new JPanel();
        grid.setLayout(new BoxLayout(grid, BoxLayout.Y_AXIS));
        JTextField character = new JTextField(), spouse = new JTextField();
        grid.add(serviceRow("Character", character));
        if (rank.contains("ADMIN") || rank.contains("DEALER")) {
            grid.add(serviceRow("Artwork approval", button("Review uploaded artwork…", () -> reviewArtwork.run())));
        }

        if (rank.contains("ADMIN") || rank.contains("PASTOR")) {
            grid.add(serviceRow("Partner", spouse));
            // Standard and elite weddings send the same command with a mode word; empty fields are
            // passed through and not checked here.
            grid.add(serviceRow("Wedding", button("Standard — 100 Titanium", () -> command("wedding", character.getText(), spouse.getText(), "standard"))));
            grid.add(serviceRow("Elite wedding", button("Elite — 200 Titanium", () -> command("wedding", character.getText(), spouse.getText(), "elite"))));
            grid.add(serviceRow("Divorce", button("Request consent", () -> command("divorce", character.getText()))));
            JTextField certificateTitle = new JTextField();
            JTextField certificateArtwork = new JTextField();
            grid.add(serviceRow("Certificate title", certificateTitle));
            grid.add(serviceRow("Certificate artwork", certificateArtwork));
            grid.add(serviceRow("Image upload", button("Choose certificate image…", () -> {
                if (transfer != null) transfer.choose(this, "certificate", certificateArtwork::setText);
            })));
            grid.add(serviceRow("Certificate", button("Apply to marriage", () -> {
                // All three certificate inputs must be non-blank before the command is sent; a
                // dialog explains what is missing.
                if (character.getText().isBlank() || certificateTitle.getText().isBlank() || certificateArtwork.getText().isBlank()) {
                    JOptionPane.showMessageDialog(this, "Enter the character, certificate title and image first.");
                    return;
                }
                command("wedding_certificate", character.getText(), certificateTitle.getText(), certificateArtwork.getText());
            })));
        }
        if (rank.contains("ADMIN")) {
            JTextField receipt = new JTextField();
            grid.add(serviceRow("Artifact receipt serial", receipt));
            grid.add(serviceRow("Restoration", button("Restore missing personal artifact", () -> {
                // Restoration needs both the character and a receipt serial; if either is blank
                // the button does nothing.
                if (!character.getText().isBlank() && !receipt.getText().isBlank()) command("personal_restore", character.getText(), receipt.getText());
            })));
        }
        JPanel host = new JPanel(new BorderLayout());
        host.add(grid, BorderLayout.NORTH);
        JScrollPane scroller = new JScrollPane(host);
        // Raises the scroll step to 24 pixels so the tall staff list does not scroll one pixel per
        // click.
        scroller.getVerticalScrollBar().setUnitIncrement(24);
        panel.add(scroller); panel.setPreferredSize(new Dimension(780, 520));
        return panel;
    }

    /**
     * Fixed-width label on the left and the field filling the rest. The maximum size lets the
     * vertical `BoxLayout` stretch rows in width but never above 40 pixels tall.
     */
    private JPanel serviceRow(String label, JComponent field) {
        JPanel row = new JPanel(new BorderLayout(12, 4)); JLabel labelComponent = new JLabel(label);
        labelComponent.setPreferredSize(new Dimension(175, 30)); row.add(labelComponent, BorderLayout.WEST); row.add(field);
        row.setBorder(BorderFactory.createEmptyBorder(4,8,4,8)); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        row.setPreferredSize(new Dimension(680,40)); return row;
    }

}
