/*
 * Decides, during the configuration phase, whether a joining player is kicked, let through with a
 * pre-auth state, or held until a login or register dialog is answered. onConfigure asks the auth
 * service for a pre-auth decision and records the result in the session manager, keyed by
 * username, UUID and IP. In the dialog path it creates a pending config auth with a nonce and
 * blocks on that auth's future. onCustomClick routes dialog clicks back by nonce to the
 * coordinator, either for that pending auth or for an in-game session. onConnectionClose cancels
 * pending auths and drops leftover grants, except when the closing connection was a rejected
 * duplicate or the name already has an authenticated online session.
 */
package me.fennoto.justlogin.paper.listener;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;
import me.fennoto.justlogin.paper.config.Settings;
import me.fennoto.justlogin.paper.dialog.ClickData;
import me.fennoto.justlogin.paper.premium.StandalonePremiumManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Intercepts player login requests at the CONFIGURATION phase.
 *
 * Permission rules:
 *   SESSION_RESUMED                 → pre-auth grant (AUTHENTICATED or AWAITING_FORCED_PW_CHANGE), no dialog
 *   REQUIRE_LOGIN / REQUIRE_REGISTER → login / register dialog via ConfigurationConnection, or a pre-auth grant
 *                                      awaiting login / register when dialogs are not used
 *   REQUIRE_PREMIUM_ONLINE          → proxy mode: pass through; otherwise verified standalone grant,
 *                                      password fallback or kick
 */
public final class ConfigureAuthListener implements Listener {

    /**
     * The context is fetched from the plugin on every event, because it can still be null while
     * the plugin is not ready.
     */
    private final JustLogin plugin;

    public ConfigureAuthListener(JustLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onConfigure(AsyncPlayerConnectionConfigureEvent event) {
        PlayerConfigurationConnection conn = event.getConnection();

        Context ctx = plugin.context();
        if (ctx == null) {
            // The context's messages are not available yet, so the plugin's early message set
            // supplies the text.
            conn.disconnect(plugin.earlyMessages().component("error.not-ready"));
            return;
        }

        if (ctx.isProxyMisconfigured()) {
            conn.disconnect(ctx.messages().component("general.proxy-misconfigured"));
            return;
        }

        PlayerProfile profile = conn.getProfile();
        String username = profile.getName();
        UUID profileUuid = profile.getId();

        if (username == null || username.isBlank()) {
            conn.disconnect(ctx.messages().component("general.invalid-username"));
            return;
        }

        String ip = extractIp(conn);

        // Reject a second connection for a username that already has an authenticated online session.
        if (ctx.settings().kickDuplicateOnline() &&
            ctx.sessionManager().isOnlineAuthenticated(username)) {
            // Marking the duplicate lets onConnectionClose skip cleanup when this rejected
            // connection closes, so the live session's state is left intact.
            ctx.sessionManager().recordRejectedDuplicate(username);
            conn.disconnect(ctx.messages().component("general.duplicate-online"));
            return;
        }

        // Reject a second connection while a config-phase auth for the same username is still pending,
        // so there are never two pending auths for the same name.
        if (ctx.sessionManager().hasActiveConfigAuth(username)) {
            ctx.sessionManager().recordRejectedDuplicate(username);
            conn.disconnect(ctx.messages().component("auth.duplicate-connection-pending"));
            return;
        }

        boolean floodgate = ctx.capabilities().isFloodgate(profileUuid);

        AuthService.PreAuthCheck pre;
        // The lookup is bounded to 10 seconds, and any exception, including a timeout, kicks the
        // player with an internal error instead of letting them through.
        try {
            pre = ctx.authService()
                    .checkPreAuth(username, ip, floodgate)
                    .get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            ctx.logger().warning("Pre-auth lookup failed for " + username + ": " + e.getMessage());
            conn.disconnect(ctx.messages().component("general.internal-error"));
            return;
        }

        switch (pre.decision()) {
            case INVALID_USERNAME -> {
                conn.disconnect(ctx.messages().component("general.invalid-username"));
                return;
            }
            case RATE_LIMITED -> {
                // The retry delay fills the "seconds" placeholder, so a retryAfterSeconds of 30
                // becomes the string "30".
                conn.disconnect(ctx.messages().component("general.rate-limited", Map.of(
                        "seconds", String.valueOf(pre.retryAfterSeconds()))));
                return;
            }
            case SESSION_RESUMED -> {
                Account acc = pre.account();
                // A resumed session skips every dialog, but a forced password change still puts
                // the player in the awaiting state instead of authenticated.
                AuthSessionManager.AuthState state = (acc != null && acc.forcePasswordChange())
                        ? AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE
                        : AuthSessionManager.AuthState.AUTHENTICATED;
                ctx.sessionManager().grantPreAuth(username, profileUuid, ip, state, acc, true);
                return;
            }
            case REQUIRE_PREMIUM_ONLINE -> {
                if (ctx.settings().proxyEnabled()) {
                    // The proxy handles premium verification — let the player through.
                    ctx.sessionManager().grantPreAuth(username, profileUuid, ip,
                            AuthSessionManager.AuthState.AWAITING_PROXY, pre.account(), false);
                    return;
                }
                // Standalone premium: authenticate directly only if a verified-premium grant
                // is pending for this UUID and username.
                Account acc = pre.account();
                StandalonePremiumManager.VerifiedGrant standaloneGrant =
                        ctx.standalonePremium().consumeVerifiedGrant(profileUuid, username);
                // Both a verified grant and an existing account are needed. A grant without an
                // account falls through to the else-if checks below.
                if (standaloneGrant != null && acc != null) {
                    // A forced password change still goes through the login dialog.
                    if (acc.forcePasswordChange() && acc.hasPassword()) {
                        // Rewriting the decision to REQUIRE_LOGIN sends the player through the
                        // shared dialog code below in login mode. For example,
                        // forcePasswordChange=true with a stored password leads to the login
                        // dialog or AWAITING_LOGIN, never to a direct grant.
                        pre = new AuthService.PreAuthCheck(
                                AuthService.PreAuthCheck.Decision.REQUIRE_LOGIN, acc, 0L);
                        // fall through into dialog flow below
                    } else {
                        ctx.authService().recordSuccessfulSession(acc, username, ip);
                        ctx.sessionManager().grantPreAuth(username, profileUuid, ip,
                                AuthSessionManager.AuthState.AUTHENTICATED, acc, false, true,
                                standaloneGrant.pendingConfirmed());
                        return;
                    }
                } else if (ctx.isStandalonePremiumActive()) {
                    // Standalone premium is active but no verified grant is pending → deny.
                    conn.disconnect(ctx.messages().component("premium.online-mode-required"));
                    return;
                } else if (!ctx.settings().premiumFallbackToPassword()) {
                    conn.disconnect(ctx.messages().component("premium.fallback-disabled"));
                    return;
                } else if (acc == null || !acc.hasPassword()) {
                    conn.disconnect(ctx.messages().component("general.proxy-verification-required"));
                    return;
                }
                // fall through into dialog flow below
            }
            // REQUIRE_LOGIN, REQUIRE_REGISTER and any other unlisted decision reach the dialog
            // code below unchanged.
            default -> { /* fall through */ }
        }

        // Only REQUIRE_REGISTER selects register mode. The premium password fallback, which still
        // carries REQUIRE_PREMIUM_ONLINE, and a rewritten forced change both run as login.
        boolean registerMode = pre.decision() == AuthService.PreAuthCheck.Decision.REQUIRE_REGISTER;

        if (registerMode) {
            // This runs before the pending-captcha check, so a captcha created here for a new
            // registration immediately turns off the dialog path.
            ctx.captchaManager().ensureRequiredForRegister(
                    UsernameValidator.normalizeLower(username),
                    ctx.settings().captchaEnabled(),
                    ctx.settings().captchaRequireOnRegister(),
                    ctx.settings().captchaLength(),
                    ctx.settings().captchaExpireSeconds());
        }

        boolean hasPendingCaptcha = ctx.captchaManager().getPending(
                UsernameValidator.normalizeLower(username)) != null;

        // The dialog is used only when no captcha is pending, the UI mode is DIALOG, and either
        // legacy fallback is off or the client supports dialogs. With fallback off, client support
        // is not checked at all.
        boolean useDialog = !hasPendingCaptcha
                && ctx.settings().loginUi() == Settings.UiMode.DIALOG
                && (!ctx.settings().fallbackForLegacyClients() || ctx.capabilities().supportsDialogs(profileUuid));

        if (!useDialog) {
            // Without a dialog, the player joins in an awaiting state and must finish login or
            // registration after joining.
            ctx.sessionManager().grantPreAuth(username, profileUuid, ip,
                    registerMode ? AuthSessionManager.AuthState.AWAITING_REGISTER
                                 : AuthSessionManager.AuthState.AWAITING_LOGIN,
                    pre.account(), false);
            return;
        }

        // Create config-phase auth state; this thread then waits on its future
        AuthSessionManager.PendingConfigAuth pending = ctx.sessionManager().createConfigAuth(
                username, profileUuid, ip, conn,
                registerMode ? AuthSessionManager.ConfigPhase.REGISTER
                             : AuthSessionManager.ConfigPhase.LOGIN,
                pre.account());

        if (registerMode) {
            ctx.dialogUi().showRegisterDialog(conn.getAudience(), username,
                    ctx.settings().core().minPasswordLength(), pending.nonce(), null);
        } else {
            ctx.dialogUi().showLoginDialog(conn.getAudience(), username, pending.nonce(), null);
        }

        try {
            // The configure thread waits at most timeoutSeconds for the outcome.
            AuthSessionManager.ConfigOutcome outcome =
                    pending.future().get(ctx.settings().timeoutSeconds(), TimeUnit.SECONDS);

            // Any outcome that is not authenticated ends the connection with the cancelled
            // message.
            if (!outcome.authenticated()) {
                conn.disconnect(ctx.messages().component("general.cancelled-kick"));
                return;
            }

            ctx.sessionManager().grantPreAuth(username, profileUuid, ip,
                    AuthSessionManager.AuthState.AUTHENTICATED, outcome.account(), false, false, false, outcome.reason());

        } catch (TimeoutException e) {
            // Each failure path resolves the pending auth with a reason ("timeout", "interrupted"
            // or "error") before disconnecting.
            ctx.sessionManager().finishConfigAuth(pending, AuthSessionManager.ConfigOutcome.failed("timeout"));
            conn.disconnect(ctx.messages().component("general.timeout-kick"));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            ctx.sessionManager().finishConfigAuth(pending, AuthSessionManager.ConfigOutcome.failed("interrupted"));
            conn.disconnect(ctx.messages().component("general.internal-error"));
        } catch (ExecutionException e) {
            ctx.sessionManager().finishConfigAuth(pending, AuthSessionManager.ConfigOutcome.failed("error"));
            conn.disconnect(ctx.messages().component("general.internal-error"));
        }
    }

    @EventHandler
    public void onConnectionClose(PlayerConnectionCloseEvent event) {
        Context ctx = plugin.context();
        if (ctx == null) return;
        String playerName = event.getPlayerName();
        // Skip cleanup if this connection was the rejected duplicate — the first connection is still live.
        if (ctx.sessionManager().consumeRejectedDuplicate(playerName)) return;
        // Also skip if there is an authenticated online session for this username.
        if (playerName != null && ctx.sessionManager().isOnlineAuthenticated(playerName)) return;
        // playerName is not null-checked before this cancel, while the grant removal below only
        // runs when a name is present.
        ctx.sessionManager().cancelConfigAuthByIdentity(playerName, event.getPlayerUniqueId());
        // Drop any leftover pre-auth grant.
        if (playerName != null) ctx.sessionManager().consumePreAuthGrant(playerName);
        // Same for the standalone-premium verified-grant cache.
        ctx.standalonePremium().clearVerifiedGrant(event.getPlayerUniqueId());
    }

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        Context ctx = plugin.context();
        if (ctx == null) return;

        // A null parse result means the click is not one ClickData recognises, and it is ignored.
        ClickData click = ClickData.parse(event.getIdentifier(), event.getTag());
        if (click == null) return;

        // Read the form data before switching threads
        String inputText = "", confirmationText = "";
        // Actions without a case here return before any lookup. CANCEL passes on empty input and
        // confirmation strings.
        switch (click.action()) {
            case REGISTER, FORCE_PW -> {
                inputText = ClickData.readText(event.getDialogResponseView(), "password");
                if (click.action() == ClickData.Action.REGISTER && ctx.settings().dialogSinglePassword()) {
                    // In single-password register dialogs the confirmation copies the input, so
                    // any password-match check that follows always sees equal values.
                    confirmationText = inputText;
                } else {
                    confirmationText = ClickData.readText(event.getDialogResponseView(), "confirm");
                }
            }
            case LOGIN  -> inputText = ClickData.readText(event.getDialogResponseView(), "password");
            case TOTP   -> inputText = ClickData.readText(event.getDialogResponseView(), "code");
            case CANCEL -> { /* no text needed */ }
            default     -> { return; }
        }

        PlayerCommonConnection common = event.getCommonConnection();
        // Configuration-phase clicks go to the pending config auth, and in-game clicks go to the
        // player's session. Any other connection type is ignored.
        if (common instanceof PlayerConfigurationConnection configConn) {
            AuthSessionManager.PendingConfigAuth pending =
                    ctx.sessionManager().getConfigByNonce(click.nonce());
            // The nonce must belong to this exact connection object, so a nonce taken from another
            // connection's dialog is dropped.
            if (pending == null || pending.connection() != configConn) return;
            // Re-verify identity matches the pending auth (defense-in-depth against nonce misuse).
            String connName = configConn.getProfile().getName();
            if (connName == null || !connName.equalsIgnoreCase(pending.username())) return;

            final String input = inputText, confirmation = confirmationText;
            // The captured final copies let the lambda run off the event thread. The coordinator
            // then handles the pending auth that the configure thread is blocked on.
            ctx.scheduler().runAsync(() ->
                    ctx.coordinator().handleConfigDialogAction(pending, click.action(), input, confirmation));

        } else if (common instanceof PlayerGameConnection gameConn) {
            Player player = gameConn.getPlayer();
            AuthSessionManager.PlayerSession session =
                    ctx.sessionManager().getSessionByNonce(click.nonce());
            // The session found by nonce must belong to the clicking player's UUID.
            if (session == null || !session.uuid().equals(player.getUniqueId())) return;

            final String input = inputText, confirmation = confirmationText;
            ctx.scheduler().runAsync(() ->
                    ctx.coordinator().handlePlayDialogAction(player, session, click.action(), input, confirmation));
        }
    }

    private static String extractIp(PlayerConfigurationConnection conn) {
        InetSocketAddress isa = conn.getClientAddress();
        if (isa != null && isa.getAddress() != null) {
            return isa.getAddress().getHostAddress();
        }
        if (conn.getAddress() instanceof InetSocketAddress sa && sa.getAddress() != null) {
            return sa.getAddress().getHostAddress();
        }
        return "unknown";
    }
}
