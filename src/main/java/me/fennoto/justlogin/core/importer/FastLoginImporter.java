/*
 * Reads a FastLogin-style table over JDBC and applies each row's premium flag to the account
 * matched by lowercase name. A premium row with a parsable UUID upgrades a matching account that
 * has no premium UUID, or creates a new premium account when no account has that name. A
 * non-premium row marks an account whose premium status is unset as not premium. Floodgate rows,
 * invalid names and rows that fit none of these cases are skipped with a reason. All overloads end
 * in one importFromJdbc, which runs asynchronously, writes one audit record unless it is a dry
 * run, and returns counts with skip details.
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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.service.MojangApiClient;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;

import org.jspecify.annotations.Nullable;

/**
 * Importer for FastLogin authentication tables.
 * This importer marks existing accounts as premium if their name matches a FastLogin record,
 * or creates new premium accounts if missing (if they are premium).
 */
public final class FastLoginImporter {

    /**
     * A skipped row: the stripped name or "<blank>", plus a reason code such as "uuid_conflict" or
     * "already_configured".
     */
    public record SkippedEntry(String username, String reason) {
    }

    /**
     * importedNew counts created accounts, updatedExisting counts accounts changed (or that a dry
     * run would change), and skipped counts the rest. The three-argument constructor gives an
     * empty detail list.
     */
    public record ImportReport(int importedNew, int updatedExisting, int skipped, List<SkippedEntry> skippedDetails) {
        public ImportReport(int importedNew, int updatedExisting, int skipped) {
            this(importedNew, updatedExisting, skipped, List.of());
        }
    }

    private FastLoginImporter() {
    }

    public static CompletableFuture<ImportReport> importFromSqlite(String sqlitePath, String tableName, AccountStore accounts, AuditStore audit, String actor, long now) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, actor, false, now);
    }

    public static CompletableFuture<ImportReport> importFromSqlite(String sqlitePath, String tableName, AccountStore accounts, AuditStore audit, String actor, boolean dryRun, long now) {
        return importFromJdbc("jdbc:sqlite:" + sqlitePath, null, null, tableName, accounts, audit, actor, dryRun, now);
    }

    /**
     * Same as the overload above with the last two parameters in the other order; it only
     * forwards.
     */
    public static CompletableFuture<ImportReport> importFromSqlite(String sqlitePath, String tableName, AccountStore accounts, AuditStore audit, String actor, long now, boolean dryRun) {
        return importFromSqlite(sqlitePath, tableName, accounts, audit, actor, dryRun, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(String jdbcUrl, @Nullable String user, @Nullable String password, String tableName, AccountStore accounts, AuditStore audit, String actor, long now) {
        return importFromJdbc(jdbcUrl, user, password, tableName, accounts, audit, actor, false, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(String jdbcUrl, @Nullable String user, @Nullable String password, String tableName, AccountStore accounts, AuditStore audit, String actor, long now, boolean dryRun) {
        return importFromJdbc(jdbcUrl, user, password, tableName, accounts, audit, actor, dryRun, now);
    }

    public static CompletableFuture<ImportReport> importFromJdbc(String jdbcUrl, @Nullable String user, @Nullable String password, String tableName, AccountStore accounts, AuditStore audit, String actor, boolean dryRun, long now) {
        // The name is validated on the caller's thread, so a bad table name throws directly rather
        // than through the future.
        String safeTable = validateIdentifier(tableName);

        return CompletableFuture.supplyAsync(() -> {
            int importedNew = 0;
            int updatedExisting = 0;
            int skipped = 0;
            List<SkippedEntry> skippedDetails = new ArrayList<>();

            // Credentials are used only when user is non-blank, and try-with-resources closes all
            // three resources.
            try (Connection conn = (user != null && !user.isBlank())
                    ? DriverManager.getConnection(jdbcUrl, user, password)
                    : DriverManager.getConnection(jdbcUrl);
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + safeTable)) {

                Set<String> cols = columnNames(rs.getMetaData());

                while (rs.next()) {
                    // Only the exact columns "name", "uuid", "premium" and "floodgate" are read; a
                    // missing column gives null or false.
                    String name = getString(rs, cols, "name");
                    String uuidStr = getString(rs, cols, "uuid");
                    // A missing column and an SQL NULL both read as false, so such a row is
                    // treated as non-premium.
                    boolean isPremium = getBoolean(rs, cols, "premium");
                    boolean isFloodgate = cols.contains("floodgate") && getBoolean(rs, cols, "floodgate");

                    if (name == null || name.isBlank()) {
                        skipped++;
                        skippedDetails.add(new SkippedEntry("<blank>", "missing_username"));
                        continue;
                    }
                    String displayName = name.strip();
                    // Floodgate rows are dropped before name validation.
                    if (isFloodgate) {
                        skipped++;
                        skippedDetails.add(new SkippedEntry(displayName, "floodgate_entry"));
                        continue;
                    }
                    // Uses the same 3-to-16 character pattern as the AuthMe import.
                    if (!UsernameValidator.isValid(displayName, AuthMeImporter.DEFAULT_USERNAME_PATTERN)) {
                        skipped++;
                        skippedDetails.add(new SkippedEntry(displayName, "invalid_username"));
                        continue;
                    }
                    String nameLower = UsernameValidator.normalizeLower(displayName);

                    // A null mojangUuid later blocks both a premium upgrade and account creation
                    // for this row.
                    UUID mojangUuid = parseFlexibleUuid(uuidStr);

                    // Rows are matched to accounts only by lowercase name; UUIDs are looked at
                    // only when creating an account.
                    Optional<Account> existing = accounts.findByNameLower(nameLower).join();
                    if (existing.isPresent()) {
                        Account acc = existing.get();
                        // An upgrade needs a premium row, a parsed UUID and an account without a
                        // premium UUID; an account that already has one falls through to
                        // "already_configured".
                        if (isPremium && mojangUuid != null && acc.premiumUuid() == null) {
                            // offlineUuid is case-sensitive, so the account's last name, its
                            // lowercase key and this row's name are each tried; the result goes to
                            // the store alongside the Mojang UUID.
                            boolean isOfflineUuid = acc.gameUuid().equals(AuthMeImporter.offlineUuid(acc.lastName()))
                                    || acc.gameUuid().equals(AuthMeImporter.offlineUuid(acc.nameLower()))
                                    || acc.gameUuid().equals(AuthMeImporter.offlineUuid(displayName));

                            if (dryRun) {
                                // A dry run counts the upgrade without any lookup, so it never
                                // reports premium_uuid_conflict.
                                updatedExisting++;
                            } else {
                                boolean applied = accounts.applyImportedFastLoginPremium(
                                        acc.id(),
                                        mojangUuid,
                                        isOfflineUuid,
                                        nameLower,
                                        displayName,
                                        now
                                ).join();
                                if (applied) {
                                    updatedExisting++;
                                } else {
                                    skipped++;
                                    skippedDetails.add(new SkippedEntry(displayName, "premium_uuid_conflict"));
                                }
                            }
                        } else if (!isPremium && acc.premium() == null) {
                            if (!dryRun) {
                                accounts.setPremiumStatus(acc.id(), false, false, now).join();
                            }
                            updatedExisting++;
                        } else {
                            // Reached when the account already has a premium UUID, its premium
                            // status is already set, or the premium row's UUID did not parse.
                            skipped++;
                            skippedDetails.add(new SkippedEntry(displayName, "already_configured"));
                        }
                    } else {
                        // When no account has the name, only a premium row with a parsed UUID can
                        // create one.
                        if (isPremium && mojangUuid != null) {
                            if (dryRun) {
                                // Dry-run conflict check: the UUID must not already be any
                                // account's game UUID or premium UUID.
                                boolean conflict = accounts.findByGameUuid(mojangUuid).join().isPresent()
                                        || accounts.findByPremiumUuid(mojangUuid).join().isPresent();
                                if (conflict) {
                                    skipped++;
                                    skippedDetails.add(new SkippedEntry(displayName, "uuid_conflict"));
                                } else {
                                    importedNew++;
                                }
                                continue;
                            }
                            // Passes the Mojang UUID in both UUID positions, a null hash with
                            // HashAlgorithm.NONE, true, and now for each time argument; false from
                            // the store is reported as uuid_conflict.
                            boolean ok = accounts.importIfAbsent(
                                    nameLower,
                                    displayName,
                                    mojangUuid,
                                    mojangUuid,
                                    null,
                                    HashAlgorithm.NONE,
                                    true,
                                    now,
                                    now,
                                    null,
                                    now
                            ).join();
                            if (ok) {
                                importedNew++;
                            } else {
                                skipped++;
                                skippedDetails.add(new SkippedEntry(displayName, "uuid_conflict"));
                            }
                        } else {
                            // Example: a premium row whose uuid is "xyz" gives
                            // "missing_mojang_uuid"; a non-premium row for an unknown name gives
                            // "cracked_without_account".
                            skipped++;
                            skippedDetails.add(new SkippedEntry(displayName,
                                    isPremium ? "missing_mojang_uuid" : "cracked_without_account"));
                        }
                    }
                }
            } catch (SQLException e) {
                // The future completes exceptionally; changes already made stay, and no audit
                // record is written.
                throw new RuntimeException("FastLogin import failed: " + e.getMessage(), e);
            }

            // One audit entry per completed non-dry run, with the table as target and the three
            // counts as detail.
            if (!dryRun) {
                audit.record(now, actor, "IMPORT_FASTLOGIN", safeTable,
                        "importedNew=" + importedNew + ",updatedExisting=" + updatedExisting + ",skipped=" + skipped).join();
            }
            return new ImportReport(importedNew, updatedExisting, skipped, List.copyOf(skippedDetails));
        });
    }

    /**
     * Parses UUID from String represented with dashes or without dashes.
     */
    static @Nullable UUID parseFlexibleUuid(@Nullable String raw) {
        // Example: "0123456789abcdef0123456789abcdef" (32 characters, no dash) goes to
        // MojangApiClient.parseUndashedUuid, while a dashed form goes to UUID.fromString. Null,
        // blank input and any IllegalArgumentException from either parse all give null.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String s = raw.strip();
        try {
            if (s.length() == 32 && !s.contains("-")) {
                return MojangApiClient.parseUndashedUuid(s);
            }
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Labels are lowercased with Locale.ROOT, starting from JDBC column index 1, so the lookups
     * below use lowercase names.
     */
    private static Set<String> columnNames(ResultSetMetaData meta) throws SQLException {
        Set<String> cols = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            cols.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return cols;
    }

    private static @Nullable String getString(ResultSet rs, Set<String> cols, String name) throws SQLException {
        return cols.contains(name) ? rs.getString(name) : null;
    }

    /**
     * True only when the column exists and JDBC reads it as true; an SQL NULL reads as false.
     */
    private static boolean getBoolean(ResultSet rs, Set<String> cols, String name) throws SQLException {
        return cols.contains(name) && rs.getBoolean(name);
    }

    /**
     * The table name is concatenated into the SELECT text, so it is limited to 1 to 64 letters,
     * digits or underscores before any connection opens.
     */
    private static String validateIdentifier(String table) {
        if (table == null || !table.matches("^[a-zA-Z0-9_]{1,64}$")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        return table;
    }
}
