/*
 * Throttles login attempts with two concurrent maps of mutable buckets, one keyed by name and IP
 * hash and one by IP hash alone, using time from the injected millisecond clock. tryAcquire
 * reserves an in-flight slot in both buckets before a credential check; the caller then ends it
 * with recordFailure, recordSuccess or releaseInFlight. check only reports active blocks without
 * reserving anything. Each bucket is guarded by its own monitor, and pruneExpired removes idle
 * buckets.
 */
package me.fennoto.justlogin.core.security;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import me.fennoto.justlogin.core.model.CoreSettings;

/**
 * In-memory rate limiter keyed by normalized account name plus IP hash for credential guessing,
 * and by IP hash alone for aggregate brute-force enforcement.
 */
public final class LoginRateLimiter {

    /**
     * When allowed, retryAfterMillis is 0.
     */
    public record Decision(boolean allowed, long retryAfterMillis) {
        public static final Decision ALLOW = new Decision(true, 0L);

        public long retryAfterSeconds() {
            // Rounds up to whole seconds with a floor of 1: 1500 ms gives 2, and 0 gives 1.
            return Math.max(1L, (retryAfterMillis + 999L) / 1000L);
        }
    }

    private static final class Bucket {
        int failures;
        int inFlight;
        long blockedUntil;
        long lastFailureAt;
    }

    private final Map<String, Bucket> accountIpBuckets = new ConcurrentHashMap<>();
    private final Map<String, Bucket> ipBuckets = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public LoginRateLimiter(LongSupplier clock) {
        this.clock = clock;
    }

    public Decision check(String nameLower, String ipHash, CoreSettings settings) {
        long now = clock.getAsLong();
        Decision ipDecision = checkBucket(ipBuckets.get(ipHash), now);
        Decision acctDecision = checkBucket(accountIpBuckets.get(pairKey(nameLower, ipHash)), now);
        // Ignores settings and attempt counts and looks only at blockedUntil; when both buckets
        // are blocked, the longer wait is returned.
        if (ipDecision.allowed()) {
            return acctDecision;
        }
        if (acctDecision.allowed()) {
            return ipDecision;
        }
        return acctDecision.retryAfterMillis() >= ipDecision.retryAfterMillis()
                ? acctDecision
                : ipDecision;
    }

    public Decision tryAcquire(String nameLower, String ipHash, CoreSettings settings) {
        long now = clock.getAsLong();
        long acctLockoutMs = settings.lockoutSeconds() * 1000L;
        // The IP-wide lockout is twice the per-account one: 300 s gives 300000 ms and 600000 ms.
        long ipLockoutMs = settings.lockoutSeconds() * 2000L;

        // Buckets are created even when the attempt is then rejected, so pruning has to clear them
        // later.
        Bucket acctB = accountIpBuckets.computeIfAbsent(pairKey(nameLower, ipHash), k -> new Bucket());
        Bucket ipB = ipBuckets.computeIfAbsent(ipHash, k -> new Bucket());

        // Locks the IP bucket first, then the account bucket; no other method here holds two
        // bucket locks at once.
        synchronized (ipB) {
            resetIfWindowExpired(ipB, now, ipLockoutMs);
            if (ipB.blockedUntil > now) {
                return new Decision(false, ipB.blockedUntil - now);
            }
            // In-flight attempts count toward the cap, so parallel attempts cannot exceed it; the
            // rejection suggests the full lockout, at least 1 s, without setting blockedUntil.
            if (ipB.failures + ipB.inFlight >= settings.maxLoginAttemptsPerIp()) {
                return new Decision(false, Math.max(1_000L, ipLockoutMs));
            }
            synchronized (acctB) {
                resetIfWindowExpired(acctB, now, acctLockoutMs);
                if (acctB.blockedUntil > now) {
                    return new Decision(false, acctB.blockedUntil - now);
                }
                if (acctB.failures + acctB.inFlight >= settings.maxLoginAttemptsPerAccountIp()) {
                    return new Decision(false, Math.max(1_000L, acctLockoutMs));
                }
                // Both slots are reserved together and only after every check passes, so a
                // rejection reserves nothing.
                acctB.inFlight++;
                ipB.inFlight++;
            }
        }
        return Decision.ALLOW;
    }

    /**
     * Ends an attempt that produced neither a failure nor a success; counts never drop below zero,
     * and missing buckets are ignored.
     */
    public void releaseInFlight(String nameLower, String ipHash) {
        Bucket acctB = accountIpBuckets.get(pairKey(nameLower, ipHash));
        if (acctB != null) {
            synchronized (acctB) {
                if (acctB.inFlight > 0) {
                    acctB.inFlight--;
                }
            }
        }
        Bucket ipB = ipBuckets.get(ipHash);
        if (ipB != null) {
            synchronized (ipB) {
                if (ipB.inFlight > 0) {
                    ipB.inFlight--;
                }
            }
        }
    }

    /** Records one failure and returns true when a new lockout was applied. */
    public boolean recordFailure(String nameLower, String ipHash, CoreSettings settings) {
        long now = clock.getAsLong();
        // updateBucket also frees the in-flight slot. Backoff on the pair bucket starts at the
        // third failure; the IP bucket's threshold equals its maximum, so it only ever gets the
        // full lockout.
        boolean acctLocked = updateBucket(
                accountIpBuckets.computeIfAbsent(pairKey(nameLower, ipHash), k -> new Bucket()),
                now,
                settings.maxLoginAttemptsPerAccountIp(),
                3,
                settings.baseBackoffMillis(),
                settings.lockoutSeconds() * 1000L
        );
        int ipMax = settings.maxLoginAttemptsPerIp();
        boolean ipLocked = updateBucket(
                ipBuckets.computeIfAbsent(ipHash, k -> new Bucket()),
                now,
                ipMax,
                ipMax,
                settings.baseBackoffMillis(),
                settings.lockoutSeconds() * 2000L
        );
        return acctLocked || ipLocked;
    }

    public void recordSuccess(String nameLower, String ipHash) {
        // Removing the pair bucket clears its failures and in-flight count; the IP bucket keeps
        // its failures and only frees its slot.
        accountIpBuckets.remove(pairKey(nameLower, ipHash));
        Bucket ipB = ipBuckets.get(ipHash);
        if (ipB != null) {
            synchronized (ipB) {
                if (ipB.inFlight > 0) {
                    ipB.inFlight--;
                }
            }
        }
    }

    public void pruneExpired(long maxIdleMillis) {
        long now = clock.getAsLong();
        pruneMap(accountIpBuckets, now, maxIdleMillis);
        pruneMap(ipBuckets, now, maxIdleMillis);
    }

    private static Decision checkBucket(Bucket b, long now) {
        if (b == null) {
            return Decision.ALLOW;
        }
        synchronized (b) {
            if (b.blockedUntil > now) {
                return new Decision(false, b.blockedUntil - now);
            }
            return Decision.ALLOW;
        }
    }

    private static void resetIfWindowExpired(Bucket b, long now, long lockoutMs) {
        // Resets only when nothing is in flight, a failure was recorded, and the quiet time
        // exceeds the larger of the lockout and 5 minutes: 300000 ms gives 5 min, 600000 ms gives
        // 10 min.
        if (b.inFlight == 0 && b.lastFailureAt > 0 && (now - b.lastFailureAt) > Math.max(lockoutMs, 5 * 60_000L)) {
            b.failures = 0;
            b.blockedUntil = 0L;
        }
    }

    private static boolean updateBucket(
            Bucket b,
            long now,
            int maxAttempts,
            int backoffThreshold,
            long baseBackoffMs,
            long lockoutMs
    ) {
        synchronized (b) {
            if (b.inFlight > 0) {
                b.inFlight--;
            }
            resetIfWindowExpired(b, now, lockoutMs);
            b.failures++;
            b.lastFailureAt = now;

            // Reaching the maximum sets the lockout and zeroes failures, so counting starts over
            // once the lockout ends.
            if (b.failures >= maxAttempts) {
                b.blockedUntil = now + lockoutMs;
                b.failures = 0;
                return true;
            }
            if (b.failures >= backoffThreshold && baseBackoffMs > 0) {
                // The delay is base shifted left by failures minus threshold, at most 6 places,
                // and capped at lockoutMs. With 1000 ms base and threshold 3, the third failure
                // waits 1000 ms and the fourth 2000 ms; blockedUntil is only ever extended.
                long delay = Math.min(lockoutMs, baseBackoffMs << Math.min(6, b.failures - backoffThreshold));
                b.blockedUntil = Math.max(b.blockedUntil, now + delay);
            }
            return false;
        }
    }

    private static void pruneMap(Map<String, Bucket> map, long now, long maxIdleMs) {
        Iterator<Map.Entry<String, Bucket>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Bucket b = it.next().getValue();
            synchronized (b) {
                // A bucket goes only when idle, unblocked and older than maxIdleMs since its last
                // failure; a bucket that never failed has lastFailureAt 0, so it goes once now
                // exceeds maxIdleMs.
                if (b.inFlight == 0 && b.blockedUntil <= now && (now - b.lastFailureAt) > maxIdleMs) {
                    it.remove();
                }
            }
        }
    }

    private static String pairKey(String nameLower, String ipHash) {
        // The key joins the two parts with a pipe, e.g. "alex|abc".
        return nameLower + "|" + ipHash;
    }
}
