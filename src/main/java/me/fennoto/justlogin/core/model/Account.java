/*
 * Immutable view of one stored account: name, game identity, credentials, premium status, TOTP
 * state, login timestamps, and the optional email recovery and skin data. The two shorter
 * constructors feed the canonical one and fill the omitted trailing fields with null strings and 0
 * for their long values. The helper predicates turn raw fields into yes/no answers: null, blank or
 * sentinel values count as absent.
 */
package me.fennoto.justlogin.core.model;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Account row. Nullable fields may be absent; email, recovery and skin data default to empty.
 */
public record Account(
        long id,
        String nameLower,
        String lastName,
        UUID gameUuid,
        @Nullable UUID premiumUuid,
        @Nullable String passwordHash,
        HashAlgorithm hashAlgo,
        @Nullable Boolean premium,
        boolean premiumPending,
        @Nullable String totpSecretEncrypted,
        long totpLastStep,
        boolean forcePasswordChange,
        long registeredAt,
        long lastLoginAt,
        @Nullable String lastIpHash,
        long updatedAt,
        @Nullable String email,
        @Nullable String recoveryCodeHash,
        long recoveryExpiresAt,
        @Nullable String skinOwner,
        @Nullable String skinValue,
        @Nullable String skinSignature,
        long skinUpdatedAt
) {
    /** Constructor without email, recovery and skin fields. */
    public Account(
            long id,
            String nameLower,
            String lastName,
            UUID gameUuid,
            @Nullable UUID premiumUuid,
            @Nullable String passwordHash,
            HashAlgorithm hashAlgo,
            @Nullable Boolean premium,
            boolean premiumPending,
            @Nullable String totpSecretEncrypted,
            long totpLastStep,
            boolean forcePasswordChange,
            long registeredAt,
            long lastLoginAt,
            @Nullable String lastIpHash,
            long updatedAt
    ) {
        // Delegates with email, recovery hash and the three skin strings set to null, and
        // recoveryExpiresAt and skinUpdatedAt set to 0.
        this(id, nameLower, lastName, gameUuid, premiumUuid, passwordHash, hashAlgo, premium, premiumPending,
                totpSecretEncrypted, totpLastStep, forcePasswordChange, registeredAt, lastLoginAt, lastIpHash, updatedAt,
                null, null, 0L, null, null, null, 0L);
    }

    /** Constructor without skin fields. */
    public Account(
            long id,
            String nameLower,
            String lastName,
            UUID gameUuid,
            @Nullable UUID premiumUuid,
            @Nullable String passwordHash,
            HashAlgorithm hashAlgo,
            @Nullable Boolean premium,
            boolean premiumPending,
            @Nullable String totpSecretEncrypted,
            long totpLastStep,
            boolean forcePasswordChange,
            long registeredAt,
            long lastLoginAt,
            @Nullable String lastIpHash,
            long updatedAt,
            @Nullable String email,
            @Nullable String recoveryCodeHash,
            long recoveryExpiresAt
    ) {
        // Keeps the given email and recovery data; only the skin strings become null and
        // skinUpdatedAt becomes 0.
        this(id, nameLower, lastName, gameUuid, premiumUuid, passwordHash, hashAlgo, premium, premiumPending,
                totpSecretEncrypted, totpLastStep, forcePasswordChange, registeredAt, lastLoginAt, lastIpHash, updatedAt,
                email, recoveryCodeHash, recoveryExpiresAt, null, null, null, 0L);
    }

    public boolean isPremiumConfirmed() {
        // Comparing against Boolean.TRUE maps a null premium to false, so only an explicit true
        // counts as confirmed.
        return Boolean.TRUE.equals(premium);
    }

    public boolean hasTotp() {
        // A blank secret is treated the same as having no secret.
        return totpSecretEncrypted != null && !totpSecretEncrypted.isBlank();
    }

    public boolean hasPassword() {
        // A hash counts only when it is non-blank and its algorithm is not NONE; a stored hash
        // with algorithm NONE gives false.
        return passwordHash != null && !passwordHash.isBlank() && hashAlgo != HashAlgorithm.NONE;
    }

    public boolean hasCustomSkin() {
        // Both value and signature must be non-blank; a value with a missing or blank signature
        // gives false.
        return skinValue != null && !skinValue.isBlank() && skinSignature != null && !skinSignature.isBlank();
    }
}
