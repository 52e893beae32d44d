/*
 * Supplies replacement map icons. location() picks a "forged-" key for a node from its id, kind,
 * name or map type, and image() turns such a key into a loaded image or keeps the caller's
 * fallback. legend() adds labelled entries with scaled copies of the same images to a panel. All
 * images load once in the static initialiser from resources beside the class, so a missing or
 * unreadable one fails class initialisation.
 */
package org.melvazo.client;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Icon overrides for Titanium map locations. */
final class MapServices194 {
    /**
     * Insertion order keeps the legend listing cults in the order of the names array. Keys are
     * "forged-" plus the base name.
     */
    static final Map<String, BufferedImage> DEFENSE = new LinkedHashMap<>();
    static final BufferedImage CHAPEL, WARDEN;
    static {
        String[] names = {"double-defense","critical-defense","triple-defense","double-resist",
            "critical-resist","triple-resist","mental-defense","precognition"};
        // Each image file is the base name plus 205.png, so forged-precognition comes from
        // precognition205.png.
        for (String n : names) DEFENSE.put("forged-" + n, load(n + "205.png"));
        CHAPEL = load("chapel194.png");
        WARDEN = load("warden194.png");
    }
    static void legend(JPanel legendPanel) {
        JLabel pro = new JLabel("Pro Titanium shop", new ImageIcon(
                load("pro-shop205.png").getScaledInstance(36,36,Image.SCALE_SMOOTH)),
                SwingConstants.LEFT);
        legendPanel.add(pro);
        for (Map.Entry<String, BufferedImage> en : DEFENSE.entrySet()) {
            // substring(7) removes the "forged-" prefix, so forged-triple-resist is labelled "Cult
            // of triple resist".
            JLabel label = new JLabel("Cult of " + en.getKey().substring(7).replace('-', ' '),
                    new ImageIcon(en.getValue().getScaledInstance(36,36,Image.SCALE_SMOOTH)),
                    SwingConstants.LEFT);
            label.setIconTextGap(10);
            legendPanel.add(label);
        }
        for (String type : new String[] {"chapel","warden"}) {
            BufferedImage image = type.equals("chapel") ? CHAPEL : WARDEN;
            JLabel label = new JLabel(type.equals("chapel") ? "Wedding chapel" : "Prison warden",
                    new ImageIcon(image.getScaledInstance(36,36,Image.SCALE_SMOOTH)),
                    SwingConstants.LEFT);
            label.setIconTextGap(10);
            legendPanel.add(label);
        }
    }
    /**
     * Resolves the name relative to this class's package. An absent resource or a read failure
     * becomes an IllegalStateException.
     */
    static BufferedImage load(String n) {
        try (InputStream in = MapServices194.class.getResourceAsStream(n)) {
            if (in == null) throw new IllegalStateException("Missing chapel map icon");
            return ImageIO.read(in);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /**
     * Keys handled nowhere here, such as forged-sun and the shop keys from location(), return the
     * fallback.
     */
    static BufferedImage image(BufferedImage fallback, String icon) {
        if (DEFENSE.containsKey(icon)) return DEFENSE.get(icon);
        return icon.equals("forged-chapel") ? CHAPEL : icon.equals("forged-warden") ? WARDEN : fallback;
    }
    /** Maps a node to its forged icon key, or returns the original key. */
    static String location(String original, LiveWorldMap.Node node) {
        // Checks run in order and the first match wins, so these fixed ids, the CHAPEL kind and
        // map type 40 take precedence over every name rule.
        if (node.id() == 19480001 || node.kind().equals("CHAPEL") || node.mapType() == 40) return "forged-chapel";
        if (node.id() == 1900061) return "forged-warden";
        String n = node.name().toLowerCase(Locale.ROOT).trim();
        if (n.startsWith("cult of ")) {
            // "cult of tripple resist" becomes forged-triple-resist. Names without a loaded image
            // fall through to the later rules.
            String icon = "forged-" + n.substring(8).replace("tripple", "triple").replace(' ', '-');
            if (DEFENSE.containsKey(icon)) return icon;
        }
        if (n.equals("altar of the sun")) return "forged-sun";
        if (n.equals("altar of the moon")) return "forged-moon";
        if (n.equals("altar of order")) return "forged-order";
        if (n.equals("altar of chaos")) return "forged-chaos";
        // School and academy names are only remapped when the node kind is GUILD or ACADEMY.
        if ((node.kind().equals("GUILD") || node.kind().equals("ACADEMY")) && (n.endsWith("school of defense") || n.equals("academy of protection"))) return "forged-critical-defense";
        if ((node.kind().equals("GUILD") || node.kind().equals("ACADEMY")) && n.equals("academy of endurance")) return "forged-mental-defense";
        // Remaining nodes are keyed by map type, and any other value keeps the original key.
        return switch (node.mapType()) {
            case 34 -> "forged-player-shop";
            case 35 -> "forged-brewing-shop";
            case 36 -> "forged-pvp-shop";
            case 37 -> "forged-farming-shop";
            case 38 -> "forged-points-shop";
            default -> original;
        };
    }
}
