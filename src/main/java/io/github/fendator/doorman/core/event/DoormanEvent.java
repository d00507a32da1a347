package io.github.fendator.doorman.core.event;

import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;

/**
 * Events published when persisted state changes.
 *
 * <p>Listeners run on the thread that published the event, so any work that
 * must happen on a specific thread has to be dispatched by the listener itself.
 */
public sealed interface DoormanEvent {

    /** A request was created and now waits for an application. */
    record CodeIssued(AccessRequest request) implements DoormanEvent {}

    /** An application was attached to a request. */
    record RequestSubmitted(AccessRequest request) implements DoormanEvent {}

    /** A request was approved and its requester is now a member. */
    record RequestApproved(AccessRequest request, Member member) implements DoormanEvent {}

    /** A request was denied. */
    record RequestDenied(AccessRequest request) implements DoormanEvent {}

    /** A member's access was revoked. */
    record MemberRevoked(Member member, String by, String reason) implements DoormanEvent {}
}
