package me.fennoto.justlogin.core.importer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.core.crypto.IpHmac;
import me.fennoto.justlogin.core.crypto.PasswordHasher;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;

import org.jspecify.annotations.Nullable;

/**
 * nLogin → JustLogin importer.
 *
 * <p>Reads every row of the given table.  If that table does not exist, the known
 * table names "nlogin", "ai_accounts" and "openlogin" are probed instead.
 * Any table name matching {@code [a-zA-Z0-9_]{1,64}} is accepted.
 *
 * <h3>Columns</h3>
 * Several column-name variants are accepted for the name ({@code last_name},
 * {@code real_name}, {@code realname}, {@code name}), the premium UUID
 * ({@code mojang_id}, {@code premium_id}), the offline UUID ({@code unique_id},
 * {@code uuid}), the dates and the IP.
 *
 * <h3>Password notes</h3>
 * The stored hash is normalized via {@link PasswordHasher#normalizeLegacyHash} and
 * imported as-is if its algorithm is recognised.  Rows without a password are only
 * imported when they carry a premium UUID.
 *
 * <h3>UUID notes</h3>
 * The offline UUID maps to {@code game_uuid}; the premium UUID maps to
 * {@code premium_uuid}.  When a premium UUID is present we also set
 * {@code premium_flag = true}.
 *
 * <h3>Email</h3>
 * {@code email} is imported after validation by {@link AuthMeImporter#normalizeEmail}.
 *
 * <h3>Safety</h3>
 * Rows that collide with an existing JustLogin account are
 * skipped (counted as {@code skippedExisting}), making double-runs safe.
 */
public final class NLoginImporter {

    /** A row that was not imported, with its username and reason key. */
    public record SkippedEntry(String username, String reason) {}

    /**
     * Outcome of an nLogin import run.
     *
     * <p>{@code skippedDetails} holds one entry per skipped row,
     * each carrying the nick and a machine-readable reason key:
     * <ul>
     *   <li>{@code missing_username}  — no non-blank name column value</li>
     *   <li>{@code invalid_username}  — name fails {@link UsernameValidator}</li>
     *   <li>{@code missing_password}  — no non-blank {@code password} column value AND
     *       no premium UUID (so there is truly nothing to import)</li>
     *   <li>{@code unsupported_hash}  — {@link PasswordHasher#detectAlgorithm} returned
     *       {@link HashAlgorithm#NONE}</li>
     *   <li>{@code already_exists}    — account already in AccountStore
     *       (idempotent re-run protection)</li>
     * </ul>
     */
    public record ImportReport(
            int imported,
            int skippedExisting,
            int skippedInvalid,
            java.util.List<SkippedEntry> skippedDetails
    ) {
        /** Constructor with an empty detail list. */
        public ImportReport(int imported, int skippedExisting, int skippedInvalid) {
            this(imported, skippedExisting, skippedInvalid, java.util.List.of());
        }
    }

    private NLoginImporter() {}

    // ── public entry-points ───────────────────────────────────────────────

    public static CompletableFuture<ImportReport> importFromSqlite(
            String sqlitePath, String tableName,
            AccountStore accounts, AuditStore audit,
            ServerSecrets secrets, String actor, long now) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, false, now);
    }

    public static CompletableFuture<ImportReport> importFromSqlite(
            String sqlitePath, String tableName,
            AccountStore accounts, AuditStore audit,
            ServerSecrets secrets, String actor,
            boolean dryRun, long now) {
        return importFromJdbc("jdbc:sqlite:" + sqlitePath, null, null, tableName,
                accounts, audit, secrets, actor, dryRun, now);
    }

    // Overload taking {@code now} before {@code dryRun}.
    public static CompletableFuture<ImportReport> importFromSqlite(
            String sqlitePath, String tableName,
            AccountStore accounts, AuditStore audit,
            ServerSecrets secrets, String actor,
            long now, boolean dryRun) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    /**
     * Opens a JDBC connection and drives the nLogin import.
     *
     * @param jdbcUrl   full JDBC URL, e.g.
     *                  {@code jdbc:mariadb://host/db}
     *                  or {@code jdbc:sqlite:/path/to/database.db}
     * @param user      DB username (null for SQLite)
     * @param password  DB password (null for SQLite)
     * @param tableName source nLogin table
     * @param accounts  account store
     * @param audit     audit store
     * @param secrets   server HMAC secret (for IP hashing)
     * @param actor     admin username
     * @param now       current epoch-ms
     */
    public static CompletableFuture<ImportReport> importFromJdbc(
            String jdbcUrl, @Nullable String user, @Nullable String password,
            String tableName,
            AccountStore accounts, AuditStore audit,
            ServerSecrets secrets, String actor, long now) {
        return importFromJdbc(jdbcUrl, user, password, tableName,
                accounts, audit, secrets, actor, false, now);
    }

    // Overload taking {@code now} before {@code dryRun}.
    public static CompletableFuture<ImportReport> importFromJdbc(
            String jdbcUrl, @Nullable String user, @Nullable String password,
            String tableName,
            AccountStore accounts, AuditStore audit,
            ServerSecrets secrets, String actor,
            long now, boolean dryRun) {
        return importFromJdbc(jdbcUrl, user, password, tableName,
                accounts, audit, secrets, actor, dryRun, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(
            String jdbcUrl, @Nullable String user, @Nullable String password,
            String tableName,
            AccountStore accounts, AuditStore audit,
            ServerSecrets secrets, String actor,
            boolean dryRun, long now) {
        final String safeTable = validateIdentifier(tableName);
        return CompletableFuture.supplyAsync(() -> {
            int imported = 0;
            int skippedExisting = 0;
            int skippedInvalid  = 0;
            List<SkippedEntry> skippedDetails = new ArrayList<>();
            // effectiveTable is declared outside try so the audit block can read it.
            String effectiveTable = safeTable;

            // The Statement shares the connection's try, so it is closed before the connection.
            try (Connection conn = (user != null && !user.isBlank())
                    ? DriverManager.getConnection(jdbcUrl, user, password)
                    : DriverManager.getConnection(jdbcUrl);
                 Statement st = conn.createStatement()) {

                // This is resolved inside the try so the audit entry names the table actually
                // read. The result is either the validated name or one of the fixed candidates, so
                // the concatenated SELECT only ever sees those.
                effectiveTable = resolveEffectiveTable(conn, safeTable);

                try (ResultSet rs = st.executeQuery("SELECT * FROM " + effectiveTable)) {
                    Set<String> cols = columnNames(rs.getMetaData());
                    while (rs.next()) {
                        // Name: first non-blank of last_name, real_name, realname, name.
                        String chosenName = firstNonBlank(
                                getString(rs, cols, "last_name"),
                                getString(rs, cols, "real_name"),
                                getString(rs, cols, "realname"),
                                getString(rs, cols, "name"));
                        // Null here means every name column was absent or blank.
                        if (chosenName == null) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry("<blank>", "missing_username"));
                            continue;
                        }
                        String displayName = chosenName.strip();
                        if (!UsernameValidator.isValid(displayName, AuthMeImporter.DEFAULT_USERNAME_PATTERN)) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "invalid_username"));
                            continue;
                        }
                        String nameLower = UsernameValidator.normalizeLower(displayName);

                        // Premium UUID from mojang_id / premium_id; offline UUID from
                        // unique_id / uuid.  If the offline UUID is just the synthetic
                        // offline UUID of the name and a premium UUID exists, the premium
                        // UUID becomes the game UUID.
                        UUID premiumUuid = FastLoginImporter.parseFlexibleUuid(
                                firstNonBlank(
                                        getString(rs, cols, "mojang_id"),
                                        getString(rs, cols, "premium_id")));
                        // The offline UUID of a name depends on its case, so the display name and
                        // the lower-cased name are both compared. For example, uuid equal to
                        // offlineUuid("Steve") with a mojang_id present gives the mojang_id as the
                        // game UUID. A uuid that matches neither name is kept even when a premium
                        // UUID exists.
                        UUID uniqueUuid = FastLoginImporter.parseFlexibleUuid(
                                firstNonBlank(
                                        getString(rs, cols, "unique_id"),
                                        getString(rs, cols, "uuid")));
                        UUID gameUuid;
                        if (uniqueUuid != null) {
                            boolean isSyntheticOffline =
                                    uniqueUuid.equals(AuthMeImporter.offlineUuid(displayName))
                                    || uniqueUuid.equals(AuthMeImporter.offlineUuid(nameLower));
                            gameUuid = (premiumUuid != null && isSyntheticOffline)
                                    ? premiumUuid
                                    : uniqueUuid;
                        } else {
                            // With no offline UUID column value, the premium UUID is preferred
                            // over computing one from the display name.
                            gameUuid = premiumUuid != null
                                    ? premiumUuid
                                    : AuthMeImporter.offlineUuid(displayName);
                        }
                        // Null rather than FALSE is passed when there is no premium UUID, so no
                        // flag is set for such rows.
                        Boolean premium = (premiumUuid != null) ? Boolean.TRUE : null;

                        // Password: normalize legacy hash formats before detecting the algorithm.
                        String rawPassword = getString(rs, cols, "password");
                        // These defaults are what a premium-only row carries into importIfAbsent:
                        // a null hash with NONE.
                        String normalizedHash = null;
                        HashAlgorithm algo = HashAlgorithm.NONE;
                        if (rawPassword != null && !rawPassword.isBlank()) {
                            // No algorithm hint is passed here, unlike the LoginSecurity path, so
                            // the detector relies on the hash text alone.
                            normalizedHash = PasswordHasher.normalizeLegacyHash(
                                    rawPassword.strip(), null, null);
                            algo = PasswordHasher.detectAlgorithm(normalizedHash, HashAlgorithm.NONE);
                            if (algo == HashAlgorithm.NONE) {
                                skippedInvalid++;
                                skippedDetails.add(new SkippedEntry(displayName, "unsupported_hash"));
                                continue;
                            }
                        } else if (premiumUuid == null) {
                            // No password AND no premium UUID — truly nothing to import.
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "missing_password"));
                            continue;
                        }
                        // Blank password with a premium UUID: imported without a hash (algo=NONE).

                        // Date column names differ between schema variants.
                        String regCol  = cols.contains("creation_date") ? "creation_date" : "regdate";
                        String seenCol = cols.contains("last_seen")      ? "last_seen"
                                        : (cols.contains("last_login")    ? "last_login"
                                        :  "lastlogin");

                        long regDate  = LibreLoginImporter.parseTimestamp(rs, cols, regCol,  now);
                        // The last login falls back to the registration date, so it must be
                        // computed after regDate.
                        long lastLogin = LibreLoginImporter.parseTimestamp(rs, cols, seenCol, regDate);

                        // The IP is plain, not an HMAC hash.  Hash it with the server
                        // secret to match JustLogin's scheme.  Fall through
                        // last_ip → ip → address.
                        String rawIp = firstNonBlank(
                                getString(rs, cols, "last_ip"),
                                getString(rs, cols, "ip"),
                                getString(rs, cols, "address"));
                        // firstNonBlank already returns null or a non-blank value, so only null
                        // leads to a null hash.
                        String ipHash = (rawIp != null && !rawIp.isBlank())
                                ? IpHmac.hashIp(secrets.hmacKey(), rawIp.strip())
                                : null;

                        String email = AuthMeImporter.normalizeEmail(getString(rs, cols, "email"));

                        if (dryRun) {
                            // Unlike the real insert, this only reads the store, so names repeated
                            // within the source are not seen as conflicts. The premium UUID is
                            // checked only when one is present.
                            boolean conflict = accounts.findByNameLower(nameLower).join().isPresent()
                                    || accounts.findByGameUuid(gameUuid).join().isPresent()
                                    || (premiumUuid != null
                                            && accounts.findByPremiumUuid(premiumUuid).join().isPresent());
                            if (conflict) {
                                skippedExisting++;
                                skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                            } else {
                                imported++;
                            }
                            continue;
                        }

                        // The premium UUID and flag are passed together, and both are null when
                        // the row has none.
                        boolean inserted = accounts.importIfAbsent(
                                nameLower, displayName, gameUuid, premiumUuid,
                                normalizedHash, algo,
                                premium, null,      // no 2FA
                                email,
                                regDate, lastLogin, ipHash, now).join();
                        if (inserted) imported++; else {
                            skippedExisting++;
                            skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                        }
                    }
                }
            } catch (SQLException e) {
                // The future completes exceptionally and no audit entry is written. Rows already
                // inserted remain.
                throw new RuntimeException("nLogin import failed: " + e.getMessage(), e);
            }

            if (!dryRun) {
                // effectiveTable holds the requested name if the failure came before it was
                // resolved.
                audit.record(now, actor, "IMPORT_NLOGIN", effectiveTable,
                        "imported=" + imported
                                + ",skippedExisting=" + skippedExisting
                                + ",skippedInvalid=" + skippedInvalid).join();
            }
            return new ImportReport(imported, skippedExisting, skippedInvalid,
                    List.copyOf(skippedDetails));
        });
    }

    // ── helpers ───────────────────────────────────────────────────────────

    /**
     * If {@code requestedTable} doesn't exist in the connected DB, probe a list of
     * known table names.  Returns the first one that exists, so the audit log
     * reports the table that was actually read.
     *
     * <p>We check {@code requestedTable} first; only on miss do we probe
     * alternatives.  If none matches, or metadata access fails, we return
     * {@code requestedTable} so the SELECT reports the original error.
     */
    private static String resolveEffectiveTable(Connection conn, String requestedTable) {
        try {
            // The exact requested name is tried first, so a named table always wins over the
            // candidates.
            if (tableExists(conn, requestedTable)) return requestedTable;
            // Candidates in priority order, matched case-insensitively.
            for (String candidate : List.of("nlogin", "ai_accounts", "openlogin")) {
                // This skips a candidate that was already checked as the requested name.
                if (requestedTable.equalsIgnoreCase(candidate)) continue; // already tried
                if (tableExists(conn, candidate)) return candidate;
            }
        } catch (SQLException e) {
            // Metadata access failed; let the main SELECT report the error.
        }
        // Returned on a miss or on a metadata error, so the SELECT raises the error for the name
        // the caller gave.
        return requestedTable;
    }

    /**
     * Returns true when a table with the given name (case-insensitive) exists.
     * Uses {@link DatabaseMetaData#getTables} with {@code types = ["TABLE"]} so
     * views are not matched.
     */
    private static boolean tableExists(Connection conn, String tableName) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        // Null catalog and schema patterns list tables from every schema the connection can see,
        // and each is compared case-insensitively.
        try (ResultSet rs = meta.getTables(null, null, null, new String[] {"TABLE"})) {
            while (rs.next()) {
                String t = rs.getString("TABLE_NAME");
                if (t != null && t.equalsIgnoreCase(tableName)) return true;
            }
        }
        return false;
    }

    /** First argument that is non-null and non-blank, or {@code null} if all are. */
    private static @Nullable String firstNonBlank(@Nullable String... candidates) {
        for (String c : candidates) {
            if (c != null && !c.isBlank()) return c;
        }
        return null;
    }

    private static Set<String> columnNames(java.sql.ResultSetMetaData meta) throws SQLException {
        Set<String> cols = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Lower-cased with Locale.ROOT so lookups with lower-case keys match whatever case the
            // driver reports.
            cols.add(meta.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT));
        }
        return cols;
    }

    private static @Nullable String getString(ResultSet rs, Set<String> cols, String name)
            throws SQLException {
        // An absent column gives null, the same as a SQL NULL value.
        return cols.contains(name) ? rs.getString(name) : null;
    }

    private static String validateIdentifier(String table) {
        // The anchored pattern allows 1 to 64 characters. Null is also rejected.
        if (table == null || !table.matches("^[a-zA-Z0-9_]{1,64}$")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
