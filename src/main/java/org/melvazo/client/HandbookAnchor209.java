/*
 * Changes the help article's text size by a step while keeping the reader's place. It records the
 * document position at the viewport's top-left and how far the view sits below that line's top,
 * saves and re-renders at the new size, then on a later event scrolls so that position is at the
 * same offset again.
 */
package org.melvazo.client;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class HandbookAnchor209 {
    static void resize(final RealmHelp help, int delta) {
        // Clamped to 16..28: 27 + 2 gives 28, and 28 + 2 also gives 28, which equals the current
        // size, so nothing happens.
        int target = Math.max(16, Math.min(28, help.textSize + delta));
        if (target == help.textSize) return;
        JViewport viewport = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, help.article);
        Point origin = viewport == null ? new Point() : viewport.getViewPosition();
        Point probe = new Point(origin.x, origin.y);
        // viewToModel2D can return -1, which is raised to position 0.
        int startPosition = Math.max(0, help.article.viewToModel2D(probe));
        int lineOffset = 0;
        try {
            Rectangle2D line = help.article.modelToView2D(startPosition);
            // For example, a view at y = 130 over a line starting at 120 gives an offset of 10.
            if (line != null) lineOffset = origin.y - (int)line.getY();
        } catch (BadLocationException ignored) {
        }
        help.textSize = target;
        help.savePreferences();
        help.render();
        final int anchorPosition = startPosition;
        final int anchorLineOffset = lineOffset;
        final Document document = help.article.getDocument();
        final RealmHelp.Topic topic = help.selected;
        SwingUtilities.invokeLater(() -> {
            // The restore is abandoned if rendering replaced the document, the topic changed,
            // another resize happened, or there is no viewport.
            if (help.article.getDocument() != document || help.selected != topic
                    || help.textSize != target || viewport == null) return;
            help.article.revalidate();
            viewport.validate();
            try {
                int position = Math.min(anchorPosition, document.getLength());
                Rectangle2D line = help.article.modelToView2D(position);
                if (line == null) return;
                // A view that was at the very top stays at the top.
                int y = origin.y == 0 ? 0 : (int)line.getY() + anchorLineOffset;
                // The position is limited to the largest possible scroll offset, so a shorter
                // article never leaves blank space at the bottom.
                int maximum = Math.max(0, help.article.getHeight() - viewport.getExtentSize().height);
                viewport.setViewPosition(new Point(origin.x,
                    Math.max(0, Math.min(maximum, y))));
            } catch (BadLocationException ignored) {
            }
        });
    }
}
