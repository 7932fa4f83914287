// Stand-in for the Bukkit API: a hopper takes an item out of an inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event {
    private final Inventory source;

    public InventoryMoveItemEvent(Inventory source) {
        this.source = source;
    }

    public Inventory getSource() {
        return source;
    }
}
