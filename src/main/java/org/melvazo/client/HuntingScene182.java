/*
 * Maps a map number to a hunting scene name, or "" when it matches no scene.
 */
package org.melvazo.client;

final class HuntingScene182 {
    static String name(int map) {
        if (map >= 1890000 && map < 1893000)
            return new String[] { "christmas189_village", "christmas189_workshop", "christmas189_palace" }[
                    (map - 1890000) / 1000];
        // Only the first 300 of each thousand count: 1821150 gives "sunken_crucible", while
        // 1821400 gives "".
        int offset = map - 1820000;
        return offset >= 0 && offset < 3000 && offset % 1000 < 300
                ? new String[] { "blackglass_frontier", "sunken_crucible", "throne_of_ruin" }[
                offset / 1000] : "";
    }
}
