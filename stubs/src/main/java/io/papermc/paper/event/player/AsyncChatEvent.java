// Host stand-in: plain stand-in of Paper's AsyncChatEvent, not Minecraft.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    /**
     * Unlike Paper, this stub takes no viewers, renderer or signed message; one component is both
     * the original and the current message.
     */
    public AsyncChatEvent(Player player, Component message) {
        super(player, true);
        this.originalMessage = message;
        this.message = message;
    }

    public Component originalMessage() {
        return originalMessage;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
