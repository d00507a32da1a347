package io.github.fendator.doorman.core.storage;

import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;
import io.github.fendator.doorman.core.model.RequestStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Persistence for members and access requests.
 */
public interface Storage {

    /** Creates the tables if needed. */
    void init();

    /**
     * Matches the primary key, so there is at most one result.
     */
    Optional<Member> findMember(UUID playerUuid);

    /** Case-insensitive match on the last known name (most recent approval wins). */
    Optional<Member> findMemberByName(String playerName);

    /** Every member linked to this Discord account. */
    List<Member> findMembersByDiscord(String discordId);

    /** Inserts or updates the member row for this UUID. */
    void saveMember(Member member);

    /** Removes a member. Returns {@code true} if a row was deleted. */
    boolean deleteMember(UUID playerUuid);

    /** The most recent open request of a player, if any. */
    Optional<AccessRequest> findOpenRequest(UUID playerUuid);

    /**
     * Case-insensitive name match. If several open requests match, the most recently created wins.
     */
    Optional<AccessRequest> findOpenRequestByName(String playerName);

    /**
     * The database-generated id, as returned by insertRequest.
     */
    Optional<AccessRequest> findRequest(long id);

    /**
     * Codes are unique, so there is at most one result.
     */
    Optional<AccessRequest> findRequestByCode(String code);

    /** Requests with the given status, least recently updated first. */
    List<AccessRequest> findRequests(RequestStatus status, int limit);

    /** Saves a new request and returns a copy with its generated id. */
    AccessRequest insertRequest(AccessRequest request);

    /**
     * Writes {@code request} only if the stored status still is {@code expected},
     * so the same request cannot be decided twice. Returns {@code true} if it
     * was written.
     */
    boolean updateRequestIfStatus(AccessRequest request, RequestStatus expected);

    /** Stores the Discord message id of a request's review embed. */
    void setReviewMessageId(long requestId, String messageId);
}
