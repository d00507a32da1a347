package io.github.fendator.doorman.core;

import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;

import java.time.Instant;

/** Sealed outcomes returned by {@link DoormanService}. */
public final class Results {

    /**
     * A namespace for the sealed result types; the private constructor keeps it from being
     * instantiated. Callers can switch over each sealed interface exhaustively.
     */
    private Results() {
    }

    /** What happens when a player joins. */
    public sealed interface JoinDecision {
        /** Registered player; let them in. */
        record Allowed(Member member) implements JoinDecision {
        }

        /** Not a member; shown the code to redeem. */
        record NeedsApplication(AccessRequest request, Instant expiresAt) implements JoinDecision {
        }

        /** Application submitted, waiting for review. */
        record PendingReview(AccessRequest request) implements JoinDecision {
        }
    }

    /** Outcome of redeeming a code ({@link DoormanService#apply}). */
    public sealed interface ApplyResult {
        /** Application accepted and now awaiting review. */
        record Submitted(AccessRequest request) implements ApplyResult {
        }

        /** No such code. */
        record UnknownCode() implements ApplyResult {
        }

        /** The code's validity window has passed. */
        record Expired(AccessRequest request) implements ApplyResult {
        }

        /** The code was already redeemed, approved, or denied. */
        record AlreadyUsed(AccessRequest request) implements ApplyResult {
        }

        /** The Discord account already holds too many player accounts. */
        record AccountLimitReached(int limit) implements ApplyResult {
        }

        /** This player account is already a member. */
        record AlreadyMember(Member member) implements ApplyResult {
        }
    }

    /** Outcome of an approve/deny action. */
    public sealed interface ReviewResult {
        /**
         * The request has APPROVED status, and member is the record just saved for that player.
         */
        record Approved(AccessRequest request, Member member) implements ReviewResult {
        }

        /**
         * The request has DENIED status and the stripped reason, or null when no usable reason was
         * given.
         */
        record Denied(AccessRequest request) implements ReviewResult {
        }

        /** No request with that id, or no open request for that player. */
        record NotFound() implements ReviewResult {
        }

        /** The request was no longer open. */
        record NotOpen(AccessRequest request) implements ReviewResult {
        }
    }
}
