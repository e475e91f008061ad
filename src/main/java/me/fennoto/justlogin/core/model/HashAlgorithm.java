package me.fennoto.justlogin.core.model;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Format of an account's stored password hash, kept in {@code hash_algo} by {@link #name()}.
 * Only ARGON2ID is written for new passwords; the others arrive through the importers and are
 * replaced by an Argon2id hash on the next successful login.
 */
public enum HashAlgorithm {
    /** No usable password: premium-only accounts, or the "not recognised" detection result. */
    NONE,
    /** Native format, a PHC string {@code $argon2id$v=19$m=<KiB>,t=<iterations>,p=<lanes>$salt$hash}. */
    ARGON2ID,
    /** OpenBSD bcrypt, {@code $2a$}, {@code $2b$} or {@code $2y$}. */
    BCRYPT,
    /**
     * {@code $SHA$salt$hex}: SHA-256 over the hex SHA-256 of the password followed by the salt.
     * AuthMe stores this form; LibreLogin's SHA-256 hash and salt columns fold into it.
     */
    SHA256,
    /** {@code $SHA512$salt$hex}: the same double scheme with SHA-512 (LibreLogin's SHA-512). */
    SHA512,
    /** {@code $SALTED_SHA256$salt$hex}: SHA-256 over password then salt; an empty salt is a plain digest. */
    SALTED_SHA256,
    /** {@code $SALTED_SHA512$salt$hex}: SHA-512 over password then salt (AuthMe's salt column). */
    SALTED_SHA512;

    /**
     * Reads a stored {@code hash_algo} value. An unknown or missing value gives NONE, so the row
     * still loads and simply counts as having no password.
     */
    public static HashAlgorithm fromDb(@Nullable String value) {
        if (value == null) return NONE;
        try {
            return valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
