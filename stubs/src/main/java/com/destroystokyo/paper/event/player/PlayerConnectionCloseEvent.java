// Host stand-in: plain stand-in of Paper's PlayerConnectionCloseEvent (fired asynchronously), not Minecraft.
package com.destroystokyo.paper.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class PlayerConnectionCloseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUniqueId;
    private final String playerName;
    /**
     * The address is kept but never exposed: this stub has no getIpAddress, which Paper's event
     * provides.
     */
    private final @Nullable InetAddress ipAddress;

    public PlayerConnectionCloseEvent(UUID playerUniqueId, String playerName, @Nullable InetAddress ipAddress) {
        super(true);
        this.playerUniqueId = playerUniqueId;
        this.playerName = playerName;
        this.ipAddress = ipAddress;
    }

    public UUID getPlayerUniqueId() {
        return playerUniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
