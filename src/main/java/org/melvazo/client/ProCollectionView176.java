/*
 * Keeps one Pro collection dialog per client panel and fills it from a stream of COLLECTION_
 * frames. BEGIN clears the stored rows, names and art; PRESET, ITEM and ART accumulate; END
 * rebuilds the body and shows the dialog. Every button in the rebuilt body sends a "collection"
 * command through ProClient176, so the panel updates only when the next frame batch arrives.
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

/** Dialog listing owned Pro appearances, presets and the Artifact wardrobe. */
final class ProCollectionView176 {
    /**
     * A view is created lazily on a panel's first collection frame and reused afterwards.
     */
    static final Map<ClientPanel, ProCollectionView176> ALL = new WeakHashMap<>();
    final ClientPanel owner; final TitanDialog dialog; final JPanel body = new JPanel();
    final List<Wire.Frame> rows = new ArrayList<>(), arts = new ArrayList<>(); final Map<Integer, String> names = new HashMap<>();
    ProCollectionView176(ClientPanel p) { owner = p; dialog = new TitanDialog(SwingUtilities.getWindowAncestor(p), "Pro collection");
        dialog.setContentPane(new JScrollPane(body)); dialog.setSize(800, 650); }
    /**
     * Returns false for other ops so the caller can dispatch them elsewhere. Returning true means
     * the frame was consumed.
     */
    static boolean frame(ClientPanel p, Wire.Frame f) {
        if (!f.op().startsWith("COLLECTION_")) return false; var v = ALL.computeIfAbsent(p, ProCollectionView176::new);
        // Frames that arrive without a BEGIN add to whatever the previous batch left behind.
        if (f.op().equals("COLLECTION_BEGIN")) { v.rows.clear(); v.arts.clear(); v.names.clear(); }
        if (f.op().equals("COLLECTION_PRESET")) v.names.put(Integer.parseInt(f.at(0)), f.at(1));
        // Items and art are kept in arrival order, and duplicates are not removed.
        if (f.op().equals("COLLECTION_ITEM")) v.rows.add(f); if (f.op().equals("COLLECTION_ART")) v.arts.add(f);
        if (f.op().equals("COLLECTION_END")) { v.draw(); v.dialog.setVisible(true); readable(v.body); } return true;
    }
    /**
     * Recurses into nested containers, so every component gets the 16pt font.
     */
    static void readable(Container c) { for (Component part : c.getComponents()) {
        part.setFont(new Font(Font.DIALOG, Font.PLAIN, 16)); if (part instanceof Container nested) readable(nested); } }
    void send(String args) { ProClient176.send(owner, "collection " + args); }
    void draw() {
        body.removeAll(); body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS)); body.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        body.add(new JLabel("Owned appearances \u2014 cosmetic only"));
        // The box is checked unless the property is explicitly FALSE, so an unset property means
        // effects are on.
        JCheckBox fx = new JCheckBox("Show Pro arrival and estate effects", !Boolean.FALSE.equals(owner.getClientProperty("proEffects176")));
        fx.addActionListener(e -> { owner.putClientProperty("proEffects176", fx.isSelected()); owner.repaint(); }); body.add(fx);
        JButton style = new JButton("Character style"); style.addActionListener(e -> CharacterStyle217.open(owner)); body.add(style);
        JButton notes = new JButton("Gift notes"); notes.addActionListener(e -> GiftNotesView217.open(owner)); body.add(notes);
        for (Wire.Frame r : rows) {
            String id = r.at(0); JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT)); line.add(new JLabel(r.at(1)));
            // The id splits at its first underscore, so "theme_frostbound" sends "apply theme
            // frostbound" and Remove sends "apply theme none". Ids without an underscore get no
            // buttons.
            String[] parts = id.split("_", 2);
            if (parts[0].equals("style217")) { JButton open = new JButton("Character style"); open.addActionListener(e -> CharacterStyle217.open(owner)); line.add(open); }
            else if (parts.length == 2) {
                JButton use = new JButton("Apply"); use.addActionListener(e -> send("apply " + parts[0] + " " + parts[1])); line.add(use);
                JButton off = new JButton("Remove"); off.addActionListener(e -> send("apply " + parts[0] + " none")); line.add(off); }
            body.add(line);
            // The "presets" row adds five slot lines, numbered 1 to 5. The copy of i gives the
            // lambdas an effectively final value.
            if (id.equals("presets")) for (int i = 1; i <= 5; i++) { int slot = i; JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
                p.add(new JLabel(names.getOrDefault(i, "Preset " + i))); JButton rename = new JButton("Rename"); rename.addActionListener(e -> {
                    // Cancel returns null and blank input is ignored, so neither sends a command.
                    String value = JOptionPane.showInputDialog(body, "Preset name (1\u201332 characters)", names.getOrDefault(slot, "Preset " + slot));
                    // The name is sent as unpadded URL-safe Base64 of its UTF-8 bytes, so a name
                    // with spaces travels as one token of the space-separated command.
                    if (value != null && !value.isBlank()) send("rename " + slot + " " + Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8))); });
                // For example, slot 3 gets "save preset 3", which sends "preset save 3".
                p.add(rename); for (String action : List.of("save", "load")) { JButton b = new JButton(action + " preset " + slot);
                    b.addActionListener(e -> send("preset " + action + " " + slot)); p.add(b); } body.add(p); }
        }
        JButton celebrate = new JButton("Play selected celebration"); celebrate.addActionListener(e -> send("celebrate")); body.add(celebrate);
        // Each art frame carries an id in field 0, a label in field 1 and an alternative art name
        // in field 2.
        if (!arts.isEmpty()) { body.add(new JLabel("Artifact Wardrobe \u2014 save current approved art before replacing it"));
            for (Wire.Frame art : arts) { JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT)); p.add(new JLabel(art.at(1)));
                JButton save = new JButton("Save current art"); save.addActionListener(e -> send("wardrobe " + art.at(0) + " remember"));
                JButton apply = new JButton("Use " + art.at(2)); apply.addActionListener(e -> send("wardrobe " + art.at(0) + " " + art.at(2)));
                JButton original = new JButton("Original"); original.addActionListener(e -> send("wardrobe " + art.at(0) + " none"));
                p.add(save); p.add(apply); p.add(original); body.add(p); } }
        if (rows.isEmpty()) body.add(new JLabel("Use a purchased appearance item from your inventory to unlock it."));
        // readable runs last so its font overrides any font the theme set, then the rebuilt tree
        // is revalidated.
        TitanTheme.apply(body); readable(body); body.revalidate(); body.repaint();
    }
}
