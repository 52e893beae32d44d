/*
 * Keeps the latest GROUP_INVITE frame for each panel in a weak map, so an entry goes away once its
 * panel is no longer referenced. A blank inviter field clears the entry.
 */
package org.melvazo.client;

import java.util.Map;
import java.util.WeakHashMap;

import org.melvazo.net.Wire;

/** Remembers the latest group invite per panel until it expires. */
final class PartyInvites209 {
    static final Map<ClientPanel,Wire.Frame> pending = new WeakHashMap<>();

    static void accept(ClientPanel panel,Wire.Frame frame){
        if(!frame.op().equals("GROUP_INVITE")) return;
        if(frame.at(0).isBlank()) pending.remove(panel); else pending.put(panel,frame);
    }

    static String inviter(ClientPanel panel){
        Wire.Frame frame=pending.get(panel);
        if(frame==null) return "";
        // Field 1 is an expiry time in milliseconds; an expired or unparsable time yields an empty
        // name.
        try{return Long.parseLong(frame.at(1))>System.currentTimeMillis()?frame.at(0):"";}
        catch(NumberFormatException e){return "";}
    }
}
