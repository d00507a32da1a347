/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** Who runs a command: the console or a player. */
public interface CommandSender {

    void sendMessage(Component message);

    String getName();
}
