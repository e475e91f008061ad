/*
 * Holds the connection settings that Database reads to build its JDBC URL, using dialect to pick
 * SQLite or MariaDB. The factories fill the MariaDB-only fields with empty strings and port 0.
 */
package me.fennoto.justlogin.core.storage;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Connection details for {@link Database}. */
public record DbConfig(
        Dialect dialect,
        @Nullable Path sqliteFile,   // null => :memory:
        String host,
        int port,
        String database,
        String user,
        String password,
        int poolSize,
        String sslMode
) {

    public enum Dialect { SQLITE, MARIADB }

    /**
     * poolSize sets both the connection pool size and the Database thread count.
     */
    public static DbConfig sqlite(Path file, int poolSize) {
        return new DbConfig(Dialect.SQLITE, file, "", 0, "", "", "", poolSize, "");
    }

    /** In-memory SQLite database. */
    public static DbConfig memory() {
        // The pool size of 1 matches Database, which pins in-memory SQLite to one connection
        // because each ":memory:" connection opens its own empty database.
        return new DbConfig(Dialect.SQLITE, null, "", 0, "", "", "", 1, "");
    }
}
