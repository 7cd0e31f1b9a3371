// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Nested sections reached by dotted paths such as "msg.no-perm", with an optional set of defaults. */
public abstract class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Options options = new Options();
    private FileConfiguration defaults;

    public static final class Options {
        private boolean copyDefaults;

        /** When true, a save also writes the defaults' keys that this configuration lacks. */
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    public Options options() {
        return options;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /** The value at path, or def when none is set; an explicit def wins over the defaults. */
    public Object get(String path, Object def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return def;
            }
            value = section.get(key);
        }
        return value == null ? def : value;
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return get(path, null) != null || !ignoreDefault && defaults != null && defaults.contains(path, true);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        // Unlike Bukkit, which falls back to the defaults' value, an unset path gives 0 here.
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        // Likewise 0 here, where Bukkit would use the defaults' value.
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    /** The top-level keys; the plug-in asks for no deeper ones, so deep is not followed. */
    public Set<String> getKeys(boolean deep) {
        // Unlike Bukkit, the defaults' keys are not added even when copyDefaults is on.
        return new LinkedHashSet<>(root.keySet());
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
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

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);

    /** What a save writes: the own values, with the defaults under them when copyDefaults is on. */
    protected Map<String, Object> values() {
        if (!options.copyDefaults || defaults == null) {
            return root;
        }
        return merge(defaults.root, root);
    }

    /** Replaces every value with the given nested map, its keys read as text. */
    protected void replaceValues(Map<?, ?> values) {
        root.clear();
        root.putAll(sectionOf(values));
    }

    private static Map<String, Object> sectionOf(Map<?, ?> values) {
        Map<String, Object> section = new LinkedHashMap<>();
        values.forEach((key, value) -> section.put(String.valueOf(key),
                value instanceof Map<?, ?> child ? sectionOf(child) : value));
        return section;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over) {
        Map<String, Object> merged = new LinkedHashMap<>(under);
        over.forEach((key, value) -> merged.put(key,
                value instanceof Map && under.get(key) instanceof Map
                        ? merge((Map<String, Object>) under.get(key), (Map<String, Object>) value)
                        : value));
        return merged;
    }
}
