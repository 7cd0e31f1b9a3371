// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML, always as UTF-8. */
public class YamlConfiguration extends FileConfiguration {
    /** The file's contents, or an empty configuration when there is no such file. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            // Bukkit logs a read failure and returns the empty configuration; this throws instead.
            throw new UncheckedIOException(error);
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(values());
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        replaceValues(loaded instanceof Map<?, ?> map ? map : Map.of());
    }
}
