// Host stand-in: plain stand-in of Minecraft's chat Component, not Minecraft: it carries an adventure component.
package net.minecraft.network.chat;

public record Component(net.kyori.adventure.text.Component adventure) {
}
