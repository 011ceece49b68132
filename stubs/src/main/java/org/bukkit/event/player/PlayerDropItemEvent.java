// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDropItemEvent extends PlayerEvent {
    private final ItemStack item;

    public PlayerDropItemEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItemDrop() {
        return item;
    }
}
