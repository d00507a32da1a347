/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit;

/** A player known to the server, online or not. */
public interface OfflinePlayer {

    boolean isOp();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);
}
