// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
