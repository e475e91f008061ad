// Host stand-in: plain stand-in of Bukkit's Player, not Minecraft.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * Declares only a few of the methods that Bukkit's Player has.
 */
public interface Player extends HumanEntity, CommandSender {
    @Nullable InetSocketAddress getAddress();

    boolean isOnline();

    boolean isOp();

    void kick(@Nullable Component reason);

    void updateCommands();

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
