/*
 * Maps a bag of item frames, each keyed by item id with its total quantity in field 2, onto a
 * client-side list of layout keys. A plain key shows whatever remains of its item, and a split key
 * carves a fixed quantity off that item. split edits the layout in place, and reconcile then turns
 * the layout plus the bag into one display frame per cell. Layout slots and displayed cells share
 * indexes, so split must get the frames reconcile last produced for that same layout.
 */
package org.melvazo.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.melvazo.net.Wire;

final class BagStacks146 {
    // Split layout keys have the form split146:<uuid>:<quantity>:<base64url item id>
    static final String PREFIX="split146:";
    /**
     * Returns the decoded item id for a split key, the key itself for a plain key, and an empty
     * string when a split key cannot be parsed.
     */
    static String id(String s){try{return s.startsWith(PREFIX)?new String(Base64.getUrlDecoder().decode(s.split(":",4)[3]),StandardCharsets.UTF_8):s;}catch(RuntimeException e){return "";}}
    static int cap(String s){try{return s.startsWith(PREFIX)?Math.max(0,Integer.parseInt(s.split(":",4)[2])):0;}catch(RuntimeException e){return 0;}}
    static String key(String id,int q){return PREFIX+UUID.randomUUID()+":"+q+":"+Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));}
    static int index(List<String> layout,String id){for(int i=0;i<layout.size();i++)if(id(layout.get(i)).equals(id))return i;return -1;}
    static List<Wire.Frame> reconcile(List<String> layout,Map<String,Wire.Frame> bag){
        Map<String,Integer> left=new LinkedHashMap<>();bag.forEach((id,f)->left.put(id,Integer.parseInt(f.at(2))));boolean changed=false;int[] q=new int[layout.size()];Set<String> direct=new HashSet<>();
        // Split keys are served first, each taking at most its stored quantity from what is left.
        // For example, an item of 10 with split keys for 4 and 8 gives cells of 4 and 6, and any
        // further split key for it is blanked.
        for(int i=0;i<layout.size();i++){String key=layout.get(i),id=id(key);if(!bag.containsKey(id)){changed|=!key.isEmpty();layout.set(i,"");continue;}if(key.startsWith(PREFIX)){int n=Math.min(cap(key),left.get(id));q[i]=n;left.put(id,left.get(id)-n);if(n==0){layout.set(i,"");changed=true;}}}
        // Each plain key then takes all that its item still has and zeroes it, so only its first
        // occurrence counts. Later duplicates are blanked without setting changed.
        for(int i=0;i<layout.size();i++){String key=layout.get(i);if(key.isEmpty()||key.startsWith(PREFIX))continue;if(!direct.add(key)){layout.set(i,"");continue;}int n=left.getOrDefault(key,0);q[i]=n;left.put(key,0);if(n==0){layout.set(i,"");changed=true;}}
        // Quantities no cell claimed are placed, in bag iteration order, into the first blank
        // slot, or appended when no slot is blank.
        List<Integer> cells=new ArrayList<>();for(int n:q)cells.add(n);left.forEach((id,n)->{if(n>0){int c=layout.indexOf("");if(c<0){layout.add(id);cells.add(n);}else{layout.set(c,id);cells.set(c,n);}}});
        // The walk runs backwards so that removals keep layout and cells aligned. It runs only
        // when a slot lost its item or quantity, so otherwise blank slots remain as empty cells.
        if(changed)for(int i=layout.size()-1;i>=0;i--)if(layout.get(i).isEmpty()){layout.remove(i);cells.remove(i);}
        Wire.Frame empty=new Wire.Frame("ITEM",List.of("","","0","EMPTY","false",""));List<Wire.Frame> out=new ArrayList<>();
        for(int i=0;i<layout.size();i++){Wire.Frame f=bag.get(id(layout.get(i)));if(f==null||cells.get(i)==0){out.add(empty);continue;}List<String> a=new ArrayList<>(f.fields());a.set(2,""+cells.get(i));out.add(new Wire.Frame(f.op(),a));}
        return out;
    }
    static void split(List<String> layout,List<Wire.Frame> items,int cell,int amount){
        // Requires 1 <= amount < total, so a split never empties the source cell.
        if(cell<0||cell>=items.size())throw new IllegalArgumentException("Select a bag stack.");Wire.Frame item=items.get(cell);int total=Integer.parseInt(item.at(2));
        if(amount<1||amount>=total)throw new IllegalArgumentException("Choose a quantity smaller than the stack.");int free=layout.indexOf("");if(free<0&&layout.size()>=2500)throw new IllegalArgumentException("No free bag layout slot.");
        // A split-key source is rewritten with a fresh key holding total-amount. A plain source is
        // left alone, because reconcile serves the new split key first and the plain key then gets
        // the rest. Splitting 3 off a stack of 10 therefore yields cells of 7 and 3.
        if(layout.get(cell).startsWith(PREFIX))layout.set(cell,key(item.at(0),total-amount));String split=key(item.at(0),amount);if(free<0)layout.add(split);else layout.set(free,split);
    }
}
