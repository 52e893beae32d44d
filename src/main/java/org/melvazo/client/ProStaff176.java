/*
 * Adds an owner Pro Chest sale entry to the staff command table and turns its chat form into a
 * "pro sale" request sent through ProClient176.
 */
package org.melvazo.client;

/** Owner Pro Shop staff command. */
final class ProStaff176 {

    /** Adds the owner Pro Chest sale command to the given command list. */
    static String[][] commands(String[][] standard) {
        java.util.List<String[]> commands = new java.util.ArrayList<>(java.util.Arrays.asList(standard));
        commands.add(new String[] {"Head Admin", "owner_pro_sale", "Titanium Pro Chest sale",
                "Hours (1–720; 0 stops sales)"});
        return commands.toArray(String[][]::new);
    }

    /** Translates only the owner sale command; returns null for anything else. */
    static String sale(String name, Object[] parameters) {
        if (!name.equals("SAY") || parameters.length != 1) return null;
        // Accepts a backslash, owner_pro_sale, whitespace and one to three digits, optionally
        // quoted; for example \owner_pro_sale "48" yields "pro sale 48".
        java.util.regex.Matcher request = java.util.regex.Pattern
                .compile("^\\\\owner_pro_sale\\s+\\\"?([0-9]{1,3})\\\"?$")
                .matcher(String.valueOf(parameters[0]).strip());
        return request.matches() ? "pro sale " + request.group(1) : null;
    }

    /**
     * Returns true only when the input matched and the command was sent.
     */
    static boolean route(ClientPanel panel, String name, Object[] parameters) {
        String command = sale(name, parameters);
        if (command == null) return false;
        ProClient176.send(panel, command);
        return true;
    }
}
