/*
 * Handles /pay <coins|point> <player> <amount>, which moves currency between two online players
 * minus a tax from Currency. A wrong argument count, an unknown currency or paying oneself ends
 * silently. An offline target, a bad amount or a refused take sends a message. The receiver's
 * limit is checked first, then the sender is debited, then the net amount is credited, and each
 * side gets a record of the amount, the tax, the net amount and their new balance. Tab completion
 * lists the currencies and then the other online players.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class PayCommand implements CommandExecutor, TabCompleter {
    private static final List<String> CURRENCIES = List.of("coins", "point");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length != 3) {
            return true;
        }

        Currency currency = Currency.fromArgument(args[0]);
        if (currency == null) {
            return true;
        }

        Player receiver = player.getServer().getPlayer(args[1]);
        if (receiver == null) {
            player.sendMessage(ConfigManager.getMsg("target-offline"));
            return true;
        }
        // Self-payment is detected by UUID, so it is caught whatever name was typed.
        if (receiver.getUniqueId().equals(player.getUniqueId())) {
            return true;
        }

        long amount;
        try {
            amount = currency.parseAmount(args[2]);
        } catch (NumberFormatException ignored) {
            player.sendMessage(ConfigManager.getMsg("number-error"));
            return true;
        }

        EcoManager economy = EcoManager.getInstance();
        EcoData senderData = economy.getPlayerData(player);
        EcoData receiverData = economy.getPlayerData(receiver);
        // Example: amount 100 at a rate of 5 gives a tax of 5, so 95 is received; at a rate of 100
        // the tax is 100, the sender still pays 100 and nothing is credited.
        long tax = currency.calculateTax(amount);
        long received = amount - tax;

        // Check the receiver's limit before anything is taken from the sender.
        if (received > 0 && !currency.canAdd(receiverData, received)) {
            player.sendMessage(ConfigManager.getMsg("number-error"));
            return true;
        }
        // A false result stops here before any credit is made, so neither balance has moved.
        if (!currency.take(senderData, amount)) {
            player.sendMessage(ConfigManager.getMsg("pay-not-enough"));
            return true;
        }
        if (received > 0) {
            // canAdd already passed for the same receiver data and amount, and the sender is a
            // different player, so this add's result is not checked.
            currency.add(receiverData, received);
        }

        // The sender's record names the receiver and shows the sender's own new balance, and the
        // receiver's record mirrors this.
        player.sendMessage(formatRecord("pay-sender-record", currency, receiver.getName(),
                amount, tax, received, currency.balance(senderData)));
        receiver.sendMessage(formatRecord("pay-target-record", currency, player.getName(),
                amount, tax, received, currency.balance(receiverData)));
        return true;
    }

    /**
     * Fills one message template with the counterpart's name, the currency's display name and the
     * four transfer figures.
     */
    private String formatRecord(String key, Currency currency, String player, long amount,
                                long tax, long received, long balance) {
        return ConfigManager.getMsg(key)
                .replace("%player%", player)
                .replace("%currency%", currency.displayName())
                .replace("%amount%", String.valueOf(amount))
                .replace("%tax%", String.valueOf(tax))
                .replace("%received%", String.valueOf(received))
                .replace("%balance%", String.valueOf(balance));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], CURRENCIES, new ArrayList<>());
        }
        if (args.length == 2 && Currency.fromArgument(args[0]) != null) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The sender is left out of the suggestions; for a sender that is not a player the
                // comparison is with null, so every online player is listed.
                if (!online.getUniqueId().equals(sender instanceof Player player ? player.getUniqueId() : null)) {
                    names.add(online.getName());
                }
            }
            return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
        }
        return List.of();
    }
}
