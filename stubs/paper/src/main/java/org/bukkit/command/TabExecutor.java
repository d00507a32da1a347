/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.command;

/** Both runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
