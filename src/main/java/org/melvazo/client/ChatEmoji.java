/*
 * Shows chat emoji as small icons and gives the player ways to type them. SYMBOLS and NAMES are
 * parallel arrays: entries 0 to 55 are emoji characters cut from one atlas, and entries from 56 on
 * are colon shortcodes whose artwork comes from other files. icon() turns a symbol into a cached
 * 28x28 image, and insert() writes chat text with every known symbol swapped for its icon, then
 * marks links. button(), show() and expand() cover keyboard, picker and typed-shortcut entry.
 * Calling load() first sets the folder images are read from; without it the "ds.home" property is
 * used.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class ChatEmoji {
  /**
   * The position in this array is the key everywhere: it picks the atlas or sheet cell, the
   * matching NAMES entry and the Ctrl+Alt digit shortcut. Reordering entries moves both artwork
   * and bindings. Entries from 56 on are their own shortcode text, and insert() looks for them
   * only at a colon.
   */
  static final String[] SYMBOLS = { "\u263a", "\ud83d\ude00", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude09", "\ud83d\ude0d", "\ud83d\ude0e", "\ud83d\ude22", "\ud83d\ude21", "\ud83d\ude2e", "\ud83d\ude34", "\ud83d\ude08", "\u2764", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f", "\ud83c\udf89", "\u2694", "\ud83d\udd25", "\u2744", "\u26a1", "\u2600", "\u263e", "\ud83d\udc80", "\u262f", "\u271d", "\u2625", "\ud83d\udd31", "\ud83d\udee1", "\ud83d\udc51", "\ud83c\udff9", "\ud83e\ude93", "\ud83d\udd28", "\ud83d\udde1", "\ud83d\udc09", "\ud83d\udc3a", "\ud83e\udd8a", "\ud83d\udc3e", "\ud83c\udf39", "\ud83c\udf40", "\ud83d\udc8e", "\ud83e\ude99", "\ud83c\udfa3", "\ud83c\udf31", "\ud83e\uddea", "\ud83d\udcdc", "\ud83d\udd11", "\ud83c\udff0", "\ud83d\udea2", "\ud83e\uddd9", "\ud83d\udc7b", "\ud83d\ude4f", "\ud83d\udcaa", "\ud83c\udf7b", "\ud83e\udd1d", "\ud83d\udc94",
      ":skullsmile:", ":wispgrin:", ":impbeam:", ":skulllaugh:", ":impwink:", ":wisplove:", ":skullcool:", ":wispsad:", ":impangry:", ":skullsurprise:", ":wispsleep:", ":impdevil:", ":gemheart:", ":knightyes:", ":knightno:", ":gauntletclap:", ":crownparty:", ":royalswords:", ":soulfire:", ":frostshard:", ":stormbolt:", ":goldensun:", ":silvermoon:", ":grimskull:", ":ward:", ":regal:", ":battle:" };
  /**
   * Must match SYMBOLS in length and order, because NAMES[i] is the tooltip, accessible name and
   * ":name:" shortcode for SYMBOLS[i]. For index 80 and above it also forms the image file name.
   */
  static final String[] NAMES = { "smile", "grin", "beam", "laugh", "wink", "love", "cool", "sad", "angry", "surprise", "sleep", "devil", "heart", "yes", "no", "clap", "party", "swords", "fire", "ice", "lightning", "sun", "moon", "skull", "order", "chaos", "ankh", "trident", "shield", "crown", "bow", "axe", "hammer", "dagger", "dragon", "wolf", "fox", "pet", "rose", "luck", "titanium", "gold", "fish", "seed", "potion", "scroll", "key", "castle", "ship", "mage", "ghost", "pray", "strong", "cheers", "handshake", "brokenheart",
      "skullsmile", "wispgrin", "impbeam", "skulllaugh", "impwink", "wisplove", "skullcool", "wispsad", "impangry", "skullsurprise", "wispsleep", "impdevil", "gemheart", "knightyes", "knightno", "gauntletclap", "crownparty", "royalswords", "soulfire", "frostshard", "stormbolt", "goldensun", "silvermoon", "grimskull", "ward", "regal", "battle" };
  /**
   * Filled only inside synchronized icon(), so each symbol is scaled once and later calls share
   * one ImageIcon. A lookup that throws leaves no entry.
   */
  static final Map<String,ImageIcon> ICONS = new HashMap<>();
  /**
   * Atlas cells are found by integer division, so they tile without gaps even when the width isn't
   * a multiple of 8. With a 300-pixel-wide atlas, index 13 is column 5: x = 1500/8 = 187 and the
   * width is 1800/8 − 187 = 38. home114 is kept for the later sheets.
   */
  static BufferedImage atlas; static Path home114;
  /**
   * Always records the folder but reads the atlas only if none is loaded yet. A read failure
   * becomes an IllegalStateException instead of leaving the chat without artwork.
   */
  static synchronized void load(Path home){ home114=home; if(atlas==null) try{ atlas=AssetStore101.readNow(home.resolve("assets/classic/emojis68.png")); }catch(IOException e){ throw new IllegalStateException("Missing TitanSwords emojis",e); } }
  // The first 56 emojis come from an 8x7 atlas; the rest are loaded separately.
  static synchronized ImageIcon icon(String symbol){ return ICONS.computeIfAbsent(symbol, s->{ try{ if(atlas==null) atlas=AssetStore101.readNow(Path.of(System.getProperty("ds.home","."),"assets/classic/emojis68.png")); int i=Arrays.asList(SYMBOLS).indexOf(s); if(i<0) throw new IllegalArgumentException("Unknown emoji"); if(i>=56) return restored114(i); int x=(i%8)*atlas.getWidth()/8,y=(i/8)*atlas.getHeight()/7,w=((i%8)+1)*atlas.getWidth()/8-x,h=((i/8)+1)*atlas.getHeight()/7-y; BufferedImage out=new BufferedImage(28,28,BufferedImage.TYPE_INT_ARGB); var g=out.createGraphics(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC); g.drawImage(atlas,0,0,28,28,x,y,x+w,y+h,null); g.dispose(); return new ImageIcon(out,NAMES[i]); }catch(IOException e){throw new IllegalStateException("Missing TitanSwords emoji artwork",e);} }); }
  // Indices 56..79 come from a 6x4 sheet; later ones each have their own image file.
  static ImageIcon restored114(int i) throws IOException { Path home=(home114==null)?Path.of(System.getProperty("ds.home",".")):home114; BufferedImage src; int sx=0,sy=0,w,h; if(i<80){ src=AssetStore101.readNow(home.resolve("assets/classic/emojis-original114.png")); int k=i-56; sx=(k%6)*src.getWidth()/6; sy=(k/6)*src.getHeight()/4; w=((k%6)+1)*src.getWidth()/6-sx; h=((k/6)+1)*src.getHeight()/4-sy; } else { src=AssetStore101.readNow(home.resolve("assets/classic/emoji114-"+NAMES[i]+".png")); w=src.getWidth(); h=src.getHeight(); } BufferedImage out=new BufferedImage(28,28,BufferedImage.TYPE_INT_ARGB); var g=out.createGraphics(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC); g.drawImage(src,0,0,28,28,sx,sy,sx+w,sy+h,null); g.dispose(); return new ImageIcon(out,NAMES[i]); }
  /**
   * Steps through the text by code point so surrogate pairs stay whole. At a colon it tries the
   * shortcode entries first. On a match it flushes the plain text gathered since the last match,
   * appends the symbol with an icon attribute, and skips one following U+FE0F variation selector.
   * For "hi :ward: x", "hi " is flushed, ":ward:" (index 80) is added as an icon, and " x" is
   * appended after the loop.
   */
  static void insert(StyledDocument document, String text, AttributeSet attributes) throws BadLocationException { int last=0,index=0; while(index<text.length()){ String symbol=new String(Character.toChars(text.codePointAt(index))); if(text.charAt(index)==':') for(int i=56;i<SYMBOLS.length;i++) if(text.startsWith(SYMBOLS[i],index)){symbol=SYMBOLS[i]; break;} ImageIcon icon=Arrays.asList(SYMBOLS).contains(symbol)?icon(symbol):null; if(icon!=null){ if(index>last) document.insertString(document.getLength(),text.substring(last,index),attributes); SimpleAttributeSet image=new SimpleAttributeSet(attributes); StyleConstants.setIcon(image,icon); document.insertString(document.getLength(),symbol,image); last=index+symbol.length(); if(last<text.length() && text.charAt(last)=='\uFE0F') last++; index=last; } else index+=symbol.length(); } if(last<text.length()) document.insertString(document.getLength(),text.substring(last),attributes); ChatLinks223.mark(document); }
  /**
   * Ctrl+E and the button both open the picker. Ctrl+Alt+1 through 9 put SYMBOLS[0] to SYMBOLS[8]
   * over the selection. These keys go into the field's own input map, so they work only while the
   * field has focus.
   */
  static JButton button(JTextField input){ JButton b=new JButton(icon("💀")); b.setMargin(new Insets(0,0,0,0)); b.setToolTipText("Emojis (Ctrl+E)"); b.setName("Emoji picker"); b.addActionListener(event->show(b,input)); input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_DOWN_MASK),"emoji-picker"); input.getActionMap().put("emoji-picker",new AbstractAction(){public void actionPerformed(ActionEvent e){show(b,input);}}); for(int i=0;i<9;i++){int index=i;String id="emoji-"+i;input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_1+i,InputEvent.CTRL_DOWN_MASK|InputEvent.ALT_DOWN_MASK),id); input.getActionMap().put(id,new AbstractAction(){public void actionPerformed(ActionEvent e){input.replaceSelection(SYMBOLS[index]);}});} return b; }
  /**
   * Keeps one picker per text field. Weak keys let a discarded field drop out of the map.
   */
  static final Map<JTextField,TitanDialog> pickers116 = new WeakHashMap<>();
  /**
   * An existing picker that is still displayable is raised instead of opening a second one. The
   * dialog turns modeless before it is shown, so chat stays usable. Eight columns give 11 rows for
   * 83 symbols. After a click, focus goes back to the field only if no newer picker has opened.
   * The two-argument remove on close likewise leaves a newer picker's entry in place.
   */
  static void show(JComponent component, JTextField input){ var existing=pickers116.get(input); if(existing!=null && existing.isDisplayable()){existing.setVisible(true);existing.toFront();existing.requestFocus();return;} var dialog=new TitanDialog(SwingUtilities.getWindowAncestor(component),"Realm emojis",Dialog.ModalityType.DOCUMENT_MODAL); dialog.setModalityType(Dialog.ModalityType.MODELESS); dialog.setMinimumSize(new Dimension(360,240)); pickers116.put(input,dialog); var panel=new JPanel(new GridLayout(0,8,4,4)); panel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8)); for(int i=0;i<SYMBOLS.length;i++){String s=SYMBOLS[i]; JButton button=new JButton(icon(s)); button.setName("emoji-"+NAMES[i]); button.setPreferredSize(new Dimension(42,40)); button.setMargin(new Insets(2,2,2,2)); button.setToolTipText(NAMES[i]+"  :"+NAMES[i]+":"); button.getAccessibleContext().setAccessibleName(NAMES[i]); button.addActionListener(event->{input.replaceSelection(s); dialog.dispose(); SwingUtilities.invokeLater(()->{var open=pickers116.get(input); if(open==null||!open.isDisplayable()) input.requestFocusInWindow();});}); panel.add(button);} var scroll=new JScrollPane(panel); scroll.setPreferredSize(new Dimension(410,340)); scroll.getVerticalScrollBar().setUnitIncrement(44); var content=new JPanel(new BorderLayout()); content.add(new JLabel("Choose an emoji · hover for its shortcut",SwingConstants.CENTER),BorderLayout.NORTH); content.add(scroll); dialog.setContentPane(content); dialog.getRootPane().registerKeyboardAction(event->dialog.dispose(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW); dialog.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent event){if(event.getKeyCode()==KeyEvent.VK_ESCAPE){event.consume(); dialog.dispose();}}}); dialog.addWindowListener(new WindowAdapter(){public void windowClosed(WindowEvent event){pickers116.remove(input,dialog);}}); dialog.pack(); dialog.setLocationRelativeTo(component); dialog.setVisible(true); dialog.toFront(); SwingUtilities.invokeLater(()->panel.getComponent(0).requestFocusInWindow()); }
  /**
   * Shortcodes are replaced before the emoticons. From index 56 on, the symbol is the shortcode
   * itself, so that text stays here and becomes an icon only when insert() renders it.
   */
  static String expand(String text){ for(int i=0;i<NAMES.length;i++) text=text.replace(":"+NAMES[i]+":",SYMBOLS[i]); return text.replace(":-)","☺").replace(":)","☺").replace(";)","😉").replace(":D","😁").replace(":(","😢"); }
}
