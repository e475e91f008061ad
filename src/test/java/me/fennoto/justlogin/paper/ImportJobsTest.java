/*
 * Tests `/jl import`, run from the console, against the databases of other login plug-ins. source
 * writes a plug-in's folder under plugins/ with a config file that selects SQLite and a database
 * holding its table. writeAllSources does this once for each supported plug-in, giving eight valid
 * accounts plus one AuthMe row whose password is not a hash. After each import, stored() reads
 * this plugin's own SQLite account table directly, so tests check exact lower-case names and hash
 * algorithms rather than only console lines. The MariaDB test starts a separate console server in
 * its own class loader, so the plugin must find its JDBC driver through its own libraries.
 */
package me.fennoto.justlogin.paper;

import static me.fennoto.justlogin.core.CoreTestBase.IP;
import static me.fennoto.justlogin.core.CoreTestBase.PW;
import static me.fennoto.justlogin.core.CoreTestBase.hex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import me.fennoto.justlogin.core.MariaDb;
import me.fennoto.justlogin.core.importer.AuthMeImporter;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.junit.jupiter.api.Test;

/** The import jobs of /jl import, run from the console on other plug-ins' SQLite files under plugins/. */
class ImportJobsTest extends PluginTest {

    /**
     * Prefix for sha(). The segment between the second and third dollar signs is the same text
     * that sha() appends before its outer hash.
     */
    private static final String SHA = "$SHA$feedc0de$";

    @Test
    void scanListsEverySourceAndRemindsAdminsAtLogin() throws Exception {
        writeAllSources();
        start("login.ui=command");
        // The bare command only scans: it finds all eight databases written by writeAllSources.
        send("/jl import", "\\[console\\].*Found 8 auth database");
        for (String source : new String[] {"AuthMe SQLite \\(authme.db, table=authme\\)",
                "LibreLogin SQLite \\(user-data.db", "LoginSecurity SQLite \\(LoginSecurity.db", "nLogin SQLite \\(nlogin.db",
                "OpeNLogin SQLite \\(accounts.db", "LimboAuth SQLite \\(limboauth.db", "Authy SQLite \\(data.db",
                "FastLogin SQLite \\(FastLogin.db, table=premium\\)"}) {
            server.awaitLine("\\[console\\] +- " + source);
        }
        // The scan ends with its action line for importing everything or doing a test run.
        server.awaitLine("\\[console\\] \\[Import all\\] \\[Test run\\]");

        // An operator joining later gets the same scan result as a reminder at login.
        send("op Boss", "Made Boss");
        joinRegistered("Boss", "Sup3r-secret");
        server.awaitLine("Boss .*Found 8 auth database");
    }

    @Test
    void autoImportDryRunThenEverySourceAndLogin() throws Exception {
        writeAllSources();
        start("login.ui=command");
        // Auto mode imports from every source it found, in the order shown, and the dry-run flag
        // is echoed in the header.
        send("/jl import auto --dry-run", "Importing from AuthMe \\+ LibreLogin \\+ LoginSecurity \\+ nLogin \\+ OpeNLogin"
                + " \\+ LimboAuth \\+ Authy \\+ FastLogin \\(auto \\(--dry-run\\)\\)");
        // Eight imported and one skipped: the AuthMe row whose password is not a hash is the
        // invalid one.
        server.awaitLine("\\[console\\].*Import finished: 8 imported, 0 updated, 0 already present, 1 skipped as invalid");
        server.awaitLine("\\[console\\].*Report saved to plugins/JustLogin/import-report-");
        // The dry run still writes a report but stores no accounts.
        assertEquals(Map.of(), stored());

        send("/jl import auto", "\\[console\\].*Import finished: 8 imported, 0 updated, 0 already present, 1 skipped");
        // Keeps only the report file name from the console line, for example
        // import-report-123.txt.
        String file = server.awaitLine("Report saved to").replaceAll(".*(import-report-\\d+\\.txt).*", "$1");
        String report = Files.readString(dir.resolve("plugins/JustLogin/" + file));
        // The report header records who ran the import and whether it was a dry run.
        assertTrue(report.contains("actor: CONSOLE\ndryRun: false\n"), report);
        // The skipped row is listed by source and name, separated by tabs.
        assertTrue(report.contains("\nAuthMe\tBroken\t"), report);
        // Keys are lower-cased names. The salted SHA-256 rows come out as SHA256, every bcrypt
        // version as BCRYPT, and the FastLogin row, which has no password, as NONE.
        assertEquals(Map.of("alex", "SHA256", "authy_al", "BCRYPT", "libre", "SHA256", "limbo", "BCRYPT",
                "nora", "BCRYPT", "notch", "NONE", "olga", "SHA256", "secure", "BCRYPT"), stored());

        send("join Alex ip=" + IP, "Alex .*/login");
        // An imported SHA256 hash accepts the original password.
        send("Alex /login " + PW, "Alex .*Logged in. Welcome back, Alex");
        // After that login the status shows ARGON2ID, so the imported hash was replaced with a new
        // one on successful login.
        send("/jl status Alex", "\\[console\\].*hash ARGON2ID, premium null");
        // The premium flag of the FastLogin row was carried over.
        send("/jl status Notch", "\\[console\\].*premium true");
    }

    @Test
    void importOneTypeByScanAndBySqlitePath() throws Exception {
        // Only nLogin is under plugins/, so a scan for AuthMe finds nothing.
        source("nLogin", "config.yml", "database:\n  type: SQLITE\n", "nlogin.db",
                "CREATE TABLE nlogin (ai INTEGER PRIMARY KEY, last_name TEXT, unique_id TEXT, password TEXT, last_ip TEXT)",
                "INSERT INTO nlogin (last_name, unique_id, password, last_ip) VALUES (?, ?, ?, ?)",
                "Nora", AuthMeImporter.offlineUuid("Nora").toString(), bcrypt("2y"), IP);
        // An AuthMe database outside plugins/, in a file name with a space, is reachable only by
        // giving its path.
        Path elsewhere = Files.createDirectories(dir.resolve("backup"));
        writeDb(elsewhere.resolve("old auth.db"), AUTHME_TABLE, AUTHME_ROWS, authMeValues());
        start();

        send("/jl import authme", "\\[console\\].*No other auth plugin data was found");
        send("/jl import nlogin --dry-run", "Importing from nLogin \\(SQLite \\(nlogin.db, table=nlogin\\) \\(--dry-run\\)\\)");
        server.awaitLine("Import finished: 1 imported");
        assertEquals(Map.of(), stored());
        // Same nLogin source, now with writes: exactly one account stored with its bcrypt hash
        // kept.
        send("/jl import nlogin", "Import finished: 1 imported, 0 updated, 0 already present, 0 skipped");
        assertEquals(Map.of("nora", "BCRYPT"), stored());

        String path = elsewhere.resolve("old auth.db").toAbsolutePath().toString();
        // The whole path, space included, is read as one argument: the header echoes it unchanged.
        send("/jl import authme sqlite " + path + " --dry-run", "Importing from AuthMe \\(" + path + " \\(--dry-run\\)\\)");
        server.awaitLine("Import finished: 1 imported, 0 updated, 0 already present, 1 skipped");
        send("/jl import authme sqlite " + path, "Import finished: 1 imported, 0 updated, 0 already present, 1 skipped");
        // Running the same import again adds nothing; the existing account counts as already
        // present.
        send("/jl import authme sqlite " + path, "Import finished: 0 imported, 0 updated, 1 already present, 1 skipped");
        assertEquals(Map.of("alex", "SHA256", "nora", "BCRYPT"), stored());
    }

    /**
     * From MariaDB beside the default SQLite storage, in the console server as the README starts it:
     * the stand-in's own class path, the plug-in's libraries only in its class loader, and no
     * MariaDB driver among DriverManager's (this JVM's, from the test class path, is set aside).
     */
    @Test
    void importFromMariaDbBesideSqliteStorage() throws Exception {
        // A fresh MariaDB database, so an earlier run cannot leave rows behind.
        String database = MariaDb.freshDatabase(this, "authme");
        try (Connection c = MariaDb.connect(database)) {
            // In SQLite an INTEGER PRIMARY KEY column fills itself on insert; MariaDB needs
            // AUTO_INCREMENT for the id to be generated.
            writeDb(c, AUTHME_TABLE.replace("PRIMARY KEY", "AUTO_INCREMENT PRIMARY KEY"), AUTHME_ROWS, authMeValues());
        }
        // Turns each group:artifact:version line into a jar file name; "g:lib:1.0" becomes
        // "lib-1.0.jar".
        List<String> libraries = Files.readAllLines(Path.of("target/classes/libraries.txt")).stream()
                .map(l -> l.split(":")[1] + "-" + l.split(":")[2] + ".jar").toList();
        // Class path for the separate server: the test's own jars, minus both compiled-class
        // folders and every jar the plugin lists as a library.
        URL[] hostPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(Path::of)
                .filter(p -> !p.endsWith("classes") && !p.endsWith("test-classes") && !libraries.contains(p.getFileName().toString()))
                .map(p -> { try { return p.toUri().toURL(); } catch (MalformedURLException e) { throw new IllegalStateException(e); } })
                .toArray(URL[]::new);
        // Takes this JVM's MariaDB driver out of DriverManager for the run, so the plugin cannot
        // use it. The finally block registers it again.
        Driver testDriver = DriverManager.getDriver("jdbc:mariadb://");
        DriverManager.deregisterDriver(testDriver);
        // With the platform loader as parent, nothing from the application class path is visible
        // to the server's classes.
        try (URLClassLoader host = new URLClassLoader(hostPath, ClassLoader.getPlatformClassLoader())) {
            // The server class lives in the separate loader, so every call to it below goes
            // through reflection.
            Class<?> console = host.loadClass("standin.console.ConsoleServer");
            try (AutoCloseable server = (AutoCloseable) console.getMethod("start", Path.class, Path.class)
                    .invoke(null, dir, Path.of("target/classes"))) {
                // Waits up to 30 seconds for the server to report that it is ready before sending
                // the command.
                console.getMethod("awaitLine", String.class, Duration.class).invoke(server, "Ready in", Duration.ofSeconds(30));
                console.getMethod("send", String.class).invoke(server, "/jl import authme mysql " + MariaDb.HOST + " "
                        + MariaDb.PORT + " " + database + " " + MariaDb.USER + " " + MariaDb.PASSWORD);
                // The server closes when this block ends, after the import has finished.
                console.getMethod("awaitLine", String.class).invoke(server, "Import finished: 1 imported, 0 updated");
            }
        } finally {
            DriverManager.registerDriver(testDriver);
        }
        // The account lands in the default SQLite storage, read here through this JVM's own
        // driver; the broken row is skipped.
        assertEquals(Map.of("alex", "SHA256"), stored());
    }

    /**
     * The MariaDB test edits this text to add AUTO_INCREMENT.
     */
    private static final String AUTHME_TABLE = "CREATE TABLE authme (id INTEGER PRIMARY KEY, username TEXT, realname TEXT,"
            + " password TEXT, ip TEXT, regdate BIGINT, email TEXT)";
    /**
     * Inserts two rows in one statement, eight parameters bound in order by authMeValues.
     */
    private static final String AUTHME_ROWS = "INSERT INTO authme (username, realname, password, ip) VALUES (?, ?, ?, ?), (?, ?, ?, ?)";

    private static Object[] authMeValues() throws Exception {
        // The first row holds a valid salted hash. The second row's password is not a hash, so the
        // import skips it.
        return new Object[] {"alex", "Alex", sha(), IP, "broken", "Broken", "not-a-hash", IP};
    }

    /** One SQLite source per supported plug-in, in its folder with its config file, one account each. */
    private void writeAllSources() throws Exception {
        source("AuthMe", "config.yml", "DataSource:\n  backend: SQLITE\n  database: authme\n  mysqlTablename: authme\n",
                "authme.db", AUTHME_TABLE, AUTHME_ROWS, authMeValues());
        // LibreLogin row: SHA-256 of the hex SHA-256 of the password followed by the salt, which
        // is also stored in its own column.
        source("LibreLogin", "config.conf", "database {\n  type = \"librelogin-sqlite\"\n}\n", "user-data.db",
                "CREATE TABLE librepremium_data (uuid TEXT, premium_uuid TEXT, hashed_password TEXT, salt TEXT,"
                        + " algo TEXT, last_nickname TEXT, ip TEXT)",
                "INSERT INTO librepremium_data (uuid, hashed_password, salt, algo, last_nickname) VALUES (?, ?, ?, ?, ?)",
                AuthMeImporter.offlineUuid("Libre").toString(), hex("SHA-256", hex("SHA-256", PW) + "Xy7q"), "Xy7q",
                "SHA-256", "Libre");
        source("LoginSecurity", "database.yml", "type: SQLITE\n", "LoginSecurity.db",
                "CREATE TABLE ls_players (id INTEGER PRIMARY KEY, unique_user_id TEXT, last_name TEXT, ip_address TEXT,"
                        + " password TEXT, hashing_algorithm INTEGER)",
                "INSERT INTO ls_players (unique_user_id, last_name, ip_address, password, hashing_algorithm) VALUES (?, ?, ?, ?, ?)",
                AuthMeImporter.offlineUuid("Secure").toString(), "Secure", IP, bcrypt("2a"), 7);
        source("nLogin", "config.yml", "database:\n  type: SQLITE\n", "nlogin.db",
                "CREATE TABLE nlogin (ai INTEGER PRIMARY KEY, last_name TEXT, unique_id TEXT, password TEXT, last_ip TEXT)",
                "INSERT INTO nlogin (last_name, unique_id, password, last_ip) VALUES (?, ?, ?, ?)",
                "Nora", AuthMeImporter.offlineUuid("Nora").toString(), bcrypt("2y"), IP);
        source("OpeNLogin", "config.yml", "lang: en\n", "accounts.db",
                "CREATE TABLE openlogin (name TEXT, realname TEXT, password TEXT, address TEXT)",
                "INSERT INTO openlogin (name, realname, password, address) VALUES (?, ?, ?, ?)", "olga", "Olga", sha(), IP);
        source("LimboAuth", "config.yml", "database:\n  storage-type: SQLITE\n", "limboauth.db",
                "CREATE TABLE AUTH (NICKNAME TEXT, LOWERCASENICKNAME TEXT, HASH TEXT, IP TEXT, TOTPTOKEN TEXT, UUID TEXT)",
                "INSERT INTO AUTH (NICKNAME, LOWERCASENICKNAME, HASH, IP) VALUES (?, ?, ?, ?)", "Limbo", "limbo", bcrypt("2a"), IP);
        source("Authy", "config.yml", "database:\n  type: sqlite\n", "data.db",
                "CREATE TABLE players (username TEXT, password TEXT, ip TEXT, uuid TEXT)",
                "INSERT INTO players (username, password, ip) VALUES (?, ?, ?)", "Authy_Al", bcrypt("2b"), IP);
        // The UUID is written without dashes; the row is marked premium and has no password.
        source("FastLogin", "config.yml", "driver: sqlite\ndatabase: '{pluginDir}/FastLogin.db'\n", "FastLogin.db",
                "CREATE TABLE premium (UserID INTEGER PRIMARY KEY, UUID TEXT, Name TEXT, Premium BOOLEAN, LastIp TEXT)",
                "INSERT INTO premium (UUID, Name, Premium) VALUES (?, ?, 1)", UUID.randomUUID().toString().replace("-", ""), "Notch");
    }

    private void source(String plugin, String configFile, String config, String dbFile, String create, String insert,
                        Object... values) throws Exception {
        // createDirectories also succeeds when the folder exists, so a source can reuse a plug-in
        // folder.
        Path folder = Files.createDirectories(dir.resolve("plugins").resolve(plugin));
        Files.writeString(folder.resolve(configFile), config);
        writeDb(folder.resolve(dbFile), create, insert, values);
    }

    private static void writeDb(Path file, String create, String insert, Object... values) throws Exception {
        // Opens the SQLite file through DriverManager, which creates the file if it does not
        // exist.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            writeDb(c, create, insert, values);
        }
    }

    /**
     * Shared by the SQLite and MariaDB paths: runs the table DDL, then one insert with every value
     * bound in order.
     */
    private static void writeDb(Connection c, String create, String insert, Object... values) throws Exception {
        c.createStatement().executeUpdate(create);
        PreparedStatement ps = c.prepareStatement(insert);
        // JDBC parameter indexes start at 1, so value i goes to index i + 1.
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
    }

    /** name_lower -> hash_algo of every stored account. */
    private Map<String, String> stored() throws Exception {
        // A TreeMap keeps rows ordered by name; the equality checks against Map.of compare entries
        // only, and no rows give an empty map.
        Map<String, String> rows = new TreeMap<>();
        // The plugin's default SQLite storage file under its data folder.
        Path db = dir.resolve("plugins/JustLogin/data/justlogin.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT name_lower, hash_algo FROM justlogin_accounts")) {
            while (rs.next()) rows.put(rs.getString(1), rs.getString(2));
        }
        return rows;
    }

    private static String sha() throws Exception {
        // Hex SHA-256 of the hex SHA-256 of the test password followed by the same segment as in
        // the prefix, appended to the prefix.
        return SHA + hex("SHA-256", hex("SHA-256", PW) + "feedc0de");
    }

    private static String bcrypt(String version) {
        // Cost 4 is the lowest bcrypt cost and keeps the test fast. The version string sets the
        // 2a, 2b or 2y variant each importer must accept.
        return OpenBSDBCrypt.generate(version, PW.toCharArray(), new byte[16], 4);
    }
}
