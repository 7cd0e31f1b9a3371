// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
