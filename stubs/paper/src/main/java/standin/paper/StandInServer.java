/*
 * Stand-in for the Paper server, which is not rebuilt here: it loads the plug-ins in plugins/, runs
 * their commands from the console, plays players joining and leaving, and keeps the vanilla
 * whitelist and operators in memory.
 */
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server, its plug-in manager and its schedulers in one. */
public final class StandInServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler {

    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final PrintStream out;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<HandlerMethod> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean whitelist;

    private record HandlerMethod(EventPriority priority, Plugin plugin, Listener listener, Method method) {
    }

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server in that folder, printing to out; its plug-ins' data folders are under plugins/. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Handler handler = new Handler() {
            private final Formatter format = new Formatter() {
                @Override
                public String format(LogRecord r) {
                    String name = r.getLoggerName() == null || r.getLoggerName().equals("Server") ? "" : "[" + r.getLoggerName() + "] ";
                    return name + formatMessage(r);
                }
            };

            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) {
                    print(r.getLevel().getName() + ": " + format.format(r));
                    if (r.getThrown() != null) {
                        r.getThrown().printStackTrace(out);
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(handler);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        server.print("Done. Type connect <name>, a plug-in command or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            server.dispatch(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml that class loader holds, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        YamlConfiguration yml;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(
                yml.getString("name"), yml.getString("version"), yml.getString("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new ConcurrentHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> own.put(name.toString(), new PluginCommand(plugin)));
        }
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), loader, own);
        // Commands go in only under their bare names, and a later plug-in's command replaces an
        // earlier one of the same name; Bukkit also registers plugin:command and keeps the first
        // on a clash.
        commands.putAll(own);
        plugins.add(plugin);
        onMain(() -> {
            LOG.info("Enabling " + description.getName() + " v" + description.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error enabling " + description.getName(), e);
                disablePlugin(plugin);
            }
        });
        return plugin;
    }

    /** Disables every plug-in and ends the main thread. */
    public void stop() {
        onMain(() -> plugins.forEach(this::disablePlugin));
        mainThread.shutdown();
    }

    /** Runs one console line; returns once the server has handled it. */
    public void dispatch(String line) {
        String[] words = line.strip().split("\\s+");
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> {
            }
            case "connect" -> connect(arg);
            case "disconnect" -> onMain(() -> {
                StandInPlayer player = player(arg);
                if (player.online) {
                    // No PlayerQuitEvent is fired on leaving, unlike Paper.
                    player.online = false;
                    print(arg + " left the game");
                }
            });
            case "op", "deop" -> {
                player(arg).op = words[0].equals("op");
                print(arg + (words[0].equals("op") ? " is now" : " is no longer") + " a server operator");
            }
            case "whitelist" -> whitelist(words);
            case "tab" -> {
                String[] parts = line.stripLeading().substring(3).stripLeading().split(" ", -1);
                PluginCommand command = commands.get(parts[0]);
                String[] args = Arrays.copyOfRange(parts, 1, parts.length);
                print(command == null ? "Unknown command: " + parts[0]
                        : String.valueOf(onMain(() -> command.tabComplete(console, parts[0], args))));
            }
            default -> {
                PluginCommand command = commands.get(words[0]);
                if (command == null) {
                    print("Unknown command: " + words[0]);
                } else {
                    onMain(() -> command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length)));
                }
            }
        }
    }

    private void connect(String name) {
        StandInPlayer player = player(name);
        if (player.online) {
            print(name + " is already online");
            return;
        }
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, player.id);
        Thread login = new Thread(() -> callEvent(event), "User Authenticator");
        login.start();
        try {
            login.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        onMain(() -> {
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print(name + " could not join: " + PlainTextComponentSerializer.plainText().serialize(event.kickMessage()));
            } else if (whitelist && !player.op && !player.whitelisted) {
                print(name + " could not join: You are not white-listed on this server!");
            } else {
                // No PlayerLoginEvent or PlayerJoinEvent is fired on joining, unlike Paper, which
                // fires both.
                player.online = true;
                print(name + " joined the game");
            }
        });
    }

    private void whitelist(String[] words) {
        String sub = words.length > 1 ? words[1] : "list";
        String name = words.length > 2 ? words[2] : "";
        switch (sub) {
            case "on", "off" -> {
                whitelist = sub.equals("on");
                print("Whitelist is now turned " + sub);
            }
            case "add", "remove" -> {
                player(name).whitelisted = sub.equals("add");
                print((sub.equals("add") ? "Added " : "Removed ") + name + (sub.equals("add") ? " to" : " from") + " the whitelist");
            }
            default -> print("Whitelist (" + (whitelist ? "on" : "off") + "): " + players.values().stream()
                    .filter(p -> p.whitelisted).map(p -> p.name == null ? p.id.toString() : p.name).sorted().toList());
        }
    }

    /** The player of that name, known from now on, with the offline-mode id a server gives that name. */
    private StandInPlayer player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = players.computeIfAbsent(id, uuid -> new StandInPlayer(this, uuid, name));
        player.name = name;
        return player;
    }

    /** Delivers the event to the handlers of enabled plug-ins, from LOWEST to MONITOR. */
    public void callEvent(Object event) {
        handlers.stream().sorted(Comparator.comparing(HandlerMethod::priority))
                .filter(h -> h.plugin().isEnabled() && h.method().getParameterTypes()[0].isInstance(event))
                .forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                                + h.plugin().getDescription().getName(), e.getCause() == null ? e : e.getCause());
                    }
                });
    }

    private <T> T onMain(Callable<T> task) {
        try {
            Future<T> result = mainThread.submit(task);
            return result.get();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Task failed on the main thread", e);
            return null;
        }
    }

    private void onMain(Runnable task) {
        onMain(() -> {
            task.run();
            return null;
        });
    }

    /** Prints a line to the console. */
    public synchronized void print(String line) {
        out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + line);
        out.flush();
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here; Paper reports the online-mode setting of the server.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public boolean hasWhitelist() {
        return whitelist;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.computeIfAbsent(id, uuid -> new StandInPlayer(this, uuid, null));
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    // ---- PluginManager ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public @EventHandler method is never
        // registered; Bukkit also collects the listener class's own declared methods, whatever
        // their access.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new HandlerMethod(annotation.priority(), plugin, listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            LOG.info("Disabling " + plugin.getDescription().getName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error disabling " + plugin.getDescription().getName(), e);
            }
        }
        // Tasks the plug-in already queued on the main thread still run, unlike Bukkit, which
        // cancels a plug-in's scheduler tasks when disabling it.
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    // ---- Schedulers ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Runs as soon as the main thread is free and ignores the plug-in and whether it is
        // enabled; Bukkit runs the task on the next tick and throws IllegalPluginAccessException
        // for a disabled plug-in.
        mainThread.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        mainThread.execute(task);
    }
}
