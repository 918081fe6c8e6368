// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
