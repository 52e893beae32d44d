/*
 * Decides whether a target portrait counts as peaceful, and supplies portrait sizes, centring and
 * the red border. Centring measures against the large width of 75.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.melvazo.net.Wire;

/** Portrait sizing, border drawing and the rule for whether a target counts as peaceful. */
final class PortraitScale173 {
    /**
     * Peaceful mode, a missing self frame, and quest, superpower or pet ids are always peaceful. A
     * target becomes hostile when its own aim field (4 for MOB frames, otherwise 5) names the
     * player or a pet, when the player's field 13 aims at it, or when a pet listed in allies aims
     * at it. A MOB with field 8 equal to "true" is also hostile.
     */
    static boolean peaceful(boolean peacefulMode,Wire.Frame target,Wire.Frame self,List<Wire.Frame> pets,List<Wire.Frame> allies){
        if(peacefulMode||self==null)return true;
        String id=target.at(0);if(id.startsWith("quest:")||id.startsWith("superpower:")||id.startsWith("pet:"))return true;
        Set<String> protectedAllies=new HashSet<>();protectedAllies.add(self.at(0));
        for(Wire.Frame ally:pets)protectedAllies.add(ally.at(0));
        boolean mob=target.op().equals("MOB");String targeted=target.at(mob?4:5);
        if(targeted.startsWith("player:"))targeted=targeted.substring(7);
        if(protectedAllies.contains(targeted))return false;
        // Players are referred to with a "player:" prefix, mobs by their bare id.
        String playerTarget=mob?id:"player:"+id;
        if(self.fields().size()>13&&self.at(13).equals(playerTarget))return false;
        for(Wire.Frame ally:allies)if(protectedAllies.contains(ally.at(0))&&ally.fields().size()>5&&ally.at(5).equals(playerTarget))return false;
        return !mob||target.fields().size()<=8||!target.at(8).equals("true");
    }
    static int width(boolean small){return small?45:75;}
    static int height(boolean small){return small?60:100;}
    /**
     * A small portrait 45 wide at origin 10 starts at 10 + (75 - 45) / 2 = 25.
     */
    static int center(int origin,int dimension){return origin+(75-dimension)/2;}
    static void border(Graphics2D g,boolean small,int x,int y,int width,int height){
        // Draws a translucent outer rectangle and a solid inner one a pixel further in, then
        // restores the previous colour.
        if(small)return;Color previous=g.getColor();g.setColor(new Color(255,45,55,70));g.drawRect(x-2,y-2,width+3,height+3);g.setColor(new Color(230,50,60));g.drawRect(x-1,y-1,width+1,height+1);g.setColor(previous);
    }
}
