/*
 * Keeps the audit log in one table: record inserts a row, recent reads the newest rows and
 * pruneOlderThan deletes old ones. Each method runs a single prepared statement inside db.supply
 * and hands back that call's future, so callers chain on the result rather than waiting for it.
 */
package me.fennoto.justlogin.core.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.core.model.AuditEntry;

import org.jspecify.annotations.Nullable;

/** Append-only audit log; rows leave only through {@link #pruneOlderThan}. */
public final class AuditStore {

    private static final String TABLE = Migrations.table("audit_log");

    private final Database db;

    public AuditStore(Database db) {
        this.db = db;
    }

    /**
     * Values longer than their column (64 characters, details 255) are cut, so an audit row never
     * fails the flow that writes it.
     */
    public CompletableFuture<Void> record(long timestampMs, String actor, String action, String target, @Nullable String details) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + TABLE + " (timestamp, actor, action, target, details) VALUES (?, ?, ?, ?, ?)")) {
                ps.setLong(1, timestampMs);
                ps.setString(2, cut(actor, 64));
                ps.setString(3, cut(action, 64));
                ps.setString(4, cut(target, 64));
                // Details may be null, so it is bound as SQL NULL and never passed to cut.
                ps.setString(5, details == null ? null : cut(details, 255));
                ps.executeUpdate();
                // The lambda must return a value, and null is the only one a Void future can
                // carry.
                return null;
            }
        });
    }

    /** Newest first (by timestamp, then id), at most {@code limit} rows. */
    public CompletableFuture<List<AuditEntry>> recent(int limit) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, timestamp, actor, action, target, details FROM " + TABLE
                            + " ORDER BY timestamp DESC, id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                List<AuditEntry> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new AuditEntry(rs.getLong("id"), rs.getLong("timestamp"), rs.getString("actor"),
                                rs.getString("action"), rs.getString("target"), rs.getString("details")));
                    }
                }
                return out;
            }
        });
    }

    /** Deletes rows strictly older than the cutoff; returns how many were deleted. */
    public CompletableFuture<Integer> pruneOlderThan(long cutoffEpochMs) {
        return db.supply(c -> {
            // The comparison is strict: with a cutoff of 1000, a row stamped 999 is deleted and a
            // row stamped 1000 is kept.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE timestamp < ?")) {
                ps.setLong(1, cutoffEpochMs);
                // executeUpdate gives the number of rows deleted, and that count completes the
                // returned future.
                return ps.executeUpdate();
            }
        });
    }

    private static String cut(String s, int max) {
        // Only longer strings are copied. For example, a 70-character actor with max 64 is stored
        // as its first 64 characters, counted in UTF-16 units.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
