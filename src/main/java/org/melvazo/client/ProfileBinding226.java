/*
 * Links profile editing and display to ClientPanel. save encodes text as URL-safe Base64 without
 * padding, so any text travels as one word, and sends it as a REALM_EVENT through the panel's
 * private send method. accept binds the profile to the client and forwards each frame; after
 * PROFILE_END it applies typography to the profile dialog on the event thread.
 */
package org.melvazo.client;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class ProfileBinding226 {
    static void save(ClientPanel client, String text) {
        try {
            Method send = ClientPanel.class.getDeclaredMethod("send", String.class, Object[].class);
            send.setAccessible(true);
            String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
                text.getBytes(StandardCharsets.UTF_8));
            // The cast makes the array a single argument, matching send's Object[] parameter.
            send.invoke(client, "REALM_EVENT", (Object) new Object[] { "profile_about226 " + encoded });
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static void accept(ClassicCharacterProfile profile, Wire.Frame frame, ClientPanel client) {
        profile.client = client;
        profile.accept(frame);
        if (frame.op().equals("PROFILE_END")) {
            SwingUtilities.invokeLater(() -> WindowTypography226.apply(
                (JDialog) ProClient176.field(client, "profileDialog")));
        }
    }
}
