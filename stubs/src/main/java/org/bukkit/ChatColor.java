// Stand-in for the Bukkit API: colour codes for chat messages.
package org.bukkit;

public enum ChatColor {
    GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String text) {
        // Any character after the section sign is removed, while Bukkit removes only valid colour
        // codes.
        return text.replaceAll("\u00a7.", "");
    }
}
