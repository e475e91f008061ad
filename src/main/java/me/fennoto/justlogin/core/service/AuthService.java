package me.fennoto.justlogin.core.service;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import me.fennoto.justlogin.core.crypto.AesGcmCrypto;
import me.fennoto.justlogin.core.crypto.HashingExecutor;
import me.fennoto.justlogin.core.crypto.IpHmac;
import me.fennoto.justlogin.core.crypto.PasswordHasher;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.crypto.TotpService;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.CoreSettings;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.security.LoginRateLimiter;
import me.fennoto.justlogin.core.security.PasswordPolicy;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;
import me.fennoto.justlogin.core.storage.BackupCodeStore;
import me.fennoto.justlogin.core.storage.SessionStore;

import org.jspecify.annotations.Nullable;

/**
 * High-level orchestration of the auth flows.
 *
 * <p>This service is platform-agnostic — it does NOT reference any host server API. All side
 * effects are returned as results; the platform module is responsible for kicking/messaging/
 * scheduling. Every method returns a {@link CompletableFuture} so the platform can adapt to its
 * own threading model.
 */
public final class AuthService {

    /**
     * Outcome codes shared by all result records. NEEDS_2FA and NEEDS_PASSWORD_CHANGE mean the
     * credentials were accepted but the login is not complete. HASHING_BUSY comes from a
     * HashingBusyException anywhere in a failure's cause chain.
     */
    public enum Status {
        SUCCESS,
        NEEDS_2FA,
        NEEDS_PASSWORD_CHANGE,
        ALREADY_REGISTERED,
        NOT_REGISTERED,
        INVALID_USERNAME,
        INVALID_CREDENTIALS,
        INVALID_CODE,
        PASSWORD_POLICY_VIOLATION,
        RATE_LIMITED,
        HASHING_BUSY,
        TOTP_ALREADY_ENABLED,
        TOTP_NOT_ENABLED,
        TOTP_DECRYPT_ERROR,
        /** Premium operation rejected because the account is already premium. */
        ALREADY_PREMIUM,
        /** Switching to cracked requires the account to have a password. */
        PASSWORD_REQUIRED_FOR_CRACKED,
        /** Account already has a password set — use changePassword instead. */
        PASSWORD_ALREADY_SET,
        /** Account has no password, so it can't be unregistered with a password check. */
        PREMIUM_CANNOT_UNREGISTER_WITHOUT_PASSWORD,
        /** Rename target name is already taken or equals the current name. */
        TARGET_ALREADY_EXISTS,
        /** Merge target was the same account as source. */
        CANNOT_MERGE_SELF,
        /** Registration would exceed maxAccountsPerIp. */
        TOO_MANY_ACCOUNTS_PER_IP
    }

    // ---- Pre-auth decision objects ----

    /** What the platform should do for a JOINING player. */
    public record PreAuthCheck(
            Decision decision,
            @Nullable Account account,
            /** Seconds to wait before retrying — populated when decision == RATE_LIMITED. */
            long retryAfterSeconds
    ) {
        /**
         * account is null for INVALID_USERNAME, RATE_LIMITED and REQUIRE_REGISTER, and set for the
         * other decisions.
         */
        public enum Decision {
            /** Reject immediately — username fails the naming pattern. */
            INVALID_USERNAME,
            /** Reject immediately — too many failed attempts. */
            RATE_LIMITED,
            /** Auto-login via session. */
            SESSION_RESUMED,
            /** No account for this username — show register prompt. */
            REQUIRE_REGISTER,
            /** Account exists — show login prompt. */
            REQUIRE_LOGIN,
            /** Account exists and is premium-confirmed. */
            REQUIRE_PREMIUM_ONLINE
        }
    }

    /**
     * account is set only on SUCCESS and policyViolation only with PASSWORD_POLICY_VIOLATION.
     * retryAfterSeconds is nonzero only for RATE_LIMITED and HASHING_BUSY.
     */
    public record RegisterResult(Status status, @Nullable Account account, PasswordPolicy.@Nullable Violation policyViolation, long retryAfterSeconds) {
    }

    /**
     * account is set on SUCCESS, NEEDS_2FA and NEEDS_PASSWORD_CHANGE, and also on TOTP_NOT_ENABLED
     * and TOTP_DECRYPT_ERROR from verifyTotp.
     */
    public record LoginResult(Status status, @Nullable Account account, long retryAfterSeconds) {
    }

    public record SimpleResult(Status status, PasswordPolicy.@Nullable Violation policyViolation, long retryAfterSeconds) {
        public SimpleResult(Status status, PasswordPolicy.@Nullable Violation policyViolation) {
            this(status, policyViolation, 0L);
        }

        public static SimpleResult ok() {
            return new SimpleResult(Status.SUCCESS, null, 0L);
        }

        /**
         * The retry time is always 0, including for HASHING_BUSY.
         */
        public static SimpleResult of(Status status) {
            return new SimpleResult(status, null, 0L);
        }

        public static SimpleResult rateLimited(long retryAfterSeconds) {
            return new SimpleResult(Status.RATE_LIMITED, null, retryAfterSeconds);
        }
    }

    /**
     * base32Secret and otpauthUri are non-null only on SUCCESS.
     */
    public record TotpSetupData(Status status, @Nullable String base32Secret, @Nullable String otpauthUri) {
    }

    /**
     * backupCodes is empty except on SUCCESS, where it holds the plaintext codes.
     */
    public record TotpConfirmResult(Status status, List<String> backupCodes) {
    }

    private final AccountStore accounts;
    private final SessionStore sessions;
    private final BackupCodeStore backupCodes;
    private final AuditStore audit;
    private final ServerSecrets secrets;
    private final HashingExecutor hashing;
    private final LoginRateLimiter rateLimiter;
    /**
     * Each method calls this once at its start, so one request works with one settings snapshot.
     */
    private final Supplier<CoreSettings> settingsSupplier;
    /** Pluggable clock returning the current time in epoch milliseconds. */
    private final LongSupplier clock;

    public AuthService(AccountStore accounts, SessionStore sessions, BackupCodeStore backupCodes,
                       AuditStore audit, ServerSecrets secrets, HashingExecutor hashing,
                       LoginRateLimiter rateLimiter, Supplier<CoreSettings> settingsSupplier,
                       LongSupplier clock) {
        this.accounts = accounts;
        this.sessions = sessions;
        this.backupCodes = backupCodes;
        this.audit = audit;
        this.secrets = secrets;
        this.hashing = hashing;
        this.rateLimiter = rateLimiter;
        this.settingsSupplier = settingsSupplier;
        this.clock = clock;
    }

    // ---- Public API — async only -----------------------------------------------------------

    public String hashIp(String ip) {
        // Rate-limit keys, session rows and stored account IP values all use this hash, never the
        // raw address.
        return IpHmac.hashIp(secrets.hmacKey(), ip);
    }

    /** Overload equivalent to {@code checkPreAuth(username, ip, false)}. */
    public CompletableFuture<PreAuthCheck> checkPreAuth(String username, String ip) {
        return checkPreAuth(username, ip, false);
    }

    /**
     * Pre-auth check for a joining player. Returns one of:
     *   - INVALID_USERNAME  : reject the join
     *   - RATE_LIMITED      : reject — account is locked
     *   - SESSION_RESUMED   : auto-log-in via session (cracked accounts)
     *   - REQUIRE_PREMIUM_ONLINE : name of an already-confirmed premium account
     *   - REQUIRE_LOGIN     : account exists, prompt for password
     *   - REQUIRE_REGISTER  : new player
     *
     * <p>Unknown IPs never resume a session, since their hash is shared by every unidentifiable
     * joiner.
     *
     * @param floodgateClient true when the platform verified the joiner is a Floodgate
     *                        (Geyser/Bedrock) client; passed on to username validation.
     */
    public CompletableFuture<PreAuthCheck> checkPreAuth(String username, String ip, boolean floodgateClient) {
        CoreSettings s = settingsSupplier.get();
        if (!UsernameValidator.isValid(username, s.usernamePattern(), floodgateClient)) {
            return CompletableFuture.completedFuture(
                    new PreAuthCheck(PreAuthCheck.Decision.INVALID_USERNAME, null, 0L));
        }
        String nameLower = UsernameValidator.normalizeLower(username);
        // Tested on the raw string before hashing. An unknown IP still gets a hash and is still
        // rate limited under it.
        boolean unknownIp = IpHmac.isUnknownIp(ip);
        String ipHash = hashIp(ip);

        // Pre-check only — never record anything here. Legit users with this exact name + IP
        // shouldn't accrue failures merely for joining.
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, s);
        if (!rl.allowed()) {
            return CompletableFuture.completedFuture(
                    new PreAuthCheck(PreAuthCheck.Decision.RATE_LIMITED, null, rl.retryAfterSeconds()));
        }

        // Premium-confirmed accounts never take the SESSION_RESUMED shortcut, even if a valid
        // cracked session row still exists.
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(
                        new PreAuthCheck(PreAuthCheck.Decision.REQUIRE_REGISTER, null, 0L));
            }
            Account acc = found.get();
            if (acc.isPremiumConfirmed()) {
                return CompletableFuture.completedFuture(
                        new PreAuthCheck(PreAuthCheck.Decision.REQUIRE_PREMIUM_ONLINE, acc, 0L));
            }
            // A forced password change blocks session resume, so the player goes through login and
            // gets NEEDS_PASSWORD_CHANGE.
            if (s.sessionsEnabled() && !unknownIp && !acc.forcePasswordChange()) {
                long now = clock.getAsLong();
                return sessions.findValid(acc.id(), ipHash, now).thenApply(sessionOpt ->
                        sessionOpt.isPresent()
                                ? new PreAuthCheck(PreAuthCheck.Decision.SESSION_RESUMED, acc, 0L)
                                : new PreAuthCheck(PreAuthCheck.Decision.REQUIRE_LOGIN, acc, 0L));
            }
            return CompletableFuture.completedFuture(
                    new PreAuthCheck(PreAuthCheck.Decision.REQUIRE_LOGIN, acc, 0L));
        });
    }

    /**
     * Attempt to register a new account.
     *
     * <p><b>Caller invariant:</b> {@code rawPassword} must be a freshly-allocated {@code char[]}
     * that the caller does not retain a reference to after the call returns. The service will
     * clone the array for hashing and explicitly wipe BOTH the original caller-supplied array
     * AND the cloned copy (in a {@code finally} block once the hash completes) so the password
     * doesn't linger in JVM heap longer than necessary. <em>Do not</em> pass interned password
     * literals or arrays you still need.
     */
    public CompletableFuture<RegisterResult> register(String username, UUID gameUuid, char[] rawPassword, String ip, String actor) {
        return register(username, gameUuid, rawPassword, ip, actor, false);
    }

    /**
     * Overload accepting {@code floodgateClient} explicitly.
     *
     * @param floodgateClient see {@link #checkPreAuth(String, String, boolean)}.
     */
    public CompletableFuture<RegisterResult> register(String username, UUID gameUuid, char[] rawPassword, String ip, String actor, boolean floodgateClient) {
        CoreSettings s = settingsSupplier.get();
        if (!UsernameValidator.isValid(username, s.usernamePattern(), floodgateClient)) {
            // The caller's array is wiped on every early return too, not only after hashing.
            clearChars(rawPassword);
            return CompletableFuture.completedFuture(new RegisterResult(Status.INVALID_USERNAME, null, null, 0L));
        }
        // Lookups and rate-limit keys use the lowercase form, so names that differ only in case
        // map to one account. The caller's casing is also passed to createAccount.
        String nameLower = UsernameValidator.normalizeLower(username);
        boolean unknownIp = IpHmac.isUnknownIp(ip);
        String ipHash = hashIp(ip);

        // Pre-check — no spam-record.
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, s);
        if (!rl.allowed()) {
            clearChars(rawPassword);
            return CompletableFuture.completedFuture(
                    new RegisterResult(Status.RATE_LIMITED, null, null, rl.retryAfterSeconds()));
        }

        // The policy is checked before the account lookup, so a policy violation is reported even
        // for a name that is already taken.
        PasswordPolicy.Violation violation = PasswordPolicy.validate(rawPassword, username, s);
        if (violation != null) {
            clearChars(rawPassword);
            return CompletableFuture.completedFuture(new RegisterResult(Status.PASSWORD_POLICY_VIOLATION, null, violation, 0L));
        }

        // Defensive copy: clear the caller's char[] HERE so argon2id work doesn't keep the
        // password around longer than necessary. The cloned copy is used so the array
        // we hand to the hasher is the only one still holding plaintext.
        char[] pwCopy = rawPassword.clone();
        clearChars(rawPassword);

        return accounts.findByNameLower(nameLower).thenCompose(existing -> {
            if (existing.isPresent()) {
                clearChars(pwCopy);
                return CompletableFuture.completedFuture(
                        new RegisterResult(Status.ALREADY_REGISTERED, null, null, 0L));
            }
            // Per-IP account cap. Skipped for unknown IPs because multiple unrelated players
            // share that hash; enforcing it would break them.
            CompletableFuture<Integer> ipCountFuture = (s.maxAccountsPerIp() > 0 && !unknownIp)
                    ? accounts.countByIpHash(ipHash)
                    : CompletableFuture.completedFuture(0);
            return ipCountFuture.thenCompose(ipCount -> {
                // The condition repeats the one that chose the count. Without it, a
                // maxAccountsPerIp of 0 would meet 0 >= 0 and refuse everyone. With a cap of 3, a
                // fourth registration from an IP hash that already has 3 accounts is refused.
                if (s.maxAccountsPerIp() > 0 && !unknownIp && ipCount >= s.maxAccountsPerIp()) {
                    clearChars(pwCopy);
                    return CompletableFuture.completedFuture(
                            new RegisterResult(Status.TOO_MANY_ACCOUNTS_PER_IP, null, null, 0L));
                }
                PasswordHasher hasher = new PasswordHasher(s);
                // Hashing is submitted under the IP hash key. A HashingBusyException from it is
                // mapped to HASHING_BUSY below.
                return hashing.submitForKey(ipHash, () -> {
                    try {
                        return hasher.hash(pwCopy);
                    } finally {
                        // The finally wipes the copy whether hashing returns or throws.
                        clearChars(pwCopy);
                    }
                }).thenCompose(hashed -> {
                    long now = clock.getAsLong();
                    // Don't record an IP hash for unknown-IP registrations — the value is shared
                    // by every unidentifiable joiner and says nothing about this account.
                    String storedIpHash = unknownIp ? null : ipHash;
                    return accounts.createAccount(nameLower, username, gameUuid, null,
                            hashed.hash(), hashed.algorithm(), null, false, now, storedIpHash)
                            .thenCompose(created -> {
                                // Skip the session row entirely for unknown-IP — it would be bogus anyway.
                                CompletableFuture<Void> sessionFuture = (s.sessionsEnabled() && !unknownIp)
                                        ? sessions.upsert(created.id(), ipHash, now + s.sessionDurationSeconds() * 1000L)
                                        : CompletableFuture.completedFuture(null);
                                CompletableFuture<Void> auditFuture = audit.record(now, actor, "REGISTER", nameLower, null);
                                // Session and audit writes run concurrently; SUCCESS is returned
                                // only after both complete.
                                return CompletableFuture.allOf(sessionFuture, auditFuture)
                                        .thenApply(v -> new RegisterResult(Status.SUCCESS, created, null, 0L));
                            });
                }).exceptionally(ex -> {
                    // HASHING_BUSY carries a 2-second retry hint. The account is created only
                    // after hashing, so a busy hasher leaves nothing stored.
                    if (isBusy(ex)) return new RegisterResult(Status.HASHING_BUSY, null, null, 2L);
                    // exceptionally may only return or throw unchecked. CompletionException is a
                    // RuntimeException and passes through unchanged; anything else is wrapped.
                    if (ex instanceof RuntimeException re) throw re;
                    throw new RuntimeException(ex);
                });
            });
        });
    }

    /**
     * Attempt a password-based login. If the account has 2FA enabled, the returned status is
     * {@link Status#NEEDS_2FA} and the caller must follow up with {@link #verifyTotp}.
     */
    public CompletableFuture<LoginResult> login(String username, char[] rawPassword, String ip) {
        return login(username, rawPassword, ip, false);
    }

    /** Overload accepting {@code floodgateClient} explicitly. */
    public CompletableFuture<LoginResult> login(String username, char[] rawPassword, String ip, boolean floodgateClient) {
        CoreSettings s = settingsSupplier.get();
        if (!UsernameValidator.isValid(username, s.usernamePattern(), floodgateClient)) {
            clearChars(rawPassword);
            return CompletableFuture.completedFuture(new LoginResult(Status.INVALID_USERNAME, null, 0L));
        }
        String nameLower = UsernameValidator.normalizeLower(username);
        boolean unknownIp = IpHmac.isUnknownIp(ip);
        String ipHash = hashIp(ip);

        // Unlike the check() pre-check used by the other flows, tryAcquire takes an in-flight
        // slot. Every path below ends in recordFailure, recordSuccess or releaseInFlight for this
        // name and IP hash.
        LoginRateLimiter.Decision rl = rateLimiter.tryAcquire(nameLower, ipHash, s);
        if (!rl.allowed()) {
            clearChars(rawPassword);
            return CompletableFuture.completedFuture(
                    new LoginResult(Status.RATE_LIMITED, null, rl.retryAfterSeconds()));
        }

        // Defensive copy: hasher works on a clone so the password buffer is wiped either when
        // the hash finishes (in submitForKey) or on early-return paths via clearChars below.
        char[] pwCopy = rawPassword.clone();
        clearChars(rawPassword);
        // Cleared once recordFailure, recordSuccess or releaseInFlight has freed the slot, so no
        // error handler below frees it a second time.
        AtomicBoolean slotHeld = new AtomicBoolean(true);

        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                clearChars(pwCopy);
                // An unknown name counts as a failed attempt, the same as a wrong password.
                rateLimiter.recordFailure(nameLower, ipHash, s);
                return CompletableFuture.completedFuture(new LoginResult(Status.NOT_REGISTERED, null, 0L));
            }
            Account acc = found.get();
            if (!acc.hasPassword()) {
                clearChars(pwCopy);
                // An account without a password can't log in via password.
                rateLimiter.recordFailure(nameLower, ipHash, s);
                return CompletableFuture.completedFuture(new LoginResult(Status.INVALID_CREDENTIALS, null, 0L));
            }
            PasswordHasher hasher = new PasswordHasher(s);

            // Verify and, if the stored hash is outdated, compute the upgraded hash in the same job.
            return hashing.submitForKey(ipHash, () -> {
                try {
                    PasswordHasher.VerifyResult vr = hasher.verify(pwCopy, acc.passwordHash(), acc.hashAlgo());
                    // A new hash is computed only for a correct password whose stored hash the
                    // hasher flags for rehash. Null means there is nothing to persist.
                    String upgradedHash = vr.valid() && vr.needsRehash()
                            ? hasher.hash(pwCopy).hash() : null;
                    return new VerificationOutcome(vr.valid(), upgradedHash);
                } finally {
                    clearChars(pwCopy);
                }
            }).thenCompose(outcome -> {
                slotHeld.set(false);
                if (!outcome.valid) {
                    // If this failure triggered a lockout, report the rate limit right away.
                    boolean lockedOut = rateLimiter.recordFailure(nameLower, ipHash, s);
                    if (lockedOut) {
                        // recordFailure only reports that a lockout began; check() supplies the
                        // retry time. If check still allows the attempt, the plain
                        // INVALID_CREDENTIALS result is returned.
                        LoginRateLimiter.Decision post = rateLimiter.check(nameLower, ipHash, s);
                        if (!post.allowed()) {
                            return CompletableFuture.completedFuture(
                                    new LoginResult(Status.RATE_LIMITED, null, post.retryAfterSeconds()));
                        }
                    }
                    return CompletableFuture.completedFuture(
                            new LoginResult(Status.INVALID_CREDENTIALS, null, 0L));
                }
                rateLimiter.recordSuccess(nameLower, ipHash);
                long now = clock.getAsLong();
                // The upgraded hash is written before the 2FA and forced-change checks, so it is
                // saved even when the login stops at NEEDS_2FA.
                CompletableFuture<Void> rehashFuture = (outcome.upgradedHash != null)
                        ? accounts.updatePasswordHashOnly(acc.id(), outcome.upgradedHash,
                                HashAlgorithm.ARGON2ID, now)
                        : CompletableFuture.completedFuture(null);
                return rehashFuture.thenCompose(v -> {
                    // 2FA takes priority over a forced change. completeLoginSuccess, and with it
                    // the session row, runs only when neither applies; verifyTotp finishes a
                    // NEEDS_2FA login.
                    if (acc.hasTotp()) {
                        return CompletableFuture.completedFuture(
                                new LoginResult(Status.NEEDS_2FA, acc, 0L));
                    }
                    if (acc.forcePasswordChange()) {
                        return CompletableFuture.completedFuture(
                                new LoginResult(Status.NEEDS_PASSWORD_CHANGE, acc, 0L));
                    }
                    return completeLoginSuccess(acc, username, unknownIp ? null : ipHash, s, now)
                            .thenApply(v2 -> new LoginResult(Status.SUCCESS, acc, 0L));
                });
            }).exceptionally(ex -> {
                // Failures from the hashing job free the in-flight slot taken by tryAcquire; a later
                // step fails after recordFailure or recordSuccess already freed it. A busy hasher
                // maps to HASHING_BUSY with a 2-second retry hint.
                if (slotHeld.getAndSet(false)) rateLimiter.releaseInFlight(nameLower, ipHash);
                if (isBusy(ex)) return new LoginResult(Status.HASHING_BUSY, null, 2L);
                if (ex instanceof RuntimeException re) throw re;
                throw new RuntimeException(ex);
            });
        }).exceptionally(ex -> {
            // Errors elsewhere in the chain (e.g. DB failures) still need the in-flight slot freed.
            if (slotHeld.getAndSet(false)) rateLimiter.releaseInFlight(nameLower, ipHash);
            if (ex instanceof RuntimeException re) throw re;
            throw new RuntimeException(ex);
        });
    }

    /**
     * Verify a TOTP code (or a backup code) as the second factor, typically after a login that
     * returned NEEDS_2FA.
     *
     * <p><strong>Replay protection:</strong> the account's last used TOTP step is passed to the
     * verifier, and a matched step that can't be advanced in storage is rejected and counted as
     * a failure by the rate limiter.
     */
    public CompletableFuture<LoginResult> verifyTotp(String username, String codeOrBackup, String ip) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        boolean unknownIp = IpHmac.isUnknownIp(ip);
        String ipHash = hashIp(ip);

        // Pre-check only. Don't accrue failures on names that have no account — otherwise an
        // attacker could lock out arbitrary victims by enumerating their names with bogus codes.
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, s);
        if (!rl.allowed()) {
            return CompletableFuture.completedFuture(
                    new LoginResult(Status.RATE_LIMITED, null, rl.retryAfterSeconds()));
        }

        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(new LoginResult(Status.NOT_REGISTERED, null, 0L));
            }
            Account acc = found.get();
            // Both the flag and the stored secret must be present. If either is missing the result
            // is TOTP_NOT_ENABLED, and nothing is recorded with the rate limiter.
            if (!acc.hasTotp() || acc.totpSecretEncrypted() == null) {
                return CompletableFuture.completedFuture(new LoginResult(Status.TOTP_NOT_ENABLED, acc, 0L));
            }
            String secret;
            try {
                secret = AesGcmCrypto.decrypt(secrets.totpKey(), acc.totpSecretEncrypted());
            } catch (RuntimeException e) {
                return CompletableFuture.completedFuture(new LoginResult(Status.TOTP_DECRYPT_ERROR, acc, 0L));
            }
            long now = clock.getAsLong();
            // now is in epoch milliseconds and the verifier takes epoch seconds, e.g. 90,500 ms
            // becomes 90 s. totpLastStep lets it refuse a step that was already used.
            TotpService.VerifyResult tr = TotpService.verifyCode(
                    secret, codeOrBackup, now / 1000L,
                    acc.totpLastStep(), s.totpWindowSteps());
            if (tr.valid()) {
                // Conditional persist: refuse if another concurrent verify already allocated this step.
                return accounts.tryAdvanceTotpStep(acc.id(), tr.matchedStep(), now).thenCompose(advanced -> {
                    if (!advanced) {
                        rateLimiter.recordFailure(nameLower, ipHash, s);
                        return CompletableFuture.completedFuture(
                                new LoginResult(Status.INVALID_CODE, null, 0L));
                    }
                    rateLimiter.recordSuccess(nameLower, ipHash);
                    if (acc.forcePasswordChange()) {
                        return CompletableFuture.completedFuture(
                                new LoginResult(Status.NEEDS_PASSWORD_CHANGE, acc, 0L));
                    }
                    return completeLoginSuccess(acc, username, unknownIp ? null : ipHash, s, now)
                            .thenApply(v -> new LoginResult(Status.SUCCESS, acc, 0L));
                });
            }
            // Try backup code. Consuming a backup code is a meaningful state change — exactly
            // what we want to record against a real account.
            return backupCodes.consumeMatching(acc.id(),
                    storedHash -> TotpService.matchesBackupCode(secrets.hmacKey(), codeOrBackup, storedHash))
                    .thenCompose(consumed -> {
                        if (!consumed) {
                            rateLimiter.recordFailure(nameLower, ipHash, s);
                            LoginRateLimiter.Decision post = rateLimiter.check(nameLower, ipHash, s);
                            return CompletableFuture.completedFuture(post.allowed()
                                    ? new LoginResult(Status.INVALID_CODE, null, 0L)
                                    : new LoginResult(Status.RATE_LIMITED, null, post.retryAfterSeconds()));
                        }
                        rateLimiter.recordSuccess(nameLower, ipHash);
                        // Audit the backup-code consumption — this deliberately evicts a code from the
                        // user's set, which is a notable event if it was used by a non-owner.
                        return audit.record(now, nameLower, "TOTP_BACKUP_USED", nameLower, null)
                                .thenCompose(v -> {
                                    if (acc.forcePasswordChange()) {
                                        return CompletableFuture.completedFuture(
                                                new LoginResult(Status.NEEDS_PASSWORD_CHANGE, acc, 0L));
                                    }
                                    return completeLoginSuccess(acc, username, unknownIp ? null : ipHash, s, now)
                                            .thenApply(v2 -> new LoginResult(Status.SUCCESS, acc, 0L));
                                });
                    });
        });
    }

    /**
     * Change the password. Requires old password unless {@code skipOldCheck} is true (admin path).
     *
     * <p>The old-password verify (when applicable) and the new-password hash run as one hashing
     * job; the user path submits it under the IP key, the admin path without a key.
     */
    public CompletableFuture<SimpleResult> changePassword(String username, char[] oldPassword, char[] newPassword, String actor, boolean skipOldCheck) {
        // Overloads without an IP pass the fixed string "local" as the IP.
        return changePassword(username, oldPassword, newPassword, "local", actor, skipOldCheck);
    }

    public CompletableFuture<SimpleResult> changePassword(String username, char[] oldPassword, char[] newPassword, String ip, String actor, boolean skipOldCheck) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = hashIp(ip);

        // Only the user path is rate limited; the admin path (skipOldCheck=true) is trusted.
        if (!skipOldCheck) {
            LoginRateLimiter.Decision rl = rateLimiter.tryAcquire(nameLower, ipHash, s);
            if (!rl.allowed()) {
                clearChars(oldPassword);
                clearChars(newPassword);
                return CompletableFuture.completedFuture(SimpleResult.rateLimited(rl.retryAfterSeconds()));
            }
        }

        // The policy runs before the lookup and before any old-password verification, so a weak
        // new password never costs a hashing job.
        PasswordPolicy.Violation violation = PasswordPolicy.validate(newPassword, username, s);
        if (violation != null) {
            // A policy violation isn't a failed credential check — don't record a failure,
            // just release the in-flight slot so the counter doesn't leak.
            if (!skipOldCheck) rateLimiter.releaseInFlight(nameLower, ipHash);
            clearChars(oldPassword);
            clearChars(newPassword);
            return CompletableFuture.completedFuture(new SimpleResult(Status.PASSWORD_POLICY_VIOLATION, violation));
        }

        // Defensive copies — oldPassword may be null on the admin path.
        char[] oldCopy = oldPassword == null ? null : oldPassword.clone();
        char[] newCopy = newPassword.clone();
        clearChars(oldPassword);
        clearChars(newPassword);

        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                if (!skipOldCheck) rateLimiter.releaseInFlight(nameLower, ipHash);
                clearChars(oldCopy);
                clearChars(newCopy);
                return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            PasswordHasher hasher = new PasswordHasher(s);
            // The admin path submits the job with a null key instead of the IP hash.
            return hashing.submitForKey(skipOldCheck ? null : ipHash, () -> {
                try {
                    if (!skipOldCheck) {
                        // A null return is the single failure signal. A missing old password, an
                        // account without a password and a wrong old password all end as
                        // INVALID_CREDENTIALS.
                        if (oldCopy == null || !acc.hasPassword()) return null;
                        PasswordHasher.VerifyResult vr = hasher.verify(oldCopy, acc.passwordHash(), acc.hashAlgo());
                        if (!vr.valid()) return null;
                    }
                    // On the admin path the new password is hashed with no verification at all.
                    return hasher.hash(newCopy);
                } finally {
                    clearChars(oldCopy);
                    clearChars(newCopy);
                }
            }).thenCompose(hashed -> {
                if (hashed == null) {
                    // A wrong old password counts toward lockout; the admin path never
                    // acquired a slot, so nothing is recorded there.
                    if (!skipOldCheck) rateLimiter.recordFailure(nameLower, ipHash, s);
                    return CompletableFuture.completedFuture(SimpleResult.of(Status.INVALID_CREDENTIALS));
                }
                if (!skipOldCheck) rateLimiter.recordSuccess(nameLower, ipHash);
                long now = clock.getAsLong();
                // Sessions are invalidated only after the new hash is stored, so nobody can resume
                // a session on the old password.
                return accounts.updatePasswordAndClearForce(acc.id(), hashed.hash(), hashed.algorithm(), now)
                        .thenCompose(v -> sessions.invalidate(acc.id()))
                        .thenCompose(v -> audit.record(now, actor,
                                skipOldCheck ? "ADMIN_CHANGE_PASSWORD" : "CHANGE_PASSWORD", nameLower, null))
                        .thenApply(v -> SimpleResult.ok());
            }).exceptionally(ex -> {
                if (!skipOldCheck) rateLimiter.releaseInFlight(nameLower, ipHash);
                if (isBusy(ex)) return SimpleResult.of(Status.HASHING_BUSY);
                if (ex instanceof RuntimeException re) throw re;
                throw new RuntimeException(ex);
            });
        });
    }

    public CompletableFuture<SimpleResult> unregister(String username, char[] password, String actor) {
        return unregister(username, password, "local", actor);
    }

    public CompletableFuture<SimpleResult> unregister(String username, char[] password, String ip, String actor) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = hashIp(ip);
        LoginRateLimiter.Decision rl = rateLimiter.tryAcquire(nameLower, ipHash, s);
        if (!rl.allowed()) {
            clearChars(password);
            return CompletableFuture.completedFuture(SimpleResult.rateLimited(rl.retryAfterSeconds()));
        }
        char[] pwCopy = password.clone();
        clearChars(password);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                rateLimiter.releaseInFlight(nameLower, ipHash);
                clearChars(pwCopy);
                return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            // Accounts without a password can't be unregistered by password check.
            if (!acc.hasPassword()) {
                // No credential was checked, so the slot is freed without recording a failure.
                rateLimiter.releaseInFlight(nameLower, ipHash);
                clearChars(pwCopy);
                return CompletableFuture.completedFuture(SimpleResult.of(Status.PREMIUM_CANNOT_UNREGISTER_WITHOUT_PASSWORD));
            }
            PasswordHasher hasher = new PasswordHasher(s);
            return hashing.submitForKey(ipHash, () -> {
                try {
                    return hasher.verify(pwCopy, acc.passwordHash(), acc.hashAlgo()).valid();
                } finally {
                    clearChars(pwCopy);
                }
            }).thenCompose(ok -> {
                if (!ok) {
                    rateLimiter.recordFailure(nameLower, ipHash, s);
                    return CompletableFuture.completedFuture(SimpleResult.of(Status.INVALID_CREDENTIALS));
                }
                rateLimiter.recordSuccess(nameLower, ipHash);
                long now = clock.getAsLong();
                // The audit entry is written only after the delete completes.
                return accounts.deleteById(acc.id())
                        .thenCompose(d -> audit.record(now, actor, "UNREGISTER", nameLower, null))
                        .thenApply(v -> SimpleResult.ok());
            }).exceptionally(ex -> {
                rateLimiter.releaseInFlight(nameLower, ipHash);
                if (isBusy(ex)) return SimpleResult.of(Status.HASHING_BUSY);
                if (ex instanceof RuntimeException re) throw re;
                throw new RuntimeException(ex);
            });
        });
    }

    /** Admin-level unregister — no password check. Actor must be authorized at the platform layer. */
    public CompletableFuture<SimpleResult> adminUnregister(String username, String actor) {
        // No rate limit, username check or password. This also removes passwordless accounts,
        // which unregister refuses.
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            long now = clock.getAsLong();
            return accounts.deleteById(found.get().id())
                    .thenCompose(d -> audit.record(now, actor, "ADMIN_UNREGISTER", nameLower, null))
                    .thenApply(v -> SimpleResult.ok());
        });
    }

    public CompletableFuture<Void> logout(String username, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            // An unknown name completes normally and writes no audit entry.
            if (found.isEmpty()) return CompletableFuture.completedFuture(null);
            long now = clock.getAsLong();
            return sessions.invalidate(found.get().id())
                    .thenCompose(v -> audit.record(now, actor, "LOGOUT", nameLower, null));
        });
    }

    // ---- TOTP setup ----

    public CompletableFuture<TotpSetupData> beginTotpSetup(String username) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenApply(found -> {
            if (found.isEmpty()) return new TotpSetupData(Status.NOT_REGISTERED, null, null);
            Account acc = found.get();
            if (acc.hasTotp()) return new TotpSetupData(Status.TOTP_ALREADY_ENABLED, null, null);
            // Nothing is stored here. The secret goes back to the caller and must be handed to
            // confirmTotpSetup, which alone persists it. Each call yields a fresh secret.
            String secret = TotpService.generateSecret();
            String uri = TotpService.provisioningUri(s.totpIssuer(), acc.lastName(), secret);
            return new TotpSetupData(Status.SUCCESS, secret, uri);
        });
    }

    public CompletableFuture<TotpConfirmResult> confirmTotpSetup(String username, String secret, String code, String actor) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(new TotpConfirmResult(Status.NOT_REGISTERED, List.of()));
            Account acc = found.get();
            if (acc.hasTotp()) return CompletableFuture.completedFuture(new TotpConfirmResult(Status.TOTP_ALREADY_ENABLED, List.of()));
            long now = clock.getAsLong();
            // Pass lastStep=-1 so we never reject a brand-new secret on replay grounds.
            TotpService.VerifyResult tr = TotpService.verifyCode(secret, code, now / 1000L, -1L, s.totpWindowSteps());
            if (!tr.valid()) return CompletableFuture.completedFuture(new TotpConfirmResult(Status.INVALID_CODE, List.of()));
            // The secret is stored encrypted. Backup codes are stored only as hashes made with the
            // HMAC key; the plaintext list appears once, in the returned result.
            String encrypted = AesGcmCrypto.encrypt(secrets.totpKey(), secret);
            // Eight backup codes per setup. replaceAll drops any earlier set.
            List<String> backup = TotpService.generateBackupCodes(8);
            List<String> hashes = backup.stream()
                    .map(c -> TotpService.hashBackupCode(secrets.hmacKey(), c))
                    .toList();
            // The matched step is stored as the last used step, so later verifications are given
            // it as lastStep. The secret is written before the backup codes are replaced.
            return accounts.setTotpSecret(acc.id(), encrypted, tr.matchedStep(), now)
                    .thenCompose(v -> backupCodes.replaceAll(acc.id(), hashes, now))
                    .thenCompose(v -> audit.record(now, actor, "TOTP_ENABLE", nameLower, null))
                    .thenApply(v -> new TotpConfirmResult(Status.SUCCESS, backup));
        });
    }

    public CompletableFuture<SimpleResult> disableTotp(String username, String codeOrBackup, String actor) {
        return disableTotp(username, codeOrBackup, "local", actor);
    }

    public CompletableFuture<SimpleResult> disableTotp(String username, String codeOrBackup, String ip, String actor) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = hashIp(ip);
        // Uses check, not tryAcquire, so no in-flight slot is held and no exit below needs a
        // release. A wrong code still records a failure.
        LoginRateLimiter.Decision rl = rateLimiter.check(nameLower, ipHash, s);
        if (!rl.allowed()) return CompletableFuture.completedFuture(SimpleResult.rateLimited(rl.retryAfterSeconds()));
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            Account acc = found.get();
            if (!acc.hasTotp() || acc.totpSecretEncrypted() == null) {
                return CompletableFuture.completedFuture(SimpleResult.of(Status.TOTP_NOT_ENABLED));
            }
            String secret;
            try {
                secret = AesGcmCrypto.decrypt(secrets.totpKey(), acc.totpSecretEncrypted());
            } catch (RuntimeException e) {
                return CompletableFuture.completedFuture(SimpleResult.of(Status.TOTP_DECRYPT_ERROR));
            }
            long now = clock.getAsLong();
            TotpService.VerifyResult tr = TotpService.verifyCode(secret, codeOrBackup, now / 1000L, acc.totpLastStep(), s.totpWindowSteps());
            // A matching TOTP code must also win the conditional step advance. Only a non-matching
            // code falls back to consuming a backup code.
            CompletableFuture<Boolean> verified = tr.valid()
                    ? accounts.tryAdvanceTotpStep(acc.id(), tr.matchedStep(), now)
                    : backupCodes.consumeMatching(acc.id(),
                        h -> TotpService.matchesBackupCode(secrets.hmacKey(), codeOrBackup, h));
            return verified.thenCompose(ok -> {
                if (!ok) {
                    rateLimiter.recordFailure(nameLower, ipHash, s);
                    return CompletableFuture.completedFuture(SimpleResult.of(Status.INVALID_CODE));
                }
                rateLimiter.recordSuccess(nameLower, ipHash);
                // A null secret, -1 as last step and an empty backup list reset TOTP. -1 matches
                // the "no step used yet" value that confirmTotpSetup passes to verifyCode.
                return accounts.setTotpSecret(acc.id(), null, -1L, now)
                        .thenCompose(v -> backupCodes.replaceAll(acc.id(), List.of(), now))
                        .thenCompose(v -> audit.record(now, actor, "TOTP_DISABLE", nameLower, null))
                        .thenApply(v -> SimpleResult.ok());
            });
        });
    }

    public CompletableFuture<SimpleResult> adminResetTotp(String username, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            Account acc = found.get();
            long now = clock.getAsLong();
            // No code and no hasTotp check. Running this on an account without TOTP still writes
            // the cleared state and an audit entry.
            return accounts.setTotpSecret(acc.id(), null, -1L, now)
                    .thenCompose(v -> backupCodes.replaceAll(acc.id(), List.of(), now))
                    .thenCompose(v -> audit.record(now, actor, "ADMIN_RESET_2FA", nameLower, null))
                    .thenApply(v -> SimpleResult.ok());
        });
    }

    // ---- Premium & cracked state transitions ----

    /**
     * Player-driven: declare "I have a premium account". Marks the account as premium-pending;
     * already premium-confirmed accounts are rejected.
     */
    public CompletableFuture<SimpleResult> requestPremium(String username, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            Account acc = found.get();
            // Only a confirmed account is rejected. A pending one is marked pending again and
            // audited again.
            if (acc.isPremiumConfirmed()) return CompletableFuture.completedFuture(SimpleResult.of(Status.ALREADY_PREMIUM));
            long now = clock.getAsLong();
            return accounts.setPremiumPending(acc.id(), true, now)
                    .thenCompose(v -> audit.record(now, actor, "REQUEST_PREMIUM", nameLower, null))
                    .thenApply(v -> SimpleResult.ok());
        });
    }

    /**
     * Player-driven: declare "I no longer have a premium account". The account becomes cracked.
     * Only allowed when the account already has a password, since cracked accounts always
     * require one.
     */
    public CompletableFuture<SimpleResult> setCracked(String username, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            Account acc = found.get();
            // A passwordless account must use setCrackedWithInitialPassword instead.
            if (!acc.hasPassword()) return CompletableFuture.completedFuture(SimpleResult.of(Status.PASSWORD_REQUIRED_FOR_CRACKED));
            long now = clock.getAsLong();
            return accounts.setPremiumStatus(acc.id(), false, false, now)
                    .thenCompose(v -> audit.record(now, actor, "SET_CRACKED", nameLower, null))
                    .thenApply(v -> SimpleResult.ok());
        });
    }

    /**
     * Player-driven cracked-transition with an initial password, for accounts that have no
     * password yet. The password is written before the premium flag flips, so the account is
     * never cracked without a password. Sessions are invalidated afterwards.
     *
     * <p>Hashes the new password under the IP-keyed hashing seat, like {@code register}.
     */
    public CompletableFuture<SimpleResult> setCrackedWithInitialPassword(String username, char[] newPassword, String ip, String actor) {
        CoreSettings s = settingsSupplier.get();
        String nameLower = UsernameValidator.normalizeLower(username);
        String ipHash = hashIp(ip);

        PasswordPolicy.Violation violation = PasswordPolicy.validate(newPassword, username, s);
        if (violation != null) {
            clearChars(newPassword);
            return CompletableFuture.completedFuture(new SimpleResult(Status.PASSWORD_POLICY_VIOLATION, violation));
        }
        char[] pwCopy = newPassword.clone();
        clearChars(newPassword);

        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) {
                clearChars(pwCopy);
                return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            }
            Account acc = found.get();
            // An account that already has a password must use setCracked.
            if (acc.hasPassword()) {
                clearChars(pwCopy);
                return CompletableFuture.completedFuture(SimpleResult.of(Status.PASSWORD_ALREADY_SET));
            }
            PasswordHasher hasher = new PasswordHasher(s);
            return hashing.submitForKey(ipHash, () -> {
                try {
                    return hasher.hash(pwCopy);
                } finally {
                    clearChars(pwCopy);
                }
            }).thenCompose(hashed -> {
                long now = clock.getAsLong();
                // Order: set the password hash first, then flip the premium flag — so there's no
                // moment where the account is cracked with no password.
                return accounts.updatePasswordAndClearForce(acc.id(), hashed.hash(), hashed.algorithm(), now)
                        .thenCompose(v -> accounts.setPremiumStatus(acc.id(), false, false, now))
                        .thenCompose(v -> sessions.invalidate(acc.id()))
                        .thenCompose(v -> audit.record(now, actor, "SET_CRACKED", nameLower, "initial_password_set"))
                        .thenApply(v -> SimpleResult.ok());
            }).exceptionally(ex -> {
                if (isBusy(ex)) return SimpleResult.of(Status.HASHING_BUSY);
                if (ex instanceof RuntimeException re) throw re;
                throw new RuntimeException(ex);
            });
        });
    }

    /** Admin override — set premium status without requiring the player to opt in. */
    public CompletableFuture<SimpleResult> adminSetPremium(String username, boolean premium, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            long now = clock.getAsLong();
            // The requested premium flag is passed through; the second flag is false in both
            // cases.
            return accounts.setPremiumStatus(found.get().id(), premium, false, now)
                    .thenCompose(v -> audit.record(now, actor, "ADMIN_SET_PREMIUM", nameLower, "premium=" + premium))
                    .thenApply(v -> SimpleResult.ok());
        });
    }

    /** Admin override — set or clear the flag forcing the player to choose a new password. */
    public CompletableFuture<SimpleResult> adminSetForcePasswordChange(String username, boolean force, String actor) {
        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            long now = clock.getAsLong();
            return accounts.setForcePasswordChange(found.get().id(), force, now)
                    .thenCompose(v -> audit.record(now, actor, "FORCE_PW_CHANGE", nameLower, "force=" + force))
                    .thenApply(v -> SimpleResult.ok());
        });
    }

    /**
     * Admin-only rename. Changes the account's display name and lowercased key. Target name must
     * not collide with another account or equal the current name (returns
     * {@link Status#TARGET_ALREADY_EXISTS} if it does).
     */
    public CompletableFuture<SimpleResult> renameAccount(String oldName, String newName, String actor) {
        CoreSettings s = settingsSupplier.get();
        // Validated with the two-argument isValid, without the floodgateClient flag used by the
        // join flows.
        if (!UsernameValidator.isValid(newName, s.usernamePattern())) {
            return CompletableFuture.completedFuture(SimpleResult.of(Status.INVALID_USERNAME));
        }
        String oldLower = UsernameValidator.normalizeLower(oldName);
        String newLower = UsernameValidator.normalizeLower(newName);
        // Names are compared in lowercase, so a rename that changes only letter case, e.g. Steve
        // to steve, is refused as TARGET_ALREADY_EXISTS.
        if (oldLower.equals(newLower)) {
            return CompletableFuture.completedFuture(SimpleResult.of(Status.TARGET_ALREADY_EXISTS));
        }
        return accounts.findByNameLower(oldLower).thenCompose(found -> {
            if (found.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            long now = clock.getAsLong();
            // The store reports a taken target name by returning false. The audit entry is filed
            // under the new name, with the old one in the details.
            return accounts.renameAccount(found.get().id(), newLower, newName, now).thenCompose(renamed -> {
                if (!renamed) return CompletableFuture.completedFuture(SimpleResult.of(Status.TARGET_ALREADY_EXISTS));
                return audit.record(now, actor, "ADMIN_RENAME", newLower, "from=" + oldLower)
                        .thenApply(v -> SimpleResult.ok());
            });
        });
    }

    /**
     * Admin-only merge. Absorbs {@code sourceName} into {@code targetName} via the account store.
     */
    public CompletableFuture<SimpleResult> mergeAccounts(String sourceName, String targetName, String actor) {
        String srcLower = UsernameValidator.normalizeLower(sourceName);
        String dstLower = UsernameValidator.normalizeLower(targetName);
        // Self-merge is detected on lowercase names before any lookup.
        if (srcLower.equals(dstLower)) {
            return CompletableFuture.completedFuture(SimpleResult.of(Status.CANNOT_MERGE_SELF));
        }
        return accounts.findByNameLower(srcLower).thenCompose(srcOpt -> {
            if (srcOpt.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
            return accounts.findByNameLower(dstLower).thenCompose(dstOpt -> {
                if (dstOpt.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
                long now = clock.getAsLong();
                return accounts.mergeAccounts(srcOpt.get().id(), dstOpt.get().id(), now).thenCompose(merged -> {
                    // An empty result from the store is also reported as NOT_REGISTERED.
                    if (merged.isEmpty()) return CompletableFuture.completedFuture(SimpleResult.of(Status.NOT_REGISTERED));
                    return audit.record(now, actor, "ADMIN_MERGE", dstLower, "absorbed=" + srcLower)
                            .thenApply(v -> SimpleResult.ok());
                });
            });
        });
    }

    /**
     * Called by the platform after a successful login verification. Records the login and, when
     * sessions are enabled and the IP is known, upserts the session row.
     */
    public CompletableFuture<Void> recordSuccessfulSession(Account acc, String lastName, String ip) {
        CoreSettings s = settingsSupplier.get();
        boolean unknownIp = IpHmac.isUnknownIp(ip);
        // For an unknown IP the hash is null, so no session row is written.
        String ipHash = unknownIp ? null : hashIp(ip);
        long now = clock.getAsLong();
        return completeLoginSuccess(acc, lastName, ipHash, s, now);
    }

    /**
     * Periodic housekeeping. Sweeps: expired sessions, expired rate-limiter entries, and audit
     * rows older than the configured retention window (a retention of 0 days disables audit
     * pruning). Returns the number of pruned session and audit rows.
     */
    public CompletableFuture<Integer> maintenanceCleanup() {
        // The rate limiter is pruned with a fixed 300,000 ms (5 × 60 × 1000), not a setting.
        rateLimiter.pruneExpired(5L * 60L * 1000L);
        long now = clock.getAsLong();
        CoreSettings s = settingsSupplier.get();
        // The cutoff is in epoch ms; 30 days gives now − 2,592,000,000, computed in long.
        CompletableFuture<Integer> auditClean = s.auditRetentionDays() > 0
                ? audit.pruneOlderThan(now - s.auditRetentionDays() * 86_400_000L)
                : CompletableFuture.completedFuture(0);
        // Session and audit pruning run concurrently. The returned count is their sum and excludes
        // rate-limiter entries.
        return sessions.pruneExpired(now).thenCombine(auditClean, Integer::sum);
    }

    /**
     * Login bookkeeping is written before the session row. A null ipHash skips the session but
     * still records the login, without an IP hash.
     */
    private CompletableFuture<Void> completeLoginSuccess(Account acc, String lastName, @Nullable String ipHash,
                                                         CoreSettings s, long now) {
        CompletableFuture<Void> upd = accounts.updateLoginSuccess(acc.id(), lastName, ipHash, now);
        if (s.sessionsEnabled() && ipHash != null) {
            return upd.thenCompose(v -> sessions.upsert(acc.id(), ipHash, now + s.sessionDurationSeconds() * 1000L));
        }
        return upd;
    }

    /**
     * Walks the whole cause chain because CompletableFuture stages deliver failures wrapped in
     * CompletionException.
     */
    private static boolean isBusy(Throwable ex) {
        for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
            if (cur instanceof HashingExecutor.HashingBusyException) return true;
        }
        return false;
    }

    /**
     * Accepts null because the admin path of changePassword may have no old password.
     */
    private static void clearChars(char[] chars) {
        if (chars != null) Arrays.fill(chars, '\0');
    }

    /**
     * Carries the verify result and the optional upgraded hash out of the hashing job, the only
     * place the plaintext is still available.
     */
    private record VerificationOutcome(boolean valid, @Nullable String upgradedHash) {
    }
}
