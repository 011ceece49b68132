// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    public enum SpawnReason {
        NATURAL, CUSTOM
    }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) {
        super(spawnee);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }

    public Location getLocation() {
        return getEntity().getLocation();
    }
}
