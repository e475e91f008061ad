package me.fennoto.justlogin.paper;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.api.AccountSnapshot;
import me.fennoto.justlogin.api.JustLoginAPI;
import me.fennoto.justlogin.api.event.PlayerLoggedOutEvent;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;
import me.fennoto.justlogin.paper.config.Settings;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Default implementation of {@link JustLoginAPI}, registered via Bukkit's services manager so
 * other plugins can resolve it with
 * {@code Bukkit.getServicesManager().load(JustLoginAPI.class)}.
 *
 * <p>Async lookups go through the plugin's account store.
 */
final class JustLoginApiImpl implements JustLoginAPI {

    private final Context ctx;

    JustLoginApiImpl(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAuthenticated(UUID playerUuid) {
        // A null UUID yields false instead of reaching the session manager.
        return playerUuid != null && ctx.sessionManager().isAuthenticated(playerUuid);
    }

    @Override
    public CompletableFuture<Optional<AccountSnapshot>> findAccount(String username) {
        // Null or blank names complete immediately without a lookup. Lowercasing with Locale.ROOT
        // keeps matching independent of the server's default locale.
        if (username == null || username.isBlank()) return CompletableFuture.completedFuture(Optional.empty());
        return ctx.accounts().findByNameLower(username.toLowerCase(Locale.ROOT))
                .thenApply(opt -> opt.map(AccountSnapshot::fromAccount));
    }

    @Override
    public CompletableFuture<Optional<AccountSnapshot>> findAccount(UUID gameUuid) {
        if (gameUuid == null) return CompletableFuture.completedFuture(Optional.empty());
        return ctx.accounts().findByGameUuid(gameUuid)
                .thenApply(opt -> opt.map(AccountSnapshot::fromAccount));
    }

    @Override
    public void forceLogout(Player player) {
        // A null player is ignored. Because the retired callback is null, nothing runs if the
        // player is gone before the task executes.
        if (player == null) return;
        // Run on the entity's region — PlayerSession mutations and coordinator
        // notifications happen on that thread.
        ctx.scheduler().runForEntity(player, () -> {
            AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
            if (session == null || !session.isAuthenticated()) return;

            // -1 is sent to the proxy when the session has no account.
            final long accountId = session.account() != null ? session.account().id() : -1L;
            AccountSnapshot snap = session.account() != null
                    ? AccountSnapshot.fromAccount(session.account()) : null;

            // The state is reset before the proxy message, event and prompt, so listeners already
            // see the player as logged out. The anchor is pinned to where the player stands now.
            session.setState(AuthSessionManager.AuthState.AWAITING_LOGIN);
            session.setAnchorLocation(player.getLocation());

            // Notify the proxy plugin of the logout.
            ctx.notifyProxyState(player, ProxyTokenSigner.MessageType.LOGOUT, accountId);

            // Fire the public event so other plugins reset per-player state.
            Bukkit.getPluginManager().callEvent(
                    new PlayerLoggedOutEvent(player, snap)
            );

            // Tell the player in chat that they were logged out.
            ctx.messages().send(player, "auth.logged-out");

            // Re-show the login prompt, as a dialog where supported.
            if (ctx.settings().loginUi() == Settings.UiMode.DIALOG
                    && (!ctx.settings().fallbackForLegacyClients()
                        || ctx.capabilities().supportsDialogs(player.getUniqueId()))) {
                // The dialog opens only in DIALOG mode, and only when the fallback is off or the
                // client supports dialogs. The chat prompt below is sent in every case.
                ctx.coordinator().openPlayDialog(player, session, null);
            }
            ctx.coordinator().sendPrompt(player, session);
        }, null);
    }
}
