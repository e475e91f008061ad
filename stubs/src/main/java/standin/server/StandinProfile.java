// Host stand-in: a player profile: id, name and properties (e.g. "textures").
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public final class StandinProfile implements PlayerProfile {
    private final @Nullable UUID id;
    private final @Nullable String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public StandinProfile(@Nullable UUID id, @Nullable String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public @Nullable String getName() {
        return name;
    }

    @Override
    public @Nullable UUID getId() {
        return id;
    }

    @Override
    public synchronized Set<ProfileProperty> getProperties() {
        return new LinkedHashSet<>(properties.values());
    }

    @Override
    public synchronized void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public synchronized void setProperties(Collection<ProfileProperty> props) {
        for (ProfileProperty p : props) properties.put(p.getName(), p);
    }

    @Override
    public synchronized boolean removeProperty(String propertyName) {
        return properties.remove(propertyName) != null;
    }

    public synchronized StandinProfile copy() {
        StandinProfile c = new StandinProfile(id, name);
        c.properties.putAll(properties);
        return c;
    }

    @Override
    public String toString() {
        return "PlayerProfile{id=" + id + ", name=" + name + ", properties=" + properties.keySet() + "}";
    }
}
