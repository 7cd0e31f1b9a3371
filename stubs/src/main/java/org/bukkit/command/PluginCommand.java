// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.command;

import java.util.List;

/** A command that plugin.yml declares; it hands each call to the executor that the plug-in set. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, a false result sends no usage message, so a refused call prints nothing.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** An executor that is also a TabCompleter answers completion too. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (executor instanceof TabCompleter completer) {
            return completer.onTabComplete(sender, this, alias, args);
        }
        return List.of();
    }
}
