// Stand-in for the Bukkit API: block and item kinds.
package org.bukkit;

public enum Material {
    AIR, CHEST, STONE, DIRT, COBBLESTONE, DIAMOND, IRON_INGOT
}
