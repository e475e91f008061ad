/*
 * Runs each player's login lifecycle on a Paper server: gating logins on the async pre-login
 * thread, setting up the auth session on join, and clearing per-player state on quit.
 * `onAsyncPreLogin` rejects logins in a fixed order (plugin not ready, proxy misconfigured,
 * invalid name, duplicates), then takes one of two paths. On the standalone-premium path it
 * resolves the game UUID, rewrites the outgoing profile and records a verified grant. Otherwise it
 * looks up the account to enforce online mode, sync the stored game UUID and apply skins. The
 * MONITOR handler shares `eventsWithVerifiedGrant` with the LOWEST one, so a grant can be undone
 * if a later listener denies the login. `onJoin` consumes a pre-auth grant and registers a
 * session, then either completes authentication at once or starts the prompt UI, reminder and
 * timeout.
 */
package me.fennoto.justlogin.paper.listener;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.fennoto.justlogin.api.AccountSnapshot;
import me.fennoto.justlogin.api.event.PlayerAuthenticatedEvent;
import me.fennoto.justlogin.api.event.PlayerPremiumVerifiedEvent;
import me.fennoto.justlogin.api.event.PlayerRegisteredEvent;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.service.MojangSkinClient;
import me.fennoto.justlogin.core.service.ProxyAuthService;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;
import me.fennoto.justlogin.paper.auth.CaptchaManager;
import me.fennoto.justlogin.paper.command.SkinCommands;
import me.fennoto.justlogin.paper.config.Messages;
import me.fennoto.justlogin.paper.config.Settings;
import me.fennoto.justlogin.paper.premium.StandalonePremiumManager;
import me.fennoto.justlogin.paper.util.BedrockFormUi;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerLifecycleListener implements Listener {

    private final JustLogin plugin;

    /** Events where {@link me.fennoto.justlogin.paper.premium.StandalonePremiumManager#recordVerifiedGrant} was applied this login attempt. */
    private final Set<AsyncPlayerPreLoginEvent> eventsWithVerifiedGrant = ConcurrentHashMap.newKeySet();

    public PlayerLifecycleListener(JustLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority lets this handler decide before other listeners; every rejection disallows
     * and returns at once, so only the first failing check picks the kick message.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        Context ctx = plugin.context();
        // A null context means the plugin has not finished starting; `earlyMessages` is used
        // because `ctx.messages()` is unavailable without a context.
        if (ctx == null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    plugin.earlyMessages().component("error.not-ready"));
            return;
        }

        // Hard gate — proxy mode is misconfigured. Refuse login.
        if (ctx.isProxyMisconfigured()) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    ctx.messages().component("general.proxy-misconfigured"));
            return;
        }

        String name = event.getName();
        // Floodgate players are validated with relaxed username rules.
        boolean floodgatePre = ctx.capabilities().isFloodgate(event.getUniqueId());
        // The Floodgate flag is passed to the validator so Bedrock names are checked with relaxed
        // rules instead of the configured pattern alone.
        if (!UsernameValidator.isValid(name,
                ctx.settings().core().usernamePattern(), floodgatePre)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    ctx.messages().component("general.invalid-username"));
            return;
        }

        // Reject a second login for a name that is already authenticated online.
        if (ctx.settings().kickDuplicateOnline() && ctx.sessionManager().isOnlineAuthenticated(name)) {
            // The rejection is recorded before disallowing, so the session manager knows a second
            // connection for this name was turned away.
            ctx.sessionManager().recordRejectedDuplicate(name);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    ctx.messages().component("general.duplicate-online"));
            return;
        }

        // Config auth in flight for this name.
        if (ctx.sessionManager().hasActiveConfigAuth(name)) {
            // A configuration-phase auth still running for the same name blocks this connection,
            // even when `kickDuplicateOnline` is off.
            ctx.sessionManager().recordRejectedDuplicate(name);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    ctx.messages().component("auth.duplicate-connection-pending"));
            return;
        }

        // Standalone-premium fast path — the Mojang channel verified this login.
        // Resolve the join and set the outgoing profile to the resolved game UUID.
        var standalone = ctx.standalonePremium();
        // A null result means the Mojang channel did not verify this login, and the normal
        // offline/proxy path below is taken.
        StandalonePremiumManager.VerifiedChannelData verified = standalone.consumeVerifiedChannel(event);
        // Falls back to the literal "unknown" when the socket address is missing, so later calls
        // always get a non-null IP string.
        String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : "unknown";
        if (verified != null) {
            // Resolve the authoritative dispatch for this (verified) login; it may allow or deny.
            final ProxyAuthService.JoinResolution res;
            try {
                // Blocks for at most 10 seconds on the async login thread; a timeout or any other
                // exception is logged and kicks with internal-error, so the login fails closed.
                res = standalone.resolveVerifiedJoin(
                                verified.canonicalName(), verified.mojangUuid(), ip)
                        .get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                ctx.logger().warning("Standalone Mojang join resolution failed for "
                        + verified.canonicalName() + ": " + e.getMessage());
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        ctx.messages().component("general.internal-error"));
                return;
            }
            // An allowed result with no target game UUID is treated as a denial. The kick text
            // prefers the deny code's message key, then the raw deny reason, then a fixed
            // fallback.
            if (!res.allowed() || res.targetGameUuid() == null) {
                Component denyMsg = res.denyCode() != null
                        ? ctx.messages().component(res.denyCode().messageKey())
                        : Component.text(res.denyReason() != null ? res.denyReason() : "Authentication rejected.");
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, denyMsg);
                return;
            }
            final UUID gameUuid = res.targetGameUuid();

            // Checked again here because the canonical name may differ from the name the client
            // sent, and the game UUID is only known after resolution.
            if (ctx.settings().kickDuplicateOnline()) {
                boolean dupByName = ctx.sessionManager().isOnlineAuthenticated(verified.canonicalName());
                // Also reject when the resolved game UUID is already authenticated.
                boolean dupByUuid = ctx.sessionManager().isAuthenticated(gameUuid);
                if (dupByName || dupByUuid) {
                    ctx.sessionManager().recordRejectedDuplicate(verified.canonicalName());
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                            ctx.messages().component("general.duplicate-online"));
                    return;
                }
            }

            // `createProfileExact` builds the profile with exactly this UUID and name, so the
            // joining player carries the resolved game UUID rather than the one the event started
            // with.
            PlayerProfile profile = Bukkit.createProfileExact(gameUuid, verified.canonicalName());
            // A custom skin wins when skins are enabled; otherwise keep the verified Mojang textures.
            if (ctx.settings().skinsEnabled() && res.hasCustomSkin()) {
                SkinCommands.applyProfileTextures(profile, res.customSkinValue(), res.customSkinSignature());
            } else if (verified.texturesValue() != null) {
                profile.setProperty(new ProfileProperty("textures",
                        verified.texturesValue(), verified.texturesSignature()));
            }
            event.setPlayerProfile(profile);

            // The event is added to the set only after the grant is recorded, so the MONITOR
            // handler can clear exactly the grants this handler made.
            standalone.recordVerifiedGrant(res.accountId(), gameUuid,
                    verified.canonicalName(), res.pendingConfirmed());
            eventsWithVerifiedGrant.add(event);
            // Returning here skips the account lookup below; the verified path already settled
            // profile, UUID and skin.
            return;
        }

        // Normal offline / proxy path — look up the Account (if any) so
        // we can enforce premium, sync gameUuid, and apply custom skins.
        boolean needStandaloneCheck = !ctx.settings().proxyEnabled()
                && ctx.isStandalonePremiumActive();
        boolean needSkinCheck = ctx.settings().skinsEnabled();
        // When neither premium enforcement nor skins apply, no account lookup is made and the
        // login proceeds unchanged.
        if (!needStandaloneCheck && !needSkinCheck) {
            return;
        }
        String nameLower = UsernameValidator.normalizeLower(name);
        Account acc = null;
        try {
            // The lookup uses the lowercased name and waits at most 10 seconds. A failure kicks
            // only when standalone enforcement needs the account; on the skin-only path it
            // continues with `acc` left null.
            acc = ctx.accounts().findByNameLower(nameLower)
                    .get(10, TimeUnit.SECONDS).orElse(null);
        } catch (Exception e) {
            if (needStandaloneCheck) {
                ctx.logger().warning("Pre-login account lookup failed for " + name
                        + ": " + e.getMessage());
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        ctx.messages().component("general.internal-error"));
                return;
            }
            // Skin-only path: continue without the account.
        }

        if (needStandaloneCheck && acc != null) {
            // An offline-mode login for a premium-confirmed name is refused, because such accounts
            // must come through the verified Mojang channel.
            if (acc.isPremiumConfirmed() && !floodgatePre) {
                // Premium-confirmed accounts must join in online mode; Floodgate players are exempt.
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        ctx.messages().component("premium.online-mode-required"));
                return;
            }
            // When the UUID Paper assigned differs from the account's stored game UUID, the
            // profile is rebuilt with the stored one. The existing properties are copied so
            // textures are kept.
            if (!floodgatePre && !acc.gameUuid().equals(event.getUniqueId())) {
                PlayerProfile fixed = Bukkit.createProfileExact(acc.gameUuid(), name);
                fixed.setProperties(event.getPlayerProfile().getProperties());
                event.setPlayerProfile(fixed);
            }
        }

        if (needSkinCheck) {
            PlayerProfile profile = event.getPlayerProfile();
            // An account's custom skin takes precedence. A by-name Mojang lookup is only tried for
            // non-Floodgate players whose profile has no textures yet, and only when restoring
            // cracked skins by name is enabled.
            if (acc != null && acc.hasCustomSkin()) {
                SkinCommands.applyProfileTextures(profile, acc.skinValue(), acc.skinSignature());
                event.setPlayerProfile(profile);
            } else if (ctx.settings().skinsRestoreCrackedByName()
                    && !floodgatePre
                    && !SkinCommands.hasTextures(profile)) {
                // Async-only: bound to 2.5s; runs on Paper's async-login thread,
                // so the .join() doesn't block any tick.
                var skinRes = ctx.skinClient().fetchByUsername(name)
                        .completeOnTimeout(MojangSkinClient.SkinLookupResult.unavailable(),
                                2500, TimeUnit.MILLISECONDS)
                        .exceptionally(ex -> MojangSkinClient.SkinLookupResult.unavailable())
                        .join();
                // Timeouts and lookup errors both become `unavailable()`, so only a FOUND result
                // with a skin changes the profile.
                if (skinRes.status() == MojangSkinClient.Status.FOUND && skinRes.skin() != null) {
                    SkinCommands.applyProfileTextures(profile,
                            skinRes.skin().value(), skinRes.skin().signature());
                    event.setPlayerProfile(profile);
                }
            }
        }
    }

    /**
     * MONITOR runs after every other listener, so the login result is final here. The set entry is
     * removed before the result check, so allowed events do not stay in the set.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncPreLoginMonitor(AsyncPlayerPreLoginEvent event) {
        if (!eventsWithVerifiedGrant.remove(event)) return;
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        Context ctx = plugin.context();
        if (ctx != null) {
            // A grant recorded by the LOWEST handler is cleared when a later listener disallowed
            // the login, so an unused grant is not left behind.
            ctx.standalonePremium().clearVerifiedGrant(event.getUniqueId());
        }
    }

    /**
     * Kicks immediately with not-ready when the context is missing, instead of letting the player
     * in without a session.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Context ctx = plugin.context();
        if (ctx == null) {
            // Plugin not ready — fail closed.
            player.kick(plugin.earlyMessages().component("error.not-ready"));
            return;
        }

        // Both the socket address and its resolved `InetAddress` may be null; either case yields
        // "unknown".
        String ip = player.getAddress() != null && player.getAddress().getAddress() != null
                ? player.getAddress().getAddress().getHostAddress() : "unknown";

        // The grant is looked up by name, UUID and IP together. A null result means no earlier
        // phase authenticated or staged this player.
        AuthSessionManager.PreAuthGrant grant = ctx.sessionManager()
                .consumePreAuthGrant(player.getName(), player.getUniqueId(), ip);

        // Without a grant the session starts in AWAITING_LOGIN, and the account is left null until
        // the lookup below fills it.
        AuthSessionManager.AuthState initialState = (grant != null)
                ? grant.state() : AuthSessionManager.AuthState.AWAITING_LOGIN;
        Account account = (grant != null) ? grant.account() : null;

        // Without a grant, proxy mode always starts in AWAITING_LOGIN.
        if (grant == null && ctx.settings().proxyEnabled()) {
            initialState = AuthSessionManager.AuthState.AWAITING_LOGIN;
        }

        // Accounts flagged for a forced password change must set a new one first.
        if (initialState == AuthSessionManager.AuthState.AUTHENTICATED
                && account != null && account.forcePasswordChange()) {
            // Only a grant that would fully authenticate is downgraded. For example, an
            // AUTHENTICATED grant whose account has `forcePasswordChange` set starts in
            // AWAITING_FORCED_PW_CHANGE.
            initialState = AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE;
        }

        // The session is registered before any async lookup, so `getSession` callers such as the
        // proxy message listener can find it straight away.
        AuthSessionManager.PlayerSession session = ctx.sessionManager().registerPlayerSession(
                player.getUniqueId(), player.getName(), ip, initialState, account, player.getLocation());

        // The state is decided on the player's scheduler once the lookup finishes. A failed lookup
        // kicks with internal-error rather than prompt an existing account holder to register.
        if (grant == null) {
            // No pre-auth grant — fetch the account and apply the normal branching.
            ctx.accounts().findByNameLower(session.nameLower()).whenComplete((opt, ex) ->
                    ctx.scheduler().runForEntity(player, () -> {
                        if (ex != null) { player.kick(ctx.messages().component("general.internal-error")); return; }
                        // An account found by lowercase name moves to AWAITING_PROXY only when it
                        // is premium-confirmed and proxy mode is on; otherwise it moves to
                        // AWAITING_LOGIN. No account means AWAITING_REGISTER.
                        if (opt != null && !opt.isEmpty()) {
                            Account acc = opt.get();
                            session.setAccount(acc);
                            session.setState(acc.isPremiumConfirmed() && ctx.settings().proxyEnabled()
                                    ? AuthSessionManager.AuthState.AWAITING_PROXY
                                    : AuthSessionManager.AuthState.AWAITING_LOGIN);
                        } else {
                            session.setState(AuthSessionManager.AuthState.AWAITING_REGISTER);
                        }
                        setupUnauthenticatedPlayUi(ctx, player, session);
                    }, null));
            // The timeout length is taken from the session state at this moment, which the lookup
            // callback may not have changed yet. The kick message is chosen later, when the timer
            // fires.
            scheduleAuthTimeout(ctx, player, session);
            return;
        }

        // A grant that authenticates skips the prompt UI and the timeout altogether; only
        // messages, proxy notification and API events follow.
        if (initialState == AuthSessionManager.AuthState.AUTHENTICATED) {
            PlayerAuthenticatedEvent.AuthMethod method;
            if (grant.standalonePremium()) {
                method = PlayerAuthenticatedEvent.AuthMethod.STANDALONE_PREMIUM;
                ctx.messages().send(player, "auth.proxy-auto-login",
                        Map.of("player", player.getName()));
                // A pending premium confirmation was completed by this login.
                if (grant.pendingConfirmed()) {
                    // The premium-verified event is only fired when the account has a premium UUID
                    // to report.
                    if (account != null && account.premiumUuid() != null) {
                        ctx.messages().send(player, "premium.confirmed");
                        Bukkit.getPluginManager().callEvent(
                                new PlayerPremiumVerifiedEvent(
                                        player, account.premiumUuid(),
                                        AccountSnapshot.fromAccount(account)));
                    }
                }
            } else if (grant.sessionResumed()) {
                method = PlayerAuthenticatedEvent.AuthMethod.SESSION;
                ctx.messages().send(player, "auth.session-resumed");
            } else {
                // A dialog registration or 2FA login in the configuration phase left its reason on the grant.
                method = grant.reason().equals("2fa")
                        ? PlayerAuthenticatedEvent.AuthMethod.PASSWORD_2FA : PlayerAuthenticatedEvent.AuthMethod.PASSWORD;
                ctx.messages().send(player, grant.reason().equals("registered") ? "auth.register-success" : "auth.login-success",
                        Map.of("player", player.getName()));
            }
            if (account != null) {
                // The proxy is told the backend authenticated this account only when an account is
                // attached to the grant.
                ctx.notifyProxyState(player, ProxyTokenSigner.MessageType.BACKEND_AUTH_OK, account.id());
            }
            AccountSnapshot snap =
                    account != null ? AccountSnapshot.fromAccount(account) : null;
            // PlayerRegisteredEvent comes before PlayerAuthenticatedEvent, as on the chat path.
            if (grant.reason().equals("registered")) Bukkit.getPluginManager().callEvent(new PlayerRegisteredEvent(player, snap));
            Bukkit.getPluginManager().callEvent(
                    new PlayerAuthenticatedEvent(player, snap, method));
            // Notify about available updates and migrations after the welcome message.
            plugin.notifyUpdateIfAvailable(player);
            plugin.notifyMigrationsIfAvailable(player);
            return;
        }

        if (initialState == AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE) {
            ctx.messages().send(player, "auth.force-password-change");
        }

        // A grant that does not authenticate, or one downgraded to a forced password change, still
        // gets the prompt UI and the auth timeout.
        setupUnauthenticatedPlayUi(ctx, player, session);
        scheduleAuthTimeout(ctx, player, session);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Context ctx = plugin.context();
        if (ctx != null) {
            // Both the session, keyed by UUID, and any captcha, keyed by lowercased name, are
            // dropped; nothing is cleared while the context is missing.
            ctx.sessionManager().removePlayerSession(event.getPlayer().getUniqueId());
            ctx.captchaManager().clear(UsernameValidator.normalizeLower(event.getPlayer().getName()));
        }
    }

    /**
     * Shared tail of {@code onJoin} — runs after the session state has been
     * resolved. Starts the captcha prompt, opens the Bedrock form or dialog,
     * sends the login/register prompt, and schedules the periodic reminder.
     */
    private void setupUnauthenticatedPlayUi(Context ctx, Player player,
                                            AuthSessionManager.PlayerSession session) {
        // Authenticated players need no prompt. AWAITING_PROXY players get no prompt and no
        // reminder, and wait for the proxy's signed message.
        if (session.isAuthenticated()
                || session.state() == AuthSessionManager.AuthState.AWAITING_PROXY) {
            return;
        }
        if (session.state() == AuthSessionManager.AuthState.AWAITING_REGISTER) {
            // A captcha challenge may only be created for registrations; the captcha settings
            // passed here decide whether one is issued.
            ctx.captchaManager().ensureRequiredForRegister(
                    session.nameLower(),
                    ctx.settings().captchaEnabled(),
                    ctx.settings().captchaRequireOnRegister(),
                    ctx.settings().captchaLength(),
                    ctx.settings().captchaExpireSeconds());
        }
        // A pending captcha takes precedence over the Bedrock form and the dialog: its code is
        // shown in chat instead.
        CaptchaManager.Challenge captcha =
                ctx.captchaManager().getPending(session.nameLower());
        if (captcha != null) {
            ctx.messages().send(player, "captcha.required",
                    Map.of("code", captcha.code()));
        } else if (ctx.settings().bedrockCumulusForms()
                && ctx.capabilities().isFloodgate(player.getUniqueId())) {
            // A Bedrock form is used only when Cumulus forms are enabled and Floodgate reports the
            // player as a Bedrock client.
            openBedrockForm(ctx, player, session);
        } else if (ctx.settings().loginUi() == Settings.UiMode.DIALOG
                && (!ctx.settings().fallbackForLegacyClients()
                    || ctx.capabilities().supportsDialogs(player.getUniqueId()))) {
            // In dialog mode only the forced password change opens a dialog here; the other states
            // rely on the prompt sent below.
            if (session.state() == AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE) {
                ctx.coordinator().openPlayDialog(player, session, null);
            }
        }
        // The chat prompt is sent in every case that reaches this point, even after a form or
        // dialog was opened.
        ctx.coordinator().sendPrompt(player, session);
        // Repeats every 100 ticks, which is 5 seconds at 20 TPS, starting after 100 ticks. It
        // resends the captcha code while one is pending, otherwise the prompt. Once the player is
        // authenticated or offline it does nothing but keeps being scheduled.
        Runnable cancel = ctx.scheduler().runEntityTimer(player, () -> {
            if (session.isAuthenticated() || !player.isOnline()) return;
            CaptchaManager.Challenge ch =
                    ctx.captchaManager().getPending(session.nameLower());
            if (ch != null) {
                ctx.messages().send(player, "captcha.required",
                        Map.of("code", ch.code()));
            } else {
                ctx.coordinator().sendPrompt(player, session);
            }
        }, null, 100L, 100L);
        // The cancel handle is kept on the session so the reminder can be stopped later.
        session.setReminderCancel(cancel);
    }

    /**
     * Chooses the form from the session's state, replacing `{min}` in the register text with the
     * minimum password length. Each form response is handed to the coordinator through the
     * player's scheduler.
     */
    public static void openBedrockForm(Context ctx, Player player, AuthSessionManager.PlayerSession session) {
        UUID uuid = player.getUniqueId();
        Messages msg = ctx.messages();
        switch (session.state()) {
            case AWAITING_REGISTER -> {
                BedrockFormUi.sendTwoFieldForm(uuid,
                        msg.raw("bedrock.register-title"),
                        msg.raw("bedrock.register-content")
                                .replace("{min}", String.valueOf(ctx.settings().core().minPasswordLength())),
                        msg.raw("bedrock.password-label"), msg.raw("bedrock.password-placeholder"),
                        msg.raw("bedrock.confirm-label"), msg.raw("bedrock.confirm-placeholder"),
                        (pw, confirm) -> ctx.scheduler().runForEntity(player,
                                () -> ctx.coordinator().submitPlayRegister(player, session, pw, confirm, false), null));
            }
            case AWAITING_LOGIN -> {
                BedrockFormUi.sendSingleFieldForm(uuid,
                        msg.raw("bedrock.login-title"), msg.raw("bedrock.login-content"),
                        msg.raw("bedrock.password-label"), msg.raw("bedrock.password-placeholder"),
                        pw -> ctx.scheduler().runForEntity(player,
                                () -> ctx.coordinator().submitPlayLogin(player, session, pw, false), null));
            }
            case AWAITING_2FA -> {
                BedrockFormUi.sendSingleFieldForm(uuid,
                        msg.raw("bedrock.totp-title"), msg.raw("bedrock.totp-content"),
                        msg.raw("bedrock.totp-label"), msg.raw("bedrock.totp-placeholder"),
                        code -> ctx.scheduler().runForEntity(player,
                                () -> ctx.coordinator().submitPlayTotp(player, session, code, false), null));
            }
            // Any other state gets no form; the chat prompt still covers it.
            default -> { /* other states: no form */ }
        }
    }

    private void scheduleAuthTimeout(Context ctx, Player player, AuthSessionManager.PlayerSession session) {
        // Converts seconds to ticks at 20 per second. AWAITING_PROXY gets 15 s, that is 300 ticks;
        // for example, a timeoutSeconds of 60 gives 1200 ticks.
        long timeoutTicks = session.state() == AuthSessionManager.AuthState.AWAITING_PROXY
                ? 20L * 15  // 15 s grace for proxy verification
                : 20L * ctx.settings().timeoutSeconds();

        ctx.scheduler().runEntityLater(player, () -> {
            // At fire time the player is kicked only if still online and not authenticated; the
            // message depends on whether the session is still waiting for the proxy.
            if (player.isOnline() && !session.isAuthenticated()) {
                Component kickMsg = (session.state() == AuthSessionManager.AuthState.AWAITING_PROXY)
                        ? ctx.messages().component("general.proxy-verification-required")
                        : ctx.messages().component("general.timeout-kick");
                player.kick(kickMsg);
            }
        }, null, timeoutTicks);
    }
}
