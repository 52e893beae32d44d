/*
 * Picks out sprite names that refer to player-uploaded avatar images.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;

/** Returns the custom avatar image for an uploaded sprite name, or null for any other name. */
final class InventoryPortrait133 {

  static BufferedImage custom(ClassicSkin skin, String itemSprite) {
    if (itemSprite == null) return null;
    // The name needs one of the two prefixes and only letters, digits, '_' or '-' before an image
    // extension: "upload-a1.png" passes, "upload-a/b.png" does not.
    boolean owned = (itemSprite.startsWith("upload-") || itemSprite.startsWith("custom-avatar-"))
        && itemSprite.matches("[A-Za-z0-9_-]+\\.(png|jpg|gif|bmp)");
    return owned ? skin.image(itemSprite) : null;
  }
}
