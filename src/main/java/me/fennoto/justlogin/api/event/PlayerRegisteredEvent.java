package me.fennoto.justlogin.api.event;

import me.fennoto.justlogin.api.AccountSnapshot;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/**
 * Fired on the player's thread when a player registers a new account in game. Always comes before
 * the {@link PlayerAuthenticatedEvent} of the same login.
 */
public final class PlayerRegisteredEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final @Nullable AccountSnapshot account;

    public PlayerRegisteredEvent(Player player, @Nullable AccountSnapshot account) {
        this.player = player;
        this.account = account;
    }

    public Player getPlayer() { return player; }

    /** The new account; null when it could not be loaded. */
    public @Nullable AccountSnapshot getAccount() { return account; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
