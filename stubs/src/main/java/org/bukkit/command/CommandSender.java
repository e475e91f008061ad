// Host stand-in: plain stand-in of Bukkit's CommandSender, not Minecraft.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String permission);

    String getName();

    void sendMessage(String message);
}
