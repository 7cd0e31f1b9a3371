// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
