// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Always 0, 64, 0 here; Bukkit returns the world's own spawn point.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }
}
