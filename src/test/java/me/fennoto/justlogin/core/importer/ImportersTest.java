/*
 * Runs each supported source plug-in's import end to end. A test writes one table in that
 * plug-in's layout into a fresh source, MigrationScanner.importSingle reads it into the account
 * store, and the imported user logs in with PW. The login must give the expected status and leave
 * an Argon2id hash, which shows the legacy hash was verified and replaced. ImportersMariaDbTest
 * overrides source to put the table on a server instead of a SQLite file, and everything else
 * stays the same. FastLogin is checked apart because it carries premium flags instead of
 * passwords, and one test covers the AuthMe config scan.
 */
package me.fennoto.justlogin.core.importer;

import static me.fennoto.justlogin.core.importer.MigrationScanner.SourceType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import me.fennoto.justlogin.core.CoreTestBase;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.service.AuthService.Status;
import me.fennoto.justlogin.core.storage.SqlFunction;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.junit.jupiter.api.Test;

/**
 * Each source plug-in's table, as its importer reads it, imported through MigrationScanner; the
 * imported password must then log in and be upgraded to Argon2id.
 */
class ImportersTest extends CoreTestBase {

    @Test
    void authMe() throws Exception {
        // The salt is embedded in the stored $SHA$ string, the same layout CryptoRulesTest checks.
        String salt = "0123456789abcdef";
        // The row keeps the lower-case name in username and the display name in realname, and the
        // login by "Alex" must still find it.
        importThenLogIn(AUTHME, "Alex", Status.SUCCESS,
                "CREATE TABLE authme (id INTEGER PRIMARY KEY, username TEXT, realname TEXT, password TEXT, ip TEXT,"
                        + " regdate BIGINT, email TEXT)",
                "INSERT INTO authme (username, realname, password, ip, regdate, email) VALUES (?, ?, ?, ?, ?, ?)",
                "alex", "Alex", "$SHA$" + salt + "$" + hex("SHA-256", hex("SHA-256", PW) + salt), IP,
                1_600_000_000_000L, "alex@example.org");
    }

    @Test
    void libreLogin() throws Exception {
        // Hash, salt and algorithm sit in separate columns.
        importThenLogIn(LIBRELOGIN, "Libre", Status.SUCCESS,
                "CREATE TABLE librepremium_data (uuid TEXT, premium_uuid TEXT, hashed_password TEXT, salt TEXT,"
                        + " algo TEXT, last_nickname TEXT, joined TIMESTAMP, last_seen TIMESTAMP, ip TEXT)",
                "INSERT INTO librepremium_data (uuid, hashed_password, salt, algo, last_nickname) VALUES (?, ?, ?, ?, ?)",
                AuthMeImporter.offlineUuid("Libre").toString(), hex("SHA-256", hex("SHA-256", PW) + "Xy7q"), "Xy7q",
                "SHA-256", "Libre");
    }

    @Test
    void loginSecurity() throws Exception {
        // The UUID column holds the offline UUID, the same one register would derive from the
        // name.
        importThenLogIn(LOGINSECURITY, "Secure", Status.SUCCESS,
                "CREATE TABLE ls_players (id INTEGER PRIMARY KEY, unique_user_id TEXT, last_name TEXT, ip_address TEXT,"
                        + " password TEXT, hashing_algorithm INTEGER, registration_date DATE)",
                "INSERT INTO ls_players (unique_user_id, last_name, ip_address, password, hashing_algorithm)"
                        + " VALUES (?, ?, ?, ?, ?)",
                AuthMeImporter.offlineUuid("Secure").toString(), "Secure", IP, bcrypt("2a"), 7);
    }

    @Test
    void nLoginAndOpeNLogin() throws Exception {
        // nLogin's hash uses the 2y bcrypt variant, and the OpenLogin row below uses a $SHA$
        // string with a salt of its own.
        importThenLogIn(NLOGIN, "Nora", Status.SUCCESS,
                "CREATE TABLE nlogin (ai INTEGER PRIMARY KEY, last_name TEXT, unique_id TEXT, mojang_id TEXT,"
                        + " password TEXT, last_ip TEXT, creation_date TIMESTAMP, email TEXT)",
                "INSERT INTO nlogin (last_name, unique_id, password, last_ip) VALUES (?, ?, ?, ?)",
                "Nora", AuthMeImporter.offlineUuid("Nora").toString(), bcrypt("2y"), IP);
        importThenLogIn(OPENLOGIN, "Olga", Status.SUCCESS,
                "CREATE TABLE openlogin (name TEXT, realname TEXT, password TEXT, address TEXT, regdate BIGINT)",
                "INSERT INTO openlogin (name, realname, password, address) VALUES (?, ?, ?, ?)",
                "olga", "Olga", "$SHA$feedc0de$" + hex("SHA-256", hex("SHA-256", PW) + "feedc0de"), IP);
    }

    @Test
    void limboAuthWithTotpAndAuthy() throws Exception {
        String secret = "JBFHX9CSUMMI2IFV";
        // The imported secret is stored encrypted and still yields the second factor.
        importThenLogIn(LIMBOAUTH, "Limbo", Status.NEEDS_2FA,
                "CREATE TABLE AUTH (NICKNAME TEXT, LOWERCASENICKNAME TEXT, HASH TEXT, IP TEXT, TOTPTOKEN TEXT,"
                        + " REGDATE BIGINT, UUID TEXT, PREMIUMUUID TEXT, LOGINIP TEXT, LOGINDATE BIGINT)",
                "INSERT INTO AUTH (NICKNAME, LOWERCASENICKNAME, HASH, IP, TOTPTOKEN) VALUES (?, ?, ?, ?, ?)",
                "Limbo", "limbo", bcrypt("2a"), IP, secret);
        // The code is computed from the same fake time the service reads, so it falls in the
        // current step; the earlier assertion shows the password was already rehashed before this
        // second factor.
        assertEquals(Status.SUCCESS, auth.verifyTotp("Limbo", totp(secret, clock.get() / 1000), IP).join().status());

        // The uuid column is left null, so the importer must manage without it.
        importThenLogIn(AUTHY, "Authy_Al", Status.SUCCESS,
                "CREATE TABLE players (username TEXT, password TEXT, ip TEXT, uuid TEXT)",
                "INSERT INTO players (username, password, ip) VALUES (?, ?, ?)", "Authy_Al", bcrypt("2b"), IP);
    }

    @Test
    void fastLoginMarksPremium() throws Exception {
        // An offline account exists first, so the import has a row to update as well as one to
        // create.
        register("Notch", PW);
        UUID notch = UUID.randomUUID();
        UUID jeb = UUID.randomUUID();
        // UUIDs are written without dashes, as 32 hex characters, so the importer must parse that
        // form.
        MigrationScanner.AutoMigrationSummary summary = run(FASTLOGIN,
                "CREATE TABLE premium (UserID INTEGER PRIMARY KEY, UUID TEXT, Name TEXT, Premium BOOLEAN, LastIp TEXT)",
                "INSERT INTO premium (UUID, Name, Premium) VALUES (?, ?, 1), (?, ?, 1)",
                notch.toString().replace("-", ""), "Notch", jeb.toString().replace("-", ""), "jeb_");
        // One row creates an account and the other updates the registered one.
        assertEquals(1, summary.imported());
        assertEquals(1, summary.updated());

        // The existing offline account takes the Mojang UUID; the new one is premium without a password.
        Account marked = account("Notch");
        assertTrue(marked.isPremiumConfirmed());
        assertEquals(notch, marked.premiumUuid());
        assertEquals(notch, marked.gameUuid());
        Account created = account("jeb_");
        assertTrue(created.isPremiumConfirmed());
        assertFalse(created.hasPassword());
    }

    @Test
    void scanKeepsAHashInsideAnUnquotedValue() throws Exception {
        // The value holds a '#' with no space before it, followed by a spaced inline comment and
        // preceded by a full comment line.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/AuthMe")).resolve("config.yml"),
                "DataSource:\n  backend: MYSQL\n  # the password\n  mySQLPassword: s3cr#t # not part of it\n");
        // Only the inline tail and the comment line are dropped; the '#' inside the value is kept.
        assertEquals("s3cr#t", MigrationScanner.scan(dir.resolve("plugins")).getFirst().password());
    }

    private void importThenLogIn(MigrationScanner.SourceType type, String name, Status expected,
                                 String create, String insert, Object... values) throws Exception {
        // Exactly one row must be imported for the single inserted user.
        assertEquals(1, run(type, create, insert, values).imported());
        assertEquals(expected, login(name, PW));
        // Holds even when the login stops at NEEDS_2FA, since the password step has already
        // passed.
        assertEquals(HashAlgorithm.ARGON2ID, account(name).hashAlgo());
    }

    /** Writes one table (one parameterised insert) into a fresh source and imports it. */
    private MigrationScanner.AutoMigrationSummary run(MigrationScanner.SourceType type, String create, String insert,
                                                      Object... values) throws Exception {
        // join blocks until the import finishes, so the checks that follow see its writes.
        return MigrationScanner.importSingle(source(type, create, c -> {
            try (PreparedStatement ps = c.prepareStatement(insert)) {
                // JDBC parameters are 1-based, so value i binds to placeholder i + 1.
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
            }
            // SqlFunction needs a return value, and Void allows only null.
            return null;
        }), accounts, audit, secrets, "console", false, null, clock.get()).join();
    }

    /** A fresh SQLite file with the table of {@code create}, which {@code fill} then writes into. */
    protected MigrationScanner.DetectedSource source(MigrationScanner.SourceType type, String create,
                                                     SqlFunction<Connection, Void> fill) throws Exception {
        // Created inside the per-test folder, so it is removed along with it.
        Path file = Files.createTempFile(dir, "source", ".db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            c.createStatement().executeUpdate(create);
            fill.apply(c);
        }
        // The table name is the third word of create, e.g. "CREATE TABLE authme (…" gives
        // "authme".
        return MigrationScanner.DetectedSource.sqlite(type, file, create.split(" ")[2]);
    }

    private Account account(String name) {
        // Looks up by the lower-cased name; orElseThrow fails the test when the account is
        // missing.
        return accounts.findByNameLower(name.toLowerCase()).join().orElseThrow();
    }

    private static String bcrypt(String version) {
        // Cost 4 keeps hashing quick; the version picks the 2a, 2b or 2y prefix that each importer
        // must accept.
        return OpenBSDBCrypt.generate(version, PW.toCharArray(), new byte[16], 4);
    }
}
