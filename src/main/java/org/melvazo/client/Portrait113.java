/*
 * Picks a portrait image key. The custom file name in field `custom2` wins if it is a plain name
 * with an image extension and the skin has that image; otherwise the key is "portrait-<class
 * field>.png", with "-Female" inserted before ".png" for the female gender field.
 */
package org.melvazo.client;

import org.melvazo.net.Wire;

final class Portrait113 {
    static String resolve(ClassicSkin skin, Wire.Frame user, int class0, int gender1, int custom2) {
        if (user.fields().size() > custom2) { String custom = user.at(custom2); if (custom.matches("[A-Za-z0-9_-]+\\.(png|jpg|gif|bmp)") && skin.image(custom) != null) return custom; }
        return "portrait-" + user.at(class0) + (user.fields().size() > gender1 && user.at(gender1).equals("Female") ? "-Female" : "") + ".png";
    }
}
