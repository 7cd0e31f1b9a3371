/*
 * Holds one player's coin and point balances behind the object's own lock, and calls the supplied
 * callback after every change that alters a balance, which is how the owning store learns it must
 * save. The public constructor passes a callback that does nothing.
 */
package com.plugin.coinsandpoint.economy;

import java.util.UUID;

/**
 * 单个玩家的内存经济状态。
 *
 * <p>EcoData 只负责保护内存余额并在状态真正变化时标记脏数据；文件写入由 EcoManager
 * 统一调度。</p>
 */
public class EcoData {
    private final UUID uuid;
    private final Runnable onChange;
    private long coins;
    private int point;

    public EcoData(UUID uuid) {
        this(uuid, 0L, 0, () -> {
        });
    }

    EcoData(UUID uuid, long coins, int point, Runnable onChange) {
        this.uuid = uuid;
        // Negative starting balances are raised to zero.
        this.coins = Math.max(0L, coins);
        this.point = Math.max(0, point);
        this.onChange = onChange;
    }

    public UUID getUuid() {
        return uuid;
    }

    public synchronized long getCoins() {
        return coins;
    }

    public synchronized int getPoint() {
        return point;
    }

    public synchronized void addCoins(long amount) {
        if (amount <= 0L) {
            return;
        }
        // Math.addExact throws ArithmeticException on overflow before the field is assigned, so
        // the balance is unchanged and no change is signalled.
        coins = Math.addExact(coins, amount);
        onChange.run();
    }

    /**
     * 检查和扣减放在同一个对象锁内，保证并发扣款不会让余额变为负数。
     */
    public synchronized boolean takeCoins(long amount) {
        // Non-positive amounts and amounts above the balance both return false, e.g. a balance of
        // 50 with a request for 80.
        if (amount <= 0L || coins < amount) {
            return false;
        }
        coins -= amount;
        onChange.run();
        return true;
    }

    public synchronized void addPoint(int amount) {
        if (amount <= 0) {
            return;
        }
        point = Math.addExact(point, amount);
        onChange.run();
    }

    public synchronized boolean takePoint(int amount) {
        if (amount <= 0 || point < amount) {
            return false;
        }
        point -= amount;
        onChange.run();
        return true;
    }

    /**
     * 只有余额变化才标记脏数据。
     */
    public synchronized void setCoins(long amount) {
        // Negative input becomes zero, so setting -5 stores 0.
        long newValue = Math.max(0L, amount);
        if (coins == newValue) {
            return;
        }
        coins = newValue;
        onChange.run();
    }

    public synchronized void setPoint(int amount) {
        int newValue = Math.max(0, amount);
        if (point == newValue) {
            return;
        }
        point = newValue;
        onChange.run();
    }
}
