// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class FoodLevelChangeEvent extends EntityEvent {
    private final int level;

    public FoodLevelChangeEvent(Entity what, int level) {
        super(what);
        this.level = level;
    }

    public int getFoodLevel() {
        return level;
    }
}
