/*
 * Shows a player both balances in one message by filling the money-self template's %coins% and
 * %point% placeholders from their EcoData.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MoneyCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are not players get no reply, and returning true stops Bukkit from printing
        // the usage text.
        if (!(sender instanceof Player player)) {
            return true;
        }

        EcoData data = EcoManager.getInstance().getPlayerData(player);
        player.sendMessage(ConfigManager.getMsg("money-self")
                .replace("%coins%", String.valueOf(data.getCoins()))
                .replace("%point%", String.valueOf(data.getPoint())));
        return true;
    }
}
