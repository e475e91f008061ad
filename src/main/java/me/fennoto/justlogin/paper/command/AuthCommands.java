/*
 * Wires the player-facing authentication commands into Paper's Brigadier registrar and turns each
 * command into a call on the shared plugin Context. Every handler first fetches the Context
 * through readyContext. It then narrows the sender to a Player, and usually to an authenticated
 * session, before either handing the input to the coordinator or starting an asynchronous
 * AuthService call. Async results are passed to ctx.scheduler().runForEntity for the player before
 * any message is sent or the session is changed. Every handler returns 1 to Brigadier whatever the
 * outcome, so success or failure reaches the sender only through messages.
 */
package me.fennoto.justlogin.paper.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Map;

import me.fennoto.justlogin.api.AccountSnapshot;
import me.fennoto.justlogin.api.event.PlayerLoggedOutEvent;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;
import me.fennoto.justlogin.paper.config.Messages;
import me.fennoto.justlogin.paper.config.Settings;
import me.fennoto.justlogin.paper.listener.ProxyMessageListener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Registers the Brigadier commands that drive the auth state machine:
 * <ul>
 *     <li>{@code /login <password>} {@code /l} — full first-factor login</li>
 *     <li>{@code /register <password> <confirm>} {@code /reg} — first-time registration</li>
 *     <li>{@code /logout} — drop the current session and return to the login flow</li>
 *     <li>{@code /changepassword <old> <new>} {@code /changepass} {@code /cp} — change password</li>
 *     <li>{@code /unregister <password>} — permanently delete the account</li>
 *     <li>{@code /2fa setup | confirm | disable | verify} — TOTP lifecycle + the in-session code prompt</li>
 *     <li>{@code /premium} and {@code /cracked [password]} — switch between online and offline authentication</li>
 *     <li>{@code /captcha <code>} — pre-authentication captcha challenge</li>
 * </ul>
 *
 * <p>Each command is registered with a description and a list of aliases via
 * {@code commands.register(node, description, aliases)}.</p>
 */
public final class AuthCommands {

    /**
     * Source of the Context used by every handler, and of the early message set used while that
     * Context is still null.
     */
    private final JustLogin plugin;
    private final ProxyMessageListener proxyMessenger;

    public AuthCommands(JustLogin plugin, ProxyMessageListener proxyMessenger) {
        this.plugin = plugin;
        this.proxyMessenger = proxyMessenger;
    }

    /**
     * Returns the plugin {@link Context}, or {@code null} (after sending the "not ready" message to the sender)
     * while it has not been built yet.
     */
    private @Nullable Context readyContext(CommandSender sender) {
        // The Context can be null while the plugin is still starting. ctx.messages() is not
        // reachable then, so the early message set reports the problem instead.
        Context ctx = plugin.context();
        if (ctx == null) {
            plugin.earlyMessages().send(sender, "error.not-ready");
        }
        return ctx;
    }

    /** Registers all auth commands with the given Paper command registrar. */
    public void register(Commands commands) {
        // A bare /login falls through to the usage message. The greedyString argument takes the
        // whole rest of the input, spaces included, so a password containing spaces reaches
        // handleLogin intact.
        commands.register(
                Commands.literal("login")
                        .requires(s -> hasUsePerm(s.getSender()))
                        .executes(c -> usage(c, "auth.usage-login"))
                        .then(Commands.argument("password", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // The placeholder is offered only while nothing has been
                                    // typed, so the hint disappears as soon as the player starts
                                    // entering the password.
                                    if (b.getRemaining().isEmpty()) b.suggest("<password>");
                                    return b.buildFuture();
                                })
                                .executes(c -> handleLogin(c, StringArgumentType.getString(c, "password"))))
                        .build(),
                "Log in to your account",
                List.of("l"));

        // Password and confirmation share one greedy argument and are split afterwards by
        // splitTwoArgs. Brigadier therefore never rejects a one-word input; the usage message
        // covers that case instead.
        commands.register(
                Commands.literal("register")
                        .requires(s -> hasUsePerm(s.getSender()))
                        .executes(c -> usage(c, "auth.usage-register"))
                        .then(Commands.argument("passwordConfirm", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // Suggestions follow typing progress. An empty input shows
                                    // both placeholders; typing "hunter2" suggests "hunter2
                                    // <confirm>"; once a space is present nothing is suggested.
                                    String rem = b.getRemaining();
                                    if (rem.isEmpty()) {
                                        b.suggest("<password> <confirm>");
                                    } else if (!rem.contains(" ")) {
                                        b.suggest(rem + " <confirm>");
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    // splitTwoArgs returns null for anything with fewer than two
                                    // tokens, which routes back to the same usage message as a
                                    // bare /register.
                                    String[] parts = splitTwoArgs(StringArgumentType.getString(c, "passwordConfirm"));
                                    return parts == null ? usage(c, "auth.usage-register") : handleRegister(c, parts[0], parts[1]);
                                }))
                        .build(),
                "Register a new account",
                List.of("reg"));

        // Takes no argument, so extra text after /logout is rejected by Brigadier rather than
        // reaching handleLogout.
        commands.register(
                Commands.literal("logout")
                        .requires(s -> hasUsePerm(s.getSender()))
                        .executes(this::handleLogout)
                        .build(),
                "Log out of your current session",
                List.of());

        // Uses the same single greedy argument plus splitTwoArgs as /register. Only the first
        // space separates old from new, so the new password may itself contain spaces.
        commands.register(
                Commands.literal("changepassword")
                        .requires(s -> hasUsePerm(s.getSender()))
                        .executes(c -> usage(c, "auth.usage-changepassword"))
                        .then(Commands.argument("oldAndNewPassword", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    String rem = b.getRemaining();
                                    if (rem.isEmpty()) {
                                        b.suggest("<oldPassword> <newPassword>");
                                    } else if (!rem.contains(" ")) {
                                        b.suggest(rem + " <newPassword>");
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    String[] parts = splitTwoArgs(StringArgumentType.getString(c, "oldAndNewPassword"));
                                    return parts == null
                                            ? usage(c, "auth.usage-changepassword")
                                            : handleChangePassword(c, parts[0], parts[1]);
                                }))
                        .build(),
                "Change your account password",
                List.of("changepass", "cp"));

        commands.register(
                Commands.literal("unregister")
                        .requires(s -> hasUsePerm(s.getSender()))
                        .executes(c -> usage(c, "auth.usage-unregister"))
                        .then(Commands.argument("password", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    if (b.getRemaining().isEmpty()) b.suggest("<password>");
                                    return b.buildFuture();
                                })
                                .executes(c -> handleUnregister(c, StringArgumentType.getString(c, "password"))))
                        .build(),
                "Delete your registered account",
                List.of());

        // The root is visible with either justlogin.use or justlogin.2fa. Setup, confirm and
        // disable additionally require justlogin.2fa, while verify has no requirement of its own,
        // so anyone who reaches /2fa can submit a login code. Codes use word(), so a code ends at
        // the first space.
        commands.register(
                Commands.literal("2fa")
                        .requires(s -> hasUsePerm(s.getSender()) || s.getSender().hasPermission("justlogin.2fa"))
                        .executes(c -> usage(c, "totp.usage"))
                        .then(Commands.literal("setup")
                                .requires(s -> s.getSender().hasPermission("justlogin.2fa"))
                                .executes(this::handle2faSetup))
                        .then(Commands.literal("confirm")
                                .requires(s -> s.getSender().hasPermission("justlogin.2fa"))
                                .executes(c -> usage(c, "totp.usage"))
                                .then(Commands.argument("code", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            if (b.getRemaining().isEmpty()) b.suggest("<code>");
                                            return b.buildFuture();
                                        })
                                        .executes(c -> handle2faConfirm(c, StringArgumentType.getString(c, "code")))))
                        .then(Commands.literal("disable")
                                .requires(s -> s.getSender().hasPermission("justlogin.2fa"))
                                .executes(c -> usage(c, "totp.usage"))
                                .then(Commands.argument("code", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            if (b.getRemaining().isEmpty()) b.suggest("<code>");
                                            return b.buildFuture();
                                        })
                                        .executes(c -> handle2faDisable(c, StringArgumentType.getString(c, "code")))))
                        .then(Commands.literal("verify")
                                .executes(c -> usage(c, "totp.usage"))
                                .then(Commands.argument("code", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            if (b.getRemaining().isEmpty()) b.suggest("<code>");
                                            return b.buildFuture();
                                        })
                                        .executes(c -> handle2faVerify(c, StringArgumentType.getString(c, "code")))))
                        .build(),
                "Manage or verify two-factor authentication",
                List.of());

        // Non-player senders pass this requirement but are then turned away by
        // requireAuthenticated with the players-only message.
        commands.register(
                Commands.literal("premium")
                        .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.premium"))
                        .executes(this::handlePremium)
                        .build(),
                "Link your Mojang account for automatic online login",
                List.of());

        // A bare /cracked passes a null password, which sends handleCracked straight to
        // finishCrackedSwitch. Supplying a password takes the set-initial-password path instead.
        commands.register(
                Commands.literal("cracked")
                        .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.premium"))
                        .executes(c -> handleCracked(c, null))
                        .then(Commands.argument("password", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    if (b.getRemaining().isEmpty()) b.suggest("<password>");
                                    return b.buildFuture();
                                })
                                .executes(c -> handleCracked(c, StringArgumentType.getString(c, "password"))))
                        .build(),
                "Switch back to offline password authentication",
                List.of());

        // The captcha answer is a single word, so only text up to the first space is checked.
        commands.register(
                Commands.literal("captcha")
                        .requires(s -> hasUsePerm(s.getSender()))
                        .executes(c -> usage(c, "captcha.usage"))
                        .then(Commands.argument("code", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    if (b.getRemaining().isEmpty()) b.suggest("<code>");
                                    return b.buildFuture();
                                })
                                .executes(c -> handleCaptcha(c, StringArgumentType.getString(c, "code"))))
                        .build(),
                "Complete pre-authentication captcha challenge",
                List.of());
    }

    // ---------------------------------------------------------------------------------------
    // Permission + arg helpers
    // ---------------------------------------------------------------------------------------

    private static boolean hasUsePerm(CommandSender sender) {
        // Console and other non-player senders always pass; only players need justlogin.use.
        return !(sender instanceof Player) || sender.hasPermission("justlogin.use");
    }

    /**
     * Splits “a b” at the first space into two non-empty tokens (the second one trimmed). Returns {@code null} if
     * fewer than two args exist (so {@code /register} or {@code /changepassword} still shows the usage message).
     */
    private static String @Nullable [] splitTwoArgs(String raw) {
        // The input is trimmed before the split and the second token is trimmed again. For
        // example, "  abc  def " becomes "abc  def", the first space is at index 3, a is "abc",
        // and b is " def" trimmed to "def". An input like "abc" has no space and yields null. For
        // "a b c" the result is ["a", "b c"].
        String t = raw.trim();
        int sp = t.indexOf(' ');
        if (sp <= 0 || sp >= t.length() - 1) return null;
        String a = t.substring(0, sp);
        String b = t.substring(sp + 1).trim();
        return b.isEmpty() ? null : new String[] {a, b};
    }

    /**
     * Returns 1 even when the Context is not ready; the not-ready message has already been sent by
     * readyContext.
     */
    private int usage(CommandContext<CommandSourceStack> c, String key) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        ctx.messages().send(c.getSource().getSender(), key);
        return 1;
    }

    /**
     * Sends the players-only message to console or other senders and returns null, so callers only
     * need a null check.
     */
    private @Nullable Player requirePlayer(Context ctx, CommandContext<CommandSourceStack> c) {
        if (c.getSource().getSender() instanceof Player p) return p;
        ctx.messages().send(c.getSource().getSender(), "general.players-only");
        return null;
    }

    /**
     * Returns non-null only for a Player whose session exists and is authenticated. Callers rely
     * on this when they later cast the sender to Player.
     */
    private AuthSessionManager.@Nullable PlayerSession requireAuthenticated(Context ctx, CommandContext<CommandSourceStack> c) {
        Player p = requirePlayer(ctx, c);
        if (p == null) return null;
        AuthSessionManager.PlayerSession s = ctx.sessionManager().getSession(p.getUniqueId());
        if (s == null || !s.isAuthenticated()) {
            ctx.messages().send(p, "auth.not-logged-in");
            return null;
        }
        return s;
    }

    // ---------------------------------------------------------------------------------------
    // /login
    // ---------------------------------------------------------------------------------------

    private int handleLogin(CommandContext<CommandSourceStack> c, String password) {
        // Performs no authentication-state check here. The coordinator receives the raw password
        // and decides how the current session state responds, including all messaging.
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        Player player = requirePlayer(ctx, c);
        if (player == null) return 1;
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        // A player with no session is reported as an internal error rather than as not-logged-in.
        if (session == null) { ctx.messages().send(player, "general.internal-error"); return 1; }

        ctx.coordinator().submitPlayLogin(player, session, password, false);
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /register
    // ---------------------------------------------------------------------------------------

    private int handleRegister(CommandContext<CommandSourceStack> c, String password, String confirm) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        Player player = requirePlayer(ctx, c);
        if (player == null) return 1;
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        if (session == null) { ctx.messages().send(player, "general.internal-error"); return 1; }
        // Password/confirm matching and policy checks happen inside the coordinator; this handler
        // only validates that a session exists.
        ctx.coordinator().submitPlayRegister(player, session, password, confirm, false);
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /logout
    // ---------------------------------------------------------------------------------------

    private int handleLogout(CommandContext<CommandSourceStack> c) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        // The cast cannot fail, because requireAuthenticated returned a session only for a Player
        // sender.
        Player player = (Player) c.getSource().getSender();
        Account acc = session.account();
        // Account id, passwordless flag and snapshot are taken before the async logout starts, so
        // the callback works with the account as it was when the command ran. The id is -1 and the
        // snapshot null when the session has no account.
        long accountId = acc != null ? acc.id() : -1L;
        boolean passwordless = acc != null && !acc.hasPassword();
        AccountSnapshot snap = acc != null ? AccountSnapshot.fromAccount(acc) : null;

        // The callback runs only after AuthService finishes. A failed logout sends an
        // internal-error message and leaves the session untouched: no proxy notice, no event, no
        // state change.
        ctx.authService().logout(player.getName(), player.getName())
                .whenComplete((v, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { ctx.messages().send(player, "general.internal-error"); return; }
                    // The proxy is told about the logout before the local event fires and before
                    // the session is reset or removed.
                    ctx.notifyProxyState(player, ProxyTokenSigner.MessageType.LOGOUT, accountId);
                    Bukkit.getPluginManager().callEvent(new PlayerLoggedOutEvent(player, snap));
                    if (passwordless) {
                        // Account without a password: there is no password to prompt for, so drop the session
                        // and kick with the logged-out message; the player re-authenticates on rejoin.
                        ctx.sessionManager().removePlayerSession(player.getUniqueId());
                        player.kick(ctx.messages().component("auth.logged-out"));
                        return;
                    }
                    // The state goes back to AWAITING_LOGIN, and the player's current position
                    // becomes the new anchor location for the login flow.
                    session.setState(AuthSessionManager.AuthState.AWAITING_LOGIN);
                    session.setAnchorLocation(player.getLocation());
                    // Resends the command tree so the client's command list reflects the player's
                    // new state.
                    player.updateCommands();
                    ctx.messages().send(player, "auth.logged-out");
                    // The dialog opens only in DIALOG mode, and then only when legacy fallback is
                    // off or the client is known to support dialogs. The text prompt is sent in
                    // every case, so players without the dialog still get instructions.
                    if (ctx.settings().loginUi() == Settings.UiMode.DIALOG
                            && (!ctx.settings().fallbackForLegacyClients()
                                || ctx.capabilities().supportsDialogs(player.getUniqueId()))) {
                        ctx.coordinator().openPlayDialog(player, session, null);
                    }
                    ctx.coordinator().sendPrompt(player, session);
                }, null));
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /captcha
    // ---------------------------------------------------------------------------------------

    private int handleCaptcha(CommandContext<CommandSourceStack> c, String code) {
        // Players who are already authenticated, or have no session, get the same none-pending
        // reply as players without an open challenge.
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        Player player = requirePlayer(ctx, c);
        if (player == null) return 1;
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        if (session == null || session.isAuthenticated()) {
            ctx.messages().send(player, "captcha.none-pending");
            return 1;
        }
        // Only a challenge stored under the session's lower-cased name can be answered. The
        // existence check comes first so a missing challenge gets none-pending rather than
        // invalid.
        if (ctx.captchaManager().getPending(session.nameLower()) == null) {
            ctx.messages().send(player, "captcha.none-pending");
            return 1;
        }
        if (!ctx.captchaManager().verify(session.nameLower(), code)) {
            ctx.messages().send(player, "captcha.invalid");
            return 1;
        }
        ctx.messages().send(player, "captcha.solved");
        // A solved captcha does not authenticate anything; it re-sends the normal login or
        // register prompt so the player can continue.
        ctx.coordinator().sendPrompt(player, session);
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /changepassword
    // ---------------------------------------------------------------------------------------

    private int handleChangePassword(CommandContext<CommandSourceStack> c, String oldPw, String newPw) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        Player player = requirePlayer(ctx, c);
        if (player == null) return 1;
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        // Besides authenticated players, a session waiting on a forced password change is also let
        // through. That is the only unauthenticated state from which this command proceeds.
        if (session == null
                || (!session.isAuthenticated() && session.state() != AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE)) {
            ctx.messages().send(player, "auth.not-logged-in");
            return 1;
        }

        // Passwords go to AuthService as char arrays, together with the session IP and the player
        // name as the acting name.
        ctx.authService().changePassword(player.getName(), oldPw.toCharArray(), newPw.toCharArray(),
                        session.ip(), player.getName(), false)
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { ctx.messages().send(player, "general.internal-error"); return; }
                    // Each outcome maps to a message key. Any status not listed here, including
                    // ones added to AuthService later, falls to the internal-error message.
                    switch (res.status()) {
                        case SUCCESS -> {
                            ctx.messages().send(player, "auth.password-changed");
                            // The state is read when the change completes, not when the command
                            // was typed. Only a forced change also finishes the login; an ordinary
                            // authenticated change just reports success.
                            if (session.state() == AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE) {
                                ctx.accounts().findByNameLower(session.nameLower())
                                        .whenComplete((opt, ex2) -> ctx.scheduler().runForEntity(player, () -> {
                                            // The freshly loaded account is preferred. If the
                                            // lookup threw (opt null) or found nothing, the
                                            // session's cached account is used, and it may itself
                                            // be null.
                                            Account acc = opt != null ? opt.orElse(session.account()) : session.account();
                                            if (acc != null) {
                                                ctx.authService().recordSuccessfulSession(acc,
                                                        player.getName(), session.ip());
                                            }
                                            // completePlayAuth runs even when no account was
                                            // found, and recordSuccessfulSession is skipped in
                                            // that case.
                                            ctx.coordinator().completePlayAuth(player, session, acc,
                                                    "auth.login-success");
                                        }, null));
                            }
                        }
                        case INVALID_CREDENTIALS -> ctx.messages().send(player, "auth.wrong-password");
                        // Policy failures are rendered by the coordinator's policyComponent and
                        // prefixed by hand, because they are built from the violation details
                        // rather than from a fixed message key.
                        case PASSWORD_POLICY_VIOLATION -> player.sendMessage(
                                ctx.messages().component("prefix").append(
                                        ctx.coordinator().policyComponent(res.policyViolation())));
                        // The retry delay reported by AuthService is substituted into the message
                        // as the "seconds" placeholder.
                        case RATE_LIMITED -> ctx.messages().send(player, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.retryAfterSeconds())));
                        case HASHING_BUSY -> ctx.messages().send(player, "general.hashing-busy");
                        default -> ctx.messages().send(player, "general.internal-error");
                    }
                }, null));
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /unregister
    // ---------------------------------------------------------------------------------------

    private int handleUnregister(CommandContext<CommandSourceStack> c, String password) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        // Deleting the account requires an authenticated session, so an unauthenticated player
        // cannot use a password guess to remove an account.
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();

        ctx.authService().unregister(player.getName(), password.toCharArray(), session.ip(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { ctx.messages().send(player, "general.internal-error"); return; }
                    switch (res.status()) {
                        case SUCCESS -> {
                            // The session is dropped before the kick, so nothing later finds an
                            // authenticated session tied to the deleted account.
                            ctx.sessionManager().removePlayerSession(player.getUniqueId());
                            player.kick(ctx.messages().component("auth.unregistered"));
                        }
                        case INVALID_CREDENTIALS -> ctx.messages().send(player, "auth.wrong-password");
                        case RATE_LIMITED -> ctx.messages().send(player, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.retryAfterSeconds())));
                        case HASHING_BUSY -> ctx.messages().send(player, "general.hashing-busy");
                        default -> ctx.messages().send(player, "general.internal-error");
                    }
                }, null));
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /2fa setup | confirm | disable | verify
    // ---------------------------------------------------------------------------------------

    private int handle2faSetup(CommandContext<CommandSourceStack> c) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();
        Messages msg = ctx.messages();

        // AuthService generates the secret. Nothing is stored here until the status and both
        // values have been checked in the callback.
        ctx.authService().beginTotpSetup(player.getName())
                .whenComplete((data, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { msg.send(player, "general.internal-error"); return; }
                    // Already-enabled is checked first so it gets its own message. Any other
                    // non-success, or a missing secret or URI, is treated as an internal error.
                    if (data.status() == AuthService.Status.TOTP_ALREADY_ENABLED) {
                        msg.send(player, "totp.already-enabled");
                        return;
                    }
                    if (data.status() != AuthService.Status.SUCCESS
                            || data.base32Secret() == null || data.otpauthUri() == null) {
                        msg.send(player, "general.internal-error");
                        return;
                    }
                    // The pending setup expires 5 × 60,000 ms = 300,000 ms, or five minutes, after
                    // the secret is issued.
                    long expiresAt = System.currentTimeMillis() + 5 * 60_000L;
                    // The secret is kept against the player's UUID so that /2fa confirm can read
                    // it back. That is how confirm learns which secret to verify against.
                    ctx.sessionManager().putPendingTotpSetup(player.getUniqueId(), data.base32Secret(), expiresAt);
                    msg.send(player, "totp.setup-header");
                    // Both the secret and the otpauth URI are clickable and copy themselves to the
                    // clipboard, which spares the player retyping them into an authenticator app.
                    player.sendMessage(msg.component("totp.setup-secret", Map.of("secret", data.base32Secret()))
                            .clickEvent(ClickEvent.copyToClipboard(data.base32Secret())));
                    player.sendMessage(msg.component("totp.setup-uri", Map.of("uri", data.otpauthUri()))
                            .clickEvent(ClickEvent.copyToClipboard(data.otpauthUri())));
                    msg.send(player, "totp.setup-confirm");
                }, null));
        return 1;
    }

    private int handle2faConfirm(CommandContext<CommandSourceStack> c, String code) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();
        Messages msg = ctx.messages();

        // Confirm works only with a setup the session manager still holds for this UUID at the
        // current time. Otherwise the player is told there is no pending setup.
        AuthSessionManager.PendingTotpSetup pending =
                ctx.sessionManager().consumePendingTotpSetup(player.getUniqueId(), System.currentTimeMillis());
        if (pending == null) {
            msg.send(player, "totp.no-pending-setup");
            return 1;
        }
        ctx.authService().confirmTotpSetup(player.getName(), pending.base32Secret(), code, player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { msg.send(player, "general.internal-error"); return; }
                    if (res.status() != AuthService.Status.SUCCESS) {
                        // Consuming removed the pending entry, so on any non-success it is put
                        // back with its original expiry. The player can retry with the same secret
                        // within the original five minutes.
                        ctx.sessionManager().putPendingTotpSetup(player.getUniqueId(),
                                pending.base32Secret(), pending.expiresAt());
                        msg.send(player, "totp.invalid-code");
                        return;
                    }
                    msg.send(player, "totp.enabled");
                    // Each backup code returned on success is sent as its own clickable line that
                    // copies that code.
                    for (String backup : res.backupCodes()) {
                        Component line = msg.component("totp.backup-code-line", Map.of("code", backup))
                                .clickEvent(ClickEvent.copyToClipboard(backup));
                        player.sendMessage(line);
                    }
                }, null));
        return 1;
    }

    private int handle2faDisable(CommandContext<CommandSourceStack> c, String code) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();

        // Disabling needs a current code as well as an authenticated session, and the session IP
        // is passed along.
        ctx.authService().disableTotp(player.getName(), code, session.ip(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { ctx.messages().send(player, "general.internal-error"); return; }
                    // Each status maps to a message key, and anything unlisted falls to the
                    // internal-error message.
                    switch (res.status()) {
                        case SUCCESS -> ctx.messages().send(player, "totp.disabled");
                        case RATE_LIMITED -> ctx.messages().send(player, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.retryAfterSeconds())));
                        case TOTP_NOT_ENABLED -> ctx.messages().send(player, "totp.not-enabled");
                        case INVALID_CODE -> ctx.messages().send(player, "totp.invalid-code");
                        case TOTP_DECRYPT_ERROR -> ctx.messages().send(player, "totp.decrypt-error");
                        default -> ctx.messages().send(player, "general.internal-error");
                    }
                }, null));
        return 1;
    }

    private int handle2faVerify(CommandContext<CommandSourceStack> c, String code) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        Player player = requirePlayer(ctx, c);
        if (player == null) return 1;
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        if (session == null) { ctx.messages().send(player, "general.internal-error"); return 1; }

        // No authentication check is made here; the coordinator decides what a submitted code
        // means for the session's current state.
        ctx.coordinator().submitPlayTotp(player, session, code, false);
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // /premium
    // ---------------------------------------------------------------------------------------

    private boolean ensurePremiumSupported(Context ctx, Player player) {
        // An online-mode server already authenticates through Mojang, so switching modes is
        // refused there.
        if (Bukkit.getServer().getOnlineMode()) {
            ctx.messages().send(player, "premium.already-online-mode");
            return false;
        }
        // Switching is allowed only with a proxy or active standalone premium. Inside this branch
        // proxy is off, so the key depends on the standalone setting: disabled gives
        // "premium.not-enabled", enabled but not active gives "premium.requires-proxy".
        if (!ctx.settings().proxyEnabled() && !ctx.isStandalonePremiumActive()) {
            String key = (!ctx.settings().proxyEnabled() && !ctx.settings().standalonePremiumEnabled())
                    ? "premium.not-enabled"
                    : "premium.requires-proxy";
            ctx.messages().send(player, key);
            return false;
        }
        return true;
    }

    private int handlePremium(CommandContext<CommandSourceStack> c) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();
        // Both the authenticated-session check and the server-mode check pass before any
        // AuthService call is made.
        if (!ensurePremiumSupported(ctx, player)) return 1;

        // On success the player is only told a pending request was created; the session and
        // account are not changed here.
        ctx.authService().requestPremium(player.getName(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { ctx.messages().send(player, "general.internal-error"); return; }
                    switch (res.status()) {
                        case SUCCESS -> ctx.messages().send(player, "premium.pending-created");
                        case ALREADY_PREMIUM -> ctx.messages().send(player, "premium.already-premium");
                        default -> ctx.messages().send(player, "general.internal-error");
                    }
                }, null));
        return 1;
    }

    private int handleCracked(CommandContext<CommandSourceStack> c, @Nullable String passwordArg) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        AuthSessionManager.PlayerSession session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();
        if (!ensurePremiumSupported(ctx, player)) return 1;

        // With a password, the account is switched and given that initial password in one
        // AuthService call. Without one, the plain switch in finishCrackedSwitch is used.
        if (passwordArg != null) {
            ctx.authService().setCrackedWithInitialPassword(player.getName(),
                            passwordArg.toCharArray(), session.ip(), player.getName())
                    .whenComplete((pwRes, pwEx) -> ctx.scheduler().runForEntity(player, () -> {
                        // A null result is treated like an exception, so the status switch below
                        // never sees null.
                        if (pwEx != null || pwRes == null) { ctx.messages().send(player, "general.internal-error"); return; }
                        switch (pwRes.status()) {
                            case SUCCESS -> {
                                // The account refresh runs without waiting. The success message is
                                // sent immediately, and the session's account is replaced only if
                                // the lookup finds one.
                                ctx.accounts().findByNameLower(session.nameLower()).whenComplete((opt, ex2) -> {
                                    if (opt != null) opt.ifPresent(session::setAccount);
                                });
                                ctx.messages().send(player, "premium.switched-cracked");
                            }
                            case PASSWORD_POLICY_VIOLATION -> player.sendMessage(
                                    ctx.messages().component("prefix").append(
                                            ctx.coordinator().policyComponent(pwRes.policyViolation())));
                            case HASHING_BUSY -> ctx.messages().send(player, "general.hashing-busy");
                            // Reported when the account already has a password, in which case the
                            // bare /cracked path applies.
                            case PASSWORD_ALREADY_SET -> ctx.messages().send(player, "premium.password-already-set");
                            default -> ctx.messages().send(player, "general.internal-error");
                        }
                    }, null));
            return 1;
        }
        finishCrackedSwitch(ctx, player, session);
        return 1;
    }

    /**
     * Finishes a switch with no new password, using only the player name as both target and actor.
     */
    private void finishCrackedSwitch(Context ctx, Player player, AuthSessionManager.PlayerSession session) {
        ctx.authService().setCracked(player.getName(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null) { ctx.messages().send(player, "general.internal-error"); return; }
                    switch (res.status()) {
                        case SUCCESS -> {
                            // As with the password path, the refreshed account is set on the
                            // session when the lookup completes, while the success message does
                            // not wait for it.
                            ctx.accounts().findByNameLower(session.nameLower()).whenComplete((opt, ex2) -> {
                                if (opt != null) opt.ifPresent(session::setAccount);
                            });
                            ctx.messages().send(player, "premium.switched-cracked");
                        }
                        // AuthService can refuse the plain switch and ask for a password; the
                        // player is then told to retry with /cracked <password>.
                        case PASSWORD_REQUIRED_FOR_CRACKED ->
                                ctx.messages().send(player, "premium.password-required-for-cracked");
                        default -> ctx.messages().send(player, "general.internal-error");
                    }
                }, null));
    }
}
