package me.fennoto.justlogin.core.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.jspecify.annotations.Nullable;

/**
 * HMAC-signed messages on the {@code justlogin:auth} plugin-message channel.
 *
 * <p>Every message carries:
 * <ul>
 *   <li>Protocol version byte</li>
 *   <li>Type byte</li>
 *   <li>Account ID (long)</li>
 *   <li>Player name (lower-case)</li>
 *   <li>Game UUID</li>
 *   <li>Sender-side timestamp (ms)</li>
 *   <li>Nonce (16 random bytes, base64url-encoded)</li>
 *   <li>Target server name</li>
 *   <li>HMAC-SHA256 signature</li>
 * </ul>
 *
 * <p>The receiving side verifies the signature using the same shared secret,
 * rejects messages older than {@value #MAX_AGE_MILLIS} ms, and rejects nonce reuse
 * in the verification window, so a recorded valid message cannot be replayed.
 */
public final class ProxyTokenSigner {

    /** Plugin-message channel. Must match between proxy and Paper plugins. */
    public static final String CHANNEL = "justlogin:auth";

    /** Current wire-format version. */
    private static final int PROTOCOL_VERSION = 1;

    /** Token is valid for this many milliseconds on either side (proxy/backend clocks). */
    private static final long MAX_AGE_MILLIS = 30_000L;

    /**
     * Proxy and backend must hold the same key here, or every verify fails at the HMAC comparison.
     */
    private final SecretKey proxySecret;
    /**
     * Maps each accepted nonce to issuedAt + MAX_AGE_MILLIS, the time after which pruning may drop
     * it. verify can run on several threads at once.
     */
    private final Map<String, Long> seenNonces = new ConcurrentHashMap<>();

    /** Wire message kinds; the ordinal is sent as the type byte. */
    public enum MessageType { AUTH_OK, PREMIUM_VERIFIED, LOGOUT, BACKEND_AUTH_OK }

    /**
     * targetServer is "" when the message carried no binding.
     */
    public record VerifiedMessage(
        MessageType type,
        long accountId,
        String nameLower,
        UUID gameUuid,
        long issuedAt,
        String targetServer
    ) {
        /** Convenience constructor without a target server. */
        public VerifiedMessage(MessageType type, long accountId, String nameLower,
                               UUID gameUuid, long issuedAt) {
            this(type, accountId, nameLower, gameUuid, issuedAt, "");
        }
    }

    private static final SecureRandom RNG = new SecureRandom();

    public ProxyTokenSigner(SecretKey proxySecret) {
        this.proxySecret = proxySecret;
    }

    /**
     * Sign and serialize a message without a target server.
     */
    public byte[] sign(MessageType type, long accountId, String nameLower,
                       UUID gameUuid, long nowMillis) {
        return sign(type, accountId, nameLower, gameUuid, "", nowMillis);
    }

    /**
     * Sign with target backend {@code targetServer} embedded — the receiving side
     * can verify it matches the actual destination, blocking cross-server
     * replay of a token captured on backend A and re-sent to backend B.
     */
    public byte[] sign(MessageType type, long accountId, String nameLower,
                       UUID gameUuid, String targetServer, long nowMillis) {
        byte[] nonceBytes = new byte[16];
        RNG.nextBytes(nonceBytes);
        // 16 random bytes encode to 22 base64url characters, since padding is dropped.
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);

        byte[] payload = encodePayload(type, accountId, nameLower, gameUuid,
            targetServer == null ? "" : targetServer, nowMillis, nonce);
        byte[] hmac = IpHmac.hmacSha256(proxySecret, payload);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            // Frame layout is int length, payload, int length, then the 32-byte HMAC. verify
            // accepts exactly this layout with no trailing bytes.
            out.writeInt(payload.length);
            out.write(payload);
            out.writeInt(hmac.length);
            out.write(hmac);
            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream never throws; treat unexpected as fatal
            throw new IllegalStateException(e);
        }
    }

    /**
     * Verify a message received on the channel. Returns null if the message is
     * malformed, the signature fails, it is too old, or it is replayed
     * (matching nonce already cached).
     */
    public @Nullable VerifiedMessage verify(byte[] raw, long nowMillis) {
        return verify(raw, null, nowMillis);
    }

    /**
     * Verify with optional expected target — pass the receiver's own server name.
     * When both sides are non-empty they must match (case-insensitively) or the
     * message is rejected, preventing cross-server replay.
     */
    public @Nullable VerifiedMessage verify(byte[] raw, @Nullable String expectedTargetServer,
                                            long nowMillis) {
        // Size bounds are checked before any parsing, so an oversized frame is rejected without
        // reading it.
        if (raw == null || raw.length < 16 || raw.length > 4096) return null;

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            int payloadLen = in.readInt();
            if (payloadLen <= 0 || payloadLen > 2048) return null;

            byte[] payload = in.readNBytes(payloadLen);
            if (payload.length != payloadLen) return null;

            int hmacLen = in.readInt();
            // HMAC-SHA256 output is always 32 bytes, so any other length is rejected before the
            // HMAC is computed.
            if (hmacLen != 32) return null;

            byte[] receivedHmac = in.readNBytes(hmacLen);
            if (receivedHmac.length != 32) return null;
            if (in.read() != -1) return null;  // no trailing bytes

            // The signature is checked before the payload is parsed, so only bytes signed with the
            // shared secret are decoded. isEqual does not return at the first differing byte.
            byte[] expectedHmac = IpHmac.hmacSha256(proxySecret, payload);
            if (!MessageDigest.isEqual(expectedHmac, receivedHmac)) return null;

            // Parse payload
            DataInputStream pin = new DataInputStream(new ByteArrayInputStream(payload));
            int version = pin.readByte() & 0xFF;
            if (version != PROTOCOL_VERSION) return null;
            // The type byte is the enum ordinal. Reordering or inserting constants changes what a
            // byte means between sides running different builds.
            int typeOrd = pin.readByte() & 0xFF;
            MessageType[] types = MessageType.values();
            if (typeOrd >= types.length) return null;
            MessageType type = types[typeOrd];
            long accountId = pin.readLong();
            String nameLower = pin.readUTF();
            long msbU = pin.readLong();
            long lsbU = pin.readLong();
            UUID gameUuid = new UUID(msbU, lsbU);
            long issuedAt = pin.readLong();
            String nonce = pin.readUTF();
            // targetServer is the last field of the payload; a missing field
            // is treated as "not bound".
            String targetServer = (pin.available() > 0) ? pin.readUTF() : "";

            // Bind check: if BOTH sides advertise a server identity, they must agree.
            if (expectedTargetServer != null && !expectedTargetServer.isEmpty()
                    && !targetServer.isEmpty()
                    && !expectedTargetServer.equalsIgnoreCase(targetServer)) {
                return null;
            }

            // Freshness window — symmetric, accommodates small clock skew between proxy and backend.
            long age = Math.abs(nowMillis - issuedAt);
            if (age > MAX_AGE_MILLIS) return null;

            // Replay window — same nonce can appear at most once within MAX_AGE_MILLIS.
            pruneExpiredNonces(nowMillis);
            // putIfAbsent is atomic. When two threads verify the same bytes, only one of them gets
            // a result.
            if (seenNonces.putIfAbsent(nonce, issuedAt + MAX_AGE_MILLIS) != null) {
                return null;
            }

            return new VerifiedMessage(type, accountId, nameLower, gameUuid, issuedAt, targetServer);
        } catch (IOException e) {
            return null;
        }
    }

    private void pruneExpiredNonces(long nowMillis) {
        // Expired entries are only scanned out once the map holds 256 entries. Below that they
        // stay.
        if (seenNonces.size() < 256) return;  // amortize
        Iterator<Map.Entry<String, Long>> it = seenNonces.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() < nowMillis) it.remove();
        }
    }

    private static byte[] encodePayload(MessageType type, long accountId, String nameLower,
                                        UUID gameUuid, String targetServer,
                                        long issuedAt, String nonce) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            // The field order here must match the read order in verify.
            out.writeByte(PROTOCOL_VERSION);
            out.writeByte(type.ordinal());
            out.writeLong(accountId);
            // Names over 64 UTF-8 bytes are cut to their first 32 chars before signing. For
            // example, a 70-char ASCII name goes out as 32 chars, and verify returns the cut name.
            out.writeUTF(nameLower.getBytes(StandardCharsets.UTF_8).length <= 64
                            ? nameLower : nameLower.substring(0, Math.min(32, nameLower.length())));
            out.writeLong(gameUuid.getMostSignificantBits());
            out.writeLong(gameUuid.getLeastSignificantBits());
            out.writeLong(issuedAt);
            out.writeUTF(nonce);
            // targetServer is the LAST field so verify() can treat its absence as unbound.
            String safeTarget = targetServer.getBytes(StandardCharsets.UTF_8).length <= 64
                            ? targetServer : targetServer.substring(0, Math.min(32, targetServer.length()));
            // A long target is cut the same way, so the receiver compares its own name against the
            // cut value.
            out.writeUTF(safeTarget);
            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
