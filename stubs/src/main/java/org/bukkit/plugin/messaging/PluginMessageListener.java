// Host stand-in: plain stand-in of Bukkit's PluginMessageListener, not Minecraft.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
