/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.event;

/** A class with @EventHandler methods. */
public interface Listener {
}
