// Stand-in for the Bukkit API: a player; the UUID is made from the name, so it outlives a restart.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
    private final String name;
    private final List<ItemStack> items = new ArrayList<>();
    private Location location;
    private boolean op;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return location.clone();
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Any permission name is granted exactly when the player is op; a real server answers per
     * permission and its default.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean teleport(Location to) {
        location = to.clone();
        System.out.println(name + " stands at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return true;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }
}
