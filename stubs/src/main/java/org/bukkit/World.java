// Stand-in for the Bukkit API: a world of blocks by coordinates, AIR until set.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    final Set<List<Integer>> loadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    /**
     * Prints the drop, while a real world spawns an item entity there.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        System.out.println("dropped " + item + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
}
