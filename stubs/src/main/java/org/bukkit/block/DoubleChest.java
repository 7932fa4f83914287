// Stand-in for the Bukkit API: the holder of a double chest's 54-slot inventory; the stand-in's
// chests stay single, so it makes none.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final InventoryHolder left;
    private final InventoryHolder right;

    DoubleChest(InventoryHolder left, InventoryHolder right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }
}
