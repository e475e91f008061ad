/*
 * Keeps hashed backup codes per account and runs every query asynchronously on the Database thread
 * pool. replaceAll and consumeMatching each run inside one Database.transaction, so any failure
 * rolls back the whole step, while countUnused reads without one. Callers supply the hashes and a
 * matcher predicate, and the class itself never hashes or compares codes.
 */
package me.fennoto.justlogin.core.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public final class BackupCodeStore {

    /**
     * Resolves to "justlogin_backup_codes" through the shared table prefix.
     */
    private static final String TABLE = Migrations.table("backup_codes");

    private final Database db;

    public BackupCodeStore(Database db) {
        this.db = db;
    }

    /** Atomically replace all of {@code accountId}'s backup codes with these fresh hashes. */
    public CompletableFuture<Void> replaceAll(long accountId, List<String> codeHashes, long now) {
        // The delete and the inserts share one transaction, so a failed insert also rolls back the
        // delete and the old codes stay in place.
        return db.supply(c -> Database.transaction(c, tx -> {
            try (PreparedStatement del = tx.prepareStatement(
                    "DELETE FROM " + TABLE + " WHERE account_id = ?")) {
                del.setLong(1, accountId);
                del.executeUpdate();
            }
            // An empty list leaves the account with no codes at all, and skipping this block
            // avoids executing an empty batch.
            if (!codeHashes.isEmpty()) {
                try (PreparedStatement ins = tx.prepareStatement(
                        "INSERT INTO " + TABLE + " (account_id, code_hash, used, created_at) VALUES (?, ?, 0, ?)")) {
                    // Every inserted row starts unused and gets the same created_at value, now.
                    for (String hash : codeHashes) {
                        ins.setLong(1, accountId);
                        ins.setString(2, hash);
                        ins.setLong(3, now);
                        ins.addBatch();
                    }
                    ins.executeBatch();
                }
            }
            return null;
        }));
    }

    /**
     * Atomically find the first unused code whose hash satisfies {@code matcher},
     * mark that row used, and report whether a match was consumed. The compare-and-set
     * UPDATE guarantees a single winner when two threads race on the same candidate.
     */
    public CompletableFuture<Boolean> consumeMatching(long accountId, Predicate<String> matcher) {
        return db.supply(c -> Database.transaction(c, tx -> {
            // -1 marks that no row has matched yet.
            long matchedId = -1;
            try (PreparedStatement sel = tx.prepareStatement(
                    "SELECT id, code_hash FROM " + TABLE + " WHERE account_id = ? AND used = 0")) {
                sel.setLong(1, accountId);
                try (ResultSet rs = sel.executeQuery()) {
                    while (rs.next()) {
                        // The matcher is tested against each unused hash in result order, and the
                        // first match stops the scan, so duplicate hashes still consume only one
                        // row per call.
                        if (matcher.test(rs.getString("code_hash"))) {
                            matchedId = rs.getLong("id");
                            break;
                        }
                    }
                }
            }
            // No unused code matched, which includes an account with no codes, so nothing is
            // written.
            if (matchedId < 0) return false;
            try (PreparedStatement upd = tx.prepareStatement(
                    "UPDATE " + TABLE + " SET used = 1 WHERE id = ? AND used = 0")) {
                upd.setLong(1, matchedId);
                // Zero updated rows means another transaction already set used = 1 on this id, so
                // this call reports false.
                return upd.executeUpdate() > 0;
            }
        }));
    }

    /**
     * Counts only unused codes, and an account with no rows yields 0.
     */
    public CompletableFuture<Integer> countUnused(long accountId) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM " + TABLE + " WHERE account_id = ? AND used = 0")) {
                ps.setLong(1, accountId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }
}
