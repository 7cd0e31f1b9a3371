// Stand-in for the server API, not the real one: only what CoinsAndPoint calls.
package org.bukkit.command;

/** The plug-in only receives it, so it holds nothing. */
public abstract class Command {
}
