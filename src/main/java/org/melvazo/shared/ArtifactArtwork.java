/*
 * Names the default skin image of a shop artifact: one picture per item type,
 * "item-artifact-<type>.png" under assets/classic, so a level 380 sword shows
 * item-artifact-sword.png. Level, modifier and stats do not change the picture; a missing file
 * leaves the artifact without an icon.
 */
package org.melvazo.shared;

import java.util.Locale;

public final class ArtifactArtwork {
    private ArtifactArtwork() {
    }

    public static String image(ArtifactFormula.Spec spec) {
        return "item-artifact-" + ArtifactFormula.TYPES[spec.type()].toLowerCase(Locale.ROOT) + ".png";
    }
}
