/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to a Paper scheduler. */
public interface ScheduledTask {
}
