// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** A player at the stand-in server; what it is sent is printed as "[NAME] text". */
public final class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Server server;
    private final PrintStream out;
    private boolean op;

    public Player(String name, Server server, PrintStream out) {
        this.name = name;
        // Offline-mode UUID: the same name always gets the same id, so balances survive a restart.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.server = server;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Server getServer() {
        return server;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /** Operators hold every permission, other players none. */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike Bukkit, declared permission defaults count for nothing here; op alone decides.
        return op;
    }
}
