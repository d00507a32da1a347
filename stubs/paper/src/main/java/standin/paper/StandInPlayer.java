/* Stand-in for a Paper server's player, which is not rebuilt here: a name, op and whitelist flags, online or not. */
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** One player the server knows; a Player while online. */
final class StandInPlayer implements Player, EntityScheduler {

    private final StandInServer server;
    final UUID id;
    volatile String name;
    volatile boolean op;
    volatile boolean whitelisted;
    volatile boolean online;

    StandInPlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isWhitelisted() {
        return whitelisted;
    }

    @Override
    public void setWhitelisted(boolean value) {
        whitelisted = value;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void kick(Component message) {
        // Only marks the player offline and prints a line, unlike Paper, which fires
        // PlayerKickEvent and PlayerQuitEvent.
        if (online) {
            online = false;
            server.print(name + " was kicked: " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    /** On the main thread: the task while the player is online, else the retired callback. */
    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!online) {
            return null;
        }
        ScheduledTask handle = new ScheduledTask() {
        };
        server.getGlobalRegionScheduler().execute(plugin, () -> {
            if (online) {
                task.accept(handle);
            } else if (retired != null) {
                retired.run();
            }
        });
        return handle;
    }
}
