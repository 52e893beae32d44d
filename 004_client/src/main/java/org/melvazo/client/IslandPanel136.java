/*
 * Builds and shows the window for a timed island event from a status Wire.Frame. The panel method
 * reads field 0 as an open flag, 1 as remaining milliseconds, 2 as the current floor, 3 as a staff
 * flag, 4 as intro text and an optional field 5 as an admin flag. It lays out a header, artwork, a
 * rules text, a per-floor enemy roster and buttons that send ISLAND frames. The show method opens
 * the window only after requestOpen144 for that owner or while the owner's dialog is visible,
 * reusing one dialog per owner and rebuilding its content on every status.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class IslandPanel136 {
  /**
   * List index i stands for floor i + 1, and its roster uses enemy images 3i to 3i + 2.
   */
  static final String[] FLOORS = {
    "Drowned Vestibule", "Thornbound Cloister", "Glass Ossuary", "Ashen Foundry", "Hollow Gardens",
    "Storm Archive", "Silent Barracks", "Moonless Reservoir", "Broken Observatory", "Heart Below"
  };
  /**
   * One dialog per owner component; weak keys let an entry vanish once its owner is no longer
   * referenced.
   */
  static final Map<Component, JDialog> WINDOWS = new WeakHashMap<>();
  /**
   * One-shot open requests, used up by the next show call for that owner.
   */
  static final Set<Component> REQUESTED = Collections.newSetFromMap(new WeakHashMap<>());

  static void requestOpen144(Component owner) { REQUESTED.add(owner); }

  /**
   * Returns a fixed-size component that draws the named skin image scaled to fit and centered on a
   * dark background with a purple border; if the image is missing, only the background and border
   * are drawn.
   */
  static JComponent art(ClassicSkin skin, String name, int width, int height) {
    JComponent art = new JComponent() {
      @Override protected void paintComponent(Graphics graphics) {
        // Paints on a copy of the graphics, disposed at the end, so the interpolation hint does
        // not carry over to other painting.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setColor(new Color(11, 13, 20)); g2.fillRect(0, 0, getWidth(), getHeight());
        BufferedImage image = skin.image(name);
        if (image != null) {
          // Uses the smaller ratio so the whole image fits: an 860x400 image in 430x290 gives
          // scale 0.5, so 430x200 drawn at y offset 45.
          double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
          int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          g2.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
        }
        g2.setColor(new Color(112, 79, 143)); g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        g2.dispose();
      }
    };
    art.setPreferredSize(new Dimension(width, height));
    return art;
  }

  static JPanel panel(ClassicSkin skin, Wire.Frame frame, Consumer<Wire.Frame> send) {
    // parseBoolean gives false for anything but "true" in any case; a non-numeric floor field
    // makes parseInt throw.
    boolean open = Boolean.parseBoolean(frame.at(0));
    boolean staff = Boolean.parseBoolean(frame.at(3));
    int floor = Integer.parseInt(frame.at(2));
    JPanel root = new JPanel(new BorderLayout(14, 14));
    root.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));

    JPanel head = new JPanel(new GridLayout(0, 1, 0, 5));
    JLabel title = new JLabel("THE SHATTERED HOUR");
    title.setFont(new Font("Georgia", Font.PLAIN, 30)); head.add(title);
    // Minutes are truncated, so 1,799,999 ms shows 29; floor 0 means the player is at the
    // entrance.
    JLabel state = new JLabel((staff ? "STAFF TEST • NO REWARDS   |   " : "")
        + (open ? "OPEN • " + (Long.parseLong(frame.at(1)) / 60_000L) + " minutes remaining"
          : "RETURNS DAILY • 5–6 PM Eastern") + "   |   "
        + (floor > 0 ? "FLOOR " + floor : "CROWNFALL STAR ENTRANCE"));
    state.setForeground(new Color(199, 156, 239)); head.add(state);
    root.add(head, BorderLayout.NORTH);

    JPanel body = new JPanel(new BorderLayout(14, 14));
    JPanel left = new JPanel(new BorderLayout(0, 12)); left.setPreferredSize(new Dimension(430, 450));
    left.add(art(skin, "island-entrance.png", 430, 290), BorderLayout.CENTER);
    JTextArea intro = new JTextArea("TEN SHIFTING FLOORS • THIRTY UNIQUE FOES\n\n" + frame.at(4));
    intro.setEditable(false); intro.setOpaque(false); intro.setLineWrap(true); intro.setWrapStyleWord(true);
    intro.setFont(new Font("Dialog", Font.PLAIN, 15)); intro.setRows(8); left.add(intro, BorderLayout.SOUTH);
    body.add(left, BorderLayout.WEST);

    JPanel right = new JPanel(new BorderLayout(0, 12));
    JTextArea info = new JTextArea("""
Travel with your group

• Cracking ground pulls nearby party members together after four seconds.
• Open rifts take you to another floor; anchors resist shifting paths.
• Paths sometimes twist. Check your position before continuing.
• Unique enemies dispel combat buffs and summon up to four helpers. Helpers give no rewards.
• Fish at anchors, gather herbs after hunting, or take a floor mining permit.
• At 9 PM everyone returns to Crownfall Star. Belongings are recovered there.
• Normal death rules apply. Player combat is disabled here.""");
    info.setEditable(false); info.setLineWrap(true); info.setWrapStyleWord(true); info.setOpaque(false);
    info.setFont(new Font("Dialog", Font.PLAIN, 15)); right.add(info, BorderLayout.CENTER);
    JPanel roster = new JPanel(new BorderLayout(0, 8));
    // Floor 0 maps to the first entry, and floor n preselects index n - 1.
    JComboBox<String> selected = new JComboBox<>(FLOORS); selected.setSelectedIndex(Math.max(0, floor - 1));
    JPanel mobs = new JPanel(new GridLayout(1, 3, 8, 0));
    // Rebuilds the three enemy tiles for the chosen floor; revalidate and repaint are needed after
    // removeAll, or the old tiles stay on screen.
    Runnable paintRoster = () -> {
      mobs.removeAll();
      for (int slot = 0; slot < 3; slot++) {
        // Index 2 shows shattered136-mob-6, -7 and -8.
        mobs.add(art(skin, "shattered136-mob-" + (selected.getSelectedIndex() * 3 + slot) + ".png", 110, 140));
      }
      mobs.revalidate(); mobs.repaint();
    };
    selected.addActionListener(event -> paintRoster.run()); paintRoster.run();
    roster.add(selected, BorderLayout.NORTH); roster.add(mobs); right.add(roster, BorderLayout.SOUTH);
    body.add(right); root.add(body);

    JPanel actions = new JPanel(new BorderLayout(0, 8));
    JPanel buttons = new JPanel(new GridLayout(1, 5, 7, 0));
    String[] labels = {"Enter island", "Use rift", "Mining permit", "Return to star", "Refresh"};
    String[] kinds = {"enter", "rift", "mining", "leave", "status"};
    // Labels and kinds are parallel arrays, so slot i's button sends kinds[i].
    for (int slot = 0; slot < labels.length; slot++) {
      String kind = kinds[slot];
      JButton button = new JButton(labels[slot]); button.setPreferredSize(new Dimension(140, 40));
      button.addActionListener(event -> send.accept(Wire.of("ISLAND", kind)));
      // Refresh is always enabled, and the rest need an open island: Enter only at floor 0, the
      // other three only on a floor. Open at floor 0 enables just Enter and Refresh.
      button.setEnabled(kind.equals("status") || (open && (kind.equals("enter") ? floor == 0 : floor > 0)));
      buttons.add(button);
    }
    actions.add(buttons);
    // The size check keeps shorter frames from reading a missing field 5, and the admin row
    // appears only when that field is true.
    if (frame.fields().size() > 5 && Boolean.parseBoolean(frame.at(5))) {
      JPanel admin = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      for (String label : new String[] {"test", "close"}) {
        JButton button = new JButton(label.equals("test") ? "Open staff test" : "Close island");
        button.addActionListener(event -> {
          if (JOptionPane.showConfirmDialog(root, label.equals("test")
                ? "Open a staff-only island with rewards disabled?"
                : "Close the island and evacuate everyone?",
              "Island administration", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Sends "test" or "close" only after the player confirms with Yes.
            send.accept(Wire.of("ISLAND", label));
          }
        });
        admin.add(button);
      }
      actions.add(admin, BorderLayout.SOUTH);
    }
    root.add(actions, BorderLayout.SOUTH);
    // Styling is applied to the finished tree, which is why the title font is set again after it.
    StaffStyle130.tone(root);
    title.setFont(new Font("Georgia", Font.PLAIN, 30)); // reapply the title font after StaffStyle130.tone
    return root;
  }

  static void show(Component owner, ClassicSkin skin, Wire.Frame frame, Consumer<Wire.Frame> send) {
    JDialog dialog = WINDOWS.get(owner);
    // The request flag is removed first, even when the dialog is already visible, so a request is
    // used up by any status. Without a request, a status only updates a dialog that is still
    // shown, so a closed window stays closed.
    if (!REQUESTED.remove(owner) && (dialog == null || !dialog.isDisplayable() || !dialog.isVisible())) {
      return;
    }
    // A new dialog is made only when none exists or the old one was disposed; size and position
    // are set only then, so later updates keep where the player moved it.
    if (dialog == null || !dialog.isDisplayable()) {
      dialog = new TitanDialog(SwingUtilities.getWindowAncestor(owner), "The Shattered Hour", Dialog.ModalityType.MODELESS);
      WINDOWS.put(owner, dialog); dialog.setSize(1_020, 740); dialog.setLocationRelativeTo(owner);
    }
    JPanel content = new JPanel(new BorderLayout()); content.add(panel(skin, frame, send));
    JPanel close = new JPanel(new FlowLayout(FlowLayout.RIGHT)); JButton button = new JButton("Close window");
    // Disposing makes the dialog non-displayable, so later statuses are dropped until the next
    // requestOpen144.
    JDialog target = dialog; button.addActionListener(event -> target.dispose()); close.add(button); content.add(close, BorderLayout.SOUTH);
    // Each status replaces the whole content pane, so the panel always reflects the latest frame.
    dialog.setContentPane(content); dialog.revalidate(); dialog.repaint(); dialog.setVisible(true);
  }
}
