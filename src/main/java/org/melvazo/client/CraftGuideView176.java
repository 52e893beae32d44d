/*
 * Adds a laboratory button that asks the server for the crafting guide, and turns each CRAFT_GUIDE
 * frame into a recipe search dialog. The frame handler builds the dialog only when needed, caches
 * it per panel, and reuses it while it stays displayable. The frame's first field fills the search
 * box and the second fills the result text. Searches and laboratory lookups go back to the server
 * through ProClient176.send.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** Crafting and professions guide: a recipe search dialog filled from
CRAFT_GUIDE frames sent by the server. One dialog is kept per panel. */
final class CraftGuideView176 {
    record View(TitanDialog dialog, JTextField search, JTextArea text) {}

    /**
     * Keyed by the panel passed to frame. An entry is built again and replaced once its dialog is
     * no longer displayable, for example after it has been disposed.
     */
    static final Map<ClientPanel, View> VIEWS = new WeakHashMap<>();

    /** Adds a button that requests the crafting guide next to the laboratory's prepare control. */
    static void attach(Laboratory145 laboratory, BiConsumer<String, String[]> send) {
        JButton button = new JButton("Crafting guide");
        button.addActionListener(event -> send.accept("REALM_EVENT", new String[] {"craftguide"}));
        // The prepare control must already be inside a container, or getParent returns null and
        // this line throws.
        laboratory.prepare.getParent().add(button);
    }

    /** Shows a CRAFT_GUIDE answer; returns true when it was one. */
    static boolean frame(ClientPanel owner, Wire.Frame frame) {
        if (!frame.op().equals("CRAFT_GUIDE"))
            return false;
        View view = VIEWS.get(owner);
        // A disposed dialog is not displayable, so a closed-and-disposed guide gets a fresh dialog
        // instead of reusing a dead one.
        if (view == null || !view.dialog().isDisplayable()) {
            TitanDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(owner), "Crafting & professions");
            JPanel page = new JPanel(new BorderLayout(10, 10));
            page.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            JTextField search = new JTextField();
            JTextArea text = new JTextArea();
            text.setEditable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
            JPanel top = new JPanel(new BorderLayout(8, 8));
            top.add(search);
            JButton find = new JButton("Find recipe");
            // The search text is sent as unpadded URL-safe Base64 of its UTF-8 bytes.
            Runnable query = () -> ProClient176.send(owner, "craftguide find " + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(search.getText().getBytes(StandardCharsets.UTF_8)));
            // Clicking the button and pressing Enter in the field send the same query.
            find.addActionListener(click -> query.run());
            search.addActionListener(click -> query.run());
            top.add(find, BorderLayout.EAST);
            page.add(top, BorderLayout.NORTH);
            page.add(new JScrollPane(text), BorderLayout.CENTER);
            JButton closest = new JButton("Find nearest laboratory");
            closest.addActionListener(click -> ProClient176.send(owner, "craftguide lab"));
            page.add(closest, BorderLayout.SOUTH);
            dialog.setContentPane(page);
            dialog.setSize(820, 640);
            TitanTheme.apply(page);
            // These calls come after TitanTheme.apply, so their sizes are the ones left in effect.
            // The text area ends at 18, not the 16 set earlier.
            text.setFont(new Font(Font.DIALOG, Font.PLAIN, 18));
            find.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
            closest.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
            search.setFont(new Font(Font.DIALOG, Font.PLAIN, 18));
            view = new View(dialog, search, text);
            VIEWS.put(owner, view);
        }
        // Field 0 replaces the search box text and field 1 replaces the results.
        view.search().setText(frame.at(0));
        view.text().setText(frame.at(1));
        // Scrolls the results back to the top for each new answer.
        view.text().setCaretPosition(0);
        view.dialog().setVisible(true);
        return true;
    }
}
