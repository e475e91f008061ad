package me.fennoto.justlogin.api.event;

import me.fennoto.justlogin.api.AccountSnapshot;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/** Fired on the player's thread once a player is authenticated and may play. */
public final class PlayerAuthenticatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /** How the player was authenticated. */
    public enum AuthMethod {
        /** Password, without a second factor. */
        PASSWORD,
        /** Password followed by a TOTP code. */
        PASSWORD_2FA,
        /** A remembered session from the same IP. */
        SESSION,
        /** Premium account verified by the proxy. */
        PROXY_PREMIUM,
        /** Premium account verified by this server without a proxy. */
        STANDALONE_PREMIUM
    }

    private final Player player;
    private final @Nullable AccountSnapshot account;
    private final AuthMethod method;

    public PlayerAuthenticatedEvent(Player player, @Nullable AccountSnapshot account, AuthMethod method) {
        this.player = player;
        this.account = account;
        this.method = method;
    }

    public Player getPlayer() { return player; }

    /** The account as it was when the player authenticated; null when none could be loaded. */
    public @Nullable AccountSnapshot getAccount() { return account; }

    public AuthMethod getMethod() { return method; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
