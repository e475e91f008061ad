// Host stand-in: plain stand-in of Paper's CommandSourceStack, not Minecraft.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public interface CommandSourceStack {
    CommandSender getSender();
}
