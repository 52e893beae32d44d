/*
 * Shows one character's profile, built from a stream of Wire frames. A PROFILE_BEGIN frame clears
 * the whole view and fills in the identity, picture and slots. Later ITEM, MOUNT, PET, DETAILS,
 * SHOP, PRESENT and STYLE frames add to that view, so BEGIN must come first for each profile. All
 * placement is absolute: doLayout cuts the panel into columns by fixed fractions, and the inner
 * panels place their children by hand. The About editor and the shop buttons do nothing while
 * client is null.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.melvazo.net.Wire;

final class ClassicCharacterProfile extends JPanel {
  final ClassicSkin skin;
  final JLabel heading = new JLabel();
  /**
   * The heading spans the top and leaves 170 px on the right for the banner, and the facts fill
   * the rest below it. At width 600, the heading is 430 px wide.
   */
  final JPanel identity = new SeasonPanel226(null) {
    @Override public void doLayout() {
      int w = getWidth(), h = getHeight();
      heading.setBounds(20, 16, w - 170, 94);
      facts.setBounds(18, 116, w - 36, h - 132);
      // Anything else here is the clan banner, pinned to the top right corner.
      for (Component c : getComponents()) if (c != heading && c != facts) c.setBounds(w - 190, 8, 170, 140);
    }
  };
  /**
   * Three cells: mount at index 0, pet at index 1, then selectedGear. MOUNT and PET frames replace
   * cells 0 and 1 by index.
   */
  final JPanel companion = new JPanel(new GridLayout(1, 3, 8, 8));
  final JPanel items = new JPanel();
  final JPanel gear = new SeasonPanel226(null) {
    @Override public void doLayout() { arrange(); }
  };
  final JPanel facts = new ProfileFacts226();
  final JPanel presents = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
  final JPanel shops = new JPanel(new GridLayout(0, 1));
  /**
   * One panel reused across profiles, and rebuilt whenever an equipped slot button is clicked.
   */
  final JPanel selectedGear = section("Selected gear", new JLabel("Select equipment", SwingConstants.CENTER));
  final JTextArea details = new GearDetails226();
  final JTextArea about = area(); final JButton edit = PremiumControls226.button("Edit About");
  final JButton copy = PremiumControls226.button("Copy referral link");
  final JTextArea referral = area();
  /**
   * Insertion order is kept, because arrange gives the i-th button the i-th position.
   */
  final Map<String, JButton> slots = new LinkedHashMap<>();
  /**
   * owner comes only from a DETAILS frame and is cleared on BEGIN. It gates the Edit button and
   * editAbout.
   */
  Wire.Frame profile; ClientPanel client; boolean owner; String title = "", colour = "";
  /**
   * referralPanel is the same object as aboutPanel. Both sections share one panel.
   */
  JPanel aboutPanel, referralPanel, giftsPanel, equipmentPanel;
  ClassicCharacterProfile(ClassicSkin skin) {
    super(null); this.skin = skin;
    setPreferredSize(new Dimension(1548, 906)); setBackground(TitanTheme.BACK);
    gear.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    // These twelve names, in this order, match the twelve positions in arrange. Tooltips show the
    // name with spaces, so LEFT_RING reads "LEFT RING".
    for (String slot : new String[]{"HEAD", "NECK", "BACK", "HANDS", "BODY", "LEFT_RING", "RIGHT_RING", "RIGHT", "LEFT", "WAIST", "LEGS", "FEET"}) {
      JButton b = PremiumControls226.slotButton(); b.setToolTipText(slot.replace('_', ' ')); slots.put(slot, b); gear.add(b);
    }
    add(gear); heading.setHorizontalAlignment(SwingConstants.CENTER); identity.add(heading); identity.add(facts); add(identity);
    add(companion);
    aboutPanel = new SeasonPanel226(null) {
      @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ReferenceChrome226.ornament(g, 30, (int) (getHeight() * 0.47), getWidth() - 60);
        if (HolidaySkins206.current() == 1) ReferenceChrome226.crop(g, ReferenceChrome226.PLAYER, 42, 880, 260, 66, 35, getHeight() - 85, getWidth() - 70, 58);
      }
      // Children are placed by component name, proportionally to the panel height.
      @Override public void doLayout() {
        int w = getWidth(), h = getHeight();
        // A null name becomes "", because a switch on a null String throws. At height 906, edit
        // sits at y 351 and copy at y 697.
        for (Component c : getComponents()) switch (c.getName() == null ? "" : c.getName()) {
          case "aboutTitle" -> c.setBounds(18, 26, w - 36, 48);
          case "aboutText" -> c.setBounds(30, 116, w - 60, (int) (h * .26));
          case "edit" -> c.setBounds(60, (int) (h * .388), w - 120, 48);
          case "refTitle" -> c.setBounds(18, (int) (h * .51), w - 36, 52);
          case "refText" -> c.setBounds(32, (int) (h * .60), w - 64, 92);
          case "copy" -> c.setBounds(42, (int) (h * .77), w - 84, 74);
          default -> {}
        }
      }
    };
    JLabel h1 = PremiumControls226.heading("About"), h2 = PremiumControls226.heading("Referral Link");
    h1.setName("aboutTitle"); about.setName("aboutText"); edit.setName("edit"); h2.setName("refTitle"); referral.setName("refText"); copy.setName("copy");
    for (Component c : new Component[]{h1, about, edit, h2, referral, copy}) aboutPanel.add(c); referralPanel = aboutPanel; add(aboutPanel);
    giftsPanel = section("Gifts / Rewards", presents); add(giftsPanel);
    equipmentPanel = section("Equipment Details", details); add(equipmentPanel);
    edit.setVisible(false); edit.addActionListener(e -> editAbout());
    // Nothing is copied while the referral text is blank. copy also stays disabled until a DETAILS
    // frame sends a non-blank link.
    copy.addActionListener(e -> { if (!referral.getText().isBlank()) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(referral.getText()), null); });
    TitanTheme.apply(this); PremiumControls226.text(about, 14.0F); PremiumControls226.text(referral, 21.0F); PremiumControls226.text(details, 17.0F);
    PremiumControls226.text(heading, 36.0F); PremiumControls226.style(edit); PremiumControls226.style(copy);
    // The HTML text splits the caption over two centred lines.
    edit.putClientProperty("gold226", true); copy.putClientProperty("gold226", true); copy.setText("<html><center>Copy<br>referral link</center></html>");
    for (JButton b : slots.values()) PremiumControls226.slot(b); facts.setOpaque(false); presents.setOpaque(false); companion.setOpaque(false);
  }
  @Override protected void paintComponent(Graphics g) { super.paintComponent(g); if (HolidaySkins206.current() == 1) ReferenceChrome226.background(g, getWidth(), getHeight()); }
  @Override public void doLayout() {
    // At 1548x906: c1=317, c2=458, g2x=327, right=795, rw=753, rh=638, idh=344. Below rh, gifts
    // take 53% of the remaining 1221 px: 637 wide after the gap, and equipment starts at 974 and
    // is 574 wide.
    int w = getWidth(), h = getHeight(), g = 10, c1 = Math.round(w * .205f), c2 = Math.round(w * .296f), g2x = c1 + g, right = g2x + c2 + g, rw = w - right,
        rh = Math.round(h * .704f), idh = Math.round(h * .380f);
    // Only the About column runs the full height. Gear, identity and companion stop one gap above
    // the lower row at rh.
    aboutPanel.setBounds(0, 0, c1, h); gear.setBounds(g2x, 0, c2, rh - g); identity.setBounds(right, 0, rw, idh - g);
    companion.setBounds(right, idh, rw, rh - idh - g); giftsPanel.setBounds(g2x, rh, Math.round((w - g2x) * .53f) - g, Math.round(h * .235f));
    equipmentPanel.setBounds(g2x + Math.round((w - g2x) * .53f), rh, w - g2x - Math.round((w - g2x) * .53f), Math.round(h * .235f));
  }
  static JTextArea area() { JTextArea a = new JTextArea(); a.setEditable(false); a.setLineWrap(true); a.setWrapStyleWord(true); a.setOpaque(false); a.setFont(UIManager.getFont("Label.font")); return a; }
  static JPanel section(String title, Component c) { JPanel p = new SeasonPanel226(new BorderLayout(5, 5)); p.add(PremiumControls226.heading(title), BorderLayout.NORTH); p.add(c); return p; }
  /**
   * Escapes text from frames before it goes into HTML labels, so a name holding < or & shows
   * literally instead of as markup.
   */
  static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  // Slots run down both sides of the character picture, in the order they were added to the map.
  void arrange() {
    // Slot size comes from the height over six rows, clamped to 44..100. With gear at 458x628,
    // s=(628-42)/6=97.
    int w = gear.getWidth(), s = Math.max(44, Math.min(100, (gear.getHeight() - 42) / 6)), x0 = 20;
    // x0 is used as the top offset. HEAD is centred on the first row, pairs go left and right for
    // rows one to five, and FEET is centred on row five. With w=458 and s=97, the left x is 12,
    // the right x is 349 and the centre x is 180.
    int[][] p = {{(w - s) / 2, x0}, {12, x0 + s}, {w - s - 12, x0 + s}, {12, x0 + 2 * s}, {w - s - 12, x0 + 2 * s}, {12, x0 + 3 * s},
        {w - s - 12, x0 + 3 * s}, {12, x0 + 4 * s}, {w - s - 12, x0 + 4 * s}, {12, x0 + 5 * s}, {w - s - 12, x0 + 5 * s}, {(w - s) / 2, x0 + 5 * s}};
    int i = 0;
    // Both indexes are read before i increments, because operands evaluate left to right. p must
    // have at least as many rows as slots has buttons.
    for (JButton b : slots.values()) b.setBounds(p[i][0], p[i++][1], s, s);
    // The character picture is the only JLabel in gear. It fills the space between the slot
    // columns: at s=97 it sits at 117,122, size 224x378.
    for (Component c : gear.getComponents()) if (c instanceof JLabel) c.setBounds(s + 20, x0 + s + 5, Math.max(10, w - 2 * s - 40), Math.max(10, 4 * s - 10));
  }

  void fact(String name, String value) { ((ProfileFacts226) facts).put(name, value); }

  /**
   * The dialog starts with the current text. On OK, the length is counted in code points, so a
   * surrogate pair counts once. A 251-character entry shows a message and nothing is saved.
   */
  void editAbout() {
    if (!owner || client == null) return;
    JTextArea area = new JTextArea(about.getText(), 5, 32); area.setLineWrap(true); area.setWrapStyleWord(true);
    if (JOptionPane.showConfirmDialog(this, area, "About you · maximum 250 characters", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      String value = area.getText(); if (value.codePointCount(0, value.length()) > 250) { JOptionPane.showMessageDialog(this, "Use at most 250 characters."); return; }
      ProfileBinding226.save(client, value);
    }
  }

  void accept(Wire.Frame frame) {
    switch (frame.op()) {
      case "PROFILE_BEGIN" -> {
        // Clears every piece of state from the previous profile before new fields are read.
        profile = frame; owner = false; edit.setVisible(false); title = ""; colour = ""; ((ProfileFacts226) facts).reset();
        companion.removeAll(); companion.add(section("Mount", new JLabel("No mount equipped", SwingConstants.CENTER)));
        companion.add(section("Pet", new JLabel("No summoned pet", SwingConstants.CENTER))); companion.add(selectedGear);
        presents.removeAll(); about.setText(""); referral.setText(""); copy.setEnabled(false); details.setText("Select equipment to view its details.");
        // Drops the previous character picture, which is the JLabel in gear.
        for (Component c : gear.getComponents()) if (c instanceof JLabel) gear.remove(c);
        // Old listeners are removed so that item handlers from an earlier profile don't stack up
        // on the reused buttons.
        for (JButton b : slots.values()) { b.setIcon(null); b.setEnabled(false); for (ActionListener l : b.getActionListeners()) b.removeActionListener(l); }
        gear.add(Artwork226.picture(skin, frame.at(1), 210, 320));
        // Anything other than a case-insensitive "true" in field 10 shows Offline.
        heading.setText("<html><center>" + html(frame.at(0)) + "<br><span style='font-size:18px'>" + (Boolean.parseBoolean(frame.at(10)) ? "Online" : "Offline") + "</span></center></html>");
        // Religion level is left blank when field 5, the religion, is blank.
        fact("Level", frame.at(4)); fact("Race", frame.at(2)); fact("Religion", frame.at(5)); fact("Religion level", frame.at(5).isBlank() ? "" : frame.at(6));
        fact("Clan", frame.at(7)); fact("Clan rank", frame.at(8));
        // Removes any previous banner. A new one is added only when field 9 is non-blank.
        for (Component c : identity.getComponents()) if (c != heading && c != facts) identity.remove(c);
        if (!frame.at(9).isBlank()) identity.add(new ClanBanner226(skin, frame.at(9), frame.at(7)));
        // Called directly so that the new picture gets its bounds straight away.
        arrange();
      }
      case "PROFILE_ITEM" -> {
        // Locale.ROOT keeps upper-casing independent of the user's locale. RING1 and RING2 are
        // then mapped to the ring slots.
        String slot = frame.at(0).toUpperCase(Locale.ROOT); JButton b = slots.get(slot);
        if (b == null && slot.equals("RING1")) b = slots.get("LEFT_RING"); if (b == null && slot.equals("RING2")) b = slots.get("RIGHT_RING");
        // Unknown slot names are ignored.
        if (b != null) {
          b.setText(""); b.setEnabled(true); b.setIcon(new Artwork226(skin, frame.at(2), 64)); b.setToolTipText(frame.at(1));
          // The listener captures this frame, so a click shows this item's data. Field 3 is split
          // on "; " into lines.
          b.addActionListener(e -> {
            details.setText(frame.at(3).replace("; ", "\n")); selectedGear.removeAll();
            selectedGear.add(PremiumControls226.heading("Selected Gear"), BorderLayout.NORTH); selectedGear.add(Artwork226.picture(skin, frame.at(2), 100, 130));
            selectedGear.add(new JLabel("<html><center>" + html(frame.at(1)) + "</center></html>", SwingConstants.CENTER), BorderLayout.SOUTH);
            selectedGear.revalidate(); selectedGear.repaint();
          });
        }
      }
      case "PROFILE_MOUNT", "PROFILE_PET" -> {
        JPanel p = section(frame.op().equals("PROFILE_MOUNT") ? "Mount" : "Pet", Artwork226.picture(skin, frame.at(1), 170, 170));
        JLabel l = new JLabel(frame.at(0), SwingConstants.CENTER); PremiumControls226.text(l, 22.0F); p.add(l, BorderLayout.SOUTH);
        // Replaces only cell 0 or 1, so selectedGear stays in cell 2.
        int at = frame.op().equals("PROFILE_MOUNT") ? 0 : 1; companion.remove(at); companion.add(p, at);
      }
      case "PROFILE_DETAILS" -> {
        // owner decides whether Edit is shown. Field 4 is optional, and its fact is set only when
        // the frame has more than four fields.
        about.setText(frame.at(0)); referral.setText(frame.at(1)); copy.setEnabled(!frame.at(1).isBlank()); owner = Boolean.parseBoolean(frame.at(2)); edit.setVisible(owner);
        fact("Hometown (born)", frame.at(3)); if (frame.fields().size() > 4) fact("Religion rank", frame.at(4));
      }
      // Field 0 is the shop id passed to openShop, and field 1 is the tooltip. The button is
      // handed to the facts panel.
      case "PROFILE_SHOP" -> { JButton b = PremiumControls226.button("View on Map"); b.putClientProperty("gold226", true); b.setToolTipText(frame.at(1)); b.addActionListener(e -> openShop(frame.at(0))); PremiumControls226.style(b); ((ProfileFacts226) facts).shop(b); }
      case "PROFILE_PRESENT" -> { JLabel l = Artwork226.picture(skin, frame.at(1), 82, 82); l.setBorder(BorderFactory.createLineBorder(PremiumControls226.PURPLE, 2, true)); l.setToolTipText(frame.at(0) + " — " + frame.at(3)); presents.add(l); }
      // The colour is applied only in #RRGGBB form, and any other value leaves the heading colour
      // as it was.
      case "PROFILE_STYLE" -> { title = frame.at(0); colour = frame.at(1); if (colour.matches("#[0-9a-fA-F]{6}")) heading.setForeground(Color.decode(colour)); if (!title.isBlank()) heading.setToolTipText(title); }
      default -> {}
    }
    // Every frame, known or not, triggers a relayout and repaint.
    revalidate(); repaint();
  }

  // Opens the world map and polls until the shop's node has loaded, giving up after 50 tries.
  void openShop(String id) {
    if (client == null) return;
    try {
      // showWorldMap is looked up among ClientPanel's declared methods and made accessible before
      // it is invoked.
      Method m = ClientPanel.class.getDeclaredMethod("showWorldMap"); m.setAccessible(true); m.invoke(client);
      // The one-element array lets the timer lambda update the attempt counter.
      LiveWorldMap map = (LiveWorldMap) ProClient176.field(client, "worldMap"); int wanted = Integer.parseInt(id); int[] attempt = {0};
      // Polls every 100 ms, so it gives up after about five seconds. The timer stops once it has
      // chosen the node or shown the message.
      Timer t = new Timer(100, null); t.addActionListener(e -> { LiveWorldMap.Node n = map.nodes.get(wanted); if (n != null) { map.choose(n); t.stop(); } else if (++attempt[0] >= 50) { t.stop(); JOptionPane.showMessageDialog(this, "This shop location is unavailable on your map."); } }); t.start();
    } catch (ReflectiveOperationException ex) { JOptionPane.showMessageDialog(this, "Unable to open the map."); }
  }
}
