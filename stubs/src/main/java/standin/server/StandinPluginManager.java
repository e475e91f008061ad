// Host stand-in: the plug-in manager: plug-ins by name, @EventHandler dispatch in priority order, disabling.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public final class StandinPluginManager implements PluginManager {
    private static final Logger LOGGER = LogManager.getLogger("PluginManager");

    private record Registration(Class<?> eventType, EventPriority priority, boolean ignoreCancelled,
            Plugin plugin, Listener listener, Method method) {}

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Stand-in hook: makes the plug-in known by its name. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            register(listener, plugin, m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (!java.lang.reflect.Modifier.isPublic(m.getModifiers())) register(listener, plugin, m);
        }
    }

    private void register(Listener listener, Plugin plugin, Method m) {
        EventHandler h = m.getAnnotation(EventHandler.class);
        if (h == null || m.isBridge() || m.isSynthetic()) return;
        if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
            LOGGER.error("{} attempted to register an invalid EventHandler method signature \"{}\" in {}",
                    plugin.getName(), m, listener.getClass());
            return;
        }
        m.setAccessible(true);
        registrations.add(new Registration(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(),
                plugin, listener, m));
    }

    /** Stand-in hook: drops every listener of the plug-in. */
    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    @Override
    public void callEvent(Event event) {
        boolean main = server.scheduling().isMainThread();
        if (event.isAsynchronous() && main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            // Any handler whose parameter type the event is an instance of receives it; Bukkit
            // instead needs the parameter's class or a superclass to declare getHandlerList, and
            // rejects the handler at registration otherwise.
            if (r.eventType().isInstance(event)) matching.add(r);
        }
        matching.sort(Comparator.comparing(Registration::priority));
        for (Registration r : matching) {
            if (!r.plugin().isEnabled()) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                LOGGER.error("Could not pass event " + event.getEventName() + " to " + r.plugin().getName(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                LOGGER.error("Could not pass event " + event.getEventName() + " to " + r.plugin().getName(), e);
            }
        }
    }

    @Override
    public synchronized @Nullable Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Calls onDisable, then drops the plug-in's listeners, tasks, services and channels. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        LOGGER.info("Disabling {}", plugin.getName());
        // Fires no PluginDisableEvent, unlike Bukkit, which fires it when disabling a plug-in.
        if (plugin instanceof JavaPlugin jp) {
            try {
                jp.setEnabled(false);
            } catch (Throwable e) {
                LOGGER.error("Error occurred while disabling " + plugin.getName(), e);
            }
        }
        server.scheduling().cancelTasks(plugin);
        unregisterAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.messenger().unregisterAll(plugin);
    }
}
