// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();

    default World getWorld() {
        return getLocation().getWorld();
    }
}
