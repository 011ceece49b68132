// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit;

public enum ChatColor {
    /**
     * Only six colors exist here, while the library's enum has every color plus formats such as
     * BOLD and RESET.
     */
    GREEN('a'), RED('c'), GOLD('6'), YELLOW('e'), WHITE('f'), GRAY('7');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] { COLOR_CHAR, code });
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }
}
