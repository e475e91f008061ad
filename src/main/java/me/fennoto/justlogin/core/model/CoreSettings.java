/*
 * Bundles every tunable limit for usernames, password rules and hashing cost, login throttling,
 * sessions, TOTP, premium lookup, per-IP account caps, audit retention and skins. The two shorter
 * constructors delegate to the canonical one and supply fixed values for the fields they omit.
 * defaults() builds a full set in one place, so new fields need a value there and in each
 * delegating constructor.
 */
package me.fennoto.justlogin.core.model;

import java.util.regex.Pattern;

/**
 * Platform-neutral authentication and security policy settings.
 *
 * <p>The constructor only stores the values; it does not validate them.</p>
 */
public record CoreSettings(
        Pattern usernamePattern,
        int minPasswordLength,
        int maxPasswordLength,
        boolean rejectUsernameAsPassword,
        boolean rejectCommonPasswords,
        int argon2MemoryKib,
        int argon2Iterations,
        int argon2Parallelism,
        int maxConcurrentHashes,
        int maxQueuedHashes,
        int maxLoginAttemptsPerAccountIp,
        int maxLoginAttemptsPerIp,
        long baseBackoffMillis,
        long lockoutSeconds,
        boolean sessionsEnabled,
        long sessionDurationSeconds,
        String totpIssuer,
        int totpWindowSteps,
        boolean premiumAutoDetect,
        long mojangCacheSeconds,
        int maxAccountsPerIp,
        int auditRetentionDays,
        boolean skinsEnabled,
        boolean skinsRestoreCrackedByName,
        long skinsCacheSeconds
) {
    /**
     * Constructor without the skin fields; skins are enabled, cracked players get skins restored
     * by name, and the skin cache lasts 600 seconds.
     */
    public CoreSettings(
            Pattern usernamePattern,
            int minPasswordLength,
            int maxPasswordLength,
            boolean rejectUsernameAsPassword,
            boolean rejectCommonPasswords,
            int argon2MemoryKib,
            int argon2Iterations,
            int argon2Parallelism,
            int maxConcurrentHashes,
            int maxQueuedHashes,
            int maxLoginAttemptsPerAccountIp,
            int maxLoginAttemptsPerIp,
            long baseBackoffMillis,
            long lockoutSeconds,
            boolean sessionsEnabled,
            long sessionDurationSeconds,
            String totpIssuer,
            int totpWindowSteps,
            boolean premiumAutoDetect,
            long mojangCacheSeconds,
            int maxAccountsPerIp,
            int auditRetentionDays
    ) {
        // Only the three skin values are fixed here; maxAccountsPerIp and auditRetentionDays are
        // passed through as given.
        this(usernamePattern, minPasswordLength, maxPasswordLength, rejectUsernameAsPassword,
                rejectCommonPasswords, argon2MemoryKib, argon2Iterations, argon2Parallelism,
                maxConcurrentHashes, maxQueuedHashes, maxLoginAttemptsPerAccountIp,
                maxLoginAttemptsPerIp, baseBackoffMillis, lockoutSeconds, sessionsEnabled,
                sessionDurationSeconds, totpIssuer, totpWindowSteps, premiumAutoDetect,
                mojangCacheSeconds, maxAccountsPerIp, auditRetentionDays, true, true, 600L);
    }

    /** Constructor without the accounts-per-IP, audit-retention and skin fields. */
    public CoreSettings(
            Pattern usernamePattern,
            int minPasswordLength,
            int maxPasswordLength,
            boolean rejectUsernameAsPassword,
            boolean rejectCommonPasswords,
            int argon2MemoryKib,
            int argon2Iterations,
            int argon2Parallelism,
            int maxConcurrentHashes,
            int maxQueuedHashes,
            int maxLoginAttemptsPerAccountIp,
            int maxLoginAttemptsPerIp,
            long baseBackoffMillis,
            long lockoutSeconds,
            boolean sessionsEnabled,
            long sessionDurationSeconds,
            String totpIssuer,
            int totpWindowSteps,
            boolean premiumAutoDetect,
            long mojangCacheSeconds
    ) {
        // Fills maxAccountsPerIp with 5 and auditRetentionDays with 90, plus the same skin values
        // as the constructor above.
        this(usernamePattern, minPasswordLength, maxPasswordLength, rejectUsernameAsPassword,
                rejectCommonPasswords, argon2MemoryKib, argon2Iterations, argon2Parallelism,
                maxConcurrentHashes, maxQueuedHashes, maxLoginAttemptsPerAccountIp,
                maxLoginAttemptsPerIp, baseBackoffMillis, lockoutSeconds, sessionsEnabled,
                sessionDurationSeconds, totpIssuer, totpWindowSteps, premiumAutoDetect,
                mojangCacheSeconds, 5, 90, true, true, 600L);
    }

    /** Default settings. */
    public static CoreSettings defaults() {
        // Usernames are 3 to 16 ASCII letters, digits or underscores; passwords 8 to 128 chars;
        // Argon2 uses 19456 KiB, 2 iterations and parallelism 1. Concurrent hashes equal the
        // processor count clamped to 2..8, so 12 cores give 8 and 1 core gives 2, with 64 queued.
        // Login limits are 5 failures per name+IP and 20 per IP, 1000 ms base backoff and 300 s
        // lockout. Sessions start off with a 3600 s duration, the TOTP window is 1 step, premium
        // auto-detect is off with a 300 s cache.
        return new CoreSettings(
                Pattern.compile("^[a-zA-Z0-9_]{3,16}$"),
                8,
                128,
                true,
                true,
                19_456,
                2,
                1,
                Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors())),
                64,
                5,
                20,
                1_000L,
                300L,
                false,
                3_600L,
                "JustLogin",
                1,
                false,
                300L,
                5,
                90,
                true,
                true,
                600L
        );
    }
}
