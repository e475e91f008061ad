package me.fennoto.justlogin.core;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justlogin.core.storage.DbConfig;

import org.junit.jupiter.api.BeforeAll;

/**
 * The MariaDB server of the MariaDB test variants, named as {@code user:password@host:port} by the
 * system property {@code justlogin.test.mariadb} or the environment variable
 * {@code JUSTLOGIN_TEST_MARIADB} (.ci/run sets it). Without either, those tests are skipped.
 * The user needs all privileges on databases named {@code jltest…}.
 */
public final class MariaDb {

    private static final String SPEC = System.getProperty("justlogin.test.mariadb",
            System.getenv("JUSTLOGIN_TEST_MARIADB"));
    public static final String USER;
    public static final String PASSWORD;
    public static final String HOST;
    public static final int PORT;
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    static {
        String spec = SPEC == null ? ":@:0" : SPEC;
        int at = spec.lastIndexOf('@');
        int colon = spec.indexOf(':');
        int lastColon = spec.lastIndexOf(':');
        USER = spec.substring(0, colon);
        PASSWORD = spec.substring(colon + 1, at);
        HOST = spec.substring(at + 1, lastColon);
        PORT = Integer.parseInt(spec.substring(lastColon + 1));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> CREATED.forEach(MariaDb::drop)));
    }

    private MariaDb() {}

    /** Test classes that implement it are skipped as a whole when no server is named. */
    public interface Variant {
        @BeforeAll
        static void needsServer() {
            assumeServer();
        }
    }

    private static void assumeServer() {
        assumeTrue(SPEC != null, "no MariaDB server named (JUSTLOGIN_TEST_MARIADB)");
    }

    /**
     * An empty database named after {@code owner}'s class and {@code role}, replacing the one made
     * before for the same owner and role; dropped when the JVM ends.
     */
    public static String freshDatabase(Object owner, String role) throws SQLException {
        assumeServer();
        String name = ("jltest_" + owner.getClass().getSimpleName() + "_" + role + "_" + ProcessHandle.current().pid())
                .toLowerCase();
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + name);
            st.execute("CREATE DATABASE " + name);
        }
        CREATED.add(name);
        return name;
    }

    /** A fresh database for the services of {@code owner} (see {@link CoreTestBase#dbConfig()}). */
    public static DbConfig storage(Object owner) throws SQLException {
        return new DbConfig(DbConfig.Dialect.MARIADB, null, HOST, PORT, freshDatabase(owner, "store"), USER,
                PASSWORD, 4, "");
    }

    public static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + database, USER, PASSWORD);
    }

    private static void drop(String database) {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database);
        } catch (SQLException ignored) {
            // The next run replaces it.
        }
    }
}
