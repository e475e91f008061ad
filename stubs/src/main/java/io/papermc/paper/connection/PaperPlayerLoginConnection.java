// Host stand-in: plain stand-in of Paper's PaperPlayerLoginConnection (what a pre-login event's getConnection()
// returns), not Paper: the login listener of the connection, and the stand-in server's view of it.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import net.kyori.adventure.text.Component;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import org.jspecify.annotations.Nullable;

public class PaperPlayerLoginConnection implements PlayerLoginConnection {
    private final ServerLoginPacketListenerImpl packetListener;
    private final PlayerLoginConnection server;

    public PaperPlayerLoginConnection(ServerLoginPacketListenerImpl packetListener, PlayerLoginConnection server) {
        this.packetListener = packetListener;
        this.server = server;
    }

    public ServerLoginPacketListenerImpl packetListener() {
        return packetListener;
    }

    @Override
    public PlayerProfile getAuthenticatedProfile() {
        return server.getAuthenticatedProfile();
    }

    @Override
    public void disconnect(Component reason) {
        server.disconnect(reason);
    }

    @Override
    public boolean isConnected() {
        return server.isConnected();
    }

    @Override
    public SocketAddress getAddress() {
        return server.getAddress();
    }

    @Override
    public @Nullable InetSocketAddress getClientAddress() {
        return server.getClientAddress();
    }
}
