package me.fennoto.justlogin.core.crypto;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base32;

/**
 * RFC 6238 TOTP (HMAC-SHA1, 6 digits, 30-second steps) over base32 secrets, plus backup codes
 * stored as HMAC hashes.
 */
public final class TotpService {

    /** matchedStep is the accepted time step, or -1 when the code is not valid. */
    public record VerifyResult(boolean valid, long matchedStep) {}

    private static final VerifyResult INVALID = new VerifyResult(false, -1L);
    private static final long STEP_SECONDS = 30L;
    private static final int SECRET_BYTES = 20;
    /** No 0/o, 1/i/l, so codes read back unambiguously. */
    private static final String BACKUP_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RNG = new SecureRandom();

    private TotpService() {}

    /** 160 random bits as 32 unpadded base32 characters. */
    public static String generateSecret() {
        byte[] raw = new byte[SECRET_BYTES];
        RNG.nextBytes(raw);
        return Base32.toBase32String(raw).replace("=", "");
    }

    public static String provisioningUri(String issuer, String accountName, String secret) {
        return "otpauth://totp/" + enc(issuer) + ":" + enc(accountName)
                + "?secret=" + secret + "&issuer=" + enc(issuer) + "&algorithm=SHA1&digits=6&period=30";
    }

    /**
     * Accepts a 6-digit code for any step within {@code windowSteps} of now that is later than
     * {@code lastStep}, so a used step is never accepted twice. Malformed codes or secrets give an
     * invalid result, never an exception.
     */
    public static VerifyResult verifyCode(String base32Secret, String code, long epochSeconds, long lastStep, int windowSteps) {
        String c = code == null ? "" : code.strip().replace(" ", "");
        if (!c.matches("\\d{6}")) return INVALID;
        byte[] key;
        try {
            key = decodeSecret(base32Secret);
        } catch (RuntimeException e) {
            return INVALID;
        }
        if (key.length == 0) return INVALID;
        long now = Math.floorDiv(epochSeconds, STEP_SECONDS);
        for (long step = now - windowSteps; step <= now + windowSteps; step++) {
            if (step <= lastStep) continue;
            if (MessageDigest.isEqual(code(key, step).getBytes(StandardCharsets.US_ASCII),
                    c.getBytes(StandardCharsets.US_ASCII))) {
                return new VerifyResult(true, step);
            }
        }
        return INVALID;
    }

    /** Codes like {@code abcde-fghjk}; shown once, stored only through {@link #hashBackupCode}. */
    public static List<String> generateBackupCodes(int count) {
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            StringBuilder sb = new StringBuilder(11);
            for (int j = 0; j < 10; j++) {
                if (j == 5) sb.append('-');
                sb.append(BACKUP_ALPHABET.charAt(RNG.nextInt(BACKUP_ALPHABET.length())));
            }
            codes.add(sb.toString());
        }
        return codes;
    }

    /** Hex HMAC of the code with case, spaces and dashes removed, so typing variants still match. */
    public static String hashBackupCode(SecretKey hmacKey, String code) {
        String normalized = code.strip().toLowerCase(Locale.ROOT).replace("-", "").replace(" ", "");
        return HexFormat.of().formatHex(
                IpHmac.hmacSha256(hmacKey, ("backup:" + normalized).getBytes(StandardCharsets.UTF_8)));
    }

    public static boolean matchesBackupCode(SecretKey hmacKey, String input, String storedHash) {
        if (input == null || storedHash == null) return false;
        return MessageDigest.isEqual(hashBackupCode(hmacKey, input).getBytes(StandardCharsets.US_ASCII),
                storedHash.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] decodeSecret(String base32Secret) {
        String s = base32Secret.strip().replace(" ", "").replace("=", "").toUpperCase(Locale.ROOT);
        // The decoder wants whole 8-character groups.
        return Base32.decode(s + "=".repeat((8 - s.length() % 8) % 8));
    }

    /** RFC 4226 HOTP value of {@code step}, zero-padded to 6 digits. */
    private static String code(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int off = h[h.length - 1] & 0x0f;
            int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
