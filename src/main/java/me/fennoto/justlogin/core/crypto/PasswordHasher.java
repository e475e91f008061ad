package me.fennoto.justlogin.core.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fennoto.justlogin.core.model.CoreSettings;
import me.fennoto.justlogin.core.model.HashAlgorithm;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.jspecify.annotations.Nullable;

/**
 * Hashes new passwords with Argon2id (parameters from {@link CoreSettings}) and verifies every
 * format {@link #detectAlgorithm} recognises. Cheap to build; holds only the settings. Neither
 * method changes the password array: callers wipe it.
 */
public final class PasswordHasher {

    public record HashResult(String hash, HashAlgorithm algorithm) {}

    /** needsRehash is true only for a valid password whose hash is legacy or has old parameters. */
    public record VerifyResult(boolean valid, boolean needsRehash) {}

    private static final VerifyResult INVALID = new VerifyResult(false, false);
    private static final SecureRandom RNG = new SecureRandom();
    private static final int SALT_BYTES = 16;
    private static final int HASH_BYTES = 32;
    private static final Base64.Encoder B64 = Base64.getEncoder().withoutPadding();

    private static final Pattern ARGON2 = Pattern.compile(
            "^\\$argon2id\\$v=19\\$m=([1-9]\\d{0,8}),t=([1-9]\\d{0,8}),p=([1-9]\\d{0,2})\\$([A-Za-z0-9+/]+)\\$([A-Za-z0-9+/]+)$");
    private static final Pattern BCRYPT = Pattern.compile("^\\$2[aby]\\$(0[4-9]|[12]\\d|3[01])\\$[./A-Za-z0-9]{53}$");
    /** {@code $<kind>$<salt>$<hex digest>}; the kind picks the SHA scheme, see {@link #shaKind}. */
    private static final Pattern SHA = Pattern.compile("^\\$([A-Z0-9_]+)\\$([^$]*)\\$([0-9a-fA-F]+)$");
    private static final Pattern HEX = Pattern.compile("^[0-9a-fA-F]+$");

    private final CoreSettings settings;

    public PasswordHasher(CoreSettings settings) {
        this.settings = settings;
    }

    public HashResult hash(char[] password) {
        byte[] salt = new byte[SALT_BYTES];
        RNG.nextBytes(salt);
        int m = settings.argon2MemoryKib();
        int t = settings.argon2Iterations();
        int p = settings.argon2Parallelism();
        byte[] out = argon2(password, salt, m, t, p, HASH_BYTES);
        String phc = "$argon2id$v=19$m=" + m + ",t=" + t + ",p=" + p + "$" + B64.encodeToString(salt) + "$" + B64.encodeToString(out);
        return new HashResult(phc, HashAlgorithm.ARGON2ID);
    }

    /** Checks the password against a hash stored under {@code algo}; a malformed hash is simply invalid. */
    public VerifyResult verify(char[] password, @Nullable String storedHash, HashAlgorithm algo) {
        if (storedHash == null || algo == HashAlgorithm.NONE || detectAlgorithm(storedHash, HashAlgorithm.NONE) != algo) {
            return INVALID;
        }
        return switch (algo) {
            case ARGON2ID -> {
                Matcher mt = ARGON2.matcher(storedHash);
                mt.matches();
                int m = Integer.parseInt(mt.group(1));
                int t = Integer.parseInt(mt.group(2));
                int p = Integer.parseInt(mt.group(3));
                byte[] expected = Base64.getDecoder().decode(mt.group(5));
                byte[] actual = argon2(password, Base64.getDecoder().decode(mt.group(4)), m, t, p, expected.length);
                boolean valid = MessageDigest.isEqual(expected, actual);
                boolean outdated = m != settings.argon2MemoryKib() || t != settings.argon2Iterations()
                        || p != settings.argon2Parallelism();
                yield new VerifyResult(valid, valid && outdated);
            }
            case BCRYPT -> legacy(OpenBSDBCrypt.checkPassword(storedHash, password));
            default -> {
                Matcher mt = SHA.matcher(storedHash);
                mt.matches();
                String computed = shaDigest(algo, password, mt.group(2));
                yield legacy(MessageDigest.isEqual(computed.getBytes(StandardCharsets.US_ASCII),
                        mt.group(3).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII)));
            }
        };
    }

    /**
     * Folds an imported hash, its salt column and an algorithm hint into one self-describing
     * string. Strings that already start with {@code $} are kept. A bcrypt hint with a salt column
     * (LibreLogin: cost in the salt column, the rest in the hash) becomes {@code $2a$cost$rest}. A
     * bare hex digest becomes {@code $SHA$}/{@code $SHA512$} with a SHA-256/SHA-512 hint and a
     * salt (LibreLogin), or {@code $SALTED_SHA256$}/{@code $SALTED_SHA512$} by length otherwise
     * (AuthMe's salt column, or an unsalted digest with a SHA hint). Anything else is left as is and
     * stays unrecognised.
     */
    public static String normalizeLegacyHash(String rawHash, @Nullable String rawSalt, @Nullable String algoHint) {
        String hash = rawHash.strip();
        String salt = rawSalt == null ? "" : rawSalt.strip();
        String hint = algoHint == null ? "" : algoHint.strip().toUpperCase(Locale.ROOT).replace("-", "");
        if (hash.startsWith("$")) return hash;
        if (hint.startsWith("BCRYPT") && !salt.isEmpty()) return "$2a$" + salt + "$" + hash;
        boolean shaHint = hint.equals("SHA256") || hint.equals("SHA512");
        // Only a SHA hint, or a salt column without a hint, says what a bare digest is.
        if (!HEX.matcher(hash).matches() || !(shaHint || (hint.isEmpty() && !salt.isEmpty()))) return hash;
        if (shaHint && !salt.isEmpty()) {
            return (hint.equals("SHA512") ? "$SHA512$" : "$SHA$") + salt + "$" + hash;
        }
        return (hash.length() == 128 ? "$SALTED_SHA512$" : "$SALTED_SHA256$") + salt + "$" + hash;
    }

    /** The format of {@code hash}, or {@code fallback} when it matches none. */
    public static HashAlgorithm detectAlgorithm(@Nullable String hash, HashAlgorithm fallback) {
        if (hash == null) return fallback;
        if (ARGON2.matcher(hash).matches()) return HashAlgorithm.ARGON2ID;
        if (BCRYPT.matcher(hash).matches()) return HashAlgorithm.BCRYPT;
        Matcher mt = SHA.matcher(hash);
        if (mt.matches()) {
            HashAlgorithm kind = shaKind(mt.group(1));
            int hexLen = kind == HashAlgorithm.SHA512 || kind == HashAlgorithm.SALTED_SHA512 ? 128 : 64;
            if (kind != null && mt.group(3).length() == hexLen) return kind;
        }
        return fallback;
    }

    private static @Nullable HashAlgorithm shaKind(String prefix) {
        return switch (prefix) {
            case "SHA" -> HashAlgorithm.SHA256;
            case "SHA512" -> HashAlgorithm.SHA512;
            case "SALTED_SHA256" -> HashAlgorithm.SALTED_SHA256;
            case "SALTED_SHA512" -> HashAlgorithm.SALTED_SHA512;
            default -> null;
        };
    }

    private static VerifyResult legacy(boolean valid) {
        return new VerifyResult(valid, valid);
    }

    /** Lower-case hex digest of the SHA scheme named by {@code algo}. */
    private static String shaDigest(HashAlgorithm algo, char[] password, String salt) {
        boolean big = algo == HashAlgorithm.SHA512 || algo == HashAlgorithm.SALTED_SHA512;
        boolean doubled = algo == HashAlgorithm.SHA256 || algo == HashAlgorithm.SHA512;
        byte[] pw = utf8(password);
        try {
            MessageDigest md = MessageDigest.getInstance(big ? "SHA-512" : "SHA-256");
            HexFormat hex = HexFormat.of();
            byte[] input = doubled ? hex.formatHex(md.digest(pw)).getBytes(StandardCharsets.UTF_8) : pw;
            md.update(input);
            return hex.formatHex(md.digest(salt.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(pw, (byte) 0);
        }
    }

    private static byte[] utf8(char[] password) {
        ByteBuffer buf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] out = Arrays.copyOf(buf.array(), buf.limit());
        Arrays.fill(buf.array(), (byte) 0);
        return out;
    }

    private static byte[] argon2(char[] password, byte[] salt, int memoryKib, int iterations, int parallelism, int length) {
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(memoryKib)
                .withIterations(iterations)
                .withParallelism(parallelism)
                .withSalt(salt)
                .build());
        byte[] out = new byte[length];
        gen.generateBytes(password, out);
        return out;
    }
}
