// Host stand-in: plain stand-in of Minecraft's ServerLoginPacketListenerImpl, not Minecraft: the offline-mode
// login of one connection, which takes the client's Hello and lets the server's login go on.
package net.minecraft.server.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

public class ServerLoginPacketListenerImpl {
    private final Connection connection;
    private final CompletableFuture<ServerboundHelloPacket> hello = new CompletableFuture<>();

    public ServerLoginPacketListenerImpl(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public void handleHello(ServerboundHelloPacket packet) {
        hello.complete(packet);
    }

    /** Stand-in hook: completes with the Hello that reached this listener. */
    public CompletableFuture<ServerboundHelloPacket> hello() {
        return hello;
    }

    public Connection connection() {
        return connection;
    }
}
