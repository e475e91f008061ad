package me.fennoto.justlogin.core.importer;

import java.sql.Connection;
import java.sql.SQLException;

import me.fennoto.justlogin.core.MariaDb;
import me.fennoto.justlogin.core.storage.DbConfig;
import me.fennoto.justlogin.core.storage.SqlFunction;

/**
 * ImportersTest through the mysql path: each source table lives in a database of its own on the
 * MariaDB server, read as {@code /jl import <type> mysql …} reads it, into storage on MariaDB.
 */
class ImportersMariaDbTest extends ImportersTest implements MariaDb.Variant {

    @Override
    protected DbConfig dbConfig() throws SQLException {
        return MariaDb.storage(this);
    }

    @Override
    protected MigrationScanner.DetectedSource source(MigrationScanner.SourceType type, String create,
                                                     SqlFunction<Connection, Void> fill) throws Exception {
        String database = MariaDb.freshDatabase(this, "source");
        try (Connection c = MariaDb.connect(database)) {
            // SQLite numbers an INTEGER PRIMARY KEY by itself; MariaDB needs AUTO_INCREMENT.
            c.createStatement().executeUpdate(create.replace("INTEGER PRIMARY KEY", "INTEGER PRIMARY KEY AUTO_INCREMENT"));
            fill.apply(c);
        }
        return MigrationScanner.DetectedSource.mysql(type, MariaDb.HOST, MariaDb.PORT, database, MariaDb.USER,
                MariaDb.PASSWORD, create.split(" ")[2]);
    }
}
