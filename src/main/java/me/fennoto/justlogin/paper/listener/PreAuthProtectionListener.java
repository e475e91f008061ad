package me.fennoto.justlogin.paper.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Set;

import me.fennoto.justlogin.paper.Context;
import me.fennoto.justlogin.paper.JustLogin;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.jspecify.annotations.Nullable;

/**
 * Keeps players who have not authenticated yet from playing: they stay at the anchor location of
 * their session, cannot chat, interact, drop items or take damage, and may only run the commands
 * that lead to a login. Everything is blocked while the plugin is still starting.
 */
public final class PreAuthProtectionListener implements Listener {

    /** Commands allowed before login, with any arguments. */
    private static final Set<String> AUTH_COMMANDS = Set.of("login", "l", "register", "reg", "captcha");
    /** Roots of /justlogin; only the help form is allowed before login. */
    private static final Set<String> HELP_ROOTS = Set.of("justlogin", "jl", "auth");
    /** /changepassword and its aliases, allowed only for a forced password change. */
    private static final Set<String> CHANGE_PASSWORD = Set.of("changepassword", "changepass", "cp");
    private static final String NAMESPACE = "justlogin:";

    private final JustLogin plugin;

    public PreAuthProtectionListener(JustLogin plugin) {
        this.plugin = plugin;
    }

    /** The player's session, or null when there is none or the plugin is still starting. */
    private AuthSessionManager.@Nullable PlayerSession session(Player player) {
        Context ctx = plugin.context();
        return ctx == null ? null : ctx.sessionManager().getSession(player.getUniqueId());
    }

    /** True while the player must not play: no context yet, no session, or not authenticated. */
    private boolean locked(Player player) {
        return locked(session(player));
    }

    private static boolean locked(AuthSessionManager.@Nullable PlayerSession session) {
        return session == null || !session.isAuthenticated();
    }

    // HIGHEST so the anchor wins over destinations set by other listeners.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        AuthSessionManager.PlayerSession session = session(event.getPlayer());
        if (!locked(session)) return;
        Location anchor = session != null ? session.anchorLocation() : null;
        if (anchor == null) {
            event.setCancelled(true);
            return;
        }
        Location to = event.getTo();
        // Looking around is allowed; only a change of position is undone.
        if (to.getX() != anchor.getX() || to.getY() != anchor.getY() || to.getZ() != anchor.getZ()) {
            event.setTo(anchor.clone());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        AuthSessionManager.PlayerSession session = session(event.getPlayer());
        if (!locked(session)) return;
        if (session != null && allowedBeforeLogin(event.getMessage(), session)) return;
        event.setCancelled(true);
        deny(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        if (!locked(event.getPlayer())) return;
        event.setCancelled(true);
        deny(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        if (locked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        if (locked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && locked(player)) event.setCancelled(true);
    }

    /**
     * Whether a command line ("/name args…") is one a player needs before login: /login, /register,
     * /captcha, /2fa verify, /email recover, /justlogin help, and /changepassword during a forced
     * password change. The name may carry the plugin's "justlogin:" namespace.
     */
    private static boolean allowedBeforeLogin(String message, AuthSessionManager.PlayerSession session) {
        String line = message.startsWith("/") ? message.substring(1) : message;
        String[] parts = line.strip().toLowerCase(Locale.ROOT).split("\\s+");
        String name = parts[0].startsWith(NAMESPACE) ? parts[0].substring(NAMESPACE.length()) : parts[0];
        String sub = parts.length > 1 ? parts[1] : "";
        if (AUTH_COMMANDS.contains(name)) return true;
        if (name.equals("2fa")) return sub.equals("verify");
        if (name.equals("email")) return sub.equals("recover");
        if (HELP_ROOTS.contains(name)) return sub.isEmpty() || sub.equals("help") || sub.equals("?");
        return CHANGE_PASSWORD.contains(name)
                && session.state() == AuthSessionManager.AuthState.AWAITING_FORCED_PW_CHANGE;
    }

    private void deny(Player player) {
        Context ctx = plugin.context();
        if (ctx == null) {
            plugin.earlyMessages().send(player, "error.not-ready");
        } else {
            ctx.messages().send(player, "auth.must-auth-first");
        }
    }
}
