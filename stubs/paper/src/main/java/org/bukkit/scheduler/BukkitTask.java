/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.scheduler;

/** A task handed to the BukkitScheduler. */
public interface BukkitTask {
}
