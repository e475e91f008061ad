/*
 * Runs one test per DbConfig.Dialect. It picks a SQLite file in a temporary directory or the
 * MariaDB helper, then migrates twice and tries the session upsert on the same Database.
 */
package me.fennoto.justlogin.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import me.fennoto.justlogin.core.MariaDb;
import me.fennoto.justlogin.core.model.HashAlgorithm;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The storage code that differs by dialect, on each: migration DDL and its re-run, the session upsert. */
class DialectStorageTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(DbConfig.Dialect.class)
    void migrationsRunTwiceAndSessionsUpsert(DbConfig.Dialect dialect) throws Exception {
        // The TempDir is new for each invocation, so the SQLite run always starts from an empty
        // file.
        DbConfig config = dialect == DbConfig.Dialect.SQLITE ? DbConfig.sqlite(dir.resolve("j.db"), 2) : MariaDb.storage(this);
        try (Database db = new Database(config)) {
            // migrate returns the version it ends at. That must be the latest both on a fresh
            // database and after the bookkeeping rows are deleted.
            assertEquals(Migrations.latestVersion(), Migrations.migrate(db));
            // Versions whose DDL is in place but whose bookkeeping row is lost run again harmlessly.
            db.call(c -> c.createStatement().executeUpdate("DELETE FROM " + Migrations.table("schema")));
            assertEquals(Migrations.latestVersion(), Migrations.migrate(db));

            long id = new AccountStore(db).createAccount("steve", "Steve", UUID.randomUUID(), null, null,
                    HashAlgorithm.NONE, null, false, 1, null).join().id();
            SessionStore sessions = new SessionStore(db);
            sessions.upsert(id, "ip-a", 100).join();
            // A second upsert for the same account replaces the first row, so ip-a stops matching
            // and the expiry becomes 200.
            sessions.upsert(id, "ip-b", 200).join();
            // The third argument is the current time. At 50, the old ip-a row (expiring at 100)
            // would still be valid, so an empty result shows that the row was replaced and not
            // added.
            assertTrue(sessions.findValid(id, "ip-a", 50).join().isEmpty());
            // At time 150 the ip-b row, expiring at 200, is still valid.
            assertEquals(200, sessions.findValid(id, "ip-b", 150).join().orElseThrow().expiresAt());
        }
    }
}
