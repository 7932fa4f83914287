// Stand-in for the Bukkit API: a chest block's state; as on a current server, a chest set by type
// stays single beside another chest.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    private String customName;

    Chest(Block block) {
        super(block);
        customName = block.name;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void update() {
        block.name = customName;
    }

    public Inventory getInventory() {
        return new Inventory(this, block.items);
    }
}
