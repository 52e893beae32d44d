/*
 * Picks the background image for a location. Checks run in a fixed order: event and special
 * overrides, then an explicit scene name or type, then the id-to-file index, and finally the
 * "town" image as a fallback. Every load goes through AssetStore101 with the repaint callback
 * passed along.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Selects the scene backgrounds shown for locations. */
final class LocationArtwork {
    final Map<Integer, BufferedImage> images = new HashMap<>();
    final Map<Integer, String> assignments = new HashMap<>();
    final AssetStore101 store;
    final Runnable changed;
    LocationArtwork(Path origin, Runnable repaint) {
        // Each non-blank, non-# index line must hold exactly two tab-separated fields, and the
        // second must match titan45/lowercase.jpg. Any bad line or non-numeric id aborts
        // construction with IllegalStateException. If an id repeats, the later line wins. The
        // constructor ends by requesting "town", the last fallback in location().
        store=AssetStore101.at(origin); changed=repaint; try { for(String line:new String(AssetStore101.readBytes(origin.resolve("assets/scenery/index.tsv")),StandardCharsets.UTF_8).split("\n")) { if(line.isBlank()||line.startsWith("#")) continue; String[] part=line.strip().split("\t"); if(part.length!=2||!part[1].matches("titan45/[a-z_]+\\.jpg")) throw new IOException("Invalid scenery assignment"); assignments.put(Integer.parseInt(part[0]),part[1]); } } catch(IOException|NumberFormatException e) { throw new IllegalStateException("Scenery index requires repair.",e); } named("town"); }
    BufferedImage image(int location) {
        // Two id ranges take precedence over the index: 1,600,000 to 1,601,000 inclusive, and
        // 50,000,000 up to but excluding 1,000,000,000. Returns null when the id has no
        // assignment.
        if(location>=1_600_000&&location<=1_601_000) return named("merchants_ward"); if(location>=50_000_000&&location<1_000_000_000) return named("castle"); String id=assignments.get(location); return id==null?null:store.image("assets/scenery/"+id,changed);
    }
    BufferedImage named(String name) {
        // Prefixes select the folder. For example, "adventure104_cave" becomes
        // adventures104/cave.png and "event98_x" becomes events98/x.png, with the substrings
        // dropping the prefix. Any other name becomes titan45/name.jpg. A result containing dots,
        // spaces or hyphens before the extension gives null.
        if(name.startsWith("wedding187_")) return ChapelArt187.image(this,name); String file=name.startsWith("adventure104_")?"adventures104/"+name.substring(13)+".png":name.equals("stable99")?"stable99.png":name.startsWith("event98_")?"events98/"+name.substring(8)+".png":Set.of("merchants_ward","point_exchange").contains(name)?"titan75/"+name+".png":"titan45/"+name+".jpg"; if(!file.matches("[A-Za-z0-9_/]+\\.(png|jpg)")) return null; return store.image("assets/scenery/"+file,changed); }
    /** Prefers an event-specific illustration and only then selects location scenery. */
    BufferedImage location(int location,int type,String scene) {
        // A blank name from HuntingScene182 means no hunting scene. Type 38 overrides the scene
        // name. If a named scene yields null, the id is tried next, and only then town.
        BufferedImage holiday=HolidaySkins206.scene(location); if(holiday!=null) return holiday; String textile=HuntingScene182.name(location); if(!textile.isEmpty()) return named(textile); if(location>=1_900_061&&location<=1_900_096) return store.image("assets/ui130/prison-yard.png",changed); if(location==190_113) { BufferedImage arts=store.image("assets/scenery/obsidian-alchemist113.png",changed); return arts==null?named("town"):arts; } BufferedImage image=type==38?named("point_exchange"):scene.isBlank()?image(location):named(scene); if(image==null) image=image(location); return image==null?named("town"):image;
    }
    /**
     * Holds the store.images lock while streaming its keys.
     */
    int sceneCount(){ synchronized(store.images){ return (int)store.images.keySet().stream().filter(key->key.startsWith("assets/scenery/")).count(); }}
}
