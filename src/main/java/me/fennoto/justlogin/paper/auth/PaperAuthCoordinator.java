/*
 * Runs the login, registration, two-factor and forced password change flows at two points: while a
 * connection is still in the configuration phase (PendingConfigAuth) and after the player has
 * joined (PlayerSession). Each dialog click or chat submission first checks the current phase or
 * state, then claims the op slot with tryBeginOp and calls an asynchronous AuthService method. The
 * completion callback calls endOp first and then branches on the result status. It may finish
 * auth, move to a new phase and show that dialog, reshow the same dialog with an error, or
 * disconnect. Configuration-phase flows end through sessionManager().finishConfigAuth. Play-phase
 * callbacks are moved onto the player's entity thread by the scheduler and finish in
 * completePlayAuth. Configuration dialogs reuse pending.nonce(), while every play dialog binds a
 * fresh nonce.
 */
package me.fennoto.justlogin.paper.auth;

import io.papermc.paper.connection.PlayerConfigurationConnection;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import me.fennoto.justlogin.api.AccountSnapshot;
import me.fennoto.justlogin.api.event.PlayerAuthenticatedEvent;
import me.fennoto.justlogin.api.event.PlayerRegisteredEvent;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.security.PasswordPolicy;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager.AuthState;
import me.fennoto.justlogin.paper.auth.AuthSessionManager.ConfigOutcome;
import me.fennoto.justlogin.paper.auth.AuthSessionManager.ConfigPhase;
import me.fennoto.justlogin.paper.auth.AuthSessionManager.PendingConfigAuth;
import me.fennoto.justlogin.paper.auth.AuthSessionManager.PlayerSession;
import me.fennoto.justlogin.paper.config.Messages;
import me.fennoto.justlogin.paper.dialog.ClickData;
import me.fennoto.justlogin.paper.listener.PlayerLifecycleListener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Keeps no state of its own apart from the context, so one instance can serve every pending
 * connection and player session; all per-player state lives in PendingConfigAuth and
 * PlayerSession.
 */
public final class PaperAuthCoordinator {

    /**
     * The single source for messages, settings, services, the scheduler, the session manager and
     * the dialog UI used by every handler below.
     */
    private final Context ctx;

    public PaperAuthCoordinator(Context ctx) { this.ctx = ctx; }

    // =========================================================================
    //  CONFIG-PHASE: dialog submit/cancel
    // =========================================================================

    public void handleConfigDialogAction(PendingConfigAuth pending, ClickData.Action action, String input, String confirmation) {
        // The whole action, including CANCEL, is ignored unless the pending connection is still a
        // configuration connection.
        if (!(pending.connection() instanceof PlayerConfigurationConnection conn)) return;
        Messages msg = ctx.messages();

        switch (action) {
            case CANCEL -> {
                // The connection is disconnected before the pending auth is finished with a failed
                // outcome, so the kick message is sent while the connection is still held.
                conn.disconnect(msg.component("general.cancelled-kick"));
                ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.failed("cancelled"));
            }
            case LOGIN -> {
                if (pending.phase() != ConfigPhase.LOGIN) return; // stale/replay
                // A false result drops the click with no reply and no dialog. Every async branch
                // below calls endOp in its completion, which pairs with this call, including when
                // an exception occurs.
                if (!pending.tryBeginOp()) return;
                // profileUuid() may be null here (see the null check in REGISTER), so the
                // floodgate check receives whatever the pending auth holds.
                boolean floodgate = ctx.capabilities().isFloodgate(pending.profileUuid());
                ctx.authService().login(pending.username(), input.toCharArray(), pending.ip(), floodgate)
                        .whenComplete((res, ex) -> {
                            // The slot is released before any branching, so a dialog reshown by
                            // this callback can accept the next submission.
                            pending.endOp();
                            if (ex != null) {
                                ctx.logger().warning("Config login error for " + pending.username() + ": " + ex.getMessage());
                                reshowConfig(pending, msg.component("general.internal-error"));
                                return;
                            }
                            // The exception-free result is mapped to the next phase or outcome by
                            // handleConfigPostPassword, which is shared in spirit with the TOTP
                            // mapping below.
                            handleConfigPostPassword(pending, conn, res);
                        });
            }
            case REGISTER -> {
                if (pending.phase() != ConfigPhase.REGISTER) return;
                // The mismatch is caught locally before taking the op slot, so no service call or
                // hashing happens for a typo in the confirmation.
                if (!input.equals(confirmation)) {
                    reshowConfig(pending, msg.component("auth.password-mismatch"));
                    return;
                }
                if (!pending.tryBeginOp()) return;
                // With no profile UUID, the account is keyed by the offline UUID derived from the
                // name. For example, "Steve" gives the name-based UUID of the bytes of
                // "OfflinePlayer:Steve".
                UUID gameUuid = pending.profileUuid() != null ? pending.profileUuid() : offlineUuid(pending.username());
                boolean floodgate = ctx.capabilities().isFloodgate(pending.profileUuid());
                ctx.authService().register(pending.username(), gameUuid, input.toCharArray(), pending.ip(),
                        pending.username(), floodgate)
                        .whenComplete((res, ex) -> {
                            pending.endOp();
                            if (ex != null) {
                                ctx.logger().warning("Config register error for " + pending.username() + ": " + ex.getMessage());
                                reshowConfig(pending, msg.component("general.internal-error"));
                                return;
                            }
                            switch (res.status()) {
                                case SUCCESS -> {
                                    // The dialog is closed before finishing, and the outcome
                                    // carries the "registered" tag, unlike a plain login.
                                    ctx.dialogUi().close(conn.getAudience());
                                    ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.ok(res.account(), "registered"));
                                }
                                case ALREADY_REGISTERED -> {
                                    // The phase switches to LOGIN before reshowing, so
                                    // reshowConfig opens the login dialog and the next LOGIN click
                                    // passes the phase check.
                                    pending.setPhase(ConfigPhase.LOGIN);
                                    reshowConfig(pending, msg.component("auth.already-registered"));
                                }
                                case PASSWORD_POLICY_VIOLATION -> reshowConfig(pending,
                                        policyComponent(res.policyViolation()));
                                case TOO_MANY_ACCOUNTS_PER_IP -> reshowConfig(pending,
                                        msg.component("auth.too-many-accounts-ip"));
                                case RATE_LIMITED -> {
                                    // The retry delay is put into the kick text. For example,
                                    // retryAfterSeconds 30 fills {seconds} with "30". After that
                                    // the pending auth fails with "rate_limited".
                                    conn.disconnect(msg.component("general.rate-limited",
                                            Map.of("seconds", String.valueOf(res.retryAfterSeconds()))));
                                    ctx.sessionManager().finishConfigAuth(pending,
                                            ConfigOutcome.failed("rate_limited"));
                                }
                                case HASHING_BUSY -> reshowConfig(pending, msg.component("general.hashing-busy"));
                                // Any status without its own case, including ones not listed here,
                                // reshows the current dialog with the generic internal error.
                                default -> reshowConfig(pending, msg.component("general.internal-error"));
                            }
                        });
            }
            case TOTP -> {
                if (pending.phase() != ConfigPhase.TOTP) return;
                if (!pending.tryBeginOp()) return;
                ctx.authService().verifyTotp(pending.username(), input.trim(), pending.ip())
                        .whenComplete((res, ex) -> {
                            pending.endOp();
                            if (ex != null) {
                                ctx.logger().warning("Config 2FA error for " + pending.username() + ": " + ex.getMessage());
                                reshowConfig(pending, msg.component("general.internal-error"));
                                return;
                            }
                            handleConfigPostTotp(pending, conn, res);
                        });
            }
            case FORCE_PW -> {
                // Only accepted while the pending auth is in FORCED_PW_CHANGE, which
                // handleConfigPostPassword or handleConfigPostTotp set.
                if (pending.phase() != ConfigPhase.FORCED_PW_CHANGE) return;
                if (!input.equals(confirmation)) {
                    reshowConfig(pending, msg.component("auth.password-mismatch"));
                    return;
                }
                if (!pending.tryBeginOp()) return;
                // Called with null for the current password and true as the last argument, using
                // the username for both name arguments.
                ctx.authService().changePassword(pending.username(), null, input.toCharArray(), pending.ip(),
                        pending.username(), true).whenComplete((res, ex) -> {
                            pending.endOp();
                            if (ex != null) {
                                ctx.logger().warning("Config forced-pw error for " + pending.username() + ": " + ex.getMessage());
                                reshowConfig(pending, msg.component("general.internal-error"));
                                return;
                            }
                            switch (res.status()) {
                                // After a successful change, the account is read again by
                                // lowercase name so that the outcome carries the stored record
                                // rather than the copy held in pending.
                                case SUCCESS -> ctx.accounts().findByNameLower(pending.nameLower()).whenComplete((opt, lookupError) -> {
                                    // opt is null when the lookup failed (lookupError set); the account
                                    // stored when the forced change began is used instead, and
                                    // only if both are missing is the player disconnected.
                                    Account updated = opt != null ? opt.orElse(pending.account()) : pending.account();
                                    if (updated != null) {
                                        // The successful session is recorded before the dialog
                                        // closes and the pending auth finishes with the account.
                                        ctx.authService().recordSuccessfulSession(updated, pending.username(), pending.ip());
                                        ctx.dialogUi().close(conn.getAudience());
                                        ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.ok(updated));
                                    } else {
                                        // Reached only when neither the fresh lookup nor
                                        // pending.account() yields an account. The player is then
                                        // disconnected instead of being let in without one.
                                        conn.disconnect(msg.component("general.internal-error"));
                                        ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.failed("error"));
                                    }
                                });
                                case PASSWORD_POLICY_VIOLATION -> reshowConfig(pending,
                                        policyComponent(res.policyViolation()));
                                case HASHING_BUSY -> reshowConfig(pending, msg.component("general.hashing-busy"));
                                default -> reshowConfig(pending, msg.component("general.internal-error"));
                            }
                        });
            }
            default -> {}
        }
    }

    /**
     * Maps a password-login result for a configuration connection. SUCCESS finishes at once.
     * NEEDS_2FA and NEEDS_PASSWORD_CHANGE store the account on pending and advance the phase, so
     * the next click matches its phase check. NOT_REGISTERED moves to REGISTER. Transient failures
     * reshow the current dialog, and RATE_LIMITED disconnects.
     */
    private void handleConfigPostPassword(PendingConfigAuth pending, PlayerConfigurationConnection conn, AuthService.LoginResult res) {
        Messages msg = ctx.messages();
        switch (res.status()) {
            case SUCCESS -> {
                ctx.dialogUi().close(conn.getAudience());
                ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.ok(res.account()));
            }
            case NEEDS_2FA -> {
                // The account is stored so that the forced-change path can fall back to it if its
                // later lookup fails.
                pending.setAccount(res.account());
                pending.setPhase(ConfigPhase.TOTP);
                // Opened directly with no error and the same nonce, bypassing reshowConfig and its
                // isDone check.
                ctx.dialogUi().showTotpDialog(conn.getAudience(), pending.nonce(), null);
            }
            case NEEDS_PASSWORD_CHANGE -> {
                pending.setAccount(res.account());
                pending.setPhase(ConfigPhase.FORCED_PW_CHANGE);
                ctx.dialogUi().showForcePasswordChangeDialog(conn.getAudience(),
                        ctx.settings().core().minPasswordLength(), pending.nonce(), null);
            }
            case NOT_REGISTERED -> {
                // Setting the phase first makes reshowConfig pick the register dialog, with the
                // not-registered notice as its error.
                pending.setPhase(ConfigPhase.REGISTER);
                reshowConfig(pending, msg.component("auth.not-registered"));
            }
            case INVALID_CREDENTIALS -> reshowConfig(pending, msg.component("auth.wrong-password"));
            case RATE_LIMITED -> {
                conn.disconnect(msg.component("general.rate-limited",
                        Map.of("seconds", String.valueOf(res.retryAfterSeconds()))));
                ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.failed("rate_limited"));
            }
            case HASHING_BUSY -> reshowConfig(pending, msg.component("general.hashing-busy"));
            default -> reshowConfig(pending, msg.component("general.internal-error"));
        }
    }

    /**
     * Maps a TOTP result for a configuration connection in the same way as
     * handleConfigPostPassword. Success finishes with the "2fa" tag, and a required password
     * change moves to FORCED_PW_CHANGE.
     */
    private void handleConfigPostTotp(PendingConfigAuth pending, PlayerConfigurationConnection conn, AuthService.LoginResult res) {
        Messages msg = ctx.messages();
        switch (res.status()) {
            case SUCCESS -> {
                ctx.dialogUi().close(conn.getAudience());
                ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.ok(res.account(), "2fa"));
            }
            case NEEDS_PASSWORD_CHANGE -> {
                pending.setAccount(res.account());
                pending.setPhase(ConfigPhase.FORCED_PW_CHANGE);
                ctx.dialogUi().showForcePasswordChangeDialog(conn.getAudience(),
                        ctx.settings().core().minPasswordLength(), pending.nonce(), null);
            }
            case INVALID_CODE -> reshowConfig(pending, msg.component("totp.invalid-code"));
            case TOTP_DECRYPT_ERROR -> {
                // Logs the name and the admin command that resets 2FA, while the player only sees
                // the decrypt-error text in the reshown dialog.
                ctx.logger().warning("Could not decrypt 2FA secret for " + pending.username()
                        + " (secrets.key rotated/mismatch). An admin can run /jl reset2fa " + pending.username());
                reshowConfig(pending, msg.component("totp.decrypt-error"));
            }
            case RATE_LIMITED -> {
                conn.disconnect(msg.component("general.rate-limited",
                        Map.of("seconds", String.valueOf(res.retryAfterSeconds()))));
                ctx.sessionManager().finishConfigAuth(pending, ConfigOutcome.failed("rate_limited"));
            }
            default -> reshowConfig(pending, msg.component("general.internal-error"));
        }
    }

    /**
     * Shows the dialog for the pending auth's current phase, so callers change the phase first
     * when they want a different dialog. It does nothing once the connection is no longer a
     * configuration connection or the pending future has completed. This keeps a late callback
     * from opening a dialog on a finished auth. A null error shows the dialog without a message.
     */
    private void reshowConfig(PendingConfigAuth pending, @Nullable Component error) {
        if (!(pending.connection() instanceof PlayerConfigurationConnection conn)) return;
        // For example, a submission that completes after the player cancelled finds the future
        // done and returns silently.
        if (pending.future().isDone()) return;
        switch (pending.phase()) {
            case REGISTER -> ctx.dialogUi().showRegisterDialog(conn.getAudience(), pending.username(),
                    ctx.settings().core().minPasswordLength(), pending.nonce(), error);
            case LOGIN -> ctx.dialogUi().showLoginDialog(conn.getAudience(), pending.username(),
                    pending.nonce(), error);
            case TOTP -> ctx.dialogUi().showTotpDialog(conn.getAudience(), pending.nonce(), error);
            case FORCED_PW_CHANGE -> ctx.dialogUi().showForcePasswordChangeDialog(conn.getAudience(),
                    ctx.settings().core().minPasswordLength(), pending.nonce(), error);
            default -> { /* no dialog */ }
        }
    }

    // =========================================================================
    //  PLAY-PHASE: dialog submit/cancel
    // =========================================================================

    public void handlePlayDialogAction(Player player, PlayerSession session, ClickData.Action action, String input, String confirmation) {
        // Entry point for dialog clicks after join. REGISTER, LOGIN and TOTP go to the public
        // submit methods with fromDialog set to true. The chat command path calls the same methods
        // with false. FORCE_PW is handled inline because it has no command path here.
        switch (action) {
            // The kick is scheduled on the player's entity thread instead of being run directly
            // from the click handler.
            case CANCEL -> ctx.scheduler().runForEntity(player,
                    () -> player.kick(ctx.messages().component("general.cancelled-kick")), null);
            case REGISTER -> submitPlayRegister(player, session, input, confirmation, true);
            case LOGIN -> submitPlayLogin(player, session, input, true);
            case TOTP -> submitPlayTotp(player, session, input, true);
            case FORCE_PW -> {
                // Clicks that arrive in any other state are ignored with no reply.
                if (session.state() != AuthState.AWAITING_FORCED_PW_CHANGE) return;
                if (!input.equals(confirmation)) {
                    openPlayDialog(player, session, ctx.messages().component("auth.password-mismatch"));
                    return;
                }
                if (!session.tryBeginOp()) return;
                ctx.authService().changePassword(player.getName(), null, input.toCharArray(), session.ip(),
                        player.getName(), true).whenComplete((res, ex) -> {
                            session.endOp();
                            // endOp runs on the completion thread, and all result handling,
                            // including the exception branch, is moved onto the player's entity
                            // thread.
                            ctx.scheduler().runForEntity(player, () -> {
                                if (ex != null) { openPlayDialog(player, session, ctx.messages().component("general.internal-error")); return; }
                                if (res.status() == AuthService.Status.SUCCESS) {
                                    // The dialog closes before the account lookup, so the player
                                    // gets no dialog while the lookup runs.
                                    ctx.dialogUi().close(player);
                                    ctx.accounts().findByNameLower(session.nameLower()).whenComplete((opt, lookupError) ->
                                            ctx.scheduler().runForEntity(player, () -> {
                                                // The same fallback as in the configuration path.
                                                // Here, though, a null account still completes auth:
                                                // recordSuccessfulSession is skipped, and
                                                // completePlayAuth then sends no proxy message and
                                                // passes a null snapshot to the events.
                                                Account acc = opt != null ? opt.orElse(session.account()) : session.account();
                                                if (acc != null) ctx.authService().recordSuccessfulSession(acc, player.getName(), session.ip());
                                                // The short overload reports the PASSWORD method
                                                // with newlyRegistered false.
                                                completePlayAuth(player, session, acc, "auth.password-changed");
                                            }, null));
                                } else if (res.status() == AuthService.Status.PASSWORD_POLICY_VIOLATION) {
                                    openPlayDialog(player, session, policyComponent(res.policyViolation()));
                                } else {
                                    openPlayDialog(player, session, ctx.messages().component("general.internal-error"));
                                }
                            }, null);
                        });
            }
            default -> {}
        }
    }

    /**
     * Shared by the register dialog and the register command. fromDialog decides whether errors
     * reopen the dialog or go to chat. Checks run in this order: already authenticated, an account
     * known to exist, password mismatch, then a pending captcha. All of them come before the op
     * slot is taken.
     */
    public void submitPlayRegister(Player player, PlayerSession session, String pw, String confirm, boolean fromDialog) {
        Messages msg = ctx.messages();
        if (session.isAuthenticated()) { msg.send(player, "auth.already-logged-in"); return; }
        // These states mean a login already found the account, so registration is refused without
        // a service call.
        if (session.state() == AuthState.AWAITING_LOGIN || session.state() == AuthState.AWAITING_2FA) {
            msg.send(player, "auth.already-registered");
            return;
        }
        if (!pw.equals(confirm)) {
            if (fromDialog) openPlayDialog(player, session, msg.component("auth.password-mismatch"));
            else msg.send(player, "auth.password-mismatch");
            return;
        }
        // While a captcha challenge is pending for this name, registration is blocked and the
        // challenge code is sent again in chat, even when the click came from a dialog.
        CaptchaManager.Challenge pendingCaptcha = ctx.captchaManager().getPending(session.nameLower());
        if (pendingCaptcha != null) {
            msg.send(player, "captcha.required", Map.of("code", pendingCaptcha.code()));
            return;
        }
        if (!session.tryBeginOp()) return;
        // The player's live unique id serves both as the game UUID stored with the account and as
        // the floodgate check.
        boolean floodgate = ctx.capabilities().isFloodgate(player.getUniqueId());
        ctx.authService().register(player.getName(), player.getUniqueId(), pw.toCharArray(), session.ip(),
                player.getName(), floodgate).whenComplete((res, ex) -> {
                    session.endOp();
                    ctx.scheduler().runForEntity(player, () -> {
                        if (ex != null) { msg.send(player, "general.internal-error"); return; }
                        switch (res.status()) {
                            case SUCCESS -> {
                                if (fromDialog) ctx.dialogUi().close(player);
                                // A successful registration counts as a PASSWORD authentication
                                // with newlyRegistered true, so completePlayAuth also fires the
                                // registered event.
                                completePlayAuth(player, session, res.account(), "auth.register-success",
                                        PlayerAuthenticatedEvent.AuthMethod.PASSWORD, true);
                            }
                            case ALREADY_REGISTERED -> {
                                // Switching to AWAITING_LOGIN makes openPlayDialog show the login
                                // dialog instead of the register dialog.
                                session.setState(AuthState.AWAITING_LOGIN);
                                if (fromDialog) openPlayDialog(player, session, msg.component("auth.already-registered"));
                                else msg.send(player, "auth.already-registered");
                            }
                            case PASSWORD_POLICY_VIOLATION -> {
                                // The policy text is built once. The dialog shows it alone, while
                                // chat prepends the configured prefix component.
                                Component err = policyComponent(res.policyViolation());
                                if (fromDialog) openPlayDialog(player, session, err);
                                else player.sendMessage(msg.component("prefix").append(err));
                            }
                            case TOO_MANY_ACCOUNTS_PER_IP -> {
                                if (fromDialog) openPlayDialog(player, session, msg.component("auth.too-many-accounts-ip"));
                                else msg.send(player, "auth.too-many-accounts-ip");
                            }
                            // Rate limiting kicks the player with the retry seconds filled in. For
                            // example, 45 becomes "45".
                            case RATE_LIMITED -> player.kick(msg.component("general.rate-limited",
                                    Map.of("seconds", String.valueOf(res.retryAfterSeconds()))));
                            // In both modes only a chat message is sent, and no dialog is
                            // reopened.
                            case HASHING_BUSY -> msg.send(player, "general.hashing-busy");
                            default -> msg.send(player, "general.internal-error");
                        }
                    }, null);
                });
    }

    /**
     * Shared by the login dialog and the login command. A player already waiting for 2FA gets the
     * 2FA prompt instead of a second password check. A pending captcha blocks the attempt before
     * the op slot is taken.
     */
    public void submitPlayLogin(Player player, PlayerSession session, String pw, boolean fromDialog) {
        Messages msg = ctx.messages();
        if (session.isAuthenticated()) { msg.send(player, "auth.already-logged-in"); return; }
        if (session.state() == AuthState.AWAITING_2FA) { msg.send(player, "auth.prompt-2fa"); return; }
        CaptchaManager.Challenge pendingCaptcha = ctx.captchaManager().getPending(session.nameLower());
        if (pendingCaptcha != null) {
            msg.send(player, "captcha.required", Map.of("code", pendingCaptcha.code()));
            return;
        }
        if (!session.tryBeginOp()) return;
        boolean floodgate = ctx.capabilities().isFloodgate(player.getUniqueId());
        ctx.authService().login(player.getName(), pw.toCharArray(), session.ip(), floodgate)
                .whenComplete((res, ex) -> {
                    session.endOp();
                    ctx.scheduler().runForEntity(player, () -> {
                        if (ex != null) { msg.send(player, "general.internal-error"); return; }
                        switch (res.status()) {
                            case SUCCESS -> {
                                if (fromDialog) ctx.dialogUi().close(player);
                                completePlayAuth(player, session, res.account(), "auth.login-success",
                                        PlayerAuthenticatedEvent.AuthMethod.PASSWORD, false);
                            }
                            case NEEDS_2FA -> {
                                // The account is kept on the session so the 2FA and forced-change
                                // steps can use it. The state is set before the dialog or prompt,
                                // because both choose their content from the state.
                                session.setAccount(res.account());
                                session.setState(AuthState.AWAITING_2FA);
                                if (fromDialog) openPlayDialog(player, session, null);
                                else sendPrompt(player, session);
                                // A Bedrock player who logged in by form gets the 2FA form too.
                                if (!fromDialog && ctx.settings().bedrockCumulusForms()
                                        && ctx.capabilities().isFloodgate(player.getUniqueId())) {
                                    PlayerLifecycleListener.openBedrockForm(ctx, player, session);
                                }
                            }
                            case NEEDS_PASSWORD_CHANGE -> {
                                session.setAccount(res.account());
                                session.setState(AuthState.AWAITING_FORCED_PW_CHANGE);
                                if (fromDialog) openPlayDialog(player, session, null);
                                else sendPrompt(player, session);
                            }
                            case NOT_REGISTERED -> {
                                // Moves the session to AWAITING_REGISTER so the next dialog or
                                // command goes down the registration path.
                                session.setState(AuthState.AWAITING_REGISTER);
                                if (fromDialog) openPlayDialog(player, session, msg.component("auth.not-registered"));
                                else msg.send(player, "auth.not-registered");
                            }
                            case INVALID_CREDENTIALS -> {
                                // Each wrong password is counted for the name using the captcha
                                // settings. A non-null challenge means the threshold was reached
                                // on this failure. Its code then replaces the wrong-password
                                // reply, and no dialog is reopened.
                                CaptchaManager.Challenge triggered = ctx.captchaManager().recordFailure(
                                        session.nameLower(), ctx.settings().captchaEnabled(),
                                        ctx.settings().captchaTriggerAfterFailures(),
                                        ctx.settings().captchaLength(), ctx.settings().captchaExpireSeconds());
                                if (triggered != null) {
                                    msg.send(player, "captcha.required", Map.of("code", triggered.code()));
                                } else if (fromDialog) {
                                    openPlayDialog(player, session, msg.component("auth.wrong-password"));
                                } else {
                                    msg.send(player, "auth.wrong-password");
                                }
                            }
                            case RATE_LIMITED -> player.kick(msg.component("general.rate-limited",
                                    Map.of("seconds", String.valueOf(res.retryAfterSeconds()))));
                            case HASHING_BUSY -> msg.send(player, "general.hashing-busy");
                            default -> msg.send(player, "general.internal-error");
                        }
                    }, null);
                });
    }

    /**
     * Only accepted in AWAITING_2FA, and any other state gets the must-auth-first message. The
     * code is trimmed, so surrounding spaces from chat or dialog input do not fail verification.
     */
    public void submitPlayTotp(Player player, PlayerSession session, String code, boolean fromDialog) {
        Messages msg = ctx.messages();
        if (session.state() != AuthState.AWAITING_2FA) { msg.send(player, "auth.must-auth-first"); return; }
        if (!session.tryBeginOp()) return;
        ctx.authService().verifyTotp(player.getName(), code.trim(), session.ip()).whenComplete((res, ex) -> {
            session.endOp();
            ctx.scheduler().runForEntity(player, () -> {
                if (ex != null) { msg.send(player, "general.internal-error"); return; }
                switch (res.status()) {
                    case SUCCESS -> {
                        if (fromDialog) ctx.dialogUi().close(player);
                        // Reported as PASSWORD_2FA and never as a new registration.
                        completePlayAuth(player, session, res.account(), "auth.login-success",
                                PlayerAuthenticatedEvent.AuthMethod.PASSWORD_2FA, false);
                    }
                    case RATE_LIMITED -> player.kick(msg.component("general.rate-limited",
                            Map.of("seconds", String.valueOf(res.retryAfterSeconds()))));
                    case NEEDS_PASSWORD_CHANGE -> {
                        session.setAccount(res.account());
                        // Moves on to the forced change. The state is set first so that
                        // openPlayDialog or sendPrompt shows the forced-change content.
                        session.setState(AuthState.AWAITING_FORCED_PW_CHANGE);
                        if (fromDialog) openPlayDialog(player, session, null);
                        else sendPrompt(player, session);
                    }
                    case INVALID_CODE -> {
                        if (fromDialog) openPlayDialog(player, session, msg.component("totp.invalid-code"));
                        else msg.send(player, "totp.invalid-code");
                    }
                    case TOTP_DECRYPT_ERROR -> {
                        ctx.logger().warning("Could not decrypt 2FA secret for " + player.getName()
                                + " (secrets.key rotated/mismatch). An admin can run /jl reset2fa " + player.getName());
                        if (fromDialog) openPlayDialog(player, session, msg.component("totp.decrypt-error"));
                        else msg.send(player, "totp.decrypt-error");
                    }
                    default -> msg.send(player, "general.internal-error");
                }
            }, null);
        });
    }

    /** Completes a play-phase auth: clears titles, refreshes commands, caches account, announces. */
    public void completePlayAuth(Player player, PlayerSession session, @Nullable Account acc, String messageKey) {
        // Defaults to the PASSWORD method and not newly registered. It is used by the forced
        // password change completion.
        completePlayAuth(player, session, acc, messageKey,
                PlayerAuthenticatedEvent.AuthMethod.PASSWORD, false);
    }

    /**
     * Finishes a play-phase auth in a fixed order. The captcha is cleared, and the session gets
     * its account and AUTHENTICATED state before any message, proxy notice or event. As a result,
     * listeners of the events below already see the session as authenticated. A null account is
     * accepted: it only skips the proxy notice and yields a null snapshot.
     */
    public void completePlayAuth(Player player, PlayerSession session, @Nullable Account acc, String messageKey,
            PlayerAuthenticatedEvent.AuthMethod method, boolean newlyRegistered) {
        // Clear any pending captcha challenge for this account now that auth succeeded.
        ctx.captchaManager().clear(session.nameLower());
        session.setAccount(acc);
        session.setState(AuthState.AUTHENTICATED);
        // Clears the stored reminder cancel handle now that no more reminders are needed.
        session.setReminderCancel(null);
        player.clearTitle();
        player.updateCommands(); // refresh the available command list
        ctx.messages().send(player, messageKey, Map.of("player", player.getName()));
        // Tell the proxy this backend accepted the player, with the account id.
        if (acc != null) {
            // The proxy message carries the account id, so it is sent only when an account is
            // known.
            ctx.notifyProxyState(player, ProxyTokenSigner.MessageType.BACKEND_AUTH_OK, acc.id());
        }
        // Public API events.
        AccountSnapshot snap = acc != null ? AccountSnapshot.fromAccount(acc) : null;
        // When newlyRegistered is true, the registered event fires before the authenticated event.
        if (newlyRegistered) Bukkit.getPluginManager().callEvent(new PlayerRegisteredEvent(player, snap));
        Bukkit.getPluginManager().callEvent(new PlayerAuthenticatedEvent(player, snap, method));
        // Notices about plugin updates and pending migrations.
        if (ctx.plugin() instanceof JustLogin jl) {
            jl.notifyUpdateIfAvailable(player);
            jl.notifyMigrationsIfAvailable(player);
        }
    }

    /** Opens the correct play-phase dialog for the current state and registers its nonce to the live player. */
    public void openPlayDialog(Player player, PlayerSession session, @Nullable Component error) {
        // Every call makes a new nonce and binds it to the player's UUID before the dialog is
        // shown, so each reopened dialog has its own nonce.
        String nonce = ctx.sessionManager().newNonce();
        ctx.sessionManager().bindPlayDialogNonce(player.getUniqueId(), nonce);
        // The dialog is chosen from the session state, so callers set the state first. For states
        // without a dialog, the nonce is still bound, but nothing is shown.
        switch (session.state()) {
            case AWAITING_REGISTER -> ctx.dialogUi().showRegisterDialog(player, player.getName(),
                    ctx.settings().core().minPasswordLength(), nonce, error);
            case AWAITING_LOGIN -> ctx.dialogUi().showLoginDialog(player, player.getName(), nonce, error);
            case AWAITING_2FA -> ctx.dialogUi().showTotpDialog(player, nonce, error);
            case AWAITING_FORCED_PW_CHANGE -> ctx.dialogUi().showForcePasswordChangeDialog(player,
                    ctx.settings().core().minPasswordLength(), nonce, error);
            default -> { /* no dialog */ }
        }
    }

    /** Chat reminder for the current state, plus a title when title reminders are enabled. */
    public void sendPrompt(Player player, PlayerSession session) {
        Messages msg = ctx.messages();
        // Forced password change gets only the chat prompt, with no title. Authenticated and other
        // states get nothing.
        switch (session.state()) {
            case AWAITING_REGISTER -> {
                msg.send(player, "auth.prompt-register");
                if (ctx.settings().titleReminder()) {
                    player.showTitle(Title.title(msg.component("auth.title-register"),
                            msg.component("auth.subtitle-register")));
                }
            }
            case AWAITING_LOGIN -> {
                msg.send(player, "auth.prompt-login");
                if (ctx.settings().titleReminder()) {
                    player.showTitle(Title.title(msg.component("auth.title-login"),
                            msg.component("auth.subtitle-login")));
                }
            }
            case AWAITING_2FA -> {
                msg.send(player, "auth.prompt-2fa");
                if (ctx.settings().titleReminder()) {
                    player.showTitle(Title.title(msg.component("auth.title-2fa"),
                            msg.component("auth.subtitle-2fa")));
                }
            }
            case AWAITING_FORCED_PW_CHANGE -> msg.send(player, "auth.prompt-forced-pw");
            default -> { /* no reminder */ }
        }
    }

    /* ===================== shared helpers ===================== */

    public Component policyComponent(PasswordPolicy.@Nullable Violation v) {
        // A missing violation falls back to the generic internal-error text instead of throwing in
        // the switch.
        if (v == null) return ctx.messages().component("general.internal-error");
        return switch (v) {
            case BLANK -> ctx.messages().component("policy.blank");
            // The limit comes from the current core settings. For example, a minimum of 8 fills
            // {min} with "8".
            case TOO_SHORT -> ctx.messages().component("policy.too-short",
                    Map.of("min", String.valueOf(ctx.settings().core().minPasswordLength())));
            case TOO_LONG -> ctx.messages().component("policy.too-long",
                    Map.of("max", String.valueOf(ctx.settings().core().maxPasswordLength())));
            case SAME_AS_USERNAME -> ctx.messages().component("policy.same-as-username");
            case COMMON_PASSWORD -> ctx.messages().component("policy.common-password");
        };
    }

    /**
     * Builds a version 3 (MD5, name-based) UUID from "OfflinePlayer:" followed by the exact name
     * in UTF-8, which is the derivation used for offline-mode players. The result is stable for
     * the same name but case-sensitive, so "Steve" and "steve" give different UUIDs.
     */
    public static UUID offlineUuid(String username) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }
}
