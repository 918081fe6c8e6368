// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.entity.player;

/** The player's own inventory, handed to the menus it opens. */
public class Inventory {
}
