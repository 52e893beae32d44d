/*
 * Chooses the mana values to show for a party row. A live self row always wins; otherwise a
 * GROUP_MEMBER frame is turned into a MANA frame out of 100.
 */
package org.melvazo.client;

import java.util.List;

import org.melvazo.net.Wire;

/** Selects the mana frame shown for a party row. */
final class PartyMana209 {
    static Wire.Frame select(Wire.Frame selfRow,Wire.Frame fallback,boolean selfLive,ClientPanel panel){
        if(selfLive) return selfRow;
        if(fallback==null) return null;
        if(fallback.op().equals("PLAYER")){
            Object group=GroupWindow209.get(panel,"groupMembers");
            // A PLAYER frame is swapped for the roster member with the same name, if there is one;
            // without a match the result is null.
            if(group instanceof List<?> roster) for(Object item:roster) if(item instanceof Wire.Frame row&&row.at(0).equals(fallback.at(0))) return select(selfRow,row,false);
            return null;
        }
        return select(selfRow,fallback,false);
    }

    static Wire.Frame select(Wire.Frame selfRow,Wire.Frame fallback,boolean selfLive){
        if(selfLive) return selfRow;
        // Requires at least 13 fields, field 1 true and field 12 an integer from 0 to 100: a value
        // of 75 gives MANA 75,100, and anything else gives null.
        if(fallback==null||!fallback.op().equals("GROUP_MEMBER")||fallback.fields().size()<13||!Boolean.parseBoolean(fallback.at(1))) return null;
        try{
            int mana=Integer.parseInt(fallback.at(12));
            if(mana<0||mana>100) return null;
            return Wire.of("MANA",mana,100);
        }catch(NumberFormatException ignored){return null;}
    }
}
