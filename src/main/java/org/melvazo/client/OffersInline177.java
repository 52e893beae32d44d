/*
 * Connects artifact offer views inside an emporium view to the network. Requests go through the
 * sender stored on the view, and incoming offer frames are applied to whichever offers view last
 * sent a request or was opened. The weak reference lets a discarded view be collected, and accept
 * declines frames when no view is alive and showing.
 */
package org.melvazo.client;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.swing.JTabbedPane;

import org.melvazo.net.Wire;

/** Routes artifact offer frames to the offers view that last sent a request. */
final class OffersInline177 {
    /**
     * Shared by every emporium view; each open or send points it at a new target.
     */
    static WeakReference<ArtifactOffersView166> active=new WeakReference<>(null);
    static ArtifactOffersView166 create(EmporiumView view){
        BiConsumer<String,String> sender=(BiConsumer<String,String>)view.getClientProperty("sender176");
        return new ArtifactOffersView166((op,data)->{
            // The target is read from the view's "offers177" property at send time, so it is the
            // view registered by open.
            active=new WeakReference<>((ArtifactOffersView166)view.getClientProperty("offers177"));
            sender.accept(op,data);
        });
    }
    static void open(EmporiumView view,ArtifactOffersView166 offers){
        view.putClientProperty("offers177",offers);active=new WeakReference<>(offers);
        offers.details.setText("Loading current offers\u2026");
        ((BiConsumer<String,String>)view.getClientProperty("sender176")).accept("ART_OFFER","list");
    }
    /**
     * Returns true only for the three offer ops while the target is showing; other ops, or no live
     * target, are left for other handlers.
     */
    static boolean accept(Wire.Frame frame){
        ArtifactOffersView166 offers=active.get();if(offers==null||!offers.isShowing())return false;
        switch(frame.op()){
            case "ART_OFFER_RESET"->{
                // A RESET frame empties the list before the ROW frames refill it, and its first
                // field turns the admin editor and its tab on or off.
                offers.admin=Boolean.parseBoolean(frame.at(0));((JTabbedPane)offers.editor.getClientProperty("tabs")).setEnabledAt(1,offers.admin);offers.editor.setVisible(offers.admin);
                offers.offers.removeAllItems();offers.choices.removeAll();offers.picks.clear();offers.details.setText("No current artifact offers.");
            }
            case "ART_OFFER_ROW"->offers.offers.addItem(new ArtifactOffersView166.Offer(frame.at(0),frame.at(1),frame.at(2),frame.at(3),Long.parseLong(frame.at(4)),Long.parseLong(frame.at(5)),frame.at(6)));
            // A delivered package gets a fresh request id: a random UUID with its dashes removed,
            // 32 hex characters.
            case "ART_OFFER_RESULT"->{if(frame.at(0).startsWith("Package delivered:"))offers.requestId=UUID.randomUUID().toString().replace("-","");offers.result.setText(frame.at(0));}
            default->{return false;}
        }
        offers.revalidate();offers.repaint();return true;
    }
}
