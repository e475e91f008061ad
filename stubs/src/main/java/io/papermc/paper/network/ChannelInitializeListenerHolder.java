// Host stand-in: plain stand-in of Paper's ChannelInitializeListenerHolder, not Paper.
package io.papermc.paper.network;

import io.netty.channel.Channel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.key.Key;

/** The listeners run on each new client channel, by key. */
public final class ChannelInitializeListenerHolder {
    private static final Map<Key, ChannelInitializeListener> LISTENERS = new ConcurrentHashMap<>();

    private ChannelInitializeListenerHolder() {
    }

    public static void addListener(Key key, ChannelInitializeListener listener) {
        LISTENERS.put(key, listener);
    }

    public static void removeListener(Key key) {
        LISTENERS.remove(key);
    }

    /** Stand-in hook: the server's channel initializer calls this on each new client channel. */
    public static void callListeners(Channel channel) {
        for (ChannelInitializeListener listener : LISTENERS.values()) listener.afterInitChannel(channel);
    }
}
