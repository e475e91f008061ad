/*
 * Imports accounts from an auth table over JDBC into the account store in the background,
 * following the same row pipeline as the other importer but accepting several spellings for most
 * columns. importFromJdbc validates the table name and resolves the table. For each row it takes
 * the first candidate column given for each field, validates the name and derives the game uuid.
 * It then normalizes the hash and converts the dates, IP and TOTP secret, and finally either
 * checks for conflicts (dry run) or inserts through importIfAbsent. Timestamp parsing and table
 * probing come from LibreLoginImporter; name, uuid and email helpers come from AuthMeImporter and
 * FastLoginImporter.
 */
package me.fennoto.justlogin.core.importer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.core.crypto.AesGcmCrypto;
import me.fennoto.justlogin.core.crypto.IpHmac;
import me.fennoto.justlogin.core.crypto.PasswordHasher;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;

import org.jspecify.annotations.Nullable;

/**
 * Imports accounts from LimboAuth / Authy MySQL or SQLite tables into
 * the account store through
 * {@link me.fennoto.justlogin.core.storage.AccountStore#importIfAbsent}.
 *
 * <p>Columns read (case-insensitive, first non-blank wins):</p>
 * <ul>
 *   <li>{@code NICKNAME} / {@code USERNAME} / {@code LOWERCASENICKNAME} /
 *       {@code LOWERCASE_NICKNAME} / {@code NAME} — username.</li>
 *   <li>{@code PREMIUMUUID} / {@code PREMIUM_UUID} — premium UUID.</li>
 *   <li>{@code UUID} — stored game UUID.</li>
 *   <li>{@code HASH} / {@code PASSWORD} — password hash.</li>
 *   <li>{@code TOTPTOKEN} / {@code TOTP_TOKEN} / {@code TOTP} /
 *       {@code SECRET} — TOTP secret.</li>
 *   <li>{@code REGDATE} / {@code LOGINDATE} — epoch millis or
 *       timestamps.</li>
 *   <li>{@code LOGINIP} / {@code LOGIN_IP} / {@code IP} — last IP.</li>
 * </ul>
 */
public final class LimboAuthImporter {

    /**
     * A skipped row: its stripped name (or <blank>) and a reason code, one of missing_username,
     * invalid_username, unsupported_hash, missing_password or already_exists.
     */
    public record SkippedEntry(String username, String reason) {}

    /**
     * Every processed row raises exactly one counter. In a dry run, imported means the row would
     * have been inserted.
     */
    public record ImportReport(
            int imported,
            int skippedExisting,
            int skippedInvalid,
            List<SkippedEntry> skippedDetails
    ) {
        /**
         * Totals-only form with an empty skip list.
         */
        public ImportReport(int imported, int skippedExisting, int skippedInvalid) {
            this(imported, skippedExisting, skippedInvalid, List.of());
        }
    }

    /**
     * Static methods only; never instantiated.
     */
    private LimboAuthImporter() {}

    /**
     * Real (non-dry) import from a SQLite file.
     */
    public static CompletableFuture<ImportReport> importFromSqlite(
            String sqlitePath,
            String tableName,
            AccountStore accounts,
            AuditStore audit,
            ServerSecrets secrets,
            String actor,
            long now
    ) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, false, now);
    }

    public static CompletableFuture<ImportReport> importFromSqlite(
            String sqlitePath,
            String tableName,
            AccountStore accounts,
            AuditStore audit,
            ServerSecrets secrets,
            String actor,
            boolean dryRun,
            long now
    ) {
        // The SQLite path becomes a jdbc:sqlite: URL and no credentials are sent.
        return importFromJdbc("jdbc:sqlite:" + sqlitePath, null, null,
                tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(
            String jdbcUrl,
            @Nullable String user,
            @Nullable String password,
            String tableName,
            AccountStore accounts,
            AuditStore audit,
            ServerSecrets secrets,
            String actor,
            boolean dryRun,
            long now
    ) {
        // Validated on the caller's thread, so a bad name throws immediately; the name is
        // concatenated into the SELECT, where it cannot be a bound parameter.
        String safeTable = validateIdentifier(tableName);
        // Runs on the common ForkJoin pool and joins every store call, so rows are handled one at
        // a time.
        return CompletableFuture.supplyAsync(() -> {
            int imported = 0;
            int skippedExisting = 0;
            int skippedInvalid = 0;
            List<SkippedEntry> skippedDetails = new ArrayList<>();
            // Tracks the *effective* source table name even if resolution
            // probes fall back to a different name — used in the audit
            // entry below to record the truth, not the request.
            String effectiveTable = safeTable;

            // A null or blank user opens the connection from the URL alone, as the SQLite path
            // does.
            try (Connection conn = (user == null || user.isBlank())
                            ? DriverManager.getConnection(jdbcUrl)
                            : DriverManager.getConnection(jdbcUrl, user, password);
                 Statement st = conn.createStatement()) {

                // Try the requested name first, fall back to common
                // variants if the table doesn't exist.
                effectiveTable = resolveEffectiveTable(conn, safeTable);

                try (ResultSet rs = st.executeQuery("SELECT * FROM " + effectiveTable)) {
                    // The lowercased labels decide which of the candidate names below exist; any
                    // absent name yields null from getString.
                    Set<String> cols = columnNames(rs.getMetaData());
                    while (rs.next()) {
                        // The candidates are tried in the listed order, so a nickname column takes
                        // precedence over the lowercase variants and name.
                        String rawNick = AuthMeImporter.firstNonBlank(
                                getString(rs, cols, "nickname"),
                                getString(rs, cols, "username"),
                                getString(rs, cols, "lowercasenickname"),
                                getString(rs, cols, "lowercase_nickname"),
                                getString(rs, cols, "name")
                        );
                        if (rawNick == null || rawNick.isBlank()) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry("<blank>", "missing_username"));
                            continue;
                        }
                        String displayName = rawNick.strip();
                        // Rows are checked in order: missing name, invalid name, unverifiable
                        // hash, missing password, existing account; the first that fails decides
                        // the counter.
                        if (!UsernameValidator.isValid(displayName, AuthMeImporter.DEFAULT_USERNAME_PATTERN)) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "invalid_username"));
                            continue;
                        }
                        String nameLower = UsernameValidator.normalizeLower(displayName);

                        UUID premiumUuid = FastLoginImporter.parseFlexibleUuid(
                                AuthMeImporter.firstNonBlank(
                                        getString(rs, cols, "premiumuuid"),
                                        getString(rs, cols, "premium_uuid")));
                        // This is the uuid stored in the source row, kept apart from the premium
                        // uuid so the two can be compared below.
                        UUID explicitUuid = FastLoginImporter.parseFlexibleUuid(getString(rs, cols, "uuid"));
                        UUID gameUuid;
                        if (explicitUuid != null) {
                            // A premium account whose stored uuid is the
                            // offline-mode derivation gets its premium uuid as
                            // game uuid; otherwise keep the stored uuid.
                            boolean isSyntheticOffline = explicitUuid.equals(AuthMeImporter.offlineUuid(displayName))
                                    || explicitUuid.equals(AuthMeImporter.offlineUuid(nameLower));
                            gameUuid = (premiumUuid != null && isSyntheticOffline)
                                    ? premiumUuid
                                    : explicitUuid;
                        } else {
                            // With no stored uuid, the premium uuid is used if present, else the
                            // offline uuid of the display name.
                            gameUuid = (premiumUuid != null) ? premiumUuid : AuthMeImporter.offlineUuid(displayName);
                        }

                        // Boxed: TRUE when a premium uuid exists and null otherwise, never FALSE.
                        Boolean isPremium = (premiumUuid != null) ? Boolean.TRUE : null;

                        String rawPassword = AuthMeImporter.firstNonBlank(
                                getString(rs, cols, "hash"),
                                getString(rs, cols, "password")
                        );
                        String normalizedHash = null;
                        HashAlgorithm hashAlgo = HashAlgorithm.NONE;
                        if (rawPassword != null && !rawPassword.isBlank()) {
                            // No salt or algorithm column is passed, so the hash value alone must
                            // carry its format.
                            normalizedHash = PasswordHasher.normalizeLegacyHash(rawPassword.strip(), null, null);
                            hashAlgo = PasswordHasher.detectAlgorithm(normalizedHash, HashAlgorithm.NONE);
                            if (hashAlgo == HashAlgorithm.NONE) {
                                // Skip hashes we can't verify rather than create
                                // accounts that simply reject every login.
                                skippedInvalid++;
                                skippedDetails.add(new SkippedEntry(displayName, "unsupported_hash"));
                                continue;
                            }
                        } else if (premiumUuid == null) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "missing_password"));
                            continue;
                        }

                        // Reads regdate if that column exists, else reg_date. With neither,
                        // parseTimestamp returns now.
                        long regDate = LibreLoginImporter.parseTimestamp(rs, cols,
                                cols.contains("regdate") ? "regdate" : "reg_date", now);
                        // The login date falls back to the registration date, so a row with no
                        // date columns gets now for both.
                        long loginDate = LibreLoginImporter.parseTimestamp(rs, cols,
                                cols.contains("logindate") ? "logindate" : "login_date", regDate);

                        String rawIp = AuthMeImporter.firstNonBlank(
                                getString(rs, cols, "loginip"),
                                getString(rs, cols, "login_ip"),
                                getString(rs, cols, "ip"));
                        // Only an HMAC of the stripped IP, keyed by the server secret, is stored;
                        // null when absent.
                        String ipHash = (rawIp == null || rawIp.isBlank())
                                ? null
                                : IpHmac.hashIp(secrets.hmacKey(), rawIp.strip());

                        String rawTotp = AuthMeImporter.firstNonBlank(
                                getString(rs, cols, "totptoken"),
                                getString(rs, cols, "totp_token"),
                                getString(rs, cols, "totp"),
                                getString(rs, cols, "secret"));
                        // The first TOTP candidate found is encrypted with the server TOTP key;
                        // absent means no TOTP.
                        String encryptedTotp = (rawTotp == null || rawTotp.isBlank())
                                ? null
                                : AesGcmCrypto.encrypt(secrets.totpKey(), rawTotp.strip());

                        String email = AuthMeImporter.normalizeEmail(getString(rs, cols, "email"));

                        if (dryRun) {
                            // A row conflicts if its lowercase name, game uuid or premium uuid is
                            // already used; the checks stop at the first hit.
                            boolean conflict = accounts.findByNameLower(nameLower).join().isPresent()
                                    || accounts.findByGameUuid(gameUuid).join().isPresent()
                                    || (premiumUuid != null && accounts.findByPremiumUuid(premiumUuid).join().isPresent());
                            if (conflict) {
                                skippedExisting++;
                                skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                            } else {
                                imported++;
                            }
                            continue;
                        }

                        // A false result is counted as an existing account, whichever uniqueness
                        // rule the store hit.
                        boolean inserted = accounts.importIfAbsent(
                                nameLower, displayName, gameUuid, premiumUuid,
                                normalizedHash, hashAlgo, isPremium,
                                encryptedTotp, email,
                                regDate, loginDate, ipHash, now).join();

                        if (inserted) {
                            imported++;
                        } else {
                            skippedExisting++;
                            skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                        }
                    }
                }
            } catch (SQLException e) {
                // A SQL error fails the returned future and skips the audit entry.
                throw new RuntimeException("LimboAuth/Authy import failed: " + e.getMessage(), e);
            }

            if (!dryRun) {
                // The audit entry records the table actually read, which may be a fallback name;
                // dry runs write none.
                audit.record(now, actor, "IMPORT_LIMBOAUTH", effectiveTable,
                        "imported=" + imported + ",skippedExisting=" + skippedExisting + ",skippedInvalid=" + skippedInvalid).join();
            }
            // The skip details are copied into an unmodifiable list.
            return new ImportReport(imported, skippedExisting, skippedInvalid, List.copyOf(skippedDetails));
        });
    }

    /**
     * If the requested table doesn't exist, try {@code AUTH}, {@code auth}
     * and {@code players} in turn; otherwise, or if probing fails, return
     * the requested name.
     */
    private static String resolveEffectiveTable(Connection conn, String requestedTable) {
        try {
            if (LibreLoginImporter.tableExists(conn, requestedTable)) return requestedTable;
            // The fallbacks are tried in this order after the requested name; a candidate equal to
            // the request, ignoring case, is skipped since it was already probed.
            for (String candidate : List.of("AUTH", "auth", "players")) {
                if (requestedTable.equalsIgnoreCase(candidate)) continue;
                if (LibreLoginImporter.tableExists(conn, candidate)) return candidate;
            }
        } catch (SQLException ignored) {
            // Best-effort only; fall through to requested name.
        }
        return requestedTable;
    }

    /**
     * Labels are lowercased with the root locale so matching does not depend on the JVM locale.
     */
    private static Set<String> columnNames(ResultSetMetaData meta) throws SQLException {
        Set<String> cols = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            cols.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return cols;
    }

    private static @Nullable String getString(ResultSet rs, Set<String> cols, String name) throws SQLException {
        // Names must be passed lowercase to match the set.
        return cols.contains(name) ? rs.getString(name) : null;
    }

    private static String validateIdentifier(String table) {
        // Allows only 1 to 64 ASCII letters, digits or underscores; null is rejected.
        if (table == null || !table.matches("^[a-zA-Z0-9_]{1,64}$")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
