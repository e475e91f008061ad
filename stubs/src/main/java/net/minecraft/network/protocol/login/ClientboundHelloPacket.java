// Host stand-in: plain stand-in of Minecraft's ClientboundHelloPacket (the encryption request), not Minecraft.
package net.minecraft.network.protocol.login;

public record ClientboundHelloPacket(String serverId, byte[] publicKey, byte[] challenge, boolean shouldAuthenticate) {
}
