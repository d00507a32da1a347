/*
 * Handles /doorman. The subcommand is parsed and its arguments are checked on the calling thread.
 * pending, approve, deny, revoke and info then hand a Supplier<Component> to async(), which runs
 * it on the plugin executor and sends back its component, or a generic error text if it throws.
 * reload and usage reply straight away. Texts are fetched from the plugin on each call, so replies
 * switch to a new language after a reload. Tab completion offers subcommands first and then online
 * player names.
 */
package io.github.fendator.doorman.paper;

import io.github.fendator.doorman.core.DoormanService;
import io.github.fendator.doorman.core.Results;
import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/// /doorman: review and manage access by player name. Storage and review work runs on the
/// plugin executor, off the main thread.
final class DoormanCommand implements TabExecutor {

    /**
     * This list is used only for tab completion; dispatch is done by the switch. "help" has no
     * case of its own and reaches the usage message through default.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("pending", "approve", "deny", "revoke", "info", "reload", "help");

    /**
     * Approval dates are formatted as calendar days in the server's default time zone.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    private final DoormanPlugin plugin;

    DoormanCommand(DoormanPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command behaves like help. Lowercasing with Locale.ROOT makes
        // "APPROVE" and "approve" equivalent whatever the server locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        YamlTexts texts = plugin.texts();
        DoormanService service = plugin.service();
        // This label is passed to the service as the reviewer for approve, deny and revoke.
        String reviewer = sender instanceof Player p ? "Minecraft: " + p.getName() : "Console";

        switch (sub) {
            case "pending" -> async(sender, () -> {
                // At most 20 requests are listed. The header count is the size of the returned
                // list, not the total number of open requests. Each entry's age is measured from
                // updatedAt.
                List<AccessRequest> pending = service.pendingRequests(20);
                if (pending.isEmpty()) {
                    return texts.component("command.pending-none");
                }
                Component out = texts.component("command.pending-header",
                        Map.of("count", Integer.toString(pending.size())));
                for (AccessRequest r : pending) {
                    out = out.appendNewline().append(texts.component("command.pending-entry", Map.of(
                            "id", Long.toString(r.id()),
                            "player", r.playerName(),
                            "discord", r.discordId() == null ? "-" : r.discordId(),
                            "age", age(r.updatedAt()))));
                }
                return out;
            });
            case "approve" -> {
                if (args.length < 2) {
                    // A missing player name prints usage. usage() returns true, so returning it
                    // here still counts as handled.
                    return usage(sender);
                }
                String name = args[1];
                async(sender, () -> review(service.approveByName(name, reviewer), name));
            }
            case "deny" -> {
                if (args.length < 2) {
                    return usage(sender);
                }
                String name = args[1];
                // Every argument after the name is joined with single spaces. For example,
                // "/doorman deny Steve too young" gives the reason "too young". With no extra
                // words the reason is null.
                String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                async(sender, () -> review(service.denyByName(name, reviewer, reason), name));
            }
            case "revoke" -> {
                if (args.length < 2) {
                    return usage(sender);
                }
                String name = args[1];
                // An empty Optional from the service means the name is not a member, which
                // produces the not-member reply.
                async(sender, () -> service.revokeByName(name, reviewer, "revoked by command")
                        .map(m -> texts.component("command.revoked", Map.of("player", m.playerName())))
                        .orElseGet(() -> texts.component("command.not-member", Map.of("player", name))));
            }
            case "info" -> {
                if (args.length < 2) {
                    return usage(sender);
                }
                String name = args[1];
                async(sender, () -> info(service, name));
            }
            case "reload" -> {
                // Runs on the calling thread. The confirmation is built from plugin.texts() after
                // the reload, so it already uses the new language.
                plugin.reloadSettings();
                sender.sendMessage(plugin.texts().component("command.reloaded"));
            }
            default -> usage(sender);
        }
        // Returning true in every case keeps Bukkit from printing the plugin.yml usage line on top
        // of these replies.
        return true;
    }

    /**
     * Maps each of the four review outcomes to a message. NotFound has no request to read from, so
     * it echoes the typed name. The other outcomes use the stored player name.
     */
    private Component review(Results.ReviewResult result, String name) {
        YamlTexts texts = plugin.texts();
        return switch (result) {
            case Results.ReviewResult.Approved a ->
                    texts.component("command.approved", Map.of("player", a.request().playerName()));
            case Results.ReviewResult.Denied d ->
                    texts.component("command.denied", Map.of("player", d.request().playerName()));
            case Results.ReviewResult.NotFound n ->
                    texts.component("command.not-found", Map.of("player", name));
            // The status placeholder is the request's enum constant name in lower case.
            case Results.ReviewResult.NotOpen o -> texts.component("command.already-decided", Map.of(
                    "player", o.request().playerName(),
                    "status", o.request().status().name().toLowerCase(Locale.ROOT)));
        };
    }

    /**
     * A member is looked up first, then an open request, then the none message. A name with both a
     * membership and an open request therefore shows only the membership.
     */
    private Component info(DoormanService service, String name) {
        YamlTexts texts = plugin.texts();
        Optional<Member> member = service.findMemberByName(name);
        if (member.isPresent()) {
            Member m = member.get();
            return texts.component("command.info-member", Map.of(
                    "player", m.playerName(),
                    "date", DATE.format(m.approvedAt()),
                    "by", m.approvedBy() == null ? "-" : m.approvedBy(),
                    "discord", m.discordId() == null ? "-" : m.discordId()));
        }
        return service.findOpenRequestByName(name)
                .map(r -> texts.component("command.info-request", Map.of(
                        "player", r.playerName(),
                        "id", Long.toString(r.id()),
                        "status", r.status().name().toLowerCase(Locale.ROOT),
                        "code", r.code())))
                .orElseGet(() -> texts.component("command.info-none", Map.of("player", name)));
    }

    private boolean usage(CommandSender sender) {
        sender.sendMessage(plugin.texts().component("command.usage",
                Map.of("version", plugin.getPluginMeta().getVersion())));
        return true;
    }

    /**
     * The reply is sent from the executor thread. Only RuntimeException is caught: it is logged
     * and replaced by command.error. Any other Throwable ends the task without a reply.
     */
    private void async(CommandSender sender, Supplier<Component> work) {
        plugin.executor().execute(() -> {
            Component reply;
            try {
                reply = work.get();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "/doorman failed", e);
                reply = plugin.texts().component("command.error");
            }
            sender.sendMessage(reply);
        });
    }

    /**
     * Reports whole days if at least one day has passed, else whole hours, else minutes with a
     * floor of 1. For example, 90 minutes gives "1h" and 30 seconds gives "1m". A timestamp in the
     * future yields a negative duration and also ends at "1m".
     */
    private static String age(Instant since) {
        Duration d = Duration.between(since, Instant.now());
        if (d.toDays() > 0) {
            return d.toDays() + "d";
        }
        if (d.toHours() > 0) {
            return d.toHours() + "h";
        }
        return Math.max(1, d.toMinutes()) + "m";
    }

    // ———— Tab completion ————

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Filters the first word against the subcommand list.
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        // Only subcommands that take a player name complete the second word, and only with players
        // who are online. deny reasons get no suggestions.
        if (args.length == 2 && List.of("approve", "deny", "revoke", "info")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        return List.of();
    }

    /**
     * A case-insensitive prefix match. An empty prefix returns every option. The returned list is
     * a new list built by the collector.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(p)).collect(Collectors.toList());
    }
}
