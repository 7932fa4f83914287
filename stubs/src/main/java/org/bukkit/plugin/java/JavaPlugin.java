// Stand-in for the Bukkit API: the base of a plug-in, with its data folder, config.yml and the
// commands that its plugin.yml declares.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads its description map and data folder from init, so init must run first.
 */
public class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Map<String, Object> description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    public void init(Map<String, Object> description, File pluginsFolder) {
        this.description = description;
        this.dataFolder = new File(pluginsFolder, (String) description.get("name"));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** As on a server, the flag changes before onEnable or onDisable runs. */
    public final void setEnabled(boolean enabled) {
        // Runs onEnable or onDisable even when the flag is unchanged, unlike Bukkit, which then
        // does nothing.
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        // Gives a plain Logger named after the plug-in, not Bukkit's plug-in logger.
        return Logger.getLogger((String) description.get("name"));
    }

    public Command getCommand(String name) {
        Map<?, ?> declared = (Map<?, ?>) description.get("commands");
        return declared != null && declared.containsKey(name) ? commands.computeIfAbsent(name, key -> new Command()) : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in's jar holds no config.yml");
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
