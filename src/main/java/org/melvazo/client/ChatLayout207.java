/*
 * Gives a chat scroll pane a thin empty border, then refreshes its layout and the panel.
 */
package org.melvazo.client;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

final class ChatLayout207 {
  static void decorate(ClientPanel panel, JScrollPane pane){
    pane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    pane.revalidate();
    if(panel!=null) panel.repaint();
  }
}
