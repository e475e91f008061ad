/*
 * Immutable records for the editor exchange, which the server-side flow moves through in order.
 * EditorAccount rows travel out inside an EditorPayload, and EditorChanges comes back holding
 * AccountUpdate entries and delete ids. The service then turns these into PlannedChange and
 * ConflictEntry lists inside a PendingEditPlan, and an ApplyReport sums up what was written. A
 * nullable Boolean premium holds three states: true, false or unknown. Secondary constructors fill
 * newer fields with defaults.
 */
package me.fennoto.justlogin.editor;

import java.util.List;
import java.util.Map;

import me.fennoto.justlogin.core.model.Account;

import org.jspecify.annotations.Nullable;

/**
 * Plaintext payload shapes (JSON before encryption / after decryption).
 * The relay only ever sees {@link EditorCrypto} ciphertext.
 */
public final class EditorModels {

    private EditorModels() {
    }

    /** Single account row sent to the browser editor (no password/TOTP secrets). */
    public record EditorAccount(
            long id,
            String name,
            String gameUuid,
            @Nullable Boolean premium,
            boolean hasPassword,
            boolean hasTotp,
            boolean forcePasswordChange,
            long registeredAt,
            long lastLoginAt,
            long updatedAt
    ) {
        /**
         * Fills hasPassword with true, so rows built this way always claim a password.
         */
        public EditorAccount(
                long id,
                String name,
                String gameUuid,
                @Nullable Boolean premium,
                boolean hasTotp,
                boolean forcePasswordChange,
                long registeredAt,
                long lastLoginAt,
                long updatedAt
        ) {
            this(id, name, gameUuid, premium, true, hasTotp, forcePasswordChange, registeredAt, lastLoginAt, updatedAt);
        }

        /**
         * The account's lastName becomes name, and the UUID is sent as its string form;
         * hasPassword comes from the account itself.
         */
        public static EditorAccount fromAccount(Account a) {
            return new EditorAccount(
                    a.id(), a.lastName(), a.gameUuid().toString(), a.premium(), a.hasPassword(),
                    a.hasTotp(), a.forcePasswordChange(), a.registeredAt(), a.lastLoginAt(), a.updatedAt()
            );
        }
    }

    /** Export payload uploaded to bytebin (encrypted envelope wraps this JSON). */
    public record EditorPayload(
            int schemaVersion,
            String sessionId,
            long createdAt,
            long expiresAt,
            int page,
            int pageSize,
            long totalAccounts,
            List<EditorAccount> accounts
    ) {
    }

    /** Changes uploaded from the browser after editing (plaintext before encryption). */
    public record EditorChanges(
            String sessionId,
            List<AccountUpdate> updates,
            List<Long> deleteIds
    ) {
    }

    /**
     * The service compares premium here, including null, with Objects.equals against the current
     * value; an update equal to the current state is dropped as a no-op.
     */
    public record AccountUpdate(
            long id,
            @Nullable Boolean premium,
            boolean forcePasswordChange
    ) {
    }

    /** Result of server-side diff before admin confirms Apply. */
    public record PlannedChange(
            long id,
            String name,
            ChangeKind kind,
            @Nullable Boolean oldPremium,
            @Nullable Boolean newPremium,
            boolean oldForcePasswordChange,
            boolean newForcePasswordChange,
            long expectedUpdatedAt,
            boolean warningNoPassword
    ) {

        /**
         * Sets warningNoPassword to false; the service's delete plans use this form.
         */
        public PlannedChange(
                long id,
                String name,
                ChangeKind kind,
                @Nullable Boolean oldPremium,
                @Nullable Boolean newPremium,
                boolean oldForcePasswordChange,
                boolean newForcePasswordChange,
                long expectedUpdatedAt
        ) {
            this(id, name, kind, oldPremium, newPremium, oldForcePasswordChange, newForcePasswordChange,
                    expectedUpdatedAt, false);
        }

        /** True when an update would make a password-less account non-premium. */
        public boolean locksAccountWithoutPassword() {
            // Returns the flag stored at construction; nothing is recomputed from the old or new
            // values here.
            return warningNoPassword;
        }

        /**
         * DELETE entries carry newPremium null and newForcePasswordChange false as fixed values;
         * only UPDATE entries carry real new values.
         */
        public enum ChangeKind {
            UPDATE,
            DELETE
        }
    }

    /**
     * name is "#" plus the id when the row was not in the exported snapshot; otherwise it is the
     * snapshot or current name.
     */
    public record ConflictEntry(
            long id,
            String name,
            String reason
    ) {
    }

    /** Plan shown to the admin before Apply. */
    public record PendingEditPlan(
            String sessionId,
            String code,
            List<PlannedChange> changes,
            List<ConflictEntry> conflicts,
            long expiresAt
    ) {
        /**
         * Conflicts are ignored, so a plan holding only conflicts is still empty.
         */
        public boolean isEmpty() {
            return changes.isEmpty();
        }
    }

    /** After a successful apply. */
    public record ApplyReport(
            int applied,
            int skippedConflicts,
            Map<String, Integer> breakdown,
            List<Long> affectedIds,
            List<String> affectedNames
    ) {

        /**
         * Both affected lists default to empty.
         */
        public ApplyReport(int applied, int skippedConflicts, Map<String, Integer> breakdown) {
            this(applied, skippedConflicts, breakdown, List.of(), List.of());
        }

        /**
         * Keeps the names but leaves affectedIds empty.
         */
        public ApplyReport(int applied, int skippedConflicts, Map<String, Integer> breakdown, List<String> affectedNames) {
            this(applied, skippedConflicts, breakdown, List.of(), affectedNames);
        }
    }
}
