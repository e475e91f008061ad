package me.fennoto.justlogin.core.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

/**
 * Forward-only schema migrations. Versions are append-only: never edit a shipped
 * version, only add new ones. Progress is tracked in {@code <prefix>schema}.
 */
public final class Migrations {

    private Migrations() {}

    /** Table-name prefix, the same on all dialects. */
    public static final String PREFIX = "justlogin_";

    /** Full table name for {@code suffix}, under the shared {@link #PREFIX}. */
    public static String table(String suffix) {
        // Example: "backup_codes" gives "justlogin_backup_codes".
        return PREFIX + suffix;
    }

    /**
     * Element i is version i + 1. Reordering or inserting in the middle would make existing
     * databases skip or re-run DDL.
     */
    private static final List<List<String>> VERSIONS = List.of(
            // ---- version 1: initial schema (one statement per element) ----
            List.of(
                    """
                    CREATE TABLE {P}accounts (
                      id {ID},
                      name_lower VARCHAR(32) NOT NULL UNIQUE,
                      last_name VARCHAR(32) NOT NULL,
                      game_uuid VARCHAR(36) NOT NULL UNIQUE,
                      premium_uuid VARCHAR(36) NULL UNIQUE,
                      password_hash VARCHAR(512) NULL,
                      hash_algo VARCHAR(32) NOT NULL,
                      premium INT NULL,
                      premium_pending INT NOT NULL DEFAULT 0,
                      totp_secret VARCHAR(512) NULL,
                      totp_last_step BIGINT NOT NULL DEFAULT -1,
                      force_password_change INT NOT NULL DEFAULT 0,
                      registered_at BIGINT NOT NULL,
                      last_login_at BIGINT NOT NULL,
                      last_ip_hash VARCHAR(128) NULL,
                      updated_at BIGINT NOT NULL
                    )""",
                    """
                    CREATE TABLE {P}backup_codes (
                      id {ID},
                      account_id BIGINT NOT NULL,
                      code_hash VARCHAR(128) NOT NULL,
                      used INT NOT NULL DEFAULT 0,
                      created_at BIGINT NOT NULL,
                      FOREIGN KEY (account_id) REFERENCES {P}accounts(id) ON DELETE CASCADE
                    )""",
                    "CREATE INDEX {P}backup_codes_acc ON {P}backup_codes (account_id)",
                    """
                    CREATE TABLE {P}sessions (
                      account_id BIGINT NOT NULL PRIMARY KEY,
                      ip_hash VARCHAR(128) NOT NULL,
                      expires_at BIGINT NOT NULL,
                      FOREIGN KEY (account_id) REFERENCES {P}accounts(id) ON DELETE CASCADE
                    )""",
                    "CREATE INDEX {P}sessions_expires ON {P}sessions (expires_at)",
                    """
                    CREATE TABLE {P}audit_log (
                      id {ID},
                      timestamp BIGINT NOT NULL,
                      actor VARCHAR(64) NOT NULL,
                      action VARCHAR(64) NOT NULL,
                      target VARCHAR(64) NOT NULL,
                      details VARCHAR(255) NULL
                    )""",
                    "CREATE INDEX {P}audit_log_ts ON {P}audit_log (timestamp)",
                    "CREATE INDEX {P}audit_log_target ON {P}audit_log (target)"
            ),
            // ---- version 2: recovery support ----
            // email is optional; recovery_code_hash/expiry track the reset code.
            List.of(
                    "ALTER TABLE {P}accounts ADD COLUMN email VARCHAR(254) NULL",
                    "ALTER TABLE {P}accounts ADD COLUMN recovery_code_hash VARCHAR(128) NULL",
                    "ALTER TABLE {P}accounts ADD COLUMN recovery_expires_at BIGINT NOT NULL DEFAULT 0",
                    "CREATE INDEX {P}accounts_email ON {P}accounts (email)"
            ),
            // ---- version 3: persist the skin ----
            // The columns cache the last-resolved textures property, the player it
            // came from and when it was last updated. NULL skin_value = nothing
            // captured yet.
            List.of(
                    "ALTER TABLE {P}accounts ADD COLUMN skin_owner VARCHAR(32) NULL",
                    "ALTER TABLE {P}accounts ADD COLUMN skin_value TEXT NULL",
                    "ALTER TABLE {P}accounts ADD COLUMN skin_signature TEXT NULL",
                    "ALTER TABLE {P}accounts ADD COLUMN skin_updated_at BIGINT NOT NULL DEFAULT 0"
            )
    );

    public static int latestVersion() {
        return VERSIONS.size();
    }

    /** Apply all pending migrations; returns the resulting schema version. */
    public static int migrate(Database db) throws SQLException {
        return migrate(db, VERSIONS.size());
    }

    /**
     * Apply migrations up to and including {@code target} (capped at the latest
     * version); returns the resulting schema version.
     */
    public static int migrate(Database db, int target) throws SQLException {
        // One connection serves the whole sequence, on the caller's thread.
        return db.call(c -> {
            ensureVersionTable(c);
            int current = currentVersion(c);
            // Each version runs in its own transaction, so a failure leaves the schema at the last
            // completed version. A target at or below the current version applies nothing.
            for (int v = current + 1; v <= Math.min(target, VERSIONS.size()); v++) {
                int version = v;
                // MariaDB commits DDL implicitly, so only the version insert is truly
                // transactional there. executeIdempotentDdl absorbs DDL that already committed.
                Database.transaction(c, tx -> {
                    for (String sql : VERSIONS.get(version - 1)) {
                        executeIdempotentDdl(tx, dialect(sql, db.dialect()));
                    }
                    try (PreparedStatement ps = tx.prepareStatement(
                            "INSERT INTO " + table("schema") + " (version) VALUES (?)")) {
                        ps.setInt(1, version);
                        ps.executeUpdate();
                    }
                    return null;
                });
            }
            // Re-read so the result reflects what is actually stored.
            return currentVersion(c);
        });
    }

    private static void ensureVersionTable(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // Runs outside any transaction; IF NOT EXISTS makes it harmless on every start.
            st.execute("CREATE TABLE IF NOT EXISTS " + table("schema") + " (version INT NOT NULL PRIMARY KEY)");
        }
    }

    private static int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM " + table("schema"))) {
            // MAX over an empty table is NULL, which getInt reads as 0, so a fresh database starts
            // at version 0.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Run a DDL statement, treating "already applied" errors as success. This
     * makes migrations safe against a retry: if a version's DDL commits but the
     * {@code <prefix>schema} bookkeeping insert then fails, the next
     * {@link #migrate} re-runs the whole version — matching "duplicate column"/
     * "duplicate key name"/"already exists" messages from already-created
     * objects must not brick startup.
     */
    private static void executeIdempotentDdl(Connection tx, String sql) throws SQLException {
        try (Statement st = tx.createStatement()) {
            st.execute(sql);
            return;
        } catch (SQLException e) {
            // Matching is on the lower-cased message. A null message never matches, so the error
            // is rethrown.
            String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            if (msg.contains("duplicate column")
                    || msg.contains("duplicate key name")     // MariaDB/MySQL index collision
                    || msg.contains("already exists")) {      // SQLite index collision
                return; // previously-applied partial run — idempotent success
            }
            throw e;
        }
    }

    private static String dialect(String sql, DbConfig.Dialect dialect) {
        // Example: "{P}accounts" becomes "justlogin_accounts". {ID} becomes each dialect's
        // auto-increment primary key.
        String s = sql.replace("{P}", PREFIX);
        return switch (dialect) {
            case SQLITE -> s.replace("{ID}", "INTEGER PRIMARY KEY AUTOINCREMENT").replace("{BLOB}", "BLOB");
            case MARIADB -> s.replace("{ID}", "BIGINT PRIMARY KEY AUTO_INCREMENT").replace("{BLOB}", "LONGBLOB");
        };
    }
}
