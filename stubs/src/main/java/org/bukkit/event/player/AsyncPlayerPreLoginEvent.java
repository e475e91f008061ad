// Host stand-in: plain stand-in of Bukkit's AsyncPlayerPreLoginEvent, not Minecraft.
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/**
 * Has no setLoginResult, unlike Bukkit's event, so the result changes only through disallow and
 * allow.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final @Nullable InetAddress address;
    private final Object connection;
    private PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(PlayerProfile profile, @Nullable InetAddress address, Object connection) {
        super(true);
        this.profile = profile;
        this.address = address;
        this.connection = connection;
    }

    public String getName() {
        return profile.getName();
    }

    public UUID getUniqueId() {
        return profile.getId();
    }

    /**
     * May return null in this stub, while Bukkit's event marks the address as never null.
     */
    public @Nullable InetAddress getAddress() {
        return address;
    }

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public Object getConnection() {
        return connection;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public void allow() {
        this.result = Result.ALLOWED;
        this.kickMessage = Component.empty();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
