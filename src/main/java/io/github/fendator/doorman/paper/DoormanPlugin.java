/*
 * Runs the plugin lifecycle. onEnable loads the settings and texts, creates a virtual-thread
 * executor, and opens and initializes the database. It then builds the service with its event bus
 * and registers, in order, server sync, the join listener, the command, the Discord bot and
 * metrics. A config error or a database failure disables the plugin and returns early, so later
 * fields stay null. onDisable null-checks each one and tears down metrics, the bot, sync,
 * listeners, the executor and finally the pool.
 */
package io.github.fendator.doorman.paper;

import com.zaxxer.hikari.HikariDataSource;

import io.github.fendator.doorman.core.DoormanService;
import io.github.fendator.doorman.core.event.EventBus;
import io.github.fendator.doorman.core.storage.JdbcStorage;
import io.github.fendator.doorman.discord.DiscordBot;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/// Access control by application: players are let in once their request is approved, on Discord
/// or with /doorman.
public final class DoormanPlugin extends JavaPlugin {

    /**
     * Both fields are volatile because reloadSettings replaces them while executor threads and the
     * async pre-login thread read them.
     */
    private volatile PluginSettings settings;
    private volatile YamlTexts texts;
    private ExecutorService executor;
    private HikariDataSource dataSource;
    private DoormanService service;
    private ServerSync sync;
    private DiscordBot bot;
    /// bStats, or null when metrics are off. Shut down in onDisable.
    private Metrics metrics;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if the file does not exist yet, so edits made by the
        // server owner are kept.
        saveDefaultConfig();

        try {
            settings = PluginSettings.load(getConfig());
        } catch (IllegalArgumentException e) {
            getLogger().severe("config.yml has an error: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        texts = YamlTexts.load(this, settings.language());

        // Virtual threads for database and Discord I/O.
        executor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("Doorman-", 0).factory());

        // The executor already exists at this point, so if opening the database fails, onDisable
        // can still shut it down.
        try {
            Database.Opened db = Database.open(settings.storage(), getDataFolder());
            dataSource = db.dataSource();
            // Storage borrows connections from the pool on demand and prefixes its table names
            // with the configured prefix.
            JdbcStorage storage = new JdbcStorage(dataSource::getConnection, db.dialect(), settings.storage().tablePrefix());
            storage.init();
            EventBus events = new EventBus(getLogger());
            service = new DoormanService(storage, events, settings.access());
        } catch (RuntimeException e) {
            // Without a database the plugin disables itself instead of denying everybody.
            getLogger().log(Level.SEVERE, "Could not open the database. Doorman stays off and keeps nobody out.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Sync subscribes to the service's event bus, so it must be created after the service.
        sync = new ServerSync(this);
        sync.register(service.events());

        getServer().getPluginManager().registerEvents(new JoinListener(this), this);

        // A missing command entry throws NullPointerException with this message. It is not caught
        // here.
        PluginCommand command = Objects.requireNonNull(getCommand("doorman"), "doorman command missing in plugin.yml");
        DoormanCommand handler = new DoormanCommand(this);
        command.setExecutor(handler);
        command.setTabCompleter(handler);

        startDiscord();
        warnAboutVanillaWhitelist();
        // Metrics start last. Its chart suppliers read settings and discordRunning() each time
        // they are evaluated.
        metrics = MetricsSetup.start(this);
    }

    private void startDiscord() {
        if (!settings.discordEnabled()) {
            getLogger().info("Discord is turned off. Approve players with /doorman approve <player>.");
            return;
        }
        // This lists the Discord settings that are still unfilled. Any entry means the bot is
        // skipped.
        List<String> missing = settings.discord().missing();
        if (!missing.isEmpty()) {
            // No exception: a server without a token must not die at startup, /doorman must work.
            getLogger().warning("Discord is not set up yet. Fill in "
                    + String.join(", ", missing) + " in config.yml and restart. "
                    + "Until then, approve players with /doorman approve <player>.");
            return;
        }
        try {
            bot = new DiscordBot(settings.discord(), service, texts, executor, getLogger());
            bot.start();
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not start the Discord bot. Check the token in config.yml.", e);
            // Reset to null so that discordRunning() reports false and onDisable does not call
            // stop on a bot that failed to start.
            bot = null;
        }
    }

    private void warnAboutVanillaWhitelist() {
        // Bukkit.hasWhitelist reflects the white-list setting in server.properties.
        if (Bukkit.hasWhitelist() && !settings.syncVanillaWhitelist()) {
            getLogger().warning("white-list=true is set in server.properties but sync-vanilla-whitelist is off: "
                    + "approved players would still be kicked by the vanilla whitelist. Turn one of them off.");
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have returned before creating it.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        if (bot != null) {
            bot.stop();
            bot = null;
        }
        if (sync != null) {
            sync.unregister();
        }
        if (service != null) {
            service.events().clear();
        }
        if (executor != null) {
            // shutdown lets queued tasks finish. The wait is capped at 5 seconds and its result is
            // not checked, so teardown continues either way.
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }
        if (dataSource != null) {
            // The pool closes last, so tasks finishing during the executor wait can still get
            // connections.
            dataSource.close();
        }
    }

    /// Re-reads config and language files and hands the access settings to the service. The
    /// Discord bot is not restarted.
    void reloadSettings() {
        // If PluginSettings.load throws, it does so before any field is replaced, so the old
        // settings and texts remain in effect.
        reloadConfig();
        PluginSettings fresh = PluginSettings.load(getConfig());
        this.settings = fresh;
        this.texts = YamlTexts.load(this, fresh.language());
        // The service receives only the access settings. Storage and Discord settings keep their
        // values from startup.
        service.updateSettings(fresh.access());
    }

    // ———— Context for command and listener ————

    boolean discordRunning() {
        // True only while a bot that started without throwing is held.
        return bot != null;
    }

    PluginSettings settings() {
        return settings;
    }

    YamlTexts texts() {
        return texts;
    }

    DoormanService service() {
        return service;
    }

    ServerSync sync() {
        return sync;
    }

    ExecutorService executor() {
        return executor;
    }
}
