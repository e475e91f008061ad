// Host stand-in: the login part of the network, in-JVM: a Netty server channel (LocalChannel, no port) with one
// child channel per connecting client, whose "packet_handler" is the Connection stand-in; and the client half of
// the login: the Hello, and the answer to an encryption request (with the session-server join of a premium client).
package standin.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.papermc.paper.network.ChannelInitializeListenerHolder;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import net.kyori.adventure.text.Component;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.login.ClientboundHelloPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundKeyPacket;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import org.jspecify.annotations.Nullable;
import standin.mojang.MojangServer;

public final class LoginNetwork implements AutoCloseable {
    /**
     * How a client's login went: its Hello reached the server's login listener (listener set), or the
     * channel closed first, with the disconnect packet's reason if one came.
     */
    public record Outcome(Channel channel, @Nullable ServerLoginPacketListenerImpl listener, @Nullable Component kick) {}

    private final EventLoopGroup group = new DefaultEventLoopGroup(2, r -> {
        Thread t = new Thread(r, "Netty Local IO");
        t.setDaemon(true);
        return t;
    });
    private final Map<SocketAddress, CompletableFuture<ServerLoginPacketListenerImpl>> accepted = new ConcurrentHashMap<>();
    private final Channel serverChannel;
    private volatile @Nullable MojangServer sessionServer;

    LoginNetwork() {
        serverChannel = new ServerBootstrap().group(group).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        Connection connection = new Connection();
                        ServerLoginPacketListenerImpl listener = new ServerLoginPacketListenerImpl(connection);
                        ch.pipeline().addLast("packet_handler", connection);
                        ChannelInitializeListenerHolder.callListeners(ch);
                        accepted(ch.remoteAddress()).complete(listener);
                    }
                })
                .bind(new LocalAddress("standin-login-" + UUID.randomUUID())).syncUninterruptibly().channel();
    }

    /** The session server premium clients join through (and whose profiles give their ids). */
    public void sessionServer(MojangServer server) {
        this.sessionServer = server;
    }

    /** The profile id a premium client sends: its Mojang profile's, else the given one. */
    UUID premiumId(String name, UUID fallback) {
        MojangServer mojang = sessionServer;
        if (mojang == null) return fallback;
        for (MojangServer.Profile p : mojang.profiles()) if (p.name().equalsIgnoreCase(name)) return p.id();
        return fallback;
    }

    /**
     * A client connects and sends its Hello, then answers what the server sends, until the Hello reaches
     * the login listener or the channel closes (at most {@code timeoutMillis}). {@code badChallenge}: the
     * client echoes a wrong challenge.
     */
    Outcome login(String name, UUID profileId, boolean premium, boolean badChallenge, long timeoutMillis) {
        Client client = new Client(name, premium, badChallenge);
        Channel ch = new Bootstrap().group(group).channel(LocalChannel.class).handler(client)
                .connect(serverChannel.localAddress()).syncUninterruptibly().channel();
        CompletableFuture<Void> closed = new CompletableFuture<>();
        ch.closeFuture().addListener(f -> closed.complete(null));
        ch.writeAndFlush(new ServerboundHelloPacket(name, profileId));
        try {
            ServerLoginPacketListenerImpl listener = accepted(ch.localAddress()).get(timeoutMillis, TimeUnit.MILLISECONDS);
            CompletableFuture.anyOf(listener.hello(), closed).get(timeoutMillis, TimeUnit.MILLISECONDS);
            if (listener.hello().isDone()) return new Outcome(ch, listener, null);
        } catch (Exception e) {
            ch.close().syncUninterruptibly();
        } finally {
            accepted.remove(ch.localAddress());
        }
        return new Outcome(ch, null, client.kick);
    }

    private CompletableFuture<ServerLoginPacketListenerImpl> accepted(SocketAddress clientAddress) {
        return accepted.computeIfAbsent(clientAddress, a -> new CompletableFuture<>());
    }

    @Override
    public void close() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    /** The client's end: what a vanilla client does with the login packets the server sends. */
    private final class Client extends ChannelInboundHandlerAdapter {
        private final String name;
        private final boolean premium;
        private final boolean badChallenge;
        volatile @Nullable Component kick;

        Client(String name, boolean premium, boolean badChallenge) {
            this.name = name;
            this.premium = premium;
            this.badChallenge = badChallenge;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws GeneralSecurityException {
            if (msg instanceof ClientboundLoginDisconnectPacket d) {
                kick = d.reason().adventure();
            } else if (msg instanceof ClientboundHelloPacket request) {
                ctx.writeAndFlush(answer(request));
            }
        }

        /**
         * The encryption response: a fresh AES secret and the challenge, RSA-encrypted with the server's key.
         * A premium client first records its join with the session server; a cracked one has no account to.
         */
        private ServerboundKeyPacket answer(ClientboundHelloPacket request) throws GeneralSecurityException {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.publicKey()));
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(128);
            SecretKey secret = aes.generateKey();
            MojangServer mojang = sessionServer;
            if (premium && request.shouldAuthenticate() && mojang != null) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(request.serverId().getBytes(StandardCharsets.ISO_8859_1));
                sha1.update(secret.getEncoded());
                sha1.update(key.getEncoded());
                mojang.recordJoin(name, new BigInteger(sha1.digest()).toString(16));
            }
            byte[] challenge = request.challenge().clone();
            if (badChallenge) challenge[0] ^= 1;
            return new ServerboundKeyPacket(secret, key, challenge);
        }
    }
}
