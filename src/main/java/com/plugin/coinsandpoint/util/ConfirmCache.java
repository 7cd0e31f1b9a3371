/*
 * Records, per player UUID, the last command text they were asked to confirm and when, and treats
 * a second identical submission within 30 seconds as the confirmation.
 */
package com.plugin.coinsandpoint.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * 危险操作的一次性确认缓存。
 *
 * <p>同一玩家需在过期时间内再次提交同一命令才算确认。该缓存不是线程安全的。</p>
 */
public final class ConfirmCache {
    private static final Map<UUID, CacheData> CACHE_MAP = new HashMap<>();
    private static final long EXPIRE_TIME_MS = 30_000L;

    private ConfirmCache() {
    }

    private record CacheData(String command, long createdAt) {
        private CacheData(String command) {
            this(command, System.currentTimeMillis());
        }

        private boolean matches(String command) {
            // The text must match exactly, and exactly 30000 ms after creation still counts.
            return this.command.equals(command)
                    && System.currentTimeMillis() - createdAt <= EXPIRE_TIME_MS;
        }
    }

    /**
     * 保存玩家正在确认的命令文本。
     */
    public static void put(Player player, String command) {
        // A new request replaces any earlier pending one for the same player.
        CACHE_MAP.put(player.getUniqueId(), new CacheData(command));
    }

    /**
     * 命中即消费确认，避免同一个确认记录被重复使用。
     */
    public static boolean matchAndClear(Player player, String command) {
        // The entry is removed even when it does not match or has expired, so a wrong or late
        // attempt also cancels the pending confirmation.
        CacheData cached = CACHE_MAP.remove(player.getUniqueId());
        return cached != null && cached.matches(command);
    }

    public static void clear() {
        CACHE_MAP.clear();
    }
}
