package io.github.fendator.doorman.core.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A whitelisted player.
 *
 * @param discordId Discord account linked to the member; {@code null} if unknown
 * @param approvedBy who approved the request
 */
public record Member(
        UUID playerUuid,
        String playerName,
        String discordId,
        Instant approvedAt,
        String approvedBy
) {
    /**
     * discordId and approvedBy may be null; approvedBy is not checked.
     */
    public Member {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(playerName, "playerName");
        Objects.requireNonNull(approvedAt, "approvedAt");
    }

    /** Returns a copy with an updated player name (UUIDs are stable, names are not). */
    public Member withName(String newName) {
        // A null name is rejected by the constructor.
        return new Member(playerUuid, newName, discordId, approvedAt, approvedBy);
    }
}
