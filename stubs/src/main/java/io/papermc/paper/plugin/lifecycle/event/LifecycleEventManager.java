// Host stand-in: plain stand-in of Paper's LifecycleEventManager, not Minecraft.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Takes an owner's handlers for lifecycle events. */
public interface LifecycleEventManager<O> {
    <E> void registerEventHandler(LifecycleEventType<? super O, E> eventType, LifecycleEventHandler<? super E> handler);
}
