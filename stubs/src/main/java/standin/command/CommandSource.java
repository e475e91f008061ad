// Host stand-in: the stand-in server's command source, not Minecraft.
package standin.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.command.CommandSender;

public record CommandSource(CommandSender sender) implements CommandSourceStack {
    @Override
    public CommandSender getSender() {
        return sender;
    }
}
