/*
 * Picks a portrait image key. The custom file name in field `customField` wins if it is a plain name
 * with an image extension and the skin has that image; otherwise the key is "portrait-<class
 * field>.png", with "-Female" inserted before ".png" for the female gender field.
 */
package org.melvazo.client;

import org.melvazo.net.Wire;

final class Portrait113 {
    static String resolve(ClassicSkin skin, Wire.Frame user, int classField, int genderField, int customField) {
        if (user.fields().size() > customField) { String custom = user.at(customField); if (custom.matches("[A-Za-z0-9_-]+\\.(png|jpg|gif|bmp)") && skin.image(custom) != null) return custom; }
        return "portrait-" + user.at(classField) + (user.fields().size() > genderField && user.at(genderField).equals("Female") ? "-Female" : "") + ".png";
    }
}
