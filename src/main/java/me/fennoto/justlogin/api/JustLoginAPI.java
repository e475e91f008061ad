package me.fennoto.justlogin.api;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Public entry point for other plugins. Resolve it with
 * {@code Bukkit.getServicesManager().load(JustLoginAPI.class)} once JustLogin has started.
 */
public interface JustLoginAPI {

    /** Whether the online player with this UUID has completed authentication. */
    boolean isAuthenticated(UUID playerUuid);

    /** Looks up an account by player name, ignoring case. Completes off the server thread. */
    CompletableFuture<Optional<AccountSnapshot>> findAccount(String username);

    /** Looks up an account by the UUID the player has in game. Completes off the server thread. */
    CompletableFuture<Optional<AccountSnapshot>> findAccount(UUID gameUuid);

    /**
     * Logs an authenticated player out and sends them back to the login prompt. Fires
     * {@link me.fennoto.justlogin.api.event.PlayerLoggedOutEvent}. Does nothing for a player who
     * is not authenticated.
     */
    void forceLogout(Player player);
}
