// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Handlers of EntityDamageEvent receive this event too, as on a real server. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
