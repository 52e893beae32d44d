/*
 * Adds drag, close and resize controls to the map dialog, and turns MAP_PIN frames into clickable
 * room links in party chat. decorate frames a dialog once, guarded by a root-pane property. shared
 * appends a styled line that carries a "mapRoom" attribute and installs one mouse listener per
 * chat pane, which reads that attribute back at the clicked offset.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.melvazo.map.RoomNumbers;
import org.melvazo.net.Wire;

/** Map dialog chrome (banner drag, close button, resize grip) and clickable shared-room links in party chat. */
final class MapWindow {
  /**
   * Returns false unless the window is a TitanDialog whose content pane is a LiveWorldMap, and
   * returns true at once if that dialog was already framed. The banner and grip come from map
   * client properties and are cast without checks, so both must be set before this runs.
   */
  static boolean decorate(Window window) {
    if (!(window instanceof TitanDialog dialog)
        || !(dialog.getContentPane() instanceof LiveWorldMap map)) return false;
    if (Boolean.TRUE.equals(dialog.getRootPane().getClientProperty("command-framed"))) return true;
    dialog.getRootPane().putClientProperty("command-framed", true);
    dialog.getRootPane().putClientProperty("titan.framed", true);
    JPanel banner = (JPanel) map.getClientProperty("command-banner");
    banner.setLayout(new BorderLayout());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 10)); buttons.setOpaque(false);
    buttons.add(dialog.lockControl100()); JButton close = new JButton("×");
    // Sending WINDOW_CLOSING lets the dialog's own close handling run.
    close.addActionListener(event -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    buttons.add(close); banner.add(buttons, BorderLayout.EAST);
    // Screen coordinates are used because the banner moves with the dialog. For example, a press
    // at (100,100) with the dialog at (300,200), dragged to (130,90), moves the dialog to
    // (330,190).
    MouseAdapter drag = new MouseAdapter() {
      Point start; Point location;
      @Override public void mousePressed(MouseEvent event) { start = event.getLocationOnScreen();
        location = dialog.getLocation(); }
      @Override public void mouseDragged(MouseEvent event) {
        // When locked100 is true, dragging does nothing; a drag with no recorded press is ignored
        // too.
        if (dialog.locked100() || start == null) return; Point current = event.getLocationOnScreen();
        dialog.setLocation(location.x + current.x - start.x, location.y + current.y - start.y);
      }
    };
    banner.addMouseListener(drag); banner.addMouseMotionListener(drag);
    JLabel grip = (JLabel) map.getClientProperty("atlas-grip"); grip.setCursor(
        Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)); MouseAdapter resize = new MouseAdapter() {
      Point start; Dimension size;
      @Override public void mousePressed(MouseEvent event) { start = event.getLocationOnScreen();
        size = dialog.getSize(); }
      @Override public void mouseDragged(MouseEvent event) {
        if (dialog.locked100() || start == null) return; Point current = event.getLocationOnScreen();
        // The size never drops below 760×480, however far the grip is dragged inward.
        dialog.setSize(Math.max(760, size.width + current.x - start.x),
            Math.max(480, size.height + current.y - start.y));
      }
    }; grip.addMouseListener(resize); grip.addMouseMotionListener(resize);
    return true;
  }

  /**
   * Ignores every op but MAP_PIN and does nothing when there is no "Party" pane. The link stores
   * the number from RoomNumbers.number for field 1, not the raw field.
   */
  static void shared(ClientPanel panel, ChannelChat chat, LiveWorldMap map,
      Wire.Frame frame, Runnable openMap) {
    if (!frame.op().equals("MAP_PIN")) return;
    LiveWorldMap view = NumberedMap.view(map); JTextPane pane = chat.panes.get("Party");
    if (pane == null) return; int display = RoomNumbers.number(Integer.parseInt(frame.at(1)));
    StyledDocument doc = pane.getStyledDocument(); SimpleAttributeSet attrs = new SimpleAttributeSet();
    attrs.addAttribute("mapRoom", display); StyleConstants.setForeground(attrs, new Color(213, 175, 246));
    StyleConstants.setUnderline(attrs, true); try { doc.insertString(doc.getLength(),
        frame.at(0) + " shared " + frame.at(2) + " · Show on map\n", attrs);
    } catch (BadLocationException e) { throw new IllegalStateException(e); }
    // The listener is added only once per pane; later links depend on it reading each line's
    // attribute.
    if (pane.getClientProperty("mapLinks") != null) return; pane.putClientProperty("mapLinks", true);
    pane.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent event) {
        if (!SwingUtilities.isLeftMouseButton(event)) return; int offset = pane.viewToModel2D(event.getPoint());
        // Offsets outside the text, including the end of the document, are ignored.
        if (offset < 0 || offset >= doc.getLength()) return;
        var found = doc.getCharacterElement(offset).getAttributes().getAttribute("mapRoom");
        // The map is opened first. A loaded view with that room selects it with follow off; any
        // other case passes the number to objective108.
        if (!(found instanceof Integer number)) return; openMap.run();
        if (view.loaded && view.nodes.containsKey(number)) {
          view.follow.setSelected(false); view.choose(view.nodes.get(number));
        } else view.objective108(number);
      }
    }); }
}
