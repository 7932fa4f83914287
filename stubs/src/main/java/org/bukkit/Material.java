// Stand-in for the Bukkit API: block and item kinds.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, CHEST, STONE, DIRT, COBBLESTONE, DIAMOND, IRON_INGOT;

    public boolean isAir() {
        // Bukkit's isAir is also true for VOID_AIR, which this stub lacks.
        return this == AIR || this == CAVE_AIR;
    }
}
