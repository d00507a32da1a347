/*
 * Turns JDA gateway events into DoormanService calls. On ready it registers a guild-scoped /apply
 * command; /apply either submits at once when no questions are configured or opens a modal whose
 * id carries the code, and that modal's answers are then submitted. Review buttons are limited to
 * reviewers: approve runs directly, while deny opens a second modal whose id carries the request
 * id, and its submission performs the denial. Service work goes through run on the executor, which
 * answers the already deferred interaction with ephemeral text. Member-leave events revoke access
 * when remove-on-leave is on.
 */
package io.github.fendator.doorman.discord;

import io.github.fendator.doorman.core.CodeGenerator;
import io.github.fendator.doorman.core.DoormanService;
import io.github.fendator.doorman.core.Results;
import io.github.fendator.doorman.core.Texts;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.label.Label;
import net.dv8tion.jda.api.components.textinput.TextInput;
import net.dv8tion.jda.api.components.textinput.TextInputStyle;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.modals.ModalMapping;
import net.dv8tion.jda.api.modals.Modal;

/** Handles the slash command, the application modal, and the review buttons. */
final class InteractionListener extends ListenerAdapter {

    /** Marks revocations caused by the player leaving the Discord server. */
    static final String LEFT_DISCORD = "discord:left-server";

    /**
     * The modal id suffix is the code or the request id, so the submit handler recovers it from
     * the id without keeping any state between the two interactions.
     */
    private static final String APPLY_MODAL_PREFIX = "doorman:apply:";
    private static final String DENY_MODAL_PREFIX = "doorman:denyreason:";
    /**
     * Each input id is this prefix plus the question id; onModalInteraction reads the answers back
     * with the same scheme.
     */
    private static final String ANSWER_PREFIX = "q_";

    private final DiscordBot bot;
    private final DiscordSettings settings;
    private final DoormanService service;
    private final Texts texts;
    private final Executor executor;
    private final Logger logger;

    InteractionListener(
            DiscordBot bot,
            DiscordSettings settings,
            DoormanService service,
            Texts texts,
            Executor executor,
            Logger logger) {
        this.bot = bot;
        this.settings = settings;
        this.service = service;
        this.texts = texts;
        this.executor = executor;
        this.logger = logger;
    }

    @Override
    public void onReady(ReadyEvent event) {
        Guild guild = bot.guild();
        if (guild == null) {
            // Every interaction handler needs this guild, so there is nothing useful to do.
            logger.severe(
                    "The bot is not in the Discord server "
                            + settings.guildId()
                            + ". Invite it with the link from the README.");
            return;
        }
        // updateCommands replaces the guild's whole command list, so /apply with its required code
        // option becomes the only guild command of this bot.
        guild.updateCommands()
                .addCommands(
                        Commands.slash("apply", texts.get("discord.command.description"))
                                .addOption(
                                        OptionType.STRING,
                                        "code",
                                        texts.get("discord.command.option-code"),
                                        true))
                .queue(
                        ok -> logger.info("Discord bot ready in " + guild.getName()),
                        error -> logger.log(Level.WARNING, "Could not register /apply", error));
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Other slash commands are not ours.
        if (!event.getName().equals("apply")) {
            return;
        }
        // A code that plainly is not one is not worth a trip to the worker thread.
        OptionMapping option = event.getOption("code");
        // A missing option becomes an empty string, so it is refused by the check below.
        String code = CodeGenerator.normalize(option == null ? "" : option.getAsString());
        if (code.isEmpty() || code.length() > 12) {
            event.reply(texts.get("discord.apply.unknown-code")).setEphemeral(true).queue();
            return;
        }
        if (settings.questions().isEmpty()) {
            // Without questions there is no form to show; submit right away.
            event.deferReply(true).queue();
            submit(event.getHook(), code, event.getUser().getId(), Map.of());
            return;
        }
        Modal.Builder modal =
                Modal.create(APPLY_MODAL_PREFIX + code, clip(texts.get("discord.form.title"), 45));
        for (Question q : settings.questions()) {
            TextInput.Builder input =
                    TextInput.create(
                                    ANSWER_PREFIX + q.id(),
                                    q.paragraph() ? TextInputStyle.PARAGRAPH : TextInputStyle.SHORT)
                            .setRequired(q.required())
                            .setMaxLength(q.maxLength());
            if (!q.placeholder().isEmpty()) {
                input.setPlaceholder(q.placeholder());
            }
            modal.addComponents(Label.of(q.label(), input.build()));
        }
        // Showing a modal is itself the acknowledgement, so there is no defer on this path.
        event.replyModal(modal.build()).queue();
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        String id = event.getModalId();
        if (id.startsWith(APPLY_MODAL_PREFIX)) {
            String code = id.substring(APPLY_MODAL_PREFIX.length());
            Map<String, String> answers = new LinkedHashMap<>();
            for (Question q : settings.questions()) {
                ModalMapping value = event.getValue(ANSWER_PREFIX + q.id());
                // Blank answers are dropped and the rest stripped, so an unanswered question is
                // absent from the map; the LinkedHashMap keeps the configured question order.
                if (value != null && !value.getAsString().isBlank()) {
                    answers.put(q.id(), value.getAsString().strip());
                }
            }
            event.deferReply(true).queue();
            submit(event.getHook(), code, event.getUser().getId(), answers);
        } else if (id.startsWith(DENY_MODAL_PREFIX)) {
            // A suffix that is not a number becomes -1, which is passed on to the service
            // unchanged.
            long requestId = parseId(id.substring(DENY_MODAL_PREFIX.length()));
            // The reviewer check runs again because the modal submission is a separate interaction
            // from the button click.
            if (!isReviewer(event.getMember())) {
                event.reply(texts.get("discord.review.not-allowed")).setEphemeral(true).queue();
                return;
            }
            ModalMapping reason = event.getValue("reason");
            String reviewer = reviewerName(event.getUser().getName());
            event.deferReply(true).queue();
            // A missing reason field is passed as null; the reviewer is recorded as "Discord: "
            // plus the user name.
            run(
                    event.getHook(),
                    () -> reviewText(service.deny(requestId, reviewer, reason == null ? null : reason.getAsString())));
        }
    }

    private void submit(InteractionHook hook, String code, String discordId, Map<String, String> answers) {
        // The switch has no default, so the compiler requires every ApplyResult case; a new result
        // type will not compile until it gets a text here.
        run(
                hook,
                () ->
                        switch (service.apply(code, discordId, answers)) {
                            case Results.ApplyResult.Submitted s ->
                                    texts.get("discord.apply.submitted", Map.of("player", s.request().playerName()));
                            case Results.ApplyResult.UnknownCode u -> texts.get("discord.apply.unknown-code");
                            case Results.ApplyResult.Expired e -> texts.get("discord.apply.expired");
                            case Results.ApplyResult.AlreadyUsed a ->
                                    texts.get("discord.apply.already-used", Map.of("player", a.request().playerName()));
                            case Results.ApplyResult.AccountLimitReached l ->
                                    texts.get("discord.apply.account-limit", Map.of("limit", Integer.toString(l.limit())));
                            case Results.ApplyResult.AlreadyMember m ->
                                    texts.get("discord.apply.already-member", Map.of("player", m.member().playerName()));
                        });
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        String id = event.getComponentId();
        // The button ids come from ReviewMessages; any other button is ignored.
        boolean approve = id.startsWith(ReviewMessages.APPROVE_PREFIX);
        boolean deny = id.startsWith(ReviewMessages.DENY_PREFIX);
        if (!approve && !deny) {
            return;
        }
        // Non-reviewers get a private refusal and the request is left untouched.
        if (!isReviewer(event.getMember())) {
            event.reply(texts.get("discord.review.not-allowed")).setEphemeral(true).queue();
            return;
        }
        // The request id is the part after whichever prefix matched.
        long requestId = parseId(
                id.substring((approve ? ReviewMessages.APPROVE_PREFIX : ReviewMessages.DENY_PREFIX).length()));
        if (approve) {
            String reviewer = reviewerName(event.getUser().getName());
            // Approval needs no input, so it is deferred and handed to the service right away.
            event.deferReply(true).queue();
            run(event.getHook(), () -> reviewText(service.approve(requestId, reviewer)));
            return;
        }
        // Denying opens a modal that asks for an optional reason.
        TextInput reason =
                TextInput.create("reason", TextInputStyle.PARAGRAPH)
                        .setRequired(false)
                        .setMaxLength(500)
                        .setPlaceholder(clip(texts.get("discord.deny.reason-placeholder"), 100))
                        .build();
        // The modal id "doorman:denyreason:" plus the request id lets the submission find the
        // request again; title and label are cut to 45 characters.
        event.replyModal(
                        Modal.create(
                                        DENY_MODAL_PREFIX + requestId, clip(texts.get("discord.deny.title"), 45))
                                .addComponents(
                                        Label.of(clip(texts.get("discord.deny.reason-label"), 45), reason))
                                .build())
                .queue();
    }

    private String reviewText(Results.ReviewResult result) {
        // Also exhaustive without a default; for a request that is no longer open, the status name
        // is lowercased, so APPROVED shows as "approved".
        return switch (result) {
            case Results.ReviewResult.Approved a ->
                    texts.get("discord.review.done-approved", Map.of("player", a.request().playerName()));
            case Results.ReviewResult.Denied d ->
                    texts.get("discord.review.done-denied", Map.of("player", d.request().playerName()));
            case Results.ReviewResult.NotFound n -> texts.get("discord.review.not-found");
            case Results.ReviewResult.NotOpen o ->
                    texts.get(
                            "discord.review.already-decided",
                            Map.of(
                                    "player", o.request().playerName(),
                                    "status", o.request().status().name().toLowerCase(Locale.ROOT)));
        };
    }

    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        // Leaves from other servers are ignored, as are all leaves when remove-on-leave is off.
        if (!settings.removeOnLeave() || !event.getGuild().getId().equals(settings.guildId())) {
            return;
        }
        String discordId = event.getUser().getId();
        // The revocation runs on the executor instead of the gateway thread; a RuntimeException is
        // logged rather than passed to the executor, and each revoked member is logged by name.
        executor.execute(
                () -> {
                    try {
                        // LEFT_DISCORD as the revoking party is what DiscordBot.onRevoked checks
                        // to skip the DM.
                        service.revokeByDiscord(discordId, LEFT_DISCORD, "left the Discord server")
                                .forEach(m -> logger.info(m.playerName() + " lost access: left the Discord server"));
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Could not revoke access of Discord user " + discordId, e);
                    }
                });
    }

    private boolean isReviewer(net.dv8tion.jda.api.entities.Member member) {
        // A null member, as in an interaction outside a server, is never a reviewer.
        if (member == null) {
            return false;
        }
        // Members with the Manage Server permission may always review.
        if (member.hasPermission(Permission.MANAGE_SERVER)) {
            return true;
        }
        // A member qualifies with any one of the configured reviewer roles; with an empty set,
        // only Manage Server holders may review.
        return member.getRoles().stream().anyMatch(role -> settings.reviewerRoleIds().contains(role.getId()));
    }

    /**
     * A RuntimeException thrown by the work becomes the generic error text, so the deferred
     * interaction still gets an answer.
     */
    private void run(InteractionHook hook, Supplier<String> work) {
        // The work runs on the executor, never on the gateway thread; its text answers the hook.
        executor.execute(
                () -> {
                    String text;
                    try {
                        text = work.get();
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Doorman failed to handle a Discord interaction", e);
                        text = texts.get("discord.error");
                    }
                    hook.sendMessage(text).setEphemeral(true).queue();
                });
    }

    private static String reviewerName(String discordName) {
        // The prefix marks the reviewer as coming from Discord, for example "Discord: alex".
        return "Discord: " + discordName;
    }

    /**
     * Non-numeric input, for example "abc", yields -1 instead of an exception.
     */
    private static long parseId(String raw) {
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String clip(String s, int max) {
        // A plain cut without an ellipsis: a 50-character title with a limit of 45 keeps its first
        // 45 characters.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
