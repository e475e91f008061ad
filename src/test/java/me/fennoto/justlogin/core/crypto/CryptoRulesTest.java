/*
 * Checks the crypto rules without any database. Each legacy format in the map must be detected,
 * verify the right password, reject a wrong one and ask for a rehash. An Argon2id hash must rehash
 * only when the cost settings change. TOTP checks must honour the window and refuse replayed
 * steps. The hashing executor must fail futures with HashingBusyException once it is saturated,
 * and a blank key in the secrets file must be filled only once. Fixtures come from
 * CoreTestBase.hex, so they have the digest layout the importers read.
 */
package me.fennoto.justlogin.core.crypto;

import static me.fennoto.justlogin.core.CoreTestBase.PW;
import static me.fennoto.justlogin.core.CoreTestBase.hex;
import static me.fennoto.justlogin.core.CoreTestBase.settings;
import static me.fennoto.justlogin.core.model.HashAlgorithm.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import me.fennoto.justlogin.core.model.HashAlgorithm;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoRulesTest {

    /**
     * The second flag is the rehash request; (true, false) means valid and already current, as the
     * Argon2 test expects.
     */
    private static final PasswordHasher.VerifyResult VALID_REHASH = new PasswordHasher.VerifyResult(true, true);

    @Test
    void everyLegacyFormatVerifiesAndAsksForRehash() throws Exception {
        String salt = "Xy7q";
        // Cost 4 is the lowest bcrypt cost, which keeps the fixture quick to build and verify.
        String bcrypt = OpenBSDBCrypt.generate("2a", PW.toCharArray(), new byte[16], 4);
        // Keys are stored hashes and values the algorithm detectAlgorithm must report;
        // normalizeLegacyHash joins a digest, its salt and an algorithm hint from separate columns
        // into one string. For example, a salt with no hint must come out as SALTED_SHA512, while
        // a bare SHA-256 digest with the hint "SHA-256" comes out as SALTED_SHA256.
        Map<String, HashAlgorithm> formats = Map.of(
                "$SHA$" + salt + "$" + hex("SHA-256", hex("SHA-256", PW) + salt), SHA256,
                PasswordHasher.normalizeLegacyHash(hex("SHA-512", hex("SHA-512", PW) + salt), salt, "SHA-512"), SHA512,
                PasswordHasher.normalizeLegacyHash(hex("SHA-512", PW + salt), salt, null), SALTED_SHA512,
                PasswordHasher.normalizeLegacyHash(hex("SHA-256", PW), null, "SHA-256"), SALTED_SHA256,
                OpenBSDBCrypt.generate("2y", PW.toCharArray(), new byte[16], 4), BCRYPT,
                // LibreLogin keeps the bcrypt cost in its salt column.
                PasswordHasher.normalizeLegacyHash(bcrypt.substring(7), "04", "BCrypt-2A"), BCRYPT);
        PasswordHasher hasher = new PasswordHasher(settings(4096));
        formats.forEach((hash, algo) -> {
            // The hash is passed as the assertion message, so a failure names the entry that
            // broke.
            assertEquals(algo, PasswordHasher.detectAlgorithm(hash, NONE), hash);
            assertEquals(VALID_REHASH, hasher.verify(PW.toCharArray(), hash, algo), hash);
            assertFalse(hasher.verify("wrong-horse-7".toCharArray(), hash, algo).valid(), hash);
        });
        // A bare digest with neither salt nor hint cannot be placed.
        assertEquals(NONE, PasswordHasher.detectAlgorithm(PasswordHasher.normalizeLegacyHash(hex("SHA-256", PW), null, null), NONE));
    }

    @Test
    void argon2RehashesOnlyWhenSettingsChange() {
        String hash = new PasswordHasher(settings(4096)).hash(PW.toCharArray()).hash();
        assertEquals(ARGON2ID, PasswordHasher.detectAlgorithm(hash, NONE));
        // The same 4096 KiB settings match the stored parameters, so the hash is valid and needs
        // no rehash.
        assertEquals(new PasswordHasher.VerifyResult(true, false),
                new PasswordHasher(settings(4096)).verify(PW.toCharArray(), hash, ARGON2ID));
        // Doubling memory to 8192 KiB makes the stored parameters stale, so the same hash now asks
        // for a rehash.
        assertEquals(VALID_REHASH, new PasswordHasher(settings(8192)).verify(PW.toCharArray(), hash, ARGON2ID));
    }

    @Test
    void totpWindowAndReplay() {
        // RFC 6238 appendix B: the ASCII secret "12345678901234567890" at T = 59 s gives 94287082 (step 1).
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // Arguments are secret, code, time in seconds, last used step (-1 for none) and window; at
        // 59 s the current step is 59 / 30 = 1, so the match is step 1.
        assertEquals(new TotpService.VerifyResult(true, 1), TotpService.verifyCode(secret, "287082", 59, -1, 0));
        // One step later the code passes only with a window of one.
        assertEquals(1, TotpService.verifyCode(secret, "287082", 89, -1, 1).matchedStep());
        // At 89 s the current step is 2, so the step-1 code is out of reach with a window of zero.
        assertFalse(TotpService.verifyCode(secret, "287082", 89, -1, 0).valid());
        // A step at or below the last used one is a replay.
        assertFalse(TotpService.verifyCode(secret, "287082", 59, 1, 1).valid());
    }

    @Test
    void saturatedExecutorFailsTheFuture() throws Exception {
        // One worker and one queue slot, as HashingExecutor takes them in CoreTestBase.
        HashingExecutor executor = new HashingExecutor(1, 1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks until the latch opens, holding the single worker or queue slot it gets.
        Supplier<String> blocked = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            return "done";
        };
        CompletableFuture<String> running = executor.submitForKey("ip-a", blocked);
        assertBusy(executor.submitForKey("ip-a", blocked)); // the key's seat is taken
        // A different key is not blocked by ip-a's seat, so it takes the one queue slot.
        CompletableFuture<String> queued = executor.submitForKey("ip-b", blocked);
        assertBusy(executor.submitForKey(null, blocked)); // the queue is full
        // Opening the latch lets the running task finish and the queued one run after it.
        release.countDown();
        assertEquals("done", running.join());
        assertEquals("done", queued.join());
        // Once ip-a's task has finished, the key is accepted again, so its seat is freed on
        // completion.
        assertEquals("done", executor.submitForKey("ip-a", () -> "done").join());
        executor.close();
    }

    @Test
    void aBlankSecretIsGeneratedOnceAndKept(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("secrets.key");
        // The key line exists but holds no value.
        Files.writeString(file, "hmac-key=\n");
        // Two loads giving the same bytes show that the first load wrote its generated key to the
        // file instead of generating one on every load.
        assertArrayEquals(ServerSecrets.loadOrCreate(file).hmacKey().getEncoded(),
                ServerSecrets.loadOrCreate(file).hmacKey().getEncoded());
    }

    private static void assertBusy(CompletableFuture<String> future) {
        // join wraps the executor's failure, so the busy exception is the cause, not the thrown
        // type.
        CompletionException e = assertThrows(CompletionException.class, future::join);
        assertInstanceOf(HashingExecutor.HashingBusyException.class, e.getCause());
    }
}
