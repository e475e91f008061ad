// Host stand-in: plain stand-in of Paper's PlayerGameConnection, not Minecraft.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
