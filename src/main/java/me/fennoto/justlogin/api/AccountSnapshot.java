package me.fennoto.justlogin.api;

import java.util.UUID;

import me.fennoto.justlogin.core.model.Account;

import org.jspecify.annotations.Nullable;

/**
 * Read-only copy of an account at one moment, for other plugins. Holds no password hash, TOTP
 * secret, recovery data or IP hash. Times are epoch milliseconds.
 *
 * @param premium {@code TRUE} confirmed premium, {@code FALSE} offline, {@code null} not decided
 */
public record AccountSnapshot(
        long id,
        String name,
        String nameLower,
        UUID gameUuid,
        @Nullable UUID premiumUuid,
        @Nullable Boolean premium,
        boolean premiumPending,
        boolean hasPassword,
        boolean hasTotp,
        boolean forcePasswordChange,
        long registeredAt,
        long lastLoginAt,
        long updatedAt
) {

    public static AccountSnapshot fromAccount(Account a) {
        return new AccountSnapshot(a.id(), a.lastName(), a.nameLower(), a.gameUuid(), a.premiumUuid(),
                a.premium(), a.premiumPending(), a.hasPassword(), a.hasTotp(), a.forcePasswordChange(),
                a.registeredAt(), a.lastLoginAt(), a.updatedAt());
    }
}
