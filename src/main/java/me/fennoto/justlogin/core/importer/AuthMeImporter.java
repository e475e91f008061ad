/*
 * Reads every row of an AuthMe-style account table over JDBC and turns each one into an account
 * insert or into a counted skip with a reason. Columns are found by lowercase label, and several
 * spellings are accepted for each field, so one loop handles differing schemas. Each row goes
 * through name checks, hash detection and UUID selection in that order. IPs are HMAC-hashed and
 * TOTP secrets encrypted with ServerSecrets keys before they reach the AccountStore. All overloads
 * end in one importFromJdbc, which runs asynchronously, writes one audit record unless it is a dry
 * run, and returns an ImportReport.
 */
package me.fennoto.justlogin.core.importer;

import java.nio.charset.StandardCharsets;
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
import java.util.regex.Pattern;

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
 * Importer for AuthMe account tables, read over JDBC (SQLite or another database).
 */
public final class AuthMeImporter {

    /**
     * Allowed username regex pattern (Minecraft-safe format).
     */
    public static final Pattern DEFAULT_USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");

    /**
     * One skipped row: the stripped display name, or "<blank>" when the row had no name, plus a
     * reason code such as "invalid_username" or "already_exists".
     */
    public record SkippedEntry(String username, String reason) {
    }

    /**
     * Totals for one run; in a dry run, imported and skippedExisting come from lookups, not
     * writes. The three-argument constructor gives an empty detail list.
     */
    public record ImportReport(int imported, int skippedExisting, int skippedInvalid, List<SkippedEntry> skippedDetails) {
        public ImportReport(int imported, int skippedExisting, int skippedInvalid) {
            this(imported, skippedExisting, skippedInvalid, List.of());
        }
    }

    private AuthMeImporter() {
    }

    public static CompletableFuture<ImportReport> importFromSqlite(String sqlitePath, String tableName, AccountStore accounts, AuditStore audit, ServerSecrets secrets, String actor, long now) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, false, now);
    }

    /**
     * Builds a "jdbc:sqlite:" URL from the file path and connects without credentials.
     */
    public static CompletableFuture<ImportReport> importFromSqlite(String sqlitePath, String tableName, AccountStore accounts, AuditStore audit, ServerSecrets secrets, String actor, boolean dryRun, long now) {
        return importFromJdbc("jdbc:sqlite:" + sqlitePath, null, null, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    /**
     * Same as the overload above with the last two parameters in the other order; it only
     * forwards.
     */
    public static CompletableFuture<ImportReport> importFromSqlite(String sqlitePath, String tableName, AccountStore accounts, AuditStore audit, ServerSecrets secrets, String actor, long now, boolean dryRun) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(String jdbcUrl, @Nullable String user, @Nullable String password, String tableName, AccountStore accounts, AuditStore audit, ServerSecrets secrets, String actor, long now) {
        return importFromJdbc(jdbcUrl, user, password, tableName, accounts, audit, secrets, actor, false, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(String jdbcUrl, @Nullable String user, @Nullable String password, String tableName, AccountStore accounts, AuditStore audit, ServerSecrets secrets, String actor, long now, boolean dryRun) {
        return importFromJdbc(jdbcUrl, user, password, tableName, accounts, audit, secrets, actor, dryRun, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(String jdbcUrl, @Nullable String user, @Nullable String password, String tableName, AccountStore accounts, AuditStore audit, ServerSecrets secrets, String actor, boolean dryRun, long now) {
        // The table name is checked here, on the caller's thread, so a bad name throws
        // IllegalArgumentException directly instead of failing the returned future.
        String safeTable = validateIdentifier(tableName);

        // supplyAsync with no executor runs on the common ForkJoinPool; every store call below is
        // joined, so that worker thread blocks for the whole import.
        return CompletableFuture.supplyAsync(() -> {
            int imported = 0;
            int skippedExisting = 0;
            int skippedInvalid = 0;
            List<SkippedEntry> skippedDetails = new ArrayList<>();

            // Credentials are used only when user is non-blank; otherwise the URL alone must carry
            // any login. Try-with-resources closes the result set, statement and connection even
            // when a row throws.
            try (Connection conn = (user != null && !user.isBlank())
                    ? DriverManager.getConnection(jdbcUrl, user, password)
                    : DriverManager.getConnection(jdbcUrl);
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + safeTable)) {

                // Lowercased labels of the result columns, so getString can test whether an
                // optional column exists before reading it.
                Set<String> cols = columnNames(rs.getMetaData());

                while (rs.next()) {
                    // Candidates are tried in order and the first non-blank one wins; for example,
                    // a blank username and a name of "Alex" give "Alex". Values are not stripped
                    // yet.
                    String username = firstNonBlank(
                            getString(rs, cols, "username"),
                            getString(rs, cols, "name"),
                            getString(rs, cols, "nick")
                    );
                    String realname = firstNonBlank(
                            getString(rs, cols, "realname"),
                            getString(rs, cols, "real_name")
                    );
                    String passwordHash = firstNonBlank(
                            getString(rs, cols, "password"),
                            getString(rs, cols, "pass"),
                            getString(rs, cols, "hash")
                    );
                    // The salt is passed as-is, possibly null, into hash normalization.
                    String rawSalt = getString(rs, cols, "salt");

                    // A row is rejected only when both username and realname are blank; either one
                    // alone is enough to continue.
                    if ((username == null || username.isBlank()) && (realname == null || realname.isBlank())) {
                        skippedInvalid++;
                        skippedDetails.add(new SkippedEntry("<blank>", "missing_username"));
                        continue;
                    }

                    // "realname" is preferred as the display name, "username" otherwise.
                    // The lookup key comes from "username" when present, else from the display name.
                    String displayName = (realname != null && !realname.isBlank()) ? realname.strip() : username.strip();
                    // Example: username "steve" and realname "Steve" give display "Steve" and key
                    // source "steve"; with only realname "Steve", both are "Steve".
                    String nameKeySource = (username != null && !username.isBlank()) ? username.strip() : displayName;

                    // Both names must fit the pattern of 3 to 16 letters, digits or underscores,
                    // so a realname of "Steve Jobs" rejects the row even when username is valid.
                    if (!UsernameValidator.isValid(displayName, DEFAULT_USERNAME_PATTERN) || !UsernameValidator.isValid(nameKeySource, DEFAULT_USERNAME_PATTERN)) {
                        skippedInvalid++;
                        skippedDetails.add(new SkippedEntry(displayName, "invalid_username"));
                        continue;
                    }

                    String nameLower = UsernameValidator.normalizeLower(nameKeySource);
                    // An absent or unparsable premium UUID becomes null rather than failing the
                    // row.
                    UUID premiumUuid = FastLoginImporter.parseFlexibleUuid(firstNonBlank(
                            getString(rs, cols, "premiumuuid"),
                            getString(rs, cols, "premium_uuid")));
                    // Null, not false, when there is no premium UUID, so these accounts are stored
                    // with premium status unset.
                    Boolean isPremium = premiumUuid != null ? Boolean.TRUE : null;

                    String normalizedHash = null;
                    HashAlgorithm algo = HashAlgorithm.NONE;

                    // A present hash must be recognized after normalization with the salt. A row
                    // with no hash is still kept when it has a premium UUID, and is then stored
                    // with a null hash and HashAlgorithm.NONE.
                    if (passwordHash != null && !passwordHash.isBlank()) {
                        normalizedHash = PasswordHasher.normalizeLegacyHash(
                                passwordHash.strip(), rawSalt, null);
                        algo = PasswordHasher.detectAlgorithm(
                                normalizedHash, HashAlgorithm.NONE);
                        // NONE is both the fallback passed to detectAlgorithm and the sign that no
                        // supported algorithm matched.
                        if (algo == HashAlgorithm.NONE) {
                            skippedInvalid++;
                            skippedDetails.add(new SkippedEntry(displayName, "unsupported_hash"));
                            continue;
                        }
                    } else if (premiumUuid == null) {
                        skippedInvalid++;
                        skippedDetails.add(new SkippedEntry(displayName, "missing_password"));
                        continue;
                    }

                    UUID explicitUuid = FastLoginImporter.parseFlexibleUuid(firstNonBlank(
                            getString(rs, cols, "uuid"),
                            getString(rs, cols, "playeruuid")));

                    UUID gameUuid;
                    if (explicitUuid != null) {
                        // offlineUuid is case-sensitive, so both the display form and the
                        // lowercase key are checked. For example, an explicit UUID equal to
                        // offlineUuid("Steve"), with a premium UUID present, is replaced by the
                        // premium UUID; any other explicit UUID is kept.
                        boolean isSyntheticOffline = explicitUuid.equals(offlineUuid(displayName))
                                || explicitUuid.equals(offlineUuid(nameLower));
                        gameUuid = (premiumUuid != null && isSyntheticOffline) ? premiumUuid : explicitUuid;
                    } else {
                        // Without an explicit UUID, the premium UUID is preferred, else the
                        // offline UUID of the display name.
                        gameUuid = premiumUuid != null ? premiumUuid : offlineUuid(displayName);
                    }

                    // The column "regdate" is preferred; otherwise "reg_date" is passed even when
                    // absent. regDate is computed first because it is handed to the last-login
                    // parse, while now is handed to this one.
                    long regDate = LibreLoginImporter.parseTimestamp(rs, cols, cols.contains("regdate") ? "regdate" : "reg_date", now);
                    long lastLogin = LibreLoginImporter.parseTimestamp(rs, cols, cols.contains("lastlogin") ? "lastlogin" : "last_login", regDate);

                    String rawIp = firstNonBlank(
                            getString(rs, cols, "ip"),
                            getString(rs, cols, "lastip"),
                            getString(rs, cols, "regip")
                    );
                    // Only the HMAC of the stripped address under the server HMAC key reaches the
                    // store; rawIp itself is not passed on.
                    String ipHash = (rawIp != null && !rawIp.isBlank()) ? IpHmac.hashIp(secrets.hmacKey(), rawIp.strip()) : null;

                    String email = normalizeEmail(firstNonBlank(
                            getString(rs, cols, "email"),
                            getString(rs, cols, "mail")
                    ));

                    String rawTotp = firstNonBlank(
                            getString(rs, cols, "totp"),
                            getString(rs, cols, "totpkey"),
                            getString(rs, cols, "secret")
                    );
                    // The stripped TOTP secret is passed on only in encrypted form, under the
                    // server TOTP key.
                    String encryptedTotp = (rawTotp != null && !rawTotp.isBlank())
                            ? AesGcmCrypto.encrypt(secrets.totpKey(), rawTotp.strip())
                            : null;

                    // A dry run only looks up: a row counts as existing if its name key, game UUID
                    // or premium UUID is already stored. Nothing is written, so two rows with the
                    // same name in the table both count as imported.
                    if (dryRun) {
                        boolean exists = accounts.findByNameLower(nameLower).join().isPresent()
                                || accounts.findByGameUuid(gameUuid).join().isPresent()
                                || (premiumUuid != null && accounts.findByPremiumUuid(premiumUuid).join().isPresent());
                        if (exists) {
                            skippedExisting++;
                            skippedDetails.add(new SkippedEntry(displayName, "already_exists"));
                        } else {
                            imported++;
                        }
                        continue;
                    }

                    // The store decides whether the account is absent; false is counted as an
                    // existing-account skip.
                    boolean inserted = accounts.importIfAbsent(
                                    nameLower,
                                    displayName,
                                    gameUuid,
                                    premiumUuid,
                                    normalizedHash,
                                    algo,
                                    isPremium,
                                    encryptedTotp,
                                    email,
                                    regDate,
                                    lastLogin,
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
            } catch (SQLException e) {
                // Wrapping makes the future complete exceptionally; rows inserted before the
                // failure stay inserted and no audit record is written.
                throw new RuntimeException("AuthMe import failed: " + e.getMessage(), e);
            }

            // The audit entry is written once per completed non-dry run, with the table name as
            // target and the three counts as detail.
            if (!dryRun) {
                audit.record(now, actor, "IMPORT_AUTHME", safeTable,
                        "imported=" + imported
                                + ",skippedExisting=" + skippedExisting
                                + ",skippedInvalid=" + skippedInvalid).join();
            }
            // List.copyOf gives the report an unmodifiable copy of the detail list.
            return new ImportReport(imported, skippedExisting, skippedInvalid, List.copyOf(skippedDetails));
        });
    }

    /**
     * Name-based type 3 (MD5) UUID of "OfflinePlayer:" plus the name, in UTF-8. The same exact
     * string always gives the same UUID, but "Steve" and "steve" give different ones.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static @Nullable String normalizeEmail(@Nullable String rawEmail) {
        if (rawEmail == null || rawEmail.isBlank()) {
            return null;
        }
        String trimmed = rawEmail.strip();
        if (trimmed.equalsIgnoreCase("your@email.com") || trimmed.equalsIgnoreCase("null")) {
            return null;
        }
        if (!trimmed.contains("@") || trimmed.length() > 254) {
            return null;
        }
        return trimmed;
    }

    /**
     * JDBC column indexes start at 1. Labels are lowercased with Locale.ROOT so the result does
     * not depend on the default locale.
     */
    private static Set<String> columnNames(ResultSetMetaData meta) throws SQLException {
        Set<String> cols = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            cols.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return cols;
    }

    /**
     * Returns null for a column the table lacks instead of throwing; the read by name relies on
     * JDBC matching labels case-insensitively.
     */
    private static @Nullable String getString(ResultSet rs, Set<String> cols, String name) throws SQLException {
        return cols.contains(name) ? rs.getString(name) : null;
    }

    /**
     * Returns the first candidate that is non-null and not blank, unchanged and not stripped, or
     * null if there is none.
     */
    static @Nullable String firstNonBlank(@Nullable String... candidates) {
        for (String c : candidates) {
            if (c != null && !c.isBlank()) {
                return c;
            }
        }
        return null;
    }

    /**
     * The table name is concatenated into the SELECT text rather than bound, so it is limited to 1
     * to 64 letters, digits or underscores; for example, "authme" passes and "auth.me" throws.
     */
    private static String validateIdentifier(String table) {
        if (table == null || !table.matches("^[a-zA-Z0-9_]{1,64}$")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
