/*
 * Sidebar navigation that replaces tab strips on the v130 service pages. sidebar() is a transparent
 * column that closes up around hidden entries, button() a full-width StaffStyle130.Nav entry that
 * runs its action, and hideTabs() takes away a tabbed pane's strip so its pages change only
 * through such buttons. A Tabs pane keeps its strip hidden once hideTabs has run, even when the
 * theme later installs its own tab UI; until then it is an ordinary tabbed pane.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

final class ServiceNavigation130 {
    private ServiceNavigation130() { }

    static JPanel sidebar() {
        final JPanel sidebar = new JPanel(); sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setOpaque(false); sidebar.setAlignmentX(Component.LEFT_ALIGNMENT); return sidebar; }

    static JButton button(final String label, final Runnable action) {
        final JButton button = new StaffStyle130.Nav(label, action); button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height)); return button; }

    static void hideTabs(final JTabbedPane tabs) { if (!(tabs.getUI() instanceof Stripless)) tabs.setUI(new Stripless()); }

    static class Tabs extends JTabbedPane {
        /** Refuses any other UI once the strip is hidden. */
        @Override public void setUI(final TabbedPaneUI ui) { if (!(getUI() instanceof Stripless)) super.setUI(ui); }
    }

    /** Tab UI with no tab area and no content border: only the selected page is shown. */
    private static final class Stripless extends BasicTabbedPaneUI {
        @Override protected int calculateTabAreaHeight(final int placement, final int runs, final int height) { return 0; }
        @Override protected int calculateTabAreaWidth(final int placement, final int runs, final int width) { return 0; }
        @Override protected int calculateTabHeight(final int placement, final int index, final int fontHeight) { return 0; }
        @Override protected int calculateTabWidth(final int placement, final int index, final FontMetrics metrics) { return 0; }
        @Override protected Insets getContentBorderInsets(final int placement) { return new Insets(0, 0, 0, 0); }
        @Override protected void paintTabArea(final Graphics g, final int placement, final int selected) { }
        @Override protected void paintContentBorder(final Graphics g, final int placement, final int selected) { }
    }
}
