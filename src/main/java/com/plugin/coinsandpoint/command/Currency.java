/*
 * Lists the two currencies the commands handle and maps balance, add and take calls onto the
 * matching EcoData methods for each one. Each constant carries its command argument, display name,
 * message key, placeholder and upper limit. Commands look a currency up with fromArgument,
 * validate input with parseAmount, price transfers with calculateTax and credit through add, which
 * adds only after the overflow check in canAdd passes.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum Currency {
    COINS("coins", "金币", "coins-self", "%coins%", Long.MAX_VALUE) {
        @Override
        long balance(EcoData data) { return data.getCoins(); }
        @Override
        void addUnchecked(EcoData data, long amount) { data.addCoins(amount); }
        @Override
        boolean take(EcoData data, long amount) { return data.takeCoins(amount); }
    },

    /**
     * Point amounts are cast to int, which cannot wrap for values from parseAmount because its
     * limit here is Integer.MAX_VALUE.
     */
    POINT("point", "点券", "point-self", "%point%", Integer.MAX_VALUE) {
        @Override
        long balance(EcoData data) { return data.getPoint(); }
        @Override
        void addUnchecked(EcoData data, long amount) { data.addPoint((int) amount); }
        @Override
        boolean take(EcoData data, long amount) { return data.takePoint((int) amount); }
    };

    private final String argument;
    private final String displayName;
    private final String selfMessage;
    private final String placeholder;
    private final long maxAmount;

    Currency(String argument, String displayName, String selfMessage, String placeholder, long maxAmount) {
        this.argument = argument;
        this.displayName = displayName;
        this.selfMessage = selfMessage;
        this.placeholder = placeholder;
        this.maxAmount = maxAmount;
    }

    String argument() { return argument; }

    String displayName() { return displayName; }

    String selfMessage() { return selfMessage; }

    String placeholder() { return placeholder; }

    long parseAmount(String text) {
        long value = Long.parseLong(text);
        // Out-of-range values reuse NumberFormatException, so callers handle them in the same
        // catch as unparsable text; for example "0" and "-5" fail for both currencies, and
        // "3000000000" passes for coins but fails for point.
        if (value <= 0 || value > maxAmount) throw new NumberFormatException("Amount is outside the supported range");
        return value;
    }

    // The configured rate is a percentage; the tax is rounded down to a whole amount.
    long calculateTax(long amount) {
        // Example: amount 150 at a rate of 5 gives 750, moved two places to 7.50 and rounded down
        // to 7; longValueExact throws ArithmeticException if the result does not fit in a long.
        return BigDecimal.valueOf(amount).multiply(ConfigManager.getTransferTaxRate(argument))
                .movePointLeft(2).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    boolean canAdd(EcoData data, long amount) {
        // Written as balance <= max - amount rather than balance + amount <= max so the sum cannot
        // overflow; for point with a balance of 2147483600 and an amount of 100, the limit is
        // 2147483547 and the add is refused.
        return amount > 0 && balance(data) <= maxAmount - amount;
    }

    boolean add(EcoData data, long amount) {
        if (!canAdd(data, amount)) {
            return false;
        }
        addUnchecked(data, amount);
        return true;
    }

    abstract long balance(EcoData data);

    abstract void addUnchecked(EcoData data, long amount);

    abstract boolean take(EcoData data, long amount);

    /**
     * Matching ignores case, so "COINS" finds COINS; a null result means the argument names no
     * currency.
     */
    static Currency fromArgument(String argument) {
        for (Currency currency : values()) {
            if (currency.argument.equalsIgnoreCase(argument)) {
                return currency;
            }
        }
        return null;
    }
}
