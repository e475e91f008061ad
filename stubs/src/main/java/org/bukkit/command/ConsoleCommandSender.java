// Host stand-in: plain stand-in of Bukkit's ConsoleCommandSender, not Minecraft.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
