/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends OfflinePlayer, CommandSender {

    /** Disconnects the player with the message. */
    void kick(Component message);

    /** Runs tasks while the player is online. */
    EntityScheduler getScheduler();
}
