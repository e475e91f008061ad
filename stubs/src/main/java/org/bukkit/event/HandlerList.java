// Host stand-in: plain stand-in of Bukkit's HandlerList. Registrations live in the stand-in PluginManager.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
