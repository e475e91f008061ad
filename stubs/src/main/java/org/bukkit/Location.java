// Host stand-in: plain stand-in of Bukkit's Location (a world and a point), not Minecraft.
package org.bukkit;

import java.util.Objects;
import org.jspecify.annotations.Nullable;

/**
 * Holds no yaw or pitch, unlike Bukkit's Location, so cloning, equality and hashing cover only the
 * world and x, y, z.
 */
public class Location implements Cloneable {
    private @Nullable World world;
    private double x;
    private double y;
    private double z;

    public Location(@Nullable World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public @Nullable World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location l)) return false;
        return Objects.equals(worldName(), l.worldName())
                && Double.compare(x, l.x) == 0 && Double.compare(y, l.y) == 0 && Double.compare(z, l.z) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldName(), x, y, z);
    }

    private @Nullable String worldName() {
        return world == null ? null : world.getName();
    }

    @Override
    public String toString() {
        return "Location{world=" + worldName() + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
