package me.fennoto.justlogin.paper.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * CAPTCHA challenges for the register and failed-login paths.
 *
 * <p>A challenge is created on register (when required) or once the failure count reaches the
 * trigger threshold. A correct answer marks it solved and resets the failure count.
 */
public final class CaptchaManager {
    /** Alphabet avoids visually ambiguous glyphs (0/O, 1/I). */
    private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final SecureRandom RNG = new SecureRandom();

    public record Challenge(String code, long expiresAt, boolean solved) {}

    /** Failed attempts since the last solved CAPTCHA or clear. */
    private final Map<String, Integer> failuresByName = new ConcurrentHashMap<>();
    /** Current challenge per lowercased name. */
    private final Map<String, Challenge> challengesByName = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public CaptchaManager(LongSupplier clock) {
        this.clock = clock;
    }

    /** Returns the active unresolved CAPTCHA challenge for this identity, or null if none. */
    public @Nullable Challenge getPending(String nameLower) {
        Challenge ch = challengesByName.get(nameLower);
        if (ch == null) return null;
        // Expiry is inclusive: a challenge is still live at exactly expiresAt. An expired
        // challenge is removed only if it is still the mapped one.
        if (ch.expiresAt() < clock.getAsLong()) {
            challengesByName.remove(nameLower, ch);
            return null;
        }
        // A solved challenge stays in the map until it expires. Until then it reports no pending
        // CAPTCHA.
        return ch.solved() ? null : ch;
    }

    /**
     * Ensures register flow requires CAPTCHA when enabled. Reuses a live challenge when
     * one already exists; otherwise creates a new one.
     */
    public @Nullable Challenge ensureRequiredForRegister(String nameLower, boolean enabled, boolean requireOnRegister,
                                                         int length, int expireSeconds) {
        if (!enabled || !requireOnRegister) return null;
        Challenge existing = challengesByName.get(nameLower);
        long now = clock.getAsLong();
        // A live solved challenge makes this return null, so no new challenge is issued until it
        // expires.
        if (existing != null && existing.expiresAt() >= now) {
            return existing.solved() ? null : existing;
        }
        // The lifetime is at least 30 s: 10 gives 30,000 ms and 120 gives 120,000 ms. The long
        // multiply avoids int overflow.
        Challenge created = new Challenge(randomCode(length), now + Math.max(30, expireSeconds) * 1000L, false);
        challengesByName.put(nameLower, created);
        return created;
    }

    /**
     * Registers a failed password attempt and returns a fresh challenge when the threshold is hit.
     * If a challenge is already pending and unresolved, returns that same challenge.
     */
    public @Nullable Challenge recordFailure(String nameLower, boolean enabled, int triggerAfterFailures,
                                             int length, int expireSeconds) {
        if (!enabled || triggerAfterFailures <= 0) return null;
        // The count is incremented atomically. With a trigger of 3, the first two failures return
        // null and the third issues a challenge.
        int count = failuresByName.merge(nameLower, 1, Integer::sum);
        if (count < triggerAfterFailures) return null;
        // Later failures reuse the unsolved challenge instead of issuing a new code. An expired
        // one is dropped here, and a new one is created.
        Challenge existing = getPending(nameLower);
        if (existing != null) return existing;

        long now = clock.getAsLong();
        Challenge created = new Challenge(randomCode(length), now + Math.max(30, expireSeconds) * 1000L, false);
        challengesByName.put(nameLower, created);
        return created;
    }

    /** Verifies the challenge and marks it solved when matched. */
    public boolean verify(String nameLower, String candidate) {
        Challenge ch = challengesByName.get(nameLower);
        long now = clock.getAsLong();
        if (ch == null || ch.expiresAt() < now || candidate == null) {
            if (ch != null && ch.expiresAt() < now) challengesByName.remove(nameLower, ch);
            return false;
        }
        // Codes use only uppercase letters and digits, so the answer is trimmed and uppercased,
        // making it case-insensitive.
        String norm = candidate.trim().toUpperCase(Locale.ROOT);
        // Inputs of different lengths compare as unequal.
        boolean ok = MessageDigest.isEqual(
                ch.code().getBytes(StandardCharsets.UTF_8),
                norm.getBytes(StandardCharsets.UTF_8));
        if (!ok) return false;
        // Mark solved so further logic treats it as done.
        challengesByName.put(nameLower, new Challenge(ch.code(), ch.expiresAt(), true));
        // Solving resets the failure count, so the trigger threshold starts again from zero.
        failuresByName.remove(nameLower);
        return true;
    }

    /** Clears all state for this username. */
    public void clear(String nameLower) {
        failuresByName.remove(nameLower);
        challengesByName.remove(nameLower);
    }

    /** Removes expired challenges. */
    public void pruneExpired() {
        long now = clock.getAsLong();
        challengesByName.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
    }

    private static String randomCode(int length) {
        // The length is clamped to 4–10 (for example 2 becomes 4 and 12 becomes 10). Each
        // character is drawn from the 32-symbol alphabet.
        int len = Math.max(4, Math.min(10, length));
        char[] buf = new char[len];
        for (int i = 0; i < len; i++) {
            buf[i] = ALPHABET[RNG.nextInt(ALPHABET.length)];
        }
        return new String(buf);
    }
}
