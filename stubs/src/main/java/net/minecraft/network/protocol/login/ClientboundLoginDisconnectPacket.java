// Host stand-in: plain stand-in of Minecraft's ClientboundLoginDisconnectPacket, not Minecraft.
package net.minecraft.network.protocol.login;

import net.minecraft.network.chat.Component;

public record ClientboundLoginDisconnectPacket(Component reason) {
}
