// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Set by the server when it starts. */
    public static void setServer(Server running) {
        // Unlike Bukkit, which refuses a second server, this replaces the one set before.
        server = running;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
