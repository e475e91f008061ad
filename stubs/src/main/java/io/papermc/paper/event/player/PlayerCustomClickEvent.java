// Host stand-in: plain stand-in of Paper's PlayerCustomClickEvent (a custom-click dialog action), not Minecraft.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class PlayerCustomClickEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Key identifier;
    private final @Nullable BinaryTagHolder tag;
    private final @Nullable DialogResponseView responseView;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, @Nullable BinaryTagHolder tag,
            @Nullable DialogResponseView responseView, PlayerCommonConnection connection, boolean async) {
        super(async);
        this.identifier = identifier;
        this.tag = tag;
        this.responseView = responseView;
        this.connection = connection;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public @Nullable BinaryTagHolder getTag() {
        return tag;
    }

    public @Nullable DialogResponseView getDialogResponseView() {
        return responseView;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
