/*
 * Keeps one auto-login session row per account id, holding an IP hash and an expiry time in
 * milliseconds. Every method builds its SQL, then runs it inside db.supply and returns the outcome
 * as a future. findValid does the checking: a stored row counts only while it is unexpired and its
 * IP hash equals the caller's. upsert replaces the row, with SQL chosen by the database dialect.
 * invalidate removes one account's row, and pruneExpired removes all expired rows.
 */
package me.fennoto.justlogin.core.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.core.model.Session;

/**
 * Auto-login session storage. A session is only valid before {@code expires_at}
 * and for the same IP hash it was stored with.
 */
public final class SessionStore {

    /**
     * Resolved once and concatenated into every statement; only account ids and values go in as
     * bound parameters.
     */
    private static final String TABLE = Migrations.table("sessions");

    private final Database db;

    public SessionStore(Database db) {
        this.db = db;
    }

    /**
     * A row that exists but is expired, or whose IP hash differs from the argument, yields empty
     * exactly like a missing row; such rows are left in place.
     */
    public CompletableFuture<Optional<Session>> findValid(long accountId, String ipHash, long nowMillis) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT account_id, ip_hash, expires_at FROM " + TABLE + " WHERE account_id = ?")) {
                ps.setLong(1, accountId);
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first row is read, since account_id is expected to match at most
                    // one row.
                    if (!rs.next()) return Optional.empty();
                    Session s = new Session(rs.getLong("account_id"), rs.getString("ip_hash"), rs.getLong("expires_at"));
                    if (s.isExpired(nowMillis) || !s.ipHash().equals(ipHash)) return Optional.empty();
                    return Optional.of(s);
                }
            }
        });
    }

    /**
     * The statement text is picked before the async task runs; both variants overwrite ip_hash and
     * expires_at of an existing row rather than adding a second row.
     */
    public CompletableFuture<Void> upsert(long accountId, String ipHash, long expiresAt) {
        final String sql;
        // SQLite's ON CONFLICT(account_id) form needs a unique or primary-key constraint on
        // account_id; any other dialect gets the ON DUPLICATE KEY form.
        if (db.dialect() == DbConfig.Dialect.SQLITE) {
            sql = "INSERT INTO " + TABLE + " (account_id, ip_hash, expires_at) VALUES (?, ?, ?) "
                    + "ON CONFLICT(account_id) DO UPDATE SET ip_hash = excluded.ip_hash, expires_at = excluded.expires_at";
        } else {
            sql = "INSERT INTO " + TABLE + " (account_id, ip_hash, expires_at) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE ip_hash = VALUES(ip_hash), expires_at = VALUES(expires_at)";
        }
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, accountId);
                ps.setString(2, ipHash);
                ps.setLong(3, expiresAt);
                ps.executeUpdate();
                return null;
            }
        });
    }

    /**
     * Deleting for an account with no row affects nothing and still completes normally.
     */
    public CompletableFuture<Void> invalidate(long accountId) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE account_id = ?")) {
                ps.setLong(1, accountId);
                ps.executeUpdate();
                return null;
            }
        });
    }

    public CompletableFuture<Integer> pruneExpired(long nowMillis) {
        return db.supply(c -> {
            // The comparison is inclusive: with nowMillis 5000, a row expiring at 5000 is deleted.
            // The returned count is the number of rows removed.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE expires_at <= ?")) {
                ps.setLong(1, nowMillis);
                return ps.executeUpdate();
            }
        });
    }
}
