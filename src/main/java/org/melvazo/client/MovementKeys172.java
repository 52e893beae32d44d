/*
 * Lets the player rebind the six movement directions, keeps the choice in Java preferences, and
 * binds each key in the panel's ancestor input map to a "move-" action. install records the
 * panel's existing bindings once, then apply swaps the movement keys in. Two client properties on
 * the panel hold that record and the keys now applied, so a later apply can restore what it
 * overwrote. controls adds a button to a settings tab that opens the editor dialog and refreshes
 * the summary label, and open validates, saves and applies the result. install must run before
 * apply, because apply reads the recorded bindings.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.prefs.Preferences;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/** Customisable movement keys, stored in the user's preferences. */
final class MovementKeys172 {
    /**
     * The three arrays are parallel: index i gives the action suffix and preference key, the
     * dialog label and the default KeyStroke name for one direction, and the code assumes exactly
     * six entries.
     */
    static final String[] DIRECTIONS={"N","S","W","E","UP","DOWN"};
    static final String[] NAMES={"North","South","West","East","Floor up","Floor down"};
    static final String[] DEFAULTS={"UP","DOWN","LEFT","RIGHT","PAGE_UP","PAGE_DOWN"};
    static Preferences prefs(){return Preferences.userNodeForPackage(MovementKeys172.class).node("movement-keys172");}
    static KeyStroke[] defaults(){KeyStroke[] keys=new KeyStroke[6];for(int i=0;i<6;i++)keys[i]=KeyStroke.getKeyStroke(DEFAULTS[i]);return keys;}
    /**
     * Returns null when the keys are usable, otherwise a message for the user, stopping at the
     * first problem. A key fails when it is null, carries any modifier, or is Enter, Escape, Tab
     * or a modifier key. Duplicates are found through KeyStroke equality, so choosing UP for both
     * North and Floor up returns the second message.
     */
    static String validate(KeyStroke[] keys){
        Set<KeyStroke> seen=new HashSet<>();Set<Integer> reserved=Set.of(KeyEvent.VK_ENTER,KeyEvent.VK_ESCAPE,KeyEvent.VK_TAB,KeyEvent.VK_SHIFT,KeyEvent.VK_CONTROL,KeyEvent.VK_ALT,KeyEvent.VK_META);
        for(KeyStroke key:keys){
            if(key==null||key.getModifiers()!=0||reserved.contains(key.getKeyCode()))return "Choose six plain keys without Ctrl, Alt or Shift.";
            if(!seen.add(key))return "Each direction needs a different key.";
        }
        return null;
    }
    static KeyStroke[] load(){
        KeyStroke[] keys=defaults();
        // A missing preference falls back to the default's string form; a stored string that
        // cannot be parsed gives a null KeyStroke, which validate rejects.
        for(int i=0;i<6;i++)keys[i]=KeyStroke.getKeyStroke(prefs().get(DIRECTIONS[i],keys[i].toString()));
        // An invalid or duplicated saved set is replaced whole by the defaults rather than
        // repaired direction by direction.
        return validate(keys)==null?keys:defaults();
    }
    static void install(ClientPanel panel){
        Map<KeyStroke,Object> base=new HashMap<>();
        KeyStroke[] allKeys=panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).allKeys();
        // The null check covers an input map with no bindings; the copied entries are what apply
        // later puts back.
        if(allKeys!=null)for(KeyStroke key:allKeys)base.put(key,panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(key));
        panel.putClientProperty("movement.base172",base);
        apply(panel,load());
    }
    /**
     * Throws IllegalArgumentException before touching the map when the keys are invalid, and
     * relies on the record stored by install.
     */
    static void apply(ClientPanel panel,KeyStroke[] keys){
        String error=validate(keys);if(error!=null)throw new IllegalArgumentException(error);
        @SuppressWarnings("unchecked") Map<KeyStroke,Object> base=(Map<KeyStroke,Object>)panel.getClientProperty("movement.base172");
        InputMap in=panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Restore whatever the previously applied keys had replaced.
        if(panel.getClientProperty("movement.current172") instanceof KeyStroke[] old)for(KeyStroke key:old){
            // Removing the key and then restoring only recorded entries leaves a key unbound if it
            // had no binding before, while a key that covered an old shortcut gets that shortcut
            // back.
            in.remove(key);if(base.containsKey(key))in.put(key,base.get(key));
        }
        KeyStroke[] defaults=defaults();
        // The default arrow and page keys are always cleared, so after North is rebound to W the
        // Up arrow neither moves nor keeps any earlier binding.
        for(KeyStroke key:defaults)in.remove(key);
        // Movement bindings are put last, so they replace any binding on the same key, as the
        // dialog's help text says.
        for(int i=0;i<6;i++)in.put(keys[i],"move-"+DIRECTIONS[i]);
        // A copy is stored, so later edits to the caller's array, such as the dialog's working
        // copy, cannot change the record of what the next apply must undo.
        panel.putClientProperty("movement.current172",keys.clone());
    }
    /**
     * Builds a line such as "N: Up · S: Down · …" from each key's display text; modifiers are left
     * out because valid keys have none.
     */
    static String summary(KeyStroke[] keys){
        StringJoiner out=new StringJoiner(" \u00b7 ");
        for(int i=0;i<keys.length;i++)out.add(DIRECTIONS[i]+": "+KeyEvent.getKeyText(keys[i].getKeyCode()));
        return out.toString();
    }
    static JPanel controls(ClientPanel panel,JPanel tab){
        // The label that mentions "Arrows / Page" is rewritten with the current summary and
        // remembered on the panel, so the edit button can update it later.
        for(Component component:tab.getComponents())if(component instanceof JLabel label&&label.getText().contains("Arrows / Page")){
            label.setText(summary(load()));panel.putClientProperty("movement.label172",label);
        }
        JButton edit=new JButton("Customize movement keys\u2026");
        // The label is rebuilt from the saved preferences rather than from the dialog, so Cancel
        // leaves it unchanged.
        edit.addActionListener(click->{open(panel);Object label=panel.getClientProperty("movement.label172");if(label instanceof JLabel l)l.setText(summary(load()));});
        tab.add(edit);tab.add(new JLabel("Saved on this computer"));return tab;
    }
    static void open(ClientPanel panel){
        KeyStroke[] keys=load();JPanel body=new JPanel(new BorderLayout(12,12));
        JPanel grid=new JPanel(new GridLayout(6,2,12,8));JTextField[] fields=new JTextField[6];
        for(int i=0;i<6;i++){
            // direction is a per-iteration copy because the key listener reads it after the loop
            // has moved on.
            int direction=i;grid.add(new JLabel(NAMES[i]));JTextField field=fields[i]=new JTextField(KeyEvent.getKeyText(keys[i].getKeyCode()),12);
            // The boxes accept no typed text but can still take focus, so key presses reach the
            // listener.
            field.setEditable(false);field.setFocusable(true);
            field.addKeyListener(new KeyAdapter(){
                @Override public void keyPressed(KeyEvent event){
                    // Tab is let through so focus can still move between the boxes.
                    if(event.getKeyCode()==KeyEvent.VK_TAB)return;
                    event.consume();KeyStroke captured=KeyStroke.getKeyStroke(event.getKeyCode(),event.getModifiersEx());
                    // A press with any modifier held is ignored; reserved keys such as Enter are
                    // accepted here and rejected later by validate.
                    if(captured.getModifiers()!=0)return;keys[direction]=captured;field.setText(KeyEvent.getKeyText(captured.getKeyCode()));
                }
            });
            grid.add(field);
        }
        body.add(grid);JTextArea help=new JTextArea("Click a key box, then press a key. Movement takes priority over an existing shortcut using that key. Typing in chat and other text fields is unaffected.",3,45);
        help.setEditable(false);help.setLineWrap(true);help.setWrapStyleWord(true);body.add(help,BorderLayout.NORTH);
        TitanTheme.apply(body);
        // The dialog is shown again after Reset, after a validation message or after a failed
        // save, keeping the edits; only Cancel, closing the window (a negative result) or a
        // successful save leave.
        while(true){
            int choice=JOptionPane.showOptionDialog(panel,body,"Movement keys",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,new String[]{"Save","Reset to arrows","Cancel"},"Save");
            if(choice==2||choice<0)return;
            // Reset changes only the working copy and the boxes; nothing is stored until Save.
            if(choice==1){System.arraycopy(defaults(),0,keys,0,6);for(int i=0;i<6;i++)fields[i].setText(KeyEvent.getKeyText(keys[i].getKeyCode()));continue;}
            String invalid=validate(keys);if(invalid!=null){JOptionPane.showMessageDialog(panel,invalid);continue;}
            // Each key is stored as its KeyStroke string, the form load parses back, and flush
            // runs before apply. Any failure shows its message and returns to the dialog.
            try{for(int i=0;i<6;i++)prefs().put(DIRECTIONS[i],keys[i].toString());prefs().flush();apply(panel,keys);return;}
            catch(Exception error){JOptionPane.showMessageDialog(panel,"Could not save movement keys: "+error.getMessage());}
        }
    }
}
