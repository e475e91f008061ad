/*
 * Immutable audit row: actor, action, target, timestamp and optional details.
 */
package me.fennoto.justlogin.core.model;

import org.jspecify.annotations.Nullable;

public record AuditEntry(
        long id,
        long timestamp,
        String actor,
        String action,
        String target,
        @Nullable String details
) {}
