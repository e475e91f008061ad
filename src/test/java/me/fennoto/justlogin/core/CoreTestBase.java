/*
 * Wires the account, audit, session and backup-code stores and the auth service onto a freshly
 * migrated database before each test, and closes the hashing pool and the database after it.
 * Subclasses get register and login shortcuts that block on the service futures and return only
 * the status. Static helpers for light Argon2 settings, TOTP codes and hex digests are shared with
 * tests that use no database. The clock is read through clock::get by both the rate limiter and
 * the auth service, so changing it moves both at once. dbConfig is the override point that puts
 * storage somewhere other than SQLite.
 */
package me.fennoto.justlogin.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.fennoto.justlogin.core.crypto.HashingExecutor;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.importer.AuthMeImporter;
import me.fennoto.justlogin.core.model.CoreSettings;
import me.fennoto.justlogin.core.security.LoginRateLimiter;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;
import me.fennoto.justlogin.core.storage.BackupCodeStore;
import me.fennoto.justlogin.core.storage.Database;
import me.fennoto.justlogin.core.storage.DbConfig;
import me.fennoto.justlogin.core.storage.Migrations;
import me.fennoto.justlogin.core.storage.SessionStore;

import org.bouncycastle.util.encoders.Base32;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the service tests: the core services wired as paper/Context wires them, on an SQLite
 * file in a fresh temporary folder per test, with a settable clock.
 */
public abstract class CoreTestBase {

    public static final String IP = "203.0.113.7";
    public static final String PW = "correct-horse-7";

    @TempDir
    protected Path dir;
    /**
     * Fake time in epoch milliseconds; a test that changes it changes what every clock::get reader
     * sees at once.
     */
    protected final AtomicLong clock = new AtomicLong(1_700_000_000_000L);
    /**
     * The supplier handed to AuthService returns this same object, so the settings stay fixed for
     * the whole test.
     */
    private final CoreSettings settings = settings(4096);
    protected final ServerSecrets secrets = ServerSecrets.generateEphemeral();
    private Database db;
    private HashingExecutor hashing;
    protected AccountStore accounts;
    protected AuditStore audit;
    protected AuthService auth;

    @BeforeEach
    protected void startServices() throws SQLException {
        // Migrations run before any store is built, so the stores find their tables already in
        // place.
        db = new Database(dbConfig());
        Migrations.migrate(db);
        // Pool limits stay at the defaults, because settings(4096) changes only the Argon2 cost.
        hashing = new HashingExecutor(settings.maxConcurrentHashes(), settings.maxQueuedHashes());
        accounts = new AccountStore(db);
        audit = new AuditStore(db);
        auth = new AuthService(accounts, new SessionStore(db), new BackupCodeStore(db), audit, secrets, hashing,
                new LoginRateLimiter(clock::get), () -> settings, clock::get);
    }

    /** Where the services store; the MariaDB variants (see {@link MariaDb}) override it. */
    protected DbConfig dbConfig() throws SQLException {
        // The file sits in the per-test temporary folder, so each test starts on an empty
        // database.
        return DbConfig.sqlite(dir.resolve("justlogin.db"), 4);
    }

    protected AuthService.Status register(String name, String password) {
        // The account gets the offline UUID derived from its name; join blocks until hashing ends
        // and rethrows a failure as CompletionException.
        return auth.register(name, AuthMeImporter.offlineUuid(name), password.toCharArray(), IP, name).join().status();
    }

    protected AuthService.Status login(String name, String password) {
        // Every login uses the same IP, so per-IP attempt counts add up across calls within one
        // test.
        return auth.login(name, password.toCharArray(), IP).join().status();
    }

    /** Defaults with a light Argon2 cost (memory as given, 1 pass, 1 lane) so tests stay quick. */
    public static CoreSettings settings(int argon2MemoryKib) {
        CoreSettings d = CoreSettings.defaults();
        // A positional copy of the defaults, so a new CoreSettings component means editing this
        // list; settings(4096) and settings(8192) differ only in memory.
        return new CoreSettings(d.usernamePattern(), d.minPasswordLength(), d.maxPasswordLength(),
                d.rejectUsernameAsPassword(), d.rejectCommonPasswords(), argon2MemoryKib, 1, 1,
                d.maxConcurrentHashes(), d.maxQueuedHashes(), d.maxLoginAttemptsPerAccountIp(),
                d.maxLoginAttemptsPerIp(), d.baseBackoffMillis(), d.lockoutSeconds(), d.sessionsEnabled(),
                d.sessionDurationSeconds(), d.totpIssuer(), d.totpWindowSteps(), d.premiumAutoDetect(),
                d.mojangCacheSeconds(), d.maxAccountsPerIp(), d.auditRetentionDays());
    }

    /** The 6-digit RFC 6238 code of a base32 secret at the given time, as an authenticator app shows it. */
    public static String totp(String base32Secret, long epochSeconds) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base32.decode(base32Secret), "HmacSHA1"));
        // The counter is the 30-second step as an 8-byte big-endian long: epochSeconds 59 gives
        // step 1, 89 gives step 2.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSeconds / 30).array());
        // The low 4 bits of the last byte of the 20-byte SHA-1 MAC pick an offset from 0 to 15,
        // and 4 bytes are read from there.
        int off = h[19] & 0xf;
        // Masking the sign bit leaves a 31-bit value; its remainder mod 1,000,000 is zero-padded,
        // so 42 prints as 000042.
        return String.format("%06d", (ByteBuffer.wrap(h, off, 4).getInt() & 0x7fffffff) % 1_000_000);
    }

    /** Lower-case hex digest of UTF-8 text, for writing legacy hash fixtures. */
    public static String hex(String algorithm, String text) throws GeneralSecurityException {
        // Nesting calls builds salted forms, e.g. hex of (hex(PW) + salt) is the double SHA-256
        // that the $SHA$ fixtures carry.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    protected void stopServices() {
        // Runs even when the test fails, so hashing threads and database handles do not outlive
        // the test.
        hashing.close();
        db.close();
    }
}
