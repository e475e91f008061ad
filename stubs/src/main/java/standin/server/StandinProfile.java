// Host stand-in: a player profile: id, name and properties (e.g. "textures").
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

/**
 * Holds an id, a name and properties keyed by property name in insertion order, so a later
 * property with the same name replaces the earlier one. describe reports the first "textures"
 * property, reading profileName from its base64 JSON, and falls back to fixed text if decoding or
 * parsing fails.
 */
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

    /**
     * What other players see of a profile: "{@code <uuid>, skin of <owner> (signed)}", the owner read
     * from the textures value (base64 JSON, {@code profileName}), or "{@code <uuid>, no skin}".
     */
    public static String describe(PlayerProfile profile) {
        for (ProfileProperty p : profile.getProperties()) {
            if (p.getName().equals("textures")) {
                return profile.getId() + ", skin of " + owner(p.getValue())
                        + (p.isSigned() ? " (signed)" : " (unsigned)");
            }
        }
        return profile.getId() + ", no skin";
    }

    private static String owner(String texturesValue) {
        try {
            JsonObject json = JsonParser.parseString(
                    new String(Base64.getDecoder().decode(texturesValue), StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("profileName") ? json.get("profileName").getAsString() : "a profile with no name";
        } catch (RuntimeException e) {
            return "an unreadable textures value";
        }
    }

    @Override
    public String toString() {
        return "PlayerProfile{id=" + id + ", name=" + name + ", properties=" + properties.keySet() + "}";
    }
}
