// Stand-in for the Bukkit API: reads a configuration from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A missing or empty file gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new FileReader(file)) {
            Object data = new Yaml().load(reader);
            if (data instanceof Map) {
                config.root = (Map<String, Object>) convert(data, false);
            }
        } catch (IOException e) {
            // A missing file is reported here too, while Bukkit skips that case silently.
            System.out.println("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
