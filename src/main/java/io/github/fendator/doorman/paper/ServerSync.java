/*
 * Applies the outcome of access requests to the running server by reacting to events from the core
 * event bus. An approval puts the player on the vanilla whitelist and a revocation takes them off
 * it and kicks them if they are online; a denial is only logged. Whitelist changes happen only
 * while syncVanillaWhitelist is enabled, and this setting is read at each event, not at
 * registration. register must run before events arrive, and unregister undoes every subscription
 * it made.
 */
package io.github.fendator.doorman.paper;

import io.github.fendator.doorman.core.event.DoormanEvent;
import io.github.fendator.doorman.core.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Keeps the vanilla whitelist and online players aligned with the application state.
 *
 * <p>All vanilla whitelist calls run on the global region scheduler.</p>
 */
final class ServerSync {

    private final DoormanPlugin plugin;
    /**
     * Holds the Runnable returned by each subscribe call; unregister runs them to end the
     * subscriptions.
     */
    private final List<Runnable> subscriptions = new ArrayList<>();

    ServerSync(DoormanPlugin plugin) {
        this.plugin = plugin;
    }

    void register(EventBus bus) {
        subscriptions.add(bus.subscribe(DoormanEvent.RequestApproved.class, e -> {
            plugin.getLogger().info(e.member().playerName() + " was approved by " + e.member().approvedBy());
            ensureWhitelisted(e.member().playerUuid());
        }));
        subscriptions.add(bus.subscribe(DoormanEvent.RequestDenied.class, e ->
                plugin.getLogger().info("The request of " + e.request().playerName() + " was denied by "
                        + e.request().reviewer())));
        subscriptions.add(bus.subscribe(DoormanEvent.MemberRevoked.class, e -> {
            plugin.getLogger().info(e.member().playerName() + " lost access (" + e.by() + ")");
            removeAccess(e.member().playerUuid());
        }));
    }

    void unregister() {
        // Clearing after running means a second unregister runs nothing again.
        subscriptions.forEach(Runnable::run);
        subscriptions.clear();
    }

    /**
     * Adds the vanilla whitelist entry if syncing with the vanilla whitelist is enabled.
     */
    void ensureWhitelisted(UUID uuid) {
        if (!plugin.settings().syncVanillaWhitelist()) {
            return;
        }
        // Whitelist changes are queued on the global region scheduler rather than run on the
        // calling thread, so the event handler returns at once.
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            // Skipping the write when the player is already listed avoids touching the whitelist
            // needlessly.
            if (!player.isWhitelisted()) {
                player.setWhitelisted(true);
            }
        });
    }

    private void removeAccess(UUID uuid) {
        if (plugin.settings().syncVanillaWhitelist()) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, () ->
                    Bukkit.getOfflinePlayer(uuid).setWhitelisted(false));
        }
        // The kick does not depend on the sync setting: a revoked player who is online is removed
        // even when the vanilla whitelist is left alone.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            // Kick on the player's own region thread.
            online.getScheduler().run(plugin, task ->
                    online.kick(plugin.texts().component("kick.revoked")), null);
        }
    }
}
