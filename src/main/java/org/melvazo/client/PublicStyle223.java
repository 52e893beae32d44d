/*
 * Restyles existing Swing views from wire frames. row colours and adds tooltips to the row's
 * labels whose text begins with the frame's first field, and profile adds a subtitle and colour to
 * a profile heading's HTML. Frames of the wrong shape leave the view unchanged.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

/** Applies public colour and tooltip metadata to rows and profile headings. */
final class PublicStyle223 {
    static JPanel row(JPanel row, Wire.Frame frame) {
        // Colour and tooltip sit at fields 14 and 15, so a frame needs at least 16 fields.
        if (frame.fields().size() < 16) return row;
        String color = frame.at(14), tooltip = frame.at(15);
        for (Component component : row.getComponents()) {
            if (component instanceof JLabel label && label.getText() != null
                    && label.getText().startsWith(frame.at(0) + " [")) {
                // Only six-digit hex colours such as #A0B1C2 are applied, so Color.decode never
                // sees a malformed value.
                if (color.matches("#[0-9a-fA-F]{6}")) label.setForeground(Color.decode(color));
                if (!tooltip.isBlank()) label.setToolTipText(tooltip);
            }
        }
        // The new tooltip goes first; an existing row tooltip is kept after a " | " separator.
        if (!tooltip.isBlank()) row.setToolTipText(tooltip + (row.getToolTipText() == null ? "" : " | " + row.getToolTipText()));
        return row;
    }

    static void profile(ClassicCharacterProfile profile, Wire.Frame frame) {
        if (!frame.op().equals("PROFILE_STYLE") || frame.fields().size() != 2) return;
        String subtitle = frame.at(0), color = frame.at(1), html = profile.heading.getText();
        if (html == null) return;
        if (!subtitle.isBlank()) html = html.replace("</h2>", "</h2><i>" + ClassicCharacterProfile.html(subtitle) + "</i><br>");
        if (color.matches("#[0-9a-fA-F]{6}")) html = html.replace("<h2>", "<h2 style='color:" + color + "'>");
        profile.heading.setText(html);
        profile.revalidate(); profile.repaint();
    }
}
