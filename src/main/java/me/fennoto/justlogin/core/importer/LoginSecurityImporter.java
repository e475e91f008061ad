package me.fennoto.justlogin.core.importer;

import java.sql.Connection;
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
 * LoginSecurity → JustLogin importer.
 *
 * <p>Reads every row of the given table and uses the columns {@code last_name},
 * {@code password}, {@code hashing_algorithm}, {@code unique_user_id},
 * {@code registration_date}, {@code last_login} and {@code ip_address} when present.
 * Any table name matching {@code [a-zA-Z0-9_]{1,64}} is accepted.
 *
 * <h3>Password notes</h3>
 * The stored hash is normalized via {@link PasswordHasher#normalizeLegacyHash}, using
 * {@code hashing_algorithm} as a hint, and imported as-is if its algorithm is recognised.
 *
 * <h3>UUID notes</h3>
 * {@code unique_user_id} is stored as {@code game_uuid}, <em>not</em> as a premium UUID.
 * If it is missing, the offline UUID of the username is used.
 *
 * <h3>IP</h3>
 * {@code ip_address} holds a plain IP; it is HMAC-hashed with the server secret
 * via {@link IpHmac} before import.
 *
 * <h3>Safety</h3>
 * Rows whose {@code last_name} collide with an existing JustLogin account are skipped
 * (counted as {@code skippedExisting}).
 */
public final class LoginSecurityImporter {

    /** A row that was not imported, with its username and reason key. */
    public record SkippedEntry(String username, String reason) {}

    /**
     * Outcome of a LoginSecurity import run.
     *
     * <p>{@code skippedDetails} holds one entry per skipped row,
     * each carrying the nick and a machine-readable reason key:
     * <ul>
     *   <li>{@code missing_username}  — row has a null / blank {@code last_name} column</li>
     *   <li>{@code invalid_username}  — nick fails {@link UsernameValidator}</li>
     *   <li>{@code missing_password}  — row has a null / blank {@code password} column</li>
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

    private LoginSecurityImporter() {}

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
        // Only the order of the long and boolean parameters tells this overload apart, so callers
        // must pass them in the order they mean.
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    /**
     * @param jdbcUrl   full JDBC URL, e.g. {@code jdbc:mariadb://host/db}
     *                  or {@code jdbc:sqlite:/path/to/file.db}
     * @param user      DB username (null for SQLite)
     * @param password  DB password (null for SQLite)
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
        // Validation runs on the calling thread, before the async task starts, so an invalid name
        // throws IllegalArgumentException here instead of failing the returned future. The name is
        // concatenated into the SELECT, so only letters, digits and underscore are allowed.
        final String safeTable = validateIdentifier(tableName);
        // Without an executor this runs on the common pool, and every join() below blocks that
        // pool thread until the store answers.
        return CompletableFuture.supplyAsync(() -> {
            int imported = 0;
            int skippedExisting = 0;
            int skippedInvalid  = 0;
            List<SkippedEntry> skippedDetails = new ArrayList<>();

            // A null or blank user connects with the URL alone, and the password is then ignored.
            try (Connection conn = (user != null && !user.isBlank())
                    ? DriverManager.getConnection(jdbcUrl, user, password)
                    : DriverManager.getConnection(jdbcUrl)) {
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT * FROM " + safeTable)) {
                    // Column labels are read once and lower-cased, so getString can answer null
                    // for an absent column instead of throwing.
                    Set<String> cols = columnNames(rs.getMetaData());
                    while (rs.next()) {
                        String lastName = getString(rs, cols, "last_name");
                        if (lastName == null || lastName.isBlank()) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry("<blank>", "missing_username"));
                            continue;
                        }
                        String displayName = lastName.strip();
                        if (!UsernameValidator.isValid(displayName, AuthMeImporter.DEFAULT_USERNAME_PATTERN)) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "invalid_username"));
                            continue;
                        }
                        // The lower-cased name is the lookup key, while displayName keeps the
                        // original case for storage.
                        String nameLower = UsernameValidator.normalizeLower(displayName);

                        String rawPassword = getString(rs, cols, "password");
                        if (rawPassword == null || rawPassword.isBlank()) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "missing_password"));
                            continue;
                        }
                        // hashing_algorithm gives a hint for normalizing the stored hash.
                        String rawAlgoId = getString(rs, cols, "hashing_algorithm");
                        String algoHint = mapLoginSecurityAlgoHint(rawAlgoId);
                        // The hash is stripped before normalizing, and algoHint may be null when
                        // hashing_algorithm is absent or blank.
                        String normalizedHash = PasswordHasher.normalizeLegacyHash(rawPassword.strip(), null, algoHint);

                        // NONE is both the fallback and the "not recognised" result, so any hash
                        // the detector cannot place is skipped.
                        HashAlgorithm algo = PasswordHasher.detectAlgorithm(normalizedHash, HashAlgorithm.NONE);
                        if (algo == HashAlgorithm.NONE) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "unsupported_hash"));
                            continue;
                        }

                        // unique_user_id is stored as game_uuid (NOT as premium_uuid).
                        UUID gameUuid = FastLoginImporter.parseFlexibleUuid(
                                getString(rs, cols, "unique_user_id"));
                        // The fallback uses the display name, not the lower-cased one, so the
                        // result depends on the name's case.
                        if (gameUuid == null) {
                            gameUuid = AuthMeImporter.offlineUuid(displayName);
                        }

                        // A missing registration date falls back to now, and a missing last login
                        // falls back to the registration date, so these two calls must stay in
                        // this order.
                        long regDate  = LibreLoginImporter.parseTimestamp(rs, cols, "registration_date", now);
                        long lastLogin = LibreLoginImporter.parseTimestamp(rs, cols, "last_login", regDate);

                        // ip_address is plain (not HMAC); hash it with the server secret
                        // to match JustLogin's scheme.
                        String rawIp = getString(rs, cols, "ip_address");
                        // The IP is stripped so surrounding whitespace does not change the HMAC. A
                        // null or blank IP is stored as null.
                        String ipHash = (rawIp != null && !rawIp.isBlank())
                                ? IpHmac.hashIp(secrets.hmacKey(), rawIp.strip())
                                : null;

                        // A dry run only reads the store and writes nothing. A name repeated
                        // within the source is therefore not seen as existing and is counted as
                        // imported each time.
                        if (dryRun) {
                            boolean exists =
                                    accounts.findByNameLower(nameLower).join().isPresent()
                                    || accounts.findByGameUuid(gameUuid).join().isPresent();
                            if (exists) {
                                skippedExisting++;
                                skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                            } else {
                                imported++;
                            }
                            continue;
                        }

                        // A false result is counted as already_exists.
                        boolean inserted = accounts.importIfAbsent(
                                nameLower, displayName, gameUuid,
                                null, normalizedHash, algo,
                                null, null, null,   // no premium flag / 2FA / email
                                regDate, lastLogin, ipHash, now).join();
                        if (inserted) imported++; else {
                            skippedExisting++;
                            skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                        }
                    }
                }
            } catch (SQLException e) {
                // The future completes exceptionally. No audit entry is written, and rows already
                // passed to importIfAbsent stay in the store.
                throw new RuntimeException("LoginSecurity import failed: " + e.getMessage(), e);
            }

            // Only real runs are audited, so a dry run leaves no record.
            if (!dryRun) {
                audit.record(now, actor, "IMPORT_LOGINSECURITY", safeTable,
                        "imported=" + imported
                                + ",skippedExisting=" + skippedExisting
                                + ",skippedInvalid=" + skippedInvalid).join();
            }
            // The copy is unmodifiable, so callers cannot change the report's list.
            return new ImportReport(imported, skippedExisting, skippedInvalid,
                    List.copyOf(skippedDetails));
        });
    }

    // ── helpers ───────────────────────────────────────────────────────────

    /** Maps a LoginSecurity {@code hashing_algorithm} value to a hash hint, or {@code null} if blank. */
    private static @Nullable String mapLoginSecurityAlgoHint(@Nullable String rawAlgo) {
        if (rawAlgo == null || rawAlgo.isBlank()) {
            return null;
        }
        String algo = rawAlgo.strip();
        // Numeric ids and names both map to one hint; for example "5", "10" and "30" all give
        // "SHA-256". Any other value is passed through stripped.
        return switch (algo) {
            case "6", "SHA512", "SHA-512" -> "SHA-512";
            case "5", "10", "30", "SHA256", "SHA-256" -> "SHA-256";
            case "7", "BCRYPT" -> "BCrypt-2A";
            default -> algo;
        };
    }

    private static Set<String> columnNames(java.sql.ResultSetMetaData meta) throws SQLException {
        Set<String> cols = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // The label is used rather than the name so aliased columns match, and Locale.ROOT
            // keeps lower-casing the same under any default locale.
            cols.add(meta.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT));
        }
        return cols;
    }

    private static @Nullable String getString(ResultSet rs, Set<String> cols, String name)
            throws SQLException {
        return cols.contains(name) ? rs.getString(name) : null;
    }

    private static String validateIdentifier(String table) {
        // The anchored pattern allows 1 to 64 characters. Null is rejected too, and the raw value
        // appears in the message.
        if (table == null || !table.matches("^[a-zA-Z0-9_]{1,64}$")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
