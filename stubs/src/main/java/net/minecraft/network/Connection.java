// Host stand-in: plain stand-in of Minecraft's network Connection, not Minecraft: the "packet_handler" of a
// client channel. Packets travel as objects, so there are no codecs and no ciphers to install.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import javax.crypto.SecretKey;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import org.jspecify.annotations.Nullable;

public class Connection extends ChannelInboundHandlerAdapter {
    private volatile @Nullable Channel channel;
    private volatile @Nullable SecretKey encryptionKey;
    private volatile @Nullable ServerLoginPacketListenerImpl packetListener;

    public void setListener(ServerLoginPacketListenerImpl listener) {
        this.packetListener = listener;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
    }

    /** Hands the login Hello to the login listener; other packets have no handler in the offline login. */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ServerLoginPacketListenerImpl listener = packetListener;
        if (msg instanceof ServerboundHelloPacket hello && listener != null) listener.handleHello(hello);
    }

    /** Keeps the shared secret; the stand-in's packets are objects, so nothing is enciphered. */
    public void setEncryptionKey(SecretKey key) {
        this.encryptionKey = key;
    }

    public @Nullable SecretKey encryptionKey() {
        return encryptionKey;
    }
}
