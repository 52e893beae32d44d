package org.melvazo.client;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

final class Hotkeys85 {
 // Numpad digits are treated as the top-row digit keys; only shift/ctrl/alt/meta modifiers are kept.
 static KeyStroke stroke(KeyEvent event){int code=event.getKeyCode(); if(code>=KeyEvent.VK_NUMPAD0&&code<=KeyEvent.VK_NUMPAD9)code=KeyEvent.VK_0+(code-KeyEvent.VK_NUMPAD0); return KeyStroke.getKeyStroke(code,event.getModifiersEx()&(KeyEvent.SHIFT_DOWN_MASK|KeyEvent.CTRL_DOWN_MASK|KeyEvent.ALT_DOWN_MASK|KeyEvent.META_DOWN_MASK));}}
