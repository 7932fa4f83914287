/*
 * Keeps a dead player's drops in a chest placed where they died, locks that chest against others
 * for a while and removes it after a set lifetime, with a /dc999 command for settings and the last
 * death location. The death handler takes the drops, places and names the chest a few ticks later,
 * records it through saveChest and schedules removeChest. The inventory, break and hopper handlers
 * find the entry with findDeathChestPath and check it with isLockedAgainst. Chest entries keyed
 * "world_x_y_z" and death locations keyed "death_<uuid>" share one YAML configuration, which
 * restoreChests and loadDeathLocations read at start and onDisable refreshes at stop. Every write
 * of chest.yml goes through saveConfigAsync, which takes the text on the calling thread.
 */
package com.yourname.deathchest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as plugin, event listener and command executor at once, so onEnable registers this same
 * object for both events and the command.
 */
public class DeathChest extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Read from "chest-lifetime" by loadChestLifetime and turned into ticks at 20 per second when
     * a removal is scheduled, so the default 300 gives 6000 ticks.
     */
    private long chestLifetime; // in seconds
    /**
     * Read from "lock-duration"; a chest is locked to others until its timestamp plus this many
     * seconds, and 0 leaves it unlocked from the start.
     */
    private long lockDurationSeconds; // in seconds
    /**
     * In-memory copy of chest.yml holding both chest entries and death_ entries; a change here
     * reaches disk only when saveConfigAsync runs afterwards.
     */
    private FileConfiguration chestConfig;
    /**
     * Also the lock object for file writes in saveConfigAsync; it is assigned once, in onEnable.
     */
    private File chestFile;
    /**
     * Last death location per player id, stored as a clone; mirrored into death_ keys by
     * saveDeathLocations and read back by loadDeathLocations.
     */
    private Map<UUID, Location> lastDeathLocations = new HashMap<>();
    
    @Override
    public void onEnable() {
        // Run first so the default settings are in place before the two load calls read lifetime
        // and lock duration.
        saveDefaultConfig();
        // Lifetime and lock duration must be loaded before restoreChests, whose delayed tasks use
        // the lifetime to work out how long each restored chest has left.
        loadChestLifetime();
        loadLockDuration();
        
        chestFile = new File(getDataFolder(), "chest.yml");
        // Failure to create the file is only printed; loadConfiguration still yields a
        // configuration, empty when nothing could be read.
        if (!chestFile.exists()) {
            try {
                chestFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Loaded before restoreChests and loadDeathLocations, which both walk its top-level keys.
        chestConfig = YamlConfiguration.loadConfiguration(chestFile);
        
        // Restore chests and death locations on startup
        restoreChests();
        // Death entries whose world is not loaded at this point are not put into the map.
        loadDeathLocations();
        
        // Register commands
        getCommand("dc999").setExecutor(this);
        
        // Handlers run only after this registration, so no death or open event can reach
        // chestConfig before it is loaded above.
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("DeathChest plugin enabled!");
    }
    
    @Override
    public void onDisable() {
        // A chest emptied or broken since its save would come back full at the next start, so each
        // entry takes what its chests hold now, and a chest that is gone loses its part.
        for (String key : chestConfig.getKeys(false)) {
            // Each entry is visited twice, once for the main half under key and once for
            // key.second; an entry with no second half has no key.second.world, so that pass finds
            // a null world and skips.
            for (String half : new String[] {key, key + ".second"}) {
                String worldName = chestConfig.getString(half + ".world");
                World world = worldName == null ? null : Bukkit.getWorld(worldName);
                // Death location entries share the file and also hold a world, so they are skipped
                // by prefix; halves in worlds not loaded are kept unchanged.
                if (key.startsWith("death_") || world == null) continue;
                Block block = world.getBlockAt(chestConfig.getInt(half + ".x"), chestConfig.getInt(half + ".y"),
                                               chestConfig.getInt(half + ".z"));
                // Example: if the second chest was broken but the main one stands, only key.second
                // is removed and the main contents are refreshed; if the main chest is gone, the
                // whole entry is removed.
                if (block.getType() == Material.CHEST && "DeathChest".equals(((Chest) block.getState()).getCustomName())) {
                    chestConfig.set(half + ".contents", Arrays.asList(((Chest) block.getState()).getInventory().getContents()));
                } else {
                    // Clearing the main key drops the whole entry, second half included, so the
                    // following pass over key.second finds nothing and skips.
                    chestConfig.set(half, null);
                }
            }
        }
        // Also writes the refreshed chest entries, because saveDeathLocations ends in
        // saveConfigAsync, which writes at once while the plugin is disabled.
        saveDeathLocations();
        getLogger().info("DeathChest plugin disabled!");
    }
    
    /**
     * Turns the drops into a death chest in delayed steps: next tick the block is checked and set
     * to a chest, two ticks later it is named and filled, and when items remain a second chest is
     * placed and filled one tick after that.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Location deathLocation = player.getLocation();
        
        // Store death location for /dc999 back command
        lastDeathLocations.put(player.getUniqueId(), deathLocation.clone());
        // Writes every stored death location, not only this player's, and saves the whole file.
        saveDeathLocations(); // Save immediately to persist across restarts
        
        // The drops are copied before the event list is cleared, so the server drops nothing
        // itself and this copy is the only list of the items.
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();
        
        // Schedule chest placement on main thread
        Bukkit.getScheduler().runTask(this, () -> {
            // Force load the chunk if needed
            if (!deathLocation.getChunk().isLoaded()) {
                // load(true) also generates the chunk when it does not exist yet.
                deathLocation.getChunk().load(true);
            }
            
            Location chestLoc = deathLocation.clone();
            
            // Check if we can place a chest
            if (!chestLoc.getBlock().getType().isAir()) {
                // Drop a chest item on the ground at death location
                chestLoc.getWorld().dropItemNaturally(chestLoc, new ItemStack(Material.CHEST));
                // Any block that is not air, liquids included, counts as occupied; a death in
                // water, for example, puts a spare chest item and all drops on the ground.
                player.sendMessage(ChatColor.RED + "Could not place death chest. Items dropped on ground.");
                // Drop items on ground
                for (ItemStack item : drops) {
                    if (item != null) {
                        deathLocation.getWorld().dropItemNaturally(deathLocation, item);
                    }
                }
                return;
            }
            
            // The chest is named and filled only in the task two ticks later.
            chestLoc.getBlock().setType(Material.CHEST);
            
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Verify chest was placed
                    if (chestLoc.getBlock().getType() != Material.CHEST) {
                        // If the block was replaced within those two ticks, the task ends here
                        // without placing or dropping the items.
                        return;
                    }
                    
                    try {
                        Chest chest = (Chest) chestLoc.getBlock().getState();
                        // The name is what every lookup checks, so it has to be set and written
                        // with update before the chest counts as a death chest.
                        chest.setCustomName("DeathChest");
                        chest.update();
                        
                        // Remove null items from drops list
                        List<ItemStack> remainingItems = new ArrayList<>(drops);
                        // Drop lists can hold null entries; addItem is given only real stacks.
                        remainingItems.removeIf(Objects::isNull);
                        
                        // Try to fit items in single chest first
                        Inventory inv = chest.getInventory();
                        // addItem returns what did not fit, so an empty map means everything fits
                        // in one chest; e.g. 40 unstackable items into 27 slots leave 13
                        // leftovers.
                        Map<Integer, ItemStack> addResult = inv.addItem(remainingItems.toArray(new ItemStack[0]));
                        List<ItemStack> leftovers = new ArrayList<>(addResult.values());
                        
                        Location secondLoc = null;
                        boolean isDouble = false;
                        
                        if (!leftovers.isEmpty()) {
                            // Try to place a second chest adjacent (east/west/north/south)
                            Location[] directionOffsets = {
                                chestLoc.clone().add(1,0,0),
                                chestLoc.clone().add(-1,0,0),
                                chestLoc.clone().add(0,0,1),
                                chestLoc.clone().add(0,0,-1)
                            };
                            boolean placed = false;
                            // The first air block in the order east, west, south, north becomes
                            // the second chest; only these four sides at the same height are
                            // tried.
                            for (Location sec : directionOffsets) {
                                if (sec.getBlock().getType().isAir()) {
                                    sec.getBlock().setType(Material.CHEST);
                                    secondLoc = sec;
                                    placed = true;
                                    isDouble = true;
                                    break;
                                }
                            }
                            
                            if (placed) {
                                // Copied into a final local because the inner task captures it.
                                final Location finalSecondLoc = secondLoc;
                                
                                // wait a tick before filling the double chest
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        // re-get chest objects
                                        Chest mainChest = (Chest) chestLoc.getBlock().getState();
                                        // Both chests are read again and named one tick after the
                                        // second block appeared, so the names go onto the current
                                        // block states.
                                        mainChest.setCustomName("DeathChest");
                                        mainChest.update();
                                        Chest secChest = (Chest) finalSecondLoc.getBlock().getState();
                                        secChest.setCustomName("DeathChest");
                                        secChest.update();
                                        
                                        // Chests set by type stay single on current servers, so
                                        // what the main chest can't take goes into the second one,
                                        // whose contents are saved with the entry.
                                        Inventory mainInv = mainChest.getInventory();
                                        // Leftovers are offered to the main chest first, and
                                        // whatever it still refuses goes into the second chest.
                                        Map<Integer, ItemStack> rest = mainInv.addItem(leftovers.toArray(new ItemStack[0]));
                                        secChest.getInventory().addItem(rest.values().toArray(new ItemStack[0]));
                                        // Set before saveChest so the single save at its end
                                        // writes these contents with the rest of the entry.
                                        chestConfig.set(locationPath(chestLoc) + ".second.contents", Arrays.asList(secChest.getInventory().getContents()));
                                        
                                        // Save chest data to config
                                        saveChest(chestLoc, mainInv.getContents(), finalSecondLoc, player.getUniqueId(), System.currentTimeMillis());
                                        
                                        // Message and removal timer follow the save, so the entry
                                        // exists by the time removeChest runs.
                                        sendDeathMessages(player, chestLoc);
                                        
                                        // Schedule removal for both chests (only one removal path will remove both)
                                        scheduleChestRemoval(chestLoc, chestLoc.getWorld().getName() + "_" + chestLoc.getBlockX() + "_" + chestLoc.getBlockY() + "_" + chestLoc.getBlockZ());
                                    }
                                }.runTaskLater(DeathChest.this, 1L);
                                // Returning ends this task so the single-chest setup below does
                                // not run; saving and removal are done by the inner task.
                                return; // important - we already scheduled saving/updates
                            } else {
                                // no place for second chest — drop leftovers on ground
                                for (ItemStack item : leftovers) {
                                    // With all four sides blocked the main chest is kept, and only
                                    // the leftovers land on the ground at the death spot.
                                    if (item != null) {
                                        deathLocation.getWorld().dropItemNaturally(deathLocation, item);
                                    }
                                }
                            }
                        }
                        
                        // If we didn't create a double chest, setup the single chest immediately
                        if (!isDouble) {
                            // Named and updated again after the items went in, then saved with the
                            // contents of its inventory.
                            chest.setCustomName("DeathChest");
                            chest.update();
                            
                            // Save chest data to config
                            saveChest(chestLoc, inv.getContents(), null, player.getUniqueId(), System.currentTimeMillis());
                            
                            sendDeathMessages(player, chestLoc);
                            
                            // Schedule chest removal
                            scheduleChestRemoval(chestLoc, chestLoc.getWorld().getName() + "_" + chestLoc.getBlockX() + "_" + chestLoc.getBlockY() + "_" + chestLoc.getBlockZ());
                        }
                        
                    } catch (Exception e) {
                        // An exception anywhere in the steps above is logged, and the whole drop
                        // copy is scattered at the death spot.
                        getLogger().warning("Failed to create death chest: " + e.getMessage());
                        // Drop items on ground as fallback
                        for (ItemStack item : drops) {
                            if (item != null) {
                                deathLocation.getWorld().dropItemNaturally(deathLocation, item);
                            }
                        }
                    }
                }
                
            }.runTaskLater(DeathChest.this, 2L); // Wait 2 ticks
            
        });
        
    }
    
    /**
     * Stops players other than the owner from opening a death chest while its lock runs; it
     * repeats the lookup that findDeathChestPath does.
     */
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.isCancelled()) return;
        
        Player player = (Player) event.getPlayer();
        Inventory inv = event.getInventory();
        
        // Only chest-type inventories can belong to a death chest; others return before any
        // lookup.
        if (inv.getType() != InventoryType.CHEST) return;
        
        InventoryHolder holder = inv.getHolder();
        String mainPath = null;
        
        if (holder instanceof Chest) {
            Chest chest = (Chest) holder;
            if (!"DeathChest".equals(chest.getCustomName())) return;
            
            Location loc = chest.getLocation();
            String path = loc.getWorld().getName() + "_" +
                          loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
            
            // A main chest has its own entry; otherwise the search for an entry whose second half
            // stands here decides.
            if (chestConfig.contains(path + ".world")) {
                mainPath = path;
            } else {
                mainPath = findDeathChestPath(chest);
            }
        } else if (holder instanceof DoubleChest) {
            DoubleChest dc = (DoubleChest) holder;
            Chest left = (Chest) dc.getLeftSide();
            Chest right = (Chest) dc.getRightSide();
            
            // Check left side
            Location leftLoc = left.getLocation();
            String leftPath = leftLoc.getWorld().getName() + "_" +
                              leftLoc.getBlockX() + "_" + leftLoc.getBlockY() + "_" + leftLoc.getBlockZ();
            
            // Check right side
            Location rightLoc = right.getLocation();
            String rightPath = rightLoc.getWorld().getName() + "_" +
                               rightLoc.getBlockX() + "_" + rightLoc.getBlockY() + "_" + rightLoc.getBlockZ();
            
            // The left side is checked first, and a side counts only if it is named and has its
            // own entry.
            if ("DeathChest".equals(left.getCustomName()) && chestConfig.contains(leftPath + ".world")) {
                mainPath = leftPath;
            } else if ("DeathChest".equals(right.getCustomName()) && chestConfig.contains(rightPath + ".world")) {
                mainPath = rightPath;
            }
        }
        
        // Not a death chest, or one whose entry is gone: the inventory opens as usual.
        if (mainPath == null) return;
        
        // Retrieve owner
        String ownerStr = chestConfig.getString(mainPath + ".owner");
        if (ownerStr == null) return;
        
        UUID owner;
        try {
            owner = UUID.fromString(ownerStr);
        } catch (IllegalArgumentException e) {
            return; // Invalid UUID, ignore
        }
        
        // Get timestamp
        long timestamp = chestConfig.getLong(mainPath + ".timestamp", 0L);
        if (timestamp == 0L) {
            return; // Timestamp not found, ignore
        }
        
        // Calculate unlock time
        long lockDurationMs = lockDurationSeconds * 1000L;
        // Worked case: lock 300 s and timestamp T; opening at T + 120000 ms gives unlockTime T +
        // 300000, so 180 s remain.
        long unlockTime = timestamp + lockDurationMs;
        long now = System.currentTimeMillis();
        
        // The owner is never stopped; anyone else is stopped until now reaches unlockTime.
        if (!player.getUniqueId().equals(owner) && now < unlockTime) {
            // Integer division floors, so 4.9 s left is shown as 4.
            long remainingSec = (unlockTime - now) / 1000;
            player.sendMessage(ChatColor.RED + "This death chest is locked! Remaining time: " + remainingSec + " seconds.");
            event.setCancelled(true);
        }
    }
    
    /**
     * Lets only the owner break a locked death chest; isLockedAgainst gets the breaker's id so the
     * owner passes.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (event.isCancelled()) return;
        
        Block block = event.getBlock();
        if (block.getType() != Material.CHEST) return;
        if (!(block.getState() instanceof Chest)) return;
        
        Chest chest = (Chest) block.getState();
        // The inventory's holder is passed rather than the chest itself, so a joined pair is
        // looked up as a DoubleChest by its sides.
        String path = findDeathChestPath(chest.getInventory().getHolder());
        if (path != null && isLockedAgainst(path, event.getPlayer().getUniqueId())) {
            event.getPlayer().sendMessage(ChatColor.RED + "This death chest is locked!");
            event.setCancelled(true);
        }
    }
    
    /**
     * Stops blocks such as hoppers from moving items out of a locked death chest; with a null
     * player id the owner exemption cannot apply, so only the lock time matters.
     */
    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        if (event.isCancelled()) return;
        
        Inventory source = event.getSource();
        if (source.getType() != InventoryType.CHEST) return;
        
        String path = findDeathChestPath(source.getHolder());
        if (path != null && isLockedAgainst(path, null)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Returns the config key of the death chest behind an inventory holder, or null. A single
     * chest matches by its own key or as the second half of some entry; a double chest matches by
     * whichever side, left first, is named and has its own entry.
     */
    private String findDeathChestPath(InventoryHolder holder) {
        if (holder instanceof Chest) {
            Chest chest = (Chest) holder;
            // Unnamed chests are not looked up in the config at all.
            if (!"DeathChest".equals(chest.getCustomName())) return null;
            String path = locationPath(chest.getLocation());
            if (chestConfig.contains(path + ".world")) return path;
            // A second chest stands alone, so its entry is the one whose second half is here.
            for (String key : chestConfig.getKeys(false)) {
                // Rebuilt in the same world_x_y_z form as locationPath so the strings compare;
                // e.g. a second half at 11, 64, -5 in world "world" matches the path
                // world_11_64_-5.
                if (path.equals(chestConfig.getString(key + ".second.world") + "_" + chestConfig.getInt(key + ".second.x") + "_" +
                                chestConfig.getInt(key + ".second.y") + "_" + chestConfig.getInt(key + ".second.z"))) {
                    return key;
                }
            }
            return null;
        } else if (holder instanceof DoubleChest) {
            DoubleChest dc = (DoubleChest) holder;
            if (dc.getLeftSide() instanceof Chest) {
                Chest left = (Chest) dc.getLeftSide();
                String leftPath = locationPath(left.getLocation());
                if ("DeathChest".equals(left.getCustomName()) && chestConfig.contains(leftPath + ".world")) {
                    return leftPath;
                }
            }
            if (dc.getRightSide() instanceof Chest) {
                Chest right = (Chest) dc.getRightSide();
                String rightPath = locationPath(right.getLocation());
                if ("DeathChest".equals(right.getCustomName()) && chestConfig.contains(rightPath + ".world")) {
                    return rightPath;
                }
            }
        }
        return null;
    }
    
    /**
     * Key for every chest entry: world name and block coordinates joined by underscores, e.g.
     * world_10_64_-5. saveChest, onInventoryOpen and the removal calls build the same string by
     * hand, so all of them must keep this form.
     */
    private String locationPath(Location loc) {
        return loc.getWorld().getName() + "_" +
               loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }
    
    /**
     * True while the entry's lock runs and the caller is not the owner. An entry without owner,
     * with an owner that does not parse or without timestamp counts as unlocked, and a null
     * playerId matches no owner. With lock 0, unlockTime equals the timestamp, which the clock has
     * already passed.
     */
    private boolean isLockedAgainst(String path, UUID playerId) {
        String ownerStr = chestConfig.getString(path + ".owner");
        if (ownerStr == null) return false;
        
        UUID owner;
        try {
            owner = UUID.fromString(ownerStr);
        } catch (IllegalArgumentException e) {
            return false;
        }
        
        long timestamp = chestConfig.getLong(path + ".timestamp", 0L);
        if (timestamp == 0L) return false;
        
        if (playerId != null && playerId.equals(owner)) return false;
        
        long unlockTime = timestamp + lockDurationSeconds * 1000L;
        return System.currentTimeMillis() < unlockTime;
    }
    
    /**
     * Reports the chest's block position, which is the block of death, and points to the back
     * command.
     */
    private void sendDeathMessages(Player player, Location chestLoc) {
        player.sendMessage(ChatColor.RED + "You died at: X: " + chestLoc.getBlockX() +
                           " Y: " + chestLoc.getBlockY() + " Z: " + chestLoc.getBlockZ());
        player.sendMessage(ChatColor.YELLOW + "Use /dc999 back to return to your death location!");
    }
    
    /**
     * Writes one entry under the main chest's key: position, optional second position, main
     * contents, owner id and creation time in milliseconds. The timestamp later drives both the
     * lock and the lifetime left after a restart. Values already under the key, such as
     * second.contents, are kept.
     */
    private void saveChest(Location mainLoc, ItemStack[] contents, Location secondLoc, UUID owner, long timestamp) {
        String path = mainLoc.getWorld().getName() + "_" +
                      mainLoc.getBlockX() + "_" + mainLoc.getBlockY() + "_" + mainLoc.getBlockZ();
        chestConfig.set(path + ".world", mainLoc.getWorld().getName());
        chestConfig.set(path + ".x", mainLoc.getBlockX());
        chestConfig.set(path + ".y", mainLoc.getBlockY());
        chestConfig.set(path + ".z", mainLoc.getBlockZ());
        if (secondLoc != null) {
            chestConfig.set(path + ".second.world", secondLoc.getWorld().getName());
            chestConfig.set(path + ".second.x", secondLoc.getBlockX());
            chestConfig.set(path + ".second.y", secondLoc.getBlockY());
            chestConfig.set(path + ".second.z", secondLoc.getBlockZ());
        }
        // Stored as a list with one value per slot, empty slots included, so its length equals the
        // inventory size that restoreChests checks for.
        chestConfig.set(path + ".contents", Arrays.asList(contents));
        chestConfig.set(path + ".owner", owner.toString());
        chestConfig.set(path + ".timestamp", timestamp);
        saveConfigAsync(); // Async save
    }
    
    /**
     * The lifetime is read when the removal is scheduled, so changing it later does not move
     * removals already pending; e.g. 300 s gives 6000 ticks.
     */
    private void scheduleChestRemoval(Location mainLoc, String path) {
        scheduleChestRemoval(mainLoc, path, chestLifetime * 20);
    }
    
    /**
     * The delay is in server ticks; the task only calls removeChest, which checks the block again
     * when it runs.
     */
    private void scheduleChestRemoval(Location mainLoc, String path, long delayTicks) {
        new BukkitRunnable() {
            @Override
            public void run() {
                removeChest(mainLoc, path);
            }
        }.runTaskLater(this, delayTicks);
    }
    
    /**
     * Does nothing if the block is no longer a named chest, so a chest already broken or replaced
     * is left alone; its config entry then goes when the plugin is disabled.
     */
    private void removeChest(Location mainLoc, String path) {
        if (mainLoc.getBlock().getType() != Material.CHEST) return;
        
        Chest mainChest = (Chest) mainLoc.getBlock().getState();
        if (mainChest.getCustomName() == null ||
            !mainChest.getCustomName().equals("DeathChest")) return;
        
        // The second position is read before the entry is removed, since it is kept only in the
        // config; a second half in a world not loaded is left standing.
        Location secondLoc = null;
        if (chestConfig.contains(path + ".second.world")) {
            String swName = chestConfig.getString(path + ".second.world");
            World sw = Bukkit.getWorld(swName);
            if (sw != null) {
                int sx = chestConfig.getInt(path + ".second.x");
                int sy = chestConfig.getInt(path + ".second.y");
                int sz = chestConfig.getInt(path + ".second.z");
                secondLoc = new Location(sw, sx, sy, sz);
            }
        }
        
        // Remove from config
        chestConfig.set(path, null);
        // The entry goes first, so lookups no longer find it while the blocks are being cleared.
        saveConfigAsync(); // Async save
        
        // Break the main block
        mainLoc.getBlock().setType(Material.AIR);
        
        // Remove second chest if it's a DeathChest
        if (secondLoc != null && secondLoc.getBlock().getType() == Material.CHEST) {
            // The second block is cleared only if it is still a named chest, so a block placed
            // there since is kept.
            Chest secChest = (Chest) secondLoc.getBlock().getState();
            if (secChest.getCustomName() != null && secChest.getCustomName().equals("DeathChest")) {
                secondLoc.getBlock().setType(Material.AIR);
            }
        }
    }
    
    /**
     * Rebuilds every stored chest at startup: blocks are placed at once, names and contents two
     * ticks later, and each chest then gets a removal timer for the lifetime it has left.
     */
    private void restoreChests() {
        // Death locations are stored in the same file, so their keys, which start with the
        // prefix, must be skipped.
        for (String key : chestConfig.getKeys(false)) {
            // Skip death location entries
            if (key.startsWith("death_")) continue;

            String worldName = chestConfig.getString(key + ".world");
            // Entries without a world, or in a world not loaded now, stay in the config untouched.
            if (worldName == null) continue;
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            int x = chestConfig.getInt(key + ".x");
            int y = chestConfig.getInt(key + ".y");
            int z = chestConfig.getInt(key + ".z");
            Location mainLoc = new Location(world, x, y, z);

            // Whatever stands at the saved position is replaced by a chest.
            if (mainLoc.getBlock().getType() != Material.AIR) {
                mainLoc.getBlock().setType(Material.AIR);
            }
            mainLoc.getBlock().setType(Material.CHEST);

            // An array cell so the anonymous task below can read a value assigned inside the if.
            final Location[] secondLocHolder = {null};
            if (chestConfig.contains(key + ".second.world")) {
                String swName = chestConfig.getString(key + ".second.world");
                World sw = Bukkit.getWorld(swName);
                if (sw != null) {
                    int sx = chestConfig.getInt(key + ".second.x");
                    int sy = chestConfig.getInt(key + ".second.y");
                    int sz = chestConfig.getInt(key + ".second.z");
                    secondLocHolder[0] = new Location(sw, sx, sy, sz);
                    if (secondLocHolder[0].getBlock().getType() != Material.AIR) {
                        secondLocHolder[0].getBlock().setType(Material.AIR);
                    }
                    secondLocHolder[0].getBlock().setType(Material.CHEST);
                }
            }

            new BukkitRunnable() {
                @Override
                public void run() {
                    // Named first so lookups find it as a death chest again under the same key.
                    Chest mainChest = (Chest) mainLoc.getBlock().getState();
                    mainChest.setCustomName("DeathChest");
                    mainChest.update();

                    if (secondLocHolder[0] != null) {
                        Chest secChest = (Chest) secondLocHolder[0].getBlock().getState();
                        secChest.setCustomName("DeathChest");
                        secChest.update();
                        // Second-half contents are written by the double-chest path and by
                        // onDisable; when they are missing, the second chest stays empty.
                        List<?> secondContents = chestConfig.getList(key + ".second.contents");
                        if (secondContents != null) {
                            secChest.getInventory().setContents(secondContents.toArray(new ItemStack[0]));
                        }
                    }

                    // Restore contents
                    Inventory inv = mainChest.getInventory();
                    List<?> rawContents = chestConfig.getList(key + ".contents");
                    // Contents are used only when the saved list has exactly one value per slot,
                    // e.g. 27 for a single chest; otherwise a warning is logged and the chest
                    // stays empty while its timer is still set.
                    if (rawContents != null && rawContents.size() == inv.getSize()) {
                        ItemStack[] contents = new ItemStack[rawContents.size()];
                        for (int i = 0; i < rawContents.size(); i++) {
                            Object obj = rawContents.get(i);
                            // A value that did not load as an item becomes an empty slot.
                            contents[i] = (obj instanceof ItemStack) ? (ItemStack) obj : null;
                        }
                        inv.setContents(contents);
                    } else {
                        getLogger().warning("Contents size mismatch for restored chest at " + key + ". Skipping contents.");
                    }

                    // Worked case: lifetime 300 s and a chest saved 120 s ago leave 180 s, so
                    // removal in 3600 ticks; saved 400 s ago gives -100 and it is removed now. An
                    // entry without timestamp gets no timer.
                    long timestamp = chestConfig.getLong(key + ".timestamp", 0L);
                    if (timestamp > 0) {
                        long elapsedSec = (System.currentTimeMillis() - timestamp) / 1000;
                        long remainingSec = chestLifetime - elapsedSec;
                        if (remainingSec > 0) {
                            long ticks = remainingSec * 20;
                            scheduleChestRemoval(mainLoc, key, ticks);
                        } else {
                            removeChest(mainLoc, key);
                        }
                    }
                }
            }.runTaskLater(this, 2L);
        }
    }
    
    /**
     * Writes each player's entry under death_<uuid> with exact coordinates, yaw and pitch, then
     * saves the whole file, so a call after one death rewrites all of them.
     */
    private void saveDeathLocations() {
        for (Map.Entry<UUID, Location> entry : lastDeathLocations.entrySet()) {
            String path = "death_" + entry.getKey().toString();
            Location loc = entry.getValue();
            chestConfig.set(path + ".world", loc.getWorld().getName());
            chestConfig.set(path + ".x", loc.getX());
            chestConfig.set(path + ".y", loc.getY());
            chestConfig.set(path + ".z", loc.getZ());
            chestConfig.set(path + ".yaw", loc.getYaw());
            chestConfig.set(path + ".pitch", loc.getPitch());
        }
        saveConfigAsync();
    }
    
    /**
     * Reverse of saveDeathLocations; the six characters of the death_ prefix are cut off to get
     * the id.
     */
    private void loadDeathLocations() {
        for (String key : chestConfig.getKeys(false)) {
            if (key.startsWith("death_")) {
                String uuidStr = key.substring(6);
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String world = chestConfig.getString(key + ".world");
                    double x = chestConfig.getDouble(key + ".x");
                    double y = chestConfig.getDouble(key + ".y");
                    double z = chestConfig.getDouble(key + ".z");
                    float yaw = (float) chestConfig.getDouble(key + ".yaw");
                    float pitch = (float) chestConfig.getDouble(key + ".pitch");
                    
                    // An entry whose world is not loaded is left out of memory but stays in the
                    // file.
                    if (world != null && Bukkit.getWorld(world) != null) {
                        Location loc = new Location(Bukkit.getWorld(world), x, y, z, yaw, pitch);
                        lastDeathLocations.put(uuid, loc);
                    }
                } catch (IllegalArgumentException e) {
                    // An id that does not parse is logged and skipped, and the other entries still
                    // load.
                    getLogger().warning("Invalid UUID in death location data: " + uuidStr);
                }
            }
        }
    }
    
    /**
     * Handles /dc999 for players only; each branch answers with a message and returns true, so the
     * server never adds its own usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "You must be a player to use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 0) {
            // Show help
            player.sendMessage(ChatColor.YELLOW + "DeathChest Commands:");
            player.sendMessage(ChatColor.GREEN + "/dc999 chest_lifetime <seconds> " + ChatColor.GRAY + "- Set chest lifetime");
            player.sendMessage(ChatColor.GREEN + "/dc999 reload " + ChatColor.GRAY + "- Reload configuration");
            player.sendMessage(ChatColor.GREEN + "/dc999 deathcoordinates " + ChatColor.GRAY + "- Show your last death location");
            player.sendMessage(ChatColor.GREEN + "/dc999 back " + ChatColor.GRAY + "- Teleport to your last death location");
            return true;
        }
        
        if (args[0].equalsIgnoreCase("chest_lifetime")) {
            // The reload permission also guards both setting commands.
            if (player.hasPermission("dc999.reload")) {
                if (args.length == 2) {
                    try {
                        long lifetime = Long.parseLong(args[1]);
                        if (lifetime > 0) {
                            // Saved to config.yml and read back, so removals scheduled from now on
                            // use the new value.
                            getConfig().set("chest-lifetime", lifetime);
                            saveConfig();
                            loadChestLifetime();
                            player.sendMessage(ChatColor.GREEN + "Chest lifetime updated to " + lifetime + " seconds.");
                        } else {
                            player.sendMessage(ChatColor.RED + "Lifetime must be greater than 0!");
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Invalid number format!");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "Usage: /dc999 chest_lifetime <seconds>");
                }
            } else {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("lock_duration")) {
            if (player.hasPermission("dc999.reload")) {
                if (args.length == 2) {
                    try {
                        long duration = Long.parseLong(args[1]);
                        // Zero is accepted: isLockedAgainst then finds each lock already over.
                        if (duration >= 0) {
                            getConfig().set("lock-duration", duration);
                            saveConfig();
                            loadLockDuration();
                            player.sendMessage(ChatColor.GREEN + "Chest lock duration updated to " + duration + " seconds.");
                        } else {
                            player.sendMessage(ChatColor.RED + "Duration must be 0 or greater (0 disables lock)!");
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Invalid number format!");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "Usage: /dc999 lock_duration <seconds>");
                }
            } else {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("reload")) {
            if (player.hasPermission("dc999.reload")) {
                // chest.yml is also re-read from disk, replacing the in-memory entries with what
                // was last written.
                reloadConfig();
                loadChestLifetime();
                loadLockDuration();
                chestConfig = YamlConfiguration.loadConfiguration(chestFile);
                player.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
            } else {
                player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("deathcoordinates")) {
            Location deathLoc = lastDeathLocations.get(player.getUniqueId());
            if (deathLoc != null) {
                player.sendMessage(ChatColor.YELLOW + "Your last death location:");
                player.sendMessage(ChatColor.GREEN + "World: " + deathLoc.getWorld().getName());
                // Rounded to whole blocks for display; the stored location keeps its fractions.
                player.sendMessage(ChatColor.GREEN + "X: " + Math.round(deathLoc.getX()));
                player.sendMessage(ChatColor.GREEN + "Y: " + Math.round(deathLoc.getY()));
                player.sendMessage(ChatColor.GREEN + "Z: " + Math.round(deathLoc.getZ()));
            } else {
                player.sendMessage(ChatColor.RED + "No death location found for you!");
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("back")) {
            Location deathLoc = lastDeathLocations.get(player.getUniqueId());
            if (deathLoc != null) {
                // Teleport player to death location
                if (player.teleport(deathLoc)) {
                    // Reached only when teleport reported success; the stored location is then
                    // dropped from memory and from the file, so another back needs a new death.
                    player.sendMessage(ChatColor.GREEN + "Teleported to your last death location!");
                    // Remove the stored death location after teleporting
                    lastDeathLocations.remove(player.getUniqueId());
                    String path = "death_" + player.getUniqueId().toString();
                    chestConfig.set(path, null);
                    saveConfigAsync();
                } else {
                    player.sendMessage(ChatColor.RED + "Teleport failed!");
                }
            } else {
                player.sendMessage(ChatColor.RED + "No death location found to teleport to!");
            }
            return true;
        }
        
        player.sendMessage(ChatColor.RED + "Unknown command. Use /dc999 for help.");
        return true;
    }
    
    /**
     * Falls back to 300 s when the key is missing.
     */
    private void loadChestLifetime() {
        chestLifetime = getConfig().getLong("chest-lifetime", 300);
    }
    
    private void loadLockDuration() {
        // Falls back to 300 s when the key is missing.
        lockDurationSeconds = getConfig().getLong("lock-duration", 300);
    }
    
    private void saveConfigAsync() {
        // The text is taken here on the main thread, so the write never reads the config while it
        // changes; a disabled plugin can start no task, so its last save is written at once.
        String data = chestConfig.saveToString();
        Runnable write = () -> {
            // Locking on the file object keeps two writes from running at once; Files.writeString
            // replaces the file's whole content.
            synchronized (chestFile) {
                try {
                    Files.writeString(chestFile.toPath(), data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        if (isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(this, write);
        } else {
            write.run();
        }
    }
}
