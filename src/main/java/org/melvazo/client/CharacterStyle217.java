/*
 * Keeps per-client character style state, driven by server frames that receive handles: a
 * STYLE_BEGIN/STYLE_OPTION/STYLE_END sequence fills the option list and then opens the style
 * dialog, PLAYER_STYLE frames record each player's name colour, title and trail theme, and
 * SHOP_STYLE frames set the current room's border and banner. The dialog's buttons send a single
 * request at a time through send, guarded by busy until the next STYLE_BEGIN or an ERROR frame
 * arrives. The static drawName, tips and paint hooks read this stored state while the client
 * paints, and a Swing timer keeps repainting while an animation is active.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class CharacterStyle217 {
    static final String[] THEMES = {"none", "amethyst", "sapphire", "emerald", "gold"};
    /**
     * Weak keys let a client panel's style state be garbage-collected along with that panel.
     */
    static final Map<ClientPanel, CharacterStyle217> ALL = new WeakHashMap<>();
    final ClientPanel client; final List<Wire.Frame> options = new ArrayList<>();
    final Map<String, Wire.Frame> players = new HashMap<>();
    /**
     * busy and pending track the one request in flight and the button disabled for it.
     */
    Wire.Frame shop; TitanDialog dialog; boolean busy; JButton pending;
    javax.swing.Timer timer; long trailUntil; String room = "";

    CharacterStyle217(ClientPanel client) { this.client = client; }

    /**
     * Returns true only for style frames, which it consumes. ERROR frames unlock the pending
     * button but return false, so other handlers still see them.
     */
    static boolean receive(ClientPanel client, Wire.Frame frame) {
        String op = frame.op();
        if (!op.startsWith("STYLE_") && !op.equals("PLAYER_STYLE")
                && !op.equals("SHOP_STYLE")) {
            if (op.equals("ERROR")) { CharacterStyle217 style = ALL.get(client);
                if (style != null) { style.busy = false;
                    if (style.pending != null) style.pending.setEnabled(true); } }
            return false;
        }
        // State is created on the first style frame for a client; unknown STYLE_ ops still create
        // it and count as handled.
        CharacterStyle217 style = ALL.computeIfAbsent(client, CharacterStyle217::new);
        // A new option list also ends any request in flight, since the server answers a change by
        // resending the list.
        switch (op) { case "STYLE_BEGIN" -> { style.options.clear(); style.busy = false;
                style.pending = null; } case "STYLE_OPTION" -> style.options.add(frame);
            case "STYLE_END" -> style.show();
            case "PLAYER_STYLE" -> style.players.put(frame.at(0), frame);
            case "SHOP_STYLE" -> { String room = frame.at(0);
                // Changing rooms starts a short trail animation
                if (!style.room.isEmpty() && !room.equals(style.room)) style.trailUntil =
                        System.currentTimeMillis() + 1_200;
                style.room = room; style.shop = frame;
                // One timer per client, ticking every 80 ms. It repaints while a banner theme is
                // set or a trail is running, and otherwise stops itself; later SHOP_STYLE frames
                // restart it.
                if (style.timer == null) style.timer = new javax.swing.Timer(80, event -> {
                    if (client.isDisplayable() && style.shop != null
                            && (!style.shop.at(2).isEmpty() || System.currentTimeMillis()
                            <= style.trailUntil)) client.repaint(); else style.timer.stop(); });
                if (client.isDisplayable()) style.timer.start(); client.repaint(); }
            default -> {} }
        return true;
    }

    /**
     * Asks the server for the option list, whose reply ends in STYLE_END and so opens the dialog.
     */
    static void open(ClientPanel client) { GroupWindow209.send(client, "\\style217"); }

    void send(JButton button, String category, String value) {
        // Drops clicks while a request is pending; busy clears on STYLE_BEGIN or ERROR.
        if (busy) return; busy = true; pending = button; button.setEnabled(false);
        GroupWindow209.send(client, "\\style217 " + category + " " + value);
    }

    JPanel content() {
        JPanel board = new JPanel(); board.setLayout(new BoxLayout(board, BoxLayout.Y_AXIS));
        board.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Fields used per option: 0 category, 1 name, 2 unlocked flag, 3 current value, 4
        // description, 5 image key.
        for (Wire.Frame option : options) { JPanel card = new JPanel(new BorderLayout(10, 8));
            card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1,
                    0, new Color(100, 80, 120)), BorderFactory.createEmptyBorder(10, 2, 10, 2)));
            JTextArea text = new JTextArea(option.at(1) + "\n" + option.at(4));
            text.setEditable(false); text.setLineWrap(true); text.setWrapStyleWord(true);
            text.setOpaque(false); text.setRows(3); card.add(text, BorderLayout.CENTER);
            JLabel icon = new JLabel(); BufferedImage image = ((ClassicSkin) ProClient176
                    .field(client, "skin")).image(option.at(5)); if (image != null)
                icon.setIcon(new ImageIcon(image.getScaledInstance(64, 64, Image.SCALE_SMOOTH)));
            card.add(icon, BorderLayout.WEST);
            JPanel action = new JPanel(new BorderLayout(8, 4));
            if (option.at(0).equals("wrap")) action.add(new JLabel("Choose wrapping and your message in" +
                    " the Buy as gift order form."));
            else if (Boolean.parseBoolean(option.at(2))) { JButton save = new JButton(option.at(0)
                        .equals("title") ? "Save title" : "Apply");
                if (option.at(0).equals("title")) { JTextField title = new JTextField(option.at(3), 24);
                    title.setToolTipText("Custom title, up to 24 characters. Staff role names are reserved.");
                    action.add(title, BorderLayout.CENTER); save.addActionListener(event ->
                            send(save, "title", title.getText().strip().isEmpty() ? "none"
                            : Base64.getUrlEncoder().withoutPadding().encodeToString(title.getText()
                            .strip().getBytes(StandardCharsets.UTF_8)))); }
                else { JComboBox<String> theme = new JComboBox<>(THEMES); theme.setSelectedItem(option
                        .at(3).isEmpty() ? "none" : option.at(3)); action.add(theme, BorderLayout.CENTER);
                    save.addActionListener(event -> send(save, option.at(0), (String)
                            theme.getSelectedItem())); } action.add(save, BorderLayout.EAST); }
            else action.add(new JLabel("Unlock this item in the Pro Shop first."));
            card.add(action, BorderLayout.SOUTH); card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
            board.add(card); } TitanTheme.apply(board); return board; }

    void show() {
        // The dialog is reused while it is still displayable; once closed and disposed, a new one
        // is built. Its contents are always rebuilt from the latest options.
        if (dialog == null || !dialog.isDisplayable()) { dialog = new TitanDialog(SwingUtilities.getWindowAncestor(client),
                "Character style"); dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setSize(680, 650); dialog.setLocationRelativeTo(client); } JScrollPane scroll =
                new JScrollPane(content());
        scroll.getVerticalScrollBar().setUnitIncrement(24); ServiceWindow226.set(dialog, scroll);
        dialog.setVisible(true); }

    /**
     * Colours a player's label with field 2 of that player's style, read through Color.decode, so
     * "#FF8800" works. Mobs and concealed players keep the current colour, as does an unparsable
     * value. The previous colour is restored after drawing.
     */
    static void drawName(Graphics2D graphics, String label, int x, int y, ClientPanel client,
                         Wire.Frame player) { CharacterStyle217 css = ALL.get(client);
        Color previous = graphics.getColor(); if (css != null && !player.op().equals("MOB")
                && !player.fields().contains("lot193:concealed")) {
            Wire.Frame style = css.players.get(player.at(0));
            if (style != null && !style.at(2).isEmpty()) try { graphics.setColor(Color.decode(style.at(2))); }
                catch (NumberFormatException ignored) {} }
        graphics.drawString(label, x, y); graphics.setColor(previous); }

    static void tips(ClientPanel client, Wire.Frame player) { CharacterStyle217 css = ALL.get(client);
        // Only players with a non-blank title in field 1 get it added to their tooltip.
        if (css == null || player.op().equals("MOB") || player.fields().contains("lot193:concealed")) return;
        Wire.Frame style = css.players.get(player.at(0)); if (style == null || style.at(1).isBlank()) return;
        @SuppressWarnings("unchecked") var targets = (Map<Rectangle, String>)
                ProClient176.field(client, "portraitTargets");
        @SuppressWarnings("unchecked") var tips = (Map<Rectangle, String>)
                ProClient176.field(client, "portraitTips"); String text = style.at(1)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The marker keeps the title from being appended to the same tooltip twice
        for (var entry : targets.entrySet()) if (entry.getValue().equals("player:" + player.at(0))) {
            // If a tooltip has no closing html tag, the replace changes nothing and no title is
            // added.
            var tip = tips.get(entry.getKey()); if (tip != null && !tip.contains("<!--style217-->"))
                tips.put(entry.getKey(), tip.replace("</html>", "<br><!--style217-->"
                        + "<i>" + text + "</i></html>")); } }

    static void paint(ClientPanel client, Graphics2D graphics) {
        // Effects are off only when the client property is exactly Boolean.FALSE; when it is unset
        // they still draw.
        CharacterStyle217 css = ALL.get(client); if (css == null
                || Boolean.FALSE.equals(client.getClientProperty("proEffects176")))
            return;
        // Draws into the top strip left of the map: with mapLeft 700 the width is 510.
        int x = 184, y = 5, width = ProVisual176.metric(client, "mapLeft") - 190,
                height = ProVisual176.metric(client, "topHeight") - 7;
        if (width < 1 || height < 1) return;
        Wire.Frame room = (Wire.Frame) ProClient176.field(client, "room");
        if (room == null) return;
        // A copy of the graphics is clipped so nothing spills outside the strip, and disposing it
        // leaves the caller's graphics unchanged.
        Graphics2D layer = (Graphics2D) graphics.create();
        layer.clipRect(x, y, width, height); long now = System.currentTimeMillis();
        // Shop styling applies only while the frame's room matches the room being shown.
        if (css.shop != null && css.shop.at(0).equals(room.at(0))) {
            if (!css.shop.at(1).isEmpty()) { layer.setColor(colour(css.shop.at(1)));
                layer.setStroke(new BasicStroke(3)); layer.drawRect(x + 5, y + 5, width - 11, height - 11);
                layer.setStroke(new BasicStroke()); layer.drawRect(x + 11, y + 11, width - 23, height - 23); }
            // Banner width is capped at 240 and centred: with width 510, left = 184 + (510 - 240)
            // / 2 = 319.
            if (!css.shop.at(2).isEmpty()) { int banner = Math.min(240, width - 40),
                    left = x + (width - banner) / 2;
                layer.setColor(new Color(22, 13, 36, 230)); layer.fillRoundRect(left, y + 18,
                        banner, 36, 8, 8);
                Color glow = colour(css.shop.at(2)); layer.setColor(new Color(glow.getRed(),
                        glow.getGreen(), glow.getBlue(), (int) (180 + 60 * Math.sin(now / 500.0))));
                layer.drawRoundRect(left, y + 18, banner, 36, 8, 8); layer.setFont(new Font(
                        "Georgia", Font.BOLD, 14)); String line = room.at(1);
                // Shortens the room name until it fits, ending in "…": "abcdef" becomes "abcd…",
                // then "abc…", and so on, stopping at two characters.
                while (line.length() > 2 && layer.getFontMetrics().stringWidth(line) > banner - 16)
                    line = line.substring(0, line.length() - 2) + "…";
                layer.drawString(line, left + (banner - layer.getFontMetrics().stringWidth(line)) / 2, y + 41); } }
        Wire.Frame self = (Wire.Frame) ProClient176.field(client, "self");
        Wire.Frame style = self == null ? null : css.players.get(self.at(0));
        if (style != null && !style.at(3).isEmpty() && css.trailUntil > now) { Color glow = colour(style.at(3));
            layer.setFont(new Font("Dialog", Font.BOLD, 16)); for (int i = 0; i < 6; i++) {
                // Alpha is the remaining share of the 1,200 ms trail times a per-glyph cap of 240
                // down to 115; with 600 ms left the lowest glyph gets 120.
                int alpha = (int) (Math.max(0, Math.min(1, (css.trailUntil - now) / 1200.0)) * (240 - i * 25));
                layer.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), alpha));
                // Six stars zigzag left and right of centre, climbing 12 pixels each.
                layer.drawString("✦", x + width / 2 + (i % 2 == 0 ? -12 : 10), y + height - 18 - i * 12); } }
        layer.dispose(); }

    /**
     * Maps a theme name to a colour; amethyst and every unknown name, "none" included, get the
     * default purple.
     */
    static Color colour(String value) { return switch (value) { case "sapphire" -> new Color(128, 200, 255);
        case "emerald" -> new Color(128, 224, 172); case "gold" -> new Color(239, 205, 125);
        default -> new Color(197, 140, 255); }; }
}
