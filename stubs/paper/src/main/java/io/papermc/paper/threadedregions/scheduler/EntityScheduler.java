/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks for one entity while it exists, else its retired callback. */
public interface EntityScheduler {

    /** @return the task, or null when the entity is already gone */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
