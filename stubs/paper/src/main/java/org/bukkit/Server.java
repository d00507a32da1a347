/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    boolean hasWhitelist();

    OfflinePlayer getOfflinePlayer(UUID id);

    /** The online player with that id, or null. */
    Player getPlayer(UUID id);

    PluginManager getPluginManager();
}
