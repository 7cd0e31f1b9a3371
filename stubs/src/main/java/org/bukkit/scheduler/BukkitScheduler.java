// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** One main thread at 20 ticks a second, and a pool for asynchronous tasks. */
public final class BukkitScheduler {
    private static final long TICK_MS = 50L;

    private final ScheduledExecutorService main =
            Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Bukkit runs a period of 0 as 1 tick and a negative one once; here both throw.
        Future<?> future = main.scheduleAtFixedRate(logFailures(plugin, task), delay * TICK_MS, period * TICK_MS,
                TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Future<?> future = async.submit(logFailures(plugin, task));
        return () -> future.cancel(false);
    }

    /** Runs task on the main thread and waits for it: how the server itself gets there. */
    public void runOnMainThread(Runnable task) {
        try {
            main.submit(task).get();
        } catch (InterruptedException | ExecutionException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Lets running tasks finish, then stops both threads' work. */
    public void shutdown() throws InterruptedException {
        main.shutdown();
        async.shutdown();
        main.awaitTermination(10, TimeUnit.SECONDS);
        async.awaitTermination(10, TimeUnit.SECONDS);
    }

    // A failed task is logged, as a server does, instead of silently ending a timer.
    private static Runnable logFailures(JavaPlugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.SEVERE, "Task failed", error);
            }
        };
    }
}
