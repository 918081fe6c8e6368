// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
