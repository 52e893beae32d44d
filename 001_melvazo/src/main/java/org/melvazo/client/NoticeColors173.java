/*
 * Returns gold for messages that contain the daily adventure heading, otherwise the colour already
 * assigned.
 */
package org.melvazo.client;

import java.awt.Color;

/** Shows the daily adventure notice in gold. */
final class NoticeColors173 {
    static Color color(String message,Color assigned){
        return message.contains("Today's adventures:")?new Color(255,220,90):assigned;
    }
}
