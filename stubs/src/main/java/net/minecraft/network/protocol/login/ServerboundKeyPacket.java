// Host stand-in: plain stand-in of Minecraft's ServerboundKeyPacket (the encryption response), not Minecraft.
package net.minecraft.network.protocol.login;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The shared secret and the server's challenge, each RSA-encrypted with the server's public key. */
public final class ServerboundKeyPacket {
    private final byte[] keybytes;
    private final byte[] encryptedChallenge;

    /**
     * Minecraft's constructor throws a checked CryptException; here an encryption failure becomes
     * an unchecked IllegalStateException.
     */
    public ServerboundKeyPacket(SecretKey secretKey, PublicKey publicKey, byte[] challenge) {
        try {
            this.keybytes = rsa(Cipher.ENCRYPT_MODE, publicKey, secretKey.getEncoded());
            this.encryptedChallenge = rsa(Cipher.ENCRYPT_MODE, publicKey, challenge);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt the key packet", e);
        }
    }

    /**
     * Minecraft wraps a decryption failure in CryptException; this stub passes the
     * GeneralSecurityException through.
     */
    public SecretKey getSecretKey(PrivateKey privateKey) throws GeneralSecurityException {
        return new SecretKeySpec(rsa(Cipher.DECRYPT_MODE, privateKey, keybytes), "AES");
    }

    public boolean isChallengeValid(byte[] expected, PrivateKey privateKey) {
        try {
            return Arrays.equals(expected, rsa(Cipher.DECRYPT_MODE, privateKey, encryptedChallenge));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
