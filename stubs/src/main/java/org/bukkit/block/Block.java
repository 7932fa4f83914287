// Stand-in for the Bukkit API: one block of a world; a CHEST block holds 27 item slots.
package org.bukkit.block;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    final World world;
    final int x;
    final int y;
    final int z;
    private Material type = Material.AIR;
    String name;
    ItemStack[] items;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        name = null;
        items = type == Material.CHEST ? new ItemStack[27] : null;
    }

    public BlockState getState() {
        return type == Material.CHEST ? new Chest(this) : new BlockState(this);
    }

    /**
     * Only the stored items drop; on a real server, breaking a chest naturally also drops the
     * chest itself as an item.
     */
    public void breakNaturally() {
        if (items != null) {
            for (ItemStack item : items) {
                if (item != null) {
                    world.dropItemNaturally(new Location(world, x, y, z), item);
                }
            }
        }
        setType(Material.AIR);
    }

    @Override
    public String toString() {
        String text = type + (name == null ? "" : " \"" + name + "\"");
        return items == null ? text : text + " " + Arrays.stream(items).filter(Objects::nonNull).toList();
    }
}
