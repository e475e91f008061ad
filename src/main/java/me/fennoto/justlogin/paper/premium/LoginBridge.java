/*
 * Abstracts the server-internal login steps that a premium check needs. These steps are hooking
 * new Netty channels, reading the player's hello packet, sending an encryption request with the
 * bridge's public key, validating the returned key packet against a challenge and switching the
 * channel to encryption. Packets travel as plain Object values, so callers never reference server
 * classes.
 */
package me.fennoto.justlogin.paper.premium;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.SecretKey;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.jspecify.annotations.Nullable;

public interface LoginBridge {
    void registerChannelListener(Key key, Consumer<Channel> onInit) throws Exception;

    void unregisterChannelListener(Key key);

    byte[] publicKeyEncoded();

    @Nullable HelloPacketInfo inspectHelloPacket(Object msg);

    Object newHelloPacket(String canonicalName, UUID mojangUuid, Object originalFallback);

    Object newEncryptionRequestPacket(byte[] verifyToken) throws Exception;

    boolean isKeyPacket(Object msg);

    @Nullable SecretKey decryptVerifiedKeyPacket(Object msg, byte[] expectedChallenge);

    void enableEncryption(Channel channel, SecretKey secretKey) throws Exception;

    @Nullable Channel extractChannel(AsyncPlayerPreLoginEvent event);

    void sendDisconnect(ChannelHandlerContext ctx, Component message);

    /**
     * Name and optional profile id read from a client hello packet; profileId is null when the
     * packet's accessor returns null.
     */
    record HelloPacketInfo(String username, @Nullable UUID profileId) {
    }
}
