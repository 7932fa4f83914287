// Stand-in for the Bukkit API: nested sections addressed by dotted paths, saved as YAML; an
// ItemStack is saved as a section marked "==: ItemStack".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    Map<String, Object> root = new LinkedHashMap<>();

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return (int) getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /**
     * deep is ignored and only top-level keys come back; in Bukkit, true also lists every nested
     * path joined by dots.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    /**
     * Writes straight to the file, so a missing folder makes it fail; Bukkit's save creates the
     * parent folders first.
     */
    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), saveToString());
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(convert(root, true));
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    static Object convert(Object value, boolean toYaml) {
        if (value instanceof ItemStack item) {
            return Map.of("==", "ItemStack", "type", item.getType().name(), "amount", item.getAmount());
        }
        if (value instanceof Map<?, ?> map) {
            if (!toYaml && "ItemStack".equals(map.get("=="))) {
                return new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(key.toString(), convert(child, toYaml)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(item -> convert(item, toYaml)).toList();
        }
        return value;
    }
}
