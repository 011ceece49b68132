// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, SPECTATOR
}
