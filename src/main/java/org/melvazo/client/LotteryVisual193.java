/*
 * When a PLAYER frame's fields contain lot193:concealed, the shown name becomes "Veiled figure"
 * and the portrait becomes the human one. Otherwise the inputs pass through unchanged.
 */
package org.melvazo.client;

import org.melvazo.net.Wire;

final class LotteryVisual193 {
    static boolean concealed(Wire.Frame frame) { return frame.op().equals("PLAYER")&&frame.fields().contains("lot193:concealed"); }
    static String label(String name,Wire.Frame frame) { return concealed(frame)?"Veiled figure":name; }
    static String portrait(String image,Wire.Frame frame) { return concealed(frame)?"portrait-Human.png":image; }
}
