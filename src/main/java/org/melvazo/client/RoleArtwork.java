/*
 * Names the skin image drawn beside a player for one staff role from the online roster's role
 * field. The keys are the staff sprites that ForgedIcons cuts from the forged staff atlas, which
 * ClassicSkin.image resolves. ADMIN and HEAD_ADMIN share the admin sprite (rows skip ADMIN when
 * HEAD_ADMIN is also listed). Any other or blank role gives "", meaning no icon.
 */
package org.melvazo.client;

final class RoleArtwork {
    private RoleArtwork() { }

    static String icon(String role) {
        return switch (role.strip()) {
            case "HEAD_ADMIN", "ADMIN" -> "forged-staff-admin";
            case "HEAD_MODERATOR" -> "forged-staff-main-moderator";
            case "MODERATOR" -> "forged-staff-moderator";
            case "DEALER" -> "forged-staff-dealer";
            case "PASTOR" -> "forged-staff-pastor";
            default -> "";
        };
    }
}
