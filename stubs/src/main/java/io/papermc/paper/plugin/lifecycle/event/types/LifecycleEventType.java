// Host stand-in: plain stand-in of Paper's LifecycleEventType, not Minecraft.
package io.papermc.paper.plugin.lifecycle.event.types;

/** Names a lifecycle event whose handlers an owner of type {@code O} may register; {@code E} is the event. */
public final class LifecycleEventType<O, E> {
    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
