/*
 * Builds the Discord embeds sent privately to a player after an approval, a denial or a
 * revocation. Each public method first gathers the placeholders (player, server name, address) for
 * its localized texts, then starts from one shared builder that carries the verdict color, a
 * player-head thumbnail from the UUID, the current time and, when a guild is known, a footer with
 * its name and icon. It then adds its own title, description and fields. The server address is
 * stripped once at construction and is reused both as a placeholder and as an optional field on
 * approvals.
 */
package io.github.fendator.doorman.discord;

import io.github.fendator.doorman.core.Texts;
import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;

import java.awt.Color;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;

/** The private messages sent to a player once their application is decided or their access is revoked. */
final class DirectMessages {

    private static final Color APPROVED = new Color(0x3BA55D);
    private static final Color DENIED = new Color(0xED4245);
    private static final Color REVOKED = new Color(0x4F545C);

    private final Texts texts;
    private final String serverAddress;

    DirectMessages(Texts texts, String serverAddress) {
        this.texts = texts;
        // A null address becomes empty so that both the isEmpty check in approved and Map.of in
        // placeholders, which rejects null values, stay usable.
        this.serverAddress = serverAddress == null ? "" : serverAddress.strip();
    }

    MessageEmbed approved(AccessRequest request, Guild guild) {
        Map<String, String> p = placeholders(request.playerName(), guild);
        EmbedBuilder eb = base(guild, request.playerUuid(), APPROVED)
                .setTitle(texts.get("discord.dm.approved-title", p))
                .setDescription(texts.get("discord.dm.approved", p))
                .addField(texts.get("discord.dm.field-player"), request.playerName(), true);
        // Players only see a connect address when one is configured, so an empty setting leaves
        // the approval with the player field alone.
        if (!serverAddress.isEmpty()) {
            eb.addField(texts.get("discord.dm.field-address"), "`" + serverAddress + "`", true);
        }
        return eb.build();
    }

    MessageEmbed denied(AccessRequest request, Guild guild) {
        Map<String, String> p = placeholders(request.playerName(), guild);
        // A denial without a reason still fills the reason field, with the localized fallback
        // text.
        String reason =
                request.reason() == null ? texts.get("discord.dm.no-reason") : request.reason();
        return base(guild, request.playerUuid(), DENIED)
                .setTitle(texts.get("discord.dm.denied-title", p))
                .setDescription(texts.get("discord.dm.denied", p))
                .addField(texts.get("discord.dm.field-reason"), clip(reason), false)
                .build();
    }

    MessageEmbed revoked(Member member, Guild guild) {
        Map<String, String> p = placeholders(member.playerName(), guild);
        return base(guild, member.playerUuid(), REVOKED)
                .setTitle(texts.get("discord.dm.revoked-title", p))
                .setDescription(texts.get("discord.dm.revoked", p))
                .build();
    }

    private EmbedBuilder base(Guild guild, UUID playerUuid, Color color) {
        EmbedBuilder eb =
                new EmbedBuilder()
                        .setColor(color)
                        .setThumbnail("https://mc-heads.net/head/" + playerUuid + "/128")
                        .setTimestamp(Instant.now());
        if (guild != null) {
            eb.setFooter(guild.getName(), guild.getIconUrl());
        }
        return eb;
    }

    private Map<String, String> placeholders(String player, Guild guild) {
        // Map.of throws on a null value, so a missing guild becomes an empty server name here, and
        // the player name must not be null.
        return Map.of(
                "player", player,
                "server", guild == null ? "" : guild.getName(),
                "address", serverAddress);
    }

    private static String clip(String s) {
        // Discord caps an embed field value at 1024 characters, so a longer text keeps its first
        // 1023 and gains an ellipsis: a 1500-character reason comes out exactly 1024 long.
        return s.length() <= 1024 ? s : s.substring(0, 1023) + "\u2026";
    }
}
