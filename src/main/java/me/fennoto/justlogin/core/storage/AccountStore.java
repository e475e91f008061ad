/*
 * Stores and loads player accounts in one SQL table, with each public method returning a
 * CompletableFuture from the shared Database's supply helper. Reads go through findOne or
 * listAccounts and map, which turns a row into an Account. Rename, merge and the imported premium
 * switch run inside Database.transaction so their checks and writes share one transaction. The
 * CAS-style methods (TOTP step, recovery code, editor updates, conditional delete) put their guard
 * in the WHERE clause and report success by affected-row count, so callers learn whether their
 * write won.
 */
package me.fennoto.justlogin.core.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.HashAlgorithm;

import org.jspecify.annotations.Nullable;

/** Async account persistence. */
public final class AccountStore {

	/**
	 * Resolved once when the class loads; every statement below concatenates this name, so the
	 * whole class works against one table.
	 */
	private static final String TABLE = Migrations.table("accounts");

	/**
	 * map reads each of these columns by name, so a column added to map must also be added here or
	 * the lookup fails at runtime. insert writes none of the email, recovery or skin columns;
	 * those are filled by later UPDATEs.
	 */
	private static final String SELECT_COLS = "id, name_lower, last_name, game_uuid, premium_uuid, " +
		"password_hash, hash_algo, premium, premium_pending, totp_secret, totp_last_step, " +
		"force_password_change, registered_at, last_login_at, last_ip_hash, updated_at, " +
		"email, recovery_code_hash, recovery_expires_at, " +
		"skin_owner, skin_value, skin_signature, skin_updated_at";

	private final Database db;

	/**
	 * The Database is only stored here; each method hands its SQL work to db.supply and returns
	 * that future.
	 */
	public AccountStore(Database db) {
		this.db = db;
	}

	/**
	 * Each finder binds one key and returns the first matching row, or empty if none matches.
	 */
	public CompletableFuture<Optional<Account>> findById(long id) {
		return db.supply(c -> findOne(c, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE id = ?",
			ps -> ps.setLong(1, id)));
	}

	/**
	 * The key is bound exactly as given and is not lowercased here, so callers must pass the
	 * already-lowercased name to match name_lower.
	 */
	public CompletableFuture<Optional<Account>> findByNameLower(String nameLower) {
		return db.supply(c -> findOne(c, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE name_lower = ?",
			ps -> ps.setString(1, nameLower)));
	}

	public CompletableFuture<Optional<Account>> findByGameUuid(UUID gameUuid) {
		return db.supply(c -> findOne(c, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE game_uuid = ?",
			ps -> ps.setString(1, gameUuid.toString())));
	}

	public CompletableFuture<Optional<Account>> findByPremiumUuid(UUID premiumUuid) {
		return db.supply(c -> findOne(c, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE premium_uuid = ?",
			ps -> ps.setString(1, premiumUuid.toString())));
	}

	/**
	 * TOTP starts absent with last step -1, the force-password flag is off, and registered_at,
	 * last_login_at and updated_at all get the same now. The returned Account is built from these
	 * inputs plus the generated id, not read back from the table.
	 */
	public CompletableFuture<Account> createAccount(String nameLower, String lastName, UUID gameUuid,
													@Nullable UUID premiumUuid, @Nullable String passwordHash,
													HashAlgorithm hashAlgo, @Nullable Boolean premium,
													boolean premiumPending, long now, @Nullable String lastIpHash) {
		return db.supply(c -> insert(c, nameLower, lastName, gameUuid, premiumUuid, passwordHash, hashAlgo, premium,
			premiumPending, null, -1L, false, now, now, lastIpHash, now));
	}

	/**
	 * Imports an account row verbatim. Returns {@code false} if the name, game UUID or premium UUID
	 * already exists — never overwrites.
	 */
	public CompletableFuture<Boolean> importIfAbsent(String nameLower, String lastName, UUID gameUuid,
	                                                 @Nullable UUID premiumUuid, @Nullable String passwordHash,
	                                                 HashAlgorithm hashAlgo, @Nullable Boolean premium,
	                                                 long registeredAt, long lastLoginAt,
	                                                 @Nullable String lastIpHash, long now) {
		// Delegates with no TOTP secret and no e-mail.
		return importIfAbsent(nameLower, lastName, gameUuid, premiumUuid, passwordHash, hashAlgo, premium,
			null, null, registeredAt, lastLoginAt, lastIpHash, now);
	}

	/**
	 * Imports an account row verbatim, including optional (already encrypted) TOTP secret and e-mail.
	 * Returns {@code false} on name/UUID collision — never overwrites.
	 */
	public CompletableFuture<Boolean> importIfAbsent(String nameLower, String lastName, UUID gameUuid,
	                                                 @Nullable UUID premiumUuid, @Nullable String passwordHash,
	                                                 HashAlgorithm hashAlgo, @Nullable Boolean premium,
	                                                 @Nullable String encryptedTotpSecret, @Nullable String email,
	                                                 long registeredAt, long lastLoginAt,
	                                                 @Nullable String lastIpHash, long now) {
		return db.supply(c -> {
			// One query checks both the name and the game UUID, so a clash on either one rejects
			// the import.
			if (findOne(c, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE name_lower = ? OR game_uuid = ?",
				ps -> { ps.setString(1, nameLower); ps.setString(2, gameUuid.toString()); }).isPresent()) {
				return false;
			}
			// A null premium UUID skips this check, since there is nothing to clash on.
			if (premiumUuid != null && findOne(c, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE premium_uuid = ?",
				ps -> ps.setString(1, premiumUuid.toString())).isPresent()) return false;
			// Imported rows start with premium_pending off, TOTP last step -1 and no forced
			// password change, while keeping the source's registration and login times.
			Account created = insert(c, nameLower, lastName, gameUuid, premiumUuid, passwordHash, hashAlgo,
				premium, false, encryptedTotpSecret, -1L, false, registeredAt, lastLoginAt, lastIpHash, now);
			// insert has no email column, so a non-blank e-mail is written by a second UPDATE on
			// the new id; null or blank leaves it empty.
			if (email != null && !email.isBlank()) {
				try (PreparedStatement ps = c.prepareStatement("UPDATE " + TABLE + " SET email = ? WHERE id = ?")) {
					ps.setString(1, email);
					ps.setLong(2, created.id());
					ps.executeUpdate();
				}
			}
			return true;
		});
	}

	/**
	 * Marks an imported account as premium with the given Mojang UUID. Fails if another account already
	 * owns that premium UUID; the game UUID is only switched when requested and not taken by another account.
	 */
	public CompletableFuture<Boolean> applyImportedFastLoginPremium(long id, UUID mojangUuid,
	                                                                boolean setGameUuidToMojang, String nameLower,
	                                                                String lastName, long now) {
		// Runs in a transaction so the collision lookups and the UPDATE see one consistent state.
		return db.supply(c -> Database.transaction(c, tx -> {
			Optional<Account> premCollision = findOne(tx, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE premium_uuid = ?",
				ps -> ps.setString(1, mojangUuid.toString()));
			// A row that already holds this premium UUID is fine only if it is this account
			// itself.
			if (premCollision.isPresent() && premCollision.get().id() != id) return false;
			// If another account already owns the Mojang UUID as its game UUID, the premium switch
			// still happens but game_uuid is left unchanged.
			boolean canSetGameUuid = setGameUuidToMojang;
			if (canSetGameUuid) {
				Optional<Account> gameCollision = findOne(tx, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE game_uuid = ?",
					ps -> ps.setString(1, mojangUuid.toString()));
				if (gameCollision.isPresent() && gameCollision.get().id() != id) canSetGameUuid = false;
			}
			// Both statement shapes set premium to 1, clear premium_pending and overwrite the name
			// fields; only the first also rewrites game_uuid.
			String sql = canSetGameUuid
				? "UPDATE " + TABLE + " SET premium = 1, premium_pending = 0, game_uuid = ?, premium_uuid = ?, " +
					"name_lower = ?, last_name = ?, updated_at = ? WHERE id = ?"
				: "UPDATE " + TABLE + " SET premium = 1, premium_pending = 0, premium_uuid = ?, " +
					"name_lower = ?, last_name = ?, updated_at = ? WHERE id = ?";
			try (PreparedStatement ps = tx.prepareStatement(sql)) {
				// Placeholder positions shift with the chosen statement: with the game UUID, the
				// id ends up bound to index 6; without it, to index 5.
				int idx = 1;
				if (canSetGameUuid) ps.setString(idx++, mojangUuid.toString());
				ps.setString(idx++, mojangUuid.toString());
				ps.setString(idx++, nameLower);
				ps.setString(idx++, lastName);
				ps.setLong(idx++, now);
				ps.setLong(idx, id);
				// False when no row has this id.
				return ps.executeUpdate() > 0;
			}
		}));
	}

	/**
	 * Also clears force_password_change. The algorithm is stored by enum name and read back
	 * through HashAlgorithm.fromDb in map.
	 */
	public CompletableFuture<Void> updatePasswordAndClearForce(long id, String hash, HashAlgorithm algo, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET password_hash = ?, hash_algo = ?, force_password_change = 0, updated_at = ? WHERE id = ?")) {
				ps.setString(1, hash);
				ps.setString(2, algo.name());
				ps.setLong(3, now);
				ps.setLong(4, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * Unlike updatePasswordAndClearForce, this leaves force_password_change as it is.
	 */
	public CompletableFuture<Void> updatePasswordHashOnly(long id, String hash, HashAlgorithm algo, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET password_hash = ?, hash_algo = ?, updated_at = ? WHERE id = ?")) {
				ps.setString(1, hash);
				ps.setString(2, algo.name());
				ps.setLong(3, now);
				ps.setLong(4, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * A null ipHash overwrites the stored IP hash with SQL NULL rather than keeping the old one.
	 */
	public CompletableFuture<Void> updateLoginSuccess(long id, String lastName, @Nullable String ipHash, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET last_name = ?, last_login_at = ?, last_ip_hash = ?, updated_at = ? WHERE id = ?")) {
				ps.setString(1, lastName);
				ps.setLong(2, now);
				if (ipHash == null) ps.setNull(3, java.sql.Types.VARCHAR);
				else ps.setString(3, ipHash);
				ps.setLong(4, now);
				ps.setLong(5, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	public CompletableFuture<Void> setPremiumPending(long id, boolean pending, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET premium_pending = ?, updated_at = ? WHERE id = ?")) {
				ps.setInt(1, pending ? 1 : 0);
				ps.setLong(2, now);
				ps.setLong(3, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * Sets premium and the names without checking whether another row already holds premiumUuid;
	 * applyImportedFastLoginPremium is the variant that checks.
	 */
	public CompletableFuture<Void> confirmPremium(long id, UUID premiumUuid, String nameLower, String lastName, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET premium = 1, premium_pending = 0, premium_uuid = ?, " +
					"name_lower = ?, last_name = ?, updated_at = ? WHERE id = ?")) {
				ps.setString(1, premiumUuid.toString());
				ps.setString(2, nameLower);
				ps.setString(3, lastName);
				ps.setLong(4, now);
				ps.setLong(5, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * premium is three-state: null stores SQL NULL, which map reads back as null rather than
	 * false.
	 */
	public CompletableFuture<Void> setPremiumStatus(long id, @Nullable Boolean premium, boolean pending, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET premium = ?, premium_pending = ?, updated_at = ? WHERE id = ?")) {
				if (premium == null) ps.setNull(1, java.sql.Types.INTEGER);
				else ps.setInt(1, premium ? 1 : 0);
				ps.setInt(2, pending ? 1 : 0);
				ps.setLong(3, now);
				ps.setLong(4, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	// ---- TOTP -------------------------------------------------------------

	public CompletableFuture<Void> setTotpSecret(long id, @Nullable String encryptedSecret, long lastStep, long now) {
		// Passing null removes the secret. lastStep is stored as given, and new rows start at -1,
		// so any step of 0 or more passes tryAdvanceTotpStep afterwards.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET totp_secret = ?, totp_last_step = ?, updated_at = ? WHERE id = ?")) {
				if (encryptedSecret == null) ps.setNull(1, java.sql.Types.VARCHAR);
				else ps.setString(1, encryptedSecret);
				ps.setLong(2, lastStep);
				ps.setLong(3, now);
				ps.setLong(4, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	public CompletableFuture<Void> updateTotpLastStep(long id, long step, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET totp_last_step = ?, updated_at = ? WHERE id = ?")) {
				ps.setLong(1, step);
				ps.setLong(2, now);
				ps.setLong(3, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * Atomically advances {@code totp_last_step} only if the stored value is still below {@code step}
	 * (compare-and-swap), so the same code cannot be accepted twice.
	 * Returns true iff this caller won the CAS.
	 */
	public CompletableFuture<Boolean> tryAdvanceTotpStep(long id, long step, long now) {
		// Example: with 100 stored, a call with step 100 matches no row and returns false, while
		// step 101 updates one row and returns true. Two concurrent calls with the same step
		// cannot both succeed, because the second no longer satisfies the condition.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET totp_last_step = ?, updated_at = ? " +
					"WHERE id = ? AND totp_last_step < ?")) {
				ps.setLong(1, step);
				ps.setLong(2, now);
				ps.setLong(3, id);
				ps.setLong(4, step);
				return ps.executeUpdate() == 1;
			}
		});
	}

	/**
	 * Atomically clears the stored recovery-code hash if it equals the expected one and has not yet
	 * expired (compare-and-swap). Returns true iff this caller won the CAS.
	 */
	public CompletableFuture<Boolean> tryConsumeRecoveryCode(long id, String expectedCodeHash, long now) {
		// Expiry is inclusive: a code expiring at 500 is accepted at now 500 and rejected at 501.
		// A successful consume also sets the expiry to 0, so a replay matches nothing.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET recovery_code_hash = NULL, recovery_expires_at = 0, updated_at = ? " +
					"WHERE id = ? AND recovery_code_hash = ? AND recovery_expires_at >= ?")) {
				ps.setLong(1, now);
				ps.setLong(2, id);
				ps.setString(3, expectedCodeHash);
				ps.setLong(4, now);
				return ps.executeUpdate() == 1;
			}
		});
	}

	/** True if at least one account is currently marked premium with a premium UUID. */
	public CompletableFuture<Boolean> hasAnyPremiumAccount() {
		// LIMIT 1 stops at the first match; the result is just whether any row came back.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"SELECT 1 FROM " + TABLE + " WHERE premium = 1 AND premium_uuid IS NOT NULL LIMIT 1");
				 ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		});
	}

	/** Number of accounts whose most recent stored login IP matches the supplied hash. */
	public CompletableFuture<Integer> countByIpHash(String ipHash) {
		// An exact match on the stored hash; 0 is returned when the count query yields no row.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"SELECT COUNT(*) FROM " + TABLE + " WHERE last_ip_hash = ?")) {
				ps.setString(1, ipHash);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getInt(1) : 0;
				}
			}
		});
	}

	public CompletableFuture<Void> setForcePasswordChange(long id, boolean force, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET force_password_change = ?, updated_at = ? WHERE id = ?")) {
				ps.setInt(1, force ? 1 : 0);
				ps.setLong(2, now);
				ps.setLong(3, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * True if at least one row was removed.
	 */
	public CompletableFuture<Boolean> deleteById(long id) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE id = ?")) {
				ps.setLong(1, id);
				return ps.executeUpdate() > 0;
			}
		});
	}

	/**
	 * The write applies only if updated_at still equals the value the editor read, so a row
	 * changed in between, or deleted, makes this return false. premium_pending is always cleared
	 * here.
	 */
	public CompletableFuture<Boolean> applyEditorUpdateIfUnchanged(long id, @Nullable Boolean premium,
	                                                               boolean forcePasswordChange, long expectedUpdatedAt,
	                                                               long newUpdatedAt) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET premium = ?, premium_pending = 0, force_password_change = ?, " +
					"updated_at = ? WHERE id = ? AND updated_at = ?")) {
				if (premium == null) ps.setNull(1, java.sql.Types.INTEGER);
				else ps.setInt(1, premium ? 1 : 0);
				ps.setInt(2, forcePasswordChange ? 1 : 0);
				ps.setLong(3, newUpdatedAt);
				ps.setLong(4, id);
				ps.setLong(5, expectedUpdatedAt);
				return ps.executeUpdate() > 0;
			}
		});
	}

	/**
	 * Same guard as applyEditorUpdateIfUnchanged: nothing is deleted if the row changed since
	 * expectedUpdatedAt was read.
	 */
	public CompletableFuture<Boolean> deleteIfUnchanged(long id, long expectedUpdatedAt) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE id = ? AND updated_at = ?")) {
				ps.setLong(1, id);
				ps.setLong(2, expectedUpdatedAt);
				return ps.executeUpdate() > 0;
			}
		});
	}

	/**
	 * Paging is ordered by id so pages stay stable as rows are added.
	 */
	public CompletableFuture<List<Account>> listAccounts(int offset, int limit) {
		return db.supply(c -> {
			List<Account> list = new ArrayList<>();
			try (PreparedStatement ps = c.prepareStatement(
				"SELECT " + SELECT_COLS + " FROM " + TABLE + " ORDER BY id ASC LIMIT ? OFFSET ?")) {
				// Out-of-range input is clamped: limit 0 becomes 1 and offset -5 becomes 0, so the
				// first row is returned.
				ps.setInt(1, Math.max(1, limit));
				ps.setInt(2, Math.max(0, offset));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) list.add(map(rs));
				}
			}
			return list;
		});
	}

	/**
	 * Returned as a Long; 0 when the count query yields no row.
	 */
	public CompletableFuture<Long> countAccounts() {
		return db.supply(c -> {
			try (Statement st = c.createStatement();
				 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + TABLE)) {
				return rs.next() ? rs.getLong(1) : 0L;
			}
		});
	}

	public CompletableFuture<List<String>> suggestNames(String prefixLower, int limit) {
		// A null prefix is treated as empty, and the prefix is trimmed and lowercased with
		// Locale.ROOT so it compares against name_lower.
		final String safePrefix = prefixLower == null ? "" : prefixLower.trim().toLowerCase(Locale.ROOT);
		// The limit is clamped to 1..100, so 500 becomes 100 and 0 becomes 1.
		final int safeLimit = Math.max(1, Math.min(100, limit));
		return db.supply(c -> {
			List<String> names = new ArrayList<>();
			// With an empty prefix there is no LIKE clause, so the limit is bound at index 1
			// instead of 2.
			String sql = safePrefix.isEmpty()
				? "SELECT last_name FROM " + TABLE + " ORDER BY name_lower ASC LIMIT ?"
				: "SELECT last_name FROM " + TABLE + " WHERE name_lower LIKE ? ORDER BY name_lower ASC LIMIT ?";
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				if (safePrefix.isEmpty()) {
					ps.setInt(1, safeLimit);
				} else {
					// A '%' or '_' inside the prefix acts as a LIKE wildcard in SQL; the
					// startsWith check in the loop then keeps only literal prefix matches.
					ps.setString(1, safePrefix + "%");
					ps.setInt(2, safeLimit);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String n = rs.getString(1);
						// The filter tests the lowercased last_name, not name_lower, so a row
						// whose display name no longer starts with the prefix is dropped and fewer
						// than the limit may come back.
						if (n != null && n.toLowerCase(Locale.ROOT).startsWith(safePrefix)) names.add(n);
					}
				}
			}
			return names;
		});
	}

	/**
	 * Changing the e-mail also clears any pending recovery code and sets its expiry to 0, so a
	 * code issued for the old address can no longer pass tryConsumeRecoveryCode.
	 */
	public CompletableFuture<Void> setEmail(long id, @Nullable String email, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET email = ?, recovery_code_hash = NULL, recovery_expires_at = 0, updated_at = ? WHERE id = ?")) {
				if (email == null) ps.setNull(1, java.sql.Types.VARCHAR);
				else ps.setString(1, email);
				ps.setLong(2, now);
				ps.setLong(3, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * A null codeHash stores SQL NULL, which the equality test in tryConsumeRecoveryCode never
	 * matches.
	 */
	public CompletableFuture<Void> setRecoveryCode(long id, @Nullable String codeHash, long expiresAt, long now) {
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET recovery_code_hash = ?, recovery_expires_at = ?, updated_at = ? WHERE id = ?")) {
				if (codeHash == null) ps.setNull(1, java.sql.Types.VARCHAR);
				else ps.setString(1, codeHash);
				ps.setLong(2, expiresAt);
				ps.setLong(3, now);
				ps.setLong(4, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	public CompletableFuture<Boolean> renameAccount(long id, String newNameLower, String newLastName, long now) {
		// The collision check, the rename and the session cleanup share one transaction.
		return db.supply(c -> Database.transaction(c, tx -> {
			Optional<Account> collision = findOne(tx, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE name_lower = ?",
				ps -> ps.setString(1, newNameLower));
			// A match on this account's own id is allowed, so a rename that only changes
			// capitalization of last_name succeeds.
			if (collision.isPresent() && collision.get().id() != id) return false;
			int updated;
			try (PreparedStatement ps = tx.prepareStatement(
				"UPDATE " + TABLE + " SET name_lower = ?, last_name = ?, updated_at = ? WHERE id = ?")) {
				ps.setString(1, newNameLower);
				ps.setString(2, newLastName);
				ps.setLong(3, now);
				ps.setLong(4, id);
				updated = ps.executeUpdate();
			}
			// Session rows for the account are deleted even when the UPDATE touched no row; the
			// return value reflects only the rename.
			try (PreparedStatement ps = tx.prepareStatement(
				"DELETE FROM " + Migrations.table("sessions") + " WHERE account_id = ?")) {
				ps.setLong(1, id);
				ps.executeUpdate();
			}
			return updated > 0;
		}));
	}

	/**
	 * Merges {@code sourceId} into {@code targetId}. Values of the target win; credentials and metadata
	 * are taken from the source where the target's value is missing. Backup codes move to the target
	 * when its TOTP is taken from the source, and the source row is deleted.
	 * Returns the merged target record, or empty if either account is missing.
	 */
	public CompletableFuture<Optional<Account>> mergeAccounts(long sourceId, long targetId, long now) {
		// Merging an account into itself returns empty without touching the database.
		if (sourceId == targetId) return CompletableFuture.completedFuture(Optional.empty());
		return db.supply(c -> Database.transaction(c, tx -> {
			Optional<Account> srcOpt = findOne(tx, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE id = ?",
				ps -> ps.setLong(1, sourceId));
			Optional<Account> dstOpt = findOne(tx, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE id = ?",
				ps -> ps.setLong(1, targetId));
			// If either row is missing, the transaction returns before any write.
			if (srcOpt.isEmpty() || dstOpt.isEmpty()) return Optional.empty();
			Account src = srcOpt.get();
			Account dst = dstOpt.get();

			// Resolve merged values
			UUID mergedPremiumUuid = dst.premiumUuid() != null ? dst.premiumUuid() : src.premiumUuid();
			// TRUE wins if either side is TRUE; otherwise the target's value is kept. For example,
			// target FALSE with source null gives FALSE, and target null with source FALSE gives
			// null.
			Boolean mergedPremium = Boolean.TRUE.equals(dst.premium()) ? Boolean.TRUE :
				(Boolean.TRUE.equals(src.premium()) ? Boolean.TRUE : dst.premium());
			// Pending survives only while merged premium is still undecided (null).
			boolean mergedPending = mergedPremium == null && (dst.premiumPending() || src.premiumPending());
			// Hash and algorithm come from the same account, so the stored hash is always read
			// with its own algorithm.
			String mergedPwHash = dst.hasPassword() ? dst.passwordHash() : src.passwordHash();
			HashAlgorithm mergedAlgo = dst.hasPassword() ? dst.hashAlgo() : src.hashAlgo();
			// Secret and last step move as a pair, so replay protection continues from the step
			// that belongs to that secret.
			boolean transferTotp = !dst.hasTotp() && src.hasTotp();
			String mergedTotp = transferTotp ? src.totpSecretEncrypted() : dst.totpSecretEncrypted();
			long mergedTotpStep = transferTotp ? src.totpLastStep() : dst.totpLastStep();
			String mergedEmail = dst.email() != null ? dst.email() : src.email();
			// All four skin fields come from one side, so owner, value, signature and timestamp
			// never mix between accounts.
			boolean transferSkin = !dst.hasCustomSkin() && src.hasCustomSkin();
			String mergedSkinOwner = transferSkin ? src.skinOwner() : dst.skinOwner();
			String mergedSkinValue = transferSkin ? src.skinValue() : dst.skinValue();
			String mergedSkinSig = transferSkin ? src.skinSignature() : dst.skinSignature();
			long mergedSkinAt = transferSkin ? src.skinUpdatedAt() : dst.skinUpdatedAt();
			// The merged row keeps the earlier registration and the later login of the two.
			long earliestReg = Math.min(dst.registeredAt(), src.registeredAt());
			long latestLogin = Math.max(dst.lastLoginAt(), src.lastLoginAt());

			// Re-home backup codes if we're taking over TOTP from source
			if (transferTotp) {
				try (PreparedStatement ps = tx.prepareStatement(
					"UPDATE " + Migrations.table("backup_codes") + " SET account_id = ? WHERE account_id = ?")) {
					ps.setLong(1, targetId);
					ps.setLong(2, sourceId);
					ps.executeUpdate();
				}
			}

			// Drop source row before writing merged values
			try (PreparedStatement ps = tx.prepareStatement("DELETE FROM " + TABLE + " WHERE id = ?")) {
				ps.setLong(1, sourceId);
				ps.executeUpdate();
			}
			// The target's name, game UUID, IP hash, force flag and recovery fields are not in
			// this statement and stay as they were.
			try (PreparedStatement ps = tx.prepareStatement(
				"UPDATE " + TABLE + " SET premium_uuid = ?, password_hash = ?, hash_algo = ?, " +
					"premium = ?, premium_pending = ?, totp_secret = ?, totp_last_step = ?, " +
					"email = ?, skin_owner = ?, skin_value = ?, skin_signature = ?, skin_updated_at = ?, " +
					"registered_at = ?, last_login_at = ?, updated_at = ? WHERE id = ?")) {
				if (mergedPremiumUuid == null) ps.setNull(1, java.sql.Types.VARCHAR);
				else ps.setString(1, mergedPremiumUuid.toString());
				if (mergedPwHash == null) ps.setNull(2, java.sql.Types.VARCHAR);
				else ps.setString(2, mergedPwHash);
				ps.setString(3, mergedAlgo.name());
				if (mergedPremium == null) ps.setNull(4, java.sql.Types.INTEGER);
				else ps.setInt(4, mergedPremium ? 1 : 0);
				ps.setInt(5, mergedPending ? 1 : 0);
				if (mergedTotp == null) ps.setNull(6, java.sql.Types.VARCHAR);
				else ps.setString(6, mergedTotp);
				ps.setLong(7, mergedTotpStep);
				if (mergedEmail == null) ps.setNull(8, java.sql.Types.VARCHAR);
				else ps.setString(8, mergedEmail);
				if (mergedSkinOwner == null) ps.setNull(9, java.sql.Types.VARCHAR);
				else ps.setString(9, mergedSkinOwner);
				if (mergedSkinValue == null) ps.setNull(10, java.sql.Types.VARCHAR);
				else ps.setString(10, mergedSkinValue);
				if (mergedSkinSig == null) ps.setNull(11, java.sql.Types.VARCHAR);
				else ps.setString(11, mergedSkinSig);
				ps.setLong(12, mergedSkinAt);
				ps.setLong(13, earliestReg);
				ps.setLong(14, latestLogin);
				ps.setLong(15, now);
				ps.setLong(16, targetId);
				ps.executeUpdate();
			}
			// Re-read inside the transaction so the caller gets the row exactly as stored.
			return findOne(tx, "SELECT " + SELECT_COLS + " FROM " + TABLE + " WHERE id = ?",
				ps -> ps.setLong(1, targetId));
		}));
	}

	/** Persists the player's custom-skin textures payload. */
	public CompletableFuture<Void> updateCustomSkin(long id, String skinOwner, String skinValue,
													String skinSignature, long now) {
		// Each skin field is written with setString as given; skin_updated_at and updated_at both
		// get now.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET skin_owner = ?, skin_value = ?, skin_signature = ?, " +
					"skin_updated_at = ?, updated_at = ? WHERE id = ?")) {
				ps.setString(1, skinOwner);
				ps.setString(2, skinValue);
				ps.setString(3, skinSignature);
				ps.setLong(4, now);
				ps.setLong(5, now);
				ps.setLong(6, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/** Wipes any stored custom-skin payload. */
	public CompletableFuture<Void> clearCustomSkin(long id, long now) {
		// skin_updated_at is set to now rather than cleared, so the time of the wipe is kept.
		return db.supply(c -> {
			try (PreparedStatement ps = c.prepareStatement(
				"UPDATE " + TABLE + " SET skin_owner = NULL, skin_value = NULL, skin_signature = NULL, " +
					"skin_updated_at = ?, updated_at = ? WHERE id = ?")) {
				ps.setLong(1, now);
				ps.setLong(2, now);
				ps.setLong(3, id);
				ps.executeUpdate();
				return null;
			}
		});
	}

	// ---- internals --------------------------------------------------------

	@FunctionalInterface
	private interface Binder {
		/**
		 * Lets callers bind parameters with a lambda that may throw SQLException, which the
		 * standard functional interfaces cannot declare.
		 */
		void bind(PreparedStatement ps) throws SQLException;
	}

	/**
	 * Only the first row of the result is mapped; any further rows are ignored.
	 */
	private static Optional<Account> findOne(Connection c, String sql, Binder binder) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			binder.bind(ps);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? Optional.of(map(rs)) : Optional.empty();
			}
		}
	}

	/**
	 * Binds all 15 placeholders in column order, with nullable values written as typed SQL NULLs.
	 */
	private static Account insert(Connection c, String nameLower, String lastName, UUID gameUuid,
								  @Nullable UUID premiumUuid, @Nullable String passwordHash, HashAlgorithm hashAlgo,
								  @Nullable Boolean premium, boolean premiumPending, @Nullable String totpSecret,
								  long totpLastStep, boolean forcePasswordChange, long registeredAt, long lastLoginAt,
								  @Nullable String lastIpHash, long updatedAt) throws SQLException {
		String sql = "INSERT INTO " + TABLE + " (name_lower, last_name, game_uuid, premium_uuid, password_hash, " +
			"hash_algo, premium, premium_pending, totp_secret, totp_last_step, force_password_change, " +
			"registered_at, last_login_at, last_ip_hash, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, nameLower);
			ps.setString(2, lastName);
			ps.setString(3, gameUuid.toString());
			if (premiumUuid == null) ps.setNull(4, java.sql.Types.VARCHAR);
			else ps.setString(4, premiumUuid.toString());
			if (passwordHash == null) ps.setNull(5, java.sql.Types.VARCHAR);
			else ps.setString(5, passwordHash);
			ps.setString(6, hashAlgo.name());
			if (premium == null) ps.setNull(7, java.sql.Types.INTEGER);
			else ps.setInt(7, premium ? 1 : 0);
			ps.setInt(8, premiumPending ? 1 : 0);
			if (totpSecret == null) ps.setNull(9, java.sql.Types.VARCHAR); else ps.setString(9, totpSecret);
			ps.setLong(10, totpLastStep);
			ps.setInt(11, forcePasswordChange ? 1 : 0);
			ps.setLong(12, registeredAt);
			ps.setLong(13, lastLoginAt);
			if (lastIpHash == null) ps.setNull(14, java.sql.Types.VARCHAR); else ps.setString(14, lastIpHash);
			ps.setLong(15, updatedAt);
			ps.executeUpdate();

			long id;
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// A missing generated key is reported as an SQLException, so no Account is ever
				// built with a made-up id.
				if (!keys.next()) throw new SQLException("Failed to retrieve generated account id");
				id = keys.getLong(1);
			}
			// Built from the inputs and the new id through the shorter Account constructor,
			// without the e-mail, recovery or skin fields.
			return new Account(id, nameLower, lastName, gameUuid, premiumUuid, passwordHash, hashAlgo,
				premium, premiumPending, totpSecret, totpLastStep, forcePasswordChange, registeredAt,
				lastLoginAt, lastIpHash, updatedAt);
		}
	}

	private static Account map(ResultSet rs) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull is what tells undecided (null) apart from
		// false.
		int premInt = rs.getInt("premium");
		Boolean premium = rs.wasNull() ? null : Boolean.valueOf(premInt != 0);
		String premUuidStr = rs.getString("premium_uuid");
		return new Account(
			rs.getLong("id"),
			rs.getString("name_lower"),
			rs.getString("last_name"),
			UUID.fromString(rs.getString("game_uuid")),
			premUuidStr == null ? null : UUID.fromString(premUuidStr),
			rs.getString("password_hash"),
			HashAlgorithm.fromDb(rs.getString("hash_algo")),
			premium,
			rs.getInt("premium_pending") != 0,
			rs.getString("totp_secret"),
			rs.getLong("totp_last_step"),
			rs.getInt("force_password_change") != 0,
			rs.getLong("registered_at"),
			rs.getLong("last_login_at"),
			rs.getString("last_ip_hash"),
			rs.getLong("updated_at"),
			rs.getString("email"),
			rs.getString("recovery_code_hash"),
			rs.getLong("recovery_expires_at"),
			rs.getString("skin_owner"),
			rs.getString("skin_value"),
			rs.getString("skin_signature"),
			rs.getLong("skin_updated_at")
		);
	}
}
