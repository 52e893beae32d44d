/*
 * Builds a constructor panel where the player picks an artifact type, required level, modifier and
 * up to four stats. Every change rebuilds a Spec, previews it and keeps it in selected for the two
 * buy buttons. The emporium number limits the type list. Changing the type runs defaults, which
 * resets the stat picks and then calls refresh. refresh prices a new item or, when original is
 * set, an upgrade or refund against it. It then hands over to ArtifactQuote209.refresh, which may
 * rewrite the preview and icon.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

/** Artifact constructor panel with type, level, modifier and stat choices. */
final class ArtifactShop extends JPanel {
    final ClassicSkin skin;
    final JLabel artwork = new JLabel();
    final JComboBox<String> type = new JComboBox<>();
    final JComboBox<Integer> level = new JComboBox<>(ArtifactFormula.LEVELS), grade = new JComboBox<>(ArtifactFormula.GRADES);
    final JComboBox<String>[] stat = new JComboBox[4];
    final JTextArea preview = new JTextArea(10, 38);
    final JButton buy = new JButton("BUY FOR TITANIUM");
    /**
     * selected is null whenever the current choices fail to build. A non-null original switches
     * the price line to upgrade cost or refund, and downgrade chooses which.
     */
    ArtifactFormula.Spec selected, original; boolean downgrade;

    ArtifactShop(int emporium, Consumer<String> sender) {
        // Uses a skin rooted at the working directory.
        this(new ClassicSkin(Path.of(".")), emporium, sender);
    }

    ArtifactShop(ClassicSkin skin, int emporium, Consumer<String> sender) {
        this.skin = skin;
        setLayout(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(28, 28, 28, 28));
        setBackground(new Color(217, 217, 192));
        JPanel controls = new JPanel(new GridLayout(0, 2, 6, 6)); controls.setOpaque(false);
        // Type indices per emporium: 25 gets 10 to 15, 26 gets 0, 2, 3 and 5, 27 gets 4, 6, 7 and
        // 8, and 28 gets 1 and 9. Any other value leaves the list empty, so typeIndex is -1 and
        // defaults returns early.
        for (int i = 0; i < 16; i++) if (
                (emporium == 25 && i >= 10) || (emporium == 26 && Set.of(0, 2, 3, 5).contains(i))
                        || (emporium == 27 && Set.of(4, 6, 7, 8).contains(i)) || (emporium == 28 && (i == 1 || i == 9))) type.addItem(ArtifactFormula.TYPES[i]);
        grade.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, String.format(Locale.ROOT, "%.2f", ((Integer) value) / 100.0), index, selected, focus);
            }
        });
        addRow(controls, "Item type", type); addRow(controls, "Required level", level); addRow(controls, "Modifier", grade);
        for (int i = 0; i < 4; i++) { stat[i] = new JComboBox<>(ArtifactFormula.LABELS);
            // Each stat combo shares its row label with a grid row and refreshes the preview when
            // changed.
            addRow(controls, new String[]{"Base armor / weapon damage bonus", "Base absorption / weapon accuracy bonus", "Armor bonus", "Absorption bonus"}[i], stat[i]); stat[i].addActionListener(event -> refresh()); }
        // A type change goes through defaults so the stat picks are reset before the preview is
        // rebuilt.
        type.addActionListener(event -> defaults()); level.addActionListener(event -> refresh()); grade.addActionListener(event -> refresh());
        preview.setEditable(false); preview.setLineWrap(true); preview.setWrapStyleWord(true); preview.setBackground(new Color(239, 237, 213));
        preview.setFont(new Font("Arial", Font.PLAIN, 12));
        add(controls, BorderLayout.NORTH);
        JPanel detail = new JPanel(new BorderLayout(8, 8)); detail.setOpaque(false); artwork.setVerticalAlignment(SwingConstants.TOP);
        detail.add(artwork, BorderLayout.WEST); detail.add(new JScrollPane(preview), BorderLayout.CENTER); add(detail, BorderLayout.CENTER);
        JPanel actions = new JPanel(new GridLayout(1, 2, 8, 0)); actions.setOpaque(false); actions.add(buy);
        JButton scroll = new JButton("BUY CRAFTING SCROLL"); actions.add(scroll);
        // The scroll request carries the type and the four stat indices joined by "~"; level and
        // modifier are not sent.
        scroll.addActionListener(event -> { if (selected != null) sender.accept("artscroll~" + selected.type() + "~" + selected.a() + "~" + selected.b() + "~" + selected.c() + "~" + selected.d()); });
        add(actions, BorderLayout.SOUTH);
        // Sends the spec's id, and only when the current choices form a valid spec.
        buy.addActionListener(event -> { if (selected != null) sender.accept(selected.id()); });
        defaults();
        // Installed after defaults, so the first preview uses the plain price line. The listener
        // reacts only to later changes of the buy button's text.
        ArtifactQuote209.install(this);
    }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
    }

    void addRow(JPanel panel, String label, JComponent component) { panel.add(new JLabel(label)); panel.add(component); }
    /**
     * Returns -1 when nothing is selected or the name is not in TYPES.
     */
    int typeIndex() { return Arrays.asList(ArtifactFormula.TYPES).indexOf((String) type.getSelectedItem()); }

    void defaults() {
        int index = typeIndex(); if (index < 0) return;
        // Types 10, 12 and 15 pick stats 7 and 9, type 14 picks 3 and 3, and other types from 10
        // up pick 9 and 7. Types below 10 pick 0 and 16.
        stat[0].setSelectedIndex(index >= 10 ? (Set.of(10, 12, 15).contains(index) ? 7 : index == 14 ? 3 : 9) : 0);
        stat[1].setSelectedIndex(index >= 10 ? (Set.of(10, 12, 15).contains(index) ? 9 : index == 14 ? 3 : 7) : 16);
        stat[2].setSelectedIndex(0); stat[3].setSelectedIndex(1);
        // Types 10 and above use only the first two stats, so the last two are disabled and
        // refresh passes 0 for them.
        for (int i = 0; i < 4; i++) stat[i].setEnabled(index < 10 || i < 2); refresh();
    }

    void refresh() {
        // Until all four stat combos exist, only the quote refresh runs.
        if (stat == null || stat[3] == null) { ArtifactQuote209.refresh(this); return; } try {
            int index = typeIndex();
            selected = new ArtifactFormula.Spec(index, (Integer) level.getSelectedItem(), (Integer) grade.getSelectedItem(),
                    stat[0].getSelectedIndex(), stat[1].getSelectedIndex(),
                    index >= 10 ? 0 : stat[2].getSelectedIndex(), index >= 10 ? 0 : stat[3].getSelectedIndex());
            ArtifactFormula.Result result = ArtifactFormula.playable(selected);
            BufferedImage art = skin.image(ArtifactArtwork.image(selected));
            artwork.setIcon(art == null ? null : new ImageIcon(art));
            preview.setText(selected.name() + "\n\n" + ArtifactFormula.description(result).replace("; ", "\n")
                    + (original == null ? "\n\nPrice: " + result.price() + " Titanium (including creation fee; you may also upgrade 0.4 gear with an Ethalon in the laboratory)"
                    : "\n\n" + (downgrade ? "Refund: " + Math.max(0, (ArtifactFormula.calculate(original).price() - result.price()) / 2)
                    : "Upgrade cost: " + Math.max(0, result.price() - ArtifactFormula.calculate(original).price())) + " Titanium. Item name, image, essence and durability are retained."));
            buy.setEnabled(true);
        } catch (RuntimeException bad) { selected = null; buy.setEnabled(false); preview.setText(bad.getMessage()); }
        // Runs on both paths, so the quote label shows its prompt when no valid spec exists.
        ArtifactQuote209.refresh(this);
    }
}
