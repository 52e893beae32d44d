/*
 * Builds the staff panel that configures Treasure Tides fishing rewards and drives it entirely
 * through text commands sent with tools.sender, each starting with "\tides". Replies arrive as
 * DESK_TEXT frames, and receive routes them to the panel stored under the "tides197" client
 * property. Three collections are shared: known maps ids to the latest Reward seen, available
 * holds the current search results, and rewards holds the pool being edited. The pool reaches the
 * server only through Save, Start or Restart. The catalog arrives in order as begin, rows, end.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

/** Admin authoring for personal, random fishing rewards. */
final class TreasureTidesPanel197 extends JPanel {
  /**
   * toString returns the name so both lists show names rather than ids.
   */
  record Reward(String id, String name, String art, String description) {
    @Override public String toString() { return name; }
  }

  final StaffTools tools;
  final DefaultListModel<Reward> available = new DefaultListModel<>();
  final DefaultListModel<Reward> rewards = new DefaultListModel<>();
  final JList<Reward> catalogList = new JList<>(available);
  final JList<Reward> poolList = new JList<>(rewards);
  final JLabel preview = new JLabel("Select an item to preview", SwingConstants.CENTER);
  final JTextArea description = new JTextArea(3, 30);
  /**
   * Seeded entries and every catalog row are stored here, so setPool can label ids the panel has
   * already seen.
   */
  final Map<String, Reward> known = new HashMap<>();
  final JTextField search = new JTextField(25);
  final JLabel poolFeedback = new JLabel("Select a search result to add it; save the pool when finished.");
  final JTextArea status = new JTextArea(5, 55);
  /**
   * Set by load so the first requests go out only once per panel.
   */
  boolean loaded;

  void load() {
    if (loaded) return;
    loaded = true;
    // Asks for the live status and runs a search with an empty quoted query to fill the results
    // list.
    tools.sender.accept("\\tides status");
    tools.sender.accept("\\tides search \"\"");
  }

  void preview(Reward reward) {
    if (reward == null) return;
    description.setText(reward.description());
    description.setCaretPosition(0);
    preview.setText(reward.name());
    preview.setHorizontalTextPosition(SwingConstants.CENTER);
    preview.setVerticalTextPosition(SwingConstants.BOTTOM);
    // The icon is drawn lazily on each paint; blank art means no icon at all.
    preview.setIcon(reward.art().isBlank() ? null : new Icon() {
      @Override public int getIconWidth() { return 90; }
      @Override public int getIconHeight() { return 90; }
      @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        if (tools.certificateTransfer161 == null) return;
        final var image = tools.certificateTransfer161.skin.image(reward.art());
        // When the image is not yet available, a download is requested and nothing is drawn on
        // this paint.
        if (image == null) {
          tools.certificateTransfer161.request(reward.art());
          return;
        }
        // Fits the image in a 90×90 box and centres it: 180×120 scales by 0.5 to 90×60 and is
        // drawn 15 pixels down.
        final var scale = Math.min(90d / image.getWidth(), 90d / image.getHeight());
        final int width = (int) (image.getWidth() * scale);
        final int height = (int) (image.getHeight() * scale);
        g.drawImage(image, x + (90 - width) / 2, y + (90 - height) / 2, width, height, null);
      }
    });
  }

  /**
   * Joins pool ids in list order, e.g. "11639,45537"; an empty pool gives an empty string.
   */
  String pool() {
    return String.join(",", Collections.list(rewards.elements()).stream().map(Reward::id).toList());
  }

  /**
   * Replaces the whole pool. Blank entries are dropped, so an empty list clears it. Ids missing
   * from known get a placeholder named by the id itself, and a later catalog row with that id
   * replaces it.
   */
  void setPool(String list) {
    rewards.clear();
    for (final var id : list.split(",")) {
      if (id.isBlank()) continue;
      rewards.addElement(known.getOrDefault(id, new Reward(id, id, "",
        "Load the catalog to see this reward's name and image.")));
    }
  }

  static boolean admin(String roles) {
    return java.util.Arrays.stream(roles.split(",")).map(String::trim)
      .anyMatch(role -> role.equals("ADMIN") || role.equals("HEAD_ADMIN"));
  }

  static void install(StaffTools tools) {
    // Nothing is installed unless SalesPanel185.head accepts tools.access130; receive then finds
    // no panel and only consumes the frames.
    if (!SalesPanel185.head(tools.access130)) return;
    final var panel = new TreasureTidesPanel197(tools);
    // receive finds the panel through this property.
    tools.putClientProperty("tides197", panel);
    // When an Events page exists, it is wrapped in a tabbed pane with this panel as a second tab,
    // and selecting that tab triggers load. Otherwise the panel becomes its own section.
    final var worldEvents = tools.pages.get("Events");
    if (worldEvents != null) {
      final var events = new JTabbedPane();
      events.addTab("World events", worldEvents);
      final var scroll = new JScrollPane(panel);
      scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scroll.getVerticalScrollBar().setUnitIncrement(24);
      events.addTab("Treasure Tides", scroll);
      // load is guarded by loaded, so selecting the tab again sends nothing more.
      events.addChangeListener(event -> { if (events.getSelectedComponent() == scroll) panel.load(); });
      tools.pages.put("Events", events);
    } else tools.addSection("Events", panel);
  }

  TreasureTidesPanel197(StaffTools tools) {
    super(new BorderLayout(10, 10));
    this.tools = tools;
    setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    setPreferredSize(new java.awt.Dimension(850, 700));
    setMinimumSize(new java.awt.Dimension(500, 700));

    final JPanel head = new JPanel();
    head.setLayout(new javax.swing.BoxLayout(head, javax.swing.BoxLayout.Y_AXIS));
    head.add(new JLabel("Treasure Tides - personal fishing rewards"));
    head.add(new JLabel("One roll per successful catch. No Titanium resale. Start / Restart reset allowances."));
    final JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // Hours run from 1 to 720, chance is a percent from 0.01 to 1 in 0.01 steps, and cap runs from
    // 1 to 5.
    final JSpinner hours = new JSpinner(new SpinnerNumberModel(1, 1, 720, 1));
    final JSpinner chance = new JSpinner(new SpinnerNumberModel(1d, .01, 1d, .01));
    final JSpinner cap = new JSpinner(new SpinnerNumberModel(5, 1, 5, 1));
    controls.add(new JLabel("Hours")); controls.add(hours);
    controls.add(new JLabel("Chance %")); controls.add(chance);
    controls.add(new JLabel("Account cap")); controls.add(cap);
    // This loop runs while head holds only the two labels; controls and actions are aligned
    // explicitly when they are added later.
    for (final var c : head.getComponents()) {
      if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    controls.setAlignmentX(Component.LEFT_ALIGNMENT);
    head.add(controls);

    // Seeds both known and the pool, so the pool is non-empty before the server's own pool arrives
    // through setPool.
    final var seeded = new String[][]{
      {"11639", "Returner"}, {"42973", "Crownfall group teleport"},
      {"42974", "Saltspire group teleport"}, {"42975", "Bloodglass Hold group teleport"},
      {"42976", "Obsidian Throne group teleport"}, {"42977", "Elderthorn group teleport"},
      {"42978", "Underground group teleport"},
      {"lot48_horn", "Horn of Plenty"}, {"lot48_snack", "Familiar Snack"},
      {"45537", "Blacksmith Oil"}};
    for (final var row : seeded) {
      final var reward = new Reward(row[0], row[1], "", "Personal fishing reward. Existing item-use restrictions apply.");
      known.put(reward.id(), reward); rewards.addElement(reward);
    }

    final JPanel picker = new JPanel(new BorderLayout(8, 8));
    final JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    searchPanel.add(new JLabel("Find Titanium-shop rewards"));
    searchPanel.add(search);
    final JButton searchButton = new JButton("Search");
    // The trimmed query passes through ClientPanel.quotedArgument; Enter in the field and the
    // button run the same search.
    final Runnable runSearch = () -> tools.sender.accept("\\tides search "
      + ClientPanel.quotedArgument(search.getText().trim()));
    searchButton.addActionListener(event -> runSearch.run());
    search.addActionListener(event -> runSearch.run());
    searchPanel.add(searchButton);
    picker.add(searchPanel, BorderLayout.NORTH);

    catalogList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    poolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    catalogList.setFixedCellHeight(28);
    poolList.setFixedCellHeight(28);
    // Selecting in either list previews that reward; a cleared selection passes null, which
    // preview ignores.
    catalogList.addListSelectionListener(event -> preview(catalogList.getSelectedValue()));
    poolList.addListSelectionListener(event -> preview(poolList.getSelectedValue()));
    final JPanel searchPane = new JPanel(new BorderLayout());
    searchPane.setBorder(BorderFactory.createTitledBorder("Search results"));
    searchPane.add(new JScrollPane(catalogList));
    final JPanel rewardPane = new JPanel(new BorderLayout());
    rewardPane.setBorder(BorderFactory.createTitledBorder("Event reward pool — equal odds, one item"));
    rewardPane.add(new JScrollPane(poolList));
    final JSplitPane browser = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPane, rewardPane);
    browser.setResizeWeight(.5);
    browser.setPreferredSize(new java.awt.Dimension(800, 210));
    picker.add(browser);
    final JPanel rewardButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JButton addReward = new JButton("Add to reward pool");
    final JButton removeReward = new JButton("Remove from reward pool");
    final JButton savePool = new JButton("Save reward pool");
    addReward.addActionListener(event -> {
      final var selected = catalogList.getSelectedValue();
      if (selected == null) {
        status.setText("Select a reward from Search results first.");
        poolFeedback.setText(status.getText());
        return;
      }
      // Duplicates are detected by id rather than by object, because catalog rows replace Reward
      // instances with the same id.
      final boolean duplicate = Collections.list(rewards.elements()).stream()
        .anyMatch(reward -> reward.id().equals(selected.id()));
      if (duplicate) {
        status.setText(selected.name() + " is already in the reward pool.");
        poolFeedback.setText(status.getText());
        return;
      }
      rewards.addElement(selected);
      // Selects and scrolls to the new last row, and that selection also previews it.
      poolList.setSelectedIndex(rewards.size() - 1);
      poolList.ensureIndexIsVisible(rewards.size() - 1);
      // Adding changes only the local list; the server sees it only after Save, Start or Restart.
      status.setText("Added " + selected.name() + ". Click Save reward pool to apply this change.");
      poolFeedback.setText(status.getText());
    });
    // Removal needs a selection and updates no message.
    removeReward.addActionListener(event -> { final int i = poolList.getSelectedIndex(); if (i >= 0) rewards.remove(i); });
    savePool.addActionListener(event -> {
      // An empty pool is never sent; otherwise the command is "\tides pool " followed by the
      // comma-joined ids.
      if (rewards.isEmpty()) { status.setText("Select at least one reward."); return; }
      tools.sender.accept("\\tides pool " + pool());
    });
    rewardButtons.add(addReward); rewardButtons.add(removeReward); rewardButtons.add(savePool);
    final JPanel rewardActions = new JPanel(new BorderLayout(0, 4));
    rewardActions.add(rewardButtons, BorderLayout.NORTH);
    rewardActions.add(poolFeedback, BorderLayout.SOUTH);
    picker.add(rewardActions, BorderLayout.SOUTH);

    final var details = new JPanel(new BorderLayout(8, 8));
    details.add(preview, BorderLayout.WEST);
    description.setEditable(false); description.setLineWrap(true); description.setWrapStyleWord(true);
    details.add(new JScrollPane(description));
    details.setPreferredSize(new java.awt.Dimension(800, 110));
    final JPanel body = new JPanel(new BorderLayout(8, 8));
    body.add(picker);
    body.add(details, BorderLayout.SOUTH);
    add(body, BorderLayout.CENTER);
    final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // Status and Stop send the bare command; Start and Restart also carry every setting and the
    // pool.
    for (final String command : new String[]{"start", "stop", "restart", "status"}) {
      final JButton button = new JButton(command.equals("status") ? "Refresh status"
        : Character.toUpperCase(command.charAt(0)) + command.substring(1));
      button.addActionListener(event -> {
        if (command.equals("status") || command.equals("stop")) {
          tools.sender.accept("\\tides " + command); return;
        }
        try {
          // Committing moves any typed but unconfirmed spinner text into the models so getValue
          // reflects it; invalid text stops the command and shows a message.
          hours.commitEdit(); chance.commitEdit(); cap.commitEdit();
        } catch (java.text.ParseException cause) {
          status.setText("Enter valid duration, chance and cap."); return;
        }
        final var ids = pool();
        if (ids.isEmpty()) { status.setText("Select at least one reward."); return; }
        // The percent is sent as an integer in hundredths: 0.25 becomes 25 and 1.0 becomes 100,
        // giving for example "\tides start 24 25 5 11639,45537".
        final long percent = Math.round(((Number) chance.getValue()).doubleValue() * 100d);
        tools.sender.accept("\\tides " + command + " " + hours.getValue() + " " + percent
          + " " + cap.getValue() + " " + ids);
      });
      actions.add(button);
    }
    actions.setAlignmentX(Component.LEFT_ALIGNMENT);
    head.add(actions);
    add(head, BorderLayout.NORTH);
    status.setEditable(false); status.setLineWrap(true); status.setWrapStyleWord(true);
    status.setText("Refresh status to load the live timer and recent awards. These fields are settings for your next Start or Restart.");
    add(new JScrollPane(status), BorderLayout.SOUTH);
  }

  /** Handles tides197 desk text; returns true when the frame belongs to this panel. */
  static boolean receive(StaffTools tools, Wire.Frame frame) {
    // Frames that are not DESK_TEXT, or whose key lacks the tides197 prefix, are left for other
    // handlers.
    if (!frame.op().equals("DESK_TEXT") || !frame.at(0).startsWith("tides197")) return false;
    // Matching frames are consumed even when no panel is installed.
    if (tools == null || !(tools.getClientProperty("tides197") instanceof TreasureTidesPanel197 panel)) return true;
    switch (frame.at(0)) {
      case "tides197" -> { panel.status.setText(frame.at(1)); panel.status.setCaretPosition(0); }
      case "tides197.pool" -> panel.setPool(frame.at(1));
      case "tides197.catalog.begin" -> panel.available.clear();
      case "tides197.catalog.row" -> {
        // The -1 limit keeps empty trailing fields, so a row with a blank description still has
        // four fields; a row with any other count is dropped.
        final var fields = frame.at(1).split("\\t", -1);
        if (fields.length != 4) return true;
        final var reward = new Reward(fields[0], fields[1], fields[2], fields[3]);
        panel.known.put(reward.id(), reward); panel.available.addElement(reward);
        // Pool entries with the same id are replaced by the new row, which also replaces
        // placeholders made by setPool.
        for (int i = 0; i < panel.rewards.size(); i++) if (panel.rewards.get(i).id().equals(reward.id())) panel.rewards.set(i, reward);
      }
      case "tides197.catalog.end" -> {
        // Field 1 goes to the description. When results exist, selecting the first one fires the
        // selection listener, and preview replaces that text with the first result's description.
        panel.description.setText(frame.at(1));
        if (!panel.available.isEmpty()) panel.catalogList.setSelectedIndex(0);
      }
      default -> {}
    }
    return true;
  }
}
