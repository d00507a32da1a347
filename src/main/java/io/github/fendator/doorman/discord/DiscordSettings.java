/*
 * Holds the Discord settings as an immutable record. The compact constructor turns null strings
 * into stripped empty strings, null collections into empty ones, copies the collections, and
 * rejects more than MAX_QUESTIONS questions. missing lists the required keys still empty;
 * DiscordBot.start refuses to connect while that list is not empty.
 */
package io.github.fendator.doorman.discord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Everything the Discord side needs. */
public record DiscordSettings(
        String token,
        String guildId,
        String reviewChannelId,
        Set<String> reviewerRoleIds,
        String memberRoleId,
        boolean removeOnLeave,
        boolean dmApplicant,
        List<Question> questions,
        String serverAddress) {

    /** Discord caps a modal at five inputs. */
    public static final int MAX_QUESTIONS = 5;

    public DiscordSettings {
        token = token == null ? "" : token.strip();
        guildId = guildId == null ? "" : guildId.strip();
        reviewChannelId = reviewChannelId == null ? "" : reviewChannelId.strip();
        // Set.copyOf and List.copyOf give immutable copies and throw on null elements, so callers
        // cannot change the settings after construction.
        reviewerRoleIds = reviewerRoleIds == null ? Set.of() : Set.copyOf(reviewerRoleIds);
        memberRoleId = memberRoleId == null ? "" : memberRoleId.strip();
        questions = questions == null ? List.of() : List.copyOf(questions);
        serverAddress = serverAddress == null ? "" : serverAddress.strip();
        // The limit is checked after normalizing, so a null question list counts as zero questions
        // and passes.
        if (questions.size() > MAX_QUESTIONS) {
            throw new IllegalArgumentException(
                    "Discord forms allow at most " + MAX_QUESTIONS + " questions, found " + questions.size());
        }
    }

    /** Config keys that still need to be filled in before the bot can connect. */
    public List<String> missing() {
        // Only token, guild and review channel are required; an empty member role id merely
        // disables role handling in DiscordBot.
        ArrayList<String> out = new ArrayList<>();
        if (token.isEmpty()) out.add("discord.token");
        if (guildId.isEmpty()) out.add("discord.guild-id");
        if (reviewChannelId.isEmpty()) out.add("discord.review-channel-id");
        return out;
    }
}
