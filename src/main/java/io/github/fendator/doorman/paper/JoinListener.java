/*
 * Decides at async pre-login whether a player may join, before the player enters the world. Logins
 * already refused elsewhere are skipped. Operators and vanilla-whitelisted players pass without a
 * database check when the matching settings allow it. Everyone else goes through checkJoin:
 * allowed players are whitelisted through sync, and players who still need to apply or are pending
 * review are refused with a text. A lookup failure refuses the login unless allowOnError is set.
 */
package io.github.fendator.doorman.paper;

import io.github.fendator.doorman.core.Results;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/// Checks access at AsyncPlayerPreLoginEvent, before the player joins, and kicks players whose
/// request is missing or still under review.
final class JoinListener implements Listener {

    private final DoormanPlugin plugin;

    JoinListener(DoormanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs after the lower priorities, so a refusal from those handlers is already visible in
     * the check below.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            // Logins already refused elsewhere are left alone.
            return;
        }
        UUID uuid = event.getUniqueId();
        String name = event.getName();
        // Settings and texts are read once, so a reload during this check cannot mix old and new
        // values.
        PluginSettings settings = plugin.settings();
        YamlTexts texts = plugin.texts();

        // OfflinePlayer: the player is not online yet at pre-login.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        // These players bypass checkJoin entirely, so no request is looked up or created for them.
        if ((settings.allowOperators() && offline.isOp())
                || (settings.respectVanillaWhitelist() && offline.isWhitelisted())) {
            return;
        }

        Results.JoinDecision decision;
        try {
            decision = plugin.service().checkJoin(uuid, name);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not check access of " + name, e);
            // With allowOnError set, the error is logged and the login goes through.
            if (!settings.allowOnError()) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, texts.component("kick.error"));
            }
            return;
        }

        switch (decision) {
            case Results.JoinDecision.Allowed ignored ->
                    plugin.sync().ensureWhitelisted(uuid);
            case Results.JoinDecision.NeedsApplication needs -> {
                // Time left until the request expires.
                long seconds = Duration.between(Instant.now(), needs.expiresAt()).toSeconds();
                // At least one minute, rounded up: "wait 0 minutes" teaches people to reconnect immediately.
                long minutes = Math.max(1, (seconds + 59) / 60);
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                        texts.component("kick.needs-application", Map.of(
                                "code", needs.request().code(),
                                "invite", settings.inviteLink(),
                                "minutes", Long.toString(minutes),
                                "player", name)));
            }
            // Pending players are refused with only their name in the text; no code or wait time
            // is shown.
            case Results.JoinDecision.PendingReview pending ->
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                            texts.component("kick.pending-review", Map.of("player", name)));
        }
    }
}
