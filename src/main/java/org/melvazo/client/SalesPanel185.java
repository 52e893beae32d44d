/*
 * Adds a head-admin-only staff section for starting, stopping and restarting sales promotions and
 * setting bank exchange rates; every button only sends a backslash command through `tools.sender`.
 * Results come back asynchronously as frames whose op starts with "SALES_", which `receive` routes
 * to the panel stored as a client property on the tools component. Status rows update
 * per-promotion labels keyed by command word. Artifact offers are collected between a reset frame
 * and an end frame before replacing the combo box contents. `install` must run before `receive`
 * can find a panel, and showing the panel requests a fresh status.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;

final class SalesPanel185 extends JPanel {
    static final String TITLE = "Sales & bonuses";
    static final String KEY = "sales185";
    /**
     * Command names that this panel now owns; `commands` removes rows whose second column is one
     * of them.
     */
    static final Set<String> MOVED = Set.of("artifact_offers",
            "owner_titanium_sale_start", "owner_titanium_sale_stop",
            "owner_titanium_sale_status", "lottery_on", "lottery_off",
            "owner_pro_sale", "double_rewards", "bank_rates", "bank_rates_set");
    final StaffTools tools;
    /**
     * Maps each promotion's command word to its status label, so a status frame naming that word
     * updates the matching card. Insertion order follows the cards.
     */
    final Map<String, JLabel> labels = new LinkedHashMap<>();
    final JComboBox<Offer> offers = new JComboBox<>();
    // Offers collected between SALES_RESET and SALES_END before the combo box is replaced.
    final List<Offer> incoming = new ArrayList<>();
    final JTextArea message = new JTextArea(3, 50);
    record Offer(String id, String title, String state) {
        @Override
        public String toString() {
            return title + " — " + state;
        }
    }

    /**
     * Keeps only rows whose second element is not in `MOVED`; each row is expected to have at
     * least two elements.
     */
    static String[][] commands(String[][] rows) {
        return Arrays.stream(rows).filter(pair -> !MOVED.contains(pair[1]))
                .toArray(String[][]::new);
    }

    /**
     * Splits on commas with optional following spaces and checks for an exact HEAD_ADMIN entry.
     * For example "MOD, HEAD_ADMIN" passes, while "HEAD_ADMINS" does not.
     */
    static boolean head(String flags) {
        return Arrays.asList(flags.split(",\\s*")).contains("HEAD_ADMIN");
    }

    /**
     * Non-head-admins get no section and no stored panel, so `receive` still consumes their SALES_
     * frames but changes nothing.
     */
    static void install(StaffTools tools) {
        if (!head(tools.access130)) {
            return;
        }
        SalesPanel185 panel = new SalesPanel185(tools);
        tools.putClientProperty(KEY, panel);
        tools.addSection(TITLE, panel);
    }

    /**
     * Walks the component tree and removes every button whose text is exactly "Founder event".
     * Containers that are not such buttons are searched recursively.
     */
    static void removeFounder(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton button
                    && ("Founder event".equals(button.getText()))) {
                container.remove(child);
            } else if (child instanceof Container nested) {
                removeFounder(nested);
            }
        }
    }

    SalesPanel185(StaffTools tools) {
        super(new BorderLayout(10, 10));
        this.tools = tools;
        setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        JPanel header = new JPanel(new BorderLayout());
        JLabel heading = new JLabel(TITLE);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 24f));
        header.add(heading, BorderLayout.WEST);
        JButton refresh = new JButton("Refresh status");
        refresh.addActionListener(event -> refresh());
        header.add(refresh, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel cards = new JPanel();
        cards.setLayout(new BoxLayout(cards, BoxLayout.Y_AXIS));
        // The first entry of each pair is the command word sent to the server and the key used by
        // status rows; the second is only the visible title.
        for (String[] spec : new String[][]{
                {"lottery", "Lottery chests"}, {"pro", "Pro chests"},
                {"titanium", "Double Titanium purchases"},
                {"double", "Double gameplay rewards"},
                {"triple", "Triple gameplay rewards"}, {"founder", "Founder’s Sovereign Offer"}}) {
            cards.add(card(spec[0], spec[1], null));
        }
        JPanel artifact = card("artifact", "Artifact purchase packages", offers);
        JButton editor = new JButton("Create / edit packages");
        editor.addActionListener(event -> tools.sender.accept("\\artifact_offers"));
        artifact.add(editor);
        cards.add(artifact);
        JPanel bank = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bank.setAlignmentX(Component.LEFT_ALIGNMENT);
        bank.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        bank.setBorder(BorderFactory.createTitledBorder("Titanium bank exchange"));
        JButton viewRates = new JButton("View rates");
        JButton setRates = new JButton("Set buy / sell rates");
        viewRates.addActionListener(event -> tools.sender.accept("\\bank_rates"));
        setRates.addActionListener(event -> {
            JTextField buy = new JTextField(12);
            JTextField sell = new JTextField(12);
            JPanel fields = new JPanel(new GridLayout(0, 2, 10, 10));
            fields.add(new JLabel("Gold to buy one Titanium"));
            fields.add(buy);
            fields.add(new JLabel("Gold received when selling"));
            fields.add(sell);
            if (JOptionPane.showConfirmDialog(this, fields,
                    "Bank exchange rates", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                // Requires digits with no leading zero, so "12" is accepted while "0", "05", "-3"
                // and "1.5" are rejected before anything is sent.
                if (!buy.getText().matches("[1-9][0-9]*") || !sell.getText().matches("[1-9][0-9]*")) {
                    message.setText("Enter positive whole gold prices.");
                    return;
                }
                tools.sender.accept("\\bank_rates_set " + buy.getText() + " " + sell.getText());
            }
        });
        bank.add(viewRates);
        bank.add(setRates);
        cards.add(bank);
        JScrollPane scroll = new JScrollPane(cards);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        add(scroll, BorderLayout.CENTER);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setText("Durations are whole hours. Start opens an inactive promotion. "
                + "Restart resets its timer; artifact and Founder restarts begin a new purchase"
                + " window. Double and triple rewards cannot stack.");
        add(message, BorderLayout.SOUTH);
        // Refreshes whenever the panel becomes shown, so switching to the section loads current
        // status without pressing the button.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent event) {
                refresh();
            }
        });
    }

    /**
     * Builds one promotion card and registers its status label under `command`. Artifact cards
     * pass the offer box and get a taller maximum height of 165 instead of 120 to fit it.
     */
    JPanel card(String command, String heading, JComboBox<Offer> offerBox) {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 0, 12, 0),
                BorderFactory.createTitledBorder(heading)));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, offerBox == null ? 120 : 165));
        JLabel status = new JLabel("Refresh to load status");
        status.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        status.setFont(status.getFont().deriveFont(15f));
        labels.put(command, status);
        card.add(status);
        if (offerBox != null) {
            offerBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            offerBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            card.add(offerBox);
        }
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 9, 6));
        controls.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Founder offers default to and are capped at one week; others allow up to 720 hours.
        JSpinner hours = new JSpinner(new SpinnerNumberModel(
                command.equals("founder") ? 168 : 1, 1, command.equals("founder") ? 168 : 720, 1));
        hours.setPreferredSize(new Dimension(85, 32));
        controls.add(new JLabel("Hours"));
        controls.add(hours);
        for (String action : new String[]{"start", "stop", "restart"}) {
            JButton button = new JButton(Character.toUpperCase(action.charAt(0))
                    + action.substring(1));
            button.setPreferredSize(new Dimension(95, 32));
            button.addActionListener(event -> {
                try {
                    // Commits any value still being typed in the spinner; text that does not parse
                    // or falls outside the range throws, and the click is abandoned with a
                    // message.
                    hours.commitEdit();
                } catch (ParseException ex) {
                    message.setText("Enter whole hours within the allowed range.");
                    return;
                }
                // Only the artifact card has an offer box, and there a saved package must be
                // selected; other cards always send without an offer id.
                Offer selected = offerBox == null ? null : (Offer) offerBox.getSelectedItem();
                if (offerBox != null && selected == null) {
                    message.setText("Select a saved package first.");
                    return;
                }
                // Start sends immediately; stop and restart first need confirmation, and
                // cancelling sends nothing.
                if (!action.equals("start") && JOptionPane.showConfirmDialog(this,
                        action.equals("restart") ? "Restart this promotion with a new timer? "
                                + "Artifact and Founder offers begin a new qualifying purchase window."
                                : "Stop this promotion now?",
                        heading, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return;
                }
                // Produces "\owner_sales <command> <action> <hours>" with the offer id appended
                // for artifact packages, for example "\owner_sales double restart 24". Hours are
                // included even for stop.
                tools.sender.accept("\\owner_sales " + command + " " + action
                        + " " + hours.getValue() + (selected == null ? "" : " " + selected.id));
                message.setText("Waiting for server confirmation…");
            });
            controls.add(button);
        }
        card.add(controls);
        return card;
    }

    void refresh() {
        // Only sends the request; labels and offers change later when the reply frames reach
        // `receive`.
        tools.sender.accept("\\owner_sales status");
    }

    /**
     * Returns false for non-SALES_ frames so other handlers can take them, and true for every
     * SALES_ frame, even when no panel is installed, so those frames are always consumed here.
     */
    static boolean receive(StaffTools tools, Wire.Frame frame) {
        if (!frame.op().startsWith("SALES_")) {
            return false;
        }
        if (tools == null || !(tools.getClientProperty(KEY) instanceof SalesPanel185 panel)) {
            return true;
        }
        switch (frame.op()) {
            // Offers arrive as a reset, any number of offer frames and an end frame; they are
            // buffered in `incoming` so the combo box changes only once, at the end.
            case "SALES_RESET" -> panel.incoming.clear();
            case "SALES_ROW" -> {
                // Field 0 is the command word used as the label key and field 2 the status text;
                // rows for unknown words are ignored.
                JLabel label = panel.labels.get(frame.at(0));
                if (label != null) {
                    label.setText(frame.at(2));
                }
            }
            case "SALES_OFFER" -> panel.incoming.add(new Offer(frame.at(0), frame.at(1), frame.at(2)));
            case "SALES_END" -> {
                // Remembers the selected offer so, after the box is rebuilt, the entry with the
                // same id is reselected; otherwise the box's default selection applies.
                Offer previous = (Offer) panel.offers.getSelectedItem();
                panel.offers.removeAllItems();
                for (Offer offer : panel.incoming) {
                    panel.offers.addItem(offer);
                    if (previous != null && offer.id.equals(previous.id)) {
                        panel.offers.setSelectedItem(offer);
                    }
                }
                // The artifact label always exists because the constructor creates that card, so
                // this lookup cannot be null once a panel is installed.
                panel.labels.get("artifact").setText(
                        panel.incoming.size() + " saved packages. Published terms and past claims are retained.");
            }
            case "SALES_MESSAGE" -> panel.message.setText(frame.at(0));
            default -> {
            }
        }
        return true;
    }
}
