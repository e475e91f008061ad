// Host stand-in: the stand-in server's lifecycle event manager, not Minecraft.
package standin.command;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps one plug-in's lifecycle handlers, in registration order, until the server fires them. */
public final class StandinLifecycleManager<O> implements LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> handlers = new HashMap<>();

    @Override
    public synchronized <E> void registerEventHandler(LifecycleEventType<? super O, E> eventType,
            LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(eventType, t -> new ArrayList<>()).add(handler);
    }

    /** Runs the COMMANDS handlers with {@code registry} as their registrar. */
    @SuppressWarnings("unchecked")
    public void fireCommands(CommandRegistry registry) {
        List<LifecycleEventHandler<?>> list;
        synchronized (this) {
            list = List.copyOf(handlers.getOrDefault(LifecycleEvents.COMMANDS, List.of()));
        }
        RegistrarEvent<Commands> event = () -> registry;
        for (LifecycleEventHandler<?> handler : list) {
            ((LifecycleEventHandler<RegistrarEvent<Commands>>) handler).run(event);
        }
    }
}
