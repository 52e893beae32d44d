/*
 * Adds fishing and expedition entries to a popup menu and builds a scrollable expedition page
 * whose buttons turn into backslash commands. Every action goes through command, so all requests
 * leave by one path as a SAY send with the command text. show wraps the page from panel in a
 * modeless dialog and then asks for current progress. Each area box carries its zero-based area
 * index into the redeem and travel commands it sends.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class ExpeditionControls182 {
    // ClientPanel.send is not accessible from here, so it is reached reflectively.
    static final Method SEND;
    static { try { SEND = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class); SEND.setAccessible(true); }
        catch (ReflectiveOperationException ex) { throw new ExceptionInInitializerError(ex); } }
    /**
     * The varargs parameter is supplied as an explicit Object[], the shape reflection expects for
     * it. Reflective failures are rethrown unchecked, so they surface from the button listeners as
     * runtime exceptions.
     */
    static void command(ClientPanel panel, String text) { try { SEND.invoke(panel, "SAY", new Object[]{text}); } catch (ReflectiveOperationException ex) { throw new IllegalStateException("Unable to send expedition action", ex); } }
    static void add(ClientPanel panel, String text, JPopupMenu menu) {
        // The method acts only on the "More actions" menu and leaves every other menu untouched.
        if (!text.equals("More actions")) return;
        // If the fishing item is already present, the method returns before adding either item, so
        // repeated calls for the same menu add the pair only once.
        for (Component component : menu.getComponents()) if (component instanceof JMenuItem item && item.getText().equals("Fishing \u2014 cast again / stop")) return;
        JMenuItem fish = new JMenuItem("Fishing \u2014 cast again / stop"); fish.setToolTipText("Fishing continues automatically until you stop, enter combat, or disconnect.");
        fish.addActionListener(event -> command(panel, "\\fish")); menu.add(fish);
        JMenuItem expedition = new JMenuItem("High-level expeditions \u2014 progress and rewards");
        expedition.addActionListener(event -> show(panel)); menu.add(expedition);
    }
    static JPanel panel(ClientPanel panel) {
        JPanel page = new JPanel(); page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS)); page.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        JTextArea intro = new JTextArea("Enter through Titan Haven in the Chainbound Depths. Defeat ten level 12,000+ guardians at character level 380+ to unlock the first expedition. Groups recommended.\n\nBoss victories unlock the next area and a return shortcut. Each eligible victory awards one bound token, with a 20-minute reward cooldown per area.");
        intro.setEditable(false); intro.setLineWrap(true); intro.setWrapStyleWord(true); intro.setOpaque(false); intro.setFont(new Font("SansSerif", Font.PLAIN, 16));
        // Minimum, preferred and maximum heights are all 130, so the vertical BoxLayout keeps the
        // intro exactly 130 pixels tall while its width ranges from 100 to 900.
        intro.setMinimumSize(new Dimension(100, 130)); intro.setPreferredSize(new Dimension(680, 130)); intro.setMaximumSize(new Dimension(900, 130)); page.add(intro);
        JButton progress = new JButton("Show my progress and tokens"); progress.addActionListener(event -> command(panel, "\\frontier")); page.add(progress);
        String[] areas = {"Blackglass Frontier  -  level 380 gear", "Sunken Crucible  -  level 460 gear", "Throne of Ruin  -  level 540 gear"};
        // The chosen entry is sent verbatim as the redeem argument.
        String[] slots = {"HEAD", "NECK", "BACK", "BODY", "HANDS", "LEFT", "WAIST", "LEGS", "FEET", "RING", "Blade", "Axe", "Dagger", "Polearm", "Maul", "Staff"};
        for (int area = 0; area < 3; area++) {
            // area changes on every pass, so the listeners capture the effectively final copy in
            // index instead.
            int index = area; JPanel box = new JPanel(new BorderLayout(8, 8)); box.setBorder(BorderFactory.createTitledBorder(areas[area]));
            JComboBox<String> slot = new JComboBox<>(slots); box.add(slot, BorderLayout.NORTH);
            JPanel buttons = new JPanel(new GridLayout(1, 2, 8, 0)); JButton redeem = new JButton("Redeem 10 bound tokens"), travel = new JButton("Return to cleared camp");
            // The command is sent only on OK, and the slot is read again after the dialog closes.
            // For example, area 1 with Maul sends "\frontier redeem 1 Maul".
            redeem.addActionListener(event -> { if (JOptionPane.showConfirmDialog(page, "Spend 10 tokens on " + slot.getSelectedItem() + "?", "Expedition reward", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) command(panel, "\\frontier redeem " + index + " " + slot.getSelectedItem()); });
            travel.addActionListener(event -> command(panel, "\\frontier travel " + index));
            // The maximum size caps each area box at 120 pixels, so BoxLayout cannot stretch it to
            // fill the page.
            buttons.add(redeem); buttons.add(travel); box.add(buttons, BorderLayout.CENTER); box.setMaximumSize(new Dimension(900, 120)); page.add(Box.createVerticalStrut(12)); page.add(box);
        }
        JTextArea crafting = new JTextArea("Crafting: bring an expedition recipe scroll and 20 matching tempering shards to a laboratory. Prepare, then Brew. Gear follows normal equipment repair and death rules.\n\nReturn shortcuts work from Crownfall Star, Titan Haven and expedition camps after you defeat that area's boss.");
        crafting.setEditable(false); crafting.setLineWrap(true); crafting.setWrapStyleWord(true); crafting.setOpaque(false); crafting.setFont(new Font("SansSerif", Font.PLAIN, 15));
        page.add(Box.createVerticalStrut(15)); page.add(crafting); ActionFeedback209.install(panel, page); return page;
    }
    static void show(ClientPanel panel) {
        // The dialog is modeless, so the owning window stays usable while it is open.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(panel), "High-level expeditions", Dialog.ModalityType.MODELESS);
        // Each call builds a fresh page, and closing the dialog disposes it. The progress request
        // is the same one the progress button sends.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); dialog.setContentPane(new JScrollPane(panel(panel))); dialog.setSize(740, 680); dialog.setMinimumSize(new Dimension(600, 520)); TitanTheme.apply(dialog); dialog.setLocationRelativeTo(panel); dialog.setVisible(true); command(panel, "\\frontier");
    }
}
