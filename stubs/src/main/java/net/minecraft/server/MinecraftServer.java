// Host stand-in: plain stand-in of Minecraft's MinecraftServer, not Minecraft: only the login key pair.
package net.minecraft.server;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class MinecraftServer {
    private final KeyPair keyPair;

    public MinecraftServer() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            this.keyPair = gen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The RSA pair of the login encryption request. */
    public KeyPair getKeyPair() {
        return keyPair;
    }
}
