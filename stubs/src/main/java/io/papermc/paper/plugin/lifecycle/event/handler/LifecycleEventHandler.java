// Host stand-in: plain stand-in of Paper's LifecycleEventHandler, not Minecraft.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
