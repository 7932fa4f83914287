// Stand-in for the Bukkit API: reaches the one running stand-in server.
package org.bukkit;

public final class Bukkit {
    static Server server;

    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static World getWorld(String name) {
        return server.world.getName().equals(name) ? server.world : null;
    }
}
