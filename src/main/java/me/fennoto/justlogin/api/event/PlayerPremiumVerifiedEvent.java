package me.fennoto.justlogin.api.event;

import java.util.UUID;

import me.fennoto.justlogin.api.AccountSnapshot;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired on the player's thread when a pending premium claim is confirmed by a Mojang login. */
public final class PlayerPremiumVerifiedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final UUID premiumUuid;
    private final AccountSnapshot account;

    public PlayerPremiumVerifiedEvent(Player player, UUID premiumUuid, AccountSnapshot account) {
        this.player = player;
        this.premiumUuid = premiumUuid;
        this.account = account;
    }

    public Player getPlayer() { return player; }

    /** The Mojang account UUID now linked to the account. */
    public UUID getPremiumUuid() { return premiumUuid; }

    public AccountSnapshot getAccount() { return account; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
