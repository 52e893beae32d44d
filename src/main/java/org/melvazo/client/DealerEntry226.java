/*
 * Adds a dealer gallery staff action, but only for access sets containing DEALER or HEAD_ADMIN.
 */
package org.melvazo.client;

final class DealerEntry226 {
    static void install(StaffTools tools){
        if(tools.access130.contains("DEALER")||tools.access130.contains("HEAD_ADMIN"))
            tools.addAction("My dealer gallery",()->tools.sender.accept("\\dealer_gallery"));
    }
}
