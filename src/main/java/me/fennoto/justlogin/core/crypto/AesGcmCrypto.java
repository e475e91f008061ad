package me.fennoto.justlogin.core.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM for short secrets at rest (TOTP secrets). The text form is unpadded Base64url of
 * IV (12 bytes) followed by ciphertext and the 128-bit tag.
 */
public final class AesGcmCrypto {

    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RNG = new SecureRandom();

    private AesGcmCrypto() {}

    public static String encrypt(SecretKey key, String plaintext) {
        try {
            byte[] iv = new byte[IV_BYTES];
            RNG.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws an unchecked exception for a wrong key, tampered data or malformed text; callers map
     * any RuntimeException to a decrypt error.
     */
    public static String decrypt(SecretKey key, String ciphertext) {
        byte[] raw = Base64.getUrlDecoder().decode(ciphertext.strip());
        if (raw.length <= IV_BYTES) {
            throw new IllegalArgumentException("Ciphertext too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, raw, 0, IV_BYTES));
            byte[] pt = cipher.doFinal(raw, IV_BYTES, raw.length - IV_BYTES);
            String s = new String(pt, StandardCharsets.UTF_8);
            Arrays.fill(pt, (byte) 0);
            return s;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed (tampered or wrong key)", e);
        }
    }
}
