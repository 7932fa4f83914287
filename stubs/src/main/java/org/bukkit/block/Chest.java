// Stand-in for the Bukkit API: a chest block's state; two chests side by side on x or z make one
// double chest, the lower coordinate being its left side.
package org.bukkit.block;

import org.bukkit.Material;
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
        for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Block other = block.world.getBlockAt(block.x + side[0], block.y, block.z + side[1]);
            if (other.getType() == Material.CHEST) {
                boolean thisIsLeft = side[0] + side[1] > 0;
                Chest left = thisIsLeft ? this : new Chest(other);
                Chest right = thisIsLeft ? new Chest(other) : this;
                return new Inventory(new DoubleChest(left, right), left.block.items, right.block.items);
            }
        }
        return new Inventory(this, block.items);
    }
}
