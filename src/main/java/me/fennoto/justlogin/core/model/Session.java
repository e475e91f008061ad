/*
 * Session for one account and IP hash, expiring once now reaches expiresAt.
 */
package me.fennoto.justlogin.core.model;

public record Session(long accountId, String ipHash, long expiresAt) {
    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAt;
    }
}
