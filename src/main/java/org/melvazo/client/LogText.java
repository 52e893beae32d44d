/*
 * Reformats one storage-log line for display. Paging lines and the hint line become empty,
 * four-field headers split into two lines, item lines are indented, and any other line passes
 * through with a newline.
 */
package org.melvazo.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reformats lines of the clan storage log for display. */
final class LogText {
    /**
     * For "A | B | C | D", line() returns "C · B" followed by "A · D".
     */
    static final Pattern HEADER=Pattern.compile("^(.+?)\\s*\\|\\s*([^|]+?)\\s*\\|\\s*([^|]+?)\\s*\\|\\s*(.+)$");
    /**
     * For "3 x Sword (12 from 15)", the output is "3 × Sword (12 to 15)". The word between the
     * numbers can be any non-digit text.
     */
    static final Pattern ITEM=Pattern.compile("^\\s*(\\d+)\\s+[x×]\\s+(.+)\\s+\\((\\d+)\\s+[^0-9]+\\s*(\\d+)\\)\\s*$");
    static String line(String raw) {
        String line=raw.strip(); if(line.isEmpty()||line.startsWith("Page ")||line.startsWith("Use \\clan_storage_log")) return "";
        Matcher header=HEADER.matcher(line); if(header.matches()) return header.group(3)+"   ·   "+header.group(2)+"\n"+header.group(1)+"   ·   "+header.group(4)+"\n";
        Matcher item=ITEM.matcher(line); if(item.matches()) return "    "+item.group(1)+" × "+item.group(2).strip()+"     ("+item.group(3)+" to "+item.group(4)+")\n";
        return line+"\n";
    }
}
