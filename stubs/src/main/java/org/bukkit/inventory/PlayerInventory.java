// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> items = new ArrayList<>();

    /** Returns the items that did not fit, which is none here. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        items.addAll(List.of(add));
        return new HashMap<>();
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
    }
}
