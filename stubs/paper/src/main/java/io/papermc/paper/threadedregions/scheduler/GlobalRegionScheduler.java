/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region: the main thread. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);
}
