package me.fennoto.justlogin.core.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Server-wide cryptographic secrets, loaded from a properties file
 * ({@code secrets.key}). Stored as three independent 256-bit (32-byte) keys,
 * each base64-encoded so the file is plain text:
 *
 * <ul>
 *   <li>{@code hmac-key} — HMAC-SHA256 key.</li>
 *   <li>{@code totp-key} — AES key for TOTP secrets.</li>
 *   <li>{@code proxy-secret} — HMAC-SHA256 key for the proxy ↔ backend channel;
 *       both sides must share this value.</li>
 * </ul>
 */
public final class ServerSecrets {

    private static final SecureRandom RNG = new SecureRandom();

    private final SecretKey hmacKey;
    private final SecretKey totpKey;
    private final SecretKey proxySecret;

    private ServerSecrets(byte[] hmacKeyBytes, byte[] totpKeyBytes, byte[] proxySecretBytes) {
        this.hmacKey = new SecretKeySpec(hmacKeyBytes, "HmacSHA256");
        this.totpKey = new SecretKeySpec(totpKeyBytes, "AES");
        this.proxySecret = new SecretKeySpec(proxySecretBytes, "HmacSHA256");
    }

    /**
     * Build an ephemeral (per-JVM) secret bundle with random keys.
     */
    public static ServerSecrets generateEphemeral() {
        return new ServerSecrets(randomKey(32), randomKey(32), randomKey(32));
    }

    /** Build from explicit material; the arrays are copied. */
    public static ServerSecrets fromKeys(byte[] hmacKeyBytes, byte[] totpKeyBytes, byte[] proxySecretBytes) {
        // Here HMAC and proxy keys may be 16 bytes or more, while loadOrCreate only yields exactly
        // 32. The TOTP key must be exactly 32 bytes.
        if (hmacKeyBytes.length < 16 || totpKeyBytes.length != 32 || proxySecretBytes.length < 16) {
            throw new IllegalArgumentException("Invalid key lengths");
        }
        return new ServerSecrets(hmacKeyBytes.clone(), totpKeyBytes.clone(), proxySecretBytes.clone());
    }

    /**
     * Load existing secrets file, or generate fresh random keys and persist them.
     * The file uses Java properties format with base64-encoded values keyed by
     * {@code hmac-key}, {@code totp-key}, {@code proxy-secret}.
     */
    public static ServerSecrets loadOrCreate(Path file) throws IOException {
        Properties props = new Properties();
        // This flag means the file must be written. It is set when the file is missing or when any
        // key was generated.
        boolean needsWrite = false;

        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        } else {
            Path parent = file.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            needsWrite = true;
        }

        byte[] hmac = decodeOrGenerate(props, "hmac-key");
        // A key generated for a missing or blank entry is stored so the next start loads it again.
        if (props.getProperty("hmac-key", "").isBlank()) { props.setProperty("hmac-key", Base64.getEncoder().encodeToString(hmac)); needsWrite = true; }

        byte[] totp = decodeOrGenerate(props, "totp-key");
        if (props.getProperty("totp-key", "").isBlank()) { props.setProperty("totp-key", Base64.getEncoder().encodeToString(totp)); needsWrite = true; }

        byte[] proxy = decodeOrGenerate(props, "proxy-secret");
        if (props.getProperty("proxy-secret", "").isBlank()) { props.setProperty("proxy-secret", Base64.getEncoder().encodeToString(proxy)); needsWrite = true; }

        // A file that already holds all three keys is never rewritten, so its contents and mode
        // are left as they are.
        if (needsWrite) {
            // Atomic write: stage to a tmp file, set POSIX perms, then move
            // over the original, so the secrets file never exists with the
            // default (possibly world-readable) mode.
            Path parent = file.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            // The temp file sits in the target's directory, so the move stays on one file system
            // and can be atomic.
            Path tmp = Files.createTempFile(parent, "secrets-", ".tmp");
            // Lock perms on the tmp file before writing content.
            restrictPermissions(tmp);
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "JustLogin cryptographic secrets - NEVER share or commit this file");
            }
            try {
                // The whole file is replaced. Keys read from it earlier are in props and are
                // written back unchanged.
                Files.move(tmp, file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fall back to a plain replace.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Permissions are applied again to the final path, since the plain-move fallback is
            // not atomic.
            restrictPermissions(file);
        }

        return new ServerSecrets(hmac, totp, proxy);
    }

    private static byte[] decodeOrGenerate(Properties props, String key) {
        String existing = props.getProperty(key);
        // A missing or blank value yields a fresh random 32-byte key.
        if (existing == null || existing.isBlank()) return randomKey(32);
        // Surrounding whitespace is tolerated. Invalid base64 throws IllegalArgumentException out
        // of loadOrCreate.
        byte[] decoded = Base64.getDecoder().decode(existing.strip());
        // 32 bytes is 44 base64 characters with padding.
        if (decoded.length != 32) throw new IllegalStateException("Secret '" + key + "' in secrets.key must be 32 bytes (256 bits)");
        return decoded;
    }

    private static byte[] randomKey(int bytes) {
        byte[] out = new byte[bytes];
        RNG.nextBytes(out);
        return out;
    }

    private static void restrictPermissions(Path file) {
        try {
            Set<PosixFilePermission> perms = EnumSet.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(file, perms);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Windows or restricted FS — best-effort.
        }
    }

    public SecretKey hmacKey()    { return hmacKey; }
    public SecretKey totpKey()    { return totpKey; }
    public SecretKey proxySecret(){ return proxySecret; }

    /**
     * Detects whether the shared-secret is missing, blank, or still a
     * {@code CHANGE-ME...} placeholder (case-insensitive), so the proxy key is
     * never derived from a publicly known value.
     */
    public static boolean isPlaceholderSecret(String sharedSecret) {
        if (sharedSecret == null) return true;
        String trimmed = sharedSecret.trim();
        return trimmed.isEmpty()
            || trimmed.toUpperCase(Locale.ROOT).startsWith("CHANGE-ME");
    }

    /**
     * Build a proxy-secret by HMAC-deriving from a human-readable shared
     * secret, so both sides calling this with the same string get matching keys.
     * Returns this instance unchanged for a null or blank secret.
     *
     * <p>Refuses the placeholder strings ({@code CHANGE-ME...}).
     */
    public ServerSecrets withProxySecret(String sharedSecret) {
        // A blank secret returns here before the placeholder check, which would otherwise reject
        // it.
        if (sharedSecret == null || sharedSecret.isBlank()) return this;
        if (isPlaceholderSecret(sharedSecret)) {
            throw new IllegalArgumentException(
                "Refusing placeholder proxy shared-secret");
        }
        SecretKey base = new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        // Both sides must use the same secret and this exact label. Changing the label changes the
        // derived 32-byte key everywhere.
        byte[] derived = IpHmac.hmacSha256(base, "justlogin:auth:v1".getBytes(StandardCharsets.UTF_8));
        // The HMAC and TOTP keys are kept and only the proxy key changes. This instance itself is
        // not modified.
        return new ServerSecrets(hmacKey.getEncoded(), totpKey.getEncoded(), derived);
    }

    @Override
    public String toString() {
        // Defensive: avoid accidentally leaking key material into logs.
        return "ServerSecrets[redacted]";
    }
}
