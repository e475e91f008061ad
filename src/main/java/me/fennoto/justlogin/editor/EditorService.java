/*
 * Exports one page of accounts as an encrypted blob through a relay and later turns an encrypted
 * change blob into a plan that an admin confirms. createSession snapshots each exported row's
 * name, premium flag, force-password flag and updatedAt, and registers an ActiveSession with its
 * AES key only after the upload succeeds. prepareApply downloads a blob, tries each live session's
 * key, diffs the changes against the snapshot and current rows, and stores the plan per actor.
 * confirmAndApply must follow. It consumes both the plan and the session, then writes each change
 * only if the row's updatedAt still matches, recording an audit entry for each success. Every
 * expiry check reads the injected clock.
 */
package me.fennoto.justlogin.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import javax.crypto.SecretKey;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;

import org.jspecify.annotations.Nullable;

/**
 * Bytebin-based export/import for the encrypted account editor.
 * <p>
 * Export uploads a short-lived encrypted blob whose key travels in the editor URL fragment.
 * Import decrypts with server-side session keys and applies only same-session edits with
 * optimistic locking (by per-row {@code updated_at}).
 */
public final class EditorService {

    /**
     * createSession clamps any requested size into 1..2000.
     */
    public static final int DEFAULT_PAGE_SIZE = 500;
    /**
     * 30 minutes, i.e. 1,800,000 ms; createSession raises any TTL under 60,000 ms to one minute.
     */
    public static final long DEFAULT_TTL_MILLIS = 30 * 60_000L;

    /**
     * serializeNulls writes a null premium as an explicit JSON null instead of leaving the field
     * out.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RNG = new SecureRandom();

    private final AccountStore accounts;
    private final AuditStore audit;
    /**
     * Session timestamps, expiry checks and audit times all come from this supplier.
     */
    private final LongSupplier clock;

    public record ExportSessionResult(
            String sessionId,
            String blobKey,
            String editorUrl,
            int exportedCount,
            long totalAccounts,
            long expiresAt
    ) {
    }

    /**
     * The key never leaves the server except inside the editor URL; snapshotById holds the per-row
     * updatedAt that later diffs and writes compare against.
     */
    private record ActiveSession(
            String sessionId,
            SecretKey aesKey,
            Map<Long, SnapshotRow> snapshotById,
            long expiresAt
    ) {
    }

    private record SnapshotRow(String name, @Nullable Boolean premium, boolean forcePasswordChange, long updatedAt) {
    }

    /**
     * Sessions leave this map on expiry or when confirmAndApply consumes them.
     */
    private final Map<String, ActiveSession> sessions = new ConcurrentHashMap<>();
    /**
     * At most one plan per actor key; a later prepareApply by the same actor replaces the earlier
     * plan.
     */
    private final Map<String, EditorModels.PendingEditPlan> pendingPlansByActor = new ConcurrentHashMap<>();

    public EditorService(AccountStore accounts, AuditStore audit, LongSupplier clock) {
        this.accounts = accounts;
        this.audit = audit;
        this.clock = clock;
    }

    public CompletableFuture<ExportSessionResult> createSession(
            int page,
            int pageSize,
            String webEditorUrl,
            BytebinClient relay,
            long ttlMillis
    ) {
        // Example: page 0 with size 5000 becomes page 1, size 2000, offset 0; page 3 with size 500
        // gives offset 1000.
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, Math.min(2000, pageSize));
        int offset = (safePage - 1) * safeSize;

        // The count and the page are fetched as separate futures and combined; the total reported
        // is that count, not the page length.
        return accounts.countAccounts().thenCombine(
                accounts.listAccounts(offset, safeSize),
                (total, rows) -> {
                    long now = clock.getAsLong();
                    long expiresAt = now + Math.max(60_000L, ttlMillis);
                    String sessionId = generateSessionId();
                    SecretKey key = EditorCrypto.generateKey();

                    Map<Long, SnapshotRow> snapshot = new HashMap<>();
                    List<EditorModels.EditorAccount> exported = new ArrayList<>(rows.size());
                    for (Account a : rows) {
                        exported.add(EditorModels.EditorAccount.fromAccount(a));
                        // Snapshot values are taken from the same Account objects that are
                        // exported, so the browser and server share one baseline.
                        snapshot.put(a.id(), new SnapshotRow(
                                a.lastName(), a.premium(), a.forcePasswordChange(), a.updatedAt()
                        ));
                    }

                    EditorModels.EditorPayload payload = new EditorModels.EditorPayload(
                            1, sessionId, now, expiresAt, safePage, safeSize, total, exported
                    );
                    String json = GSON.toJson(payload);
                    EditorCrypto.EncryptedEnvelope envelope = EditorCrypto.encrypt(key, json);
                    String envelopeJson = GSON.toJson(envelope);

                    // The session is stored only after the upload completes; if it fails, nothing
                    // is registered and the fresh key is discarded.
                    return relay.upload(envelopeJson).thenApply(blobKey -> {
                        pruneExpired();
                        sessions.put(sessionId, new ActiveSession(sessionId, key, snapshot, expiresAt));
                        String base = webEditorUrl;
                        // A base with no query gets a trailing slash: "/editor" becomes
                        // "/editor/?session=S&code=C#K", while "/e?lang=x" becomes
                        // "/e?lang=x&session=S&code=C#K".
                        if (!base.contains("?") && !base.endsWith("/")) {
                            base += "/";
                        }
                        String sep = base.contains("?") ? "&" : "?";
                        // The key goes after "#" as a URL fragment; the session id and blob key
                        // sit in the query.
                        String fullUrl = base + sep + "session=" + sessionId + "&code=" + blobKey
                                + "#" + EditorCrypto.encodeKey(key);
                        return new ExportSessionResult(
                                sessionId, blobKey, fullUrl, exported.size(), total, expiresAt
                        );
                    });
                }
        ).thenCompose(f -> f);
    }

    /**
     * Downloads an encrypted change blob and returns a plan for admin confirmation.
     * Nothing is applied here; {@link #confirmAndApply} does that separately.
     */
    public CompletableFuture<EditorModels.PendingEditPlan> prepareApply(
            String actorKey,
            String code,
            BytebinClient relay
    ) {
        // The code is the relay key of the change blob; it is stored in the plan but not used to
        // pick the session.
        return relay.download(code).thenCompose(rawEnvelope -> {
            EditorCrypto.EncryptedEnvelope env = GSON.fromJson(rawEnvelope, EditorCrypto.EncryptedEnvelope.class);
            // Gson returns null for empty input, which would otherwise reach decryption.
            if (env == null) {
                throw new IllegalArgumentException("Invalid encrypted payload");
            }
            long now = clock.getAsLong();
            pruneExpired();
            // Sessions are tried by key, not by the code argument, so any live session whose key
            // opens the blob can match.
            DecodedChanges decoded = findAndDecrypt(env, now);
            if (decoded == null) {
                throw new IllegalStateException("No active editor session matches this code (expired or already used)");
            }
            ActiveSession session = decoded.session();
            EditorModels.EditorChanges changes = decoded.changes();
            return buildPlan(session, code, changes).thenApply(plan -> {
                pendingPlansByActor.put(actorKey, plan);
                return plan;
            });
        });
    }

    /**
     * An expired plan is removed lazily when found; a plan expires with its session.
     */
    public EditorModels.@Nullable PendingEditPlan getPendingPlan(String actorKey) {
        EditorModels.PendingEditPlan plan = pendingPlansByActor.get(actorKey);
        if (plan == null || plan.expiresAt() <= clock.getAsLong()) {
            if (plan != null) {
                pendingPlansByActor.remove(actorKey);
            }
            return null;
        }
        return plan;
    }

    /** Applies the pending plan after admin confirmation. One-shot plan; clears pending state. */
    public CompletableFuture<EditorModels.ApplyReport> confirmAndApply(String actorKey, String actorName) {
        // The plan is removed before any check, so it is used up even when the session check below
        // fails, and a second concurrent call finds nothing.
        EditorModels.PendingEditPlan plan = pendingPlansByActor.remove(actorKey);
        if (plan == null || plan.expiresAt() <= clock.getAsLong()) {
            return CompletableFuture.failedFuture(new IllegalStateException("No pending editor changes to apply (or expired)"));
        }
        // Removing the session makes the export one-shot: later blobs encrypted with its key no
        // longer match any session.
        ActiveSession session = sessions.remove(plan.sessionId());
        if (session == null || session.expiresAt() <= clock.getAsLong()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Editor session expired or already applied"));
        }
        // Runs on the common pool and joins each store call in turn, so changes are written one at
        // a time in plan order.
        return CompletableFuture.supplyAsync(() -> {
            int applied = 0;
            int conflicts = 0;
            int updatedCount = 0;
            int deletedCount = 0;
            List<Long> affectedIds = new ArrayList<>();
            List<String> affectedNames = new ArrayList<>();
            // One timestamp is shared by every update and audit record in this run.
            long now = clock.getAsLong();

            for (EditorModels.PlannedChange ch : plan.changes()) {
                boolean ok;
                if (ch.kind() == EditorModels.PlannedChange.ChangeKind.DELETE) {
                    // A false result means the row changed or vanished after planning, and it is
                    // counted as a conflict below.
                    ok = accounts.deleteIfUnchanged(ch.id(), ch.expectedUpdatedAt()).join();
                    if (ok) {
                        deletedCount++;
                        audit.record(now, actorName, "EDITOR_DELETE", ch.name(), "id=" + ch.id()).join();
                    }
                } else {
                    ok = accounts.applyEditorUpdateIfUnchanged(
                            ch.id(),
                            ch.newPremium(),
                            ch.newForcePasswordChange(),
                            ch.expectedUpdatedAt(),
                            now
                    ).join();
                    if (ok) {
                        updatedCount++;
                        audit.record(now, actorName, "EDITOR_UPDATE", ch.name(),
                                "premium=" + ch.newPremium() + ",forcePw=" + ch.newForcePasswordChange()).join();
                    }
                }
                // applied always equals updatedCount plus deletedCount; conflicts here counts
                // write-time failures only, separate from the plan's own conflict list.
                if (ok) {
                    applied++;
                    affectedIds.add(ch.id());
                    affectedNames.add(ch.name());
                } else {
                    conflicts++;
                }
            }
            // Insertion order keeps "updated" before "deleted" in the report.
            Map<String, Integer> breakdown = new LinkedHashMap<>();
            breakdown.put("updated", updatedCount);
            breakdown.put("deleted", deletedCount);
            return new EditorModels.ApplyReport(applied, conflicts, breakdown, List.copyOf(affectedIds), List.copyOf(affectedNames));
        });
    }

    public void pruneExpired() {
        long now = clock.getAsLong();
        // Inclusive like every other expiry check: an entry expiring exactly now is removed.
        sessions.entrySet().removeIf(e -> e.getValue().expiresAt() <= now);
        pendingPlansByActor.entrySet().removeIf(e -> e.getValue().expiresAt() <= now);
    }

    /**
     * Returns the first unexpired session whose key decrypts the envelope and whose session id
     * equals the one inside the decrypted JSON; otherwise null. Tag failures and JSON parse errors
     * are both caught as RuntimeException, so each try costs one decryption attempt.
     */
    private @Nullable DecodedChanges findAndDecrypt(EditorCrypto.EncryptedEnvelope env, long now) {
        for (ActiveSession s : sessions.values()) {
            if (s.expiresAt() <= now) {
                continue;
            }
            try {
                String json = EditorCrypto.decrypt(s.aesKey(), env);
                EditorModels.EditorChanges ch = GSON.fromJson(json, EditorModels.EditorChanges.class);
                if (ch != null && s.sessionId().equals(ch.sessionId())) {
                    return new DecodedChanges(s, ch);
                }
            } catch (RuntimeException ignored) {
                // wrong key for this blob — try next session (or fail after all)
            }
        }
        return null;
    }

    private CompletableFuture<EditorModels.PendingEditPlan> buildPlan(
            ActiveSession session,
            String code,
            EditorModels.EditorChanges changes
    ) {
        return CompletableFuture.supplyAsync(() -> {
            List<EditorModels.PlannedChange> planned = new ArrayList<>();
            List<EditorModels.ConflictEntry> conflicts = new ArrayList<>();
            // Missing lists in the JSON are treated as empty.
            List<Long> deletes = changes.deleteIds() == null ? List.of() : changes.deleteIds();

            // Deletes are planned first so that updates for the same ids can be skipped below;
            // null ids are ignored.
            for (Long id : deletes) {
                if (id == null) {
                    continue;
                }
                // Each id passes three checks in order, each producing its own conflict reason: in
                // the snapshot, still present, and unchanged since export.
                SnapshotRow snap = session.snapshotById().get(id);
                if (snap == null) {
                    conflicts.add(new EditorModels.ConflictEntry(id, "#" + id, "not in exported snapshot"));
                    continue;
                }
                Optional<Account> currentOpt = accounts.findById(id).join();
                if (currentOpt.isEmpty()) {
                    conflicts.add(new EditorModels.ConflictEntry(id, snap.name(), "account already deleted"));
                    continue;
                }
                Account cur = currentOpt.get();
                if (cur.updatedAt() != snap.updatedAt()) {
                    conflicts.add(new EditorModels.ConflictEntry(id, cur.lastName(), "modified since export"));
                    continue;
                }
                // The plan keeps the snapshot's updatedAt as the expected value for the guarded
                // delete.
                planned.add(new EditorModels.PlannedChange(
                        id, cur.lastName(),
                        EditorModels.PlannedChange.ChangeKind.DELETE,
                        cur.premium(), null,
                        cur.forcePasswordChange(), false,
                        snap.updatedAt()
                ));
            }

            List<EditorModels.AccountUpdate> updates = changes.updates() == null ? List.of() : changes.updates();
            for (EditorModels.AccountUpdate u : updates) {
                // An update for an id that is also being deleted is dropped without a conflict
                // entry.
                if (deletes.contains(u.id())) {
                    continue;
                }
                SnapshotRow snap = session.snapshotById().get(u.id());
                if (snap == null) {
                    conflicts.add(new EditorModels.ConflictEntry(u.id(), "#" + u.id(), "not in exported snapshot"));
                    continue;
                }
                Optional<Account> currentOpt = accounts.findById(u.id()).join();
                if (currentOpt.isEmpty()) {
                    conflicts.add(new EditorModels.ConflictEntry(u.id(), snap.name(), "account already deleted"));
                    continue;
                }
                Account cur = currentOpt.get();
                if (cur.updatedAt() != snap.updatedAt()) {
                    conflicts.add(new EditorModels.ConflictEntry(u.id(), cur.lastName(), "modified since export"));
                    continue;
                }
                // Updates equal to the current state are dropped silently, neither planned nor
                // reported as conflicts.
                if (Objects.equals(cur.premium(), u.premium())
                        && cur.forcePasswordChange() == u.forcePasswordChange()) {
                    continue;
                }
                // Example for an account without a password: new premium FALSE gives true; new
                // premium null while the current value is TRUE gives true; new premium TRUE gives
                // false. With a password it is always false.
                boolean warningNoPassword = !cur.hasPassword()
                        && (Boolean.FALSE.equals(u.premium())
                        || (u.premium() == null && Boolean.TRUE.equals(cur.premium())));
                planned.add(new EditorModels.PlannedChange(
                        u.id(), cur.lastName(),
                        EditorModels.PlannedChange.ChangeKind.UPDATE,
                        cur.premium(), u.premium(),
                        cur.forcePasswordChange(), u.forcePasswordChange(),
                        snap.updatedAt(), warningNoPassword
                ));
            }

            // The plan's expiry is the session's expiry, so both lapse together.
            return new EditorModels.PendingEditPlan(session.sessionId(), code, planned, conflicts, session.expiresAt());
        });
    }

    /**
     * 12 random bytes encode to 16 unpadded URL-safe Base64 characters.
     */
    private static String generateSessionId() {
        byte[] b = new byte[12];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private record DecodedChanges(ActiveSession session, EditorModels.EditorChanges changes) {
    }
}
