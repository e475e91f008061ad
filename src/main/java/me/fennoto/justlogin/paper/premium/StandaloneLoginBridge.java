/*
 * Implements LoginBridge against Paper and server internals that are located entirely by
 * reflection. tryCreate resolves every class, method, constructor and field once and hands them to
 * the private constructor; if any required lookup fails, it logs a warning and returns null, so
 * callers must cope with no bridge. Per-connection methods then only invoke the cached handles,
 * and several of them catch every Throwable and return null or a fallback rather than throw. One
 * key pair is shared by the encryption request and the key-packet decryption, so both must go
 * through the same instance.
 */
package me.fennoto.justlogin.paper.premium;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.jspecify.annotations.Nullable;

public final class StandaloneLoginBridge implements LoginBridge {

    /**
     * Either the running server's own pair or a freshly generated RSA pair; its private half
     * decrypts key packets that answer requests built from publicKeyEncoded.
     */
    private final KeyPair keyPair;
    /**
     * Encoded once in the constructor so every encryption request sends the same bytes.
     */
    private final byte[] publicKeyEncoded;

    /**
     * Static methods on Paper's listener holder class, later invoked with a null receiver.
     */
    private final Method addChannelListener;
    private final Method removeChannelListener;
    private final Class<?> listenerInterface;

    private final Class<?> helloPacketClass;
    private final Method helloNameMethod;
    private final Method helloProfileIdMethod;
    private final Constructor<?> helloCtor;

    /**
     * Which constructor shape tryCreate found decides whether newEncryptionRequestPacket passes
     * three or four arguments.
     */
    private final Constructor<?> clientHelloCtor;
    private final boolean clientHelloTakesShouldAuth;

    private final Class<?> keyPacketClass;
    private final Method keyChallengeValidMethod;
    private final Method keySecretMethod;

    private final Class<?> connectionClass;
    private final Method connectionSetEncryptionKey;
    private final Field connectionChannelField;

    /**
     * Two-hop path from the event's login connection to its login listener and on to its
     * Connection; extractChannel follows both, then connectionChannelField.
     */
    private final Field loginConnListenerField;
    private final Field loginListenerConnectionField;

    /**
     * Set or cleared together; when both are null, sendDisconnect only closes the channel.
     */
    private final @Nullable Constructor<?> disconnectPacketCtor;
    private final @Nullable Method adventureAsVanilla;

    /**
     * Reached only through tryCreate, which has already resolved every handle; the public key is
     * encoded here once.
     */
    private StandaloneLoginBridge(KeyPair keyPair, Method addChannelListener, Method removeChannelListener, Class<?> listenerInterface, Class<?> helloPacketClass, Method helloNameMethod, Method helloProfileIdMethod, Constructor<?> helloCtor, Constructor<?> clientHelloCtor, boolean clientHelloTakesShouldAuth, Class<?> keyPacketClass, Method keyChallengeValidMethod, Method keySecretMethod, Class<?> connectionClass, Method connectionSetEncryptionKey, Field connectionChannelField, Field loginConnListenerField, Field loginListenerConnectionField, @Nullable Constructor<?> disconnectPacketCtor, @Nullable Method adventureAsVanilla) {
        this.keyPair = keyPair;
        this.publicKeyEncoded = keyPair.getPublic().getEncoded();
        this.addChannelListener = addChannelListener;
        this.removeChannelListener = removeChannelListener;
        this.listenerInterface = listenerInterface;
        this.helloPacketClass = helloPacketClass;
        this.helloNameMethod = helloNameMethod;
        this.helloProfileIdMethod = helloProfileIdMethod;
        this.helloCtor = helloCtor;
        this.clientHelloCtor = clientHelloCtor;
        this.clientHelloTakesShouldAuth = clientHelloTakesShouldAuth;
        this.keyPacketClass = keyPacketClass;
        this.keyChallengeValidMethod = keyChallengeValidMethod;
        this.keySecretMethod = keySecretMethod;
        this.connectionClass = connectionClass;
        this.connectionSetEncryptionKey = connectionSetEncryptionKey;
        this.connectionChannelField = connectionChannelField;
        this.loginConnListenerField = loginConnListenerField;
        this.loginListenerConnectionField = loginListenerConnectionField;
        this.disconnectPacketCtor = disconnectPacketCtor;
        this.adventureAsVanilla = adventureAsVanilla;
    }

    /**
     * Required lookups share one try block, so the first missing class or member aborts creation
     * with a logged warning and a null result. The disconnect lookup has its own try, so its
     * failure still yields a usable bridge.
     */
    public static @Nullable StandaloneLoginBridge tryCreate(Logger logger) {
        try {
            Class<?> holderClass = Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder");
            Class<?> listenerIface = Class.forName("io.papermc.paper.network.ChannelInitializeListener");
            Method addListener = holderClass.getMethod("addListener", Key.class, listenerIface);
            Method removeListener = holderClass.getMethod("removeListener", Key.class);
            Class<?> helloClass = Class.forName("net.minecraft.network.protocol.login.ServerboundHelloPacket");
            // Tries name first, then getName, so either accessor style resolves.
            Method helloName = findFirstMethod(helloClass, "name", "getName");
            Method helloUuid = findFirstMethod(helloClass, "profileId", "getProfileId");
            Constructor<?> helloCtor = helloClass.getConstructor(String.class, UUID.class);
            Class<?> clientHelloClass = Class.forName("net.minecraft.network.protocol.login.ClientboundHelloPacket");
            Constructor<?> clientHelloCtor;
            boolean takesShouldAuth;
            // Newer builds take an extra shouldAuthenticate flag
            try {
                clientHelloCtor = clientHelloClass.getConstructor(String.class, byte[].class, byte[].class, Boolean.TYPE);
                takesShouldAuth = true;
            } catch (NoSuchMethodException e) {
                clientHelloCtor = clientHelloClass.getConstructor(String.class, byte[].class, byte[].class);
                takesShouldAuth = false;
            }

            Class<?> keyClass = Class.forName("net.minecraft.network.protocol.login.ServerboundKeyPacket");
            Method keyChallengeValid = keyClass.getMethod("isChallengeValid", byte[].class, PrivateKey.class);
            Method keySecret = keyClass.getMethod("getSecretKey", PrivateKey.class);
            Class<?> connClass = Class.forName("net.minecraft.network.Connection");
            Method setEncKey = connClass.getMethod("setEncryptionKey", SecretKey.class);
            // Takes the first Channel-typed field found on Connection or its superclasses.
            Field connChannel = findFieldByType(connClass, Channel.class);
            Class<?> paperLoginConnClass = Class.forName("io.papermc.paper.connection.PaperPlayerLoginConnection");
            Class<?> serverLoginListenerClass = Class.forName("net.minecraft.server.network.ServerLoginPacketListenerImpl");
            Field loginConnListener = findFieldByType(paperLoginConnClass, serverLoginListenerClass);
            Field loginListenerConn = findFieldByType(serverLoginListenerClass, connClass);
            // Placed inside the outer try, so a failure to generate a fallback pair also ends in
            // null.
            KeyPair serverKeyPair = resolveServerKeyPair();
            Constructor<?> disconnectCtor = null;
            Method asVanilla = null;

            // Disconnect packet support is optional; without it the channel is simply closed
            try {
                Class<?> nmsComp = Class.forName("net.minecraft.network.chat.Component");
                Class<?> discClass = Class.forName("net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket");
                Class<?> advClass = Class.forName("io.papermc.paper.adventure.PaperAdventure");
                disconnectCtor = discClass.getConstructor(nmsComp);
                asVanilla = advClass.getMethod("asVanilla", Component.class);
            } catch (Throwable ignored) {
                disconnectCtor = null;
                asVanilla = null;
            }

            return new StandaloneLoginBridge(serverKeyPair, addListener, removeListener, listenerIface, helloClass, helloName, helloUuid, helloCtor, clientHelloCtor, takesShouldAuth, keyClass, keyChallengeValid, keySecret, connClass, setEncKey, connChannel, loginConnListener, loginListenerConn, disconnectCtor, asVanilla);
        } catch (Throwable t) {
            logger.warning("Standalone Netty premium hook could not initialize on this server build ("
                    + t.getClass().getSimpleName() + ": " + t.getMessage() + "). Falling back to proxy/password mode.");
            return null;
        }
    }

    /**
     * Reaches the underlying server via getServer() on the Bukkit server and asks it for
     * getKeyPair(). Any exception there, a non-KeyPair result or a pair missing either half falls
     * through to generating a new 1024-bit RSA pair. Only an exception from KeyPairGenerator
     * leaves this method.
     */
    private static KeyPair resolveServerKeyPair() throws Exception {
        try {
            Object server = Bukkit.getServer();
            Method getMcServer = server.getClass().getMethod("getServer");
            Object mcServer = getMcServer.invoke(server);
            Method getKeyPair = mcServer.getClass().getMethod("getKeyPair");
            Object kpObj = getKeyPair.invoke(mcServer);
            if (kpObj instanceof KeyPair kp && kp.getPublic() != null && kp.getPrivate() != null) {
                return kp;
            }
        } catch (Throwable ignored) {
        }

        // The server's own key pair is unavailable, so generate a fresh one
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    /**
     * Tries each name in order as a public no-argument method, inherited ones included. With names
     * name and getName and only getName present, i goes from 0 to 1 and getName is returned. If
     * nothing matches, or no names are given, it throws a NoSuchMethodException listing every
     * name.
     */
    private static Method findFirstMethod(Class<?> owner, String... names) throws NoSuchMethodException {
        int i = 0;

        while (i < names.length) {
            String name = names[i];

            try {
                Method m = owner.getMethod(name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                i++;
            }
        }

        throw new NoSuchMethodException(owner.getName() + " has none of " + String.join(", ", names));
    }

    /**
     * Walks from owner up through its superclasses, returning the first declared field of any
     * visibility whose type is targetType or a subtype. Within one class, the field that
     * getDeclaredFields lists first wins, an order the reflection API does not guarantee. No match
     * up to Object throws NoSuchFieldException.
     */
    private static Field findFieldByType(Class<?> owner, Class<?> targetType) throws NoSuchFieldException {
        Class<?> cur = owner;

        while (cur != null) {
            for (Field f : cur.getDeclaredFields()) {
                if (targetType.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f;
                }
            }

            cur = cur.getSuperclass();
        }

        throw new NoSuchFieldException("No field of type " + targetType.getName() + " in " + owner.getName());
    }

    /**
     * Registration goes under key, the same key that unregisterChannelListener later removes.
     */
    @Override
    public void registerChannelListener(Key key, Consumer<Channel> onInit) throws Exception {
        // Paper's listener interface is only known at runtime, so implement it with a dynamic proxy
        Object proxy = Proxy.newProxyInstance(this.listenerInterface.getClassLoader(), new Class[]{this.listenerInterface}, (self, method, args) -> {
            // Only afterInitChannel with a single Channel argument is forwarded to onInit.
            if ("afterInitChannel".equals(method.getName()) && args != null && args.length == 1) {
                if (args[0] instanceof Channel ch) {
                    onInit.accept(ch);
                    return null;
                }
            }

            // Object methods are answered by identity so the holder can store and compare the
            // proxy; other calls return null.
            if ("equals".equals(method.getName()) && args != null && args.length == 1) {
                return self == args[0];
            } else if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(self);
            } else {
                return "toString".equals(method.getName()) ? "JustLoginChannelInitializeListener[" + key + "]" : null;
            }
        });
        // Reflection failures propagate to the caller, unlike unregisterChannelListener.
        this.addChannelListener.invoke(null, key, proxy);
    }

    @Override
    public void unregisterChannelListener(Key key) {
        try {
            // Any failure, including one thrown by the holder itself, is ignored.
            this.removeChannelListener.invoke(null, key);
        } catch (Throwable ignored) {
        }

    }

    @Override
    public byte[] publicKeyEncoded() {
        return this.publicKeyEncoded;
    }

    /**
     * Returns null for anything that is not a serverbound hello packet, for a null name, or when
     * either accessor throws; a null profile id is passed through unchanged.
     */
    @Override
    public LoginBridge.@Nullable HelloPacketInfo inspectHelloPacket(Object msg) {
        if (!this.helloPacketClass.isInstance(msg)) {
            return null;
        } else {
            try {
                String name = (String) this.helloNameMethod.invoke(msg);
                // The cast sits inside the try, so an unexpected return type also yields null.
                UUID profileId = (UUID) this.helloProfileIdMethod.invoke(msg);
                if (name == null) {
                    return null;
                } else {
                    return new LoginBridge.HelloPacketInfo(name, profileId);
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    @Override
    public Object newHelloPacket(String canonicalName, UUID mojangUuid, Object originalFallback) {
        try {
            return this.helloCtor.newInstance(canonicalName, mojangUuid);
        } catch (Throwable ignored) {
            return originalFallback;
        }
    }

    @Override
    public Object newEncryptionRequestPacket(byte[] verifyToken) throws Exception {
        // Passes an empty string first, then the cached public key and the verify token; when the
        // constructor takes the extra flag, true is appended. Reflection errors propagate.
        return this.clientHelloTakesShouldAuth ? this.clientHelloCtor.newInstance("", this.publicKeyEncoded, verifyToken, true) : this.clientHelloCtor.newInstance("", this.publicKeyEncoded, verifyToken);
    }

    @Override
    public boolean isKeyPacket(Object msg) {
        return this.keyPacketClass.isInstance(msg);
    }

    /**
     * Validates the packet's challenge with the private key before extracting the secret. A
     * non-key message, a false or null validity result, or any thrown error yields null, so a
     * non-null result means the challenge matched.
     */
    @Override
    public @Nullable SecretKey decryptVerifiedKeyPacket(Object msg, byte[] expectedChallenge) {
        if (!this.keyPacketClass.isInstance(msg)) {
            return null;
        } else {
            try {
                PrivateKey priv = this.keyPair.getPrivate();
                Boolean valid = (Boolean) this.keyChallengeValidMethod.invoke(msg, expectedChallenge, priv);
                // Boolean.TRUE.equals also treats a null result as invalid.
                if (!Boolean.TRUE.equals(valid)) {
                    return null;
                } else {
                    return (SecretKey) this.keySecretMethod.invoke(msg, priv);
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    @Override
    public void enableEncryption(Channel channel, SecretKey secretKey) throws Exception {
        Object packetHandler = channel.pipeline().get("packet_handler");
        if (packetHandler != null && this.connectionClass.isInstance(packetHandler)) {
            this.connectionSetEncryptionKey.invoke(packetHandler, secretKey);
        } else {
            throw new IllegalStateException("Missing net.minecraft.network.Connection packet_handler on channel");
        }
    }

    @Override
    public @Nullable Channel extractChannel(AsyncPlayerPreLoginEvent event) {
        try {
            Object loginConn = event.getConnection();
            Object listener = this.loginConnListenerField.get(loginConn);
            if (listener == null) {
                return null;
            } else {
                Object conn = this.loginListenerConnectionField.get(listener);
                if (conn == null) {
                    return null;
                } else {
                    return (Channel) this.connectionChannelField.get(conn);
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void sendDisconnect(ChannelHandlerContext ctx, Component message) {
        if (this.disconnectPacketCtor != null && this.adventureAsVanilla != null && ctx.channel().isActive()) {
            try {
                Object nmsComp = this.adventureAsVanilla.invoke(null, message);
                Object pkt = this.disconnectPacketCtor.newInstance(nmsComp);
                // ChannelFutureListener.CLOSE closes the channel once the write completes, whether
                // or not it succeeded, so the message is flushed before closing.
                ctx.channel().writeAndFlush(pkt).addListener(ChannelFutureListener.CLOSE);
                return;
            } catch (Throwable ignored) {
            }
        }

        ctx.close();
    }
}
