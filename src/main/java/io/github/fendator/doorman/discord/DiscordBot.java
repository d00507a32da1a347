/*
 * Bridges Doorman's service events to one Discord server. start checks the settings, builds a
 * light JDA client with the interaction listener, and subscribes four handlers to service events,
 * keeping their unsubscribe callbacks for stop. A submitted request becomes a review message with
 * buttons, and its message id is saved back through the executor. Approvals and denials later
 * rewrite that message, approvals and revocations add or remove the configured member role, and
 * applicants get a DM when that is enabled. The client reference is volatile and copied into a
 * local by every helper, so handlers that run after stop see null and do nothing.
 */
package io.github.fendator.doorman.discord;

import io.github.fendator.doorman.core.DoormanService;
import io.github.fendator.doorman.core.Texts;
import io.github.fendator.doorman.core.event.DoormanEvent;
import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;

/**
 * The Discord side of Doorman: posts applications for review, grants and removes the member role,
 * and pings applicants back in their DMs.
 *
 * <p>The bot is always created with {@code createLight} and only requests the privileged
 * {@code GUILD_MEMBERS} gateway intent when {@code remove-on-leave} is on.
 */
public final class DiscordBot {

    private final DiscordSettings settings;
    private final DoormanService service;
    private final Texts texts;
    private final Executor executor;
    private final Logger logger;
    private final ReviewMessages reviews;
    private final DirectMessages directMessages;
    /**
     * Filled by start and emptied by stop, so a second stop runs no callback twice.
     */
    private final List<Runnable> unsubscribe = new ArrayList<>();

    /**
     * Written by start and stop and read from JDA and executor threads, hence volatile; readers
     * take one local copy so a concurrent stop cannot null it between the check and the use.
     */
    private volatile JDA jda;

    public DiscordBot(
            DiscordSettings settings,
            DoormanService service,
            Texts texts,
            Executor executor,
            Logger logger) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.service = Objects.requireNonNull(service, "service");
        this.texts = Objects.requireNonNull(texts, "texts");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.reviews = new ReviewMessages(texts, settings.questions());
        this.directMessages = new DirectMessages(texts, settings.serverAddress());
    }

    /**
     * Connects to Discord and subscribes to the events that matter.
     *
     * @throws IllegalStateException if something required is missing
     */
    public void start() {
        // Nothing connects unless token, guild id and review channel are all set; the exception
        // lists the empty keys, for example "missing: discord.token, discord.guild-id".
        List<String> missing = settings.missing();
        if (!missing.isEmpty()) {
            throw new IllegalStateException(
                    "Discord is not configured yet, missing: " + String.join(", ", missing));
        }
        InteractionListener listener =
                new InteractionListener(this, settings, service, texts, executor, logger);
        // JDA delivers member-remove events only with the privileged GUILD_MEMBERS intent, which
        // the listener's leave handling relies on, so without remove-on-leave the intent set stays
        // empty.
        EnumSet<GatewayIntent> intents =
                settings.removeOnLeave()
                        ? EnumSet.of(GatewayIntent.GUILD_MEMBERS)
                        : EnumSet.noneOf(GatewayIntent.class);
        // build returns before login finishes, so events handled in the meantime can find no guild
        // or channel; the handlers then log or skip instead of failing.
        jda =
                JDABuilder.createLight(settings.token(), intents).addEventListeners(listener).build();
        unsubscribe.add(
                service.events().subscribe(DoormanEvent.RequestSubmitted.class, e -> postReview(e.request())));
        unsubscribe.add(
                service.events()
                        .subscribe(DoormanEvent.RequestApproved.class, e -> onApproved(e.request(), e.member())));
        unsubscribe.add(
                service.events().subscribe(DoormanEvent.RequestDenied.class, e -> onDenied(e.request())));
        unsubscribe.add(
                service.events()
                        .subscribe(DoormanEvent.MemberRevoked.class, e -> onRevoked(e.member(), e.by())));
    }

    public void stop() {
        // Unsubscribing comes first so no new event handler starts against a client that is
        // shutting down.
        unsubscribe.forEach(Runnable::run);
        unsubscribe.clear();
        JDA current = jda;
        // The field is cleared before shutdown so dm, guild and reviewChannel return early from
        // here on.
        jda = null;
        if (current == null) {
            return;
        }
        current.shutdown();
        try {
            // Give JDA five seconds to close cleanly before forcing it down.
            if (!current.awaitShutdown(Duration.ofSeconds(5))) {
                current.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller and the client is forced down, as no
            // further wait is possible.
            Thread.currentThread().interrupt();
            current.shutdownNow();
        }
    }

    /** True once the gateway has finished logging in. */
    public boolean isConnected() {
        JDA current = jda;
        return current != null && current.getStatus() == JDA.Status.CONNECTED;
    }

    private void postReview(AccessRequest request) {
        // Null when the bot is stopped or the channel cannot be found in the client's view of the
        // server.
        TextChannel channel = reviewChannel();
        if (channel == null) {
            logger.warning(
                    "Review channel "
                            + settings.reviewChannelId()
                            + " not found; is the bot in that server and can it see the channel?");
            return;
        }
        // The posted message's id is stored through the executor, keeping the service call off
        // JDA's callback thread; updateReview needs that id later to edit the message.
        channel.sendMessageEmbeds(reviews.pending(request))
                .setComponents(reviews.buttons(request))
                .queue(
                        message ->
                                executor.execute(
                                        () -> service.setReviewMessageId(request.id(), message.getId())),
                        error ->
                                logger.log(Level.WARNING, "Could not post application of " + request.playerName(), error));
    }

    private void onApproved(AccessRequest request, Member member) {
        // The review message is updated first; the role is then granted only when the guild is
        // reachable, the member has a linked Discord account and a member role id is configured,
        // and a role id that does not resolve is logged.
        updateReview(request, true);
        Guild guild = guild();
        if (guild != null && member.discordId() != null && !settings.memberRoleId().isEmpty()) {
            Role role = guild.getRoleById(settings.memberRoleId());
            if (role != null) {
                guild.addRoleToMember(UserSnowflake.fromId(member.discordId()), role)
                        .queue(
                                null,
                                error ->
                                        logger.log(Level.WARNING, "Could not give member role to " + member.playerName(), error));
            } else {
                logger.warning("Member role " + settings.memberRoleId() + " not found");
            }
        }
        // The DM goes to the Discord id on the request; a null guild is handled by DirectMessages,
        // which then leaves out the footer and server name.
        dm(request.discordId(), directMessages.approved(request, guild));
    }

    private void onDenied(AccessRequest request) {
        updateReview(request, false);
        dm(request.discordId(), directMessages.denied(request, guild()));
    }

    private void onRevoked(Member member, String by) {
        // A member with no linked Discord account gets neither a role change nor a DM.
        if (member.discordId() == null) {
            return;
        }
        Guild guild = guild();
        if (guild != null && !settings.memberRoleId().isEmpty()) {
            Role role = guild.getRoleById(settings.memberRoleId());
            if (role != null) {
                guild.removeRoleFromMember(UserSnowflake.fromId(member.discordId()), role)
                        .queue(
                                null,
                                error ->
                                        logger.log(Level.WARNING, "Could not remove member role from " + member.playerName(), error));
            }
        }
        // Players who left the Discord server themselves get no DM.
        if (!InteractionListener.LEFT_DISCORD.equals(by)) {
            dm(member.discordId(), directMessages.revoked(member, guild));
        }
    }

    /** Strips the buttons and stamps the verdict onto the review message, if we still know it. */
    private void updateReview(AccessRequest request, boolean approved) {
        TextChannel channel = reviewChannel();
        // A review message whose post failed, or whose id has not been saved yet, cannot be
        // edited, so the verdict is only recorded by the service.
        if (channel == null || request.reviewMessageId() == null) {
            return;
        }
        // Fetching and editing are chained into one queued action; the empty component list
        // removes the buttons so nobody can decide the same request twice from this message.
        channel.retrieveMessageById(request.reviewMessageId())
                .flatMap(
                        message ->
                                message.editMessageEmbeds(reviews.decided(request, approved))
                                        .setComponents(List.of()))
                .queue(
                        null,
                        error ->
                                // Deleted or otherwise unreachable; the decision stands regardless.
                                logger.log(Level.FINE, "Review message of request " + request.id() + " is gone", error));
    }

    private void dm(String discordId, MessageEmbed embed) {
        JDA current = jda;
        // DMs are skipped after stop, for applicants without a linked account, and when direct
        // messages are turned off in the settings.
        if (current == null || discordId == null || !settings.dmApplicant()) {
            return;
        }
        // The user is fetched by id rather than read from a cache; a user with closed DMs only
        // produces a FINE log entry.
        current.retrieveUserById(discordId)
                .flatMap(User::openPrivateChannel)
                .flatMap(channel -> channel.sendMessageEmbeds(embed))
                .queue(null, error -> logger.log(Level.FINE, "Could not DM " + discordId, error));
    }

    /**
     * Package-private because the listener uses it when ready; null after stop or when the bot is
     * not in the configured server.
     */
    Guild guild() {
        JDA current = jda;
        return current == null ? null : current.getGuildById(settings.guildId());
    }

    private TextChannel reviewChannel() {
        JDA current = jda;
        return current == null ? null : current.getTextChannelById(settings.reviewChannelId());
    }
}
