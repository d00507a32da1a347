/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration values under dotted paths ("access.code-length") into nested sections, with
 * defaults from setDefaults and addDefault.
 */
public abstract class FileConfiguration {

    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    /** The value set here, else the default; null when neither has one. */
    public Object get(String path) {
        Object value = find(root, path);
        if (value == null && defaults != null) {
            return defaults.get(path);
        }
        return value;
    }

    /** The value set here, else def. */
    public Object get(String path, Object def) {
        Object value = find(root, path);
        return value == null ? def : value;
    }

    public boolean isSet(String path) {
        // Counts a value from the defaults as set, unlike Bukkit, whose isSet ignores defaults
        // unless copyDefaults is on.
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** Strings, numbers and booleans of the list as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Character entries are dropped here; Bukkit keeps them as text too.
                if (o instanceof String || o instanceof Number || o instanceof Boolean) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    /** The maps of the list; empty when the path holds no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> map) {
                    out.add(map);
                }
            }
        }
        return out;
    }

    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                section.put(parts[i], next);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> child = (Map<String, Object>) next;
            section = child;
        }
        // A null value is stored under its key here, so saving writes the key out; Bukkit's set
        // removes the key instead.
        section.put(parts[parts.length - 1], value);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /** The defaults' values that are not set here are copied in before saving. */
    void copyDefaultsInto() {
        if (defaults != null) {
            merge(root, defaults.root);
        }
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            Object mine = into.get(key);
            if (mine == null) {
                into.put(key, value);
            } else if (mine instanceof Map && value instanceof Map) {
                merge((Map<String, Object>) mine, (Map<String, Object>) value);
            }
        });
    }

    private static Object find(Map<?, ?> section, String path) {
        Object value = section;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }
}
