/*
 * Builds a clan leader's estate settings form and turns each button press into an ESTATE_CONFIG
 * command whose payload is passed to the commands callback. Incoming frames go to update, which
 * refills the service, tile and creature lists, sets the hunting level, and passes any saved set
 * rows to showGear for preview cards. Each preview card polls the skin for its artwork with a
 * Swing timer; without a skin, PreviewImageWorker reads it from ds.home. previewGeneration and
 * imageTimers let a full refresh stop the polling for cards it discards. setTransfer must be
 * called before uploads can succeed.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

final class EstateEditor171 extends JPanel {
  /**
   * Null until setTransfer runs; uploadImage reports the artwork connection as unavailable while
   * it is null.
   */
  ArtworkTransfer transfer;
  java.util.function.BiConsumer<String, String> commands;
  /**
   * Null until setSkin runs; while null, preview cards read their artwork from ds.home through
   * PreviewImageWorker.
   */
  ClassicSkin skin;

  /**
   * toString returns only the label so the combo boxes show readable text, while id is what goes
   * into commands.
   */
  record Choice(String id, String label) {
    @Override
    public String toString() {
      return label;
    }
  }

  void setTransfer(ArtworkTransfer transfer) {
    this.transfer = transfer;
  }

  void setSkin(ClassicSkin skin) {
    this.skin = skin;
  }

  /**
   * Every polling timer started by showGear, kept so a full update can stop them all at once.
   */
  final java.util.List<javax.swing.Timer> imageTimers = new java.util.ArrayList<>();
  final JPanel previews = new JPanel(new GridLayout(0, 4, 12, 12));
  final JLabel previewTitle = new JLabel("Saved hunting set");
  /**
   * Raised on each full update; a timer compares it with the value captured when its card was
   * built and stops once they differ.
   */
  int previewGeneration;

  final JComboBox<Choice> from = new JComboBox<>();
  final JComboBox<Choice> to = new JComboBox<>();
  final JComboBox<Choice> creatures = new JComboBox<>();
  final JSpinner level = new JSpinner(new SpinnerNumberModel(380, 1, 540, 1));
  final JTextField theme = new JTextField(24);
  final JTextField art = new JTextField(24);

  final JLabel status = new JLabel("Open My estate to load your clan's settings.");

  EstateEditor171(java.util.function.BiConsumer<String, String> commands) {
    super(new BorderLayout(12, 12));
    this.commands = commands;
    setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JPanel panel = new JPanel(new GridLayout(0, 2, 10, 10));
    panel.add(new JLabel("Hunting level (1–540)"));
    panel.add(level);
    panel.add(new JLabel("Creature appearance"));
    panel.add(creatures);
    JButton saveLevel = new JButton("Save hunting level");
    JButton saveCreature = new JButton("Save creature");
    // Sends huntLevel, a tab, then the spinner value, for example 380.
    saveLevel.addActionListener(
        event -> commands.accept("ESTATE_CONFIG", "huntLevel\t" + level.getValue()));
    saveCreature.addActionListener(
        event -> {
          if (creatures.getSelectedItem() instanceof Choice choice)
            commands.accept("ESTATE_CONFIG", "huntMob\t" + choice.id());
        });
    panel.add(saveLevel);
    panel.add(saveCreature);

    panel.add(new JLabel("Service to relocate"));
    panel.add(from);
    panel.add(new JLabel("Empty ground-floor tile"));
    panel.add(to);
    JButton move =
        new JButton("Move selected service");
    move.addActionListener(
        event -> {
          // Both a service and a destination must be selected; with tiles 12 and 40 the payload is
          // place, a tab, then "12 40".
          if (from.getSelectedItem() instanceof Choice choice
              && to.getSelectedItem() instanceof Choice destination)
            commands.accept("ESTATE_CONFIG", "place\t" + choice.id() + " " + destination.id());
        });
    panel.add(new JLabel("Paths and stairs stay connected."));
    panel.add(move);

    panel.add(new JLabel("Hunting set name"));
    panel.add(theme);
    panel.add(new JLabel("Uploaded item artwork (optional)"));
    JPanel artRow = new JPanel(new BorderLayout(6, 0));
    artRow.add(art);
    JButton upload = new JButton("Upload image…");
    upload.addActionListener(
        event ->
            uploadImage(
                path -> {
                  art.setText(path);
                  status.setText(
                      "Image uploaded. Create the set to apply it, or change individual pieces below.");
                }));
    artRow.add(upload, BorderLayout.EAST);
    panel.add(artRow);
    JButton gear =
        new JButton("Create themed hunting set");
    gear.addActionListener(
        event ->
            {
              // A blank set name sends nothing; the artwork part may be empty, giving a name
              // followed by a bare "|".
              if (!theme.getText().isBlank())
                commands.accept(
                    "ESTATE_CONFIG",
                    "gearTheme\t" + theme.getText().strip() + "|" + art.getText().strip());
            });
    panel.add(new JLabel("Normal loot stats; drops at the saved hunting level."));
    panel.add(gear);
    add(panel, BorderLayout.NORTH);
    JPanel previewHolder = new JPanel(new BorderLayout(8, 8));
    previewHolder.add(previewTitle, BorderLayout.NORTH);
    previewHolder.add(previews);
    add(previewHolder, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    setPreferredSize(new Dimension(850, 1000));
  }

  /**
   * Allows one upload at a time: an entry under "art" in transfer.callbacks is treated as a
   * pending upload, and the status line explains why nothing started. Otherwise accepted is handed
   * to transfer.choose under the same key.
   */
  void uploadImage(Consumer<String> accepted) {
    if (transfer == null) {
      status.setText("Artwork connection unavailable. Reopen the estate editor.");
      return;
    }
    if (transfer.callbacks.containsKey("art")) {
      status.setText("Please wait for the current image upload to finish.");
      return;
    }
    transfer.choose(this, "art", accepted);
  }

  void update(Wire.Frame frame) {
    // Frames with fewer than six fields are ignored; fields 2 to 5 hold service rows, creature
    // rows, the hunting level and the selected creature id.
    if (frame.fields().size() < 6) return;
    // "append" in field 6 adds to the current lists instead of replacing them, and skips the
    // generation bump so existing preview timers keep running.
    boolean append = frame.fields().size() > 6 && frame.at(6).equals("append");
    if (!append) {
      // Bumping the generation makes any timer tick already queued for an old card stop itself, in
      // addition to the explicit stop below.
      previewGeneration++;
      for (javax.swing.Timer timer : imageTimers) timer.stop();
      imageTimers.clear();
      previews.removeAll();
      previewTitle.setText("Saved hunting set — no set created yet");
      from.removeAllItems();
      to.removeAllItems();
      creatures.removeAllItems();
      creatures.addItem(new Choice("", "Varied estate creatures"));
    }
    for (String row : frame.at(2).split("\n")) {
      // Limit 4 keeps tabs inside the service name in the last field. For "12\t0\tSHOP\tMarket"
      // the entry reads "Market · tile 12 · floor 0" and joins the from list because SHOP is in
      // the movable set.
      String[] fields = row.split("\t", 4);
      if (fields.length >= 4) {
        Choice service = new Choice(fields[0], fields[3] + " · tile " + fields[0] + " · floor " + fields[1]);
        if (java.util.Set.of("SHOP", "SCRIBE", "GUILD", "BANK", "INN", "BAR", "LAB", "DUMP")
            .contains(fields[2])) from.addItem(service);
        // Only floor-0 tiles named Sanctuary Walk are offered as destinations.
        if (fields[1].equals("0") && fields[3].equals("Sanctuary Walk")) to.addItem(service);
      }
    }
    for (String row : frame.at(3).split("\n")) {
      String[] fields = row.split("\t", 2);
      if (fields.length == 2) {
        Choice creature = new Choice(fields[0], fields[1]);
        creatures.addItem(creature);
        if (fields[0].equals(frame.at(5))) creatures.setSelectedItem(creature);
      }
    }
    if (frame.fields().size() > 7) showGear(frame.at(7));
    try {
      // A non-numeric level leaves the spinner at its previous value.
      level.setValue(Integer.parseInt(frame.at(4)));
    } catch (NumberFormatException ignored) {
    }
    status.setText(
        "Leader controls. Shops and the entrance remain safe; open grounds are hunting areas.");
  }

  /**
   * Each row is name, description, artwork key and level, separated by tabs; rows without exactly
   * four fields are skipped, so the title only changes once a valid row appears.
   */
  void showGear(String saved) {
    for (String row : saved.split("\n")) {
      String[] fields = row.split("\t", 4);
      if (fields.length != 4) continue;
      previewTitle.setText("Saved hunting set — normal loot stats");
      JPanel card = new JPanel(new BorderLayout(4, 4));
      card.setBorder(BorderFactory.createLineBorder(TitanTheme.EDGE));
      JLabel picture = new JLabel("Loading image…", SwingConstants.CENTER);
      picture.setPreferredSize(new Dimension(80, 80));
      card.add(new JLabel(fields[0] + " · Level " + fields[3], SwingConstants.CENTER), BorderLayout.NORTH);
      card.add(picture);
      JTextArea word = new JTextArea(fields[1]);
      word.setEditable(false);
      word.setLineWrap(true);
      word.setWrapStyleWord(true);
      word.setRows(2);
      word.setPreferredSize(new Dimension(180, 40));
      JPanel bottom = new JPanel(new BorderLayout());
      bottom.add(word);
      JButton replace = new JButton("Change image…");
      replace.addActionListener(
          event -> uploadImage(path -> commands.accept("ESTATE_CONFIG", "gearArt\t" + fields[0] + "|" + path)));
      bottom.add(replace, BorderLayout.SOUTH);
      card.add(bottom, BorderLayout.SOUTH);
      previews.add(card);
      // Captured so that a later full update, which raises previewGeneration, makes this timer
      // stop itself.
      int generation = previewGeneration;
      if (skin == null) {
        new PreviewImageWorker(this, fields, generation, picture).execute();
        continue;
      }
      // Poll the skin for the artwork; give up after 100 attempts.
      int[] misses = {0};
      javax.swing.Timer loadImage = new javax.swing.Timer(150, null);
      loadImage.addActionListener(
          event -> {
            if (generation != previewGeneration) { loadImage.stop(); return; }
            BufferedImage image = skin == null ? null : skin.image(fields[2]);
            if (image != null) {
              picture.setIcon(new ImageIcon(image.getScaledInstance(64, 64, Image.SCALE_SMOOTH)));
              picture.setText("");
              loadImage.stop();
            } else if (++misses[0] >= 100) {
              picture.setText("Image unavailable");
              loadImage.stop();
            }
          });
      imageTimers.add(loadImage);
      loadImage.start();
    }
    TitanTheme.apply(previews);
    // Needed because cards were added to a panel that may already be on screen.
    previews.revalidate();
    previews.repaint();
  }
}
