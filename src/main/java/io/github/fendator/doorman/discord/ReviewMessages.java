/*
 * Builds the Discord embeds and the button row that admins use to review an access request. base()
 * lays down the parts both states share: the title, an avatar thumbnail, player and Discord
 * fields, a footer with the request id and code, the creation timestamp, and one field per
 * answered question. pending() and decided() then add a color and a status field. Every label and
 * status string comes from the Texts given to the constructor.
 */
package io.github.fendator.doorman.discord;

import io.github.fendator.doorman.core.Texts;
import io.github.fendator.doorman.core.model.AccessRequest;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.MessageEmbed;

/// Builds the embeds admins see for an access request, before and after it is decided, and the
/// approve and deny buttons whose ids are doorman:approve:<id> and doorman:deny:<id>.
final class ReviewMessages {

    private static final Color PENDING = new Color(0xF2B33D);
    private static final Color APPROVED = new Color(0x3BA55D);
    private static final Color DENIED = new Color(0xED4245);

    /**
     * Button ids are the prefix followed by the numeric request id, for example
     * doorman:approve:42. Both prefixes are package-visible rather than private.
     */
    static final String APPROVE_PREFIX = "doorman:approve:";
    static final String DENY_PREFIX = "doorman:deny:";

    private final Texts texts;
    private final List<Question> questions;

    ReviewMessages(Texts texts, List<Question> questions) {
        this.texts = texts;
        this.questions = questions;
    }

    /// Card for a fresh answer sheet.
    MessageEmbed pending(AccessRequest r) {
        return base(r)
                .setColor(PENDING)
                .addField(texts.get("discord.review.status"), texts.get("discord.review.status-pending"), false)
                .build();
    }

    /// Card after the decision, rebuilt from the request with every answer.
    MessageEmbed decided(AccessRequest r, boolean approved) {
        EmbedBuilder eb = base(r).setColor(approved ? APPROVED : DENIED);
        // A request with no recorded reviewer shows "?" in the status text instead of failing on a
        // null map value.
        String status = texts.get(
                approved ? "discord.review.status-approved" : "discord.review.status-denied",
                Map.of("reviewer", r.reviewer() == null ? "?" : r.reviewer()));
        eb.addField(texts.get("discord.review.status"), status, false);
        // A reason appears only on denials. It is clipped to 1024 characters, which is Discord's
        // limit for an embed field value.
        if (!approved && r.reason() != null) {
            eb.addField(texts.get("discord.review.reason"), clip(r.reason(), 1024), false);
        }
        return eb.build();
    }

    /// Fresh buttons on every call.
    ActionRow buttons(AccessRequest r) {
        return ActionRow.of(
                Button.success(APPROVE_PREFIX + r.id(), texts.get("discord.review.button-approve")),
                Button.danger(DENY_PREFIX + r.id(), texts.get("discord.review.button-deny")));
    }

    private EmbedBuilder base(AccessRequest r) {
        EmbedBuilder eb = new EmbedBuilder()
                .setTitle(texts.get("discord.review.title", Map.of("player", r.playerName())))
                .setThumbnail("https://mc-heads.net/avatar/" + r.playerUuid() + "/64")
                .addField(texts.get("discord.review.player"),
                        r.playerName() + "\n`" + r.playerUuid() + "`", true)
                .addField(texts.get("discord.review.discord"),
                        r.discordId() == null ? "-" : "<@" + r.discordId() + ">", true)
                .setFooter(texts.get("discord.review.footer",
                        Map.of("id", Long.toString(r.id()), "code", r.code())))
                .setTimestamp(r.createdAt());

        // Fields follow the configured question order, not the order of the answer map. Answers
        // that are missing or blank are skipped, and answers whose ids match no configured
        // question never appear.
        for (Question q : questions) {
            String answer = r.answers().get(q.id());
            if (answer == null || answer.isBlank()) {
                continue;
            }
            // The label is clipped to 256 characters, Discord's limit for a field name, and the
            // answer is clipped to 1024, the limit for a field value.
            eb.addField(clip(q.label(), 256), clip(answer, 1024), false);
        }
        return eb;
    }

    private static String clip(String s, int max) {
        // Keeps max-1 characters and appends an ellipsis, so a clipped string is exactly max
        // characters long. For example, with max 5, "abcdefg" becomes "abcd…". Strings already
        // within the limit are returned unchanged.
        return s.length() <= max ? s : s.substring(0, max - 1) + '…';
    }
}
