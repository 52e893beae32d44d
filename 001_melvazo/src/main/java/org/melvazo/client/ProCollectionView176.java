/*
 * Keeps one collection dialog per client panel and fills it from server frames whose op starts
 * with COLLECTION_. BEGIN clears the stored rows, artifacts and preset names. PRESET, ITEM and ART
 * frames then accumulate, and END rebuilds the dialog body and shows it. Every button in the
 * rebuilt body sends a "collection …" command back through ProClient176, so the server keeps the
 * real state and this view only reflects the last full batch it received.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class ProCollectionView176 {
    /**
     * One view per panel, kept as a client property of that panel, created lazily by frame on
     * the first COLLECTION_ frame for that panel and reused for every later batch.
     */
    static final Map<ClientPanel, ProCollectionView176> ALL = new WeakHashMap<>();
    final ClientPanel clientPanel;
    final TitanDialog dialog;
    final JPanel body = new JPanel();
    final List<Wire.Frame> rows = new ArrayList<>();
    final List<Wire.Frame> arts = new ArrayList<>();
    final Map<Integer, String> names = new HashMap<>();
    ProCollectionView176(ClientPanel panel) { clientPanel = panel; dialog = new TitanDialog(SwingUtilities.getWindowAncestor(panel), "Pro collection"); dialog.setContentPane(new JScrollPane(body)); dialog.setSize(800, 650); }
    /**
     * Returns false only when the op lacks the COLLECTION_ prefix, so the caller can offer the
     * frame elsewhere. Unrecognised COLLECTION_ ops still return true and change nothing.
     */
    static boolean frame(ClientPanel clientPanel, Wire.Frame frame) {
        if (!frame.op().startsWith("COLLECTION_")) return false;
        ProCollectionView176 view = (ProCollectionView176) clientPanel.getClientProperty(ProCollectionView176.class);
        if (view == null) { view = new ProCollectionView176(clientPanel); clientPanel.putClientProperty(ProCollectionView176.class, view); }
        if (frame.op().equals("COLLECTION_BEGIN")) { view.rows.clear(); view.arts.clear(); view.names.clear(); }
        // Field 0 must parse as an int or NumberFormatException escapes. draw only ever looks up
        // slots 1 to 5.
        if (frame.op().equals("COLLECTION_PRESET")) view.names.put(Integer.parseInt(frame.at(0)), frame.at(1));
        if (frame.op().equals("COLLECTION_ITEM")) view.rows.add(frame);
        if (frame.op().equals("COLLECTION_ART")) view.arts.add(frame);
        // END is the only op that touches Swing. The batch is drawn once, after all items have
        // arrived.
        if (frame.op().equals("COLLECTION_END")) { view.draw(); view.dialog.setVisible(true); readable(view.body); }
        return true;
    }
    void send(String text) { ProClient176.send(clientPanel, "collection " + text); }
    void draw() {
        // removeAll makes each redraw replace the previous contents rather than appending to them.
        body.removeAll(); body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS)); body.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
        body.add(new JLabel("Owned appearances — cosmetic only"));
        // The checkbox starts checked unless the panel property is explicitly Boolean.FALSE, so an
        // unset property counts as on. Toggling it stores the new Boolean and repaints the panel.
        JCheckBox effects = new JCheckBox("Show Pro arrival and estate effects", !Boolean.FALSE.equals(clientPanel.getClientProperty("proEffects176"))); effects.addActionListener(event -> { clientPanel.putClientProperty("proEffects176", effects.isSelected()); clientPanel.repaint(); }); body.add(effects);
        for (Wire.Frame row : rows) {
            String effect = row.at(0); JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT)); line.add(new JLabel(row.at(1)));
            // With limit 2, "frame_celestial" becomes ["frame","celestial"], Apply sends
            // "collection apply frame celestial" and Remove sends "collection apply frame none".
            // An effect with no underscore gets a label only.
            String[] parts = effect.split("_", 2);
            if (parts.length == 2) { JButton apply = new JButton("Apply"); apply.addActionListener(event -> send("apply " + parts[0] + " " + parts[1])); line.add(apply); JButton take = new JButton("Remove"); take.addActionListener(event -> send("apply " + parts[0] + " none")); line.add(take); }
            body.add(line);
            // A row whose effect is exactly "presets" expands into five fixed preset slots below
            // it.
            if (effect.equals("presets")) for (int slot = 1; slot <= 5; slot++) {
                // The name is sent as URL-safe Base64 without padding, so spaces in it cannot
                // break the space-separated command. Cancelling the prompt (null) or entering a
                // blank name sends nothing.
                int number = slot; JPanel preset = new JPanel(new FlowLayout(FlowLayout.LEFT)); preset.add(new JLabel(names.getOrDefault(slot, "Preset " + slot))); JButton rename = new JButton("Rename"); rename.addActionListener(event -> { String value = JOptionPane.showInputDialog(body, "Preset name (1–32 characters)", names.getOrDefault(number, "Preset " + number)); if (value != null && !value.isBlank()) send("rename " + number + " " + Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8))); }); preset.add(rename);
                // For example, slot 3 produces "collection preset save 3" and "collection preset
                // load 3".
                for (String action : List.of("save", "load")) { JButton button = new JButton(action + " preset " + number); button.addActionListener(event -> send("preset " + action + " " + number)); preset.add(button); }
                body.add(preset);
            }
        }
        JButton celebration = new JButton("Play selected celebration"); celebration.addActionListener(event -> send("celebrate")); body.add(celebration);
        if (!arts.isEmpty()) {
            body.add(new JLabel("Artifact Wardrobe — save current approved art before replacing it"));
            for (Wire.Frame art : arts) {
                JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT)); line.add(new JLabel(art.at(1)));
                // Artifact fields are read as 0 for the id used in commands, 1 for the label and 2
                // for the asset name, which appears in the button text and is sent verbatim.
                JButton remember = new JButton("Save current art"); remember.addActionListener(event -> send("wardrobe " + art.at(0) + " remember")); JButton asset = new JButton("Use " + art.at(2)); asset.addActionListener(event -> send("wardrobe " + art.at(0) + " " + art.at(2))); JButton original = new JButton("Original"); original.addActionListener(event -> send("wardrobe " + art.at(0) + " none")); line.add(remember); line.add(asset); line.add(original); body.add(line);
            }
        }
        // The hint appears only when there are no ITEM rows, even if artifacts are listed.
        if (rows.isEmpty()) body.add(new JLabel("Use a purchased appearance item from your inventory to unlock it."));
        // readable runs after TitanTheme so its font overrides the theme's. revalidate is needed
        // because components change while the dialog may already be visible.
        TitanTheme.apply(body); readable(body); body.revalidate(); body.repaint();
    }
    /**
     * Recursively gives every descendant a plain 16-point Dialog font.
     */
    static void readable(Container parent) { for (Component child : parent.getComponents()) { child.setFont(new Font(Font.DIALOG, Font.PLAIN, 16)); if (child instanceof Container container) readable(container); } }
}
