// Host stand-in: the stand-in server's command registry and runner, not Minecraft.
package standin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.CommandSender;
import org.jspecify.annotations.Nullable;

/**
 * Holds the server's command tree. Each registered node sits under its name and under each alias;
 * an alias node shares the command's requirement, action and children.
 */
public final class CommandRegistry implements Commands {
    private static final Logger LOGGER = LogManager.getLogger("CommandRegistry");

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, String> descriptions = new ConcurrentHashMap<>();

    @Override
    public void register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
            Collection<String> aliases) {
        dispatcher.register(node);
        if (description != null) descriptions.put(node.getLiteral(), description);
        for (String alias : aliases) {
            LiteralCommandNode<CommandSourceStack> copy =
                    new LiteralCommandNode<>(alias, node.getRequirement(), node.getCommand());
            for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.addChild(child);
            dispatcher.register(copy);
            if (description != null) descriptions.put(alias, description);
        }
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /**
     * Runs {@code line} (without the leading '/') for {@code sender} on the calling thread.
     * Parse errors and failures go to the sender as plain text.
     *
     * @return false if the first word names no registered command
     */
    public boolean execute(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (!isCommand(space < 0 ? line : line.substring(0, space))) return false;
        try {
            dispatcher.execute(line, new CommandSource(sender));
        } catch (CommandSyntaxException e) {
            sender.sendMessage(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            sender.sendMessage("An unexpected error occurred trying to execute that command");
        }
        return true;
    }

    /** The suggestions for the last word of {@code partialLine} (without '/'), waiting for slow providers. */
    public List<String> suggest(CommandSender sender, String partialLine) {
        return dispatcher.getCompletionSuggestions(partialLine, new CommandSource(sender)).join().getTexts();
    }

    public boolean isCommand(String root) {
        return dispatcher.getRoot().getChild(root) != null;
    }

    /** Every command name and alias. */
    public Collection<String> roots() {
        return dispatcher.getRoot().getChildren().stream().map(CommandNode::getName).toList();
    }

    /** The description a command or alias was registered with, if any. */
    public @Nullable String description(String root) {
        return descriptions.get(root);
    }
}
