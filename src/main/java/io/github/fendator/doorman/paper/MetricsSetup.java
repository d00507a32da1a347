/*
 * Starts bStats unless metrics is false in config.yml, and returns null in that case. Otherwise it
 * registers pie charts for storage type, Discord state, language, question count, account limit
 * and remove-on-leave. Each chart's supplier reads the current settings or bot state when it is
 * evaluated, so values changed by a reload are reported.
 */
package io.github.fendator.doorman.paper;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

/// bStats: anonymous usage charts, turned off with metrics: false in config.yml.
final class MetricsSetup {

    /// bStats ID of Doorman.
    static final int BSTATS_ID = 35940;

    private MetricsSetup() {
    }

    static Metrics start(DoormanPlugin plugin) {
        // A missing metrics key defaults to true, so metrics are on unless turned off explicitly.
        if (!plugin.getConfig().getBoolean("metrics", true)) {
            return null;
        }
        Metrics metrics = new Metrics(plugin, BSTATS_ID);
        metrics.addCustomChart(new SimplePie("storage_type",
                () -> plugin.settings().storage().mysql() ? "MySQL/MariaDB" : "SQLite"));
        metrics.addCustomChart(new SimplePie("discord_enabled",
                () -> plugin.discordRunning() ? "Yes" : "No"));
        metrics.addCustomChart(new SimplePie("language", () -> plugin.settings().language()));
        metrics.addCustomChart(new SimplePie("application_questions",
                () -> Integer.toString(plugin.settings().discord().questions().size())));
        metrics.addCustomChart(new SimplePie("max_accounts_per_discord", () -> {
            int max = plugin.settings().access().maxAccountsPerDiscord();
            // A limit of 0 is reported as "No limit"; any other value is reported as its number.
            return max == 0 ? "No limit" : Integer.toString(max);
        }));
        metrics.addCustomChart(new SimplePie("remove_on_leave",
                () -> plugin.settings().discord().removeOnLeave() ? "Yes" : "No"));
        return metrics;
    }
}
