/*
 * Finds web links in chat documents and makes them clickable. mark() tags link text with the URL
 * attribute holding the link. at() reads that attribute back under the mouse. install() adds hover
 * and click handling, which checks a link with safe() again before the desktop browser opens it.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class ChatLinks223 {
  /**
   * URL is both the character attribute key for link text and the client property that records
   * which panes already have handlers. The pattern stops at whitespace, angle brackets and quotes.
   */
  static final String URL="titanswords.web.url"; static final Pattern LINKS=Pattern.compile("https?://[^\\s<>\\\"']+",Pattern.CASE_INSENSITIVE);
  /**
   * Returns the URI only for http or https with a host and no user info. Any other input,
   * including text URI.create rejects, gives null.
   */
  static URI safe(String text){ try{ URI url=URI.create(text); return ("https".equalsIgnoreCase(url.getScheme())||"http".equalsIgnoreCase(url.getScheme())) && url.getHost()!=null && url.getUserInfo()==null?url:null; }catch(IllegalArgumentException ignored){return null;} }
  // Only the last 4096 characters are scanned for links.
  static void mark(StyledDocument document){ try{int start=Math.max(0,document.getLength()-4096);String text=document.getText(start,document.getLength()-start);Matcher match=LINKS.matcher(text);while(match.find()){String link=match.group().replaceFirst("[.,;!?]+$","");if(safe(link)==null)continue;SimpleAttributeSet style=new SimpleAttributeSet();style.addAttribute(URL,link);StyleConstants.setUnderline(style,true);StyleConstants.setForeground(style,new Color(128,200,255));document.setCharacterAttributes(start+match.start(),link.length(),style,false);}}catch(BadLocationException ex){throw new IllegalStateException(ex);} }
  /**
   * Returns null when the point maps outside the text or onto a character that has no stored link.
   */
  static String at(JTextPane pane,Point point){ int position=pane.viewToModel2D(point); if(position<0||position>=pane.getDocument().getLength())return null; Object value=pane.getStyledDocument().getCharacterElement(position).getAttributes().getAttribute(URL); return value instanceof String text?text:null; }
  /**
   * Walks the whole component tree, and the client property stops a pane from getting its
   * listeners twice. Only single left clicks open links. If the browser fails, the link is shown
   * in a message instead.
   */
  static void install(Component component){ if(component instanceof JTextPane pane && !Boolean.TRUE.equals(pane.getClientProperty(URL))){pane.putClientProperty(URL,true); pane.addMouseMotionListener(new MouseMotionAdapter(){public void mouseMoved(MouseEvent event){pane.setCursor(Cursor.getPredefinedCursor(at(pane,event.getPoint())==null?Cursor.TEXT_CURSOR:Cursor.HAND_CURSOR));}}); pane.addMouseListener(new MouseAdapter(){public void mouseClicked(MouseEvent event){if(!SwingUtilities.isLeftMouseButton(event)||event.getClickCount()!=1)return; String link=at(pane,event.getPoint()); URI url=link==null?null:safe(link); if(url!=null&&Desktop.isDesktopSupported())try{Desktop.getDesktop().browse(url);}catch(Exception failed){JOptionPane.showMessageDialog(pane,"Could not open your browser. Link: "+link);}}});} if(component instanceof Container container)for(Component child:container.getComponents())install(child); }
}
