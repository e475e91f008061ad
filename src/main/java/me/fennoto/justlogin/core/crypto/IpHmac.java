package me.fennoto.justlogin.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.jspecify.annotations.Nullable;

/** Plain HMAC-SHA256, and the keyed IP hash used wherever an address would be stored or keyed. */
public final class IpHmac {

    private IpHmac() {}

    /** Standard HMAC-SHA256 of {@code data}; always 32 bytes. The key may have any length. */
    public static byte[] hmacSha256(SecretKey key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    /**
     * Lower-case hex HMAC of the address text (64 characters). The same text always gives the
     * same value, so importers and the live server agree.
     */
    public static String hashIp(SecretKey hmacKey, String ip) {
        return HexFormat.of().formatHex(hmacSha256(hmacKey, ip.getBytes(StandardCharsets.UTF_8)));
    }

    /** True for the platform's {@code "unknown"} placeholder, and for null or blank input. */
    public static boolean isUnknownIp(@Nullable String ip) {
        return ip == null || ip.isBlank() || ip.strip().equalsIgnoreCase("unknown");
    }
}
