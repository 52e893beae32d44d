/*
 * Builds an offline world map by replaying a bundled tab-separated asset table into LiveWorldMap
 * as a begin message, one cell message per table row and an end message, the same message types
 * the map otherwise takes from the wire. Any exception during loading yields a text label instead
 * of the map.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Dialog;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

final class HistoricalAtlas{
    static JComponent create(Path assets){
        var map=new LiveWorldMap(assets,(c,n)->{});
        // Rows are split on tabs keeping trailing empty fields; column 5 holds comma-separated
        // "key:value" entries whose values alone form the wild list, so "a:3,b:7" becomes "3,7".
        try{map.accept(Wire.of("MAP_BEGIN"));for(var row:new String(AssetStore101.readBytes(assets.resolve("assets/titan/world.tsv")),StandardCharsets.UTF_8).lines().toList())if(!row.isBlank()&&!row.startsWith("#")){var p=row.split("\t",-1);String wild=String.join(",",Arrays.stream(p[5].split(",")).filter(a->!a.isEmpty()).map(a->a.split(":")[1]).toList());map.accept(Wire.of("MAP_CELL",p[0],p[1],p[2],p[3],p[4],p[6],wild,p[5],p[7],p[8],p[9],true,p[10]));}
            // The map is marked disconnected only after MAP_END.
            map.position(1998);map.accept(Wire.of("MAP_END"));map.setConnected(false);map.status.setText("Offline Titan atlas — connect to walk or view live creatures.");return map;}
        catch(Exception e){return new JLabel("Titan atlas unavailable: "+e.getMessage());}
    }
    /**
     * The dialog is modeless, so the parent window stays usable, and it is disposed when closed.
     */
    static void open(Component parent,Path assets){var dialog=new JDialog(SwingUtilities.getWindowAncestor(parent),"TitanSwords & Sorcery — World Atlas",Dialog.ModalityType.MODELESS);dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);dialog.setContentPane(create(assets));dialog.setSize(1100,760);dialog.setLocationRelativeTo(parent);dialog.setVisible(true);}}
