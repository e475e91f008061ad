// Host stand-in: plug-in message channels: incoming ones reach their listeners, outgoing ones are printed.
package standin.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class StandinMessenger implements Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private record Outgoing(Plugin plugin, String channel) {}

    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();

    /**
     * Channel names are taken as given; Bukkit's messenger throws on malformed or reserved names,
     * but this stub never checks them.
     */
    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(r -> r.plugin() == plugin && r.channel().equals(channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    void unregisterAll(Plugin plugin) {
        incoming.removeIf(r -> r.plugin() == plugin);
        outgoing.removeIf(r -> r.plugin() == plugin);
    }

    /** A message from the client (the proxy) on {@code channel}; returns how many listeners got it. */
    public int deliver(Player player, String channel, byte[] message) {
        int n = 0;
        for (Incoming r : incoming) {
            if (r.channel().equals(channel) && r.plugin().isEnabled()) {
                r.listener().onPluginMessageReceived(channel, player, message.clone());
                n++;
            }
        }
        return n;
    }
}
