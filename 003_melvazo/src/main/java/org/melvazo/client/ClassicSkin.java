/*
 * Turns artwork names into cached images and builds item icons and skinned buttons from them.
 * image() tries a fixed chain of sources in order: mapped forged icons and symbols, cells cut from
 * the emblem sheet, a painted exchange icon, uploaded images, the remote asset store, slices of
 * the familiar sheet, control artwork, and finally files under assets/classic. Some of those files
 * are redrawn as themed panels. Every derived picture is stored in one shared cache map, keyed by
 * name or by a prefixed key, and item() and the button builders reuse it. The constructor installs
 * the theme first and refuses to start when neither the core archive nor the main classic image
 * exists.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/** Resolves classic skin artwork, derived item icons and button states. */
final class ClassicSkin {
    final ForgedIcons forged;
    /**
     * Holds plain names, "emblem56:n", "tier:" and "decorated:" keys side by side. A failed file
     * read stores null, so later lookups return null without touching the disk again.
     */
    private final Map<String,BufferedImage> cache=new java.util.HashMap<>();
    final Path root; ClassicSkin(Path base){TitanTheme.install(base);forged=new ForgedIcons(base);root=base.resolve("assets/classic");if(!Files.isRegularFile(base.resolve("assets/core.tsp"))&&!Files.isRegularFile(root.resolve("MainImage1L.Picture.png")))throw new IllegalStateException("Missing classic artwork in "+root.toAbsolutePath());}
    /**
     * missing is a no-op by default and is called with an "upload-" name whose read returned
     * nothing.
     */
    final Set<String> portraits=new LinkedHashSet<>(); java.util.function.Consumer<String> missing=portrait->{};
    /**
     * An uploaded image stored here is found by image() through its cache check, so the
     * uploaded-image reader is skipped for that id.
     */
    void upload(String id,BufferedImage image){cache.put(id,image);}
    void clearUploads(){portraits.clear();}
    /**
     * Order matters because the first source that answers wins. Emblem cells form a 3x3 grid where
     * index%3 is the column and index/3 is the row, with edges computed as width*k/3 so no pixel
     * is lost to rounding. For example, index 4 on a 300x300 sheet gives the cell from x 100 to
     * 200 and y 100 to 200. If the sheet is missing, the name falls through to the later sources.
     */
    BufferedImage image(String name){String forgedName=switch(name){case "SunIcon.Picture"->"sun";case "MoonIcon.Picture"->"moon";case "OrderIcon.Picture"->"order";case "ChaosIcon.Picture"->"chaos";default->"";};if(!forgedName.isEmpty())return forged.get("forged-"+forgedName);int symbol=List.of("LeaderIcon.Picture","UserAffect.Picture").indexOf(name);if(symbol>=0)return Symbols68.image(symbol);int emblemIndex=List.of("forged-lab","ClanLeader.Picture","ClanConsule2.Picture","ClanConsule.Picture","ClanStudent.Picture","UserSun.Picture","UserMoon.Picture","UserOrder.Picture","UserChaos.Picture").indexOf(name);if(emblemIndex>=0){String emblemCache="emblem56:"+emblemIndex;if(cache.containsKey(emblemCache))return cache.get(emblemCache);BufferedImage sheet=image("emblems56.png");if(sheet!=null){int cellX=sheet.getWidth()*(emblemIndex%3)/3,cellY=sheet.getHeight()*(emblemIndex/3)/3,cellRight=sheet.getWidth()*(emblemIndex%3+1)/3,cellBottom=sheet.getHeight()*(emblemIndex/3+1)/3;BufferedImage emblem=sheet.getSubimage(cellX,cellY,cellRight-cellX,cellBottom-cellY);cache.put(emblemCache,emblem);return emblem;}}
        // Painted fresh on every call and never cached.
        if(name.equals("titanium-exchange55")){BufferedImage icon=new BufferedImage(64,64,BufferedImage.TYPE_INT_ARGB);Graphics2D painted=icon.createGraphics();TitanTheme.navigation("Exchange",64).paintIcon(null,painted,0,0);painted.dispose();return icon;}
        if(name.startsWith("forged-"))return forged.get(name);
        // An "upload-" name that is already cached skips this branch and is served by the cache
        // check below. A failed read reports the name and returns null without caching it, so it
        // is retried next time.
        if(name.startsWith("upload-")&&!cache.containsKey(name)){BufferedImage uploaded=UploadedImageCache104.read(this,name);if(uploaded!=null){cache.put(name,uploaded);return uploaded;}missing.accept(name);return null;}
        if(cache.containsKey(name))return cache.get(name);
        // Names that already end in a known image extension keep it; all other names get ".png"
        // appended.
        String remotePath="assets/classic/"+(name.matches(".*\\.(png|jpg|gif|bmp)$")?name:name+".png");
        // root is base/assets/classic, so the store is opened at base. When the remote path is
        // known, its callback repaints every displayable window.
        AssetStore101 store=AssetStore101.at(root.getParent().getParent());if(store.remote(remotePath))return store.image(remotePath,()->{for(java.awt.Window window:java.awt.Window.getWindows())if(window.isDisplayable())window.repaint();});
        int familiarIndex=List.of("familiar-wolf.jpg","familiar-polar-fox.jpg","familiar-manul.jpg").indexOf(name);
        // The familiar sheet is cut into three full-height columns. For example, a sheet 300 wide
        // with index 2 gives left 200 and width 100.
        if(familiarIndex>=0){BufferedImage sheet=image("familiars55.png");if(sheet!=null){int left=sheet.getWidth()*familiarIndex/3;BufferedImage familiar=sheet.getSubimage(left,0,sheet.getWidth()*(familiarIndex+1)/3-left,sheet.getHeight());cache.put(name,familiar);return familiar;}}
        BufferedImage adaptive=ControlArtwork67.image(name);if(adaptive!=null){cache.put(name,adaptive);return adaptive;}
        // The normalized path must stay under root, so names climbing out with ".." return null.
        // Backdrops and the lab cell keep only their size and are replaced by a themed panel. Shop
        // and inventory bars get a 5x5 grid of 77-pixel insets on an 81-pixel pitch from x 10,
        // starting at y 32 for shops and y 23 otherwise. The equipment bar uses the slot
        // rectangles instead.
        try{Path file=root.resolve(name.contains(".")&&name.matches(".*\\.(png|jpg|gif|bmp)$")?name:name+".png").normalize();if(!file.startsWith(root.normalize()))return null;BufferedImage image=readRaster90(file,name);if(TitanTheme.backdrop(name)||name.equals("LabCell.Picture"))image=TitanTheme.panel(image.getWidth(),image.getHeight());if(name.equals("ShopsBg.Picture")||name.equals("InventoryBar.Picture")||name.equals("EquipBarM.Picture")){image=TitanTheme.panel(image.getWidth(),image.getHeight());Graphics2D g=image.createGraphics();if(name.equals("EquipBarM.Picture"))for(java.awt.Rectangle slot:EquipmentSlots.CELLS.values())TitanTheme.inset(g,slot.x,slot.y,slot.width,slot.height);else{int yOffset=name.equals("ShopsBg.Picture")?32:23;for(int row=0;row<5;row++)for(int col=0;col<5;col++)TitanTheme.inset(g,10+col*81,yOffset+row*81,77,77);}g.dispose();}cache.put(name,image);return image;}catch(IOException ignored){cache.put(name,null);return null;}catch(java.nio.file.InvalidPathException ignored){cache.put(name,null);return null;}}

    /** Reads artwork, scaling oversized item and brew images down to at most 512 pixels. */
    static BufferedImage readRaster90(Path file,String name)throws IOException{BufferedImage image=AssetStore101.readNow(file);if(image==null)throw new IOException("Unsupported artwork");return(name.startsWith("item-")||name.startsWith("brew90_"))&&Math.max(image.getWidth(),image.getHeight())>512?SharpImages100.fit(image,512,512):image;}
    /**
     * Draws nothing when the image cannot be resolved.
     */
    void draw(Graphics graphics,String name,int x,int y){BufferedImage image=image(name);if(image!=null)graphics.drawImage(image,x,y,null);}

    /**
     * Returns the base image unchanged, a tier-marked copy for titan essences, or an accent-badged
     * copy for recipe, rune and essence items.
     */
    BufferedImage item(String id,String category,String itemName){
        BufferedImage base=image(id);
        if(base!=null&&(id.startsWith("item-recipe91_")||id.startsWith("item-recipe101-"))){
            return base;
        }
        if(base!=null&&(id.startsWith("item-titan40-")||id.startsWith("item-titan41-"))){
            // The tier is the 1-based position of the last tier word found in parentheses. For
            // example, "(Fabulous)" gives tier 3, and no match leaves the base image as it is.
            if(!category.equals("ESSENCE"))return base;String[]tiers={"Miraculous","Condescend","Fabulous","Attentive","Reign"};int tier=0;for(int i=0;i<tiers.length;i++)if(itemName.contains("("+tiers[i]+")"))tier=i+1;if(tier==0)return base;
            // Five diamonds are centred at x 19, 28, 37, 46 and 55 on y 70, and the first tier of
            // them are filled in the bright colour. The result is cached per id and tier.
            String key="tier:"+id+":"+tier;if(cache.containsKey(key))return cache.get(key);BufferedImage result=new BufferedImage(75,75,BufferedImage.TYPE_INT_ARGB);Graphics2D g=result.createGraphics();g.drawImage(base,0,0,null);g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);for(int i=0;i<5;i++){int x=19+i*9;Polygon diamond=new Polygon(new int[]{x,x+3,x,x-3},new int[]{66,70,74,70},4);g.setColor(i<tier?new Color(212,163,255):new Color(39,31,49));g.fill(diamond);g.setColor(new Color(137,114,160));g.draw(diamond);}g.dispose();cache.put(key,result);return result;
        }
        if(base==null||!Set.of("RECIPE","RUNE","ESSENCE").contains(category))return base;
        // The key includes the item name because the accent and label depend on it. Gold with "S"
        // is the default when no keyword matches.
        String key="decorated:"+id+":"+category+":"+itemName;if(cache.containsKey(key))return cache.get(key);String name=itemName.toLowerCase(Locale.ROOT);Color accent=new Color(187,159,84);String label="S";
        // The first matching keyword wins, so a name containing both "ice" and "fire" gets the ice
        // accent.
        if(name.contains("cold")||name.contains("ice")){accent=new Color(77,202,242);label="I";}else if(name.contains("fire")||name.contains("flame")){accent=new Color(237,111,48);label="F";}else if(name.contains("lightning")||name.contains("lighting")){accent=new Color(231,205,57);label="L";}else if(name.contains("mana")){accent=new Color(75,126,244);label="M";}else if(name.contains("life")||name.contains("health")){accent=new Color(224,69,79);label="H";}else if(name.contains("herb")||name.contains("tea")||name.contains("soup")||name.contains("broth")){accent=new Color(101,194,97);label="H";}else if(name.contains("key")){accent=new Color(212,162,70);label="K";}
        // Essences override the keyword choice. The first word after "Essence of " sets the hue,
        // through its hash taken modulo 360, and its first two letters become the label. For
        // example, "Essence of Fire Bolt" gives the label "Fi".
        if(category.equals("ESSENCE")){String basic=itemName.replace("Essence of ","").split(" ")[0];accent=Color.getHSBColor(Math.floorMod(basic.hashCode(),360)/360f,.65f,1f);label=basic.substring(0,Math.min(2,basic.length()));}
        // Scales the base to 75x75, then adds a translucent accent strip and a dark badge. Recipes
        // with "potion" in the name get a drawn flask; every other item gets the label, in a
        // smaller font when it has two letters.
        BufferedImage result=new BufferedImage(75,75,BufferedImage.TYPE_INT_ARGB);Graphics2D g=result.createGraphics();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.drawImage(base,0,0,75,75,null);g.setColor(new Color(accent.getRed(),accent.getGreen(),accent.getBlue(),110));g.fillRoundRect(7,8,60,7,4,4);g.setColor(new Color(10,20,18,225));g.fillRoundRect(45,32,29,26,7,7);g.setColor(accent);if(category.equals("RECIPE")&&name.contains("potion")){g.fillRect(55,35,8,5);g.fillRoundRect(51,42,16,13,5,5);g.setColor(new Color(235,240,215));g.drawLine(54,45,54,49);}else{g.setFont(new Font("Arial",Font.BOLD,label.length()>1?13:19));g.drawString(label,50,52);}g.dispose();cache.put(key,result);return result;
    }

    /**
     * The rollover and pressed states fall back to whatever icon the button already has when their
     * images are missing.
     */
    void stateIcon(JButton button,String base){var n=image(base+".Normal");if(n!=null)button.setIcon(TitanTheme.purple(new ImageIcon(n)));var h=image(base+".Highlight");var d=image(base+".Downed");button.setRolloverIcon(h==null?button.getIcon():TitanTheme.purple(new ImageIcon(h)));button.setPressedIcon(d==null?button.getIcon():TitanTheme.purple(new ImageIcon(d)));}
    /**
     * Throws when the Normal image is missing, since that image sets the button size and its
     * fallback icons.
     */
    JButton button(String base,String fallback,Runnable action){BufferedImage normal=image(base+".Normal");if(normal==null)throw new IllegalStateException("Missing button "+base);
        // A theme reference icon, when one exists, replaces the normal, rollover and pressed
        // images altogether.
        Icon reference=TitanTheme.referenceIcon(null,base,normal.getWidth(),normal.getHeight());JButton button=new JButton(reference==null?TitanTheme.purple(new ImageIcon(normal)):reference);
        button.setName(fallback);button.setToolTipText(fallback);button.setBorder(null);button.setBorderPainted(false);button.setContentAreaFilled(false);button.setFocusPainted(false);button.setOpaque(false);
        var highlight=image(base+".Highlight");var down=image(base+".Downed");var disabled=image(base+".Disabled");
        if(reference!=null){button.setRolloverIcon(reference);button.setPressedIcon(reference);}
        if(reference==null&&highlight!=null)button.setRolloverIcon(TitanTheme.purple(new ImageIcon(highlight)));
        if(reference==null&&down!=null)button.setPressedIcon(TitanTheme.purple(new ImageIcon(down)));
        // Without a Disabled image, the normal image is drawn at 38% opacity.
        if(disabled!=null)button.setDisabledIcon(new ImageIcon(disabled));else button.setDisabledIcon(new Icon(){public int getIconWidth(){return normal.getWidth();}public int getIconHeight(){return normal.getHeight();}public void paintIcon(Component c,Graphics g,int x,int y){Graphics2D copy=(Graphics2D)g.create();copy.setComposite(java.awt.AlphaComposite.SrcOver.derive(.38f));copy.drawImage(normal,x,y,null);copy.dispose();}});
        button.addActionListener(e->action.run());button.setSize(normal.getWidth(),normal.getHeight());return button;}
}
