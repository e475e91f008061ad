// Host stand-in: plain stand-in of Paper's ChannelInitializeListener, not Paper.
package io.papermc.paper.network;

import io.netty.channel.Channel;

/** Called once a client channel's pipeline is set up (its "packet_handler" in place). */
@FunctionalInterface
public interface ChannelInitializeListener {
    void afterInitChannel(Channel channel);
}
