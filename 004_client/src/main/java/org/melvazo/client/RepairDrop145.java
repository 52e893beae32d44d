/*
 * Stateless check that accepts the exact code or any code with that tool prefix.
 */
package org.melvazo.client;

/** Whether an item code is the repair oil, plain or in its tool~45537~ form. */
final class RepairDrop145 {
    static boolean oil(String item) {
        return item.equals("45537") || item.startsWith("tool~45537~");
    }
}
