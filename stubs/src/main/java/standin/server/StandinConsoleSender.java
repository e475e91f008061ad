// Host stand-in: the console as a command sender; what it is sent is printed as "[console] <text>".
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

public final class StandinConsoleSender extends PrintingAudience implements ConsoleCommandSender {
    StandinConsoleSender(Output out) {
        super(out);
    }

    @Override
    protected String audienceName() {
        return "[console]";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
