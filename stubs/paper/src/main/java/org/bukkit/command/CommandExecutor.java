/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
