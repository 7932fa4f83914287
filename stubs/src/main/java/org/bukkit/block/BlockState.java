// Stand-in for the Bukkit API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;

public class BlockState {
    final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Location getLocation() {
        return new Location(block.world, block.x, block.y, block.z);
    }
}
