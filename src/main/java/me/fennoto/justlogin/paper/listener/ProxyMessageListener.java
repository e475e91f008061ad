/*
 * Handles the signed auth messages exchanged with the proxy plugin on the `justlogin:auth`
 * channel. Incoming messages are only acted on when proxy mode is enabled, correctly configured
 * and a signer exists. Each message must pass the signer's check against the current time and
 * match the connection's lowercased name and UUID. AUTH_OK and PREMIUM_VERIFIED load the named
 * account and complete authentication on the player's scheduler. LOGOUT revokes an authenticated
 * session without kicking. `sendToProxy` goes the other way, signing a state message for this
 * player and sending it over the same channel.
 */
package me.fennoto.justlogin.paper.listener;

import me.fennoto.justlogin.api.AccountSnapshot;
import me.fennoto.justlogin.api.event.PlayerAuthenticatedEvent;
import me.fennoto.justlogin.api.event.PlayerLoggedOutEvent;
import me.fennoto.justlogin.api.event.PlayerPremiumVerifiedEvent;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Listens on the {@code justlogin:auth} plugin channel for signed auth
 * messages from the proxy plugin.
 */
public final class ProxyMessageListener implements PluginMessageListener {

    private final JustLogin plugin;

    public ProxyMessageListener(JustLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages from any other channel are ignored before any context is read.
        if (!"justlogin:auth".equals(channel)) {
            return;
        }
        Context ctx = plugin.context();
        if (ctx == null || !ctx.settings().proxyEnabled() || ctx.isProxyMisconfigured()) {
            // Ignore proxy messages unless proxy mode is enabled and correctly configured.
            return;
        }
        ProxyTokenSigner signer = ctx.proxySigner();
        if (signer == null) {
            return;
        }

        // The current time is passed in with the payload; a null result means the message failed
        // verification and is dropped with a warning.
        ProxyTokenSigner.VerifiedMessage verified = signer.verify(message, System.currentTimeMillis());
        if (verified == null) {
            ctx.logger().warning("Rejected invalid/expired/replayed proxy auth message for connection "
                    + player.getName());
            return;
        }
        // Both the lowercased name and the game UUID in the token must match this connection, so a
        // valid token issued for another player cannot authenticate this one.
        if (!verified.nameLower().equals(UsernameValidator.normalizeLower(player.getName()))
                || !verified.gameUuid().equals(player.getUniqueId())) {
            ctx.logger().warning("Rejected mismatched proxy token identity for "
                    + player.getName() + " (token target=" + verified.nameLower() + ")");
            return;
        }

        switch (verified.type()) {
            case AUTH_OK, PREMIUM_VERIFIED -> {
                AuthSessionManager.PlayerSession session =
                        ctx.sessionManager().getSession(player.getUniqueId());
                // Messages arriving for an unknown or already authenticated session are ignored,
                // so a repeated message does not run the auth twice.
                if (session == null || session.isAuthenticated()) {
                    return;
                }
                // Load the account named by the token.
                ctx.accounts().findById(verified.accountId()).whenComplete((opt, ex) ->
                        ctx.scheduler().runForEntity(player, () -> {
                            // A failed lookup is logged and reported; a missing account drops the
                            // message without a reply to the player.
                            if (ex != null) {
                                ctx.logger().warning("Proxy account lookup failed for " + player.getName()
                                        + ": " + ex.getMessage());
                                ctx.messages().send(player, "general.internal-error");
                                return;
                            }
                            if (opt == null || opt.isEmpty()) return;
                            Account acc = opt.get();
                            // The successful session is recorded before the force-change check, so
                            // it is stored even when a password change is still required.
                            ctx.authService().recordSuccessfulSession(
                                    acc, player.getName(), session.ip());
                            // Force-change is still enforced on the proxy fast path.
                            if (acc.forcePasswordChange() && acc.hasPassword()) {
                                session.setAccount(acc);
                                session.setState(AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE);
                                ctx.messages().send(player, "auth.force-password-change");
                                return;
                            }
                            // Both AUTH_OK and PREMIUM_VERIFIED complete with the PROXY_PREMIUM
                            // method.
                            ctx.coordinator().completePlayAuth(player, session, acc,
                                    "auth.proxy-auto-login",
                                    PlayerAuthenticatedEvent.AuthMethod.PROXY_PREMIUM, false);
                            // PREMIUM_VERIFIED also confirms premium to the player. The API event
                            // is fired only when the account has a premium UUID.
                            if (verified.type() == ProxyTokenSigner.MessageType.PREMIUM_VERIFIED) {
                                ctx.messages().send(player, "premium.confirmed");
                                if (acc.premiumUuid() != null) {
                                    Bukkit.getPluginManager().callEvent(
                                            new PlayerPremiumVerifiedEvent(player,
                                                    acc.premiumUuid(),
                                                    AccountSnapshot.fromAccount(acc)));
                                }
                            }
                        }, null));
            }
            case LOGOUT -> {
                // Proxy asked us to deauthenticate; revoke the session without kicking.
                AuthSessionManager.PlayerSession session =
                        ctx.sessionManager().getSession(player.getUniqueId());
                // The snapshot is taken before the state changes, and the prompt is resent so the
                // player can log in again.
                if (session != null && session.isAuthenticated()) {
                    AccountSnapshot snap = session.account() != null
                            ? AccountSnapshot.fromAccount(session.account())
                            : null;
                    session.setState(AuthSessionManager.AuthState.AWAITING_LOGIN);
                    ctx.messages().send(player, "auth.logged-out");
                    Bukkit.getPluginManager().callEvent(
                            new PlayerLoggedOutEvent(player, snap));
                    ctx.coordinator().sendPrompt(player, session);
                }
            }
            // Any other message type is dropped without a reply.
            default -> { /* other message types are ignored */ }
        }
    }

    /** Sends a signed state message to the proxy; does nothing unless proxy
     *  mode is enabled and a signer is available. */
    public void sendToProxy(Player player, ProxyTokenSigner.MessageType type, long accountId) {
        Context ctx = plugin.context();
        if (ctx == null) return;
        ProxyTokenSigner signer = ctx.proxySigner();
        // Returns silently when there is no signer or proxy mode is off, so callers need not check
        // either.
        if (signer == null || !ctx.settings().proxyEnabled()) return;
        byte[] payload = signer.sign(type, accountId,
                UsernameValidator.normalizeLower(player.getName()),
                player.getUniqueId(),
                System.currentTimeMillis());
        // The payload carries the type, account id, lowercased name, UUID and current time, and is
        // sent through this player's connection.
        player.sendPluginMessage(ctx.plugin(), "justlogin:auth", payload);
    }
}
