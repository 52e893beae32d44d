/*
 * Builds a staff desk panel for submitting player artwork and reviewing submitted requests, with a
 * request table, an image preview and decision buttons. install creates a workshop panel, a
 * certificate panel or both, and stores them as a list client property on tools so that the static
 * accept handler can pass incoming server frames to every panel. Uploads go through the
 * certificate transfer with a colon-separated tag whose free-text parts are URL-safe Base64. List,
 * decision and detail messages leave as STAFF_DESK frames and return as DESK_TEXT lines of
 * tab-separated Base64 fields. Approval is refused until the selected image has finished loading
 * in the preview.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class StaffArtwork207 extends JPanel {
    /**
     * KINDS and LABELS match by index, because the combo box shows LABELS and the chooser maps the
     * selected index back into KINDS. Both arrays must keep the same order and length. Index 6 is
     * the certificate kind, which the certificate panel always uses.
     */
    static final String[] KINDS = {"avatar", "art", "clan", "clanavatar", "pet", "mount", "certificate"};
    static final String[] LABELS = {"Player avatar", "Personal artifact image", "Clan symbol", "Clan portrait",
            "Pet appearance", "Mount appearance", "Wedding certificate"};
    final StaffTools tools;
    final boolean certificates;
    /**
     * The columns hold the fields of a decoded list line, and the code reads them by index: 0 is
     * the request id, 2 the recipient, 5 the status, 6 the image id, 7 the price and 8 the review
     * detail. Users cannot edit cells, and only accept changes rows.
     */
    final DefaultTableModel model = new DefaultTableModel(new String[] {"Request", "Type", "Recipient",
            "Reference / title", "Artist", "Status", "Image", "Price", "Review detail"}, 0) {
        @Override public boolean isCellEditable(int r, int c) {
            return false;
        }
    };
    final JTable table = new JTable(model);
    final JLabel status = new JLabel("Refresh to load saved submissions.");
    final JLabel preview = new JLabel("Select a request to preview", SwingConstants.CENTER);
    Timer previewTimer;
    /**
     * Holds the image id whose preview finished loading, and is empty while loading or with no
     * selection. decide compares it with column 6 so that an image the reviewer has not seen
     * cannot be approved.
     */
    String viewed = "";

    /**
     * The list is registered before any panel is added, so accept can always find it. With
     * workshop set and the Pastor role, only the workshop panel gets an upload form (upload is
     * !workshop). Without the workshop, a Pastor's certificate panel gets its own form, limited to
     * the certificate kind.
     */
    static void install(StaffTools tools, boolean workshop) {
        var panels = new java.util.ArrayList<StaffArtwork207>();
        tools.putClientProperty("artwork207", panels);
        if (workshop) {
            var panel = new StaffArtwork207(tools, false, true);
            panels.add(panel);
            tools.addSection("Artwork workshop", panel);
        }
        if (StaffWorkspace207.roles(tools.access130).contains("Pastor")) {
            var panel = new StaffArtwork207(tools, true, !workshop);
            panels.add(panel);
            tools.addSection("Certificate approvals", panel);
        }
    }

    /**
     * certificates decides which rows this panel keeps: certificate rows only, or everything else.
     * It also narrows the type list. upload adds the submission form and shortcut buttons above
     * the table.
     */
    StaffArtwork207(StaffTools tools, boolean certificates, boolean upload) {
        super(new BorderLayout(8, 8));
        this.tools = tools;
        this.certificates = certificates;
        var top = new JPanel(new BorderLayout(6, 6));
        var help = new JTextArea(certificates
                ? "Review certificate artwork and apply it to both spouses of an existing elite marriage. "
                + "Standard marriages are not upgraded or charged here."
                : "Upload artwork for a player. Approval uses the existing service prices and ownership checks. "
                + "Personal artifacts must already exist and be unequipped. Wedding certificates go to Pastor approval.");
        help.setRows(2);
        help.setEditable(false);
        help.setLineWrap(true);
        help.setWrapStyleWord(true);
        top.add(help, BorderLayout.NORTH);
        if (upload) {
            var form = new JPanel(new java.awt.GridLayout(0, 2, 8, 8));
            var type = new JComboBox<>(certificates ? new String[] {LABELS[6]} : LABELS);
            var serial = new JTextField();
            form.add(new JLabel("Artwork type"));
            form.add(type);
            form.add(new JLabel("Item serial / pet or mount ID / certificate title"));
            form.add(serial);
            var chooser = new JButton("Choose image and submit");
            form.add(chooser);
            form.add(new JLabel("Recipient: use Selected player above"));
            chooser.addActionListener(event -> {
                var recipient = tools.target.getText().strip();
                if (recipient.isBlank()) {
                    status.setText("Select a recipient character first.");
                    return;
                }
                // In the certificate panel the combo box has a single entry, so the kind is fixed
                // at index 6 rather than taken from the box.
                var selectedKind = KINDS[certificates ? 6 : type.getSelectedIndex()];
                var reference = serial.getText().strip();
                // Avatar and clan kinds need no reference, so a blank reference is accepted for
                // them and encodes to an empty segment.
                if (java.util.Set.of("art", "pet", "mount", "certificate").contains(selectedKind)
                        && reference.isBlank()) {
                    status.setText("Enter the item serial, owned pet/mount ID or certificate title.");
                    return;
                }
                var transfer = tools.certificateTransfer161;
                if (transfer == null) {
                    status.setText("Artwork transport is not connected.");
                    return;
                }
                // The tag layout is staff207:kind:recipient:reference. Encoding the recipient and
                // reference keeps any colon the user types from being read as a separator. The
                // callback reloads the list so the new submission appears.
                transfer.choose(this, selectedKind, "staff207:" + selectedKind + ":" + enc(recipient) + ":"
                        + enc(reference), image -> {
                    status.setText("Submitted for review: " + image);
                    refresh();
                });
            });
            var formPanel = new JPanel(new BorderLayout(5, 5));
            formPanel.add(form, BorderLayout.CENTER);
            var tools207 = new JPanel(new FlowLayout(FlowLayout.LEFT));
            var requests = new JButton("Artifact service requests");
            requests.addActionListener(event -> tools.showSection("Service requests"));
            tools207.add(requests);
            if (StaffTools.visible(tools.access130, "admin_art_edit")) {
                var inspect = new JButton("Inspect / edit artifact stats");
                inspect.addActionListener(event -> {
                    var recipient = tools.target.getText().strip();
                    if (recipient.isBlank()) status.setText("Select a recipient character first.");
                    else tools.sender.accept("\\admin_items " + org.melvazo.client.ClientPanel.quotedArgument(recipient));
                });
                tools207.add(inspect);
            }
            if (StaffTools.visible(tools.access130, "owner_art_grant")) {
                var create = new JButton("Create personal artifact");
                create.addActionListener(event -> {
                    // Scans StaffTools.COMMANDS for the entry whose second element is
                    // owner_art_grant and opens it for editing. If no entry matches, the click
                    // does nothing.
                    for (var command : StaffTools.COMMANDS) {
                        if (command[1].equals("owner_art_grant")) {
                            tools.edit(command);
                            return;
                        }
                    }
                });
                tools207.add(create);
            }
            var note = new JTextArea("Avatar artwork is cosmetic; item stats belong to its artifact.");
            note.setEditable(false);
            note.setLineWrap(true);
            note.setWrapStyleWord(true);
            note.setRows(2);
            formPanel.add(note, BorderLayout.NORTH);
            formPanel.add(tools207, BorderLayout.SOUTH);
            top.add(formPanel, BorderLayout.CENTER);
        }
        add(top, BorderLayout.NORTH);
        preview.setOpaque(true);
        preview.setBackground(new Color(15, 18, 24));
        preview.setForeground(new Color(230, 226, 238));
        preview.setMinimumSize(new Dimension(150, 210));
        table.setRowHeight(30);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(event -> showImage());
        var split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(table), preview);
        split.setResizeWeight(0.78);
        split.setDividerLocation(0.78);
        preview.setPreferredSize(new Dimension(220, 220));
        add(split);
        var bottom = new JPanel(new BorderLayout());
        var buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Each label gets its own listener. Refresh reloads the list, and every other label maps
        // to a server operation name. The default branch covers Remove submission as cancel.
        for (var label : java.util.List.of("Refresh", "Approve", "Request changes", "Resubmit", "Remove submission")) {
            var button = new JButton(label);
            button.addActionListener(event -> {
                if (label.equals("Refresh")) refresh();
                else decide(switch (label) {
                    case "Approve" -> "approve";
                    case "Request changes" -> "deny";
                    case "Resubmit" -> "resubmit";
                    default -> "cancel";
                });
            });
            buttons.add(button);
        }
        bottom.add(buttons, BorderLayout.NORTH);
        bottom.add(status);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * With no transfer, nothing is sent and only the status line changes, so list and decision
     * requests are dropped until a connection exists.
     */
    void send(String op, String first, String second) {
        var transfer = tools.certificateTransfer161;
        if (transfer == null) status.setText("Connect to the server first.");
        else transfer.send.accept(org.melvazo.net.Wire.of("STAFF_DESK", op, first, second));
    }

    void refresh() {
        send("staff207_art_list", "", "");
    }

    /**
     * Runs on every selection change. The previous poll is stopped and viewed is cleared first, so
     * a late image for the old row cannot mark the new row as seen.
     */
    void showImage() {
        if (previewTimer != null) previewTimer.stop();
        viewed = "";
        preview.setIcon(null);
        int view = table.getSelectedRow();
        if (view < 0) return;
        // The table has a row sorter, so the view index must be converted before the model is
        // read.
        int row = table.convertRowIndexToModel(view);
        var id = model.getValueAt(row, 6).toString();
        var detail = model.getValueAt(row, 8);
        status.setText(detail == null || detail.toString().isBlank() ? "Review the selected artwork and price."
                : detail.toString());
        var transfer = tools.certificateTransfer161;
        if (transfer == null) return;
        transfer.request(id);
        preview.setText("Loading artwork\u2026");
        // Poll for the requested image for up to 80 ticks of 250 ms.
        final int[] tries = {0};
        // The counter lives in a one-element array because the lambda can only capture effectively
        // final locals. Eighty misses at 250 ms give roughly 20 seconds before the preview gives
        // up.
        previewTimer = new Timer(250, event -> {
            var image = transfer.skin.image(id);
            if (image != null) {
                preview.setIcon(new ImageIcon(image));
                preview.setText("");
                viewed = id;
                previewTimer.stop();
            } else if (++tries[0] >= 80) {
                preview.setText("Image unavailable. Refresh before approving.");
                previewTimer.stop();
            }
        });
        previewTimer.start();
    }

    /**
     * Stops the poll when the panel is removed from its container, so the timer does not keep
     * firing against a detached preview.
     */
    @Override public void removeNotify() {
        if (previewTimer != null) previewTimer.stop();
        super.removeNotify();
    }

    /**
     * Remove and Resubmit skip the status, reason and preview checks and go straight to a confirm
     * dialog that sends only the request id. Approve and Request changes need the status Pending
     * or Needs review. They also need a non-blank reason, unless the user is a Head Administrator,
     * whose note stays empty. Approval also needs a fully loaded preview.
     */
    void decide(String operation) {
        int view = table.getSelectedRow();
        if (view < 0) {
            status.setText("Select a pending request first.");
            return;
        }
        int row = table.convertRowIndexToModel(view);
        var state = model.getValueAt(row, 5).toString();
        if (operation.equals("cancel") || operation.equals("resubmit")) {
            if (JOptionPane.showConfirmDialog(this, operation.equals("cancel")
                    ? "Remove this unprocessed submission? Completed artwork and payments are preserved."
                    : "Resubmit this artwork for review? No Titanium is charged now.",
                    "Artwork submission", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                send("staff207_art_" + operation, model.getValueAt(row, 0).toString(), "");
            return;
        }
        if (!java.util.Set.of("Pending", "Needs review").contains(state)) {
            status.setText("Resubmit returned artwork before approval, or remove the mistaken submission.");
            return;
        }
        String note = "";
        if (!StaffWorkspace207.roles(tools.access130).contains("Head Administrator")) {
            note = JOptionPane.showInputDialog(this, "Review reason",
                    operation.equals("approve") ? "Approve artwork" : "Request changes",
                    JOptionPane.QUESTION_MESSAGE);
            // Cancelling the input dialog returns null and aborts quietly, while an empty entry
            // reports that a reason is required.
            if (note == null) return;
            if (note.isBlank()) {
                status.setText("A review reason is required.");
                return;
            }
        }
        // viewed is set only by the preview timer, so this fails while the image is still loading
        // or after it timed out.
        if (operation.equals("approve") && !viewed.equals(model.getValueAt(row, 6))) {
            status.setText("Wait for the selected image to load before approving.");
            return;
        }
        if (JOptionPane.showConfirmDialog(this, operation.equals("approve")
                ? "Apply this artwork for " + model.getValueAt(row, 2)
                + "?\nCurrent service price: " + model.getValueAt(row, 7)
                + ".\nOwnership and current price are checked again by the server."
                : "Return this artwork without charging the player?", "Confirm artwork decision",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
            send("staff207_art_" + operation, model.getValueAt(row, 0).toString(), note);
    }

    /**
     * For example, Ann becomes QW5u. Leaving out padding keeps equals signs out of tags and
     * frames. dec reverses this and throws IllegalArgumentException on text that is not valid
     * Base64.
     */
    static String enc(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String dec(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /**
     * Returns true for the two artwork DESK_TEXT kinds, which are handled here, and false for any
     * other frame so that other handlers can take it.
     */
    static boolean accept(StaffTools tools, Wire.Frame frame) {
        if (frame.op().equals("DESK_TEXT") && frame.at(0).equals("staff223_art_details")) {
            if (tools.getClientProperty("artwork207") instanceof java.util.List<?> list) {
                for (var object : list) {
                    var panel = (StaffArtwork207) object;
                    // Each detail line is an encoded request id, a tab and an encoded detail, and
                    // lines with any other field count are skipped. Every row in every panel with
                    // a matching request id gets the decoded detail in column 8.
                    for (var line : frame.at(1).split("\n")) {
                        var values = line.split("\t", -1);
                        if (values.length != 2) continue;
                        var request = dec(values[0]);
                        for (int row = 0; row < panel.model.getRowCount(); row++)
                            if (request.equals(panel.model.getValueAt(row, 0)))
                                panel.model.setValueAt(dec(values[1]), row, 8);
                    }
                }
            }
            return true;
        }
        if (!frame.op().equals("DESK_TEXT") || !frame.at(0).equals("staff207_art")) return false;
        if (tools.getClientProperty("artwork207") instanceof java.util.List<?> list) {
            for (var object : list) {
                var panel = (StaffArtwork207) object;
                // The whole table is rebuilt on every list frame. Any selection and any detail
                // merged earlier are lost until the next details frame arrives.
                panel.model.setRowCount(0);
                for (var line : frame.at(1).split("\n")) {
                    if (line.isBlank()) continue;
                    var values = line.split("\t", -1);
                    // Lines with 8 fields leave the review-detail column empty, and all fields are
                    // decoded before filtering. For example, a line whose type decodes to
                    // certificate goes only to the panel with certificates set, while an avatar
                    // line goes only to the other panel.
                    if (values.length == 8 || values.length == 9) {
                        for (int i = 0; i < values.length; i++) values[i] = dec(values[i]);
                        if (panel.certificates == values[1].equals("certificate"))
                            panel.model.addRow(values);
                    }
                }
                // The count covers only the rows this panel kept after filtering by kind.
                panel.status.setText(panel.model.getRowCount() + " active requests. Select one to review.");
            }
        }
        return true;
    }
}
