/*
 * Loads chapel scenery for a location key, dropping the key's first 11 characters.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;

final class ChapelArt187 { static BufferedImage image(LocationArtwork artwork, String key) { return artwork.store.image("assets/scenery/wedding187/chapel-" + key.substring(11) + ".png", artwork.changed);}}
