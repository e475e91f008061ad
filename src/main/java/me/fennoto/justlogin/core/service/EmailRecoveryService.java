/*
 * Handles email-based password recovery and confirmed changes of an account's recovery address.
 * Methods return futures that chain account lookup, rate-limit checks, optional password hashing
 * on the hashing executor, email sending and audit records. Confirmation codes for new addresses
 * are kept only in this instance's memory, while password recovery codes are stored on the account
 * through the account store. Both request flows share one per-account cooldown map, and only a
 * successful recovery clears it. Codes are stored and compared as HMACs under the server key,
 * never as plain text.
 */
package me.fennoto.justlogin.core.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import me.fennoto.justlogin.core.crypto.HashingExecutor;
import me.fennoto.justlogin.core.crypto.IpHmac;
import me.fennoto.justlogin.core.crypto.PasswordHasher;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.CoreSettings;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.model.SmtpConfig;
import me.fennoto.justlogin.core.security.LoginRateLimiter;
import me.fennoto.justlogin.core.security.PasswordPolicy;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;
import me.fennoto.justlogin.core.storage.SessionStore;

import org.jspecify.annotations.Nullable;

/**
 * Email-based account recovery and recovery-address confirmation.
 *
 * <p>Recovery codes are single-use, bound to a specific account, and stored as keyed HMAC hashes.
 */
public final class EmailRecoveryService {

    /**
     * Outcome of every public operation; COOLDOWN and RATE_LIMITED come with a wait time, and
     * PASSWORD_POLICY_VIOLATION comes with the violated rule.
     */
    public enum Status {
        SUCCESS,
        CONFIRMATION_SENT,
        DISABLED,
        INVALID_EMAIL,
        INVALID_CREDENTIALS,
        NO_PASSWORD_SET,
        NOT_REGISTERED,
        NO_EMAIL,
        COOLDOWN,
        RATE_LIMITED,
        INVALID_OR_EXPIRED_CODE,
        PASSWORD_POLICY_VIOLATION,
        HASHING_BUSY,
        SEND_FAILED,
    }

    /**
     * waitSeconds is nonzero only for results built with wait, and violation is non-null only for
     * the policy-violation result built in completeRecovery.
     */
    public record RecoveryResult(Status status, PasswordPolicy.@Nullable Violation violation, long waitSeconds) {
        public static RecoveryResult of(Status status) {
            return new RecoveryResult(status, null, 0);
        }

        public static RecoveryResult wait(Status status, long seconds) {
            return new RecoveryResult(status, null, seconds);
        }
    }

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+$");

    // Compact subset for human-readable codes. Avoids 0/O and I/1 lookalikes.
    private static final char[] CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    /**
     * One shared generator for all codes; a code of 8 symbols from the 32-letter alphabet gives
     * 32^8 = 2^40 possible values.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private final AccountStore accounts;
    private final SessionStore sessions;
    private final AuditStore audit;
    private final ServerSecrets secrets;
    private final HashingExecutor hashing;
    private final LoginRateLimiter rateLimiter;
    private final EmailSender sender;
    private final Supplier<CoreSettings> coreSupplier;
    private final Supplier<SmtpConfig> smtpSupplier;
    /**
     * Time source in milliseconds; the second-based settings below are multiplied by 1000 before
     * being compared with it.
     */
    private final LongSupplier clock;

    /**
     * Account id to the time before which no new confirmation or recovery email may be sent;
     * entries are overwritten on each send and removed only by a successful recovery.
     */
    private final Map<Long, Long> cooldownUntil = new ConcurrentHashMap<>();
    /**
     * At most one pending confirmation per account: a new request replaces the old entry, so any
     * earlier code stops matching.
     */
    private final Map<Long, PendingEmailConfirmation> pendingConfirmations = new ConcurrentHashMap<>();

    private record PendingEmailConfirmation(String email, String codeHash, long expiresAt) {}

    public EmailRecoveryService(
            AccountStore accounts,
            SessionStore sessions,
            AuditStore audit,
            ServerSecrets secrets,
            HashingExecutor hashing,
            LoginRateLimiter rateLimiter,
            EmailSender sender,
            Supplier<CoreSettings> coreSupplier,
            Supplier<SmtpConfig> smtpSupplier,
            LongSupplier clock) {
        this.accounts = accounts;
        this.sessions = sessions;
        this.audit = audit;
        this.secrets = secrets;
        this.hashing = hashing;
        this.rateLimiter = rateLimiter;
        this.sender = sender;
        this.coreSupplier = coreSupplier;
        this.smtpSupplier = smtpSupplier;
        this.clock = clock;
    }

    /**
     * Trims first, so surrounding spaces are accepted, and enforces a 254-character limit and no
     * CR or LF before the pattern runs; null and blank input give false.
     */
    public static boolean isValidEmail(String raw) {
        if (raw == null) return false;
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || trimmed.length() > 254) return false;
        if (trimmed.indexOf('\r') >= 0 || trimmed.indexOf('\n') >= 0) return false;
        return EMAIL_PATTERN.matcher(trimmed).matches();
    }

    public static String maskEmail(@Nullable String email) {
        if (email == null || email.isBlank()) return "-";
        int at = email.indexOf('@');
        if (at <= 1) return "***" + (at >= 0 ? email.substring(at) : "");
        return email.charAt(0) + "***" + email.substring(at);
    }

    /**
     * Writes the address straight onto the account with no code, password or rate-limit check,
     * unlike requestSetEmail, and audits it as EMAIL_SET with the masked address.
     */
    public CompletableFuture<RecoveryResult> setEmail(String username, String rawEmail, String actor) {
        SmtpConfig cfg = smtpSupplier.get();
        if (!cfg.enabled()) {
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.DISABLED));
        }
        if (!isValidEmail(rawEmail)) {
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_EMAIL));
        }
        // Stored form is trimmed and lower-cased with the root locale, so the result does not
        // depend on the server's default locale.
        String normalized = rawEmail.trim().toLowerCase(Locale.ROOT);
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NOT_REGISTERED));
            }
            long now = clock.getAsLong();
            return accounts.setEmail(found.get().id(), normalized, now)
                    .thenCompose(v -> audit.record(now, actor, "EMAIL_SET", nameLower, maskEmail(normalized)))
                    .thenApply(v -> RecoveryResult.of(Status.SUCCESS));
        });
    }

    /**
     * Checks the current password and then emails a code to the new address, which confirmEmail
     * must accept before the account changes. The caller's password array is wiped on every path,
     * and each early exit after tryAcquire calls releaseInFlight unless it records a failure or
     * success instead.
     */
    public CompletableFuture<RecoveryResult> requestSetEmail(
            String username, String rawEmail, char[] currentPassword, String ip, String actor) {
        SmtpConfig cfg = smtpSupplier.get();
        if (!cfg.enabled()) {
            Arrays.fill(currentPassword, '\0');
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.DISABLED));
        }
        if (!isValidEmail(rawEmail)) {
            Arrays.fill(currentPassword, '\0');
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_EMAIL));
        }

        CoreSettings cs = coreSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = IpHmac.hashIp(secrets.hmacKey(), ip);
        // tryAcquire is used here instead of check, and every early return below must release it.
        LoginRateLimiter.Decision rl = rateLimiter.tryAcquire(nameLower, ipHash, cs);
        if (!rl.allowed()) {
            Arrays.fill(currentPassword, '\0');
            return CompletableFuture.completedFuture(RecoveryResult.wait(Status.RATE_LIMITED, rl.retryAfterSeconds()));
        }
        // The caller's array is wiped now and the copy lives on into the async steps; every branch
        // that ends the request wipes the copy again.
        char[] pwCopy = currentPassword.clone();
        Arrays.fill(currentPassword, '\0');
        String normalized = rawEmail.trim().toLowerCase(Locale.ROOT);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                rateLimiter.releaseInFlight(nameLower, ipHash);
                Arrays.fill(pwCopy, '\0');
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            if (!acc.hasPassword()) {
                rateLimiter.releaseInFlight(nameLower, ipHash);
                Arrays.fill(pwCopy, '\0');
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NO_PASSWORD_SET));
            }

            long now = clock.getAsLong();
            // Cooldown is shared with requestRecovery, so a recent recovery email also blocks a
            // change request for the same account.
            Long until = cooldownUntil.get(acc.id());
            if (until != null && until > now) {
                rateLimiter.releaseInFlight(nameLower, ipHash);
                Arrays.fill(pwCopy, '\0');
                return CompletableFuture.completedFuture(
                        RecoveryResult.wait(Status.COOLDOWN, Math.max(1, (until - now + 999) / 1000)));
            }

            // Password verification runs on the hashing executor keyed by the IP hash; the finally
            // block wipes the copy whether verify returns or throws.
            return hashing.submitForKey(ipHash, () -> {
                        try {
                            return new PasswordHasher(cs)
                                    .verify(pwCopy, acc.passwordHash(), acc.hashAlgo())
                                    .valid();
                        } finally {
                            Arrays.fill(pwCopy, '\0');
                        }
                    })
                    .thenCompose(validPw -> {
                        if (!validPw) {
                            rateLimiter.recordFailure(nameLower, ipHash, cs);
                            return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_CREDENTIALS));
                        }
                        rateLimiter.recordSuccess(nameLower, ipHash);

                        String code = generateCode(8);
                        // Binding the code to the account id and the exact new address means the
                        // same code cannot confirm a different address or account, and the
                        // "confirm:" prefix keeps these hashes apart from recovery code hashes.
                        String codeHash = hashCode(acc.id(), "confirm:" + normalized + ":" + code);
                        // The lifetime has a floor of 60 seconds and the cooldown a floor of 10;
                        // with codeTtlSeconds 30 the code still lasts 60 seconds.
                        long expiresAt = now + Math.max(60, cfg.codeTtlSeconds()) * 1000L;
                        cooldownUntil.put(acc.id(), now + Math.max(10, cfg.cooldownSeconds()) * 1000L);
                        // Pending entry and cooldown are set before any mail goes out, so a second
                        // request arriving during the send already sees the cooldown.
                        pendingConfirmations.put(acc.id(), new PendingEmailConfirmation(normalized, codeHash, expiresAt));

                        String subject = "[" + cfg.serverDisplayName() + "] Confirm Your Email Address";
                        String body = "Hello " + acc.lastName() + ",\n\n"
                                + "Please confirm your email address on " + cfg.serverDisplayName() + ".\n"
                                + "Your confirmation code: " + code + "\n"
                                + "Use in-game: /email confirm " + code + "\n"
                                + "This code expires in " + Math.max(1, cfg.codeTtlSeconds() / 60) + " minute(s).\n\n"
                                + "If you did not request this, you can safely ignore this message.\n";

                        String oldEmail = acc.email();
                        // The old address is warned only when one exists and differs from the new
                        // one ignoring case; its send starts right here, and its failures are
                        // turned into a null result so they never fail the request.
                        CompletableFuture<Void> notifyOld =
                                (oldEmail != null && !oldEmail.isBlank() && !oldEmail.equalsIgnoreCase(normalized))
                                ? sender.send(oldEmail,
                                        "[" + cfg.serverDisplayName() + "] Security Notice: Email Change Requested",
                                        "Hello " + acc.lastName() + ",\n\n"
                                                + "A request was made to change the recovery email on your account to "
                                                + maskEmail(normalized) + ".\n"
                                                + "If this was not you, change your password immediately.\n")
                                        .exceptionally(ex -> null)
                                : CompletableFuture.<Void>completedFuture(null);
                        // Failure of the new-address send, or of the audit write, drops the
                        // pending confirmation and reports SEND_FAILED; the cooldown set above
                        // stays in place.
                        return sender.send(normalized, subject, body)
                                .thenCompose(v -> notifyOld)
                                .thenCompose(v -> audit.record(now, actor, "EMAIL_SET_REQUESTED", nameLower, maskEmail(normalized)))
                                .thenApply(v -> RecoveryResult.of(Status.CONFIRMATION_SENT))
                                .exceptionally(ex -> {
                                    pendingConfirmations.remove(acc.id());
                                    return RecoveryResult.of(Status.SEND_FAILED);
                                });
                    })
                    .exceptionally(ex -> {
                        // Reached when verification or a later step fails; the cause chain is
                        // walked because CompletableFuture wraps errors in CompletionException,
                        // and anything other than a busy hasher propagates as an exceptional
                        // completion.
                        rateLimiter.releaseInFlight(nameLower, ipHash);
                        for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
                            if (cur instanceof HashingExecutor.HashingBusyException) {
                                return RecoveryResult.of(Status.HASHING_BUSY);
                            }
                        }
                        throw (ex instanceof RuntimeException re) ? re : new RuntimeException(ex);
                    });
        });
    }

    /**
     * Applies a pending address change when the code matches. Any wrong, missing, blank or expired
     * code records a rate-limit failure, and expired entries are removed as they are seen.
     */
    public CompletableFuture<RecoveryResult> confirmEmail(String username, String rawCode, String ip, String actor) {
        SmtpConfig cfg = smtpSupplier.get();
        if (!cfg.enabled()) {
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.DISABLED));
        }
        CoreSettings cs = coreSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = IpHmac.hashIp(secrets.hmacKey(), ip);
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, cs);
        if (!rl.allowed()) {
            return CompletableFuture.completedFuture(RecoveryResult.wait(Status.RATE_LIMITED, rl.retryAfterSeconds()));
        }
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            long now = clock.getAsLong();
            PendingEmailConfirmation pending = pendingConfirmations.get(acc.id());
            // A code is still valid at the exact millisecond of expiresAt and fails from one
            // millisecond later.
            if (pending == null || pending.expiresAt() < now || rawCode == null || rawCode.isBlank()) {
                if (pending != null && pending.expiresAt() < now) {
                    pendingConfirmations.remove(acc.id(), pending);
                }
                rateLimiter.recordFailure(nameLower, ipHash, cs);
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_OR_EXPIRED_CODE));
            }

            String actualHash = hashCode(acc.id(), "confirm:" + pending.email() + ":"
                    + rawCode.trim().toUpperCase(Locale.ROOT));
            // MessageDigest.isEqual compares the two Base64 strings without stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(
                    pending.codeHash().getBytes(StandardCharsets.UTF_8),
                    actualHash.getBytes(StandardCharsets.UTF_8))) {
                rateLimiter.recordFailure(nameLower, ipHash, cs);
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_OR_EXPIRED_CODE));
            }
            // Two-argument remove succeeds only if this exact entry is still present, so only one
            // of two concurrent confirmations with the same code goes on to write the email.
            if (!pendingConfirmations.remove(acc.id(), pending)) {
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_OR_EXPIRED_CODE));
            }

            rateLimiter.recordSuccess(nameLower, ipHash);
            return accounts.setEmail(acc.id(), pending.email(), now)
                    .thenCompose(v -> audit.record(now, actor, "EMAIL_SET", nameLower, maskEmail(pending.email())))
                    .thenApply(v -> RecoveryResult.of(Status.SUCCESS));
        });
    }

    /**
     * Removes the recovery address with no SMTP, password or rate-limit checks and records
     * EMAIL_CLEAR in the audit log without details.
     */
    public CompletableFuture<RecoveryResult> clearEmail(String username, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NOT_REGISTERED));
            }
            long now = clock.getAsLong();
            return accounts.setEmail(found.get().id(), null, now)
                    .thenCompose(v -> audit.record(now, actor, "EMAIL_CLEAR", nameLower, null))
                    .thenApply(v -> RecoveryResult.of(Status.SUCCESS));
        });
    }

    /**
     * Emails a single-use recovery code to the address on the account. Unknown names and accounts
     * without an address return without touching the rate limiter, and check only reads the
     * limiter state here.
     */
    public CompletableFuture<RecoveryResult> requestRecovery(String username, String ip) {
        SmtpConfig cfg = smtpSupplier.get();
        if (!cfg.enabled()) {
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.DISABLED));
        }
        CoreSettings cs = coreSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = IpHmac.hashIp(secrets.hmacKey(), ip);
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, cs);
        if (!rl.allowed()) {
            return CompletableFuture.completedFuture(RecoveryResult.wait(Status.RATE_LIMITED, rl.retryAfterSeconds()));
        }

        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            if (acc.email() == null || acc.email().isBlank()) {
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NO_EMAIL));
            }

            long now = clock.getAsLong();
            Long until = cooldownUntil.get(acc.id());
            if (until != null && until > now) {
                return CompletableFuture.completedFuture(
                        RecoveryResult.wait(Status.COOLDOWN, Math.max(1, (until - now + 999) / 1000)));
            }

            String code = generateCode(8);
            // Recovery codes are hashed with only the account id, so the stored hash works for the
            // account no matter which address the email went to.
            String hash = hashCode(acc.id(), code);
            long expiresAt = now + Math.max(60, cfg.codeTtlSeconds()) * 1000L;
            cooldownUntil.put(acc.id(), now + Math.max(10, cfg.cooldownSeconds()) * 1000L);

            String subject = "[" + cfg.serverDisplayName() + "] Password Recovery Code";
            String body = "Hello " + acc.lastName() + ",\n\n"
                    + "Someone requested a password reset on " + cfg.serverDisplayName() + ".\n"
                    + "Your single-use recovery code: " + code + "\n"
                    + "Use in-game: /email recover " + acc.lastName() + " " + code + " <newPassword>\n"
                    + "This code expires in " + Math.max(1, cfg.codeTtlSeconds() / 60) + " minute(s).\n\n"
                    + "If you did not request this, you can safely ignore this message.\n";

            // The stored code is cleared again if sending or auditing fails.
            return accounts.setRecoveryCode(acc.id(), hash, expiresAt, now)
                    .thenCompose(v -> sender.send(acc.email(), subject, body)
                            .thenCompose(ignored -> audit.record(now, "recovery", "EMAIL_RECOVERY_SENT", nameLower, null))
                            .thenApply(ignored -> RecoveryResult.of(Status.SUCCESS))
                            .exceptionallyCompose(ex -> accounts.setRecoveryCode(acc.id(), null, 0, clock.getAsLong())
                                    .thenApply(ignored -> RecoveryResult.of(Status.SEND_FAILED))));
        });
    }

    /**
     * Sets a new password from a valid recovery code, then ends the account's sessions. The new
     * password is checked against policy before any lookup, and the caller's array is wiped on
     * every path.
     */
    public CompletableFuture<RecoveryResult> completeRecovery(
            String username, String rawCode, char[] newPassword, String ip) {
        SmtpConfig cfg = smtpSupplier.get();
        if (!cfg.enabled()) {
            Arrays.fill(newPassword, '\0');
            return CompletableFuture.completedFuture(RecoveryResult.of(Status.DISABLED));
        }
        CoreSettings cs = coreSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = IpHmac.hashIp(secrets.hmacKey(), ip);
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, cs);
        if (!rl.allowed()) {
            Arrays.fill(newPassword, '\0');
            return CompletableFuture.completedFuture(RecoveryResult.wait(Status.RATE_LIMITED, rl.retryAfterSeconds()));
        }
        // Policy is checked against the name as typed, not the lower-cased one used for lookups.
        PasswordPolicy.Violation violation = PasswordPolicy.validate(newPassword, username, cs);
        if (violation != null) {
            Arrays.fill(newPassword, '\0');
            return CompletableFuture.completedFuture(
                    new RecoveryResult(Status.PASSWORD_POLICY_VIOLATION, violation, 0));
        }
        char[] pwCopy = newPassword.clone();
        Arrays.fill(newPassword, '\0');

        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                Arrays.fill(pwCopy, '\0');
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            long now = clock.getAsLong();
            // A missing hash, a past expiry or a blank code all give the same status, so callers
            // cannot tell which one failed.
            if (acc.recoveryCodeHash() == null || acc.recoveryExpiresAt() < now
                    || rawCode == null || rawCode.isBlank()) {
                Arrays.fill(pwCopy, '\0');
                rateLimiter.recordFailure(nameLower, ipHash, cs);
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_OR_EXPIRED_CODE));
            }
            String actualHash = hashCode(acc.id(), rawCode.trim().toUpperCase(Locale.ROOT));
            if (!MessageDigest.isEqual(
                    acc.recoveryCodeHash().getBytes(StandardCharsets.UTF_8),
                    actualHash.getBytes(StandardCharsets.UTF_8))) {
                Arrays.fill(pwCopy, '\0');
                rateLimiter.recordFailure(nameLower, ipHash, cs);
                return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_OR_EXPIRED_CODE));
            }

            // The account store has the final say: false means the code was no longer there to
            // consume, which is reported like a wrong code.
            return accounts.tryConsumeRecoveryCode(acc.id(), actualHash, now)
                    .thenCompose(consumed -> {
                        if (!consumed) {
                            Arrays.fill(pwCopy, '\0');
                            rateLimiter.recordFailure(nameLower, ipHash, cs);
                            return CompletableFuture.completedFuture(RecoveryResult.of(Status.INVALID_OR_EXPIRED_CODE));
                        }
                        // The code has already been consumed here, so if the hasher is busy the
                        // caller gets HASHING_BUSY and needs a new code to try again.
                        CompletableFuture<String> hashed = hashing.submitForKey(ipHash, () -> {
                            try {
                                return new PasswordHasher(cs).hash(pwCopy).hash();
                            } finally {
                                Arrays.fill(pwCopy, '\0');
                            }
                        });
                        // Order matters: password first, then session invalidation, then audit;
                        // rate-limit success and the cooldown removal happen only after all three
                        // finish.
                        return hashed.thenCompose(newHash ->
                                        accounts.updatePasswordAndClearForce(acc.id(), newHash, HashAlgorithm.ARGON2ID, now)
                                                .thenCompose(v -> sessions.invalidate(acc.id()))
                                                .thenCompose(v -> audit.record(now, username, "EMAIL_RECOVERY_USED", nameLower, null))
                                                .thenApply(v -> {
                                                    rateLimiter.recordSuccess(nameLower, ipHash);
                                                    // Clearing the cooldown lets the account ask for a
                                                    // new confirmation or recovery email right after a
                                                    // successful recovery.
                                                    cooldownUntil.remove(acc.id());
                                                    return RecoveryResult.of(Status.SUCCESS);
                                                })
                                )
                                .exceptionally(ex -> {
                                    for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
                                        if (cur instanceof HashingExecutor.HashingBusyException) {
                                            return RecoveryResult.of(Status.HASHING_BUSY);
                                        }
                                    }
                                    throw (ex instanceof RuntimeException re) ? re : new RuntimeException(ex);
                                });
                    });
        });
    }

    /**
     * Prefixes the input with "recovery:" and the account id before the HMAC, so equal codes for
     * different accounts hash differently; the 32-byte MAC becomes 43 URL-safe Base64 characters
     * without padding.
     */
    private String hashCode(long accountId, String code) {
        byte[] mac = IpHmac.hmacSha256(
                secrets.hmacKey(), ("recovery:" + accountId + ":" + code).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac);
    }

    /**
     * Each character is drawn on its own and uniformly from the alphabet, so codes contain only
     * upper-case letters and digits, which is why input is upper-cased before hashing.
     */
    private static String generateCode(int len) {
        char[] out = new char[len];
        for (int i = 0; i < len; i++) {
            out[i] = CODE_ALPHABET[RNG.nextInt(CODE_ALPHABET.length)];
        }
        return new String(out);
    }
}
