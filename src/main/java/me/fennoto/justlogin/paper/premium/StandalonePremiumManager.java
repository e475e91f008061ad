/*
 * Verifies Mojang accounts on an offline-mode server by inserting a Netty handler into each new
 * login connection. install registers a channel listener through the LoginBridge. Each new channel
 * gets a LoginChannelHandler, which holds back the login Hello and asks ProxyAuthService for a
 * pre-login decision. It then either passes the Hello on unchanged or runs an encryption exchange
 * followed by a session hasJoined check. A verified connection carries a VerifiedChannelData
 * attribute and a rebuilt Hello, which the pre-login event later reads through
 * consumeVerifiedChannel. Separate VerifiedGrant entries keyed by game UUID are recorded, consumed
 * at most once and pruned when stale.
 */
package me.fennoto.justlogin.paper.premium;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.service.MojangApiClient;
import me.fennoto.justlogin.core.service.MojangSessionClient;
import me.fennoto.justlogin.core.service.ProxyAuthService;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;
import me.fennoto.justlogin.paper.Scheduler;
import me.fennoto.justlogin.paper.config.Messages;
import me.fennoto.justlogin.paper.config.Settings;
import me.fennoto.justlogin.paper.util.ClientCapabilityCheck;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.jspecify.annotations.Nullable;

public final class StandalonePremiumManager {

    /**
     * Result of a successful session check, stored on the channel under VERIFIED_ATTR; both
     * textures fields are nullable and are copied as the session result returned them.
     */
    public record VerifiedChannelData(
            UUID mojangUuid,
            String canonicalName,
            @Nullable String texturesValue,
            @Nullable String texturesSignature
    ) {}

    /**
     * One-shot grant keyed by gameUuid; nameLower is compared in consumeVerifiedGrant, and
     * expiresAt is an absolute millisecond time GRANT_TTL_MILLIS after recording.
     */
    public record VerifiedGrant(
            long accountId,
            UUID gameUuid,
            String nameLower,
            boolean pendingConfirmed,
            long expiresAt
    ) {}

    /**
     * The listener is registered and unregistered under this key, so install and uninstall must
     * use the same one.
     */
    public static final Key LISTENER_KEY = Key.key("justlogin", "standalone_premium");
    /**
     * attachHandler checks this name to avoid adding a second interceptor, and
     * passThroughAndRemove checks it before removing itself.
     */
    public static final String HANDLER_NAME = "justlogin_login";
    /**
     * Carries the verified profile from the handler's successful check to consumeVerifiedChannel,
     * which clears it.
     */
    public static final AttributeKey<VerifiedChannelData> VERIFIED_ATTR =
            AttributeKey.valueOf("justlogin:verified_standalone");
    /**
     * Grants older than 60,000 ms are rejected by consumeVerifiedGrant and removed by
     * pruneExpired.
     */
    private static final long GRANT_TTL_MILLIS = 60_000L;
    /**
     * Shared source of the 4-byte challenge sent in each encryption request.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private final Scheduler scheduler;
    private final Function<String, Component> messageRenderer;
    private final Predicate<UUID> floodgateChecker;
    private final BooleanSupplier onlineModeSupplier;
    private final Supplier<Settings> settingsSupplier;
    private final Supplier<Boolean> forwardingActiveSupplier;
    /**
     * Volatile because install may clear it after a failed registration while handlers read it on
     * Netty event-loop threads.
     */
    private volatile @Nullable LoginBridge bridge;
    private final MojangSessionClient sessionClient;
    private final ProxyAuthService proxyAuth;

    /**
     * Concurrent map because grants are recorded, consumed and pruned without a shared lock;
     * recording the same UUID twice replaces the earlier grant.
     */
    private final Map<UUID, VerifiedGrant> verifiedGrantsByUuid = new ConcurrentHashMap<>();

    public StandalonePremiumManager(Scheduler scheduler,
                                    Messages messages,
                                    ClientCapabilityCheck capabilities,
                                    AccountStore accounts,
                                    AuditStore audit,
                                    ServerSecrets secrets,
                                    Supplier<Settings> settingsSupplier,
                                    Supplier<Boolean> forwardingActiveSupplier,
                                    @Nullable LoginBridge bridge,
                                    MojangSessionClient sessionClient) {
        // Adapts the concrete collaborators to functional interfaces; the online-mode check
        // reports false when no Bukkit server is present.
        this(scheduler,
                messages::component,
                capabilities::isFloodgate,
                () -> Bukkit.getServer() != null && Bukkit.getServer().getOnlineMode(),
                accounts, audit, secrets, settingsSupplier, forwardingActiveSupplier, bridge, sessionClient);
    }

    /**
     * Takes the functional forms directly; the public constructor delegates here.
     */
    StandalonePremiumManager(Scheduler scheduler,
                             Function<String, Component> messageRenderer,
                             Predicate<UUID> floodgateChecker,
                             BooleanSupplier onlineModeSupplier,
                             AccountStore accounts,
                             AuditStore audit,
                             ServerSecrets secrets,
                             Supplier<Settings> settingsSupplier,
                             Supplier<Boolean> forwardingActiveSupplier,
                             @Nullable LoginBridge bridge,
                             MojangSessionClient sessionClient) {
        this.scheduler = scheduler;
        this.messageRenderer = messageRenderer;
        this.floodgateChecker = floodgateChecker;
        this.onlineModeSupplier = onlineModeSupplier;
        this.settingsSupplier = settingsSupplier;
        this.forwardingActiveSupplier = forwardingActiveSupplier;
        this.bridge = bridge;
        this.sessionClient = sessionClient;

        // The Mojang cache lifetime is read once, so a later settings change does not reach this
        // client, while core settings for ProxyAuthService are fetched on each call through the
        // lambda below.
        long cacheSeconds = settingsSupplier.get().core().mojangCacheSeconds();
        MojangApiClient mojangApi = new MojangApiClient(cacheSeconds, System::currentTimeMillis);
        this.proxyAuth = new ProxyAuthService(
                accounts,
                audit,
                mojangApi,
                secrets,
                () -> this.settingsSupplier.get().core(),
                System::currentTimeMillis
        );
    }

    /**
     * Reports only whether a bridge is present; it turns false after a failed install.
     */
    public boolean isHookAvailable() {
        return bridge != null;
    }

    /** True only when standalone interception is actually in effect. */
    public boolean isActiveRuntime() {
        // Reads settings and forwarding state on each call, so a reload affects connections opened
        // afterward. A forwarding supplier returning null counts as not forwarding, since only
        // Boolean.TRUE blocks interception.
        Settings s = settingsSupplier.get();
        return bridge != null
                && !onlineModeSupplier.getAsBoolean()
                && !s.proxyEnabled()
                && s.standalonePremiumEnabled()
                && !Boolean.TRUE.equals(forwardingActiveSupplier.get());
    }

    /** Register the channel-opener listener; skipped in online mode or without a bridge. */
    public void install() {
        // Registration is skipped here, but interception is still gated per connection by
        // isActiveRuntime in attachHandler.
        if (bridge == null || onlineModeSupplier.getAsBoolean()) return;
        try {
            bridge.registerChannelListener(LISTENER_KEY, this::attachHandler);
        } catch (Exception e) {
            // Nothing is intercepted, so the hook counts as unavailable and is not reported active.
            bridge = null;
        }
    }

    /**
     * Pending grants are cleared too; handlers already attached to open channels stay in place.
     */
    public void uninstall() {
        if (bridge != null) bridge.unregisterChannelListener(LISTENER_KEY);
        verifiedGrantsByUuid.clear();
    }

    /**
     * Runs for each newly opened channel. The interceptor is placed directly before the server's
     * "packet_handler", so channels without it are skipped, as are channels that already carry an
     * interceptor.
     */
    private void attachHandler(Channel channel) {
        // Gate per-connection: only attach while interception is active.
        if (!isActiveRuntime()) return;
        if (channel.pipeline().get("packet_handler") == null) return;
        if (channel.pipeline().get(HANDLER_NAME) != null) return;
        channel.pipeline().addBefore("packet_handler", HANDLER_NAME, new LoginChannelHandler(channel));
    }

    /** Pop the verified-channel record from a live login connection, if one was set. */
    public @Nullable VerifiedChannelData consumeVerifiedChannel(AsyncPlayerPreLoginEvent event) {
        if (bridge == null) return null;
        Channel channel = bridge.extractChannel(event);
        if (channel == null) return null;
        // getAndSet(null) makes the read single-use, so a second call for the same connection
        // returns null.
        return channel.attr(VERIFIED_ATTR).getAndSet(null);
    }

    /** Resolve the join profile for a handler-verified standalone player. */
    public CompletableFuture<ProxyAuthService.JoinResolution> resolveVerifiedJoin(String canonicalName, UUID mojangUuid, String ip) {
        return proxyAuth.resolveJoinProfile(canonicalName, mojangUuid, true, ip);
    }

    public void recordVerifiedGrant(long accountId, UUID gameUuid, String name, boolean pendingConfirmed) {
        // Recording at time T gives expiresAt T + 60,000. The name passes through normalizeLower,
        // the same function consumeVerifiedGrant applies to its argument, so both sides compare in
        // one form.
        verifiedGrantsByUuid.put(gameUuid, new VerifiedGrant(accountId, gameUuid,
                UsernameValidator.normalizeLower(name), pendingConfirmed, System.currentTimeMillis() + GRANT_TTL_MILLIS));
    }

    public @Nullable VerifiedGrant consumeVerifiedGrant(@Nullable UUID uuid, String username) {
        if (uuid == null) return null;
        // The grant is removed before it is checked, so an expired or mismatched lookup also
        // discards it. A grant recorded at T is still accepted at exactly T + 60,000, because only
        // a strictly later time fails.
        VerifiedGrant grant = verifiedGrantsByUuid.remove(uuid);
        if (grant == null) return null;
        if (System.currentTimeMillis() > grant.expiresAt()) return null;
        if (!grant.nameLower().equals(UsernameValidator.normalizeLower(username))) return null;
        return grant;
    }

    public void clearVerifiedGrant(@Nullable UUID uuid) {
        if (uuid != null) verifiedGrantsByUuid.remove(uuid);
    }

    public void pruneExpired() {
        proxyAuth.pruneExpired();
        // One timestamp is used for every entry in this pass.
        long now = System.currentTimeMillis();
        verifiedGrantsByUuid.entrySet().removeIf(e -> now > e.getValue().expiresAt());
    }

    // ---- per-connection login interceptor ----

    private enum Stage { INITIAL, DECIDING_HELLO, AWAITING_KEY, AUTHENTICATING_MOJANG, PASSTHROUGH, CLOSED }

    /** Intercepts the login Hello and, for premium names, runs the encryption and Mojang session check. */
    private final class LoginChannelHandler extends ChannelDuplexHandler {

        private final Channel channel;
        /**
         * Stage changes only on the channel's event loop, because async callbacks post back
         * through channel.eventLoop().execute; the fields therefore need no synchronization.
         */
        private Stage stage = Stage.INITIAL;
        private @Nullable String helloUsername;
        /**
         * The client's original Hello, held while the decision or session check runs. It is
         * forwarded unchanged on an offline decision or passed to newHelloPacket after
         * verification.
         */
        private @Nullable Object pendingHelloPacket;
        /**
         * Challenge sent in the encryption request, against which the key packet is decrypted.
         */
        private byte @Nullable [] expectedChallenge;

        LoginChannelHandler(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Without a bridge, or once passed through, the handler forwards everything untouched.
            if (bridge == null || stage == Stage.PASSTHROUGH) {
                super.channelRead(ctx, msg);
                return;
            }
            if (stage == Stage.CLOSED) return; // drain after fail-closed until disconnect lands

            if (stage == Stage.INITIAL) {
                LoginBridge.HelloPacketInfo hello = bridge.inspectHelloPacket(msg);
                if (hello == null) {
                    // Not a LOGIN Hello: not ours to claim — let the pipeline run.
                    super.channelRead(ctx, msg);
                    return;
                }
                if (!isActiveRuntime()) {
                    // Toggled off after install: stand down and hand this packet to the vanilla pipeline.
                    passThroughAndRemove(ctx, msg);
                    return;
                }
                // While DECIDING_HELLO, any further inbound packet fails closed, and
                // handlePreLoginDecision drops a result that arrives after the stage has moved on.
                stage = Stage.DECIDING_HELLO;
                helloUsername = hello.username();
                pendingHelloPacket = msg;
                // Floodgate is checked only when the Hello carries a profile id; a Hello without
                // one is treated as not Floodgate.
                boolean floodgate = hello.profileId() != null && floodgateChecker.test(hello.profileId());

                // The blocking join runs on the scheduler's async executor, not the event loop,
                // and the result is posted back to the channel's event loop.
                CompletableFuture.supplyAsync(
                                () -> proxyAuth.decidePreLogin(hello.username(), floodgate).join(),
                                runnable -> scheduler.runAsync(runnable))
                        .whenComplete((dec, ex) -> channel.eventLoop().execute(() -> handlePreLoginDecision(ctx, dec, ex)));
                return;
            }

            // A key packet is accepted only in AWAITING_KEY; one arriving earlier falls through to
            // failClosed.
            if (stage == Stage.AWAITING_KEY && bridge.isKeyPacket(msg)) {
                handleKeyPacket(ctx, msg);
                return;
            }

            // Any other packet while deciding or awaiting the key: fail closed.
            failClosed(ctx, "premium.verification-failed");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Notifies the auth service only when a Hello was seen and the connection was not
            // handed on. It runs even if failClosed or a key failure already reported the same
            // name.
            if (helloUsername != null && stage != Stage.PASSTHROUGH) {
                proxyAuth.onDisconnect(helloUsername);
            }
            // CLOSED makes any late async callback drop out at its stage check.
            stage = Stage.CLOSED;
            super.channelInactive(ctx);
        }

        private void handlePreLoginDecision(ChannelHandlerContext ctx,
                                            ProxyAuthService.@Nullable PreLoginDecision dec,
                                            @Nullable Throwable ex) {
            // Drops the result if the client has left or the stage has moved, for example after
            // failClosed on an unexpected packet.
            if (!channel.isActive() || stage != Stage.DECIDING_HELLO) return;
            if (ex != null || dec == null || bridge == null) {
                failClosed(ctx, "general.internal-error");
                return;
            }
            switch (dec.action()) {
                case DENY_INVALID_USERNAME -> failClosed(ctx, "general.invalid-username");
                case DENY_MOJANG_UNAVAILABLE -> failClosed(ctx, "proxy.deny-mojang-unavailable");
                // Offline logins forward the original Hello unchanged, and the handler removes
                // itself.
                case ALLOW_OFFLINE, FORCE_OFFLINE -> {
                    Object original = pendingHelloPacket;
                    pendingHelloPacket = null;
                    if (original != null) passThroughAndRemove(ctx, original);
                }
                case FORCE_ONLINE -> {
                    byte[] challenge = new byte[4];
                    RNG.nextBytes(challenge);
                    expectedChallenge = challenge;
                    // The stage is set before the request is written, so a key packet arriving at
                    // once is accepted.
                    stage = Stage.AWAITING_KEY;
                    try {
                        Object req = bridge.newEncryptionRequestPacket(challenge);
                        channel.writeAndFlush(req);
                    } catch (Throwable t) {
                        failClosed(ctx, "general.internal-error");
                    }
                }
                // Other actions leave the stage at DECIDING_HELLO, so the next inbound packet
                // fails closed.
                default -> {
                }
            }
        }

        private void handleKeyPacket(ChannelHandlerContext ctx, Object msg) {
            if (bridge == null || expectedChallenge == null || helloUsername == null) {
                failClosed(ctx, "premium.verification-failed");
                return;
            }
            SecretKey secret = bridge.decryptVerifiedKeyPacket(msg, expectedChallenge);
            // A null result ends the connection without a disconnect message, unlike failClosed.
            if (secret == null) {
                stage = Stage.CLOSED;
                proxyAuth.onDisconnect(helloUsername);
                ctx.close(); // close without a disconnect packet
                return;
            }
            // Set before encryption is enabled, so any packet arriving during the session check
            // fails closed.
            stage = Stage.AUTHENTICATING_MOJANG;
            try {
                bridge.enableEncryption(channel, secret);
            } catch (Throwable t) {
                stage = Stage.CLOSED;
                proxyAuth.onDisconnect(helloUsername);
                ctx.close();
                return;
            }

            // Hash of an empty server id, the server's public key and the shared secret, which the
            // session service checks for this join.
            String serverId = MojangSessionClient.computeServerIdHash("", bridge.publicKeyEncoded(), secret.getEncoded());
            // Null unless standalonePreventProxyConnections is on; otherwise the remote IP is sent
            // with the check.
            String clientIp = resolvePreventProxyIp();
            // Copied to a local so the async lambda captures a fixed value.
            String targetUser = helloUsername;
            CompletableFuture.supplyAsync(
                            () -> sessionClient.verifyHasJoined(targetUser, serverId, clientIp).join(),
                            runnable -> scheduler.runAsync(runnable))
                    .whenComplete((res, ex) -> channel.eventLoop().execute(() -> handleHasJoinedResult(ctx, res, ex)));
        }

        private void handleHasJoinedResult(ChannelHandlerContext ctx,
                                           MojangSessionClient.@Nullable HasJoinedResult res,
                                           @Nullable Throwable ex) {
            // Late results are ignored once the channel has closed or the stage has changed.
            if (!channel.isActive() || stage != Stage.AUTHENTICATING_MOJANG || bridge == null) return;
            if (ex != null || res == null || res.status() == MojangSessionClient.Status.UNAVAILABLE) {
                // Fail closed when Mojang is unavailable; never fall back to offline.
                failClosed(ctx, "premium.auth-servers-unavailable");
                return;
            }
            // Success needs both uuid and name; a VERIFIED status missing either falls through to
            // failure.
            if (res.status() == MojangSessionClient.Status.VERIFIED
                    && res.uuid() != null && res.name() != null) {
                channel.attr(VERIFIED_ATTR).set(new VerifiedChannelData(
                        res.uuid(), res.name(), res.texturesValue(), res.texturesSignature()));
                Object original = pendingHelloPacket;
                pendingHelloPacket = null;
                // The attribute is set before this rebuilt Hello, which carries the Mojang name
                // and UUID, is fired, so it is already on the channel when the server handles the
                // Hello.
                Object canonicalHello = bridge.newHelloPacket(res.name(), res.uuid(), original);
                passThroughAndRemove(ctx, canonicalHello);
                return;
            }
            // Not verified as premium: fail closed.
            failClosed(ctx, "premium.verification-failed");
        }

        private @Nullable String resolvePreventProxyIp() {
            Settings s = settingsSupplier.get();
            if (!s.standalonePreventProxyConnections()) return null;
            // Only an InetSocketAddress with a resolved address yields an IP; other address types
            // give null.
            if (channel.remoteAddress() instanceof InetSocketAddress isa && isa.getAddress() != null) {
                return isa.getAddress().getHostAddress();
            }
            return null;
        }

        private void passThroughAndRemove(ChannelHandlerContext ctx, Object helloPacket) {
            // Set before firing, so a reentrant read during fireChannelRead passes straight
            // through.
            stage = Stage.PASSTHROUGH;
            ctx.fireChannelRead(helloPacket);
            // Self-remove, guarded in case the handler is already gone from the pipeline.
            if (ctx.pipeline().get(HANDLER_NAME) != null) ctx.pipeline().remove(this);
        }

        private void failClosed(ChannelHandlerContext ctx, String messageKey) {
            // Dropping the held Hello releases the packet reference. With no bridge, the
            // connection is closed without any message.
            stage = Stage.CLOSED;
            pendingHelloPacket = null;
            if (helloUsername != null) proxyAuth.onDisconnect(helloUsername);
            if (bridge != null) bridge.sendDisconnect(ctx, messageRenderer.apply(messageKey));
            else ctx.close();
        }
    }
}
