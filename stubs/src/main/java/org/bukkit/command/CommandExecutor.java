// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
