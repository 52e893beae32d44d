/*
 * Supplies confirmation text for known premium purchase kinds and gates each purchase on a modal
 * choice. Kinds without text pass straight through without asking.
 */
package org.melvazo.client;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Confirmation wording for premium purchases. */
final class PurchaseReview209 {
    static String message(String kind) {
        return switch (kind) {
            case "inncheck" -> """
                Expanded inn storage

                If inactive: 30 Titanium for 30 days.
                If already active: no initial charge; automatic renewal is enabled again.
                After the paid period: 1 Titanium per day while renewal remains enabled.
                You can cancel automatic renewal from Inn Storage.

                Confirm to activate storage or enable renewal.""";
            case "wedding_upgrade" -> """
                Elite marriage upgrade

                One-time price: 100 Titanium.
                The server checks your marriage and upgrade eligibility before charging.

                Confirm to purchase the upgrade.""";
            // Any other kind yields null, which allow treats as needing no confirmation.
            default -> null;
        };
    }

    static boolean allow(Component parent, String kind) {
        String message = message(kind);
        // Only choosing "Confirm purchase" (option index 0) returns true. Cancel, which is the
        // default button, and closing the dialog (a negative result) both return false.
        return message == null || JOptionPane.showOptionDialog(parent, message, "Review purchase",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new Object[] {"Confirm purchase", "Cancel"}, "Cancel") == 0;
    }
}
