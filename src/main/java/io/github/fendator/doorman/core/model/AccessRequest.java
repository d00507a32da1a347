package io.github.fendator.doorman.core.model;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A player's request for whitelist access.
 *
 * <p>A request is either still waiting for an application, already submitted
 * and waiting for a decision, or decided.
 */
public record AccessRequest(
        long id,
        String code,
        UUID playerUuid,
        String playerName,
        /** Discord account of the submitter, or {@code null}. */
        String discordId,
        RequestStatus status,
        /** Submitted answers; empty if there are none. */
        Map<String, String> answers,
        Instant createdAt,
        Instant updatedAt,
        /** The staff member who decided, or {@code null}. */
        String reviewer,
        /** Free-form reviewer note, such as the denial reason. */
        String reason,
        /** Discord message id of the review embed. */
        String reviewMessageId
) {
    /**
     * discordId, reviewer, reason and reviewMessageId may be null. A null answers map becomes
     * empty, and Map.copyOf makes it unmodifiable and rejects null keys or values. Its iteration
     * order is unspecified, so the order of answers read back from storage is not kept.
     */
    public AccessRequest {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(playerName, "playerName");
        Objects.requireNonNull(status, "status");
        answers = answers == null ? Map.of() : Map.copyOf(answers);
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
    }

    /** Returns a copy with a new status and update time. */
    public AccessRequest withStatus(RequestStatus newStatus, Instant at) {
        // Keeps the reviewer, reason and answers as they are.
        return new AccessRequest(id, code, playerUuid, playerName, discordId, newStatus, answers,
                createdAt, at, reviewer, reason, reviewMessageId);
    }

    /** Returns a copy with the submitter's application filled in, now awaiting review. */
    public AccessRequest withApplication(String newDiscordId, Map<String, String> newAnswers, Instant at) {
        // Always sets SUBMITTED whatever the current status is, and replaces both the Discord id
        // and the answers.
        return new AccessRequest(id, code, playerUuid, playerName, newDiscordId, RequestStatus.SUBMITTED,
                newAnswers, createdAt, at, reviewer, reason, reviewMessageId);
    }

    /** Returns a copy with the review decision applied. */
    public AccessRequest withDecision(RequestStatus decision, String newReviewer, String newReason, Instant at) {
        // The decision is not checked, so any status is accepted. Discord id and answers stay
        // unchanged.
        return new AccessRequest(id, code, playerUuid, playerName, discordId, decision, answers,
                createdAt, at, newReviewer, newReason, reviewMessageId);
    }

    /** Returns a copy pointing at the Discord review message. */
    public AccessRequest withReviewMessageId(String messageId) {
        // Leaves updatedAt unchanged, unlike the other copy methods.
        return new AccessRequest(id, code, playerUuid, playerName, discordId, status, answers,
                createdAt, updatedAt, reviewer, reason, messageId);
    }
}
