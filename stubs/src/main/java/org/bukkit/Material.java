// Host stand-in: plain stand-in of Bukkit's Material, only the item kinds the plug-in uses.
package org.bukkit;

public enum Material {
    AIR, ARROW, HOPPER, BOOK, SUNFLOWER, BARRIER, REDSTONE, EMERALD, IRON_INGOT, STONE
}
