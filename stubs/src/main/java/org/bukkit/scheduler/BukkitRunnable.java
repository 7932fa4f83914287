// Stand-in for the Bukkit API: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(JavaPlugin plugin, long delayTicks) {
        // No already-scheduled check here, unlike Bukkit, which throws.
        Bukkit.getScheduler().runTaskLater(plugin, this, delayTicks);
    }
}
