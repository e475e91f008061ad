// Host stand-in: the services manager, keeping each registered provider with its plug-in and priority.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

public final class StandinServicesManager implements ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Only stores the registration; unlike Bukkit's services manager, this stub fires no
        // ServiceRegisterEvent, and unregisterAll fires no ServiceUnregisterEvent.
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    @Override
    public <T> @Nullable T load(Class<T> service) {
        Registration best = null;
        for (Registration r : registrations) {
            if (r.service() == service && (best == null || r.priority().compareTo(best.priority()) > 0)) best = r;
        }
        return best == null ? null : service.cast(best.provider());
    }

}
