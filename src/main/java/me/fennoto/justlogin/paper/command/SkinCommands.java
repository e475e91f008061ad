package me.fennoto.justlogin.paper.command;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import me.fennoto.justlogin.core.model.Account;
import me.fennoto.justlogin.core.service.MojangSkinClient;
import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Registers /skin (alias skins) as a Brigadier tree. Every handler returns 1 whatever the outcome,
 * and the player learns the result only through messages, some of them sent after the async
 * lookups finish.
 */
public final class SkinCommands {

    private final JustLogin plugin;

    public SkinCommands(JustLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Before the plugin context exists, this answers with an early message and returns null, so
     * callers only need to return.
     */
    private @Nullable Context readyContext(CommandSender sender) {
        Context ctx = plugin.context();
        if (ctx == null) {
            plugin.earlyMessages().send(sender, "error.not-ready");
        }
        return ctx;
    }

    public void register(io.papermc.paper.command.brigadier.Commands commands) {
        // Brigadier literals match case-sensitively, so "/skin RESET" skips the reset literal and
        // reaches handleSet through the target argument, which maps it back to a reset.
        LiteralCommandNode<CommandSourceStack> root = Commands.literal("skin")
                .requires(s -> hasSkinPerm(s.getSender()))
                .executes(c -> usage(c, "skins.usage"))
                .then(Commands.literal("reset").executes(this::handleReset))
                .then(Commands.literal("clear").executes(this::handleReset))
                .then(Commands.argument("target", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Names are compared lower-cased but suggested in their real case. An
                            // empty remainder suggests both keywords and every online player.
                            String rem = b.getRemainingLowerCase();
                            if ("reset".startsWith(rem)) b.suggest("reset");
                            if ("clear".startsWith(rem)) b.suggest("clear");
                            for (Player online : Bukkit.getOnlinePlayers()) {
                                String n = online.getName();
                                if (n.toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(n);
                            }
                            return b.buildFuture();
                        })
                        .executes(c -> handleSet(c, StringArgumentType.getString(c, "target"))))
                .build();
        commands.register(root, "Change or reset your player skin", List.of("skins"));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean hasSkinPerm(CommandSender sender) {
        // Non-players always pass so the console still sees the node; the handlers then turn them
        // away as players-only.
        return !(sender instanceof Player) || sender.hasPermission("justlogin.skin");
    }

    private int usage(CommandContext<CommandSourceStack> c, String key) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        ctx.messages().send(c.getSource().getSender(), key);
        return 1;
    }

    /**
     * Returns a session only for a Player sender whose session is authenticated, otherwise sends
     * the reason and returns null. A non-null result therefore guarantees the sender is a Player.
     */
    private AuthSessionManager.@Nullable PlayerSession requireAuthenticated(
            Context ctx, CommandContext<CommandSourceStack> c) {
        if (!(c.getSource().getSender() instanceof Player p)) {
            ctx.messages().send(c.getSource().getSender(), "general.players-only");
            return null;
        }
        var s = ctx.sessionManager().getSession(p.getUniqueId());
        if (s == null || !s.isAuthenticated()) {
            ctx.messages().send(p, "auth.not-logged-in");
            return null;
        }
        return s;
    }

    // ---------------------------------------------------------------- handlers

    private int handleSet(CommandContext<CommandSourceStack> c, String target) {
        // `/skin <target>` doubles as a reset when target is a reset keyword. Falling
        // through here (instead of being blocked by isValidMojangUsername) lets the
        // keyword funnel into the same code path as `/skin reset` / `/skin clear`.
        if (SkinCommands.isResetKeyword(target)) return handleReset(c);

        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        var session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        // This cast cannot fail because requireAuthenticated returned non-null only for a Player.
        Player player = (Player) c.getSource().getSender();
        // Both the global skins switch and the command switch must be on.
        if (!ctx.settings().skinsEnabled() || !ctx.settings().skinsCommandEnabled()) {
            ctx.messages().send(player, "skins.disabled");
            return 1;
        }
        if (!player.hasPermission("justlogin.skin")) {
            ctx.messages().send(player, "general.no-permission");
            return 1;
        }
        if (!SkinCommands.isValidMojangUsername(target)) {
            ctx.messages().send(player, "skins.invalid-target");
            return 1;
        }
        // Holders of any bypass permission skip the cooldown lookup entirely.
        if (!SkinCommands.canBypassCooldown(player)) {
            long rem = ctx.remainingSkinCooldownSeconds(player.getUniqueId());
            if (rem > 0) {
                ctx.messages().send(player, "skins.cooldown", Map.of("seconds", String.valueOf(rem)));
                return 1;
            }
        }
        Account acc = session.account();
        // An authenticated session without an account is answered like a logged-out player.
        if (acc == null) {
            ctx.messages().send(player, "auth.not-logged-in");
            return 1;
        }
        ctx.messages().send(player, "skins.fetching", Map.of("skin", target));
        // The callback runs on whatever thread completes the future, so all player work is moved
        // onto the player's scheduler. The isOnline check covers a player who left during the
        // lookup.
        SkinCommands.fetchAndSaveCustomSkin(ctx, acc, target, player.getName(), "SKIN_SET")
                .whenComplete((res, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (!player.isOnline()) return;
                    // A failed DB write or audit in fetchAndSaveCustomSkin also arrives here as ex
                    // and is reported as Mojang being unavailable.
                    if (ex != null || res == null) {
                        ctx.messages().send(player, "skins.mojang-unavailable");
                        return;
                    }
                    switch (res.status()) {
                        case FOUND -> {
                            MojangSkinClient.SkinData skin = res.skin();
                            if (skin == null) {
                                ctx.messages().send(player, "skins.mojang-unavailable");
                                return;
                            }
                            // By now the row and the audit entry are already written, because the
                            // future completes only after both.
                            SkinCommands.applyLiveSkin(player, skin.value(), skin.signature());
                            ctx.markSkinChanged(player.getUniqueId());
                            // Refresh the live session's account so later operations see the new skin.
                            ctx.accounts().findByNameLower(session.nameLower())
                                    .whenComplete((opt, ex2) -> {
                                        // The refresh is not awaited and its failure is ignored:
                                        // opt is null when the lookup failed. The "changed"
                                        // message below goes out before it finishes.
                                        if (opt != null) opt.ifPresent(session::setAccount);
                                    });
                            ctx.messages().send(player, "skins.changed", Map.of("skin", skin.ownerName()));
                        }
                        case NOT_FOUND -> ctx.messages().send(player, "skins.not-found", Map.of("skin", target));
                        case RATE_LIMITED, UNAVAILABLE ->
                                ctx.messages().send(player, "skins.mojang-unavailable");
                        // Any other status ends without a message.
                        default -> {
                        }
                    }
                }, null));
        return 1;
    }

    /**
     * Same gates as handleSet except name validation. The custom skin row is cleared and audited
     * before any default skin is resolved.
     */
    private int handleReset(CommandContext<CommandSourceStack> c) {
        Context ctx = readyContext(c.getSource().getSender());
        if (ctx == null) return 1;
        var session = requireAuthenticated(ctx, c);
        if (session == null) return 1;
        Player player = (Player) c.getSource().getSender();
        if (!ctx.settings().skinsEnabled() || !ctx.settings().skinsCommandEnabled()) {
            ctx.messages().send(player, "skins.disabled");
            return 1;
        }
        if (!player.hasPermission("justlogin.skin")) {
            ctx.messages().send(player, "general.no-permission");
            return 1;
        }
        if (!SkinCommands.canBypassCooldown(player)) {
            long rem = ctx.remainingSkinCooldownSeconds(player.getUniqueId());
            if (rem > 0) {
                ctx.messages().send(player, "skins.cooldown", Map.of("seconds", String.valueOf(rem)));
                return 1;
            }
        }
        Account acc = session.account();
        if (acc == null) {
            ctx.messages().send(player, "auth.not-logged-in");
            return 1;
        }
        // ex can come from the clear, the audit or the default-skin lookup. In the last case the
        // row is already cleared, but the live skin is left unchanged and an internal error is
        // shown.
        SkinCommands.clearAndResolveDefaultSkin(ctx, acc, player.getName(), "SKIN_RESET")
                .whenComplete((skin, ex) -> ctx.scheduler().runForEntity(player, () -> {
                    if (!player.isOnline()) return;
                    if (ex != null) {
                        ctx.messages().send(player, "general.internal-error");
                        return;
                    }
                    if (skin != null) {
                        SkinCommands.applyLiveSkin(player, skin.value(), skin.signature());
                        ctx.messages().send(player, "skins.reset-restored", Map.of("skin", skin.ownerName()));
                    } else {
                        // With no default skin, the textures property is only removed, leaving the
                        // player with no skin property.
                        SkinCommands.applyLiveSkin(player, null, null);
                        ctx.messages().send(player, "skins.reset");
                    }
                    ctx.markSkinChanged(player.getUniqueId());
                    // Refresh the live session's account so later operations read the freshly
                    // cleared skin row instead of a stale snapshot.
                    ctx.accounts().findByNameLower(session.nameLower())
                            .whenComplete((opt, ex2) -> {
                                if (opt != null) opt.ifPresent(session::setAccount);
                            });
                }, null));
        return 1;
    }

    /** True for the permissions that exempt the caller from the /skin change cooldown. */
    private static boolean canBypassCooldown(Player player) {
        return player.hasPermission("justlogin.skin.bypasscooldown")
                || player.hasPermission("justlogin.admin.skin")
                || player.hasPermission("justlogin.admin");
    }

    // ------------------------------------------------ static helpers -------------------

    /** Legal Mojang profile name pattern. */
    private static final Pattern MOJANG_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");

    /**
     * True when {@code target} looks like a valid Mojang profile name (3-16 chars, [a-zA-Z0-9_]).
     * Names outside the pattern are rejected up front so no Mojang call is spent on them.
     */
    public static boolean isValidMojangUsername(@Nullable String target) {
        // The name is stripped before matching, but callers pass the unstripped string on. "ab"
        // fails (2 chars), "Steve_01" passes, and null is false.
        return target != null && MOJANG_NAME_PATTERN.matcher(target.strip()).matches();
    }

    /**
     * Recognised reset keywords: {@code reset} and its synonym {@code clear}. Both clear the skin
     * and re-resolve the cracked default exactly like {@code /skin reset}.
     */
    public static boolean isResetKeyword(@Nullable String target) {
        if (target == null) return false;
        // Case and surrounding whitespace are ignored, so " Clear " and "RESET" both count.
        String lower = target.strip().toLowerCase(Locale.ROOT);
        return "reset".equals(lower) || "clear".equals(lower);
    }

    /** True when the given profile already carries a Mojang textures property. */
    public static boolean hasTextures(PlayerProfile profile) {
        for (ProfileProperty prop : profile.getProperties()) {
            // A textures property with a blank value counts as none.
            if ("textures".equals(prop.getName())
                    && prop.getValue() != null && !prop.getValue().isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove any existing textures property from the profile, then set the new one if value +
     * signature are both present. Null value/signature leaves the profile skin-less.
     */
    public static void applyProfileTextures(PlayerProfile profile,
                                             @Nullable String value, @Nullable String signature) {
        // The old textures are removed first, so they never survive, even when the new pair is
        // incomplete. A value without a signature leaves the profile with no skin.
        profile.removeProperty("textures");
        if (value == null || value.isBlank() || signature == null || signature.isBlank()) return;
        profile.setProperty(new ProfileProperty("textures", value, signature));
    }

    /**
     * Live-apply a skin (or its absence) to a player. Thin wrapper over {@link #applyProfileTextures}.
     */
    public static void applyLiveSkin(Player player, @Nullable String value, @Nullable String signature) {
        PlayerProfile profile = player.getPlayerProfile();
        applyProfileTextures(profile, value, signature);
        // The edited profile is written back to the player.
        player.setPlayerProfile(profile);
    }

    /**
     * Resolve {@code skinTarget} via Mojang and, on a hit, persist the custom skin. On
     * {@link MojangSkinClient.Status#FOUND}, writes {@code (skinName, value, signature, updatedAt)}
     * and records an audit row with the supplied action. On any other status, no DB writes happen.
     * Caller decides how to apply the result.
     */
    public static java.util.concurrent.CompletableFuture<MojangSkinClient.SkinLookupResult> fetchAndSaveCustomSkin(
            Context ctx, Account account, String skinTarget, String actor, String auditAction) {
        // The DB write and the audit run in sequence and share one timestamp. A failed write skips
        // the audit and fails the returned future.
        return ctx.skinClient().fetchByUsername(skinTarget).thenCompose(res -> {
            // FOUND without skin data is treated like a miss, and nothing is written.
            if (res.status() != MojangSkinClient.Status.FOUND || res.skin() == null) {
                return java.util.concurrent.CompletableFuture.completedFuture(res);
            }
            var skin = res.skin();
            long now = System.currentTimeMillis();
            return ctx.accounts().updateCustomSkin(account.id(), skin.ownerName(), skin.value(), skin.signature(), now)
                    .thenCompose(v -> ctx.audit().record(now, actor, auditAction, account.lastName(), skin.ownerName()))
                    .thenApply(v -> res);
        });
    }

    /**
     * Clear the account's custom skin row, audit the change, and resolve the cracked default skin
     * if applicable. Returns the default {@link MojangSkinClient.SkinData} (value + signature) the
     * caller should apply, or {@code null} if none should be applied (skins off, restoring by name
     * off for an account that isn't premium-confirmed, or Mojang couldn't find the name).
     */
    public static java.util.concurrent.CompletableFuture<MojangSkinClient.@Nullable SkinData> clearAndResolveDefaultSkin(
            Context ctx, Account account, String actor, String auditAction) {
        long now = System.currentTimeMillis();
        // The clear and the audit share one timestamp. The audit gets null as the skin name
        // because none remains.
        return ctx.accounts().clearCustomSkin(account.id(), now)
                .thenCompose(v -> ctx.audit().record(now, actor, auditAction, account.lastName(), null))
                .thenCompose(v -> {
                    // Example: with restore-by-name off, a premium-confirmed account still gets
                    // its default. With skins off, nothing is fetched at all.
                    boolean restoreDefault = ctx.settings().skinsEnabled()
                            && (ctx.settings().skinsRestoreCrackedByName() || account.isPremiumConfirmed());
                    if (!restoreDefault) {
                        return java.util.concurrent.CompletableFuture.completedFuture(null);
                    }
                    // The lookup uses the account's stored last name, not the sender's current
                    // name. Any status but FOUND yields null.
                    return ctx.skinClient().fetchByUsername(account.lastName())
                            .thenApply(res -> res.status() == MojangSkinClient.Status.FOUND ? res.skin() : null);
                });
    }
}
