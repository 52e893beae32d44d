/*
 * Switches a Swing frame between its normal scaled layout and a black stage that fills the whole
 * monitor, toggled by Alt+Enter. install stores one instance in the root pane's client property
 * under KEY and binds the key stroke, and toggle looks that instance up again. change flips the
 * mode, hides or restores the shell's north bar, and wraps the shell in a ScreenFit60 layer scaled
 * to the new size. previous holds the frame bounds from before the switch to the stage, so
 * switching back restores them.
 */
package org.melvazo.client;

/**
 * Toggles between the retained skin-sized window and a borderless stage that fits the current monitor.
 */
final class WindowMode87 {
    static final String KEY = "titan.windowMode87";
    final javax.swing.JFrame frame;
    final javax.swing.JComponent shell;
    final java.awt.Dimension design;
    final java.awt.Component bar;
    java.awt.Rectangle previous;
    boolean borderless;

    WindowMode87(javax.swing.JFrame frame, javax.swing.JComponent shell, java.awt.Dimension design) {
        this.frame = frame;
        this.shell = shell;
        this.design = new java.awt.Dimension(design);
        // The bar is captured once, at construction. It is null when the shell has no BorderLayout
        // or has nothing in its NORTH slot, and then no height is subtracted.
        this.bar = shell.getLayout() instanceof java.awt.BorderLayout layout
                ? layout.getLayoutComponent(java.awt.BorderLayout.NORTH) : null;
    }

    /** Installs an Alt+Enter toggle on the frame, once per frame. */
    static void install(javax.swing.JFrame frame, javax.swing.JComponent shell, java.awt.Dimension design) {
        // A second install on the same frame returns here and keeps the first shell and design.
        if (frame.getRootPane().getClientProperty(KEY) != null) return;
        frame.getRootPane().putClientProperty(KEY, new WindowMode87(frame, shell, design));
        frame.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(javax.swing.KeyStroke.getKeyStroke("alt ENTER"), "borderless87");
        frame.getRootPane().getActionMap().put("borderless87", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent action) { toggle(frame); }
        });
    }

    /** Toggles the mode installed on the frame, if any. */
    static void toggle(javax.swing.JFrame frame) {
        if (frame.getRootPane().getClientProperty(KEY) instanceof WindowMode87 mode) mode.change();
    }

    void change() {
        borderless = !borderless;
        if (borderless) {
            previous = frame.getBounds();
            if (bar != null) bar.setVisible(false);
            java.awt.Rectangle monitor = frame.getGraphicsConfiguration().getBounds();
            // Because the bar is hidden, its height is removed before scaling. For example, a
            // design of 800x600 with a 40-pixel bar on a 1920x1080 monitor gives 800x560 and a
            // scale of min(2.4, 1.93) = 1.93.
            java.awt.Dimension chromeless = new java.awt.Dimension(design.width,
                    design.height - (bar == null ? 0 : bar.getPreferredSize().height));
            double scale = Math.min(monitor.width / (double) chromeless.width,
                    monitor.height / (double) chromeless.height);
            // GridBagLayout with default constraints centres the single scaled layer, and the
            // black background fills the bands left on either side.
            javax.swing.JPanel stage = new javax.swing.JPanel(new java.awt.GridBagLayout());
            stage.setBackground(java.awt.Color.BLACK);
            stage.add(ScreenFit60.layer(shell, chromeless, scale));
            frame.setContentPane(stage);
            frame.setBounds(monitor);
        } else {
            if (bar != null) bar.setVisible(true);
            // The scale comes from the restored bounds. For example, previous 1200x900 with a
            // design of 800x600 gives 1.5.
            double scale = Math.min(previous.width / (double) design.width,
                    previous.height / (double) design.height);
            frame.setContentPane(ScreenFit60.layer(shell, design, scale));
            frame.setBounds(previous);
        }
        frame.validate();
        // Calling doLayout down the whole tree, parent before children, makes each nested
        // container lay out again at its new size after the content pane is swapped.
        layout(shell);
        frame.repaint();
    }

    static void layout(java.awt.Container container) {
        container.doLayout();
        for (java.awt.Component child : container.getComponents())
            if (child instanceof java.awt.Container nested) layout(nested);
    }
}
