package me.fennoto.justlogin.api.event;

import me.fennoto.justlogin.api.AccountSnapshot;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/**
 * Fired on the player's thread when an online player is logged out: by {@code /logout}, by the
 * proxy, or through {@link me.fennoto.justlogin.api.JustLoginAPI#forceLogout}.
 */
public final class PlayerLoggedOutEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final @Nullable AccountSnapshot account;

    public PlayerLoggedOutEvent(Player player, @Nullable AccountSnapshot account) {
        this.player = player;
        this.account = account;
    }

    public Player getPlayer() { return player; }

    /** The account as it was before the logout; null when the session held none. */
    public @Nullable AccountSnapshot getAccount() { return account; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
