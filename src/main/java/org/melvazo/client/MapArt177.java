/*
 * Finds the artwork for a world-map location icon name, as WorldMapScene.locationIcon gives it
 * (forged-* keys, item-pro176-shop.png, prolook176_frame_celestial__<key>, pro176-resource.png).
 * Like the command map's header icon, a resource /command-map/<name>.png (the name without ".png")
 * wins. Next come the cult, chapel and warden icons that MapServices194 holds, and last the skin,
 * which resolves forged-* and prolook176_* names and files under assets/classic. null when none
 * of them has the image, or when the map has no skin and nothing else matched.
 */
package org.melvazo.client;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

final class MapArt177 {
	private MapArt177() {
	}

	static Image image(ClassicSkin skin, String name) {
		String key = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		URL resource = MapArt177.class.getResource("/command-map/" + key + ".png");
		if (resource != null) return new ImageIcon(resource).getImage();
		BufferedImage own = MapServices194.image(null, name);
		if (own != null) return own;
		return skin == null ? null : skin.image(name);
	}
}
