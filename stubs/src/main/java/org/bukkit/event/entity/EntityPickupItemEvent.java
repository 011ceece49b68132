// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityPickupItemEvent extends EntityEvent {
    private final ItemStack item;

    public EntityPickupItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
