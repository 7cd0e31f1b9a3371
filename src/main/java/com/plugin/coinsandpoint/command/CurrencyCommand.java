/*
 * Handles /coins and /point, with one instance per currency. With no arguments it shows the player
 * their own balance. With the admin permission, "add|take <player> <amount>" changes an online
 * player's balance, but only after the same command is sent a second time, which ConfirmCache
 * tracks. Tab completion offers the two operations and then online player names, and only to
 * admins. Senders that are not players are ignored.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;
import com.plugin.coinsandpoint.util.ConfirmCache;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class CurrencyCommand implements CommandExecutor, TabCompleter {
    /**
     * This one permission gates both balance changes and tab completion.
     */
    private static final String ADMIN_PERMISSION = "coinsandpoint.admin";
    private static final List<String> OPERATIONS = List.of("add", "take");

    private final Currency currency;

    public CurrencyCommand(Currency currency) { this.currency = currency; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true with no message keeps Bukkit from printing the usage text for console
        // senders.
        if (!(sender instanceof Player player)) { return true; }

        EcoManager economy = EcoManager.getInstance();
        if (args.length == 0) {
            EcoData data = economy.getPlayerData(player);
            player.sendMessage(ConfigManager.getMsg(currency.selfMessage())
                    .replace(currency.placeholder(), String.valueOf(currency.balance(data))));
            return true;
        }

        // The permission is checked only after the no-argument branch, so any player can view
        // their own balance.
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            player.sendMessage(ConfigManager.getMsg("no-perm"));
            return true;
        }

        // A wrong argument count or an unknown operation ends silently, without a hint or a usage
        // message.
        if (args.length != 3 || !isOperation(args[0])) { return true; }

        Player target = player.getServer().getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(ConfigManager.getMsg("target-offline"));
            return true;
        }

        long amount;
        try {
            amount = currency.parseAmount(args[2]);
        } catch (NumberFormatException ignored) {
            player.sendMessage(ConfigManager.getMsg("number-error"));
            return true;
        }

        // The first call only shows a hint; repeating the same command carries it out. The key
        // names the currency, as /coins and /point share the cache.
        String confirmKey = currency.argument() + " " + String.join(" ", args);
        // When this call does not report a match, the current key is stored as the pending one and
        // only the hint is sent.
        if (!ConfirmCache.matchAndClear(player, confirmKey)) {
            ConfirmCache.put(player, confirmKey);
            player.sendMessage(ConfigManager.getMsg(args[0].equalsIgnoreCase("add") ? "op-add-hint" : "op-take-hint")
                    .replace("%player%", target.getName())
                    .replace("%num%", String.valueOf(amount)));
            return true;
        }

        EcoData targetData = economy.getPlayerData(target);
        boolean changed = apply(args[0], targetData, amount);
        // negative-forbid is sent whenever apply returns false, meaning the add would pass the
        // currency limit or the take was refused.
        player.sendMessage(ConfigManager.getMsg(changed ? "op-confirm-success" : "negative-forbid"));
        return true;
    }

    /**
     * Reached only after isOperation has passed, so any value other than "add" here means take.
     */
    private boolean apply(String operation, EcoData data, long amount) {
        if (operation.equalsIgnoreCase("add")) {
            return currency.add(data, amount);
        }
        return currency.take(data, amount);
    }

    private boolean isOperation(String value) {
        return value.equalsIgnoreCase("add") || value.equalsIgnoreCase("take");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) { return List.of(); }
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], OPERATIONS, new ArrayList<>());
        }
        // Player names are offered only once the first argument is a valid operation.
        if (args.length == 2 && isOperation(args[0])) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
        }
        return List.of();
    }
}
