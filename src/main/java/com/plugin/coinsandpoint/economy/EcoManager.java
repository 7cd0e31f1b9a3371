/*
 * Keeps every player's EcoData in a concurrent map loaded from one YAML file keyed by UUID, and
 * writes the whole map back as a snapshot. Each balance change sets a shared dirty flag. A
 * repeating timer copies the balances and hands the copy to an asynchronous writer, and a saving
 * flag allows only one pending write. shutdown raises the stopping flag, cancels the timer and
 * writes synchronously, while fileLock keeps the two kinds of write from overlapping.
 */
package com.plugin.coinsandpoint.economy;

import com.plugin.coinsandpoint.CoinsAndPointMain;
import com.plugin.coinsandpoint.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * 经济数据仓库。
 *
 * <p>余额缓存在内存中并用脏标记记录变化；自动保存在异步任务中写入快照，
 * 停服时同步执行最终写入。</p>
 */
public final class EcoManager {
    private static EcoManager instance;

    private final CoinsAndPointMain plugin;
    private final File dataFile;
    private final Map<UUID, EcoData> cache = new ConcurrentHashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean();
    private final AtomicBoolean saving = new AtomicBoolean();
    private final Object fileLock = new Object();
    private BukkitTask autoSaveTask;
    private volatile boolean stopping;

    private EcoManager() {
        this.plugin = CoinsAndPointMain.getInstance();
        this.dataFile = new File(plugin.getDataFolder(), "economy-data.yml");
        loadAllData();
        startAutoSaveTask();
    }

    public static EcoManager getInstance() {
        if (instance == null) {
            // The first call builds the store, which reads the file and starts auto-save; after
            // shutdown clears the field, the next call builds a fresh one.
            instance = new EcoManager();
        }
        return instance;
    }

    /**
     * 读取以 UUID 为键的数据文件；无效的键会被跳过。
     */
    public void loadAllData() {
        cache.clear();
        if (!dataFile.isFile()) {
            dirty.set(false);
            return;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        // Only top-level keys are read; each must parse as a UUID, and a missing coins or point
        // value reads as 0.
        for (String key : data.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                cache.put(uuid, new EcoData(
                        uuid,
                        data.getLong(key + ".coins"),
                        data.getInt(key + ".point"),
                        () -> dirty.set(true)
                ));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("已跳过无效的经济数据 UUID: " + key);
            }
        }
        dirty.set(false);
    }

    /**
     * 同步保存当前快照。
     */
    public void saveAllData() {
        // The flag is cleared before copying, so any change made during or after the copy sets it
        // again; a failed write restores it.
        dirty.set(false);
        Map<UUID, BalanceSnapshot> snapshot = createSnapshot();
        try {
            // false lets this write proceed while stopping, which is what allows the final save in
            // shutdown.
            persistSnapshot(snapshot, false);
        } catch (IOException error) {
            dirty.set(true);
            plugin.getLogger().log(Level.SEVERE, "无法保存经济数据", error);
        }
    }

    public EcoData getPlayerData(Player player) {
        return getByUuid(player.getUniqueId());
    }

    public EcoData getByUuid(UUID uuid) {
        // An unknown UUID gets a zero-balance entry and marks the store dirty, so the new player
        // is written on the next save.
        return cache.computeIfAbsent(uuid, key -> {
            dirty.set(true);
            return new EcoData(key, 0L, 0, () -> dirty.set(true));
        });
    }

    public String replacePlaceholder(Player player, String text) {
        EcoData data = getPlayerData(player);
        return text.replace("%PlayerCoins%", String.valueOf(data.getCoins()))
                .replace("%PlayerPoint%", String.valueOf(data.getPoint()));
    }

    public void shutdown() {
        // Set first, so an asynchronous write still waiting for fileLock skips instead of
        // replacing the final save with an older snapshot.
        stopping = true;
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        saveAllData();
        instance = null;
    }

    private void startAutoSaveTask() {
        // Bukkit 调度器按 Tick 执行，毫秒配置向上取整为 Tick，至少 20 Tick。
        long interval = Math.max(20L, (ConfigManager.getAutoSaveMs() + 49L) / 50L);
        autoSaveTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::queueSaveIfDirty,
                interval,
                interval
        );
    }

    /**
     * 有脏数据且没有保存任务时只投递一个最新快照保存任务。新的脏数据会等待当前任务完成后再安排。
     */
    private void queueSaveIfDirty() {
        // If a save is still running, this tick returns and leaves the dirty flag for a later
        // tick.
        if (!saving.compareAndSet(false, true)) {
            return;
        }
        if (!dirty.compareAndSet(true, false)) {
            saving.set(false);
            return;
        }

        // The copy is taken on the timer's thread, and only the file write moves off it.
        Map<UUID, BalanceSnapshot> snapshot = createSnapshot();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                persistSnapshot(snapshot, true);
            } catch (IOException error) {
                // A failed write marks the data dirty again so that a later tick retries.
                dirty.set(true);
                plugin.getLogger().log(Level.SEVERE, "无法自动保存经济数据", error);
            } finally {
                // Released in finally so that a failed or skipped write does not block all later
                // saves.
                saving.set(false);
            }
        });
    }

    /**
     * 在调用线程上复制当前余额，供写入使用。
     */
    private Map<UUID, BalanceSnapshot> createSnapshot() {
        Map<UUID, BalanceSnapshot> snapshot = new HashMap<>(cache.size());
        cache.forEach((uuid, data) -> snapshot.put(uuid, new BalanceSnapshot(
                data.getCoins(),
                data.getPoint()
        )));
        return snapshot;
    }

    private void persistSnapshot(Map<UUID, BalanceSnapshot> snapshot, boolean cancelIfStopping) throws IOException {
        synchronized (fileLock) {
            if (cancelIfStopping && stopping) {
                return;
            }

            // The file content is rebuilt from the snapshot alone and fully replaced by save.
            YamlConfiguration data = new YamlConfiguration();
            snapshot.forEach((uuid, balance) -> {
                String key = uuid.toString();
                data.set(key + ".coins", balance.coins());
                data.set(key + ".point", balance.point());
            });
            data.save(dataFile);
        }
    }

    private record BalanceSnapshot(long coins, int point) {
    }
}
