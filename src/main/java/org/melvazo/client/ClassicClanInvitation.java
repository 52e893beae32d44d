/*
 * Shows a clan invitation with Accept and Decline buttons. Each button reports its choice once per
 * click through the supplied Boolean consumer.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The caller's callback receives true for Accept and false for Decline. The panel never closes
 * itself, so dismissing it is left to the caller.
 */
final class ClassicClanInvitation extends JPanel { final JButton accept=new JButton("Accept"),decline=new JButton("Decline"); ClassicClanInvitation(String clan,Consumer<Boolean> answer){super(new BorderLayout(8,12)); setBackground(new Color(16,16,21)); setBorder(BorderFactory.createEmptyBorder(14,14,14,14)); setPreferredSize(new Dimension(320,130)); JTextArea text=new JTextArea("You have been invited to join the clan\n"+clan); text.setForeground(new Color(235,226,244)); text.setEditable(false); text.setOpaque(false); text.setLineWrap(true); text.setWrapStyleWord(true); text.setFont(new Font("Arial",Font.PLAIN,13)); add(text,BorderLayout.CENTER); JPanel buttons=new JPanel(new GridLayout(1,2,8,0)); buttons.setOpaque(false); buttons.add(accept); buttons.add(decline); add(buttons,BorderLayout.SOUTH); accept.addActionListener(e->answer.accept(true)); decline.addActionListener(e->answer.accept(false));}}
