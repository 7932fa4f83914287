// Stand-in for a Minecraft server: loads one plug-in as a server does, keeps world "world", its
// players, events and ticks of 50 ms, and takes console lines (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final World world = new World("world");
    private final Map<String, Player> players = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<Long, List<Runnable>> tasks = new HashMap<>();
    private long tick;
    private final JavaPlugin plugin;

    /** Reads plugin.yml through the loader, creates the class it names and enables it. */
    public Server(File pluginsFolder, ClassLoader loader) throws Exception {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(description, pluginsFolder);
        plugin.setEnabled(true);
    }

    /** Starts the plug-in jar named by the first argument and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = new Server(new File("plugins"), loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = in.readLine();
        } while (server.console(line == null ? "stop" : line));
    }

    /** Carries out one console line; false after stop. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                command(message -> System.out.println("[console] " + ChatColor.stripColor(message)), words, 0);
            } else if (words.length > 1 && words[1].startsWith("/")) {
                command(player(words[0]), words, 1);
            } else {
                switch (words[0]) {
                    case "op" -> player(words[1]).setOp(true);
                    case "give" -> {
                        for (int left = Integer.parseInt(words[3]); left > 0; left -= 64) {
                            player(words[1]).getItems().add(new ItemStack(Material.valueOf(words[2]), Math.min(left, 64)));
                        }
                    }
                    case "tp" -> player(words[1]).teleport(location(words, 2));
                    case "setblock" -> location(words, 1).getBlock().setType(Material.valueOf(words[4]));
                    case "kill" -> kill(player(words[1]));
                    case "open" -> {
                        Inventory inventory = chest(location(words, 2));
                        if (call(new InventoryOpenEvent(player(words[1]), inventory), "open")) {
                            System.out.println(words[1] + " sees " + Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList());
                        }
                    }
                    case "break" -> {
                        Block block = location(words, 2).getBlock();
                        if (call(new BlockBreakEvent(block, player(words[1])), "break")) {
                            block.breakNaturally();
                        }
                    }
                    case "hopper" -> hopper(chest(location(words, 1)));
                    case "block" -> System.out.println(location(words, 1).getBlock());
                    case "wait" -> {
                        for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                            Thread.sleep(50);
                            List<Runnable> due = tasks.remove(++tick);
                            if (due != null) {
                                due.forEach(Runnable::run);
                            }
                        }
                    }
                    case "stop" -> {
                        plugin.setEnabled(false);
                        return false;
                    }
                    default -> System.out.println("Unknown console line: " + line);
                }
            }
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
        return true;
    }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        // The owner is ignored, so nothing ties handlers to the plug-in; Bukkit records it and
        // unregisters them when that plug-in is disabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public void runTask(JavaPlugin owner, Runnable task) {
        runTaskLater(owner, task, 1);
    }

    public void runTaskLater(JavaPlugin owner, Runnable task, long delayTicks) {
        tasks.computeIfAbsent(tick + Math.max(1, delayTicks), key -> new ArrayList<>()).add(task);
    }

    /** The stand-in has one thread, so the task runs at once. */
    public void runTaskAsynchronously(JavaPlugin owner, Runnable task) {
        task.run();
    }

    /** Sends the event to every handler of its type; true when none cancelled it. */
    private boolean call(Event event, String action) throws Exception {
        // Handlers run in registration order, and each runs even after an earlier one cancelled
        // the event; Bukkit orders handlers by priority and lets them skip cancelled events if
        // marked to.
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
        if (event.isCancelled()) {
            System.out.println(action + " refused");
        }
        return !event.isCancelled();
    }

    private void command(CommandSender sender, String[] words, int at) {
        String name = words[at].substring(1);
        Command command = plugin.getCommand(name);
        if (command == null) {
            System.out.println("Unknown command: " + name);
        } else {
            command.execute(sender, name, Arrays.copyOfRange(words, at + 1, words.length));
        }
    }

    private void kill(Player player) throws Exception {
        PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(player.getItems()));
        player.getItems().clear();
        call(event, "death");
        for (ItemStack item : event.getDrops()) {
            world.dropItemNaturally(player.getLocation(), item);
        }
        // The player is moved to 0 64 0 at once, while on a real server a dead player stays dead
        // until choosing to respawn.
        player.teleport(new Location(world, 0, 64, 0));
    }

    private void hopper(Inventory source) throws Exception {
        if (!call(new InventoryMoveItemEvent(source), "hopper")) {
            return;
        }
        ItemStack[] contents = source.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                // The item taken is only printed and goes nowhere, whereas a real hopper puts it
                // into its own inventory.
                System.out.println("hopper took 1 x " + contents[slot].getType());
                int left = contents[slot].getAmount() - 1;
                contents[slot] = left > 0 ? new ItemStack(contents[slot].getType(), left) : null;
                source.setContents(contents);
                return;
            }
        }
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, key -> new Player(key, new Location(world, 0, 64, 0)));
    }

    private Location location(String[] words, int at) {
        return new Location(world, Double.parseDouble(words[at]), Double.parseDouble(words[at + 1]), Double.parseDouble(words[at + 2]));
    }

    private Inventory chest(Location location) {
        if (!(location.getBlock().getState() instanceof Chest chest)) {
            throw new IllegalArgumentException("no chest at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        }
        return chest.getInventory();
    }
}
