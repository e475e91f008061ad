/*
 * Builds the Brigadier command tree for the plugin's administrative root command, registered as
 * justlogin with the aliases jl and auth, and implements every action that tree dispatches to.
 * Permission checks sit on the requires predicates of the top-level literals, and an incomplete
 * command falls back to helpDetail, which prints usage instead of a parse error. Each handler
 * fetches the ready Context and starts an asynchronous service call. The reply is then posted
 * through runOnSenderThread, so messages and player changes run on the thread that owns the
 * sender. Handlers that change an account finish with refreshOnlinePlayerSession, which reloads
 * the account and updates or kicks the live player. The import handlers share the
 * detected-migration list held in the Context, and applyedits <code> must run before applyedits
 * confirm for the same actor key.
 */
package me.fennoto.justlogin.paper.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.fennoto.justlogin.core.importer.MigrationScanner;
import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.model.AuditEntry;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.core.service.MojangSkinClient;
import me.fennoto.justlogin.editor.BytebinClient;
import me.fennoto.justlogin.editor.EditorModels;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;
import me.fennoto.justlogin.paper.dialog.ClickData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * All {@code /<label> …} administrative subcommands.
 */
public final class AdminCommands {

    /**
     * Formats audit timestamps as month-day and 24-hour time in the JVM's default zone. No year is
     * printed, so entries a year apart look the same in the list.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Supplies the Context, the early-message sender used before init, config reload and the data
     * folder from which the plugins directory is derived.
     */
    private final JustLogin plugin;

    /**
     * Only stores the plugin. Nothing is registered until register is called with the platform's
     * Commands registrar.
     */
    public AdminCommands(JustLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ready-context accessor for admin handlers. Returns {@code null} if
     * the plugin hasn't finished its init phase yet, after sending
     * {@code error.not-ready} to the sender; handlers should bail out
     * when that happens.
     */
    private @Nullable Context readyContext(CommandSender sender) {
        Context ctx = plugin.context();
        if (ctx == null) {
            // earlyMessages is used here because ctx.messages() cannot be reached while the
            // context is still null.
            plugin.earlyMessages().send(sender, "error.not-ready");
        }
        return ctx;
    }

    /**
     * Builds the whole tree under the literal justlogin and hands it to the registrar once. Every
     * handler in this class returns 1, which Brigadier counts as one success even when the
     * asynchronous work fails later, so failures reach the sender only as messages.
     */
    public void register(Commands commands) {
        // ── /<label>  (no args) → root help ────────────────────────────────
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("justlogin")
                .requires(s -> hasAnyPerm(s.getSender()))
                .executes(c -> help(c.getSource().getSender(), null));

        // ── /<label> help [topic]  (alias /<label> ?) ──────────────────────
        root.then(buildHelpNode("help"));
        // The ? alias is a separate node produced by the same builder, so its permission, topic
        // argument and suggestions match help exactly.
        root.then(buildHelpNode("?"));

        // ── /<label> reload ────────────────────────────────────────────────
        root.then(Commands.literal("reload")
                .requires(s -> hasAdminSub(s.getSender(), "reload"))
                .executes(this::reload));

        // ── /<label> status [player] ────────────────────────────────────────
        root.then(Commands.literal("status")
                .requires(s -> hasAdminSub(s.getSender(), "status"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_status"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> status(c, StringArgumentType.getString(c, "player")))));

        // ── /<label> audit [limit] ──────────────────────────────────────────
        root.then(Commands.literal("audit")
                .requires(s -> hasAdminSub(s.getSender(), "audit"))
                .executes(c -> audit(c, 15))
                .then(Commands.argument("limit", IntegerArgumentType.integer(1, 100))
                        .suggests(this::suggestAuditLimits)
                        .executes(c -> audit(c, IntegerArgumentType.getInteger(c, "limit")))));

        // ── /<label> unregister <player> ────────────────────────────────────
        root.then(Commands.literal("unregister")
                .requires(s -> hasAdminSub(s.getSender(), "unregister"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_unregister"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> adminUnregister(c, StringArgumentType.getString(c, "player")))));

        // ── /<label> changepassword  (alias changepass) ─────────────────────
        root.then(buildChangePasswordNode("changepassword"));
        // Both spellings come from one builder, so they share the changepass permission sub-key,
        // the jl_changepass help id and the same arguments.
        root.then(buildChangePasswordNode("changepass"));

        // ── /<label> forcechangepassword  (alias forcepw) ──────────────────
        root.then(buildForcePwNode("forcechangepassword"));
        // Same pattern as changepassword: both literals use the forcepw permission sub-key and the
        // jl_forcepw help id.
        root.then(buildForcePwNode("forcepw"));

        // ── /<label> reset2fa <player> ──────────────────────────────────────
        root.then(Commands.literal("reset2fa")
                .requires(s -> hasAdminSub(s.getSender(), "reset2fa"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_reset2fa"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> adminReset2fa(c, StringArgumentType.getString(c, "player")))));

        // ── /<label> setpremium <player> <true|false> ───────────────────────
        // Partial-set uses the generic help detail (one block per command).
        root.then(Commands.literal("setpremium")
                .requires(s -> hasAdminSub(s.getSender(), "setpremium"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_setpremium"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_setpremium"))
                        .then(Commands.argument("premium", BoolArgumentType.bool())
                                .executes(c -> adminSetPremium(c,
                                        StringArgumentType.getString(c, "player"),
                                        BoolArgumentType.getBool(c, "premium"))))));

        // ── /<label> rename <oldPlayer> <newPlayer> ─────────────────────────
        // Partial-set falls back to the generic help detail.
        root.then(Commands.literal("rename")
                .requires(s -> hasAdminSub(s.getSender(), "rename"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_rename"))
                .then(Commands.argument("oldPlayer", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_rename"))
                        .then(Commands.argument("newPlayer", StringArgumentType.word())
                                // Placeholder hint while the new name is still empty.
                                .suggests(this::suggestRenameNew)
                                .executes(c -> adminRename(c,
                                        StringArgumentType.getString(c, "oldPlayer"),
                                        StringArgumentType.getString(c, "newPlayer"))))));

        // ── /<label> merge <sourceName> <targetName> ────────────────────────
        // Partial-sets show the generic help detail.
        root.then(Commands.literal("merge")
                .requires(s -> hasAdminSub(s.getSender(), "merge"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_merge"))
                .then(Commands.argument("source", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_merge"))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests(this::suggestMergeTarget)
                                .executes(c -> adminMerge(c,
                                        StringArgumentType.getString(c, "source"),
                                        StringArgumentType.getString(c, "target"))))));

        // ── /<label> gui [page] ───────────────────────────────────────────
        root.then(Commands.literal("gui")
                .requires(s -> hasAdminSub(s.getSender(), "gui"))
                .executes(c -> adminGui(c, 1))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .suggests(this::suggestPages)
                        .executes(c -> adminGui(c, IntegerArgumentType.getInteger(c, "page")))));

        // ── /<label> import ────────────────────────────────────────────────
        // Modes:
        //   import                    → scan environment, show detected sources + buttons
        //   import auto [--dry-run]   → import ALL detected sources
        //   import <type> [--dry-run] → import ONE specific source
        //   import <type> sqlite <path> [--dry-run]
        //   import <type> mysql <host> <port> <db> <user> <pass> [table] [--dry-run]
        root.then(Commands.literal("import")
                .requires(s -> hasAdminSub(s.getSender(), "import"))
                .executes(c -> scanAndShowMigrations(c.getSource().getSender()))
                .then(Commands.literal("--dry-run")
                        .executes(c -> runAutoImportAll(c.getSource().getSender(), true)))
                .then(Commands.literal("auto")
                        .executes(c -> runAutoImportAll(c.getSource().getSender(), false))
                        .then(Commands.literal("--dry-run")
                                .executes(c -> runAutoImportAll(c.getSource().getSender(), true))))
                .then(buildImportNode("authme",         MigrationScanner.SourceType.AUTHME,         "authme",            "plugins/AuthMe/authme.db"))
                .then(buildImportNode("fastlogin",      MigrationScanner.SourceType.FASTLOGIN,      "premium",           "plugins/FastLogin/FastLogin.db"))
                .then(buildImportNode("librelogin",     MigrationScanner.SourceType.LIBRELOGIN,     "librepremium_data", "plugins/LibreLogin/user-data.db"))
                .then(buildImportNode("loginsecurity",  MigrationScanner.SourceType.LOGINSECURITY,  "ls_players",        "plugins/LoginSecurity/LoginSecurity.db"))
                .then(buildImportNode("nlogin",         MigrationScanner.SourceType.NLOGIN,         "nlogin",            "plugins/nLogin/nlogin.db"))
                .then(buildImportNode("openlogin",      MigrationScanner.SourceType.OPENLOGIN,      "openlogin",         "plugins/OpeNLogin/accounts.db"))
                .then(buildImportNode("limboauth",      MigrationScanner.SourceType.LIMBOAUTH,      "AUTH",              "plugins/LimboAuth/limboauth.db"))
                .then(buildImportNode("authy",          MigrationScanner.SourceType.AUTHY,          "players",           "plugins/Authy/data.db")));

        // ── /<label> editor [page] ────────────────────────────────────────
        root.then(Commands.literal("editor")
                .requires(s -> hasEditorPerm(s.getSender()))
                .executes(c -> editorCreate(c, 1))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .suggests(this::suggestPages)
                        .executes(c -> editorCreate(c, IntegerArgumentType.getInteger(c, "page")))));

        // ── /<label> applyedits <code> | confirm ──────────────────────────
        // After "confirm" there are no arguments. After <code> there are no arguments.
        root.then(Commands.literal("applyedits")
                .requires(s -> hasEditorPerm(s.getSender()))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_applyedits"))
                .then(Commands.literal("confirm")
                        .executes(this::editorConfirm))
                .then(Commands.argument("code", StringArgumentType.word())
                        .suggests(this::suggestApplyEditsCode)
                        .executes(c -> editorPrepare(c, StringArgumentType.getString(c, "code")))));

        // ── /<label> skin <player> <Mojang> | reset | clear ───────────────
        root.then(Commands.literal("skin")
                .requires(s -> hasAdminSub(s.getSender(), "skin"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_skin"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_skin"))
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Completion offers the reset and clear keywords plus online
                                    // player names. Matching uses the lowercased remainder, so
                                    // typing st offers a player named Steve, and typing RE offers
                                    // reset.
                                    String rem = b.getRemainingLowerCase();
                                    if ("reset".startsWith(rem)) b.suggest("reset");
                                    if ("clear".startsWith(rem)) b.suggest("clear");
                                    // Only online players are listed as skin sources, but any name
                                    // is accepted on execution; adminSkin checks it with
                                    // isValidMojangUsername.
                                    for (Player online : Bukkit.getOnlinePlayers()) {
                                        String n = online.getName();
                                        if (n.toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(n);
                                    }
                                    // All candidates are gathered synchronously, so the future is
                                    // completed at once.
                                    return b.buildFuture();
                                })
                                .executes(c -> adminSkin(c,
                                        StringArgumentType.getString(c, "player"),
                                        StringArgumentType.getString(c, "target"))))));

        // Boolean.getBoolean reads a JVM system property, not the plugin config. The property is
        // checked only here, while the tree is built, so the debug-click node exists only when
        // justlogin.debug was true at that moment.
        if (Boolean.getBoolean("justlogin.debug")) {
            // Console-only hook that simulates a dialog button press for a named player. The
            // action and input are single words. The confirmation is a greedy string, so it may
            // contain spaces. Missing trailing parts are passed on as empty strings.
            root.then(Commands.literal("debug-click")
                    .requires(s -> s.getSender() instanceof ConsoleCommandSender)
                    .then(Commands.argument("player", StringArgumentType.word())
                            .then(Commands.argument("action", StringArgumentType.word())
                                    .executes(c -> debugClick(c,
                                            StringArgumentType.getString(c, "player"),
                                            StringArgumentType.getString(c, "action"),
                                            "", ""))
                                    .then(Commands.argument("input", StringArgumentType.word())
                                            .executes(c -> debugClick(c,
                                                    StringArgumentType.getString(c, "player"),
                                                    StringArgumentType.getString(c, "action"),
                                                    StringArgumentType.getString(c, "input"),
                                                    ""))
                                            .then(Commands.argument("confirmation", StringArgumentType.greedyString())
                                                    .executes(c -> debugClick(c,
                                                            StringArgumentType.getString(c, "player"),
                                                            StringArgumentType.getString(c, "action"),
                                                            StringArgumentType.getString(c, "input"),
                                                            StringArgumentType.getString(c, "confirmation"))))))));
        }

        // Registers the built node with a description and the two aliases. All subcommands above
        // hang off this single root.
        commands.register(root.build(), "JustLogin administration and web editor", java.util.List.of("jl", "auth"));
    }

    // ── argument-tree builders ─────────────────────────────────────────────

    /**
     * Builds {@code /<label>} {@code help [topic]} — accepts an optional
     * greedy-string topic that is passed to {@link HelpRenderer}.
     * Tab-completion suggests the topics returned by
     * {@link HelpRenderer#suggestTopicsFor}.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildHelpNode(String literal) {
        // With no topic it renders the root help. The greedy topic takes the rest of the line, so
        // multi-word topics reach the renderer intact.
        return Commands.literal(literal)
                .requires(s -> hasAnyPerm(s.getSender()))
                .executes(c -> help(c.getSource().getSender(), null))
                .then(Commands.argument("topic", StringArgumentType.greedyString())
                        .suggests(this::suggestHelpTopics)
                        .executes(c -> help(c.getSource().getSender(),
                                StringArgumentType.getString(c, "topic"))));
    }

    /**
     * Builds {@code changepassword} (alias {@code changepass}). The
     * terminal {@code <newPassword>} greedy-string argument gets a
     * placeholder tab-completion hint while it is still empty. As soon
     * as the operator starts typing actual characters the hint
     * disappears. The suggestion handler never touches the typed value.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildChangePasswordNode(String literal) {
        // The permission sub-key is changepass for both spellings, so justlogin.admin.changepass
        // alone grants both changepassword and changepass.
        return Commands.literal(literal)
                .requires(s -> hasAdminSub(s.getSender(), "changepass"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_changepass"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_changepass"))
                        .then(Commands.argument("newPassword", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // Only a fixed placeholder is offered, and only while nothing
                                    // has been typed. Nothing the operator types is ever turned
                                    // into a suggestion.
                                    if (b.getRemaining().isEmpty()) b.suggest("<newPassword>");
                                    return b.buildFuture();
                                })
                                .executes(c -> adminChangePw(c,
                                        StringArgumentType.getString(c, "player"),
                                        StringArgumentType.getString(c, "newPassword")))));
    }

    /**
     * Builds forcechangepassword or its alias forcepw: a player, then a true or false flag.
     * Stopping after the literal or after the player prints the jl_forcepw help detail.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildForcePwNode(String literal) {
        return Commands.literal(literal)
                .requires(s -> hasAdminSub(s.getSender(), "forcepw"))
                .executes(c -> helpDetail(c.getSource().getSender(), "jl_forcepw"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(this::suggestAccounts)
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_forcepw"))
                        .then(Commands.argument("force", BoolArgumentType.bool())
                                .executes(c -> adminForcePw(c,
                                        StringArgumentType.getString(c, "player"),
                                        BoolArgumentType.getBool(c, "force")))));
    }

    /**
     * Builds one import subtree per source type. The bare name, auto, and their --dry-run forms
     * rescan the plugins directory and import the detected source of that type. sqlite takes an
     * explicit file path. mysql takes host, port, database, user, password and an optional table,
     * and each incomplete step prints jl_import help. defaultTable becomes the SQLite table and
     * the MySQL fallback table. defaultPath is used only as a completion hint.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildImportNode(
            String name, MigrationScanner.SourceType type, String defaultTable, String defaultPath) {
        return Commands.literal(name)
                .executes(c -> runAutoImportSingle(c.getSource().getSender(), type, false))
                .then(Commands.literal("auto")
                        .executes(c -> runAutoImportSingle(c.getSource().getSender(), type, false))
                        .then(Commands.literal("--dry-run")
                                .executes(c -> runAutoImportSingle(c.getSource().getSender(), type, true))))
                .then(Commands.literal("--dry-run")
                        .executes(c -> runAutoImportSingle(c.getSource().getSender(), type, true)))
                .then(Commands.literal("sqlite")
                        // Bare "sqlite" without path → help message
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_import"))
                        .then(Commands.argument("path", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // The path argument is greedy, so a path containing spaces is
                                    // captured whole. A trailing --dry-run therefore arrives as
                                    // part of the string, and runSqliteImport splits it off.
                                    if (defaultPath.toLowerCase(java.util.Locale.ROOT).startsWith(b.getRemainingLowerCase())) {
                                        b.suggest(defaultPath);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> runSqliteImport(
                                        c.getSource().getSender(), type,
                                        StringArgumentType.getString(c, "path"), defaultTable))))
                .then(Commands.literal("mysql")
                        // Bare "mysql" → help message
                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_import"))
                        .then(Commands.argument("host", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Host hints are offered by prefix only. Any single word is
                                    // accepted as the host.
                                    if ("127.0.0.1".startsWith(b.getRemainingLowerCase())) b.suggest("127.0.0.1");
                                    if ("localhost".startsWith(b.getRemainingLowerCase())) b.suggest("localhost");
                                    return b.buildFuture();
                                })
                                .executes(c -> helpDetail(c.getSource().getSender(), "jl_import"))
                                .then(Commands.argument("port", IntegerArgumentType.integer(1, 65535))
                                        .suggests((c, b) -> {
                                            // The hint is suggested as an integer. Range checking
                                            // from 1 to 65535 is done by the argument type itself,
                                            // not here.
                                            if ("3306".startsWith(b.getRemainingLowerCase())) b.suggest(3306);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_import"))
                                        .then(Commands.argument("database", StringArgumentType.word())
                                                .suggests((c, b) -> {
                                                    // The database-name hint reuses the source's default
                                                    // table name.
                                                    if (defaultTable.toLowerCase(Locale.ROOT).startsWith(b.getRemainingLowerCase())) b.suggest(defaultTable);
                                                    return b.buildFuture();
                                                })
                                                .executes(c -> helpDetail(c.getSource().getSender(), "jl_import"))
                                                .then(Commands.argument("user", StringArgumentType.word())
                                                        .suggests((c, b) -> {
                                                            if ("root".startsWith(b.getRemainingLowerCase())) b.suggest("root");
                                                            return b.buildFuture();
                                                        })
                                                        .executes(c -> helpDetail(c.getSource().getSender(), "jl_import"))
                                                        .then(Commands.argument("password", StringArgumentType.word())
                                                                .suggests((c, b) -> {
                                                                    // Only a placeholder is shown for the database
                                                                    // password, and only while the buffer is empty.
                                                                    if (b.getRemaining().isEmpty()) b.suggest("<password>");
                                                                    return b.buildFuture();
                                                                })
                                                                .executes(c -> runMysqlImport(c, type, defaultTable, false))
                                                                .then(Commands.literal("--dry-run")
                                                                        .executes(c -> runMysqlImport(c, type, defaultTable, true)))
                                                                .then(Commands.argument("table", StringArgumentType.word())
                                                                        .suggests((c, b) -> {
                                                                            // Offers the source's default table when it matches
                                                                            // the typed prefix. Any other word is accepted and
                                                                            // overrides the default.
                                                                            if (defaultTable.toLowerCase(Locale.ROOT).startsWith(b.getRemainingLowerCase())) b.suggest(defaultTable);
                                                                            return b.buildFuture();
                                                                        })
                                                                        .executes(c -> runMysqlImport(c, type,
                                                                                StringArgumentType.getString(c, "table"), false))
                                                                        .then(Commands.literal("--dry-run")
                                                                                .executes(c -> runMysqlImport(c, type,
                                                                                        StringArgumentType.getString(c, "table"), true))))))))));
    }

    // ── argument completion ────────────────────────────────────────────────

    private java.util.concurrent.CompletableFuture<Suggestions> suggestHelpTopics(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        // A player counts as pre-auth locked when the context is not ready yet or their session is
        // not authenticated. This narrows the offered topics for players who have not logged in.
        // Console and other non-players are never locked.
        CommandSender sender = c.getSource().getSender();
        Context ctx = plugin.context();
        boolean preAuthLocked = sender instanceof Player p
                && (ctx == null || !ctx.sessionManager().isAuthenticated(p.getUniqueId()));
        String rem = b.getRemainingLowerCase();
        for (String topic : HelpRenderer.suggestTopicsFor(sender, preAuthLocked)) {
            // Topics are matched case-insensitively against the typed prefix, but they are
            // suggested in their original spelling.
            if (topic.toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(topic);
        }
        return b.buildFuture();
    }

    /**
     * Tab-completion for the target-player token of admin commands
     * (status, unregister, changepassword, merge, …). Suggests online
     * players plus persisted accounts, deduplicated by lowercased name.
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestAccounts(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        // Passing null disables the exclusion filter, so both online players and stored accounts
        // are offered.
        return suggestAccountsExcluding(b, null);
    }

    /**
     * Target completion for {@code /<label> merge <source> <target>}. Reads
     * the already-typed {@code source} argument out of the context and
     * filters it from the suggestions so a click-to-fill can't produce
     * a merge of an account with itself.
     *
     * <p>If the {@code source} argument isn't available, every account
     * is suggested and the service's {@code CANNOT_MERGE_SELF} result
     * covers the self-merge case.
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestMergeTarget(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        String source = null;
        try {
            source = StringArgumentType.getString(c, "source");
        } catch (IllegalArgumentException ignored) {
            // Source not parsed yet on this pass — fall through to
            // unfiltered suggestions; the server-side guard validates.
        }
        return suggestAccountsExcluding(b, source);
    }

    /**
     * Placeholder hint for {@code /<label> rename <oldPlayer> <newPlayer>}:
     * shows {@code <newName>} only while the buffer is still empty; once
     * any character is typed the hint vanishes. No database work is done
     * in this provider.
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestRenameNew(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        if (b.getRemaining().isEmpty()) {
            b.suggest("<newName>");
        }
        return b.buildFuture();
    }

    /**
     * Offers fixed limits that start with the typed prefix. Typing 1 offers 10, 15 and 100, while
     * typing 2 offers only 25. Every hint lies inside the argument's 1 to 100 range, and other
     * numbers in that range are still accepted.
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestAuditLimits(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        String rem = b.getRemainingLowerCase();
        for (int n : new int[]{10, 15, 25, 50, 100}) {
            String s = Integer.toString(n);
            if (s.startsWith(rem)) b.suggest(n);
        }
        return b.buildFuture();
    }

    /**
     * Offers pages 1 to 5 as hints only. The argument accepts any integer from 1 upward, and
     * typing 1 offers just 1.
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestPages(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        String rem = b.getRemainingLowerCase();
        for (int n : new int[]{1, 2, 3, 4, 5}) {
            String s = Integer.toString(n);
            if (s.startsWith(rem)) b.suggest(n);
        }
        return b.buildFuture();
    }

    /**
     * confirm is a literal sibling of the code argument, so it is offered here as plain text while
     * it matches the prefix. The <code> placeholder appears only while the buffer is empty.
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestApplyEditsCode(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        String rem = b.getRemainingLowerCase();
        if ("confirm".startsWith(rem)) b.suggest("confirm");
        if (rem.isEmpty()) b.suggest("<code>");
        return b.buildFuture();
    }

    /**
     * Variant of {@link #suggestAccounts} that skips a specific name
     * (case-insensitive). Used by {@code /<label> merge <source>
     * <target>} so the already-typed source isn't offered as the target.
     *
     * @param b          the suggestions builder
     * @param excludeName case-insensitive name to filter out — pass
     *                    {@code null} for no exclusion
     * @return a future completing with the merged candidate set
     */
    private java.util.concurrent.CompletableFuture<Suggestions> suggestAccountsExcluding(
            SuggestionsBuilder b, @Nullable String excludeName) {
        String rem = b.getRemainingLowerCase();
        // Names are compared in lowercase, so Steve and steve count as one candidate. Online
        // players are added first, so their spelling wins over a stored one.
        String excludeLower = excludeName == null ? null : excludeName.toLowerCase(Locale.ROOT);

        // Dedupe by lowercased name across both sources.
        java.util.Set<String> seenLower = new java.util.HashSet<>();

        // ── Source 1: online players (synchronous, always fresh) ──
        for (Player online : Bukkit.getOnlinePlayers()) {
            String name = online.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            // Excluded and non-matching names are skipped before being recorded. As a result,
            // seenLower only ever holds names that were actually suggested.
            if (excludeLower != null && lower.equals(excludeLower)) continue;
            if (!lower.startsWith(rem)) continue;
            // Set.add returns false for a name already present, which drops duplicates within the
            // online list as well.
            if (!seenLower.add(lower)) continue;
            b.suggest(name);
        }

        // ── Source 2: persisted accounts (async, may be slow) ──
        Context ctx = plugin.context();
        // Without a ready context only the online names are returned, and the future is already
        // complete.
        if (ctx == null) {
            return b.buildFuture();
        }
        // The stored-name lookup receives the lowercased prefix and 40. Its completion keeps
        // adding to the same builder and the same seenLower set, so stored names are appended
        // after the online names already suggested.
        return ctx.accounts().suggestNames(rem, 40).thenApply(names -> {
            for (String n : names) {
                String lower = n.toLowerCase(Locale.ROOT);
                // Stored names are not prefix-checked again here, because the prefix was already
                // handed to the lookup. They still pass through the exclusion and deduplication
                // checks.
                if (excludeLower != null && lower.equals(excludeLower)) continue;
                if (!seenLower.add(lower)) continue;
                b.suggest(n);
            }
            // build is used rather than buildFuture, because this code already runs as the
            // future's continuation.
            return b.build();
        });
    }

    // ── permission helpers ─────────────────────────────────────────────────

    private static boolean hasAdminSub(CommandSender sender, String sub) {
        // Either the blanket justlogin.admin node or the per-subcommand node justlogin.admin.<sub>
        // grants access. For example, justlogin.admin.rename alone allows rename but not merge.
        return sender.hasPermission("justlogin.admin")
                || sender.hasPermission("justlogin.admin." + sub);
    }

    private static boolean hasAnyPerm(CommandSender sender) {
        // Any non-player sender passes, so the root command is hidden only from players who lack
        // every relevant permission.
        if (!(sender instanceof Player)) return true; // console
        if (sender.hasPermission("justlogin.use")) return true;
        if (hasEditorPerm(sender)) return true;
        // A player may see the root with justlogin.use, with editor access, or with any single
        // admin sub-permission from the list. Per-subcommand requires predicates still filter what
        // they can run.
        return hasAdminSub(sender, "reload")
                || hasAdminSub(sender, "status")
                || hasAdminSub(sender, "audit")
                || hasAdminSub(sender, "unregister")
                || hasAdminSub(sender, "changepass")
                || hasAdminSub(sender, "forcepw")
                || hasAdminSub(sender, "reset2fa")
                || hasAdminSub(sender, "setpremium")
                || hasAdminSub(sender, "rename")
                || hasAdminSub(sender, "merge")
                || hasAdminSub(sender, "gui")
                || hasAdminSub(sender, "import");
    }

    /**
     * justlogin.admin implies editor access, so blanket admins can also use editor and applyedits.
     */
    private static boolean hasEditorPerm(CommandSender sender) {
        return sender.hasPermission("justlogin.editor")
                || sender.hasPermission("justlogin.admin");
    }

    // ── help ───────────────────────────────────────────────────────────────

    /**
     * Topic-aware help dispatcher. Forwards the optional topic argument
     * to {@link HelpRenderer#render}, together with whether the sender
     * is a not-yet-authenticated player and whether it is a Bedrock
     * (Floodgate) player.
     */
    private int help(CommandSender sender, @Nullable String topic) {
        Context ctx = readyContext(sender);
        if (ctx == null) {
            // Returns 1 even when the context is not ready, because readyContext has already told
            // the sender why nothing happened.
            return 1;
        }
        boolean preAuthLocked = sender instanceof Player p
                && !ctx.sessionManager().isAuthenticated(p.getUniqueId());
        boolean bedrock = sender instanceof Player p
                && ctx.capabilities().isFloodgate(p.getUniqueId());
        // preAuthLocked is false for every non-player. It is true only for a player whose session
        // is not authenticated.
        ctx.helpRenderer().render(sender, topic, preAuthLocked, bedrock);
        return 1;
    }

    /**
     * Generic per-command detail block. Used for any literal that's a
     * complete terminal — either reached on trailing "executes only"
     * (e.g. {@code /<label> status}) or because the
     * operator typed a syntactically valid prefix that's missing
     * required arguments (e.g. {@code /<label> rename
     * <oldPlayer>}). Just forwards to
     * {@link HelpRenderer#renderCommandDetail}.
     */
    private int helpDetail(CommandSender sender, String commandId) {
        Context ctx = readyContext(sender);
        if (ctx == null) {
            return 1;
        }
        boolean bedrock = sender instanceof Player p
                && ctx.capabilities().isFloodgate(p.getUniqueId());
        // Only the Bedrock flag is computed here. Unlike help, the detail block is rendered
        // without any pre-auth locking.
        ctx.helpRenderer().renderCommandDetail(sender, commandId, bedrock);
        return 1;
    }

    // ── reload ─────────────────────────────────────────────────────────────

    private int reload(CommandContext<CommandSourceStack> c) {
        // A reload needs a ready context, so a reload attempted during init is refused with
        // error.not-ready instead of running. The confirmation goes through the ctx fetched before
        // reloadPluginConfig was called.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        plugin.reloadPluginConfig();
        ctx.messages().send(sender, "admin.reloaded");
        return 1;
    }

    // ── status ─────────────────────────────────────────────────────────────

    private int status(CommandContext<CommandSourceStack> c, String target) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // Look the account up asynchronously and send the result on the
        // sender's thread.
        String lower = UsernameValidator.normalizeLower(target);
        // The lookup uses the normalized lowercase name, so status Steve and status steve find the
        // same account.
        ctx.accounts().findByNameLower(lower)
                .whenComplete((opt, ex) -> runOnSenderThread(ctx, sender, () -> {
                    // A thrown exception is reported as internal-error. A null or empty Optional
                    // is reported as account-not-found with the name as typed.
                    if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    if (opt == null || opt.isEmpty()) {
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", target));
                        return;
                    }
                    Account a = opt.get();
                    // The live session is found by the typed name rather than the stored lastName.
                    // With no session, the state reads OFFLINE.
                    AuthSessionManager.PlayerSession s = ctx.sessionManager().getSessionByName(target);
                    String state = s == null ? "OFFLINE" : s.state().name();
                    // The header shows the stored lastName, so the account's recorded spelling
                    // appears even when the operator typed a different case.
                    ctx.messages().send(sender, "admin.status-header", Map.of("player", a.lastName()));
                    // Map.of rejects null values, so every entry is converted to a string first,
                    // using String.valueOf or name().
                    ctx.messages().sendRaw(sender, "admin.status-line", Map.of(
                            "id", String.valueOf(a.id()),
                            "uuid", a.gameUuid().toString(),
                            "algo", a.hashAlgo().name(),
                            "premium", String.valueOf(a.premium()),
                            "pending", String.valueOf(a.premiumPending()),
                            "totp", String.valueOf(a.hasTotp()),
                            "forcePw", String.valueOf(a.forcePasswordChange()),
                            "state", state));
                }));
        // Returns at once. The status lines arrive later, when the lookup completes on the
        // sender's thread.
        return 1;
    }

    // ── audit ──────────────────────────────────────────────────────────────

    private int audit(CommandContext<CommandSourceStack> c, int limit) {
        // limit is 15 when omitted. Otherwise Brigadier has already restricted it to the range 1
        // to 100.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // A failed query is an internal error; no rows is an empty audit log.
        ctx.audit().recent(limit).whenComplete((rows, ex) -> runOnSenderThread(ctx, sender, () -> {
            if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
            if (rows == null || rows.isEmpty()) {
                ctx.messages().send(sender, "admin.audit-empty");
                return;
            }
            ctx.messages().send(sender, "admin.audit-header");
            for (AuditEntry e : rows) {
                // Each row becomes one line. A null details value prints as a dash, because Map.of
                // would throw on null.
                ctx.messages().sendRaw(sender, "admin.audit-line", Map.of(
                        "time", TIME_FMT.format(Instant.ofEpochMilli(e.timestamp())),
                        "actor", e.actor(),
                        "action", e.action(),
                        "target", e.target(),
                        "details", e.details() == null ? "-" : e.details()));
            }
        }));
        return 1;
    }

    // ── unregister ─────────────────────────────────────────────────────────

    private int adminUnregister(CommandContext<CommandSourceStack> c, String target) {
        // The service records the sender's name as the actor. Only a null result or NOT_REGISTERED
        // is reported as not found; every other status is reported as unregistered.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        ctx.authService().adminUnregister(target, sender.getName())
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    if (res == null || res.status() == AuthService.Status.NOT_REGISTERED) {
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", target));
                        return;
                    }
                    ctx.messages().send(sender, "admin.unregistered", Map.of("player", target));
                    // getPlayerExact matches a full name, not a prefix. When that player is
                    // online, dropping the session and kicking them is scheduled on the player's
                    // own thread.
                    Player online = Bukkit.getPlayerExact(target);
                    if (online != null) {
                        ctx.scheduler().runForEntity(online, () -> {
                            // The session is removed before the kick, so the player is no longer
                            // tracked as authenticated when the disconnect is processed.
                            ctx.sessionManager().removePlayerSession(online.getUniqueId());
                            online.kick(ctx.messages().component("auth.unregistered"));
                        }, null);
                    }
                }));
        return 1;
    }

    // ── change/forcechangepassword ─────────────────────────────────────────

    private int adminChangePw(CommandContext<CommandSourceStack> c, String target, String newPw) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // The greedy argument lets the new password contain spaces, and it is handed over as a
        // char array. The old-password position is null, the final flag is true, and the actor is
        // the sender's name.
        ctx.authService().changePassword(target, null, newPw.toCharArray(), sender.getName(), true)
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    if (res == null || res.status() == AuthService.Status.NOT_REGISTERED) {
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", target));
                        return;
                    }
                    // A policy violation is shown as the prefix component followed by the
                    // coordinator's rendering of the specific rule that failed, instead of a
                    // single keyed message.
                    if (res.status() == AuthService.Status.PASSWORD_POLICY_VIOLATION) {
                        sender.sendMessage(ctx.messages().component("prefix").append(
                                ctx.coordinator().policyComponent(res.policyViolation())));
                        return;
                    }
                    // Only SUCCESS refreshes the online player. That reload puts the new account
                    // record into their live session.
                    if (res.status() == AuthService.Status.SUCCESS) {
                        ctx.messages().send(sender, "admin.password-updated", Map.of("player", target));
                        refreshOnlinePlayerSession(ctx, target);
                        return;
                    }
                    // Any status not handled above is reported as internal-error.
                    ctx.messages().send(sender, "general.internal-error");
                }));
        return 1;
    }

    private int adminForcePw(CommandContext<CommandSourceStack> c, String target, boolean force) {
        // Every status except NOT_REGISTERED is reported as updated with the requested value. With
        // force set to true, the refresh that follows moves an authenticated online player
        // straight into the forced-change prompt.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        ctx.authService().adminSetForcePasswordChange(target, force, sender.getName())
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    if (res == null || res.status() == AuthService.Status.NOT_REGISTERED) {
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", target));
                        return;
                    }
                    ctx.messages().send(sender, "admin.force-pw-updated",
                            Map.of("player", target, "value", String.valueOf(force)));
                    refreshOnlinePlayerSession(ctx, target);
                }));
        return 1;
    }

    // ── reset2fa ───────────────────────────────────────────────────────────

    private int adminReset2fa(CommandContext<CommandSourceStack> c, String target) {
        // Resets the account's TOTP through the auth service, with the sender's name as actor. The
        // refresh then replaces the live session's account with the reloaded record.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        ctx.authService().adminResetTotp(target, sender.getName())
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    if (res == null || res.status() == AuthService.Status.NOT_REGISTERED) {
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", target));
                        return;
                    }
                    ctx.messages().send(sender, "admin.totp-reset", Map.of("player", target));
                    refreshOnlinePlayerSession(ctx, target);
                }));
        return 1;
    }

    // ── setpremium ─────────────────────────────────────────────────────────

    private int adminSetPremium(CommandContext<CommandSourceStack> c, String target, boolean premium) {
        // Sets or clears the premium flag through the service. Any status but NOT_REGISTERED
        // reports the requested value, then refreshes the online player.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        ctx.authService().adminSetPremium(target, premium, sender.getName())
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                    if (res == null || res.status() == AuthService.Status.NOT_REGISTERED) {
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", target));
                        return;
                    }
                    ctx.messages().send(sender, "admin.premium-updated",
                            Map.of("player", target, "value", String.valueOf(premium)));
                    refreshOnlinePlayerSession(ctx, target);
                }));
        return 1;
    }

    // ── rename ─────────────────────────────────────────────────────────────

    private int adminRename(CommandContext<CommandSourceStack> c, String oldName, String newName) {
        // Every status is mapped on its own. A null result is treated like an exception and
        // reported as internal-error. Conflicts name the requested new name, while not-found names
        // the old one.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        ctx.authService().renameAccount(oldName, newName, sender.getName())
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    // A failed call is an internal error, as in the other admin handlers.
                    if (ex != null || res == null) {
                        ctx.messages().send(sender, "general.internal-error");
                        return;
                    }
                    // Statuses not listed here fall to the default branch and are reported as
                    // internal-error.
                    switch (res.status()) {
                        case SUCCESS -> ctx.messages().send(sender, "admin.renamed",
                                Map.of("old", oldName, "new", newName));
                        case NOT_REGISTERED -> ctx.messages().send(sender,
                                "admin.account-not-found", Map.of("player", oldName));
                        case TARGET_ALREADY_EXISTS -> ctx.messages().send(sender,
                                "admin.rename-conflict", Map.of("new", newName));
                        case INVALID_USERNAME -> ctx.messages().send(sender,
                                "general.invalid-username");
                        default -> ctx.messages().send(sender, "general.internal-error");
                    }
                }));
        return 1;
    }

    // ── merge ──────────────────────────────────────────────────────────────

    private int adminMerge(CommandContext<CommandSourceStack> c, String sourceName, String targetName) {
        // NOT_REGISTERED reports both names, because the message covers a missing source as well
        // as a missing target. CANNOT_MERGE_SELF is the service-side guard that suggestMergeTarget
        // relies on when the source is not known.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        ctx.authService().mergeAccounts(sourceName, targetName, sender.getName())
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null || res == null) {
                        ctx.messages().send(sender, "general.internal-error");
                        return;
                    }
                    switch (res.status()) {
                        case SUCCESS -> ctx.messages().send(sender, "admin.merged",
                                Map.of("source", sourceName, "target", targetName));
                        case NOT_REGISTERED -> ctx.messages().send(sender, "admin.merge-missing",
                                Map.of("source", sourceName, "target", targetName));
                        case CANNOT_MERGE_SELF -> ctx.messages().send(sender, "admin.merge-same");
                        default -> ctx.messages().send(sender, "general.internal-error");
                    }
                }));
        return 1;
    }

    // ── admin GUI ─────────────────────────────────────────────────────────

    private int adminGui(CommandContext<CommandSourceStack> c, int page) {
        // Only players can open the GUI; other senders get players-only. The page defaults to 1,
        // any integer from 1 upward is passed through unchanged, and upper bounds are left to the
        // GUI.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        if (sender instanceof Player player) {
            ctx.adminGui().open(player, page);
            return 1;
        }
        ctx.messages().send(sender, "general.players-only");
        return 1;
    }

    // ── import — scan & detect ─────────────────────────────────────────────

    /**
     * {@code /jl import} (no args): run the scanner off-thread, store the
     * detected list in the context, and print a line per source plus an
     * auto-import button.
     */
    private int scanAndShowMigrations(CommandSender sender) {
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // The plugins directory is the parent of this plugin's data folder, so a data folder of
        // plugins/JustLogin yields plugins. Making the path absolute and normalizing it first
        // keeps a relative or dotted path from producing a null or wrong parent.
        Path pluginsDir = plugin.getDataFolder().toPath()
                .toAbsolutePath().normalize().getParent();
        // Scanning reads the file system, so it runs on an async task. Only the replies are moved
        // back to the sender's thread.
        ctx.scheduler().runAsync(() -> {
            List<MigrationScanner.DetectedSource> detected = MigrationScanner.scan(pluginsDir);
            // The result is stored before any reply, so anything that reads the context's detected
            // migrations sees this scan.
            ctx.setDetectedMigrations(detected);
            runOnSenderThread(ctx, sender, () -> {
                // ── Conflict warning (shown regardless of detected list) ──
                if (!ctx.activeConflictingPlugins().isEmpty()) {
                    ctx.messages().send(sender, "admin.migration-conflict-warning",
                            java.util.Map.of("plugins", String.join(", ", ctx.activeConflictingPlugins())));
                }
                // An empty scan also prints the import help, so the manual sqlite and mysql forms
                // are shown.
                if (detected.isEmpty()) {
                    ctx.messages().send(sender, "admin.migration-none-found");
                    helpDetail(sender, "jl_import");
                    return;
                }
                ctx.messages().send(sender, "admin.migration-detected-header",
                        java.util.Map.of("count", String.valueOf(detected.size())));
                for (MigrationScanner.DetectedSource src : detected) {
                    ctx.messages().sendRaw(sender, "admin.migration-detected-line",
                            java.util.Map.of("source", src.displayName(), "summary", src.summary()));
                }
                // The auto-import button is sent last, after one line per detected source.
                ctx.messages().sendRaw(sender, "admin.migration-detected-auto-btn");
            });
        });
        return 1;
    }

    /**
     * Rescans, stores the result and announces all sources joined with +, for example A + B. It
     * then imports them all from the async task. Passing !dryRun means only a real import clears
     * the stored detection list, and only when it succeeds.
     */
    private int runAutoImportAll(CommandSender sender, boolean dryRun) {
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        Path dataDir    = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path pluginsDir = dataDir.getParent();
        ctx.scheduler().runAsync(() -> {
            // Re-scan to pick up any DBs added since the last scan
            List<MigrationScanner.DetectedSource> detected = MigrationScanner.scan(pluginsDir);
            ctx.setDetectedMigrations(detected);
            if (detected.isEmpty()) {
                runOnSenderThread(ctx, sender, () ->
                        ctx.messages().send(sender, "admin.migration-none-found"));
                return;
            }
            // The joined string always has a value here, because the empty case returned above and
            // orElse is never reached.
            String targets = detected.stream()
                    .map(MigrationScanner.DetectedSource::displayName)
                    .reduce((a, b) -> a + " + " + b).orElse("auto");
            runOnSenderThread(ctx, sender, () ->
                    ctx.messages().send(sender, "admin.import-started",
                            java.util.Map.of("source", targets,
                                    "target", dryRun ? "auto (--dry-run)" : "auto")));
            // The sender's name is recorded as the actor, together with the data directory and the
            // current time in milliseconds. Success and failure are both reported through
            // handleAutoSummary.
            MigrationScanner.importAll(detected, ctx.accounts(), ctx.audit(),
                            ctx.secrets(), sender.getName(), dryRun, dataDir, System.currentTimeMillis())
                    .whenComplete((summary, ex) ->
                            handleAutoSummary(ctx, sender, summary, ex, !dryRun));
        });
        return 1;
    }

    /**
     * Picks the first detected source of the requested type. Unlike runAutoImportAll, it neither
     * stores the scan in the context nor clears the stored list afterwards.
     */
    private int runAutoImportSingle(CommandSender sender, MigrationScanner.SourceType type, boolean dryRun) {
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        Path dataDir    = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path pluginsDir = dataDir.getParent();
        ctx.scheduler().runAsync(() -> {
            List<MigrationScanner.DetectedSource> detected = MigrationScanner.scan(pluginsDir);
            MigrationScanner.DetectedSource match = detected.stream()
                    .filter(s -> s.type() == type)
                    .findFirst().orElse(null);
            // When no source of that type is found, none-found is printed with the import help, so
            // the explicit sqlite and mysql forms can be used instead.
            if (match == null) {
                runOnSenderThread(ctx, sender, () -> {
                    ctx.messages().send(sender, "admin.migration-none-found");
                    helpDetail(sender, "jl_import");
                });
                return;
            }
            // The target text is the source's summary, with a dry-run marker appended when
            // requested.
            runOnSenderThread(ctx, sender, () ->
                    ctx.messages().send(sender, "admin.import-started",
                            java.util.Map.of("source", match.displayName(),
                                    "target", match.summary() + (dryRun ? " (--dry-run)" : ""))));
            MigrationScanner.importSingle(match, ctx.accounts(), ctx.audit(),
                            ctx.secrets(), sender.getName(), dryRun, dataDir, System.currentTimeMillis())
                    .whenComplete((summary, ex) ->
                            handleAutoSummary(ctx, sender, summary, ex, false));
        });
        return 1;
    }

    /**
     * No scan is done. The source is built directly from the typed path, and the import is started
     * from the command's own thread; progress and the result come back through the returned
     * future.
     */
    private int runSqliteImport(CommandSender sender, MigrationScanner.SourceType type,
                                String rawPath, String defaultTable) {
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // The dry-run flag is only recognized as a trailing, space-separated token. plugins/a.db
        // --dry-run gives path plugins/a.db with dryRun true. A path consisting only of --dry-run
        // has no leading space and is taken literally.
        boolean dryRun = rawPath.endsWith(" --dry-run");
        // Removes the ten characters of the suffix, then strips surrounding spaces. With a
        // --dry-run, note there are two spaces before the flag: the extra space is trimmed,
        // leaving a.db.
        String pathStr = dryRun ? rawPath.substring(0, rawPath.length() - " --dry-run".length()).strip() : rawPath.strip();
        Path dataDir = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // Path.of keeps a relative path relative, so it is later resolved against the server
        // process's working directory, not the plugin folder.
        MigrationScanner.DetectedSource src =
                MigrationScanner.DetectedSource.sqlite(type, Path.of(pathStr), defaultTable);
        // The started message is sent directly rather than through runOnSenderThread, because this
        // code still runs inside the command call.
        ctx.messages().send(sender, "admin.import-started",
                java.util.Map.of("source", type.displayName(),
                        "target", pathStr + (dryRun ? " (--dry-run)" : "")));
        MigrationScanner.importSingle(src, ctx.accounts(), ctx.audit(),
                        ctx.secrets(), sender.getName(), dryRun, dataDir, System.currentTimeMillis())
                .whenComplete((summary, ex) ->
                        handleAutoSummary(ctx, sender, summary, ex, false));
        return 1;
    }

    /**
     * Reads the connection fields straight from the command context, so it is only reachable from
     * nodes below the password argument. table is either the typed table or the source's default,
     * as chosen by the caller.
     */
    private int runMysqlImport(CommandContext<CommandSourceStack> c,
                               MigrationScanner.SourceType type, String table, boolean dryRun) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        String host = StringArgumentType.getString(c, "host");
        int port = IntegerArgumentType.getInteger(c, "port");
        String db = StringArgumentType.getString(c, "database");
        String user = StringArgumentType.getString(c, "user");
        String pass = StringArgumentType.getString(c, "password");
        Path dataDir = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        MigrationScanner.DetectedSource src =
                MigrationScanner.DetectedSource.mysql(type, host, port, db, user, pass, table);
        ctx.messages().send(sender, "admin.import-started",
                java.util.Map.of("source", type.displayName(),
                        "target", host + ":" + port + "/" + db + (dryRun ? " (--dry-run)" : "")));
        MigrationScanner.importSingle(src, ctx.accounts(), ctx.audit(),
                        ctx.secrets(), sender.getName(), dryRun, dataDir, System.currentTimeMillis())
                .whenComplete((summary, ex) ->
                        handleAutoSummary(ctx, sender, summary, ex, false));
        return 1;
    }

    /**
     * Shared completion handler for every import path. An exception or a null summary becomes
     * import-failed with the exception's message, or unknown. String.valueOf turns a null message
     * into the text null, so Map.of does not throw.
     */
    private void handleAutoSummary(Context ctx, CommandSender sender,
                                   MigrationScanner.@Nullable AutoMigrationSummary summary, @Nullable Throwable ex,
                                   boolean invalidateDetectedOnSuccess) {
        runOnSenderThread(ctx, sender, () -> {
            if (ex != null || summary == null) {
                ctx.messages().send(sender, "admin.import-failed",
                        java.util.Map.of("error", ex != null ? String.valueOf(ex.getMessage()) : "unknown"));
                return;
            }
            // Only runAutoImportAll passes true, and only for a real run. Every other path leaves
            // the stored detection list as it is.
            if (invalidateDetectedOnSuccess) {
                ctx.setDetectedMigrations(List.of());
            }
            ctx.messages().send(sender, "admin.import-auto-done", java.util.Map.of(
                    "imported", String.valueOf(summary.totalImported()),
                    "updated", String.valueOf(summary.totalUpdated()),
                    "existing", String.valueOf(summary.totalSkippedExisting()),
                    "invalid", String.valueOf(summary.totalSkippedInvalid())));
            // Only the report's file name is used from the path. The folder shown in the message
            // is the fixed text plugins/JustLogin/.
            if (summary.reportFile() != null) {
                ctx.messages().send(sender, "admin.import-report-saved",
                        java.util.Map.of("file", "plugins/JustLogin/" + summary.reportFile().getFileName()));
            }
        });
    }

    // ── editor ─────────────────────────────────────────────────────────────

    private int editorCreate(CommandContext<CommandSourceStack> c, int page) {
        // Each call builds a fresh relay client with the effective relay URL. It then asks the
        // editor service to export the requested page with the configured page size. The TTL
        // setting is converted from seconds to milliseconds, so 3600 becomes 3600000, and the long
        // multiplier keeps large values from overflowing int.
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        // Sent before the asynchronous export starts, so the operator sees feedback even if the
        // relay is slow.
        ctx.messages().send(sender, "editor.creating");
        BytebinClient relay = new BytebinClient(ctx.effectiveEditorRelayUrl());
        ctx.editorService().createSession(page, ctx.settings().editorPageSize(),
                        ctx.effectiveEditorWebUrl(), relay, ctx.settings().editorTtlSeconds() * 1000L)
                .whenComplete((res, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null || res == null) {
                        ctx.messages().send(sender, "editor.failed",
                                java.util.Map.of("error", ex != null ? String.valueOf(ex.getMessage()) : "unknown"));
                        return;
                    }
                    // Click-to-open link
                    Component link = ctx.messages()
                            .component("editor.created-link",
                                    java.util.Map.of("count", String.valueOf(res.exportedCount()),
                                            "total", String.valueOf(res.totalAccounts()),
                                            "url", res.editorUrl()))
                            .clickEvent(ClickEvent.openUrl(res.editorUrl()));
                    // The link component opens the editor URL when clicked. The plain line that
                    // follows repeats the URL for clients that cannot click.
                    sender.sendMessage(ctx.messages().component("prefix").append(link));

                    // Plain code for fallback
                    ctx.messages().sendRaw(sender, "editor.created-code",
                            java.util.Map.of("url", res.editorUrl()));
                    // The hint's code value is the blob key returned by the session.
                    ctx.messages().send(sender, "editor.created-hint",
                            java.util.Map.of("code", res.blobKey()));
                }));
        return 1;
    }

    /**
     * prepareApply downloads the edited data for the given code and receives the actor key.
     * editorConfirm later asks getPendingPlan with the same key, so each player and the console
     * keep their own pending plan.
     */
    private int editorPrepare(CommandContext<CommandSourceStack> c, String code) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        String actorKey = actorKey(sender);
        ctx.messages().send(sender, "editor.downloading", java.util.Map.of("code", code));
        BytebinClient relay = new BytebinClient(ctx.effectiveEditorRelayUrl());
        ctx.editorService().prepareApply(actorKey, code, relay)
                .whenComplete((plan, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null || plan == null) {
                        ctx.messages().send(sender, "editor.failed",
                                java.util.Map.of("error", ex != null ? String.valueOf(ex.getMessage()) : "unknown"));
                        return;
                    }
                    // A plan with nothing to do ends here, without a summary or confirm prompt.
                    if (plan.isEmpty()) {
                        ctx.messages().send(sender, "editor.no-changes");
                        return;
                    }
                    ctx.messages().send(sender, "editor.plan-summary",
                            java.util.Map.of("changes", String.valueOf(plan.changes().size()),
                                    "conflicts", String.valueOf(plan.conflicts().size())));
                    for (EditorModels.PlannedChange ch : plan.changes()) {
                        // Deletions print DELETE. Every other kind prints the target values, for
                        // example premium=true, forcePw=false.
                        String summary = ch.kind() == EditorModels.PlannedChange.ChangeKind.DELETE
                                ? "DELETE"
                                : "premium=" + ch.newPremium() + ", forcePw=" + ch.newForcePasswordChange();
                        ctx.messages().sendRaw(sender, "editor.plan-change-line",
                                java.util.Map.of("target", ch.name(), "summary", summary));
                        // Flagged changes get an extra warning line under their own change line.
                        if (ch.warningNoPassword()) {
                            ctx.messages().sendRaw(sender, "editor.plan-warning-no-password",
                                    java.util.Map.of("target", ch.name()));
                        }
                    }
                    for (EditorModels.ConflictEntry conf : plan.conflicts()) {
                        ctx.messages().sendRaw(sender, "editor.plan-conflict-line",
                                java.util.Map.of("target", conf.name(), "reason", conf.reason()));
                    }
                    // The confirm prompt appears only when there are changes. A plan with
                    // conflicts alone just lists those conflicts.
                    if (!plan.changes().isEmpty()) {
                        ctx.messages().send(sender, "editor.plan-confirm");
                    }
                }));
        return 1;
    }

    private int editorConfirm(CommandContext<CommandSourceStack> c) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;
        String actorKey = actorKey(sender);
        // The pending plan is checked synchronously first, so a missing plan gets no-pending-plan
        // at once instead of an error from the apply future.
        if (ctx.editorService().getPendingPlan(actorKey) == null) {
            ctx.messages().send(sender, "editor.no-pending-plan");
            return 1;
        }
        ctx.editorService().confirmAndApply(actorKey, sender.getName())
                .whenComplete((rep, ex) -> runOnSenderThread(ctx, sender, () -> {
                    if (ex != null || rep == null) {
                        ctx.messages().send(sender, "editor.failed",
                                java.util.Map.of("error", ex != null ? String.valueOf(ex.getMessage()) : "unknown"));
                        return;
                    }
                    ctx.messages().send(sender, "editor.applied",
                            java.util.Map.of("applied", String.valueOf(rep.applied()),
                                    "skipped", String.valueOf(rep.skippedConflicts())));
                    // Refresh any online players whose premium / forcePw / deleted state changed.
                    for (String affectedName : rep.affectedNames()) {
                        // Each affected name is refreshed on its own. Names of offline players
                        // return immediately inside refreshOnlinePlayerSession.
                        refreshOnlinePlayerSession(ctx, affectedName);
                    }
                }));
        return 1;
    }

    // ── skin ───────────────────────────────────────────────────────────────

    /**
     * Sets another player's skin to a Mojang account's skin, or resets it
     * ({@code reset} / {@code clear}). If the player is online the skin is
     * applied live and their session's account is refreshed via
     * {@link #refreshOnlinePlayerSession(Context, String)}.
     */
    private int adminSkin(CommandContext<CommandSourceStack> c, String targetPlayer, String skinTarget) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = readyContext(sender);
        if (ctx == null) return 1;

        // The skins setting is checked before any lookup, so nothing is queried while skins are
        // disabled.
        if (!ctx.settings().skinsEnabled()) {
            ctx.messages().send(sender, "skins.disabled");
            return 1;
        }

        // Reset keywords are checked first, so reset and clear are never validated or fetched as
        // skin source names.
        boolean reset = SkinCommands.isResetKeyword(skinTarget);
        if (!reset && !SkinCommands.isValidMojangUsername(skinTarget)) {
            ctx.messages().send(sender, "skins.invalid-target");
            return 1;
        }

        String lower = UsernameValidator.normalizeLower(targetPlayer);
        // This completion is not moved to the sender's thread as a whole. Each reply is dispatched
        // on its own, and the follow-up skin future starts from the lookup's completion thread.
        ctx.accounts().findByNameLower(lower).whenComplete((opt, ex) -> {
            // A thrown error or a null Optional is reported as internal-error. An empty Optional
            // is reported as not found.
            if (ex != null || opt == null) {
                runOnSenderThread(ctx, sender, () ->
                        ctx.messages().send(sender, "general.internal-error"));
                return;
            }
            if (opt.isEmpty()) {
                runOnSenderThread(ctx, sender, () ->
                        ctx.messages().send(sender, "admin.account-not-found", Map.of("player", targetPlayer)));
                return;
            }
            Account acc = opt.get();

            if (reset) {
                // The clear-and-resolve call is tagged ADMIN_SKIN_RESET and completes with the
                // default skin to apply. That skin may be null.
                SkinCommands.clearAndResolveDefaultSkin(ctx, acc, sender.getName(), "ADMIN_SKIN_RESET")
                        .whenComplete((skin, resetEx) -> runOnSenderThread(ctx, sender, () -> {
                            if (resetEx != null) { ctx.messages().send(sender, "general.internal-error"); return; }
                            // The online player is found by the account's stored lastName, not by
                            // the name the operator typed.
                            Player online = Bukkit.getPlayerExact(acc.lastName());
                            if (online != null) {
                                ctx.scheduler().runForEntity(online, () -> {
                                    // isOnline is checked again on the player's thread, because
                                    // the player may have left between scheduling and running.
                                    if (!online.isOnline()) return;
                                    // When no default skin was resolved, null value and signature
                                    // are passed to applyLiveSkin.
                                    SkinCommands.applyLiveSkin(online,
                                            skin != null ? skin.value() : null,
                                            skin != null ? skin.signature() : null);
                                }, null);
                            }
                            // The session refresh runs whether or not the player is online; for an
                            // offline name it returns at once.
                            refreshOnlinePlayerSession(ctx, acc.lastName());
                            ctx.messages().send(sender, "skins.admin-reset",
                                    Map.of("player", acc.lastName()));
                        }));
                return;
            }

            // The fetch is tagged ADMIN_SKIN_SET and receives the validated source name and the
            // sender as actor.
            SkinCommands.fetchAndSaveCustomSkin(ctx, acc, skinTarget, sender.getName(), "ADMIN_SKIN_SET")
                    .whenComplete((res, fetchEx) -> runOnSenderThread(ctx, sender, () -> {
                        // Any failure or null result is reported as the skin service being
                        // unavailable, not as an internal error.
                        if (fetchEx != null || res == null) {
                            ctx.messages().send(sender, "skins.mojang-unavailable");
                            return;
                        }
                        switch (res.status()) {
                            case FOUND -> {
                                MojangSkinClient.SkinData skin = res.skin();
                                // A FOUND result without skin data is treated as unavailable, so
                                // nothing is applied or saved in the message.
                                if (skin == null) { ctx.messages().send(sender, "skins.mojang-unavailable"); return; }
                                Player online = Bukkit.getPlayerExact(acc.lastName());
                                if (online != null) {
                                    ctx.scheduler().runForEntity(online, () -> {
                                        if (!online.isOnline()) return;
                                        SkinCommands.applyLiveSkin(online, skin.value(), skin.signature());
                                    }, null);
                                }
                                refreshOnlinePlayerSession(ctx, acc.lastName());
                                // The reply names the skin's owner as returned by the lookup,
                                // which can differ in case from what was typed.
                                ctx.messages().send(sender, "skins.admin-changed", Map.of(
                                        "player", acc.lastName(), "skin", skin.ownerName()));
                            }
                            case NOT_FOUND    -> ctx.messages().send(sender, "skins.not-found",
                                    Map.of("skin", skinTarget));
                            case RATE_LIMITED, UNAVAILABLE
                                    -> ctx.messages().send(sender, "skins.mojang-unavailable");
                            // Any other status ends without a message.
                            default -> { }
                        }
                    }));
        });
        // Returns immediately; all outcomes are reported from the futures above.
        return 1;
    }

    /**
     * Reloads {@code targetName} from the DB and updates the live
     * {@link AuthSessionManager.PlayerSession} of the online player. If the
     * account now requires a forced password change and the player is
     * authenticated, the session is switched to the forced-change state
     * and the prompt is sent. If the account no longer exists the player
     * is kicked.
     *
     * <p>All player mutations happen inside {@code runForEntity} so they
     * run on the thread that owns the player.
     */
    private void refreshOnlinePlayerSession(Context ctx, String targetName) {
        Player online = Bukkit.getPlayerExact(targetName);
        // Offline players are skipped before any database work is started.
        if (online == null) return;

        String lower = UsernameValidator.normalizeLower(targetName);
        // The reload uses the normalized lowercase name, so the match does not depend on the
        // casing of targetName.
        ctx.accounts().findByNameLower(lower).whenComplete((opt, ex) -> {
            // The DB completion runs off the player's thread, so dispatch
            // through runForEntity.
            ctx.scheduler().runForEntity(online, () -> {
                // The player may have quit between the lookup finishing and this task running.
                if (!online.isOnline()) return;
                AuthSessionManager.PlayerSession s = ctx.sessionManager().getSession(online.getUniqueId());
                // Without a tracked session there is nothing to update, and the player is left
                // untouched.
                if (s == null) return;
                // A failed lookup leaves the live session as it is.
                if (ex != null) return;

                // Both a null and an empty Optional count as a deleted account.
                if (opt == null || opt.isEmpty()) {
                    // Account was deleted while the player was online —
                    // drop the session and kick them.
                    ctx.sessionManager().removePlayerSession(online.getUniqueId());
                    online.kick(ctx.messages().component("auth.unregistered"));
                    return;
                }

                Account updated = opt.get();
                // The fresh account replaces the cached one before the forced-change check, so
                // later checks in the session see the new flags.
                s.setAccount(updated);

                // Only an authenticated player is switched to the forced change. A player still
                // logging in keeps their current state and only gets the updated account.
                if (updated.forcePasswordChange() && s.isAuthenticated()) {
                    s.setState(AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE);
                    // The anchor is the player's current location. updateCommands resends the
                    // command list so the client matches the new state.
                    s.setAnchorLocation(online.getLocation());
                    online.updateCommands();
                    ctx.messages().send(online, "auth.force-password-change");
                    // The prompt is sent after the state change, so it is rendered for the
                    // forced-change state.
                    ctx.coordinator().sendPrompt(online, s);
                }
            }, null);
        });
    }

    /**
     * Console test hook. The action name is trimmed and upper-cased before the enum lookup, so any
     * casing and surrounding spaces are accepted; unknown names get a plain error line.
     */
    private int debugClick(CommandContext<CommandSourceStack> c,
                           String targetName,
                           String actionRaw,
                           String input,
                           String confirmation) {
        // Dialog actions are dispatched asynchronously through ctx.scheduler().
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        ClickData.Action action;
        try {
            action = ClickData.Action.valueOf(actionRaw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            c.getSource().getSender().sendMessage("Invalid debug action: " + actionRaw);
            return 1;
        }

        // A pending config-phase dialog for the name takes priority over a play session, and the
        // action is handed to the coordinator on an async task.
        var cfgPending = ctx.sessionManager().getConfigByName(targetName);
        if (cfgPending != null) {
            ctx.scheduler().runAsync(() ->
                    ctx.coordinator().handleConfigDialogAction(cfgPending, action, input, confirmation));
            return 1;
        }

        var playSession = ctx.sessionManager().getSessionByName(targetName);
        Player player = Bukkit.getPlayerExact(targetName);
        // A play action needs both a tracked session and an online player with that name; without
        // either one the fallback message is sent.
        if (playSession != null && player != null) {
            ctx.scheduler().runAsync(() ->
                    ctx.coordinator().handlePlayDialogAction(player, playSession, action, input, confirmation));
            return 1;
        }

        c.getSource().getSender().sendMessage("No pending config or play dialog for " + targetName);
        return 1;
    }

    /**
     * Players are served on their entity's thread through runForEntity, with null passed as the
     * third argument. Every other sender runs on the global thread. The asynchronous handlers
     * above send their replies to the sender through here.
     */
    private void runOnSenderThread(Context ctx, CommandSender sender, Runnable task) {
        if (sender instanceof Player p) {
            ctx.scheduler().runForEntity(p, task, null);
        } else {
            ctx.scheduler().runGlobal(task);
        }
    }

    /**
     * Keys pending editor plans. Players get player: followed by their UUID, so a rename keeps the
     * key; every non-player sender shares the single key console.
     */
    private static String actorKey(CommandSender sender) {
        return sender instanceof Player p ? "player:" + p.getUniqueId() : "console";
    }
}
