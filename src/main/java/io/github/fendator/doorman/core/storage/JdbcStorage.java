/*
 * Stores members and access requests in two tables named by a checked prefix plus "members" and
 * "requests", which init creates together with their indexes. Every public method goes through
 * queryList, queryOne or update, and each of these opens its own connection from the
 * ConnectionSource, binds positional arguments and closes it, wrapping any SQLException in
 * StorageException. Instants are stored as epoch milliseconds, statuses as enum names and answers
 * as Gson JSON. init has to run before the other methods can find their tables.
 */
package io.github.fendator.doorman.core.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.fendator.doorman.core.model.AccessRequest;
import io.github.fendator.doorman.core.model.Member;
import io.github.fendator.doorman.core.model.RequestStatus;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * JDBC implementation of {@link Storage}. Connections come from a
 * {@link ConnectionSource}.
 *
 * <p>Each call borrows a connection and closes it immediately.
 */
public final class JdbcStorage implements Storage {

    /**
     * The prefix is the only part of a table name that is concatenated rather than bound, so it is
     * limited to identifier characters; the empty string matches too.
     */
    private static final Pattern PREFIX = Pattern.compile("[A-Za-z0-9_]{0,32}");

    /**
     * The TypeToken keeps the generic map type that erasure would otherwise drop, so Gson builds
     * String-to-String entries.
     */
    private static final Type ANSWERS_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
    private static final Gson GSON = new Gson();

    private final ConnectionSource connections;
    private final Dialect dialect;
    private final String members;
    private final String requests;

    /**
     * @param tablePrefix prepended to the table names; at most 32 characters
     *                    from {@code [A-Za-z0-9_]}
     */
    public JdbcStorage(ConnectionSource connections, Dialect dialect, String tablePrefix) {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        // A null prefix acts like an empty one and gives the plain table names "members" and
        // "requests".
        String prefix = tablePrefix == null ? "" : tablePrefix;
        // matches() checks the whole string, so "dm_" passes while "dm-" or a 33-character prefix
        // throws before any SQL is built.
        if (!PREFIX.matcher(prefix).matches()) {
            throw new IllegalArgumentException("Table prefix may only contain letters, digits and _: " + prefix);
        }
        this.members = prefix + "members";
        this.requests = prefix + "requests";
    }

    @Override
    public void init() {
        // Instants go into BIGINT columns as epoch milliseconds, and UUIDs go into 36-character
        // text.
        String createMembers = "CREATE TABLE IF NOT EXISTS " + members + " ("
                + "player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,"
                + "player_name VARCHAR(16) NOT NULL,"
                + "discord_id VARCHAR(32),"
                + "approved_at BIGINT NOT NULL,"
                + "approved_by VARCHAR(128)"
                + ")";
        // Only the id and the long-text columns vary by dialect; UNIQUE on code makes the database
        // reject a duplicate code.
        String createRequests = "CREATE TABLE IF NOT EXISTS " + requests + " ("
                + "id " + dialect.autoIncrementPrimaryKey + ","
                + "code VARCHAR(16) NOT NULL UNIQUE,"
                + "player_uuid VARCHAR(36) NOT NULL,"
                + "player_name VARCHAR(16) NOT NULL,"
                + "discord_id VARCHAR(32),"
                + "status VARCHAR(24) NOT NULL,"
                + "answers " + dialect.longText + ","
                + "created_at BIGINT NOT NULL,"
                + "updated_at BIGINT NOT NULL,"
                + "reviewer VARCHAR(128),"
                + "reason " + dialect.longText + ","
                + "review_message_id VARCHAR(32)"
                + ")";
        try (Connection c = connections.getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate(createMembers);
            s.executeUpdate(createRequests);
            // MySQL fails on re-running a CREATE INDEX, so the exists check
            // differs per dialect
            createIndex(s, "idx_" + members + "_discord", members, "discord_id");
            // Index names embed the full table name, so with prefix "dm_" this creates
            // idx_dm_requests_player and two installs with different prefixes do not clash.
            createIndex(s, "idx_" + requests + "_player", requests, "player_uuid");
            createIndex(s, "idx_" + requests + "_status", requests, "status");
        } catch (SQLException e) {
            throw new StorageException("Could not create Doorman tables", e);
        }
    }

    /**
     * SQLite takes IF NOT EXISTS directly, while the other branch issues a plain CREATE INDEX and
     * tolerates only that one error code; any other failure reaches init's catch.
     */
    private void createIndex(Statement s, String name, String table, String column) throws SQLException {
        if (dialect == Dialect.SQLITE) {
            s.executeUpdate("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column + ")");
            return;
        }
        try {
            s.executeUpdate("CREATE INDEX " + name + " ON " + table + " (" + column + ")");
        } catch (SQLException e) {
            if (e.getErrorCode() != 1061) { // 1061: index already exists
                throw e;
            }
        }
    }

    // --- Members ---

    @Override
    public Optional<Member> findMember(UUID playerUuid) {
        return queryOne("SELECT * FROM " + members + " WHERE player_uuid = ?", this::readMember, playerUuid.toString());
    }

    @Override
    public Optional<Member> findMemberByName(String playerName) {
        // Several rows can share a name once case is ignored, so the newest approval is sorted
        // first and queryOne keeps it.
        return queryOne(
                "SELECT * FROM " + members + " WHERE LOWER(player_name) = LOWER(?) ORDER BY approved_at DESC",
                this::readMember, playerName
        );
    }

    @Override
    public List<Member> findMembersByDiscord(String discordId) {
        return queryList(
                "SELECT * FROM " + members + " WHERE discord_id = ?",
                this::readMember, discordId
        );
    }

    @Override
    public void saveMember(Member m) {
        // portable UPSERT: remove first, then insert
        update("DELETE FROM " + members + " WHERE player_uuid = ?", m.playerUuid().toString());
        // The delete and the insert each borrow their own connection. toEpochMilli drops any
        // sub-millisecond part of approvedAt.
        update("INSERT INTO " + members
                        + " (player_uuid, player_name, discord_id, approved_at, approved_by)"
                        + " VALUES (?, ?, ?, ?, ?)",
                m.playerUuid().toString(), m.playerName(), m.discordId(),
                m.approvedAt().toEpochMilli(), m.approvedBy());
    }

    @Override
    public boolean deleteMember(UUID playerUuid) {
        // player_uuid is the primary key, so at most one row goes and any positive count means it
        // existed.
        return update("DELETE FROM " + members + " WHERE player_uuid = ?", playerUuid.toString()) > 0;
    }

    // --- Requests ---

    @Override
    public Optional<AccessRequest> findRequest(long id) {
        return queryOne("SELECT * FROM " + requests + " WHERE id = ?", this::readRequest, id);
    }

    @Override
    public Optional<AccessRequest> findRequestByCode(String code) {
        return queryOne("SELECT * FROM " + requests + " WHERE code = ?", this::readRequest, code);
    }

    @Override
    public Optional<AccessRequest> findOpenRequest(UUID playerUuid) {
        // The two statuses are the ones RequestStatus.isOpen accepts; if a player has several open
        // requests, the newest creation time wins and a tie goes to the higher id.
        return queryOne(
                "SELECT * FROM " + requests + " WHERE player_uuid = ? AND status IN (?, ?)"
                        + " ORDER BY created_at DESC, id DESC",
                this::readRequest,
                playerUuid.toString(), RequestStatus.AWAITING_APPLICATION.name(), RequestStatus.SUBMITTED.name()
        );
    }

    @Override
    public Optional<AccessRequest> findOpenRequestByName(String playerName) {
        return queryOne(
                "SELECT * FROM " + requests + " WHERE LOWER(player_name) = LOWER(?) AND status IN (?, ?)"
                        + " ORDER BY created_at DESC, id DESC",
                this::readRequest,
                playerName, RequestStatus.AWAITING_APPLICATION.name(), RequestStatus.SUBMITTED.name()
        );
    }

    /**
     * The limit is concatenated and clamped, so a limit of 0 or -5 becomes LIMIT 1 rather than an
     * empty or invalid query.
     */
    @Override
    public List<AccessRequest> findRequests(RequestStatus status, int limit) {
        // ascending: oldest first
        return queryList(
                "SELECT * FROM " + requests + " WHERE status = ? ORDER BY updated_at ASC, id ASC LIMIT " + Math.max(1, limit),
                this::readRequest,
                status.name()
        );
    }

    @Override
    public AccessRequest insertRequest(AccessRequest r) {
        // id is left out so the database assigns it, and any id in the passed request is ignored.
        String sql = "INSERT INTO " + requests
                + " (code, player_uuid, player_name, discord_id, status, answers,"
                + " created_at, updated_at, reviewer, reason, review_message_id)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = connections.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, r.code(), r.playerUuid().toString(), r.playerName(), r.discordId(),
                    r.status().name(), GSON.toJson(r.answers()),
                    r.createdAt().toEpochMilli(), r.updatedAt().toEpochMilli(),
                    r.reviewer(), r.reason(), r.reviewMessageId());
            ps.executeUpdate();
            // The first column of the first generated-key row is taken as the new id; if there is
            // no row, a SQLException is thrown and wrapped like any other insert failure.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("No id returned for new request");
                }
                long id = keys.getLong(1);
                // The returned copy differs from the argument only in id.
                return new AccessRequest(id, r.code(), r.playerUuid(), r.playerName(), r.discordId(),
                        r.status(), r.answers(), r.createdAt(), r.updatedAt(), r.reviewer(), r.reason(),
                        r.reviewMessageId());
            }
        } catch (SQLException e) {
            // a duplicate code violates UNIQUE(code) and ends here too
            throw new StorageException("Could not save request for " + r.playerName(), e);
        }
    }

    @Override
    public boolean updateRequestIfStatus(AccessRequest r, RequestStatus expected) {
        // This acts as a compare-and-set on status: if two reviewers both read SUBMITTED, the
        // first UPDATE sets APPROVED and the second no longer matches the WHERE clause, so it
        // changes 0 rows and returns false. code, player and created_at are never rewritten.
        String sql = "UPDATE " + requests + " SET discord_id = ?, status = ?, answers = ?, updated_at = ?,"
                + " reviewer = ?, reason = ?, review_message_id = ? WHERE id = ? AND status = ?";
        return update(sql,
                r.discordId(), r.status().name(), GSON.toJson(r.answers()), r.updatedAt().toEpochMilli(),
                r.reviewer(), r.reason(), r.reviewMessageId(),
                r.id(), expected.name()) > 0;
    }

    @Override
    public void setReviewMessageId(long requestId, String messageId) {
        // This neither checks status nor touches updated_at, and an unknown id changes nothing
        // without any error.
        update("UPDATE " + requests + " SET review_message_id = ? WHERE id = ?", messageId, requestId);
    }

    // --- Mapping and plumbing ---

    private Member readMember(ResultSet rs) throws SQLException {
        // This reverses the column mapping of saveMember, turning epoch milliseconds back into an
        // Instant.
        return new Member(
                UUID.fromString(rs.getString("player_uuid")),
                rs.getString("player_name"),
                rs.getString("discord_id"),
                Instant.ofEpochMilli(rs.getLong("approved_at")),
                rs.getString("approved_by")
        );
    }

    private AccessRequest readRequest(ResultSet rs) throws SQLException {
        String rawAnswers = rs.getString("answers");
        // A null or blank column becomes an empty map instead of going to Gson.
        Map<String, String> answers = rawAnswers == null || rawAnswers.isBlank()
                ? Map.of() : GSON.fromJson(rawAnswers, ANSWERS_TYPE);
        // valueOf and UUID.fromString throw IllegalArgumentException on an unexpected stored
        // value, and that is not a SQLException, so it leaves queryList without being wrapped.
        return new AccessRequest(
                rs.getLong("id"),
                rs.getString("code"),
                UUID.fromString(rs.getString("player_uuid")),
                rs.getString("player_name"),
                rs.getString("discord_id"),
                RequestStatus.valueOf(rs.getString("status")),
                answers,
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("updated_at")),
                rs.getString("reviewer"),
                rs.getString("reason"),
                rs.getString("review_message_id")
        );
    }

    /**
     * All matching rows are read and mapped before the first is kept, so which row wins depends on
     * the query's ORDER BY.
     */
    private <T> Optional<T> queryOne(String sql, RowMapper<T> mapper, Object... args) {
        List<T> rows = queryList(sql, mapper, args);
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.getFirst());
    }

    private <T> List<T> queryList(String sql, RowMapper<T> mapper, Object... args) {
        // try-with-resources closes the result set, statement and connection in reverse order, on
        // failure as well.
        try (Connection c = connections.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            try (ResultSet rs = ps.executeQuery()) {
                List<T> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(mapper.map(rs));
                }
                return out;
            }
        } catch (SQLException e) {
            throw new StorageException("Database query failed", e);
        }
    }

    /**
     * Returns the driver's affected-row count, which callers compare against 0.
     */
    private int update(String sql, Object... args) {
        try (Connection c = connections.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Database update failed", e);
        }
    }

    /**
     * JDBC parameters are 1-based, so args[0] binds to the first "?". setObject lets the driver
     * pick the SQL type from the Java value, for example a Long for epoch milliseconds.
     */
    private static void bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    /**
     * This is a Function that may throw SQLException, which is what lets readMember and
     * readRequest be passed as method references.
     */
    @FunctionalInterface
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
