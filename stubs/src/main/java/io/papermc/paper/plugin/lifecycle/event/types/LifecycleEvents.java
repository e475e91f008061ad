// Host stand-in: plain stand-in of Paper's LifecycleEvents, not Minecraft.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;

public final class LifecycleEvents {
    /** Fired once at start-up so plug-ins register their commands. */
    public static final LifecycleEventType<Object, RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
