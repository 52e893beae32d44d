/*
 * Turns emoji symbols and colon tokens into 28x28 icons cut from image atlases, and shows them
 * inline in styled chat text. Icons are built lazily by icon and cached in ICONS; indices below 56
 * come from the main atlas, and higher ones are handled by restored114. insert and expand both use
 * the parallel SYMBOLS/NAMES arrays, so an index means the same emoji everywhere. button and show
 * attach a per-field picker dialog and keyboard shortcuts to a JTextField.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.Arrays;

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
     * Parallel to NAMES index by index, with 83 entries each; entries from 56 on are colon tokens
     * rather than single code points, and insert relies on that boundary.
     */
    static final String[] SYMBOLS = {
            "☺","😀","😁","😂","😉","😍","😎","😢","😡","😮","😴","😈",
            "❤","👍","👎","👏","🎉","⚔","🔥","❄","⚡","☀","☾","💀",
            "☯","✝","☥","🔱","🛡","👑","🏹","🪓","🔨","🗡","🐉","🐺",
            "🦊","🐾","🌹","🍀","💎","🪙","🎣","🌱","🧪","📜","🔑","🏰",
            "🚢","🧙","👻","🙏","💪","🍻","🤝","💔",":skullsmile:",":wispgrin:",":impbeam:",":skulllaugh:",":impwink:",":wisplove:",":skullcool:",":wispsad:",":impangry:",":skullsurprise:",":wispsleep:",":impdevil:",":gemheart:",":knightyes:",":knightno:",":gauntletclap:",":crownparty:",":royalswords:",":soulfire:",":frostshard:",":stormbolt:",":goldensun:",":silvermoon:",":grimskull:",":ward:",":regal:",":battle:"};
    static final String[] NAMES = {"smile","grin","beam","laugh","wink","love","cool","sad","angry","surprise","sleep","devil","heart","yes","no","clap","party","swords","fire","ice","lightning","sun","moon","skull","order","chaos","ankh","trident","shield","crown","bow","axe","hammer","dagger","dragon","wolf","fox","pet","rose","luck","titanium","gold","fish","seed","potion","scroll","key","castle","ship","mage","ghost","pray","strong","cheers","handshake","brokenheart","skullsmile","wispgrin","impbeam","skulllaugh","impwink","wisplove","skullcool","wispsad","impangry","skullsurprise","wispsleep","impdevil","gemheart","knightyes","knightno","gauntletclap","crownparty","royalswords","soulfire","frostshard","stormbolt","goldensun","silvermoon","grimskull","ward","regal","battle"};
    static final java.util.Map<String, ImageIcon> ICONS = new java.util.HashMap<>();
    /**
     * home114 is the base directory remembered by load; restored114 falls back to the ds.home
     * property when it is null.
     */
    static java.awt.image.BufferedImage atlas; static java.nio.file.Path home114;

    /**
     * The atlas is read only on the first call, but home114 is replaced on every call; a read
     * failure is rethrown unchecked.
     */
    synchronized static void load(java.nio.file.Path home) {
        home114=home;
        if(atlas==null) try{atlas=org.melvazo.client.AssetStore101.readNow(home.resolve("assets/classic/emojis68.png"));}catch(java.io.IOException e){throw new IllegalStateException("Missing TitanSwords emojis",e);}
    }
    /**
     * Synchronized so the shared atlas and HashMap are touched by one thread at a time; if
     * building fails the exception escapes computeIfAbsent and nothing is cached, so a later call
     * retries.
     */
    synchronized static ImageIcon icon(String s){return ICONS.computeIfAbsent(s,i->{try{
        if(atlas==null) atlas=org.melvazo.client.AssetStore101.readNow(Path.of(System.getProperty("ds.home","."),"assets/classic/emojis68.png"));
        int n=Arrays.asList(SYMBOLS).indexOf(i);
        if(n<0) throw new IllegalArgumentException("Unknown emoji");
        // Example: index 13 gives column 13%8=5 and row 13/8=1. Multiplying before dividing makes
        // each cell end where the next begins, so cells tile the atlas even when its size is not a
        // multiple of 8 or 7.
        if(n>=56) return restored114(n);
        // the first 56 emojis sit in an 8x7 grid on the atlas
        int x=n%8*atlas.getWidth()/8,y=n/8*atlas.getHeight()/7,
            w=(n%8+1)*atlas.getWidth()/8-x,h=(n/8+1)*atlas.getHeight()/7-y;
        // Every icon is scaled to 28x28 with bicubic interpolation, whatever the source cell size.
        var out=new java.awt.image.BufferedImage(28,28,java.awt.image.BufferedImage.TYPE_INT_ARGB);
        var g=out.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(atlas,0,0,28,28,x,y,x+w,y+h,null);
        g.dispose();return new ImageIcon(out,NAMES[n]);
    }catch(java.io.IOException e){throw new IllegalStateException("Missing TitanSwords emoji artwork",e);}});}

    /**
     * Handles indices 56 and above; each call reads its image again, which is acceptable because
     * icon caches the result.
     */
    static ImageIcon restored114(int n) throws java.io.IOException {
        var home=home114==null?Path.of(System.getProperty("ds.home",".")):home114;
        java.awt.image.BufferedImage image; int x=0,y=0,w,h;
        if(n<80){
            // named emojis 56..79 sit in a 6x4 grid; later ones have their own files
            image=org.melvazo.client.AssetStore101.readNow(home.resolve("assets/classic/emojis-original114.png"));
            // Example: index 60 gives c=4, column 4 and row 0, so x=4*width/6 and y=0.
            int c=n-56;x=c%6*image.getWidth()/6;y=c/6*image.getHeight()/4;
            w=(c%6+1)*image.getWidth()/6-x;h=(c/6+1)*image.getHeight()/4-y;
        }else{image=org.melvazo.client.AssetStore101.readNow(home.resolve("assets/classic/emoji114-"+NAMES[n]+".png"));w=image.getWidth();h=image.getHeight();}
        var out=new java.awt.image.BufferedImage(28,28,java.awt.image.BufferedImage.TYPE_INT_ARGB);
        var g=out.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image,0,0,28,28,x,y,x+w,y+h,null);g.dispose();
        return new ImageIcon(out,NAMES[n]);
    }
    // inserts text, turning known emojis into icons and dropping a following variation selector
    static void insert(StyledDocument doc,String text,AttributeSet attrs) throws BadLocationException {
        int i=0,last=0; while(i<text.length()){int cp=text.codePointAt(i);String m=new String(Character.toChars(cp));if(text.charAt(i)==':')for(int e=56;e<SYMBOLS.length;e++)if(text.startsWith(SYMBOLS[e],i)){m=SYMBOLS[e];break;}ImageIcon icon=Arrays.asList(SYMBOLS).contains(m)?icon(m):null;if(icon==null){i+=m.length();continue;}if(i>last)doc.insertString(doc.getLength(),text.substring(last,i),attrs);SimpleAttributeSet a=new SimpleAttributeSet(attrs);StyleConstants.setIcon(a,icon);doc.insertString(doc.getLength(),m,a);i+=m.length();last=i;if(i<text.length()&&text.charAt(i)=='\uFE0F')last=++i;}
        if(last<text.length())doc.insertString(doc.getLength(),text.substring(last),attrs);
    }
    /**
     * Ctrl+E opens the picker, and Ctrl+Alt+1 through 9 insert SYMBOLS[0] through SYMBOLS[8] at
     * the caret, replacing any selection.
     */
    static JButton button(JTextField input){JButton b=new JButton(icon("💀"));b.setMargin(new Insets(0,0,0,0));b.setToolTipText("Emojis (Ctrl+E)");b.setName("Emoji picker");b.addActionListener(e->show(b,input));input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_DOWN_MASK),"emoji-picker");input.getActionMap().put("emoji-picker",new AbstractAction(){public void actionPerformed(ActionEvent e){show(b,input);}});for(int n=0;n<9;n++){int emoji=n;String action="emoji-"+n;input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_1+n,InputEvent.CTRL_DOWN_MASK|InputEvent.ALT_DOWN_MASK),action);input.getActionMap().put(action,new AbstractAction(){public void actionPerformed(ActionEvent e){input.replaceSelection(SYMBOLS[emoji]);}});}return b;}
    /**
     * Weak keys let a discarded text field drop its picker entry without an explicit removal.
     */
    static final java.util.Map<JTextField,TitanDialog>pickers116=new java.util.WeakHashMap<>();
    static void show(JComponent invoker,JTextField input){
        TitanDialog existing=pickers116.get(input);
        // Reuses a picker that is still displayable, so each field has at most one open picker.
        if(existing!=null&&existing.isDisplayable()){existing.setVisible(true);existing.toFront();existing.requestFocus();return;}
        TitanDialog d=new TitanDialog(SwingUtilities.getWindowAncestor(invoker),"Realm emojis",Dialog.ModalityType.DOCUMENT_MODAL);
        // The dialog ends up modeless, so the chat window stays usable while it is open.
        d.setModalityType(Dialog.ModalityType.MODELESS);d.setMinimumSize(new Dimension(360,240));
        pickers116.put(input,d);
        JPanel grid=new JPanel(new GridLayout(0,8,4,4));grid.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        // A click inserts the emoji, closes the picker and then, on a later event turn, returns
        // focus to the field unless a new picker has been opened for it in the meantime.
        for(int n=0;n<SYMBOLS.length;n++){String emoji=SYMBOLS[n];JButton b=new JButton(icon(emoji));b.setName("emoji-"+NAMES[n]);b.setPreferredSize(new Dimension(42,40));b.setMargin(new Insets(2,2,2,2));b.setToolTipText(NAMES[n]+"  :"+NAMES[n]+":");b.getAccessibleContext().setAccessibleName(NAMES[n]);b.addActionListener(ev->{input.replaceSelection(emoji);d.dispose();SwingUtilities.invokeLater(()->{TitanDialog open=pickers116.get(input);if(open==null||!open.isDisplayable())input.requestFocusInWindow();});});grid.add(b);}
        JScrollPane scroll=new JScrollPane(grid);scroll.setPreferredSize(new Dimension(410,340));scroll.getVerticalScrollBar().setUnitIncrement(44);
        JPanel panel=new JPanel(new BorderLayout());panel.add(new JLabel("Choose an emoji · hover for its shortcut",SwingConstants.CENTER),BorderLayout.NORTH);panel.add(scroll);
        // Escape closes the dialog through both a root-pane binding and a key listener. The
        // two-argument remove clears the map entry only if it still points to this dialog, so
        // closing an old picker cannot remove a newer one.
        d.setContentPane(panel);d.getRootPane().registerKeyboardAction(e->d.dispose(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);d.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent e){if(e.getKeyCode()==KeyEvent.VK_ESCAPE){e.consume();d.dispose();}}});d.addWindowListener(new WindowAdapter(){public void windowClosed(WindowEvent e){pickers116.remove(input,d);}});d.pack();d.setLocationRelativeTo(invoker);d.setVisible(true);d.toFront();SwingUtilities.invokeLater(()->grid.getComponent(0).requestFocusInWindow());
    }
    /**
     * The :name: forms for indices 56 and above expand to identical text, so they stay colon
     * tokens that insert later draws as icons. Text smileys are replaced last, after all named
     * forms.
     */
    static String expand(String text){for(int i=0;i<NAMES.length;i++)text=text.replace(":" + NAMES[i] + ":",SYMBOLS[i]);return text.replace(":-)","☺").replace(":)","☺").replace(";)","😉").replace(":D","😁").replace(":(","😢");}
}
