/*
 * Styles ClassicLogin and places its children at absolute bounds. install() swaps in this layout,
 * then sets sizes, fonts and button texts and restyles the HTML help page. The constructor finds
 * the unnamed labels and buttons only once, so it must run after the owner's children are added.
 * layoutContainer recomputes every bound from the current size on each pass.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

/** Lays out the classic login with the page on the left and the sign-in controls on the right. */
final class LoginLayout209 implements LayoutManager {
    final ClassicLogin owner; JLabel identityLabel; JLabel passwordLabel; JButton logo; JButton forgot;
    /**
     * A matching label must not be the status label. Any button with an icon counts as the logo.
     * When several components match, the last one found is kept. Any that stay null are skipped
     * during layout.
     */
    LoginLayout209(ClassicLogin owner) { this.owner=owner; for(Component child:owner.getComponents()) { if(child instanceof JLabel label&&label!=owner.status) { if(label.getText().startsWith("Email")) identityLabel=label; else if("Password".equals(label.getText())) passwordLabel=label; } if(child instanceof JButton button) { if(button.getIcon()!=null) logo=button; if(button.getText()!=null&&button.getText().contains("Forgot")) forgot=button; } } }
    /**
     * The cast assumes the editor holds an HTMLDocument. The caret and the viewport are both reset
     * so the rewritten page shows from its top.
     */
    static void install(ClassicLogin owner) { owner.setLayout(new LoginLayout209(owner)); owner.setPreferredSize(new Dimension(920,560)); owner.setMinimumSize(new Dimension(750,480)); owner.options.setText("CONNECTION HELP"); owner.registration.setText("CREATE ACCOUNT"); owner.sign.setFont(new Font("Dialog",Font.BOLD,14)); owner.password.setFont(new Font("Dialog",Font.PLAIN,15)); owner.name.setFont(new Font("Dialog",Font.PLAIN,15)); owner.savedNames.setFont(new Font("Dialog",Font.PLAIN,15)); owner.status.setFont(new Font("Dialog",Font.PLAIN,13)); for(Component child:owner.page.getComponents()) if(child instanceof JScrollPane scroll&&scroll.getViewport().getView() instanceof JEditorPane page) { page.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,Boolean.TRUE); page.setForeground(TitanTheme.TEXT); page.setFont(new Font("Dialog",Font.PLAIN,14)); ((HTMLDocument)page.getDocument()).getStyleSheet().addRule("body { color: #e2dcd2; font-family: sans-serif; font-size: 14px; }"); page.setText(page.getText().replace("REGISTRATION","CREATE ACCOUNT")); page.setCaretPosition(0); scroll.getViewport().setViewPosition(new Point(0,0)); } }
    @Override public void addLayoutComponent(String name,Component component) {}
    @Override public void removeLayoutComponent(Component component) {}
    /**
     * Fixed sizes, independent of the children, matching the ones install() sets on the owner.
     */
    @Override public Dimension preferredLayoutSize(Container parent) { return new Dimension(920,560); }
    @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(750,480); }
    /**
     * The right panel is width/3 clamped to 245–310. At width 920 the panel is 306, so x = 590 and
     * pageRight = 566, giving the page 542 × 388 at height 560. The controls stack at fixed y
     * values from 22 to 394. The registration and status rows are pinned to the bottom edge.
     */
    @Override public void layoutContainer(Container parent) { owner.registration.setText("CREATE ACCOUNT"); int width=parent.getWidth(); int height=parent.getHeight(); int panel=Math.max(245,Math.min(310,width/3)); int x=width-panel-24; int pageRight=x-24; owner.page.setBounds(24,62,Math.max(220,pageRight-24),Math.max(260,height-172)); for(Component child:owner.page.getComponents()) if(child instanceof JScrollPane) child.setBounds(0,0,owner.page.getWidth(),owner.page.getHeight()); if(logo!=null) logo.setBounds(x+(panel-92)/2,22,92,86); if(identityLabel!=null) identityLabel.setBounds(x,118,panel,24); owner.savedNames.setBounds(x,144,panel,34); if(passwordLabel!=null) passwordLabel.setBounds(x,188,panel,24); owner.password.setBounds(x,214,panel,34); owner.remember.setBounds(x,258,panel,28); owner.sign.setBounds(x,300,panel,38); owner.options.setBounds(x,350,panel,34); if(forgot!=null) forgot.setBounds(x,394,panel,28); owner.registration.setBounds(24,height-94,Math.min(pageRight-24,260),36); owner.status.setBounds(24,height-49,width-48,36); }
}
