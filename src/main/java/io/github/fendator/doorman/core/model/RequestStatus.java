package io.github.fendator.doorman.core.model;

/**
 * Lifecycle status of an {@link AccessRequest}.
 */
public enum RequestStatus {

    /** Created, but no application has been attached yet. */
    AWAITING_APPLICATION,

    /** Submitted and waiting for a staff decision. */
    SUBMITTED,

    /** Approved: the player is now a member. */
    APPROVED,

    /** Denied. */
    DENIED,

    /** No longer valid without a decision. */
    EXPIRED;

    /** Awaiting either the applicant or the staff team. */
    public boolean isOpen() {
        // APPROVED, DENIED and EXPIRED are final. The open-request queries in storage list these
        // same two statuses and must stay in step.
        return this == AWAITING_APPLICATION || this == SUBMITTED;
    }
}
