/*
 * Decides how a connecting player must authenticate on the proxy, then resolves the join to a
 * stored account and game UUID, confirming premium links, recording renames or auto-registering
 * premium players along the way. decidePreLogin runs first: for an account with premium pending it
 * clears that flag in storage and arms a single-use, name-keyed entry that expires 30_000 clock
 * units later. resolveJoinProfile removes that entry on every call and, on each successful online
 * join, queues a token record that expires 300_000 units later. signBackendMessageIfOnline later
 * reads the queued record to sign a backend message, but only if the game UUID matches.
 * onDisconnect and pruneExpired drop entries from both concurrent maps.
 */
package me.fennoto.justlogin.core.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import me.fennoto.justlogin.core.crypto.IpHmac;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.CoreSettings;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;

import org.jspecify.annotations.Nullable;

/**
 * Platform-independent proxy authentication core.
 * <p>
 * Decides how a connecting player is authenticated on the proxy and which
 * account and game UUID the join resolves to. State is tracked in a pair of
 * short-lived maps keyed by lowercase username.
 */
public final class ProxyAuthService {

    /**
     * Outcomes of decidePreLogin; FORCE_ONLINE covers confirmed and pending premium accounts as
     * well as names that Mojang lookups resolve to premium.
     */
    public enum PreLoginAction {
        FORCE_ONLINE,
        FORCE_OFFLINE,
        ALLOW_OFFLINE,
        DENY_INVALID_USERNAME,
        DENY_MOJANG_UNAVAILABLE
    }

    /**
     * Each reason pairs a message key with English fallback text; deny(DenyReason) stores the
     * fallback text as denyReason and the enum as denyCode, so callers can localize through
     * messageKey.
     */
    public enum DenyReason {
        PREMIUM_REQUIRED("proxy.deny-premium-required", "This account requires Mojang online authentication."),
        MISSING_MOJANG_UUID("proxy.deny-missing-uuid", "Missing Mojang profile UUID."),
        MOJANG_ALREADY_LINKED("proxy.deny-mojang-already-linked", "That Mojang account is already linked to another player."),
        REGISTERED_AS_OFFLINE("proxy.deny-registered-offline", "Username is registered as offline-mode. Use /premium after logging in."),
        MOJANG_UUID_MISMATCH_RENAME_CONFLICT("proxy.deny-uuid-mismatch", "This username is bound to a previously registered Mojang account that renamed. Contact an admin (/jl rename)."),
        MOJANG_UNAVAILABLE("proxy.deny-mojang-unavailable", "Mojang authentication servers are temporarily unavailable. Please try again in a moment."),
        INVALID_USERNAME("general.invalid-username", "Invalid username.");
        private final String messageKey;
        private final String fallbackText;

        DenyReason(String messageKey, String fallbackText) {
            this.messageKey = messageKey;
            this.fallbackText = fallbackText;
        }

        public String messageKey() {
            return messageKey;
        }

        public String fallbackText() {
            return fallbackText;
        }
    }

    /**
     * existingAccount is null when no stored account matched, either by name or, on the
     * non-auto-detect path, by Mojang UUID.
     */
    public record PreLoginDecision(PreLoginAction action, @Nullable Account existingAccount) {
    }

    /**
     * Denials carry accountId -1 and a null target UUID; an offline join for an unregistered name
     * also carries -1 and null, but with allowed set to true.
     */
    public record JoinResolution(boolean allowed, @Nullable String denyReason, @Nullable DenyReason denyCode,
            @Nullable UUID targetGameUuid, long accountId, boolean onlineAuthenticated, boolean pendingConfirmed,
            @Nullable String customSkinValue, @Nullable String customSkinSignature) {
        /**
         * The shorter constructors leave both skin fields null; the five-argument form also sets
         * pendingConfirmed to false.
         */
        public JoinResolution(boolean allowed, @Nullable String denyReason, @Nullable DenyReason denyCode,
                @Nullable UUID targetGameUuid, long accountId, boolean onlineAuthenticated, boolean pendingConfirmed) {
            this(allowed, denyReason, denyCode, targetGameUuid, accountId, onlineAuthenticated, pendingConfirmed, null, null);
        }

        public JoinResolution(boolean allowed, @Nullable String denyReason, @Nullable UUID targetGameUuid,
                long accountId, boolean onlineAuthenticated, boolean pendingConfirmed) {
            this(allowed, denyReason, null, targetGameUuid, accountId, onlineAuthenticated, pendingConfirmed, null, null);
        }

        public JoinResolution(boolean allowed, @Nullable String denyReason, @Nullable UUID targetGameUuid,
                long accountId, boolean onlineAuthenticated) {
            this(allowed, denyReason, null, targetGameUuid, accountId, onlineAuthenticated, false, null, null);
        }

        /**
         * Both parts must be non-null and non-blank, so a value without a signature, or the
         * reverse, counts as having no skin.
         */
        public boolean hasCustomSkin() {
            return customSkinValue != null && !customSkinValue.isBlank()
                    && customSkinSignature != null && !customSkinSignature.isBlank();
        }

        /**
         * Returns this same instance when the account is null or has no skin; otherwise it copies
         * every field and adds the account's skin value and signature.
         */
        public JoinResolution withCustomSkin(@Nullable Account account) {
            if (account == null || !account.hasCustomSkin()) return this;
            return new JoinResolution(allowed, denyReason, denyCode, targetGameUuid, accountId, onlineAuthenticated,
                    pendingConfirmed, account.skinValue(), account.skinSignature());
        }

        public static JoinResolution offline(@Nullable UUID targetGameUuid, long accountId) {
            return new JoinResolution(true, null, null, targetGameUuid, accountId, false, false, null, null);
        }

        public static JoinResolution online(UUID targetGameUuid, long accountId) {
            return new JoinResolution(true, null, null, targetGameUuid, accountId, true, false, null, null);
        }

        /**
         * pendingConfirmed marks a join that has just completed a pending premium confirmation.
         */
        public static JoinResolution onlinePendingConfirmed(UUID targetGameUuid, long accountId) {
            return new JoinResolution(true, null, null, targetGameUuid, accountId, true, true, null, null);
        }

        public static JoinResolution deny(String reason) {
            return new JoinResolution(false, reason, null, null, -1L, false, false, null, null);
        }

        public static JoinResolution deny(DenyReason code) {
            return new JoinResolution(false, code.fallbackText(), code, null, -1L, false, false, null, null);
        }
    }

    private final AccountStore accounts;
    private final AuditStore audit;
    private final MojangApiClient mojangApi;
    private final ServerSecrets secrets;
    /**
     * Read again on each decidePreLogin call, so a settings change affects the next connection.
     */
    private final Supplier<CoreSettings> settingsSupplier;
    /**
     * Source of the timestamps used for every expiry, audit entry and signature in this class.
     */
    private final LongSupplier clock;

    /**
     * Holds the account snapshot taken at pre-login; the join path uses this snapshot without
     * reading storage again.
     */
    private record ArmedPending(Account account, long expiresAt) {
    }

    /**
     * Holds everything needed to sign later; nameLower repeats the map key.
     */
    private record PendingToken(
            ProxyTokenSigner.MessageType type,
            long accountId,
            String nameLower,
            UUID gameUuid,
            long expiresAt) {
    }

    /**
     * Written by decidePreLogin; removed by resolveJoinProfile whatever the outcome, and also by
     * onDisconnect and pruneExpired.
     */
    private final Map<String, ArmedPending> armedPendingByName = new ConcurrentHashMap<>();
    /**
     * A successful signature does not remove the entry, so the same name can be signed again until
     * the entry expires, is replaced, or the player disconnects.
     */
    private final Map<String, PendingToken> pendingTokens = new ConcurrentHashMap<>();

    public ProxyAuthService(
            AccountStore accounts,
            AuditStore audit,
            MojangApiClient mojangApi,
            ServerSecrets secrets,
            Supplier<CoreSettings> settingsSupplier,
            LongSupplier clock) {
        this.accounts = accounts;
        this.audit = audit;
        this.mojangApi = mojangApi;
        this.secrets = secrets;
        this.settingsSupplier = settingsSupplier;
        this.clock = clock;
    }

    /**
     * Checks run in this order: username validity, stored account by name, Floodgate client,
     * auto-detect, then the rename check. Example: an unregistered name, auto-detect off, at least
     * one premium account stored, Mojang answers PREMIUM with a UUID that a stored account holds,
     * giving FORCE_ONLINE with that account.
     */
    public CompletableFuture<PreLoginDecision> decidePreLogin(String username, boolean floodgateClient) {
        CoreSettings s = settingsSupplier.get();
        // Invalid names are denied before any storage or Mojang call.
        if (!UsernameValidator.isValid(username, s.usernamePattern(), floodgateClient)) {
            return CompletableFuture.completedFuture(
                    new PreLoginDecision(PreLoginAction.DENY_INVALID_USERNAME, null));
        }

        String nameLower = UsernameValidator.normalizeLower(username);
        return accounts.findByNameLower(nameLower).thenCompose(opt -> {
            if (opt.isPresent()) {
                Account acc = opt.get();
                if (acc.isPremiumConfirmed()) {
                    return CompletableFuture.completedFuture(
                            new PreLoginDecision(PreLoginAction.FORCE_ONLINE, acc));
                }
                // The pending flag is cleared before arming, so a second pre-login for the same
                // name falls through to FORCE_OFFLINE; a pending request gets one online attempt.
                // The armed entry is stored only after the storage write completes.
                if (acc.premiumPending()) {
                    long now = clock.getAsLong();
                    return accounts.setPremiumPending(acc.id(), false, now).thenApply(v -> {
                        armedPendingByName.put(nameLower, new ArmedPending(acc, now + 30_000));
                        return new PreLoginDecision(PreLoginAction.FORCE_ONLINE, acc);
                    });
                }
                // The name is registered but neither confirmed nor pending, so it stays offline.
                return CompletableFuture.completedFuture(
                        new PreLoginDecision(PreLoginAction.FORCE_OFFLINE, acc));
            }

            // Unregistered Floodgate names are allowed offline without any Mojang lookup.
            if (floodgateClient) {
                return CompletableFuture.completedFuture(
                        new PreLoginDecision(PreLoginAction.ALLOW_OFFLINE, null));
            }

            // With auto-detect on, any name Mojang reports as premium is forced online even when
            // no account exists; rate limits and errors deny the connection rather than let it
            // through offline.
            if (s.premiumAutoDetect()) {
                return mojangApi.lookup(username).thenApply(lookup -> switch (lookup.status()) {
                    case PREMIUM -> new PreLoginDecision(PreLoginAction.FORCE_ONLINE, null);
                    case NOT_FOUND -> new PreLoginDecision(PreLoginAction.ALLOW_OFFLINE, null);
                    case RATE_LIMITED, ERROR -> new PreLoginDecision(PreLoginAction.DENY_MOJANG_UNAVAILABLE, null);
                });
            }

            // Without auto-detect, Mojang is asked only when at least one premium account exists,
            // to catch a premium player who renamed; a PREMIUM answer with no UUID, or a UUID that
            // no account holds, allows offline.
            return accounts.hasAnyPremiumAccount().thenCompose(hasAnyPremium -> {
                if (!hasAnyPremium) {
                    return CompletableFuture.completedFuture(
                            new PreLoginDecision(PreLoginAction.ALLOW_OFFLINE, null));
                }
                return mojangApi.lookup(username).thenCompose(lookup -> switch (lookup.status()) {
                    case PREMIUM -> {
                        UUID mojangUuid = lookup.uuid();
                        if (mojangUuid == null) {
                            yield CompletableFuture.completedFuture(
                                    new PreLoginDecision(PreLoginAction.ALLOW_OFFLINE, null));
                        }
                        yield accounts.findByPremiumUuid(mojangUuid).thenApply(byMojang -> byMojang.isPresent()
                                ? new PreLoginDecision(PreLoginAction.FORCE_ONLINE, byMojang.get())
                                : new PreLoginDecision(PreLoginAction.ALLOW_OFFLINE, null));
                    }
                    case NOT_FOUND -> CompletableFuture.completedFuture(
                            new PreLoginDecision(PreLoginAction.ALLOW_OFFLINE, null));
                    case RATE_LIMITED, ERROR -> CompletableFuture.completedFuture(
                            new PreLoginDecision(PreLoginAction.DENY_MOJANG_UNAVAILABLE, null));
                });
            });
        });
    }

    /**
     * onlineMode says whether the connection authenticated online; ip is used only when a new
     * account is auto-registered.
     */
    public CompletableFuture<JoinResolution> resolveJoinProfile(
            String username,
            @Nullable UUID connectionUuid,
            boolean onlineMode,
            String ip) {
        String nameLower = UsernameValidator.normalizeLower(username);
        long now = clock.getAsLong();
        // Removed before any branch, so an offline join or a missing UUID also uses up the armed
        // entry.
        ArmedPending armed = armedPendingByName.remove(nameLower);

        // Offline join: an unknown name is allowed with no account, and a premium-confirmed name
        // is denied.
        if (!onlineMode) {
            return accounts.findByNameLower(nameLower).thenApply(opt -> {
                if (opt.isEmpty()) {
                    return JoinResolution.offline(null, -1L);
                }
                Account acc = opt.get();
                if (acc.isPremiumConfirmed()) {
                    return JoinResolution.deny(DenyReason.PREMIUM_REQUIRED);
                }
                return JoinResolution.offline(acc.gameUuid(), acc.id()).withCustomSkin(acc);
            });
        }

        if (connectionUuid == null) {
            return CompletableFuture.completedFuture(JoinResolution.deny(DenyReason.MISSING_MOJANG_UUID));
        }

        // The check is inclusive, so a join at exactly expiresAt still counts as armed. The Mojang
        // UUID may already belong to this same account but not to a different one; after
        // confirmation and audit, a PREMIUM_VERIFIED token is queued using the snapshot's game
        // UUID.
        if (armed != null && now <= armed.expiresAt()) {
            Account pendingAcc = armed.account();
            return accounts.findByPremiumUuid(connectionUuid).thenCompose(conflict -> {
                if (conflict.isPresent() && conflict.get().id() != pendingAcc.id()) {
                    return CompletableFuture.completedFuture(
                            JoinResolution.deny(DenyReason.MOJANG_ALREADY_LINKED));
                }
                return accounts.confirmPremium(pendingAcc.id(), connectionUuid, nameLower, username, now)
                        .thenCompose(v -> audit.record(now, nameLower, "PREMIUM_VERIFIED", nameLower, connectionUuid.toString()))
                        .thenApply(v -> {
                            queueBackendToken(ProxyTokenSigner.MessageType.PREMIUM_VERIFIED,
                                    pendingAcc.id(), nameLower, pendingAcc.gameUuid(), now);
                            return JoinResolution.onlinePendingConfirmed(pendingAcc.gameUuid(), pendingAcc.id())
                                    .withCustomSkin(pendingAcc);
                        });
            });
        }

        // Normal online path, taken with no armed entry or an expired one, starting from the name.
        return accounts.findByNameLower(nameLower).thenCompose(byName -> {
            if (byName.isPresent()) {
                Account acc = byName.get();
                // An expired armed entry lands here too, since pre-login already cleared the
                // pending flag.
                if (!acc.isPremiumConfirmed()) {
                    return CompletableFuture.completedFuture(
                            JoinResolution.deny(DenyReason.REGISTERED_AS_OFFLINE));
                }
                // Example: the stored premium UUID is A and the connection UUID is B; the
                // collision is audited with both values and the join is denied.
                if (acc.premiumUuid() != null && !acc.premiumUuid().equals(connectionUuid)) {
                    return audit.record(now, nameLower, "PREMIUM_UUID_COLLISION", nameLower,
                                    "expected=" + acc.premiumUuid() + ",actual=" + connectionUuid)
                            .thenApply(v -> JoinResolution.deny(DenyReason.MOJANG_UUID_MISMATCH_RENAME_CONFLICT));
                }
                // A confirmed account with no stored premium UUID gets the connection UUID written
                // now; when the stored UUID matches, nothing is written.
                CompletableFuture<Void> sync = acc.premiumUuid() == null
                        ? accounts.confirmPremium(acc.id(), connectionUuid, nameLower, username, now)
                        : CompletableFuture.completedFuture(null);
                return sync.thenApply(v -> {
                    queueBackendToken(ProxyTokenSigner.MessageType.AUTH_OK, acc.id(), nameLower, acc.gameUuid(), now);
                    return JoinResolution.online(acc.gameUuid(), acc.id()).withCustomSkin(acc);
                });
            }

            // No account has this name, so the Mojang UUID is checked; a match is treated as a
            // rename: confirmPremium stores the new names and the audit records old->new.
            return accounts.findByPremiumUuid(connectionUuid).thenCompose(byMojang -> {
                if (byMojang.isPresent()) {
                    Account existing = byMojang.get();
                    return accounts.confirmPremium(existing.id(), connectionUuid, nameLower, username, now)
                            .thenCompose(v -> audit.record(now, nameLower, "MOJANG_RENAME",
                                    existing.lastName() + "->" + username, null))
                            .thenApply(v -> {
                                queueBackendToken(ProxyTokenSigner.MessageType.AUTH_OK, existing.id(), nameLower,
                                        existing.gameUuid(), now);
                                return JoinResolution.online(existing.gameUuid(), existing.id()).withCustomSkin(existing);
                            });
                }

                // No account matches by name or UUID: a premium account is auto-registered with
                // the connection UUID passed in both UUID positions, a null hash with
                // HashAlgorithm.NONE, and the IP hashed with the server HMAC key.
                String ipHash = IpHmac.hashIp(secrets.hmacKey(), ip);
                return accounts.createAccount(nameLower, username, connectionUuid, connectionUuid, null,
                                HashAlgorithm.NONE, true, false, now, ipHash)
                        .thenCompose(created -> audit.record(now, nameLower, "AUTO_REGISTER_PREMIUM", nameLower, null)
                                .thenApply(v -> {
                                    queueBackendToken(ProxyTokenSigner.MessageType.AUTH_OK, created.id(), nameLower,
                                            created.gameUuid(), now);
                                    // withCustomSkin is not applied here, so a newly created
                                    // account joins without a custom skin.
                                    return JoinResolution.online(created.gameUuid(), created.id());
                                }));
            });
        });
    }

    /**
     * Returns null when no token is queued, the token has expired, or the game UUID differs. In
     * those cases the two-argument remove deletes the entry only if it still maps to tok, so a
     * newer token queued in the meantime survives; with tok null this does nothing.
     */
    public byte @Nullable [] signBackendMessageIfOnline(
            ProxyTokenSigner signer,
            String username,
            UUID gameUuid) {
        String lower = UsernameValidator.normalizeLower(username);
        PendingToken tok = pendingTokens.get(lower);
        long now = clock.getAsLong();
        if (tok == null || now > tok.expiresAt() || !tok.gameUuid().equals(gameUuid)) {
            pendingTokens.remove(lower, tok);
            return null;
        }
        // The signature uses the normalized name and the current time, not the time the token was
        // queued.
        return signer.sign(tok.type(), tok.accountId(), lower, gameUuid, now);
    }

    /**
     * Drops both the armed entry and the queued token, so a reconnect starts from pre-login again.
     */
    public void onDisconnect(String username) {
        String lower = UsernameValidator.normalizeLower(username);
        armedPendingByName.remove(lower);
        pendingTokens.remove(lower);
    }

    public void pruneExpired() {
        long now = clock.getAsLong();
        // Uses the same strict comparison as the other checks, so an entry is kept while now
        // equals its expiry.
        armedPendingByName.entrySet().removeIf(e -> now > e.getValue().expiresAt());
        pendingTokens.entrySet().removeIf(e -> now > e.getValue().expiresAt());
    }

    /**
     * Replaces any earlier token for the same name; the record expires 300_000 clock units after
     * now.
     */
    private void queueBackendToken(
            ProxyTokenSigner.MessageType type,
            long accountId,
            String nameLower,
            UUID gameUuid,
            long now) {
        pendingTokens.put(nameLower, new PendingToken(type, accountId, nameLower, gameUuid, now + 300_000));
    }
}
