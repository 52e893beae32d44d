/*
 * Gives shop-related views access to private ClientPanel members through reflection: it reads
 * fields and calls the panel's send and configureDialog methods. frame offers each incoming frame
 * to a chain of view handlers in a fixed order. Remaining PRO_ frames go to one Pro Shop dialog
 * per panel, created on demand and kept in a weak map. The dialog is shown only when a PRO_END
 * frame arrives.
 */
package org.melvazo.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** Reflective bridge to non-public ClientPanel members for the Pro Shop and related views. */
final class ProClient176 {
    /**
     * Weak keys let a panel, and the window stored with it, be collected once nothing else holds
     * the panel.
     */
    static final Map<ClientPanel,Window> WINDOWS=new WeakHashMap<>();
    record Window(TitanDialog dialog,ProShopView176 view){}
    /**
     * Any reflective failure is rethrown as an unchecked IllegalStateException.
     */
    static Object field(ClientPanel panel,String name){
        try{Field f=ClientPanel.class.getDeclaredField(name);f.setAccessible(true);return f.get(panel);}
        catch(ReflectiveOperationException ex){throw new IllegalStateException(ex);}
    }
    static void send(ClientPanel panel,String json){
        // Sends one "REALM_EVENT" message whose only argument is the JSON text.
        try{Method m=ClientPanel.class.getDeclaredMethod("send",String.class,Object[].class);m.setAccessible(true);m.invoke(panel,"REALM_EVENT",new Object[]{json});}
        catch(ReflectiveOperationException ex){throw new IllegalStateException("Could not send Pro Shop request",ex);}
    }
    static boolean services(ClientPanel panel){
        // Sends "pro" only when the current room's first field is "1996", and returns whether it
        // did.
        try{Field field=ClientPanel.class.getDeclaredField("room");field.setAccessible(true);Wire.Frame room=(Wire.Frame)field.get(panel);if(room==null||!room.at(0).equals("1996"))return false;send(panel,"pro");return true;}
        catch(ReflectiveOperationException ex){throw new IllegalStateException(ex);}
    }
    /**
     * The first handler that claims a frame wins, so the order matters. Returns false only when no
     * handler took the frame and its op does not start with PRO_.
     */
    static boolean frame(ClientPanel panel,Wire.Frame frame){
        if(Emporium178.frame(panel,frame))return true;
        if(MaterialBagView176.frame(panel,frame))return true;
        if(MonthlyPassView176.frame(panel,frame))return true;
        if(ProVisual176.frame(panel,frame))return true;
        if(ProCollectionView176.frame(panel,frame))return true;
        if(AdventureMarksView176.frame(panel,frame))return true;
        if(CraftGuideView176.frame(panel,frame))return true;
        if(!frame.op().startsWith("PRO_"))return false;
        Window window=WINDOWS.get(panel);
        // A new dialog is built when none exists or the old one has been disposed.
        if(window==null||!window.dialog().isDisplayable()){
            ProShopView176 view=new ProShopView176(data->send(panel,data));
            // The skin is read once here, while self is read again through the supplier each time
            // the view asks.
            view.classic((ClassicSkin)field(panel,"skin"),()->(Wire.Frame)field(panel,"self"),panel::bagItems);
            TitanDialog dialog=new TitanDialog(SwingUtilities.getWindowAncestor(panel),"Titanium Pro Shop");
            // The view is closed when the dialog is disposed.
            dialog.setContentPane(view);dialog.addWindowListener(new WindowAdapter(){@Override public void windowClosed(WindowEvent event){view.close();}});
            dialog.pack();
            try{Method configure=ClientPanel.class.getDeclaredMethod("configureDialog",JDialog.class);configure.setAccessible(true);configure.invoke(panel,dialog);}
            catch(ReflectiveOperationException ex){throw new IllegalStateException(ex);}
            WINDOWS.put(panel,window=new Window(dialog,view));
        }
        // Frames before PRO_END fill the hidden view; PRO_END shows the dialog and brings it to
        // the front.
        window.view().frame(frame);if(frame.op().equals("PRO_END")){window.dialog().setVisible(true);window.dialog().toFront();}return true;
    }
}
