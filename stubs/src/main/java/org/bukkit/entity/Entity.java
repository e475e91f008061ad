// Host stand-in: plain stand-in of Bukkit's Entity, not Minecraft.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    boolean teleport(Location location);

    boolean isValid();

    EntityScheduler getScheduler();
}
