// Host stand-in: plain stand-in of Minecraft's ServerboundHelloPacket (client -> server: name, profile id), not Minecraft.
package net.minecraft.network.protocol.login;

import java.util.UUID;

public record ServerboundHelloPacket(String name, UUID profileId) {
}
