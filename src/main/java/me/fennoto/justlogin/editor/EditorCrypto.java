/*
 * Encrypts JSON text with AES-GCM under a random 256-bit key and packs the random IV and
 * ciphertext, each as unpadded URL-safe Base64, into a versioned envelope record. decrypt reverses
 * this after checking the version, the algorithm label and the IV length. Keys are turned to and
 * from the same unpadded URL-safe Base64, so they can ride in a URL. A single shared SecureRandom
 * supplies every key and IV.
 */
package me.fennoto.justlogin.editor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM envelope for the bytebin editor handoff (separate key per export session).
 *
 * <p>The relay only ever sees this ciphertext. The shared key is placed in the editor URL
 * fragment.
 */
public final class EditorCrypto {

    /**
     * 32 bytes gives the 256-bit key that the envelope's label names.
     */
    private static final int KEY_BYTES = 32;
    /**
     * A fresh 12-byte IV is drawn on every encrypt call, because GCM must not reuse an IV under
     * the same key.
     */
    private static final int IV_BYTES = 12;
    /**
     * The 128-bit tag is appended to the ciphertext, so ct is 16 bytes longer than the UTF-8
     * plaintext.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RNG = new SecureRandom();

    private EditorCrypto() {
    }

    /** Wire format uploaded to bytebin; {@code v} is the format version. */
    public record EncryptedEnvelope(int v, String alg, String iv, String ct) {
    }

    public static SecretKey generateKey() {
        byte[] raw = new byte[KEY_BYTES];
        RNG.nextBytes(raw);
        return new SecretKeySpec(raw, "AES");
    }

    public static String encodeKey(SecretKey key) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key.getEncoded());
    }

    /**
     * Surrounding whitespace is stripped; malformed Base64 throws IllegalArgumentException from
     * the decoder. A 43-character unpadded string decodes to 32 bytes and passes, while a 16-byte
     * key is rejected.
     */
    public static SecretKey decodeKey(String base64Url) {
        byte[] raw = Base64.getUrlDecoder().decode(base64Url.strip());
        if (raw.length != KEY_BYTES) {
            throw new IllegalArgumentException("Editor key must be 256 bits");
        }
        return new SecretKeySpec(raw, "AES");
    }

    public static EncryptedEnvelope encrypt(SecretKey key, String plaintextJson) {
        try {
            byte[] iv = new byte[IV_BYTES];
            RNG.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = cipher.doFinal(plaintextJson.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            // Version 1 and this exact label are what decrypt insists on.
            return new EncryptedEnvelope(1, "AES-256-GCM", enc.encodeToString(iv), enc.encodeToString(ct));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Editor encryption failed", e);
        }
    }

    public static String decrypt(SecretKey key, EncryptedEnvelope env) {
        // Null envelopes and unknown versions or labels are rejected before any decoding.
        if (env == null || env.v() != 1 || !"AES-256-GCM".equals(env.alg())) {
            throw new IllegalArgumentException("Unsupported encrypted editor envelope");
        }
        try {
            Base64.Decoder dec = Base64.getUrlDecoder();
            byte[] iv = dec.decode(env.iv());
            byte[] ct = dec.decode(env.ct());
            if (iv.length != IV_BYTES) {
                throw new IllegalArgumentException("Invalid GCM IV length");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // doFinal checks the tag, so a wrong key or altered data fails here as a
            // GeneralSecurityException, which is wrapped below. Base64 errors escape as
            // IllegalArgumentException instead.
            return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Editor decryption failed (tampered or wrong key)", e);
        }
    }
}
