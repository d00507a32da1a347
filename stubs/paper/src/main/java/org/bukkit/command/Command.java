/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.command;

import java.util.List;

/** A command that the console runs and tab-completes. */
public abstract class Command {

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
