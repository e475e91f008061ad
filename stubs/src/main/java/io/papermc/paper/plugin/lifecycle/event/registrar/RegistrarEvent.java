// Host stand-in: plain stand-in of Paper's RegistrarEvent, not Minecraft.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A lifecycle event that hands out a registrar. */
@FunctionalInterface
public interface RegistrarEvent<R> {
    R registrar();
}
