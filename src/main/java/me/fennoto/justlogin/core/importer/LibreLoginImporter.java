/*
 * Imports player accounts from a source table over JDBC into the account store as a background
 * task, and returns a report of what happened. The public overloads differ only in their defaults
 * and in the order of parameters, and all of them end in the importFromJdbc that takes the boolean
 * before the long. That method validates the table name and resolves which table really exists. It
 * then walks every row: it checks the username, chooses the uuids, normalizes the hash, converts
 * the timestamps, IP and TOTP secret, and finally either probes for an existing account (dry run)
 * or inserts one. Counts and per-row skip reasons go into an ImportReport, and only a real run
 * writes one audit entry.
 */
package me.fennoto.justlogin.core.importer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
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
 * Reads rows from LibreLogin-like tables and imports them into the
 * account store. Hashes are normalized through {@link PasswordHasher}
 * before they are stored.
 */
public final class LibreLoginImporter {

    /**
     * One row that was not imported: its stripped display name (or the placeholder <blank> when no
     * name was present) and a reason code, one of missing_username, invalid_username,
     * unsupported_hash, missing_password or already_exists.
     */
    public record SkippedEntry(String username, String reason) {}

    /**
     * Every row read raises exactly one of the three counters, so they add up to the number of
     * rows processed. In a dry run, imported counts the rows that would have been inserted.
     */
    public record ImportReport(
            int imported,
            int skippedExisting,
            int skippedInvalid,
            List<SkippedEntry> skippedDetails
    ) {
        /**
         * Short form with an empty skip list, for callers that only need the totals.
         */
        public ImportReport(int imported, int skippedExisting, int skippedInvalid) {
            this(imported, skippedExisting, skippedInvalid, List.of());
        }
    }

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private LibreLoginImporter() {}

    /**
     * Real (non-dry) import from a SQLite file path.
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

    /**
     * Prefixes the path with jdbc:sqlite: and passes no credentials, so the connection opens with
     * the URL alone.
     */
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
        return importFromJdbc("jdbc:sqlite:" + sqlitePath, null, null,
                tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    /**
     * Same as the overload above with the last two arguments swapped; overload resolution on the
     * long/boolean order means callers may pass either order.
     */
    public static CompletableFuture<ImportReport> importFromSqlite(
            String sqlitePath,
            String tableName,
            AccountStore accounts,
            AuditStore audit,
            ServerSecrets secrets,
            String actor,
            long now,
            boolean dryRun
    ) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    /**
     * Non-dry import over any JDBC URL. User and password are used only when user is non-blank.
     */
    public static CompletableFuture<ImportReport> importFromJdbc(
            String jdbcUrl,
            @Nullable String user,
            @Nullable String password,
            String tableName,
            AccountStore accounts,
            AuditStore audit,
            ServerSecrets secrets,
            String actor,
            long now
    ) {
        return importFromJdbc(jdbcUrl, user, password, tableName, accounts, audit, secrets, actor, false, now);
    }

    /**
     * Takes now before dryRun and forwards them swapped, which selects the main overload below.
     */
    public static CompletableFuture<ImportReport> importFromJdbc(
            String jdbcUrl,
            @Nullable String user,
            @Nullable String password,
            String tableName,
            AccountStore accounts,
            AuditStore audit,
            ServerSecrets secrets,
            String actor,
            long now,
            boolean dryRun
    ) {
        return importFromJdbc(jdbcUrl, user, password, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    /**
     * The table name is checked here, on the caller's thread, so a bad name throws
     * IllegalArgumentException right away instead of failing the returned future. It must be
     * checked because it is concatenated into the SELECT, where identifiers cannot be bound as
     * parameters.
     */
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
        String safeTable = validateIdentifier(tableName);
        // No executor is given, so the task runs on the common ForkJoin pool; every store call is
        // joined, which processes rows strictly one after another on that worker thread.
        return CompletableFuture.supplyAsync(() -> {
            int imported = 0;
            int skippedExisting = 0;
            int skippedInvalid = 0;
            List<SkippedEntry> skippedDetails = new ArrayList<>();
            // Declared outside try so the audit record uses the effective
            // table name rather than the requested one.
            String effectiveTable = safeTable;

            // A null or blank user selects the URL-only connection, as the SQLite path uses;
            // otherwise user and password (possibly null) are passed through.
            try (Connection conn = (user == null || user.isBlank())
                            ? DriverManager.getConnection(jdbcUrl)
                            : DriverManager.getConnection(jdbcUrl, user, password);
                 Statement st = conn.createStatement()) {

                // Some LibreLogin setups use "librepremium_data" instead of
                // "librelogin_data". Try the requested name first, then fall
                // back to whichever exists.
                effectiveTable = resolveEffectiveTable(conn, safeTable);

                // Selecting every column lets optional columns be detected from the metadata
                // instead of making the query fail when one is absent.
                try (ResultSet rs = st.executeQuery("SELECT * FROM " + effectiveTable)) {
                    // Holds the lowercased column labels; getString and parseTimestamp yield null
                    // or their fallback for any name not in this set.
                    Set<String> cols = columnNames(rs.getMetaData());
                    while (rs.next()) {
                        String nickname = getString(rs, cols, "last_nickname");
                        // The checks run in a fixed order, and the first that fails decides the
                        // row's counter: missing name, invalid name, unverifiable hash, missing
                        // password, then existence.
                        if (nickname == null || nickname.isBlank()) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry("<blank>", "missing_username"));
                            continue;
                        }
                        String displayName = nickname.strip();
                        // The stripped name is what is validated, stored and reported.
                        if (!UsernameValidator.isValid(displayName, AuthMeImporter.DEFAULT_USERNAME_PATTERN)) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "invalid_username"));
                            continue;
                        }
                        String nameLower = UsernameValidator.normalizeLower(displayName);

                        UUID premiumUuid = FastLoginImporter.parseFlexibleUuid(getString(rs, cols, "premium_uuid"));
                        UUID gameUuid = FastLoginImporter.parseFlexibleUuid(getString(rs, cols, "uuid"));
                        // The game uuid falls back first to the premium uuid, then to the offline
                        // uuid of the display name. For example, a row with an empty uuid but a
                        // premium uuid gets the premium uuid as its game uuid.
                        if (gameUuid == null) {
                            gameUuid = premiumUuid != null ? premiumUuid : AuthMeImporter.offlineUuid(displayName);
                        }
                        // Premium status rests only on having a parsed premium uuid, not on any
                        // flag column.
                        boolean isPremium = premiumUuid != null;

                        String rawAlgo = getString(rs, cols, "algo");
                        String rawHash = getString(rs, cols, "hashed_password");
                        String rawSalt = getString(rs, cols, "salt");

                        String normalizedHash = null;
                        HashAlgorithm hashAlgo = HashAlgorithm.NONE;
                        // The hash is normalized together with its salt and algorithm columns,
                        // then its algorithm is detected. A NONE result means no known algorithm
                        // matched, so the row is skipped rather than stored with a hash no login
                        // could pass.
                        if (rawHash != null && !rawHash.isBlank()) {
                            normalizedHash = normalizeLibreLoginHash(rawHash.strip(), rawSalt, rawAlgo);
                            hashAlgo = PasswordHasher.detectAlgorithm(normalizedHash, HashAlgorithm.NONE);
                            if (hashAlgo == HashAlgorithm.NONE) {
                                skippedInvalid++;
                                skippedDetails.add(new SkippedEntry(displayName, "unsupported_hash"));
                                continue;
                            }
                        } else if (!isPremium) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "missing_password"));
                            continue;
                        }

                        // joinedAt falls back to now and lastSeenAt falls back to joinedAt, so a
                        // row with neither column gets both set to now.
                        long joinedAt = parseTimestamp(rs, cols, "joined", now);
                        long lastSeenAt = parseTimestamp(rs, cols, "last_seen", joinedAt);
                        String rawIp = getString(rs, cols, "ip");
                        // Only a keyed hash of the stripped IP, made with the server HMAC key, is
                        // kept. A blank or absent IP stores null.
                        String ipHash = (rawIp == null || rawIp.isBlank()) ? null
                                : IpHmac.hashIp(secrets.hmacKey(), rawIp.strip());

                        String rawSecret = getString(rs, cols, "secret");
                        // The TOTP secret is encrypted with the server TOTP key before storing; a
                        // blank or absent secret means no TOTP.
                        String encryptedTotp = (rawSecret == null || rawSecret.isBlank()) ? null
                                : AesGcmCrypto.encrypt(secrets.totpKey(), rawSecret.strip());

                        String email = AuthMeImporter.normalizeEmail(getString(rs, cols, "email"));

                        if (dryRun) {
                            // Validate and bucket without writing; up to three
                            // existence lookups per row.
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

                        // importIfAbsent reports whether a row was written; false is counted as
                        // already_exists, whatever conflict the store found.
                        boolean inserted = accounts.importIfAbsent(
                                nameLower,
                                displayName,
                                gameUuid,
                                premiumUuid,
                                normalizedHash,
                                hashAlgo,
                                isPremium,
                                encryptedTotp,
                                email,
                                joinedAt,
                                lastSeenAt,
                                ipHash,
                                now
                        ).join();

                        if (inserted) {
                            imported++;
                        } else {
                            skippedExisting++;
                            skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                        }
                    }
                }
            } catch (SQLException e) {
                // Any SQL error ends the whole run; the future completes exceptionally and the
                // audit step below is never reached.
                throw new RuntimeException("LibreLogin import failed: " + e.getMessage(), e);
            }

            // The audit entry names the table actually read, with details such as
            // imported=3,skippedExisting=1,skippedInvalid=0. Dry runs write no audit entry.
            if (!dryRun) {
                audit.record(now, actor, "IMPORT_LIBRELOGIN", effectiveTable,
                        "imported=" + imported + ",skippedExisting=" + skippedExisting + ",skippedInvalid=" + skippedInvalid).join();
            }
            // The details are copied into an unmodifiable list before they leave the task.
            return new ImportReport(imported, skippedExisting, skippedInvalid, List.copyOf(skippedDetails));
        });
    }

    /**
     * Turns a LibreLogin hash, its salt column and its algorithm column
     * into a form {@link PasswordHasher} can verify, by delegating to
     * {@link PasswordHasher#normalizeLegacyHash}.
     */
    static String normalizeLibreLoginHash(String rawHash, @Nullable String rawSalt, @Nullable String rawAlgo) {
        return PasswordHasher.normalizeLegacyHash(rawHash, rawSalt, rawAlgo);
    }

    /**
     * Some LibreLogin deployments use {@code librepremium_data} instead of
     * {@code librelogin_data}. Probe for the requested name first; fall
     * back to whichever exists if not. If neither exists, or the probe
     * fails, return the requested name and let the query fail on it.
     */
    private static String resolveEffectiveTable(Connection conn, String requestedTable) {
        // The probe order is the requested name, then librepremium_data, then librelogin_data,
        // skipping a fallback equal to the request since that name was already probed. For
        // example, a request for librelogin_data on a database holding only librepremium_data
        // reads librepremium_data.
        try {
            if (tableExists(conn, requestedTable)) return requestedTable;
            if (!requestedTable.equalsIgnoreCase("librepremium_data")
                    && tableExists(conn, "librepremium_data")) return "librepremium_data";
            if (!requestedTable.equalsIgnoreCase("librelogin_data")
                    && tableExists(conn, "librelogin_data")) return "librelogin_data";
        } catch (SQLException ignored) {
            // Conservative — fall through to requested name.
        }
        return requestedTable;
    }

    /**
     * Matches case-insensitively over every base table the driver lists, with no catalog or schema
     * filter, so views never match but a table in any schema does.
     */
    static boolean tableExists(Connection conn, String tableName) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        try (ResultSet rs = meta.getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                String t = rs.getString("TABLE_NAME");
                if (t != null && t.equalsIgnoreCase(tableName)) return true;
            }
        }
        return false;
    }

    /**
     * Reads a timestamp column as epoch millis. Accepts numbers, SQL
     * timestamps, numeric strings, ISO-8601 instants and JDBC timestamp
     * strings; returns {@code fallback} when the column is missing, null,
     * non-positive or unparseable.
     */
    static long parseTimestamp(ResultSet rs, Set<String> cols, String name, long fallback) {
        if (!cols.contains(name)) return fallback;
        try {
            Object obj = rs.getObject(name);
            if (obj == null) return fallback;
            // Numbers are taken as epoch millis as they are; for example 0 or -5 return the
            // fallback, while 1500 returns 1500.
            if (obj instanceof Number num) {
                long v = num.longValue();
                return v > 0 ? v : fallback;
            }
            if (obj instanceof Timestamp ts) {
                long v = ts.getTime();
                return v > 0 ? v : fallback;
            }
            // Other types are parsed from their string form: plain digits first, then an ISO-8601
            // instant ending in a zone such as Z, then the JDBC yyyy-mm-dd hh:mm:ss[.f] form,
            // which Timestamp.valueOf reads in the JVM's default time zone.
            String s = obj.toString().strip();
            if (s.isEmpty()) return fallback;
            try {
                long v = Long.parseLong(s);
                return v > 0 ? v : fallback;
            } catch (NumberFormatException ignored) {}
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (Exception ignored) {}
            try {
                return Timestamp.valueOf(s).getTime();
            } catch (Exception ignored) {}
            return fallback;
        } catch (SQLException ignored) {
            return fallback;
        }
    }

    /**
     * JDBC numbers columns from 1. Labels are lowercased with the root locale so that rules like a
     * dotless i in some locales cannot change the names that get matched.
     */
    private static Set<String> columnNames(ResultSetMetaData meta) throws SQLException {
        Set<String> cols = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            cols.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return cols;
    }

    private static @Nullable String getString(ResultSet rs, Set<String> cols, String name) throws SQLException {
        // The name must be given in lowercase to match the set; the read itself uses JDBC's
        // case-insensitive label lookup.
        return cols.contains(name) ? rs.getString(name) : null;
    }

    private static String validateIdentifier(String table) {
        // Accepts 1 to 64 ASCII letters, digits and underscores; null is rejected as well.
        if (table == null || !table.matches("^[a-zA-Z0-9_]{1,64}$")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
