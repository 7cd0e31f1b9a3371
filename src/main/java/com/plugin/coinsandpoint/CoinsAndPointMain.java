/*
 * Bukkit entry point that wires configuration, the economy manager and the four commands together,
 * and tears them down on shutdown. In onEnable the static instance is set, config is read, the
 * economy is fetched and each command name is bound to its executor. In onDisable the confirmation
 * cache is cleared, the economy is shut down and the instance is dropped, so getInstance returns
 * null once the plugin is disabled.
 */
package com.plugin.coinsandpoint;

import com.plugin.coinsandpoint.command.Currency;
import com.plugin.coinsandpoint.command.CurrencyCommand;
import com.plugin.coinsandpoint.command.MoneyCommand;
import com.plugin.coinsandpoint.command.PayCommand;
import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoManager;
import com.plugin.coinsandpoint.util.ConfirmCache;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoinsAndPointMain extends JavaPlugin {
    private static CoinsAndPointMain instance;

    private EcoManager economy;

    public static CoinsAndPointMain getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before any other step so that code run later in onEnable can already reach the
        // plugin through getInstance.
        instance = this;

        // Bukkit writes the bundled config.yml only when none exists yet, so ConfigManager always
        // has a file to read on the next line.
        saveDefaultConfig();
        ConfigManager.loadConfig();
        economy = EcoManager.getInstance();
        registerCommand("money", new MoneyCommand());
        registerCommand("coins", new CurrencyCommand(Currency.COINS));
        registerCommand("point", new CurrencyCommand(Currency.POINT));
        registerCommand("pay", new PayCommand());

        getLogger().info("CoinsAndPoint 0.1.4 已加载");
    }

    @Override
    public void onDisable() {
        ConfirmCache.clear();

        // Null when onEnable stopped before the economy was fetched, for example when loading the
        // config threw.
        if (economy != null) {
            economy.shutdown();
            economy = null;
        }

        instance = null;
        getLogger().info("全部货币数据已保存");
    }

    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        // A command missing from plugin.yml throws here, which makes enabling fail instead of
        // leaving that command without an executor.
        if (command == null) {
            throw new IllegalStateException("plugin.yml 缺少命令: " + name);
        }
        command.setExecutor(executor);
    }
}
