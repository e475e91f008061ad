package me.fennoto.justlogin.paper.auth;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.security.UsernameValidator;

import org.bukkit.Location;
import org.jspecify.annotations.Nullable;

/**
 * Holds per-connection authentication state for the CONFIGURATION and PLAY phases.
 *
 * <ul>
 *   <li><b>CONFIGURATION</b> — tracked by nonce and lowercased name as {@link PendingConfigAuth}
 *       records whose futures resolve with a {@link ConfigOutcome}.</li>
 *   <li><b>PLAY</b> — tracked by player UUID and lowercased name as {@link PlayerSession}s,
 *       with a dialog nonce index routing dialog submissions back to the player.</li>
 * </ul>
 *
 * <p>All maps are concurrent and session fields are {@code volatile}, so state can be read
 * from any thread.
 */
public final class AuthSessionManager {

    /** What an established player session is currently doing. */
    public enum AuthState {
        /** Successfully authenticated for this player UUID. */
        AUTHENTICATED,
        /** Account does not exist; awaiting password registration. */
        AWAITING_REGISTER,
        /** Account exists; awaiting login. */
        AWAITING_LOGIN,
        /** Awaiting the TOTP code. */
        AWAITING_2FA,
        /** Awaiting confirmation from the proxy. */
        AWAITING_PROXY,
        /** Awaiting a forced password change before game access. */
        AWAITING_FORCED_PW_CHANGE
    }

    /** CONFIGURATION-phase step recorded on the pending record. */
    public enum ConfigPhase {
        REGISTER,
        LOGIN,
        TOTP,
        FORCED_PW_CHANGE
    }

    /** Outcome that {@link #finishConfigAuth} resolves the config-phase futures with. */
    public record ConfigOutcome(boolean authenticated, @Nullable Account account, String reason) {
        public static ConfigOutcome ok(Account a) { return ok(a, ""); }
        /** A success whose reason tells the join how it passed: "registered", "2fa" or "". */
        public static ConfigOutcome ok(Account a, String reason) { return new ConfigOutcome(true, a, reason); }
        public static ConfigOutcome failed(String reason) { return new ConfigOutcome(false, null, reason); }
    }

    /** CONFIGURATION-phase pending login/register, resolved through its future. */
    public static final class PendingConfigAuth {
        private final String nonce;
        private final String username;
        private final String nameLower;
        private final @Nullable UUID profileUuid;
        private final String ip;
        private final Object connection;
        private final CompletableFuture<ConfigOutcome> future = new CompletableFuture<>();
        private volatile ConfigPhase phase;
        private volatile @Nullable Account account;
        /** Single-flight guard so only one operation runs at a time. */
        private volatile boolean authenticating;

        public PendingConfigAuth(String nonce, String username, @Nullable UUID profileUuid,
                String ip, Object connection, ConfigPhase initialPhase, @Nullable Account account) {
            this.nonce = nonce;
            this.username = username;
            // The key is computed once here, so lookups that normalize the caller's name match the
            // keys used in the maps.
            this.nameLower = UsernameValidator.normalizeLower(username);
            this.profileUuid = profileUuid;
            this.ip = ip;
            this.connection = connection;
            this.phase = initialPhase;
            this.account = account;
        }

        public String nonce() { return nonce; }
        public String username() { return username; }
        public String nameLower() { return nameLower; }
        public @Nullable UUID profileUuid() { return profileUuid; }
        public String ip() { return ip; }
        public Object connection() { return connection; }
        public CompletableFuture<ConfigOutcome> future() { return future; }
        public ConfigPhase phase() { return phase; }
        public void setPhase(ConfigPhase p) { this.phase = p; }
        public @Nullable Account account() { return account; }
        public void setAccount(@Nullable Account a) { this.account = a; }

        /**
         * Check and set happen under the lock, so only one caller gets true until endOp. endOp is
         * a plain volatile write, and every successful tryBeginOp must be paired with it.
         */
        public boolean tryBeginOp() {
            synchronized (this) {
                if (authenticating) return false;
                authenticating = true;
                return true;
            }
        }
        public void endOp() { authenticating = false; }
    }

    /** How long a pre-auth grant stays valid after being stashed. */
    public static final long PRE_AUTH_GRANT_TTL_MS = 30_000L;

    /**
     * One-shot pre-auth grant stashed between the CONFIGURATION verdict and the PLAY join.
     *
     * @param sessionResumed {@code true} when the grant came from a resumed session
     * @param standalonePremium {@code true} when the grant came from the standalone premium path
     * @param pendingConfirmed {@code true} when the player already confirmed the pending prompt
     * @param reason the reason of the config-phase outcome the grant came from ("registered", "2fa" or "")
     */
    public record PreAuthGrant(
            String nameLower,
            @Nullable UUID uuid,
            String ip,
            AuthState state,
            @Nullable Account account,
            boolean sessionResumed,
            boolean standalonePremium,
            boolean pendingConfirmed,
            String reason,
            long createdAt) {}

    /** PLAY-phase session. One instance per authenticated-or-awaiting-auth player. */
    public static final class PlayerSession {
        private final UUID uuid;
        private final String username;
        private final String nameLower;
        private final String ip;
        private volatile AuthState state;
        private volatile @Nullable Account account;
        /** Anchor location associated with the session. */
        private volatile @Nullable Location anchorLocation;
        /** Nonce bound to the currently-displayed dialog so verdicts route back to the right player. */
        private volatile @Nullable String activeDialogNonce;
        /** Cancel hook for the reminder task; replaced hooks are run when a new one is set. */
        private volatile @Nullable Runnable reminderCancel;
        /** Single-flight guard so only one auth operation runs at a time. */
        private volatile boolean authenticating;

        public PlayerSession(UUID uuid, String username, String ip, AuthState state, @Nullable Account account, @Nullable Location anchorLocation) {
            this.uuid = uuid;
            this.username = username;
            this.nameLower = UsernameValidator.normalizeLower(username);
            this.ip = ip;
            this.state = state;
            this.account = account;
            this.anchorLocation = anchorLocation;
        }

        public UUID uuid() { return uuid; }
        public String username() { return username; }
        public String nameLower() { return nameLower; }
        public String ip() { return ip; }
        public AuthState state() { return state; }
        public void setState(AuthState s) { this.state = s; }
        public @Nullable Account account() { return account; }
        public void setAccount(@Nullable Account a) { this.account = a; }
        public @Nullable Location anchorLocation() { return anchorLocation; }
        public void setAnchorLocation(@Nullable Location l) { this.anchorLocation = l; }
        public @Nullable String activeDialogNonce() { return activeDialogNonce; }
        public void setActiveDialogNonce(@Nullable String n) { this.activeDialogNonce = n; }
        /**
         * The new hook is stored before the previous one runs. Passing null cancels the current
         * reminder and leaves none.
         */
        public void setReminderCancel(@Nullable Runnable c) {
            Runnable prev = this.reminderCancel;
            this.reminderCancel = c;
            if (prev != null) prev.run();
        }
        public boolean isAuthenticated() { return state == AuthState.AUTHENTICATED; }

        /**
         * Check and set happen under the lock, so only one caller gets true until endOp. Every
         * successful call must be paired with endOp.
         */
        public boolean tryBeginOp() {
            synchronized (this) {
                if (authenticating) return false;
                authenticating = true;
                return true;
            }
        }
        public void endOp() { authenticating = false; }
    }

    /** Pending TOTP setup data: secret generated but not yet confirmed. */
    public record PendingTotpSetup(String base32Secret, long expiresAt) {}

    // ───────────────────────── state ─────────────────────────

    private static final SecureRandom RNG = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    private final Map<String, PendingConfigAuth> configByNonce = new ConcurrentHashMap<>();
    private final Map<String, PendingConfigAuth> configByName = new ConcurrentHashMap<>();
    /** Pre-auth grants keyed by lowercased username. One-shot; TTL enforced at consumption time. */
    private final Map<String, PreAuthGrant> preAuthGrantsByName = new ConcurrentHashMap<>();
    /** Queued rejected-duplicate count per lowercased name. Stored as a count so several
     *  rejections in quick succession are not lost. */
    private final Map<String, AtomicInteger> rejectedDuplicatesByName =
            new ConcurrentHashMap<>();
    private final Map<UUID, PlayerSession> sessionsByUuid = new ConcurrentHashMap<>();
    private final Map<String, PlayerSession> sessionsByName = new ConcurrentHashMap<>();
    private final Map<UUID, PendingTotpSetup> pendingTotpSetups = new ConcurrentHashMap<>();
    /** Reverse index from dialog nonce → player UUID. */
    private final Map<String, UUID> nonceToPlayerUuid = new ConcurrentHashMap<>();

    // ───────────────────────── nonce ─────────────────────────

    public String newNonce() {
        // Eight random bytes give a 16-character lowercase hex string, so a nonce carries 64
        // random bits.
        byte[] b = new byte[8];
        RNG.nextBytes(b);
        return HEX.formatHex(b);
    }

    // ───────────────────────── CONFIGURATION ─────────────────────────

    public boolean hasActiveConfigAuth(String username) {
        PendingConfigAuth existing = configByName.get(UsernameValidator.normalizeLower(username));
        // A record whose future is already done does not count as active, even if it is still
        // indexed.
        return existing != null && !existing.future().isDone();
    }

    /** Bumps the rejected-duplicate count for this name. */
    public void recordRejectedDuplicate(String username) {
        String lower = UsernameValidator.normalizeLower(username);
        // Counted inside compute, so a consume that prunes the entry cannot drop this increment.
        rejectedDuplicatesByName.compute(lower, (ignored, counter) -> {
            AtomicInteger c = counter != null ? counter : new AtomicInteger();
            c.incrementAndGet();
            return c;
        });
    }

    /** Consumes one queued rejected-duplicate count for this name. Returns true if any
     *  was pending. */
    public boolean consumeRejectedDuplicate(@Nullable String username) {
        if (username == null) return false;
        String lower = UsernameValidator.normalizeLower(username);
        AtomicInteger counter = rejectedDuplicatesByName.get(lower);
        if (counter == null) return false;
        // Atomic decrement-if-positive; prune empties to keep the map bounded.
        int prev = counter.getAndUpdate(v -> v > 0 ? v - 1 : 0);
        if (prev <= 1) {
            // The entry is removed only while its counter is still at zero, so a count recorded
            // in between survives.
            rejectedDuplicatesByName.computeIfPresent(lower, (ignored, c) -> c.get() > 0 ? c : null);
        }
        return prev > 0;
    }

    public PendingConfigAuth createConfigAuth(String username, @Nullable UUID profileUuid, String ip, Object connection, ConfigPhase phase, @Nullable Account account) {
        String nonce = newNonce();
        String lower = UsernameValidator.normalizeLower(username);
        PendingConfigAuth pending = new PendingConfigAuth(nonce, username, profileUuid, ip, connection, phase, account);
        // The name index is switched to the new record first. The replaced record then loses its
        // nonce entry and its future completes with "replaced", so anyone waiting on the old
        // connection sees a failure instead of hanging.
        PendingConfigAuth previous = configByName.put(lower, pending);
        if (previous != null) {
            configByNonce.remove(previous.nonce());
            previous.future().complete(ConfigOutcome.failed("replaced"));
        }
        // The nonce entry is added only after any previous record is gone. Both indexes then point
        // at the same single record for this name.
        configByNonce.put(nonce, pending);
        return pending;
    }

    public @Nullable PendingConfigAuth getConfigByNonce(String nonce) {
        return configByNonce.get(nonce);
    }

    public @Nullable PendingConfigAuth getConfigByName(String username) {
        return configByName.get(UsernameValidator.normalizeLower(username));
    }

    /**
     * The name entry is removed only if it still maps to this record, so a newer record created
     * for the same name survives. If the future was already completed, the later outcome is
     * ignored.
     */
    public void finishConfigAuth(PendingConfigAuth pending, ConfigOutcome outcome) {
        configByNonce.remove(pending.nonce());
        configByName.remove(pending.nameLower(), pending);
        pending.future().complete(outcome);
    }

    /**
     * Handles a closed connection. Does nothing when a rejected-duplicate count was pending
     * for the name or the name has a live authenticated session; otherwise cancels matching
     * pending config auths and drops the pre-auth grant for this name.
     */
    public void onConnectionClosed(@Nullable String username, @Nullable UUID uuid) {
        // A close that uses up a queued rejected-duplicate count belongs to the rejected
        // connection. It returns here so it cannot cancel config auth or grants that belong to the
        // connection that kept the name.
        if (consumeRejectedDuplicate(username)) {
            return;
        }
        // A name with a live authenticated PLAY session keeps its state, even if some other
        // connection under that name closes.
        if (username != null && isOnlineAuthenticated(username)) {
            return;
        }
        cancelConfigAuthByIdentity(username, uuid);
        if (username != null) {
            preAuthGrantsByName.remove(UsernameValidator.normalizeLower(username));
        }
    }

    public void cancelConfigAuthByIdentity(@Nullable String username, @Nullable UUID uuid) {
        if (username != null) {
            String lower = UsernameValidator.normalizeLower(username);
            PendingConfigAuth pending = configByName.get(lower);
            if (pending != null) {
                // Only cancel if identity matches (or the record didn't have a profileUuid yet)
                if (uuid == null || pending.profileUuid() == null || uuid.equals(pending.profileUuid())) {
                    // The record is completed only if this call actually removed it. A record that
                    // replaced it under the same name in the meantime is left alone.
                    if (configByName.remove(lower, pending)) {
                        configByNonce.remove(pending.nonce());
                        pending.future().complete(ConfigOutcome.failed("disconnected"));
                    }
                }
            }
        }
        if (uuid != null) {
            // This works on a snapshot, so entries can be removed while iterating. It catches
            // records with this profile UUID that are stored under a different name.
            for (PendingConfigAuth p : Set.copyOf(configByNonce.values())) {
                if (uuid.equals(p.profileUuid())) {
                    configByNonce.remove(p.nonce());
                    configByName.remove(p.nameLower(), p);
                    p.future().complete(ConfigOutcome.failed("disconnected"));
                }
            }
        }
    }

    // ───────────────────────── Pre-auth grants ─────────────────────────

    /** Stashes a pre-auth grant keyed by lowercased username. */
    public void grantPreAuth(String username, @Nullable UUID uuid, String ip, AuthState state, @Nullable Account account, boolean sessionResumed) {
        grantPreAuth(username, uuid, ip, state, account, sessionResumed, false, false);
    }

    /** Stashes a pre-auth grant keyed by lowercased username, with its source flags. */
    public void grantPreAuth(
            String username, @Nullable UUID uuid, String ip, AuthState state,
            @Nullable Account account, boolean sessionResumed, boolean standalonePremium,
            boolean pendingConfirmed) {
        grantPreAuth(username, uuid, ip, state, account, sessionResumed, standalonePremium, pendingConfirmed, "");
    }

    /** Stashes a pre-auth grant with its source flags and the reason of its config-phase outcome. */
    public void grantPreAuth(
            String username, @Nullable UUID uuid, String ip, AuthState state, @Nullable Account account,
            boolean sessionResumed, boolean standalonePremium, boolean pendingConfirmed, String reason) {
        String lower = UsernameValidator.normalizeLower(username);
        preAuthGrantsByName.put(lower,
                new PreAuthGrant(lower, uuid, ip, state, account, sessionResumed, standalonePremium, pendingConfirmed, reason, System.currentTimeMillis()));
    }

    /** Removes and returns the pre-auth grant for this name if present and not expired. */
    public @Nullable PreAuthGrant consumePreAuthGrant(String username) {
        return consumePreAuthGrant(username, null, null);
    }

    /**
     * Removes the pre-auth grant for this name and returns it only if it has not expired and
     * the given IP and UUID (when both sides are known) match the grant.
     */
    public @Nullable PreAuthGrant consumePreAuthGrant(String username, @Nullable UUID uuid, @Nullable String ip) {
        // The grant is removed before any check. That makes it one-shot: an expired or mismatched
        // grant is thrown away, not kept for a later try.
        PreAuthGrant grant = preAuthGrantsByName.remove(UsernameValidator.normalizeLower(username));
        if (grant == null) return null;
        // The window is inclusive. A grant exactly 30,000 ms old is still accepted; at 30,001 ms
        // it is rejected.
        if (System.currentTimeMillis() - grant.createdAt() > PRE_AUTH_GRANT_TTL_MS) return null;
        // Each match check runs only when both the caller's value and the grant's value are
        // non-null. Passing null skips that check.
        if (ip != null && grant.ip() != null && !grant.ip().equals(ip)) return null;
        if (uuid != null && grant.uuid() != null && !grant.uuid().equals(uuid)) return null;
        return grant;
    }

    // ───────────────────────── PLAY ─────────────────────────

    public PlayerSession registerPlayerSession(UUID uuid, String username, String ip, AuthState state, @Nullable Account account, @Nullable Location anchor) {
        PlayerSession session = new PlayerSession(uuid, username, ip, state, account, anchor);
        // Both indexes are overwritten with the new session for this UUID and lowercased name.
        sessionsByUuid.put(uuid, session);
        sessionsByName.put(session.nameLower(), session);
        return session;
    }

    public @Nullable PlayerSession getSession(@Nullable UUID uuid) {
        return uuid == null ? null : sessionsByUuid.get(uuid);
    }

    public @Nullable PlayerSession getSessionByName(@Nullable String username) {
        return username == null ? null : sessionsByName.get(UsernameValidator.normalizeLower(username));
    }

    /** Associates a dialog nonce with the player's current session so verdicts route back. */
    public void bindPlayDialogNonce(UUID uuid, String nonce) {
        PlayerSession s = sessionsByUuid.get(uuid);
        if (s != null) {
            String prev = s.activeDialogNonce();
            // The old nonce is dropped so submissions from a previous dialog no longer route to
            // this player.
            if (prev != null) nonceToPlayerUuid.remove(prev);
            s.setActiveDialogNonce(nonce);
            nonceToPlayerUuid.put(nonce, uuid);
        }
    }

    public @Nullable PlayerSession getSessionByNonce(String nonce) {
        UUID uuid = nonceToPlayerUuid.get(nonce);
        return uuid == null ? null : sessionsByUuid.get(uuid);
    }

    public void removePlayerSession(UUID uuid) {
        PlayerSession removed = sessionsByUuid.remove(uuid);
        if (removed != null) {
            // Setting null runs the session's current reminder cancel hook.
            removed.setReminderCancel(null);
            // Both removes are conditional, so a newer session that already holds the name or the
            // nonce keeps it.
            sessionsByName.remove(removed.nameLower(), removed);
            String nonce = removed.activeDialogNonce();
            if (nonce != null) nonceToPlayerUuid.remove(nonce, uuid);
        }
        // The TOTP setup is dropped even when no session existed for this UUID.
        pendingTotpSetups.remove(uuid);
    }

    public boolean isAuthenticated(@Nullable UUID uuid) {
        PlayerSession s = getSession(uuid);
        return s != null && s.isAuthenticated();
    }

    public boolean isOnlineAuthenticated(String username) {
        PlayerSession s = getSessionByName(username);
        return s != null && s.isAuthenticated();
    }

    // ───────────────────────── TOTP setup state ─────────────────────────

    public void putPendingTotpSetup(UUID uuid, String secret, long expiresAt) {
        pendingTotpSetups.put(uuid, new PendingTotpSetup(secret, expiresAt));
    }

    public @Nullable PendingTotpSetup consumePendingTotpSetup(UUID uuid, long nowMillis) {
        PendingTotpSetup setup = pendingTotpSetups.get(uuid);
        if (setup == null) return null;
        // Expiry is inclusive: at nowMillis equal to expiresAt the setup is still returned. Either
        // way the setup is removed, so it can be consumed only once.
        if (nowMillis > setup.expiresAt()) {
            pendingTotpSetups.remove(uuid, setup);
            return null;
        }
        pendingTotpSetups.remove(uuid, setup);
        return setup;
    }

    // ───────────────────────── Periodic + shutdown maintenance ─────────────────────────

    /** Drops stale pre-auth grants + TOTP setups. */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        // This uses the same strict comparison as consumePreAuthGrant, so pruning never drops a
        // grant that consumption would still accept.
        preAuthGrantsByName.entrySet().removeIf(e -> now - e.getValue().createdAt() > PRE_AUTH_GRANT_TTL_MS);
        pendingTotpSetups.entrySet().removeIf(e -> now > e.getValue().expiresAt());
    }

    public void clearAll() {
        // Pending futures are failed with "shutdown" before the maps are cleared, so waiters are
        // released instead of left hanging.
        for (PendingConfigAuth p : configByNonce.values()) {
            p.future().complete(ConfigOutcome.failed("shutdown"));
        }
        configByNonce.clear();
        configByName.clear();
        preAuthGrantsByName.clear();
        rejectedDuplicatesByName.clear();
        // Reminder hooks run before the sessions are dropped; otherwise their tasks would outlive
        // the manager's state.
        for (PlayerSession s : sessionsByUuid.values()) {
            s.setReminderCancel(null);
        }
        sessionsByUuid.clear();
        sessionsByName.clear();
        pendingTotpSetups.clear();
        nonceToPlayerUuid.clear();
    }
}
