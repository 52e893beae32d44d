/*
 * Shows a MenuBook's menus, confirmations and dialogs as stacked sheets inside the book instead of
 * as separate windows. run marks the book as the static source while a button's action executes,
 * so the static actions, confirm and show hooks can tell which book opened a popup or dialog; it
 * also stores a title keyword in pending so a dialog that appears later can still be matched to
 * its book. push lifts a dialog's root pane into a sheet on top of the book, hides the sheet below
 * and, for modal dialogs, blocks in a secondary event loop until pop removes that sheet. bind
 * reroutes every button's listeners through run, and prepare styles and rebinds each new container
 * added to a sheet.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

final class BookTools {
    /**
     * source is non-null only while run is executing a routed action. pending maps each book to
     * the lowercase keyword expected in a later dialog title; weak keys let a discarded book be
     * collected.
     */
    private static MenuBook source; private static final Map<MenuBook, String> pending = new WeakHashMap<>();
    /**
     * The head of the deque is the visible sheet; every sheet below it stays in the book but
     * hidden.
     */
    final MenuBook book; final Deque<Sheet> sheets = new ArrayDeque<>();

    /**
     * loop is null for non-modal dialogs, which return from push immediately.
     */
    record Sheet(TitanDialog dialog, JPanel body, SecondaryLoop loop) {}
    BookTools(MenuBook book) { this.book = book; }

    void run(String title, Runnable action) {
        // The previous source is restored in finally, so a routed action that starts another
        // routed action leaves the outer book active afterwards. The first matching keyword wins:
        // a title such as "Reset pet equipment" records "pet equipment", not "redistribution".
        MenuBook saved = source; source = book; String text = title.toLowerCase(Locale.ROOT);
        if (text.contains("pet equipment")) pending.put(book, "pet equipment");
        else if (text.contains("train at guild of familiars")) pending.put(book, "guild of familiars");
        else if (text.contains("reset")) pending.put(book, "redistribution");
        try { action.run(); } finally { source = saved; }
    }

    void bind(Container root) {
        // Each button is wrapped once: the client property marks done buttons, so repeated prepare
        // calls never double-wrap, while buttons with no listeners stay unmarked and are picked up
        // by a later bind.
        for (JButton button : MenuBook.allButtons(root)) {
            if (button.getClientProperty("book.action") != null) continue;
            ActionListener[] listeners = button.getActionListeners(); if (listeners.length == 0) continue;
            button.putClientProperty("book.action", Boolean.TRUE);
            // The original listeners are taken off and replayed, in their array order, from a
            // single listener, so every click passes through the owning book's run.
            for (ActionListener listener : listeners) button.removeActionListener(listener);
            button.addActionListener(event -> {
                // The owner is looked up at click time, so a button moved into or out of a book
                // follows its current place; with no MenuBook ancestor the listeners simply run as
                // before.
                MenuBook owner = (MenuBook)SwingUtilities.getAncestorOfClass(MenuBook.class, button);
                Runnable routed = () -> { for (ActionListener listener : listeners) listener.actionPerformed(event); };
                if (owner == null) routed.run(); else owner.tools.run(Objects.toString(button.getText(), ""), routed);
            });
        }
    }

    /**
     * Returns false when no routed action is running, leaving the caller to show the popup itself;
     * otherwise each menu item becomes a Command on a new sheet. A submenu opens another sheet
     * through a recursive call made inside run, so source is set again for it.
     */
    static boolean actions(String title, JPopupMenu menu) {
        if (source == null) return false;
        MenuBook book = source; JPanel list = MenuBook.stack();
        for (Component item : menu.getComponents()) if (item instanceof JMenuItem menuItem) {
            // The enabled state is copied once, when the sheet is built.
            BookPage.Command command = new BookPage.Command(menuItem.getText()); command.setEnabled(menuItem.isEnabled());
            command.addActionListener(event -> book.tools.run(menuItem.getText(), () -> { if (menuItem instanceof JMenu nested) actions(nested.getText(), nested.getPopupMenu()); else menuItem.doClick(); }));
            list.add(command);
        }
        MenuBook.Column page = new MenuBook.Column(); page.add(list, BorderLayout.NORTH);
        TitanDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(book), title); dialog.setContentPane(MenuBook.scroll(page)); book.tools.push(dialog); return true;
    }

    static int confirm(Component parent, Object message, String title, int type) {
        // Without a routed action this is an ordinary confirmation. Inside one, push blocks in the
        // secondary loop of the application-modal dialog until the dialog is disposed, so the
        // value can be read right after it returns.
        if (source == null) return JOptionPane.showConfirmDialog(parent, message, title, type);
        TitanDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(source), title, Dialog.ModalityType.APPLICATION_MODAL);
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, type);
        // Choosing an option disposes the dialog, which fires windowClosed and pops the sheet,
        // ending the loop; closing with Back leaves a non-Integer value, giving CLOSED_OPTION.
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> { if (event.getNewValue() instanceof Integer) dialog.dispose(); });
        dialog.setContentPane(pane); source.tools.push(dialog);
        return pane.getValue() instanceof Integer value ? value : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Returns true when the book has taken the dialog over, or holds it as a sheet already, telling
     * the caller not to show it as a window; hiding calls are never intercepted.
     */
    static boolean show(TitanDialog dialog, boolean visible) {
        if (!visible) return false; MenuBook owner = source;
        // A dialog that already stands as a sheet stays in its book; its new content shows there.
        if (SwingUtilities.getAncestorOfClass(MenuBook.class, dialog.getRootPane()) instanceof MenuBook holder) { holder.revalidate(); holder.repaint(); return true; }
        // Outside a routed action, claim the dialog for a showing book that is waiting for a dialog with this title.
        if (owner == null) for (Map.Entry<MenuBook, String> entry : pending.entrySet()) if (entry.getKey().isShowing() && dialog.getTitle() != null && dialog.getTitle().toLowerCase(Locale.ROOT).contains(entry.getValue()) && TitanDialog.root100(SwingUtilities.getWindowAncestor(entry.getKey())) == TitanDialog.root100(dialog)) { owner = entry.getKey(); break; }
        if (owner == null) return false;
        // The keyword is consumed, so only the first matching dialog is redirected.
        pending.remove(owner);
        // In a book with a Spells button, a dialog holding ClassicMacros or BuffMonitor73 is shown
        // through SpellPages and disposed without becoming a sheet; macros take priority when both
        // are present.
        if (owner.buttons.containsKey("Spells")) {
            ClassicMacros macros = MenuBook.find(dialog.getContentPane(), ClassicMacros.class);
            BuffMonitor73 monitor = MenuBook.find(dialog.getContentPane(), BuffMonitor73.class);
            if (macros != null || monitor != null) { if (macros != null) SpellPages.macros(owner, macros); else SpellPages.effects(owner, monitor); dialog.dispose(); return true; }
        }
        owner.tools.push(dialog); return true;
    }

    void prepare(Container area) {
        // Styling happens once per component, but binding runs every time because new buttons may
        // have appeared since the last call.
        if (area instanceof JComponent component && component.getClientProperty("book.styled") == null) { MenuBook.style(area); component.putClientProperty("book.styled", Boolean.TRUE); }
        bind(area);
    }

    void push(TitanDialog dialog) {
        // The opaque INK background hides the page and any sheet beneath.
        JPanel body = MenuBook.panel(); body.setOpaque(true); body.setBackground(ClassicClan.INK);
        JPanel header = MenuBook.panel();
        // Drops a leading window-title prefix up to a dash, so "TitanSwords & Sorcery — Bank"
        // becomes "Bank".
        header.add(BookPage.header(dialog.getTitle().replaceFirst("^TitanSwords & Sorcery\\s*[\u2014-]\\s*", "")), BorderLayout.CENTER);
        BookPage.Command back = new BookPage.Command("Back"); header.add(back, BorderLayout.EAST); body.add(header, BorderLayout.NORTH);
        // addNotify makes the dialog displayable without showing it, so a later dispose fires
        // windowClosed, which pops the sheet.
        dialog.addNotify(); JRootPane root = dialog.getRootPane(); prepare(root);
        // Both listeners style and bind components added later to the root pane or its layered
        // pane, such as swapped content.
        root.addContainerListener(new ContainerAdapter() { @Override public void componentAdded(ContainerEvent event) { if (event.getChild() instanceof Container child) prepare(child); } });
        root.getLayeredPane().addContainerListener(new ContainerAdapter() { @Override public void componentAdded(ContainerEvent event) { if (event.getChild() instanceof Container child) prepare(child); } });
        // The root pane is moved into the sheet; the dialog window itself is never shown.
        body.add(root, BorderLayout.CENTER);
        Sheet sheet = new Sheet(dialog, body, dialog.isModal() ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null);
        if (!sheets.isEmpty()) sheets.peek().body().setVisible(false); sheets.push(sheet);
        back.addActionListener(event -> pop(sheet));
        dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { pop(sheet); } });
        // Sheets sit at fixed bounds inside the book, and z-order 0 paints them above the page.
        book.place(body, 84, 179, 1236, 750); book.setComponentZOrder(body, 0); book.revalidate(); book.repaint();
        // enter keeps dispatching events but does not return until pop calls exit, so push returns
        // for a modal dialog only after its sheet is gone.
        if (sheet.loop() != null) sheet.loop().enter();
    }

    void pop(Sheet sheet) {
        // Back and windowClosed both call pop, and disposing below fires windowClosed again;
        // remove returning false turns those repeat calls into no-ops.
        if (!sheets.remove(sheet)) return; book.remove(sheet.body()); book.points.remove(sheet.body());
        if (sheet.dialog().isDisplayable()) sheet.dialog().dispose(); if (sheet.loop() != null) sheet.loop().exit();
        if (!sheets.isEmpty()) sheets.peek().body().setVisible(true);
        else if (book.buttons.containsKey("Spells") && (book.buttons.get("Macros").isSelected() || book.buttons.get("Effects & Timers").isSelected())) book.buttons.get("Spells").setSelected(true);
        book.revalidate(); book.repaint();
    }

    /**
     * Pops from the top down until no sheets remain, ending any modal loops along the way.
     */
    void clear() { pending.remove(book); while (!sheets.isEmpty()) pop(sheets.peek()); }
}
