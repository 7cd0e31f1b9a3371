// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** Base of a plug-in's main class; the server hands it its place with init before enabling it. */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Called once by the server that loads the plug-in: commands holds plugin.yml's, by lower-case name. */
    public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    /** plugins/NAME/ in the server's folder. */
    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** The command that plugin.yml declares under that name, or null. */
    public PluginCommand getCommand(String name) {
        // Bukkit also finds the name prefixed with the plug-in's own; here only the bare name is
        // found.
        return commands.get(name.toLowerCase());
    }

    /** Copies the plug-in's own config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (resource == null) {
                // Bukkit throws when the plug-in has no config.yml of its own; this returns
                // silently.
                return;
            }
            dataFolder.mkdirs();
            Files.copy(resource, file.toPath());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The data folder's config.yml, loaded once, with the plug-in's own config.yml as its defaults. */
    public FileConfiguration getConfig() {
        if (config != null) {
            return config;
        }
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (resource != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(resource.readAllBytes(), StandardCharsets.UTF_8));
                config.setDefaults(defaults);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save config.yml", error);
        }
    }
}
