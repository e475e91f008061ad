// Host stand-in: plain stand-in of Paper's PlayerProfile, not Minecraft.
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public interface PlayerProfile {
    @Nullable String getName();

    @Nullable UUID getId();

    Set<ProfileProperty> getProperties();

    /** Replaces any property of the same name. */
    void setProperty(ProfileProperty property);

    void setProperties(Collection<ProfileProperty> properties);

    boolean removeProperty(String name);

}
