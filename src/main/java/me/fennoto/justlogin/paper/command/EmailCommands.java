/*
 * Builds and registers a Brigadier /email command tree. A logged-in player can use it to set,
 * confirm or clear a recovery address, and any sender can use it to request and then complete a
 * password recovery for a named account. Each handler first looks up the plugin's shared Context,
 * which may be absent, and only replies with a not-ready message when it is missing. Handlers pass
 * their work to the email recovery service, which returns a future. Its result is mapped to a
 * message key and delivered through the scheduler, either on the player's entity or globally.
 * Every handler returns 1 at once, before that future completes.
 */
package me.fennoto.justlogin.paper.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.fennoto.justlogin.core.service.EmailRecoveryService;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Holds only the plugin reference. The Context is fetched again on every call because
 * plugin.context() can return null, so no handler keeps a copy of it.
 */
public final class EmailCommands {

    private final JustLogin plugin;

    public EmailCommands(JustLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every node repeats the same requires check: non-player senders pass, and players need the
     * justlogin.email permission. Nodes that lack their required arguments execute usage, so a
     * partial command such as /email confirm prints help instead of a parse error.
     */
    public void register(Commands commands) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("email")
                .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.email"))
                .executes(c -> usage(c.getSource().getSender()))
                .then(Commands.literal("set")
                        .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.email"))
                        // Bare `/email set` (no args) shows usage. The leaf accepts a single
                        // greedy "address password" string that is split later.
                        .executes(c -> usage(c.getSource().getSender()))
                        .then(Commands.argument("addressAndPassword", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // The placeholder hint is offered only while nothing has been
                                    // typed for this argument, so it does not appear as a
                                    // competing suggestion once the player starts typing.
                                    if (b.getRemaining().isEmpty()) b.suggest("<email@example.com> <password>");
                                    return b.buildFuture();
                                })
                                .executes(c -> handleSetCombined(c,
                                        StringArgumentType.getString(c, "addressAndPassword")))))
                .then(Commands.literal("confirm")
                        .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.email"))
                        .executes(c -> usage(c.getSource().getSender()))
                        .then(Commands.argument("code", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    if (b.getRemaining().isEmpty()) b.suggest("<code>");
                                    return b.buildFuture();
                                })
                                .executes(c -> handleConfirm(c, StringArgumentType.getString(c, "code")))))
                .then(Commands.literal("clear")
                        .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.email"))
                        .executes(this::handleClear))
                .then(Commands.literal("recover")
                        .requires(s -> !(s.getSender() instanceof Player) || s.getSender().hasPermission("justlogin.email"))
                        .executes(c -> usage(c.getSource().getSender()))
                        .then(Commands.argument("username", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Players are offered only their own name; other senders
                                    // get matching names from the known accounts.
                                    CommandSender sender = c.getSource().getSender();
                                    // A player is never shown other accounts. For a player named
                                    // Steve typing "st", "steve" starts with "st", so "Steve" is
                                    // suggested with its original case.
                                    if (sender instanceof Player p) {
                                        if (p.getName().toLowerCase(Locale.ROOT)
                                                .startsWith(b.getRemainingLowerCase())) {
                                            b.suggest(p.getName());
                                        }
                                        return b.buildFuture();
                                    }
                                    // Without a Context there is no account store to query, so the
                                    // builder completes with no suggestions.
                                    Context ctx = plugin.context();
                                    if (ctx == null) return b.buildFuture();
                                    String rem = b.getRemainingLowerCase();
                                    // The lookup is asynchronous. The typed text in lowercase and
                                    // a limit of 30 are passed, and the suggestions are built only
                                    // after the names arrive.
                                    return ctx.accounts().suggestNames(rem, 30).thenApply(names -> {
                                        for (String name : names) b.suggest(name);
                                        return b.build();
                                    });
                                })
                                .executes(c -> handleRequestRecover(c,
                                        StringArgumentType.getString(c, "username")))
                                .then(Commands.argument("code", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            if (b.getRemaining().isEmpty()) b.suggest("<code>");
                                            return b.buildFuture();
                                        })
                                        // Missing new password shows usage.
                                        .executes(c -> usage(c.getSource().getSender()))
                                        .then(Commands.argument("newPassword", StringArgumentType.greedyString())
                                                .suggests((c, b) -> {
                                                    // The hint appears only on an empty remainder.
                                                    // Because newPassword is greedy, it takes the rest
                                                    // of the line, so a new password may contain spaces.
                                                    if (b.getRemaining().isEmpty()) b.suggest("<newPassword>");
                                                    return b.buildFuture();
                                                })
                                                .executes(c -> handleCompleteRecover(c,
                                                        StringArgumentType.getString(c, "username"),
                                                        StringArgumentType.getString(c, "code"),
                                                        StringArgumentType.getString(c, "newPassword")))))));
        // The root node is registered with a description and an empty alias list.
        commands.register(root.build(), "Manage recovery email or recover forgotten password", List.of());
    }

    // ---- Helpers ----

    private @Nullable Context readyContext(CommandSender sender) {
        // Returns null when the plugin has no Context yet. The sender is then already told through
        // the early message set, because the regular messages are reached through the Context, so
        // callers only need to return.
        Context ctx = plugin.context();
        if (ctx == null) {
            plugin.earlyMessages().send(sender, "error.not-ready");
        }
        return ctx;
    }

    /**
     * Always returns 1. When the plugin is not ready, the not-ready message sent by readyContext
     * replaces the usage text.
     */
    private int usage(CommandSender sender) {
        Context ctx = readyContext(sender);
        if (ctx != null) ctx.messages().send(sender, "email.usage");
        return 1;
    }

    /**
     * Splits {@code /email set <args>} into an (address, password) pair on the first
     * space and forwards to {@link #handleSet}. Everything before the first space is the
     * address, the stripped remainder is the password, so passwords may contain spaces.
     */
    private int handleSetCombined(CommandContext<CommandSourceStack> c, String addressAndPassword) {
        String trimmed = addressAndPassword == null ? "" : addressAndPassword.strip();
        int sp = trimmed.indexOf(' ');
        if (sp <= 0) {
            // No space, or address was blank → usage.
            return usage(c.getSource().getSender());
        }
        String address = trimmed.substring(0, sp).strip();
        String password = trimmed.substring(sp + 1).strip();
        // Guards against an empty address or password before anything reaches the service.
        if (address.isEmpty() || password.isEmpty()) {
            return usage(c.getSource().getSender());
        }
        return handleSet(c, address, password);
    }

    // ---- /email set <address> <password> ----

    private int handleSet(CommandContext<CommandSourceStack> c, String address, String password) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // Only players can set an address. Console and other senders get the players-only message.
        if (!(sender instanceof Player player)) {
            ctx.messages().send(sender, "general.players-only");
            return 1;
        }
        // The player must hold an authenticated session. The IP recorded in that session, not the
        // live socket address, is what the service receives.
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        if (session == null || !session.isAuthenticated()) {
            ctx.messages().send(player, "auth.not-logged-in");
            return 1;
        }
        // The password goes to the service as a char array. The player's name is passed both as
        // the account name and as the last argument.
        ctx.emailRecovery().requestSetEmail(player.getName(), address, password.toCharArray(),
                session.ip(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    // An exception and a null result both produce the generic internal-error
                    // message, so the switch below can read res safely.
                    if (ex != null || res == null) { ctx.messages().send(player, "general.internal-error"); return; }
                    switch (res.status()) {
                        // SUCCESS is reported the same way as CONFIRMATION_SENT. The address shown
                        // is trimmed and masked with the service's helper instead of being echoed
                        // in full.
                        case CONFIRMATION_SENT, SUCCESS -> ctx.messages().send(player, "email.confirm-sent",
                                Map.of("email", EmailRecoveryService.maskEmail(address.trim())));
                        case DISABLED -> ctx.messages().send(player, "email.disabled");
                        case INVALID_EMAIL -> ctx.messages().send(player, "email.invalid");
                        case INVALID_CREDENTIALS -> ctx.messages().send(player, "auth.wrong-password");
                        case NO_PASSWORD_SET -> ctx.messages().send(player, "email.no-password-set");
                        // COOLDOWN and RATE_LIMITED both insert the wait in seconds taken from the
                        // result. They differ only in the message key.
                        case COOLDOWN -> ctx.messages().send(player, "email.cooldown",
                                Map.of("seconds", String.valueOf(res.waitSeconds())));
                        case RATE_LIMITED -> ctx.messages().send(player, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.waitSeconds())));
                        case SEND_FAILED -> ctx.messages().send(player, "email.send-failed");
                        case HASHING_BUSY -> ctx.messages().send(player, "general.hashing-busy");
                        // Any status not listed, such as one added to the enum later, falls back
                        // to internal-error.
                        default -> ctx.messages().send(player, "general.internal-error");
                    }
                }, null));
        return 1;
    }

    // ---- /email confirm <code> ----

    private int handleConfirm(CommandContext<CommandSourceStack> c, String code) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        if (!(sender instanceof Player player)) {
            ctx.messages().send(sender, "general.players-only");
            return 1;
        }
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        if (session == null || !session.isAuthenticated()) {
            ctx.messages().send(player, "auth.not-logged-in");
            return 1;
        }
        // The gating is the same as for set: ready context, player sender, authenticated session.
        // The code is forwarded unchanged along with the session IP.
        ctx.emailRecovery().confirmEmail(player.getName(), code, session.ip(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null || res == null) { ctx.messages().send(player, "general.internal-error"); return; }
                    switch (res.status()) {
                        case SUCCESS -> ctx.messages().send(player, "email.confirmed");
                        case DISABLED -> ctx.messages().send(player, "email.disabled");
                        case RATE_LIMITED -> ctx.messages().send(player, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.waitSeconds())));
                        // Every status other than SUCCESS, DISABLED and RATE_LIMITED is shown to
                        // the player as an invalid code.
                        default -> ctx.messages().send(player, "email.invalid-code");
                    }
                }, null));
        return 1;
    }

    // ---- /email clear ----

    private int handleClear(CommandContext<CommandSourceStack> c) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        if (!(sender instanceof Player player)) {
            ctx.messages().send(sender, "general.players-only");
            return 1;
        }
        AuthSessionManager.PlayerSession session = ctx.sessionManager().getSession(player.getUniqueId());
        if (session == null || !session.isAuthenticated()) {
            ctx.messages().send(player, "auth.not-logged-in");
            return 1;
        }
        ctx.emailRecovery().clearEmail(player.getName(), player.getName())
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (ex != null || res == null) { ctx.messages().send(player, "general.internal-error"); return; }
                    // Only SUCCESS counts as cleared. Any other status is reported as not
                    // registered.
                    ctx.messages().send(player, res.status() == EmailRecoveryService.Status.SUCCESS
                            ? "email.cleared" : "auth.not-registered");
                }, null));
        return 1;
    }

    // ---- /email recover <username> <code> <new_password> ----

    private int handleRequestRecover(CommandContext<CommandSourceStack> c, String username) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // Unlike the player-only commands, this one accepts any sender and needs no session. The
        // SMTP switch is checked before the service is called, so a disabled mailer is reported
        // without any request being made.
        if (!ctx.settings().smtpConfig().enabled()) {
            ctx.messages().send(sender, "email.disabled");
            return 1;
        }
        // The IP passed here is derived from the sender, because there may be no session to take
        // it from.
        String ip = extractSenderIp(sender);
        ctx.emailRecovery().requestRecovery(username, ip)
                .whenComplete((res, ex) -> runOnSender(ctx, sender, () -> {
                    if (ex != null || res == null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    switch (res.status()) {
                        case DISABLED -> ctx.messages().send(sender, "email.disabled");
                        case COOLDOWN -> ctx.messages().send(sender, "email.cooldown",
                                Map.of("seconds", String.valueOf(res.waitSeconds())));
                        case RATE_LIMITED -> ctx.messages().send(sender, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.waitSeconds())));
                        case SEND_FAILED -> ctx.messages().send(sender, "email.send-failed");
                        // Every status not listed, SUCCESS included, gets the same
                        // recovery-requested reply.
                        default -> ctx.messages().send(sender, "email.recovery-requested");
                    }
                }));
        return 1;
    }

    private int handleCompleteRecover(CommandContext<CommandSourceStack> c, String username,
                                      String code, String newPw) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // This step shares the IP derivation of the request step and, like it, needs neither a
        // player sender nor a session.
        String ip = extractSenderIp(sender);
        // The new password reaches the service as a char array, next to the username and the code
        // exactly as typed.
        ctx.emailRecovery().completeRecovery(username, code, newPw.toCharArray(), ip)
                .whenComplete((res, ex) -> runOnSender(ctx, sender, () -> {
                    if (ex != null || res == null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    switch (res.status()) {
                        case SUCCESS -> ctx.messages().send(sender, "email.recovery-complete");
                        case DISABLED -> ctx.messages().send(sender, "email.disabled");
                        case RATE_LIMITED -> ctx.messages().send(sender, "general.rate-limited",
                                Map.of("seconds", String.valueOf(res.waitSeconds())));
                        case HASHING_BUSY -> ctx.messages().send(sender, "general.hashing-busy");
                        // A policy violation has no single message key. The coordinator builds a
                        // component from the result's violation, and the prefix component is
                        // prepended before it is sent directly.
                        case PASSWORD_POLICY_VIOLATION -> sender.sendMessage(ctx.messages().component("prefix")
                                .append(ctx.coordinator().policyComponent(res.violation())));
                        // Any other status, including an unlisted one, is shown as an invalid
                        // code.
                        default -> ctx.messages().send(sender, "email.invalid-code");
                    }
                }));
        return 1;
    }

    private static String extractSenderIp(CommandSender sender) {
        if (sender instanceof Player p) {
            InetSocketAddress isa = p.getAddress();
            return isa != null && isa.getAddress() != null ? isa.getAddress().getHostAddress() : "unknown";
        }
        return "127.0.0.1";
    }

    /**
     * Chooses the thread for a reply: players go through their entity scheduler so the task runs
     * where that entity is handled, and all other senders go through the global scheduler.
     */
    private static void runOnSender(Context ctx, CommandSender sender, Runnable task) {
        if (sender instanceof Player p) {
            ctx.scheduler().runForEntity(p, task, null);
        } else {
            ctx.scheduler().runGlobal(task);
        }
    }
}
