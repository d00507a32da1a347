/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.command;

import java.util.List;

/** Completes a command's arguments. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
