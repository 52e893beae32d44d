/*
 * Prices the reforge of a shop artifact to another level and modifier. A bought shop artifact
 * carries its ArtifactFormula id as its item id, "artifact~type~level~modifier~a~b~c~d"; an
 * instanced or enchanted copy wraps that id in up to six "inst~b64_<URL-safe Base64>" or
 * "ench~<URL-safe Base64>" layers, the same wrapping personal artifacts use. spec unwraps them and
 * answers only for an id that ArtifactFormula.playable accepts, so personal artifacts and other
 * items give null. The quote compares the formula values: going up charges the difference, going
 * down charges nothing and leaves the difference on the artifact as item credit.
 */
package org.melvazo.shared;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Reforge141 {
    public record Quote(int oldPrice, int newPrice, int charge, int credit) {}

    private Reforge141() {
    }

    public static ArtifactFormula.Spec spec(String itemId) {
        String current = itemId;
        try {
            for (int depth = 0; depth < 6; depth++) {
                String[] parts = current.split("~", -1);
                if (parts.length > 1 && parts[0].equals("inst") && parts[1].startsWith("b64_"))
                    current = new String(Base64.getUrlDecoder().decode(parts[1].substring(4)), StandardCharsets.UTF_8);
                else if (parts.length > 1 && parts[0].equals("ench"))
                    current = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                else break;
            }
            ArtifactFormula.Spec spec = ArtifactFormula.parse(current);
            if (spec != null) ArtifactFormula.playable(spec);
            return spec;
        } catch (IllegalArgumentException notShopArtifact) {
            return null;
        }
    }

    public static ArtifactFormula.Spec target(ArtifactFormula.Spec current, int level, int grade) {
        return new ArtifactFormula.Spec(current.type(), level, grade, current.a(), current.b(), current.c(), current.d());
    }

    public static Quote quote(String itemId, int level, int grade) {
        ArtifactFormula.Spec current = spec(itemId);
        if (current == null) throw new IllegalArgumentException("Not a shop artifact that can be reforged.");
        int oldPrice = ArtifactFormula.calculate(current).price();
        int newPrice = ArtifactFormula.playable(target(current, level, grade)).price();
        return new Quote(oldPrice, newPrice, Math.max(0, newPrice - oldPrice), Math.max(0, oldPrice - newPrice));
    }
}
