/*
 * Keeps overlay state for each panel from PRO_VISUAL frames and paints it over the panel's top
 * strip. frame() stores the art names and deadlines and runs an 80 ms repaint timer while an
 * arrival or celebration is live. paint() draws the estate around the edges and the banner, then
 * either the celebration or the arrival, each fading out over its last 700 ms.
 */
package org.melvazo.client;

import org.melvazo.net.Wire;

/** Arrival, celebration, estate and banner overlays drawn on the client panel. */
final class ProVisual176 {
    /**
     * Weak keys let a discarded panel be collected; trail and regions are static, so every panel
     * shares the values of the latest frame.
     */
    static final java.util.Map<ClientPanel, ProVisual176> ALL = new java.util.WeakHashMap<>();
    static boolean trail;
    static java.util.Set<String> regions = java.util.Set.of();

    String room = "";
    String arrival = "";
    String celebration = "";
    String estate = "";
    String banner = "";
    long arrivalUntil;
    long celebrationUntil;
    javax.swing.Timer timer;

    static boolean frame(ClientPanel client, Wire.Frame frame) {
        if (!frame.op().equals("PRO_VISUAL")) return false;
        ProVisual176 state = ALL.computeIfAbsent(client, ignored -> new ProVisual176());
        trail = Boolean.parseBoolean(frame.at(0));
        // Field 6 is optional and split on newlines; duplicate names collapse into one set entry.
        regions = frame.fields().size() > 6 ? java.util.Set.copyOf(
                java.util.Arrays.asList(frame.at(6).split("\n"))) : java.util.Set.of();
        Wire.Frame enter = (Wire.Frame) ProClient176.field(client, "room");
        String current = enter == null ? "" : enter.at(0);
        state.arrival = frame.at(1);
        // The 4-second arrival window restarts only when the room changes, so resending the same
        // room updates the art but not the timing.
        if (!current.equals(state.room)) {
            state.room = current;
            state.arrivalUntil = System.currentTimeMillis() + 4000L;
        }
        state.celebration = frame.at(2);
        // Unlike arrivalUntil, this deadline is taken from the frame as absolute epoch
        // milliseconds.
        state.celebrationUntil = Long.parseLong(frame.at(3));
        state.estate = frame.at(4);
        state.banner = frame.at(5);
        // Created once per state; it stops itself once both deadlines have passed, and later
        // frames start it again.
        java.lang.ref.WeakReference<ClientPanel> owner = new java.lang.ref.WeakReference<>(client);
        if (state.timer == null) state.timer = new javax.swing.Timer(80, event -> {
            ClientPanel panel = owner.get();
            if (panel != null) panel.repaint();
            if (panel == null || System.currentTimeMillis() > Math.max(state.arrivalUntil, state.celebrationUntil))
                state.timer.stop();
        });
        if (!state.arrival.isEmpty() && state.arrivalUntil > System.currentTimeMillis()
                || state.celebrationUntil > System.currentTimeMillis()) state.timer.start();
        client.repaint();
        return true;
    }

    /**
     * Calls a no-argument ClientPanel method by reflection and expects an Integer result; a
     * missing method surfaces as IllegalStateException.
     */
    static int metric(ClientPanel client, String name) {
        try {
            java.lang.reflect.Method method = ClientPanel.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return (Integer) method.invoke(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Image names follow a fixed pattern, for example type "banner" and art "red" load
     * fx-pro176-banner-red.png; a missing image draws nothing, and the alpha is applied to a copy
     * so it never leaks into the caller's graphics.
     */
    static void draw(ClassicSkin skin, java.awt.Graphics2D graphics, String type, String art,
            int x, int y, int width, int height, float alpha) {
        java.awt.image.BufferedImage image = skin.image("fx-pro176-" + type + "-" + art + ".png");
        if (image == null) return;
        java.awt.Graphics2D copy = (java.awt.Graphics2D) graphics.create();
        copy.setComposite(java.awt.AlphaComposite.SrcOver.derive(alpha));
        copy.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        copy.drawImage(image, x, y, width, height, null);
        copy.dispose();
    }

    static void paint(ClientPanel client, java.awt.Graphics2D graphics) {
        ProVisual176 state = ALL.get(client);
        // Only an explicit FALSE property turns effects off; an absent property leaves them on.
        if (state == null || Boolean.FALSE.equals(client.getClientProperty("proEffects176"))) return;
        // The strip starts at x 184 and ends six pixels left of mapLeft, for example mapLeft 700
        // gives width 510.
        int left = 184, top = 5, width = metric(client, "mapLeft") - 190, height = metric(client, "topHeight") - 7;
        if (width < 1 || height < 1) return;
        ClassicSkin skin = (ClassicSkin) ProClient176.field(client, "skin");
        java.awt.Graphics2D clip = (java.awt.Graphics2D) graphics.create();
        clip.clipRect(left, top, width, height);
        if (!state.estate.isEmpty()) {
            java.awt.Graphics2D background = (java.awt.Graphics2D) clip.create();
            java.awt.geom.Area outside = new java.awt.geom.Area(new java.awt.Rectangle(left, top, width, height));
            outside.subtract(new java.awt.geom.Area(new java.awt.geom.Rectangle2D.Double(
                    left + width * .12, top + height * .14, width * .76, height * .72))); // leave the centre clear
            background.clip(outside);
            draw(skin, background, "estate", state.estate, left, top, width, height, .9f);
            background.dispose();
        }
        if (!state.banner.isEmpty()) draw(skin, clip, "banner", state.banner, left + 44, top + 12, 34, 78, 1f);
        long now = System.currentTimeMillis();
        // A live celebration takes priority over an arrival. Alpha stays full until the last 700
        // ms and then falls linearly; 350 ms left gives visible 0.5 and alpha 0.325.
        if (state.celebrationUntil > now && !state.celebration.isEmpty()) {
            float visible = (float) Math.min(1d, (state.celebrationUntil - now) / 700d);
            draw(skin, clip, "celebration", state.celebration, left + width / 8, top + height / 8,
                    width * 3 / 4, height * 3 / 4, .65f * visible);
        } else if (state.arrivalUntil > now && !state.arrival.isEmpty()) {
            // The arrival icon is square, capped at 110 px or a third of the strip height.
            int size = Math.min(110, height / 3);
            float visible = (float) Math.min(1d, (state.arrivalUntil - now) / 700d);
            // Drawn centred horizontally near the bottom edge.
            draw(skin, clip, "arrival", state.arrival, left + (width - size) / 2, top + height - size - 12,
                    size, size, .65f * visible);
        }
        clip.dispose();
    }
}
