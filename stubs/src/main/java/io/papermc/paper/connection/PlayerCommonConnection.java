// Host stand-in: plain stand-in of Paper's PlayerCommonConnection, not Minecraft.
package io.papermc.paper.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import net.kyori.adventure.text.Component;
import org.jspecify.annotations.Nullable;

public interface PlayerCommonConnection {
    void disconnect(Component reason);

    boolean isConnected();

    SocketAddress getAddress();

    @Nullable InetSocketAddress getClientAddress();
}
