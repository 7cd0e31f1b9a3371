/*
 * Loads the plugin configuration, writes back defaults when any of four required paths is absent,
 * and caches the coins and point transfer tax rates as checked BigDecimal percentages. loadConfig
 * must run before any getter, because the static config field is null until then. The other
 * getters read the live configuration on each call, while the tax rates change only on the next
 * loadConfig.
 */
package com.plugin.coinsandpoint.config;

import com.plugin.coinsandpoint.CoinsAndPointMain;

import java.math.BigDecimal;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置访问器，缓存转账税率等读取后的配置值。
 */
public final class ConfigManager {
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);
    private static FileConfiguration config;
    private static BigDecimal coinsTaxRate;
    private static BigDecimal pointTaxRate;

    private ConfigManager() {
    }

    /**
     * 读取配置，缺失核心节点时写回默认值。
     */
    public static void loadConfig() {
        CoinsAndPointMain instance = CoinsAndPointMain.getInstance();
        config = instance.getConfig();

        // The true flag counts only values set in the file itself, so a key that exists only in
        // the bundled defaults still triggers the write-back.
        boolean hasMissingPath = !config.contains("transfer-tax.coins", true)
                || !config.contains("transfer-tax.point", true)
                || !config.contains("msg.pay-sender-record", true)
                || !config.contains("msg.pay-target-record", true);
        if (hasMissingPath) {
            config.options().copyDefaults(true);
            instance.saveConfig();
        }

        // Coins fall back to 0% and point to 10% when the key is absent or not numeric.
        coinsTaxRate = readTaxRate("coins", BigDecimal.ZERO);
        pointTaxRate = readTaxRate("point", BigDecimal.TEN);
    }

    public static String getMsg(String key) {
        // An absent key yields a red marker text that names the key instead of null, and every &
        // becomes the section sign used for colour codes.
        return config.getString("msg." + key, "§c文本缺失: " + key).replace('&', '§');
    }

    public static long getAutoSaveMs() {
        // Values below 1000 ms are raised, so a setting of 200 gives 1000.
        return Math.max(1000L, config.getLong("auto-save-tick", 30000L));
    }

    public static int getRefreshTick() {
        return config.getInt("score-refresh-tick", 100);
    }

    /**
     * 返回转账税率百分比，例如 10 表示 10%。
     */
    public static BigDecimal getTransferTaxRate(String type) {
        // Any type other than point, in any letter case, gets the coins rate, and so does null.
        return "point".equalsIgnoreCase(type) ? pointTaxRate : coinsTaxRate;
    }

    /**
     * 把当前配置保存到文件。
     */
    public static void save() {
        CoinsAndPointMain.getInstance().saveConfig();
    }

    private static BigDecimal readTaxRate(String type, BigDecimal defaultRate) {
        Object rawValue = config.get("transfer-tax." + type, defaultRate);
        BigDecimal rate;
        try {
            rate = new BigDecimal(String.valueOf(rawValue));
        } catch (NumberFormatException error) {
            CoinsAndPointMain.getInstance().getLogger().warning(
                    type + " 转账税率格式无效，已使用默认值 " + defaultRate + "%"
            );
            return defaultRate;
        }
        if (rate.compareTo(BigDecimal.ZERO) >= 0 && rate.compareTo(ONE_HUNDRED) <= 0) {
            // In-range values lose trailing zeros, so 10.50 becomes 10.5, and both bounds 0 and
            // 100 are accepted.
            return rate.stripTrailingZeros();
        }

        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        BigDecimal clamped = rate.max(BigDecimal.ZERO).min(ONE_HUNDRED);
        CoinsAndPointMain.getInstance().getLogger().warning(
                type + " 转账税率必须在 0-100 之间，已调整为 " + clamped + "%"
        );
        return clamped;
    }
}
