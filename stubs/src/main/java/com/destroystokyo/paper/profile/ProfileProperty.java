// Host stand-in: plain stand-in of Paper's ProfileProperty, not Minecraft.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import org.jspecify.annotations.Nullable;

public final class ProfileProperty {
    private final String name;
    private final String value;
    private final @Nullable String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, @Nullable String signature) {
        // Only nulls are refused here; Paper also limits the name to 64, the value to 32767 and
        // the signature to 1024 characters.
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public @Nullable String getSignature() {
        return signature;
    }

    public boolean isSigned() {
        return signature != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && name.equals(p.name) && value.equals(p.value)
                && Objects.equals(signature, p.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }

    @Override
    public String toString() {
        return "ProfileProperty{name=" + name + ", signed=" + isSigned() + "}";
    }
}
