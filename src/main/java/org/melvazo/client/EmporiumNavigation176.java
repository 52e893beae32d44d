/*
 * Installs the emporium into an EmporiumView once and keeps the Emporium178 instance and a send
 * callback as client properties on the view. select only acts after install has stored the
 * instance, and guide needs sender to have run first.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;

final class EmporiumNavigation176 {
    static final String KEY="emporium178";
    static void sender(EmporiumView view, BiConsumer<String,String> send){view.putClientProperty("sender176",send);}
    /**
     * With no stored callback, getClientProperty returns null and this call throws.
     */
    static void guide(EmporiumView view){((BiConsumer<String,String>) view.getClientProperty("sender176")).accept("REALM_EVENT","craftguide");}

    record Link(String title,String group,Runnable action){}

    /**
     * Searches depth-first and returns the first button whose name equals the key or whose text
     * starts with it, or null if none matches.
     */
    static javax.swing.JButton find(Container container,String key){for(Component child:container.getComponents()){if(child instanceof javax.swing.JButton button&&(key.equals(button.getName())||button.getText()!=null&&button.getText().startsWith(key)))return button;if(child instanceof Container nested){javax.swing.JButton found=find(nested,key);if(found!=null)return found;}}return null;}

    /**
     * A later install on the same view returns early, so its services argument is ignored. The
     * view takes the emporium's preferred size.
     */
    static void install(EmporiumView view,ClassicPersonalServices services){if(view.getClientProperty(KEY)!=null)return;Emporium178 emporium=new Emporium178(view,services);view.putClientProperty(KEY,emporium);view.removeAll();view.setBorder(BorderFactory.createEmptyBorder());view.setLayout(new BorderLayout());view.add(emporium);view.setPreferredSize(emporium.getPreferredSize());}
    static void select(EmporiumView view,ClassicPersonalServices services,int service){if(view.getClientProperty(KEY) instanceof Emporium178 emporium)emporium.service(service);}
}
